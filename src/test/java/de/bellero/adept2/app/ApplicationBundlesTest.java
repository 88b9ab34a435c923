/*
 * Cross-checks source text against each built bundle's plugin.xml and manifest without starting a
 * workbench. sources() reads the text of every class; readExtensionPoints() and LITERAL_ID pull
 * out the ids the code uses. The test then walks every element of each plugin.xml, loading the
 * named classes in an isolated loader and collecting declared ids and extension points. It asserts
 * that each id used by code running in that bundle is there, with runsIn() limiting an
 * application's classes to its own bundle.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each application's bundle (target/bundles, written by the build from src/main/bundle)
 * registers what the code names: every class loads, every view, editor and perspective id that the
 * code computes from the bundle name (<tt>Activator.getDefault().getPluginID() + "..."</tt>) or
 * names as a literal (and every command it executes) is registered, and every extension point the
 * code reads is declared.
 */
class ApplicationBundlesTest
{
	/**
	 * Matches, for example, String ID = Activator.getDefault().getPluginID() + ".view"; and
	 * captures ".view". The brackets, the plus and the quotes are optional.
	 */
	private static final Pattern COMPUTED_ID = Pattern.compile(
			"String\\s+ID\\s*=\\s*\\(?\\s*Activator\\.getDefault\\(\\)\\.getPluginID\\(\\)\\s*\\+?\\s*\"?([\\w.]*)\"?\\s*\\)?\\s*;");

	/**
	 * Captures a first string argument only when it starts with "de.", so showView("de.a.b")
	 * yields "de.a.b".
	 */
	private static final Pattern LITERAL_ID = Pattern.compile(
			"(?:showView|openEditor|showPerspective|findPerspectiveWithId|findView|findViewReference|executeCommand)\\(\\s*\"(de\\.[\\w.]+)\"");

	/**
	 * Captures the argument text up to the closing bracket before ";" or ")". DOTALL lets an
	 * argument span lines, and for getExtensions the leading class argument is skipped.
	 */
	private static final Pattern POINT_READ = Pattern.compile(
			"(?:getConfigurationElementsFor\\(|getExtensionPoint\\(|getExtensions\\(\\s*[\\w.]+\\.class\\s*,)\\s*([^;]*?)\\)\\s*[;)]",
			Pattern.DOTALL);

	@Test
	void everyApplicationRegistersWhatItsCodeNames() throws Exception
	{
		// Paths resolve against the working directory, so the test must run from the project root.
		Path base = Path.of("").toAbsolutePath();
		List<Path> bundles;
		try (Stream<Path> s = Files.list(base.resolve("target/bundles")))
		{
			bundles = s.sorted().collect(Collectors.toList());
		}
		// Exactly nine bundle directories are expected, one per application.
		assertEquals(9, bundles.size(), "one bundle per application");

		Map<String, String> sources = sources(base);
		Set<String> readPoints = readExtensionPoints(sources);
		// The lower bound fails the test if extraction silently finds only a few reads.
		assertTrue(readPoints.size() > 18, readPoints.toString());
		Map<String, List<String>> literalIds = new HashMap<>();
		for (Map.Entry<String, String> src : sources.entrySet())
		{
			Matcher m = LITERAL_ID.matcher(src.getValue());
			while (m.find())
			{
				// Keyed by class name, so each id can later be checked only in the bundles where
				// that class runs.
				literalIds.computeIfAbsent(src.getKey(), k -> new ArrayList<>()).add(m.group(1));
			}
		}

		// a loader of its own: SWT's signed classes that other tests loaded must not meet RWT's unsigned ones
		List<URL> classPath = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			classPath.add(new File(entry).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		for (Path bundle : bundles)
		{
			String name = bundle.getFileName().toString();
			Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(bundle.resolve("plugin.xml").toFile()).getDocumentElement();
			// The manifest must declare the directory's name as a singleton symbolic name.
			assertTrue(Files.readString(bundle.resolve("META-INF/MANIFEST.MF"))
					.contains("Bundle-SymbolicName: " + name + ";singleton:=true"));

			Set<String> ids = new HashSet<>();
			Set<String> points = new HashSet<>();
			NodeList all = plugin.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++)
			{
				Element e = (Element) all.item(i);
				// getAttribute returns "" for a missing attribute, and the empty check below skips
				// it.
				for (String attribute : new String[] { "defaultHandler", "type", "class" })
				{
					// a class name may carry the name of another class as its data, after a colon
					for (String named : e.getAttribute(attribute).split(":"))
					{
						if (!named.isEmpty())
						{
							// Loading with false skips static initializers. getConstructor throws
							// for a class with no public no-argument constructor, which fails the
							// test too.
							Class<?> c = Class.forName(named, false, loader);
							// the registry creates what it names, an input type it only compares
							assertTrue(attribute.equals("type") || !Modifier.isAbstract(c.getModifiers())
									&& Modifier.isPublic(c.getConstructor().getModifiers()), named);
						}
					}
				}
				if (e.hasAttribute("class"))
				{
					String cls = e.getAttribute("class");
					// The id is recorded before the runsIn check, so views of other applications
					// registered here still count as registered.
					if (e.getTagName().matches("view|editor|perspective"))
					{
						ids.add(e.getAttribute("id"));
						if (!runsIn(cls, name))
						{
							continue;
						}
						// Classes without source text, such as library classes, look up "" and
						// never match.
						Matcher m = COMPUTED_ID.matcher(sources.getOrDefault(cls, ""));
						if (m.find())
						{
							// For example, bundle "de.a.b" and suffix ".view" give "de.a.b.view".
							String id = name + m.group(1);
							assertTrue(registered(plugin, e.getTagName(), id), name + " lacks " + id + " of " + cls);
						}
					}
				}
				if (e.getTagName().equals("extension-point"))
				{
					points.add(e.getAttribute("id"));
				}
				// Command ids join the same set, since executeCommand literals are checked against
				// it.
				if (e.getTagName().equals("command") && e.hasAttribute("id"))
				{
					ids.add(e.getAttribute("id"));
				}
			}
			// Each bundle must declare exactly one application element.
			assertTrue(plugin.getElementsByTagName("application").getLength() == 1, name);

			// Reads found in any source apply to every bundle, so each bundle must declare every
			// point the code reads.
			for (String point : readPoints)
			{
				// ${bundle} becomes this bundle's name, and ids under org.eclipse. are declared by
				// the platform, not here.
				String id = point.replace("${bundle}", name);
				assertTrue(points.contains(id) || id.startsWith("org.eclipse."), name + " does not declare " + id);
			}
			for (Map.Entry<String, List<String>> opened : literalIds.entrySet())
			{
				// Literal ids are checked only for classes that run in this bundle; the others
				// iterate over an empty list.
				for (String id : runsIn(opened.getKey(), name) ? opened.getValue() : List.<String> of())
				{
					assertTrue(ids.contains(id), name + " lacks " + id);
				}
			}
		}
	}

