/*
 * Drives the component registered under the hint "puppet-collector" through the same
 * filterResources entry points that maven-resources-plugin uses. It then reads the shell script
 * the component writes as check-var.sh in the output directory. Each test builds a throwaway
 * module of ERB templates and Puppet manifests in a temporary folder and wraps it in a minimal
 * MavenProject whose base directory holds the pom path. The tests check which variable names reach
 * the script, how the module name and hieradata path are chosen, and which inputs are skipped or
 * rejected. One test also runs the script under sh against fake YAML data.
 */
package ru.welreza.common.puppetcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.filtering.MavenFilteringException;
import org.apache.maven.shared.filtering.MavenResourcesExecution;
import org.apache.maven.shared.filtering.MavenResourcesFiltering;
import org.apache.maven.shared.utils.io.IOUtil;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PuppetVariablesCollectorTest {
	/**
	 * Gives each test fresh folders, so names such as "module" can be reused from test to test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DefaultPlexusContainer container;
	/**
	 * The component as maven-resources-plugin gets it: from the container, by role and hint.
	 */
	private MavenResourcesFiltering collector;

	/**
	 * Starts a new container for every test so no component state carries over; the lookup goes by
	 * role name and hint.
	 */
	@Before
	public void lookUpComponent() throws Exception {
		container = new DefaultPlexusContainer();
		container.initialize();
		container.start();
		collector = (MavenResourcesFiltering) container.lookup(MavenResourcesFiltering.class.getName(),
				"puppet-collector");
	}

	@After
	public void disposeContainer() {
		// Stops the components started in lookUpComponent so containers do not pile up across
		// tests.
		container.dispose();
	}

	@Test
	public void collectsSortedVariablesOfTemplatesAndManifestsIntoScript() throws Exception {
		File module = temp.newFolder("module");
		write(module, "templates/app.conf.erb", "# <%= @hostname %>\n<% if @enabled\n"
				+ "  x = @items.size -%>\n<%= @host %>:<%= @port %><% @users.each do |u| %>\n"
				+ "<% @rows.each_with_index do |r, i| %><%= @secret %>");
		write(module, "manifests/init.pp", "class app($port, $owner) {\n  notify { $title: }\n}\n");
		MavenProject project = project(module, "app.puppet-config", null);
		project.getProperties().setProperty("puppet.collector.excludes", "secret;owner");
		project.getProperties().setProperty("puppet.environment.name", "prod");

		String script = collect(project, resource(module));

		// The list is sorted and holds port once, though both files use it. secret and owner are
		// dropped by the semicolon-separated excludes. hostname, whose tag sits on a line starting
		// with "#", is absent, and so are $title and the block locals x, u, r and i, which have no
		// @.
		assertTrue(script, script.contains("\nvariables=\"enabled host items port rows users\"\n"));
		assertTrue(script, script.contains("/environments/prod/hieradata\""));
		assertTrue(script, script.contains("\"^app::$variable:\""));
		// The script must hold no "%" character, so no template delimiter is copied into it.
		assertFalse(script, script.contains("%"));
	}

	@Test
	public void namesModuleAfterParentAndLeavesEnvironmentOutWhenUnset() throws Exception {
		File module = temp.newFolder("module");
		write(module, "manifests/init.pp", "$port");
		MavenProject parent = project(temp.newFolder("parent"), "billing", null);

		// With an artifactId of only "puppet-config", the module is named after the parent's
		// artifactId, billing, rather than the "app" prefix seen when the artifactId is
		// "app.puppet-config".
		String script = collect(project(module, "puppet-config", parent), resource(module));

		assertTrue(script, script.contains("\"^billing::$variable:\""));
		// Without puppet.environment.name, the hieradata path follows the closing brace directly,
		// with no environments segment.
		assertTrue(script, script.contains("/etc/puppet}/hieradata\""));

		// The overload without a project names the module after its base directory.
		File base = temp.newFolder("shop.puppet-config");
		write(base, "init.pp", "$port");
		collector.filterResources(Collections.singletonList(resource(base)), new File(base, "out"), "UTF-8",
				null, base, Collections.<String>emptyList());
		script = script(new File(base, "out"));
		assertTrue(script, script.contains("\nvariables=\"port\"\n"));
		assertTrue(script, script.contains("\"^shop::$variable:\""));
	}

	@Test
	public void scansOnlyIncludedErbAndPpFilesOfExistingDirectories() throws Exception {
		File module = temp.newFolder("module");
		write(module, "a.erb", "<%= @kept %>");
		write(module, "b.pp", "$not_included");
		write(module, "c.txt", "<%= @other_type %>");
		write(module, "d.erb", "<%= @excluded %>");
		Resource resource = resource(module);
		// Only a.erb is scanned: b.pp is outside the includes, c.txt is included but is neither
		// .erb nor .pp, and d.erb is excluded.
		resource.setIncludes(Arrays.asList("*.erb", "*.txt"));
		resource.setExcludes(Collections.singletonList("d.erb"));
		// A resource whose directory does not exist is skipped instead of failing the run.
		Resource missing = resource(new File(module, "missing"));

		String script = collect(project(module, "app.puppet-config", null), resource, missing);

		assertTrue(script, script.contains("\nvariables=\"kept\"\n"));

		File plain = temp.newFolder("plain");
		write(plain, "init.pp", "class plain {}\n");
		File output = new File(plain, "out");
		collector.filterResources(execution(project(plain, "plain.puppet-config", null), output,
				Collections.singletonList(resource(plain))));
		// A manifest with no $ variable yields no script file at all.
		assertFalse(new File(output, "check-var.sh").exists());
	}

	@Test
	public void rejectsMissingExecutionOrOutputAndSkipsMissingResources() throws Exception {
		File module = temp.newFolder("module");
		MavenProject project = project(module, "app.puppet-config", null);
		try {
			// The cast selects the single-argument overload taking an execution.
			collector.filterResources((MavenResourcesExecution) null);
			fail("null execution accepted");
		} catch (MavenFilteringException expected) {
		}
		try {
			collector.filterResources(execution(project, null, Collections.singletonList(resource(module))));
			fail("null output directory accepted");
		} catch (MavenFilteringException expected) {
		}
		File output = new File(module, "out");
		// With a null resource list the call returns quietly and does not even create the output
		// directory.
		collector.filterResources(execution(project, output, null));
		assertFalse(output.exists());
	}

	@Test
	public void generatedScriptReportsVariablesWithoutValue() throws Exception {
		File module = temp.newFolder("module");
		write(module, "init.pp", "class shop($port, $user, $backends) {}\n");
		MavenProject project = project(module, "shop.puppet-config", null);
		project.getProperties().setProperty("puppet.environment.name", "prod");
		collect(project, resource(module));
		File puppet = temp.newFolder("puppet");
		// other::user belongs to another module, so it does not satisfy shop::user. The nodes
		// subfolder is searched too, and an empty list counts as a value.
		write(puppet, "environments/prod/hieradata/common.yaml", "shop::port: 80\nother::user: x\n");
		write(puppet, "environments/prod/hieradata/nodes/web.yaml", "shop::backends: []\n");

		// Only the key with no value is reported, and the script exits with 1.
		assertEquals("shop::user has no value\nexit 1", check(module, puppet));

		write(puppet, "environments/prod/hieradata/users.yaml", "shop::user: shop\n");
		assertEquals("exit 0", check(module, puppet));
	}

	private String check(File module, File puppet) throws IOException, InterruptedException {
		// Merging stderr into stdout lets the whole report be compared as one string; PUPPET_DIR
		// points the script at the fake tree.
		ProcessBuilder builder = new ProcessBuilder("sh", new File(module, "out/check-var.sh").getPath())
				.redirectErrorStream(true);
		builder.environment().put("PUPPET_DIR", puppet.getPath());
		Process process = builder.start();
		// Reading the stream to its end before waitFor keeps a full pipe from stalling the child
		// process.
		String output = IOUtil.toString(process.getInputStream(), "UTF-8");
		return output + "exit " + process.waitFor();
	}

	private String collect(MavenProject project, Resource... resources) throws Exception {
		// getBasedir is the parent of the pom path set in project(), so the script lands in an out
		// folder inside the module folder.
		File output = new File(project.getBasedir(), "out");
		collector.filterResources(execution(project, output, Arrays.asList(resources)));
		return script(output);
	}

	private static String script(File output) throws IOException {
		return new String(Files.readAllBytes(new File(output, "check-var.sh").toPath()), StandardCharsets.UTF_8);
	}

	private static MavenResourcesExecution execution(MavenProject project, File output, List<Resource> resources) {
		// Uses UTF-8 encoding and passes no file filters, no non-filtered extensions and no
		// session.
		return new MavenResourcesExecution(resources, output, project, "UTF-8", null,
				Collections.<String>emptyList(), null);
	}

	private static MavenProject project(File basedir, String artifactId, MavenProject parent) {
		Model model = new Model();
		model.setArtifactId(artifactId);
		MavenProject project = new MavenProject(model);
		// Only the pom path is set, to fix the base directory; the pom itself is never written.
		project.setFile(new File(basedir, "pom.xml"));
		project.setParent(parent);
		return project;
	}

	private static Resource resource(File directory) {
		Resource resource = new Resource();
		resource.setDirectory(directory.getPath());
		return resource;
	}

	private static void write(File directory, String name, String content) throws IOException {
		File file = new File(directory, name);
		// Creates nested folders such as templates or environments/prod/hieradata/nodes as needed.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
