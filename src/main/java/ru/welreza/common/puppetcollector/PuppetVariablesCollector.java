/*
 * Acts as a Maven resource filter that copies nothing and instead collects the names of Puppet
 * variables used in `.erb` templates and `.pp` manifests under the configured resource
 * directories. Names listed in a classpath file, plus any the project excludes by property, are
 * dropped from the result. The remaining names are sorted and deduplicated, written into a shell
 * script built from a classpath template in the output directory, and printed to standard output.
 * The two list-based overloads only wrap their arguments in a `MavenResourcesExecution` and
 * delegate to the execution-based overload, which does all the work.
 */
package ru.welreza.common.puppetcollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.filtering.MavenFilteringException;
import org.apache.maven.shared.filtering.MavenResourcesExecution;
import org.apache.maven.shared.filtering.MavenResourcesFiltering;
import org.apache.maven.shared.utils.io.FileUtils;
import org.apache.maven.shared.utils.io.IOUtil;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.codehaus.plexus.util.Scanner;
import org.sonatype.plexus.build.incremental.BuildContext;

/**
 * `variablesToExclude` is created only in `initialize`, so that method must run before any
 * `filterResources` call; implementing `Initializable` lets the Plexus container make that call
 * when it builds the component.
 */
public class PuppetVariablesCollector extends AbstractLogEnabled implements MavenResourcesFiltering,
		Initializable {
	/**
	 * This pattern is used to detect Ruby blocks containing variables: <% ... @... %>.
	 */
	private static final String PATTERN_RUBY_BLOCK = "(?:<%)([^%]*?)(?:@)(.*?)(?:%>)";
	/**
	 * This pattern used for detect any matches to variables as @someVariable.
	 */
	private static final String PATTERN_ERB_VARIABLE = "@([^%\\s]+)";
	/**
	 * This pattern used for detect any matches to variables as $someVariable.
	 */
	private static final String PATTERN_PP_VARIABLE = "\\$(([a-z])\\w+)";
	/**
	 * Empty array used for converting lists to arrays.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Base file types which are processed with this plugin.
	 */
	private static final String[] DEFAULT_INCLUDES = new String[] { "**/*.erb", "**/*.pp"};
	/**
	 * Suffixes to remove from any matches to Ruby variables.
	 */
	private static final String[] SUFFIXES_TO_REMOVE = new String[]{".each",".each_with_index",
			".size"};
	/**
	 * Name of template file with shell script used for checking variables.
	 */
	public static final String SCRIPT_TEMPLATE_FILENAME = "check-var.sh";
	/**
	 * Name of source file with built-in variables list.
	 */
	private static final String BUILT_IN_VAR_FILENAME = "built-in.properties";
	/**
	 * Placeholder for variable list with SCRIPT_TEMPLATE_FILENAME file.
	 */
	private static final String VAR_LIST_PLACEHOLDER = "%COLLECTED_VAR_LIST%";
	/**
	 * Placeholder for artifact name string with SCRIPT_TEMPLATE_FILENAME file.
	 */
	private static final String ARTIFACT_PLACEHOLDER = "%ARTIFACT_ID%";

	/**
	 * Placeholder for environment name string with SCRIPT_TEMPLATE_FILENAME file.
	 */
	private static final String ENVIRONMENT_NAME_PLACEHOLDER = "%ENVIRONMENT_NAME%";

	/**
	 * Prefix for all connected environements names.
	 */
	private static final String ENVIRONMENT_NAME_PREFIX = "/environments/";

	/**
	 * List of built-in and excluded by user variables which not need to find.
	 */
	private Set<String> variablesToExclude;
	/**
	 * Virtual interface for switching between incremental/non-incremental build modes. In
	 * non-incremental build mode the class will decide all resources need to be processed.
	 */
	private BuildContext buildContext;

	@Override
	public void initialize() throws InitializationException {
		// A fresh set on every initialize; user excludes added later by `filterResources`
		// accumulate in it for the life of the instance.
		variablesToExclude = new HashSet<String>();
		try (InputStream stream = Thread.currentThread()
				.getContextClassLoader().getResourceAsStream(BUILT_IN_VAR_FILENAME);
				LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream))) {
			String line = null;
			// Each whole line becomes one excluded name, read with the platform default charset
			// and not parsed as `key=value` properties.
			while ((line = reader.readLine()) != null) {
				variablesToExclude.add(line);
			}
		} catch (IOException | NullPointerException e) {
			throw new InitializationException("Failed to read " + BUILT_IN_VAR_FILENAME + " file", e);
		}
	}

	@Override
	public void filterResources(List<Resource> resources, File outputDirectory,
			MavenProject mavenProject, String encoding, List<String> fileFilters,
			List<String> nonFilteredFileExtensions, MavenSession mavenSession)
			throws MavenFilteringException
	{
		MavenResourcesExecution mavenResourcesExecution = new MavenResourcesExecution(resources,
				outputDirectory, mavenProject, encoding, fileFilters, nonFilteredFileExtensions,
				mavenSession);

		mavenResourcesExecution.setUseDefaultFilterWrappers(true);

		filterResources(mavenResourcesExecution);
	}

	@Override
	public void filterResources(List<Resource> resources, File outputDirectory,
			String encoding, List<FileUtils.FilterWrapper> filterWrappers,
			File resourcesBaseDirectory, List<String> nonFilteredFileExtensions)
			throws MavenFilteringException
	{
		// This overload has no project, so later property lookups return null and the artifact id
		// comes from the resources base directory's name.
		MavenResourcesExecution mavenResourcesExecution =
				new MavenResourcesExecution(resources, outputDirectory, encoding, filterWrappers,
						resourcesBaseDirectory, nonFilteredFileExtensions);

		filterResources(mavenResourcesExecution);
	}

	@Override
	public List<String> getDefaultNonFilteredFileExtensions() {
		// Null means this component supplies no default list of extensions that should not be
		// filtered.
		return null;
	}

	@Override
	public boolean filteredFileExtension(String fileName, List<String> userNonFilteredFileExtensions)
	{
		// Every file name is reported as not filtered.
		return false;
	}

	@Override
	public void filterResources(MavenResourcesExecution mavenResourcesExecution)
			throws MavenFilteringException
	{
		if (mavenResourcesExecution == null) {
			throw new MavenFilteringException("mavenResourcesExecution cannot be null");
		}

		// Checked before the output directory, so a null output directory is not an error when
		// there are no resources.
		if (mavenResourcesExecution.getResources() == null) {
			getLogger().info("No resources configured skip copying/filtering");
			return;
		}

		if (mavenResourcesExecution.getOutputDirectory() == null) {
			throw new MavenFilteringException("outputDirectory cannot be null");
		}
		// A `TreeSet` merges duplicates across all files and keeps names sorted, which fixes their
		// order in the script and on the console.
		Set<String> varSet = new TreeSet<String>();
		// Get excluded variables list from maven property 'puppet.collector.excludes'
		Properties projectProperties = getProjectProperties(mavenResourcesExecution);
		if (projectProperties != null) {
			String excludesList = projectProperties.getProperty("puppet.collector.excludes");
			if (excludesList != null && !excludesList.isEmpty()) {
				// A value of "a;b" adds "a" and "b"; these stay excluded for later calls on this
				// same instance.
				variablesToExclude.addAll(Arrays.asList(excludesList.split(";")));
			}
		}

		for (Resource resource : mavenResourcesExecution.getResources()) {
			if (getLogger().isDebugEnabled()) {
				logResourceInfo(resource);
			}

			File resourceDirectory = new File(resource.getDirectory());
			// A relative resource directory is resolved against the execution's resources base
			// directory.
			if (!resourceDirectory.isAbsolute()) {
				resourceDirectory = new File(mavenResourcesExecution.getResourcesBaseDirectory(), resourceDirectory
						.getPath());
			}

			if (!resourceDirectory.exists()) {
				getLogger().info("skip non existing resourceDirectory " + resourceDirectory.getPath());
				continue;
			}

			File outputDirectory = mavenResourcesExecution.getOutputDirectory();
			boolean outputExists = outputDirectory.exists();
			// The output directory is created even though only the generated script is written
			// into it.
			if (!outputExists && !outputDirectory.mkdirs()) {
				throw new MavenFilteringException("Cannot create resource output directory: "
						+ outputDirectory);
			}

			// The `true` argument asks for all matching files rather than only those changed since
			// the last incremental build.
			Scanner scanner = buildContext.newScanner(resourceDirectory, true);

			setupScanner(resource, scanner);

			scanner.scan();

			for (String name : scanner.getIncludedFiles()) {
				// The test is on the upper-cased name's ending, so "x.ERB" and "x.erb" are both
				// read as templates, and any other name ending in "pp" is read as a manifest.
				if (name.toUpperCase().endsWith("ERB")) {
					File source = new File(resourceDirectory, name);

					try (FileInputStream fis = new FileInputStream(source);) {
						StringWriter sw = new StringWriter();

						// The file's bytes are decoded with the platform default charset; the
						// `encoding` given to the execution is not applied here.
						IOUtil.copy(fis, sw);

						varSet.addAll(findVariablesInERBFile(sw.getBuffer()));
					} catch (IOException ex) {
						// A file that cannot be read is logged and skipped, and scanning of the
						// remaining files goes on.
						getLogger().error(ex.getMessage(), ex);
					}
				} else if (name.toUpperCase().endsWith("PP")) {
					File source = new File(resourceDirectory, name);
					try (FileInputStream fis = new FileInputStream(source);) {
						StringWriter sw = new StringWriter();
						IOUtil.copy(fis, sw);
						varSet.addAll(findVariablesInPPFile(sw.getBuffer()));
					} catch (IOException ex) {
						getLogger().error(ex.getMessage(), ex);
					}
				} else {
					getLogger().info(name + " skipped");
				}
			}
		}

		// When no variables are found, no script is written and nothing is printed.
		if (!varSet.isEmpty()) {
			writeVariablesToFile(mavenResourcesExecution, varSet);
			writeVariablesToConsole(varSet);
		}
	}

	private void logResourceInfo(Resource resource) {
		String ls = System.getProperty("line.separator");
		StringBuilder debugMessage = new StringBuilder("resource with targetPath "
				+ resource.getTargetPath()).append(ls);
		debugMessage.append("directory ").append(resource.getDirectory()).append(ls);
		debugMessage.append("excludes ").append(
				resource.getExcludes() == null ? " empty " : resource.getExcludes().toString())
			.append(ls);
		debugMessage.append("includes ").append(
				resource.getIncludes() == null ? " empty " : resource.getIncludes().toString());

		getLogger().debug(debugMessage.toString());
	}

	private Set<String> findVariablesInERBFile(CharSequence input) {
		// Block example: in "<%= @port %>" the whole block matches; in "<% @hosts.each do |h| %>"
		// the block text is passed on, giving "hosts.each".
		Pattern p = Pattern.compile(PATTERN_RUBY_BLOCK, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher m = p.matcher(input);
		// Group 0 is the whole block including its delimiters; the inner ERB pattern then searches
		// that text for every `@name`.
		final int groupId = 0;
		Set<String> varSet = new TreeSet<String>();
		while (m.find()) {
			// The ERB pattern stops a name at whitespace or '%', so "@port %>" yields "port";
			// suffix removal and exclusion are applied inside `findVariablesInFile`.
			varSet.addAll(findVariablesInFile(m.group(groupId), PATTERN_ERB_VARIABLE, Pattern.DOTALL
					| Pattern.MULTILINE));
		}
		return varSet;
	}

	private Set<String> findVariablesInFile(CharSequence input, final String regex,
		final int flags)
	{
		Pattern p = Pattern.compile(regex, flags);
		Matcher m = p.matcher(input);
		final int groupId = 1;
		Set<String> varSet = new TreeSet<String>();
		while (m.find()) {
			// Group 1 is the bare name without its `@` or `$` sign; suffixes are stripped before
			// the exclusion check, so "hosts.each" is tested as "hosts".
			String varName = checkAndRemoveSuffix(m.group(groupId));
			if (isNotVariableToExclude(varName)) {
				varSet.add(varName);
			}
		}
		return varSet;
	}

	private Set<String> findVariablesInPPFile(CharSequence input) {
		// The pattern needs a lowercase first letter and at least two characters, so "$port" gives
		// "port", while "$x", "$Port" and "$::fqdn" give nothing.
		return findVariablesInFile(input, PATTERN_PP_VARIABLE, Pattern.DOTALL | Pattern.MULTILINE);
	}

	private String checkAndRemoveSuffix(String varName) {
		String result = varName;
		// For "list.each_with_index", ".each" does not match the end, ".each_with_index" does, and
		// the result is "list"; only the first matching suffix is applied.
		for (String suffix : SUFFIXES_TO_REMOVE) {
			if (varName.endsWith(suffix)) {
				result = varName.replace(suffix, "");
				break;
			}
		}
		return result;
	}

	private boolean isNotVariableToExclude(String varName) {
		// The match is exact and case-sensitive on the name after suffix removal.
		if (variablesToExclude.contains(varName)) {
			return false;
		}
		return true;
	}

	private void writeVariablesToFile(MavenResourcesExecution mavenResourcesExecution, Set<String> varSet)
		throws MavenFilteringException
	{
		final String scriptTemplate;
		try (StringWriter sw = new StringWriter();
				InputStream stream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(SCRIPT_TEMPLATE_FILENAME);) {
			// The template is loaded from the context class loader, the same source as the
			// built-in list.
			IOUtil.copy(stream, sw);
			scriptTemplate = sw.toString();
		} catch (IOException e) {
			throw new MavenFilteringException("Failed to read " + SCRIPT_TEMPLATE_FILENAME + " file", e);
		}

		// The template is split around the placeholder: the text before it is copied as is, the
		// names replace it, and the text after it gets the artifact and environment substitutions.
		int begin = scriptTemplate.indexOf(VAR_LIST_PLACEHOLDER);
		int end = begin + VAR_LIST_PLACEHOLDER.length();

		File outFile = new File(mavenResourcesExecution.getOutputDirectory(), SCRIPT_TEMPLATE_FILENAME);

		Writer fileWriter = null;
		try {
			fileWriter = new OutputStreamWriter(buildContext.newFileOutputStream(outFile));

			fileWriter.append(scriptTemplate.substring(0, begin));

			boolean firstVar = true;
			// Names are joined by single spaces, so {"a", "b"} is written as "a b" with no
			// trailing separator.
			for (String varName : varSet) {
				if (!firstVar) {
					fileWriter.append(' ');
				} else {
					firstVar = false;
				}

				fileWriter.append(varName);
			}

			// Stays empty when the property is missing or blank; "prod" becomes
			// "/environments/prod".
			String puppetEnvironment = "";
			// Get environment name from maven property 'puppet.environment.name'
			Properties projectProperties = getProjectProperties(mavenResourcesExecution);
			if (projectProperties != null) {
				String environmentName = projectProperties.getProperty("puppet.environment.name");
				if (environmentName != null && !environmentName.isEmpty()) {
					puppetEnvironment = ENVIRONMENT_NAME_PREFIX + environmentName;
				}
			}

			// Only the text after the variable list gets these substitutions, so placeholders that
			// appear before it are left as they are.
			fileWriter.append(scriptTemplate
					.substring(end, scriptTemplate.length())
					.replace(ARTIFACT_PLACEHOLDER, extractArtifactId(mavenResourcesExecution))
					.replace(ENVIRONMENT_NAME_PLACEHOLDER, puppetEnvironment));
			// Closed here so that a failed flush fails the build too.
			fileWriter.close();
		} catch (IOException e) {
			throw new MavenFilteringException("Failed to write " + outFile, e);
		} finally {
			// This covers the failure path; after the explicit close above, a second close here
			// has no further effect.
			IOUtil.close(fileWriter);
		}
	}

	/**
	 * Null when the execution has no project, as the overload without one builds it.
	 */
	private Properties getProjectProperties(MavenResourcesExecution mavenResourcesExecution) {
		MavenProject mavenProject = mavenResourcesExecution.getMavenProject();
		return mavenProject == null ? null : mavenProject.getProperties();
	}

	/**
	 * A module named exactly "puppet-config" takes its parent's artifact id when a parent exists.
	 * Otherwise the ".puppet-config" part is removed, so "app.puppet-config" gives "app". Without a
	 * project the resources base directory's name is used the same way.
	 */
	private String extractArtifactId(MavenResourcesExecution mavenResourcesExecution) {
		if (mavenResourcesExecution.getMavenProject() == null) {
			return mavenResourcesExecution.getResourcesBaseDirectory().getName().replace(".puppet-config", "");
		}
		if ("puppet-config".equals(mavenResourcesExecution.getMavenProject().getArtifactId())
				&& mavenResourcesExecution.getMavenProject().getParent() != null) {
			return mavenResourcesExecution.getMavenProject().getParent().getArtifactId();
		}

		return mavenResourcesExecution.getMavenProject().getArtifactId().replace(".puppet-config", "");
	}

	private void writeVariablesToConsole(Set<String> varSet) {
		// Printed with `System.out` rather than the logger, so the list appears whatever log level
		// is set.
		System.out.println(varSet.size() + " puppet variables were found in files:");
		for (String varName : varSet) {
			System.out.println(varName);
		}
	}

	private String[] setupScanner(Resource resource, Scanner scanner) {
		String[] includes = null;
		// Includes configured on the resource replace the defaults entirely; only when none are
		// given are `*.erb` and `*.pp` files at any depth scanned.
		if (resource.getIncludes() != null && !resource.getIncludes().isEmpty()) {
			includes = resource.getIncludes().toArray(EMPTY_STRING_ARRAY);
		} else {
			includes =  DEFAULT_INCLUDES;
		}

		scanner.setIncludes(includes);

		String[] excludes = null;
		if (resource.getExcludes() != null && !resource.getExcludes().isEmpty()) {
			excludes = resource.getExcludes().toArray(EMPTY_STRING_ARRAY);
			// Excludes are set only when the resource lists some; otherwise only the scanner's
			// standard default excludes apply.
			scanner.setExcludes(excludes);
		}

		// Adds the scanner's standard excludes, such as version-control metadata directories, on
		// top of any resource excludes.
		scanner.addDefaultExcludes();

		return includes;
	}
}
