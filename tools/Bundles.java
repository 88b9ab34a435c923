/*
 * Builds the OSGi bundle folders of the desktop and web (RAP) clients, or the configuration area
 * that launches one of them, as the first argument chooses. The bundles mode reads the shared
 * plugin.xml and manifests once. It fills in each application's part and class path, where
 * bundleClassPath and artifactId decide which build jars the platform already holds, and then
 * writes a tools jar into each desktop bundle. The launch modes must run after bundles, because
 * they reference the folders under target/bundles or target/bundles-rap and read the plugin.xml
 * written there. Both launch modes go through platformBundles, which wraps plain jars using
 * symbolicName, version and wrap, and returns the framework jar that is printed at the end.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Assembles the bundles of the Eclipse clients (run by the build and by tools/client).
 * <ul>
 * <li><tt>bundles BASEDIR</tt>: one bundle folder per application under target/bundles, named
 * <tt>de.bellero.adept2.app.NAME</tt> after the <tt>name</tt> of the application's part
 * <tt>src/main/bundle/NAME/application.xml</tt>. Its plugin.xml is the shared one
 * (src/main/bundle/plugin.xml) with the application's part added, its MANIFEST.MF the shared
 * one (src/main/bundle/MANIFEST.MF); <tt>${bundle}</tt> becomes the bundle name. The bundle
 * class path is target/classes and the third-party jars of target/bundle-classpath.txt that the
 * platform does not hold, RAP's RWT last. The web service support's tools jar goes to its lib. An application whose part also has <tt>rap.xml</tt> beside it gets a
 * bundle for the web client's platform too, under target/bundles-rap: the same plugin.xml with that part added, the
 * manifest src/main/bundle/MANIFEST-rap.MF, whose class path leaves out the jars that
 * tools/platform-rap/bundles.txt names (RAP's bundles take the place of SWT, JFace and the workbench).</li>
 * <li><tt>launch BASEDIR NAME</tt>: wraps the plain jars of target/platform as bundles and writes
 * the configuration area target/clients/NAME/configuration that installs the platform and the one
 * application bundle, and target/clients/NAME/splash.bmp, a plain bitmap that the launcher shows as the
 * splash window (the project ships no splash image).</li>
 * <li><tt>launch-rap BASEDIR NAME</tt>: wraps the plain jars of target/platform-rap and writes the configuration
 * area target/webclients/NAME/configuration that installs the web client's platform and the application's bundle of
 * target/bundles-rap; prints the framework's jar.</li>
 * </ul>
 */
public class Bundles
{
	/** The bundle name of an application */
	static String bundleName(String name)
	{
		return "de.bellero.adept2.app." + name;
	}

	public static void main(String[] args) throws Exception
	{
		// args[1] is read before the mode is checked, so every mode needs at least two arguments.
		// Any first argument other than bundles and launch-rap runs launch, which also reads
		// args[2].
		Path base = Path.of(args[1]).toAbsolutePath().normalize();
		if ("bundles".equals(args[0]))
		{
			bundles(base);
		}
		else if ("launch-rap".equals(args[0]))
		{
			launchRap(base, args[2]);
		}
		else
		{
			launch(base, args[2]);
		}
	}