	/** False for a class of another application's part (de.bellero.adept2.app.OTHER.*) */
	private static boolean runsIn(String cls, String bundle)
	{
		// In bundle "de.bellero.adept2.app.x", class "de.bellero.adept2.app.y.Z" gives false,
		// "de.bellero.adept2.app.x.Z" gives true, and a class outside that package gives true. The
		// trailing dot keeps "app.xy" from counting as "app.x".
		return !cls.startsWith("de.bellero.adept2.app.") || cls.startsWith(bundle + ".");
	}

	/** True if the plugin.xml has an element of the tag with that id */
	private static boolean registered(Element plugin, String tag, String id)
	{
		// A linear search over every element with that tag.
		NodeList l = plugin.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++)
		{
			if (id.equals(((Element) l.item(i)).getAttribute("id")))
			{
				return true;
			}
		}
		return false;
	}

	/** The extension point ids the code reads; ids computed from the bundle name start with ${bundle} */
	private static Set<String> readExtensionPoints(Map<String, String> sources)
	{
		Set<String> ret = new HashSet<>();
		for (String src : sources.values())
		{
			// This cheap text test skips sources that cannot match before the costlier regex runs.
			if (!src.contains("getConfigurationElementsFor") && !src.contains("getExtensionPoint(")
					&& !src.contains("getExtensions("))
			{
				continue;
			}
			// Line comments are removed first, so commented-out reads are not counted.
			Matcher m = POINT_READ.matcher(src.replaceAll("//[^\n]*", ""));
			while (m.find())
			{
				String arg = m.group(1).trim();
				// The argument is tried as a string literal, then as name + ".suffix" (taken as
				// the plugin id plus a suffix), then as a bare or qualified constant, in that
				// order.
				Matcher lit = Pattern.compile("^\"([\\w.]+)\"$").matcher(arg);
				Matcher suffix = Pattern.compile("^\\w+\\s*\\+\\s*\"(\\.[\\w.]+)\"$").matcher(arg);
				Matcher constant = Pattern.compile("^(?:(\\w+)\\.)?(\\w+)$").matcher(arg);
				if (lit.find())
				{
					ret.add(lit.group(1));
				}
				else if (suffix.find())
				{
					ret.add("${bundle}" + suffix.group(1));
				}
				else if (constant.find())
				{
					// a constant of this file or of the class that qualifies it: its literal or computed value
					String name = constant.group(2);
					// An unqualified constant is searched in the same source; Owner.NAME is
					// searched in every class whose name ends with ".Owner".
					String owner = constant.group(1);
					for (String other : owner == null ? List.of(src) : sources.entrySet().stream()
							.filter(s -> s.getKey().endsWith("." + owner)).map(Map.Entry::getValue)
							.collect(Collectors.toList()))
					{
						Matcher c = Pattern.compile("String\\s+" + name + "\\s*=\\s*([^;]+);").matcher(other);
						if (c.find())
						{
							String v = c.group(1).trim();
							Matcher cs = Pattern.compile("getPluginID\\(\\)\\s*\\+\\s*\"(\\.[\\w.]+)\"").matcher(v);
							// A value computed as getPluginID() + ".x" becomes "${bundle}.x",
							// otherwise the quotes are stripped; the first declaration found wins.
							ret.add(cs.find() ? "${bundle}" + cs.group(1) : v.replaceAll("^\"|\"$", ""));
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/** Source text of every class of the parts, by class name */
	private static Map<String, String> sources(Path base) throws IOException
	{
		Map<String, String> ret = new HashMap<>();
		List<Path> roots = new ArrayList<>();
		// The roots are base/src/main/java and src/main/java under each direct child of base;
		// plain files drop out at the isDirectory filter.
		try (Stream<Path> s = Stream.concat(Stream.of(base), Files.list(base)))
		{
			s.map(p -> p.resolve("src/main/java")).filter(Files::isDirectory).forEach(roots::add);
		}
		for (Path root : roots)
		{
			try (Stream<Path> s = Files.walk(root))
			{
				for (Path p : s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList()))
				{
					// For example, de/x/Y.java becomes de.x.Y; a class found under two roots keeps
					// the text read last.
					String cls = root.relativize(p).toString().replace('/', '.').replaceAll("\\.java$", "");
					ret.put(cls, Files.readString(p));
				}
			}
		}
		return ret;
	}
}
