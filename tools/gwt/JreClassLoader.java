/*
 * Build tool (pom.xml, "widgetset"): the system class loader of the GWT 2.4 compiler run on Java 17
 * (-Djava.system.class.loader=JreClassLoader). GWT 2.4 finds sources only through URLClassLoaders and
 * reads the JRE's package list from the jar that getResource("java/lang/Object.class") points to; this
 * loader is a URLClassLoader over java.class.path and answers that resource with a jar: URL of a
 * temporary jar holding an empty entry per package of the boot layer's modules.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JreClassLoader extends URLClassLoader
{
	private static final String OBJECT_CLASS = "java/lang/Object.class";

	private static final String ENTRY = "/package-info.class";

	/**
	 * Built on the first request for Object.class and then returned for every later request.
	 * getResource is synchronized, so the jar is built only once.
	 */
	private URL jrePackages;

	public JreClassLoader(ClassLoader parent)
	{
		// The JVM calls this one-argument constructor when the class is named by
		// java.system.class.loader, passing the built-in application loader as the parent.
		super(classPath(), parent);
	}

	private static URL[] classPath()
	{
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			try
			{
				urls.add(new File(entry).toURI().toURL());
			}
			catch (MalformedURLException e)
			{
				throw new IllegalArgumentException(entry, e);
			}
		return urls.toArray(new URL[0]);
	}

	@Override
	public synchronized URL getResource(String name)
	{
		if (!OBJECT_CLASS.equals(name))
			return super.getResource(name);
		try
		{
			if (jrePackages == null)
			{
				File jar = File.createTempFile("jre-packages", ".jar");
				jar.deleteOnExit();
				try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
				{
					// Each package of each boot-layer module gets an empty entry; e.g. java.util
					// becomes java/util/package-info.class. Only the entry names matter.
					for (Module module : ModuleLayer.boot().modules())
						for (String pkg : module.getPackages())
							out.putNextEntry(new JarEntry(pkg.replace('.', '/') + ENTRY));
				}
				// The URL points inside java/lang, so the part before !/ leads to the temporary
				// jar. The entry exists, because java.base holds java.lang.
				jrePackages = new URL("jar:" + jar.toURI() + "!/java/lang" + ENTRY);
			}
			return jrePackages;
		}
		catch (IOException e)
		{
			// getResource cannot throw a checked exception, so a failure to write the jar is
			// rethrown unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