	/** Writes the bundle folders of all applications */
	static void bundles(Path base) throws IOException
	{
		String plugin = Files.readString(base.resolve("src/main/bundle/plugin.xml"));
		String manifest = Files.readString(base.resolve("src/main/bundle/MANIFEST.MF"));
		// Both class paths are computed once and shared by every application, because they depend
		// only on the build's jar list and the platform lists.
		String classPath = bundleClassPath(base, platformArtifacts(base, "tools/platform/bundles.txt"));
		String rapManifest = Files.readString(base.resolve("src/main/bundle/MANIFEST-rap.MF"));
		String rapClassPath = bundleClassPath(base, platformArtifacts(base, "tools/platform-rap/bundles.txt"));
		// The pattern is greedy and uses DOTALL, so the group runs from the first opening tag to
		// the last closing tag. A file with several such elements therefore yields one combined
		// group.
		Pattern rapPart = Pattern.compile("<rap-bundle>(.*)</rap-bundle>", Pattern.DOTALL);
		// The name must consist of word characters (letters, digits, underscore) only, and group 2
		// is the XML to insert into plugin.xml.
		Pattern applicationPart = Pattern.compile("<application-bundle\\s+name=\"(\\w+)\"\\s*>(.*)</application-bundle>", Pattern.DOTALL);
		List<Path> parts;
		try (Stream<Path> s = Files.list(base.resolve("src/main/bundle")))
		{
			// Only direct subfolders that hold an application.xml count; a plain file such as
			// plugin.xml resolves to a path that is not a regular file and drops out. Sorting
			// fixes the order in which the applications are processed.
			parts = s.map(p -> p.resolve("application.xml")).filter(Files::isRegularFile).sorted()
					.collect(Collectors.toList());
		}
		for (Path part : parts)
		{
			Matcher m = applicationPart.matcher(Files.readString(part));
			// find, not matches, so text around the element is allowed.
			if (!m.find())
			{
				throw new IllegalStateException(part + " holds no <application-bundle name=\"...\">");
			}
			String bundle = bundleName(m.group(1));
			Path dir = base.resolve("target/bundles").resolve(bundle);
			Files.createDirectories(dir.resolve("META-INF"));
			// The marker comment must appear in the shared plugin.xml exactly as written, or the
			// application's part is dropped without an error. ${bundle} is replaced after the
			// insertion so that the part can use it too.
			String xml = plugin.replace("<!-- ${application} -->", m.group(2).trim()).replace("${bundle}", bundle);
			Files.writeString(dir.resolve("plugin.xml"), xml);
			Files.writeString(dir.resolve("META-INF/MANIFEST.MF"),
					manifest.replace("${bundle}", bundle).replace("${classpath}", classPath));
			Path rap = part.resolveSibling("rap.xml");
			if (Files.isRegularFile(rap))
			{
				Matcher r = rapPart.matcher(Files.readString(rap));
				if (!r.find())
				{
					throw new IllegalStateException(rap + " holds no <rap-bundle>");
				}
				Path rapDir = base.resolve("target/bundles-rap").resolve(bundle);
				Files.createDirectories(rapDir.resolve("META-INF"));
				// The RAP part is added on top of the desktop xml, so the RAP bundle holds both
				// parts. replace puts it before every closing plugin tag. Its own ${bundle} must
				// be replaced separately, because xml has no placeholders left.
				Files.writeString(rapDir.resolve("plugin.xml"), xml.replace("</plugin>", r.group(1).trim().replace("${bundle}", bundle) + "\n</plugin>"));
				Files.writeString(rapDir.resolve("META-INF/MANIFEST.MF"),
						rapManifest.replace("${bundle}", bundle).replace("${classpath}", rapClassPath));
			}
			// Only the desktop bundle gets the tools jar, and that jar is built from the desktop
			// class path.
			webServiceToolsJar(base, dir, classPath);
		}
	}

