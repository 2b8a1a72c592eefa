#!/bin/sh
# Checks on the Puppet server that each variable the module uses has a value in its Hiera data.
# PUPPET_DIR points it at another Puppet directory than /etc/puppet.
variables="%COLLECTED_VAR_LIST%"
hieradata="${PUPPET_DIR:-/etc/puppet}%ENVIRONMENT_NAME%/hieradata"
missing=0
for variable in $variables; do
	if [ -z "$(find "$hieradata" -name '*.yaml' -exec grep -l "^%ARTIFACT_ID%::$variable:" {} +)" ]; then
		echo "%ARTIFACT_ID%::$variable has no value"
		missing=1
	fi
done
exit $missing
