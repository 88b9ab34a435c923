/*
 * copyClass writes a class's compiled bytes into a directory laid out like a class path. The test
 * places copies of a class from this package and of ArgChecks there. It then builds two component
 * class loaders over that directory through DoPrivileged, one with no restrictions and one that
 * forbids sharing ArgChecks, and compares the classes they load with the test's own classes by
 * identity.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.util.ArgChecks;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The class loader of an execution environment on its own class path: classes of the shared packages (the model,
 * the utilities) are the platform's, the environment's own classes come from its class path even where the
 * platform has a class of that name, and a class the configuration forbids to share is the environment's own too.
 */
class ComponentClassLoaderTest
{
	static void copyClass(Class<?> cls, Path dir) throws Exception
	{
		// The binary name becomes a path. For example, de.bellero.adept2.util.ArgChecks becomes
		// de/bellero/adept2/util/ArgChecks.class.
		Path file = dir.resolve(cls.getName().replace('.', '/') + ".class");
		Files.createDirectories(file.getParent());
		// getResourceAsStream with the simple name resolves relative to the class's own package,
		// which is the file that the line above places in the copy.
		try (InputStream in = cls.getResourceAsStream(cls.getSimpleName() + ".class"))
		{
			Files.copy(in, file);
		}
	}

	@Test
	void sharedPackagesComeFromThePlatformOwnClassesFromTheClassPath(@TempDir Path classPath) throws Exception
	{
		// Both classes now exist twice, once on the test's class path and once in classPath, so
		// each load below shows which copy the loader picks.
		copyClass(ClasspathComparator.class, classPath);
		copyClass(ArgChecks.class, classPath);
		URLClassLoader loader = DoPrivileged.getComponentClassloader(new URL[] { classPath.toUri().toURL() },
				DoPrivileged.getNatLibSharingLoader(new String[0], new String[0]), new String[0], new String[0], new String[0], false);
		assertSame(EventClass.class, loader.loadClass(EventClass.class.getName()));
		assertSame(ArgChecks.class, loader.loadClass(ArgChecks.class.getName()));
		Class<?> own = loader.loadClass(ClasspathComparator.class.getName());
		// The class loaded from classPath is a different Class object from the test's own copy,
		// even though it has the same name.
		assertNotSame(ClasspathComparator.class, own);
		assertSame(loader, own.getClassLoader());

		URLClassLoader forbidding = DoPrivileged.getComponentClassloader(new URL[] { classPath.toUri().toURL() },
				DoPrivileged.getNatLibSharingLoader(new String[0], new String[0]), new String[0], new String[] { ArgChecks.class.getName() },
				new String[0], false);
		// The fourth array names ArgChecks, and that is enough to make the loader define its own
		// copy instead of handing out the platform's.
		assertSame(forbidding, forbidding.loadClass(ArgChecks.class.getName()).getClassLoader());
	}
}