	/**
	 * Writes the bundle's lib/de.bellero.adept2.extensions.wssupport.tools.jar, which the WSDL import hands to
	 * wsimport as the class path of the stubs it compiles: the data type converter of the web service support and,
	 * as its Class-Path, the bundle's class path (Java 17 no longer holds JAX-WS and JAXB).
	 */
	static void webServiceToolsJar(Path base, Path dir, String classPath) throws IOException
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// A manifest Class-Path takes space-separated URLs. Each Bundle-ClassPath entry is
		// therefore split on the separator bundleClassPath joins with, loses its external: prefix
		// and becomes a file URL; e.g. external:/repo/a.jar gives file:/repo/a.jar.
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(classPath.split(",\n "))
				.map(e -> new File(e.substring("external:".length())).toURI().toString()).collect(Collectors.joining(" ")));
		Path tools = base.resolve("target/classes/de/bellero/adept2/extensions/wssupport/tools");
		Files.createDirectories(dir.resolve("lib"));
		Path jar = dir.resolve("lib/de.bellero.adept2.extensions.wssupport.tools.jar");
		// Without a tools folder the jar holds only its manifest. Files.list does not descend, so
		// only files directly in that folder are added.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), mf);
				Stream<Path> files = Files.isDirectory(tools) ? Files.list(tools) : Stream.empty())
		{
			for (Path file : files.sorted().collect(Collectors.toList()))
			{
				// Entry names are taken relative to target/classes, so each class sits under its
				// package path, and they use '/' whatever the platform's separator.
				out.putNextEntry(new JarEntry(base.resolve("target/classes").relativize(file).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
	}

	/**
	 * The Bundle-ClassPath value, one entry a line as manifests continue lines, without the jars of the platform's
	 * artifacts
	 */
	static String bundleClassPath(Path base, List<String> artifacts) throws IOException
	{
		Set<String> platform = new TreeSet<>(artifacts);
		// osgi.core is always treated as a platform artifact, so it never reaches the class path.
		platform.add("osgi.core");

		List<String> entries = new ArrayList<>();
		// target/classes always comes first, ahead of every jar.
		entries.add(base.resolve("target/classes").toString());
		String last = null;
		Path cpFile = base.resolve("target/bundle-classpath.txt");
		// A missing list file gives an empty string. Splitting it yields one empty entry, which
		// the isEmpty check skips, so target/classes stays alone.
		String cp = Files.isRegularFile(cpFile) ? Files.readString(cpFile).trim() : "";
		// A platform list entry drops a jar in one of three forms: the jar's bare artifact id; the
		// id plus the name of the jar's folder; or a prefix ending in '*'. For example, foo* drops
		// both foo-1.0.jar and foo-bar-2.0.jar.
		for (String jar : cp.split(File.pathSeparator))
		{
			// an entry "ID VERSION" names the platform's version: a build jar of another version stays
			if (jar.isEmpty() || platform.contains(artifactId(jar))
					|| platform.contains(artifactId(jar) + " " + new File(jar).getParentFile().getName())
					|| platform.stream().anyMatch(p -> p.endsWith("*") && artifactId(jar).startsWith(p.substring(0, p.length() - 1))))
			{
				continue;
			}
			// RWT is held back and appended after every other jar, so any class it shares with
			// another jar is found in that other jar first. If several jars have this id, only the
			// last one seen is kept.
			if (artifactId(jar).equals("org.eclipse.rap.rwt"))
			{
				last = jar;
				continue;
			}
			entries.add(jar);
		}
		if (last != null)
		{
			entries.add(last);
		}
		// Entries are joined with a comma, a newline and a space. A manifest line starting with a
		// space continues the previous line, so each entry sits on its own line, e.g.
		// external:/b/target/classes,\n external:/r/x.jar.
		return entries.stream().map(e -> "external:" + e).collect(Collectors.joining(",\n "));
	}

	/** Artifact id of a Maven repository jar: its folder two levels up, else its name without version */
	static String artifactId(String jar)
	{
		File f = new File(jar);
		// A bare file name has no parent, and then no grandparent either, so it falls through to
		// the name rule.
		File artifactDir = f.getParentFile() == null ? null : f.getParentFile().getParentFile();
		// For /repo/org/x/bar/1.2/bar-1.2.jar, the folder two levels up is bar and the name starts
		// with bar-, so the result is bar.
		if (artifactDir != null && f.getName().startsWith(artifactDir.getName() + "-"))
		{
			return artifactDir.getName();
		}
		// The match runs from a hyphen followed by a digit to the end, allowing at most one
		// further hyphen. For example, guava-31.1-jre.jar gives guava. A name without a version,
		// such as tools.jar, keeps its .jar.
		return f.getName().replaceFirst("-\\d[^-]*(-[^-]*)?\\.jar$", "");
	}

	/** The artifact ids of a platform's bundles, some with their version (e.g. tools/platform/bundles.txt) */
	static List<String> platformArtifacts(Path base, String list) throws IOException
	{
		// Lines are trimmed, and blank lines and # comments are skipped. The forms ID VERSION and
		// PREFIX* reach bundleClassPath as written.
		return Files.readAllLines(base.resolve(list)).stream().map(String::trim)
				.filter(s -> !s.isEmpty() && !s.startsWith("#")).collect(Collectors.toList());
	}

	/** Wraps the plain jars and writes the configuration area of one application */
	static void launch(Path base, String name) throws IOException
	{
		List<String> bundles = new ArrayList<>();
		// commons-jxpath's own manifest imports servlet, JSP and JDOM packages the workbench never uses: it is
		// wrapped too
		String framework = platformBundles(base.resolve("target/platform"), base.resolve("target/platform-wrapped"), "commons-jxpath",
				Set.of("org.eclipse.core.runtime"), bundles);
		// The application bundle is listed last and has no @start suffix, so this list installs it
		// but does not start it.
		bundles.add("reference:file:" + base.resolve("target/bundles").resolve(bundleName(name)) + "/");

		Path area = base.resolve("target/clients").resolve(name);
		Files.createDirectories(area.resolve("configuration"));
		// This reads the plugin.xml that the bundles mode wrote, so launch fails with an I/O error
		// if bundles has not run for this application.
		String app = Files.readString(base.resolve("target/bundles").resolve(bundleName(name)).resolve("plugin.xml"));
		// Only an extension whose point attribute is followed directly, after whitespace, by its
		// id attribute counts, and the id must be word characters. The first such extension wins.
		Matcher product = Pattern.compile("point=\"org.eclipse.core.runtime.products\"\\s+id=\"(\\w+)\"").matcher(app);
		StringBuilder ini = new StringBuilder();
		// config.ini is a properties file, where a trailing backslash continues the value. Joining
		// with a comma, backslash and newline therefore puts each bundle on its own line.
		ini.append("osgi.bundles=").append(String.join(",\\\n ", bundles)).append('\n');
		// Bundles without an explicit level start at 4, after the level-2 bundles that
		// platformBundles marks.
		ini.append("osgi.bundles.defaultStartLevel=4\n");
		// the application bundle is a folder that each build rewrites: read it anew on each start
		ini.append("osgi.clean=true\n");
		ini.append("osgi.install.area=file:").append(area).append("/\n");
		ini.append("osgi.instance.area=file:").append(area.resolve("workspace")).append("/\n");
		ini.append("osgi.framework=file:").append(framework).append('\n');
		// The application's part must declare its application extension with the id application,
		// which the bundle name qualifies here.
		ini.append("eclipse.application=").append(bundleName(name)).append(".application\n");
		// Without a product extension, no eclipse.product line is written.
		if (product.find())
		{
			ini.append("eclipse.product=").append(bundleName(name)).append('.').append(product.group(1)).append('\n');
		}
		Files.writeString(area.resolve("configuration/config.ini"), ini.toString());
		// the log-in splash handlers lay their forms out on a splash of this size
		BufferedImage splash = new BufferedImage(520, 330, BufferedImage.TYPE_INT_RGB);
		Graphics g = splash.getGraphics();
		g.setColor(new Color(235, 240, 245));
		g.fillRect(0, 0, 520, 330);
		// The fixed 520×330 fill is written as a BMP to the path the launcher shows.
		ImageIO.write(splash, "bmp", area.resolve("splash.bmp").toFile());
		// The framework jar is printed for the caller. It is null when no jar in the platform
		// folder has the id org.eclipse.osgi.
		System.out.println(framework);
	}

	/**
	 * Wraps the plain jars of the web client's platform and writes the configuration area of one application's web
	 * client: Equinox without an application, its HTTP service on Jetty and RAP's workbench started, which serves
	 * the entry points of the bundle. Host and port are the system properties of Equinox's Jetty
	 * (<tt>org.eclipse.equinox.http.jetty.http.host</tt>, <tt>org.osgi.service.http.port</tt>).
	 */
	static void launchRap(Path base, String name) throws IOException
	{
		List<String> bundles = new ArrayList<>();
		// SLF4J's own manifest requires an OSGi service loader (SPI Fly) for its providers: wrapped, it finds none and
		// Jetty logs nothing
		String framework = platformBundles(base.resolve("target/platform-rap"), base.resolve("target/platform-rap-wrapped"), "slf4j-api",
				Set.of("org.eclipse.core.runtime", "org.eclipse.equinox.http.jetty", "org.eclipse.equinox.http.servlet",
						"org.eclipse.equinox.http.registry", "org.eclipse.rap.rwt.osgi", "org.eclipse.rap.ui", "org.eclipse.rap.ui.workbench"),
				bundles);
		// Precondition: the application has a rap.xml, because only then does bundles create this
		// folder under target/bundles-rap.
		bundles.add("reference:file:" + base.resolve("target/bundles-rap").resolve(bundleName(name)) + "/");

		Path area = base.resolve("target/webclients").resolve(name);
		Files.createDirectories(area.resolve("configuration"));
		StringBuilder ini = new StringBuilder();
		ini.append("osgi.bundles=").append(String.join(",\\\n ", bundles)).append('\n');
		ini.append("osgi.bundles.defaultStartLevel=4\n");
		ini.append("osgi.clean=true\n");
		ini.append("osgi.install.area=file:").append(area).append("/\n");
		ini.append("osgi.instance.area=file:").append(area.resolve("workspace")).append("/\n");
		ini.append("osgi.framework=file:").append(framework).append('\n');
		// no application: the framework runs until it is stopped, and the HTTP service serves the entry points
		ini.append("eclipse.ignoreApp=true\n");
		ini.append("osgi.noShutdown=true\n");
		Files.writeString(area.resolve("configuration/config.ini"), ini.toString());
		System.out.println(framework);
	}

	/**
	 * Adds the jars of a platform folder to the bundles of a configuration: the plain ones (and the one named
	 * alsoWrapped) wrapped into the folder wrapped, Equinox's common services and Declarative Services started early,
	 * the bundles of started at the default level.
	 * 
	 * @return the framework's jar
	 */
	static String platformBundles(Path platform, Path wrapped, String alsoWrapped, Set<String> started, List<String> bundles)
			throws IOException
	{
		// The wrapped folder must exist before wrap writes into it. Jars already wrapped there are
		// reused.
		Files.createDirectories(wrapped);
		// These three get @2:start, so they start at level 2, before everything at the default
		// level 4 set in config.ini.
		Set<String> early = Set.of("org.eclipse.equinox.common", "org.eclipse.equinox.event", "org.apache.felix.scr");
		String framework = null;
		try (Stream<Path> s = Files.list(platform))
		{
			// Only .jar files directly in the folder are taken, sorted by path, so config.ini
			// lists them in a fixed order.
			for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList()))
			{
				String id = artifactId(jar.toString());
				// The framework itself is not listed as a bundle; its path is returned for
				// osgi.framework. If several jars have this id, the last in sort order wins.
				if (id.equals("org.eclipse.osgi"))
				{
					framework = jar.toString();
					continue;
				}
				Path bundleJar = jar;
				try (JarFile jf = new JarFile(jar.toFile()))
				{
					Manifest mf = jf.getManifest();
					// A jar is wrapped when it has no manifest, when its manifest has no
					// Bundle-SymbolicName, or when it is the alsoWrapped artifact, whose own
					// manifest is then replaced.
					if (mf == null || mf.getMainAttributes().getValue("Bundle-SymbolicName") == null || id.equals(alsoWrapped))
					{
						bundleJar = wrapped.resolve(jar.getFileName());
						// An existing wrapped jar is kept even if the plain jar has changed, so a
						// jar is rewrapped only after the wrapped folder is cleared.
						if (!Files.exists(bundleJar))
						{
							wrap(jf, symbolicName(id), version(jar), bundleJar);
						}
					}
				}
				// The ids here are artifact ids as artifactId derives them, not symbolic names.
				// early takes precedence over started, and any other jar is installed without
				// being started; e.g. an org.eclipse.core.runtime jar passed in started gets
				// @start.
				bundles.add("reference:file:" + bundleJar + (early.contains(id) ? "@2:start" : started.contains(id) ? "@start" : ""));
			}
		}
		return framework;
	}

	/** The bundle name the platform requires for a wrapped jar (Batik and JXPath by their Orbit names) */
	static String symbolicName(String artifactId)
	{
		if (artifactId.startsWith("batik-"))
		{
			// Hyphens become dots after the prefix, e.g. batik-svg-dom gives
			// org.apache.batik.svg.dom. Any other id except commons-jxpath stays as it is.
			return "org.apache.batik." + artifactId.substring("batik-".length()).replace('-', '.');
		}
		return artifactId.equals("commons-jxpath") ? "org.apache.commons.jxpath" : artifactId;
	}

	/** Version of a repository jar as an OSGi version */
	static String version(Path jar)
	{
		Matcher m = Pattern.compile("-(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?[^/]*\\.jar$").matcher(jar.getFileName().toString());
		if (!m.find())
		{
			return "0.0.0";
		}
		return m.group(1) + "." + (m.group(2) == null ? "0" : m.group(2)) + "." + (m.group(3) == null ? "0" : m.group(3));
	}

	/** Copies a plain jar with a manifest that exports all its packages at the jar's version */
	static void wrap(JarFile jar, String id, String version, Path target) throws IOException
	{
		// The set keeps first-seen order without duplicates. Classes in the default package (no
		// '/') add no package.
		Set<String> packages = new LinkedHashSet<>();
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
		{
			String entryName = e.nextElement().getName();
			if (entryName.endsWith(".class") && entryName.contains("/"))
			{
				packages.add(entryName.substring(0, entryName.lastIndexOf('/')).replace('/', '.'));
			}
		}
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", id);
		a.putValue("Bundle-Version", version);
		// A jar with no packaged classes gets no Export-Package header at all.
		if (!packages.isEmpty())
		{
			// Each package is exported at the jar's version, e.g. a.b;version="1.2.0".
			a.putValue("Export-Package", packages.stream().map(p -> p + ";version=\"" + version + "\"")
					.collect(Collectors.joining(",")));
		}
		// The wrapped jar declares no Import-Package, so this header lets its classes load, at run
		// time, any package that another bundle exports.
		a.putValue("DynamicImport-Package", "*");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target.toFile()), mf))
		{
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
			{
				JarEntry entry = e.nextElement();
				// The constructor has already written the new manifest, so copying the old one
				// would make a duplicate entry. Directory entries are left out, and the files keep
				// their paths.
				if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF") || entry.isDirectory())
				{
					continue;
				}
				out.putNextEntry(new JarEntry(entry.getName()));
				try (InputStream in = jar.getInputStream(entry))
				{
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}
}
