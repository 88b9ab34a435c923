/*
 * Static helpers that create class loaders, or read a class's loader, inside
 * AccessController.doPrivileged. Each factory packs its arguments into a small PrivilegedAction
 * whose run() does the actual work, so the work happens with this code's own permissions rather
 * than those of its callers. The URL and component actions use the loader of the action class as
 * parent. The own-resources-first action takes its parent either directly or from a given class.
 * ComponentClassLoader.loadClass uses getClassLoader to log which loader defined each class it
 * returns.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DoPrivileged {
	/**
	 * Holds the classpath URLs and the native library sharing loader until run() builds the
	 * loader. ComponentClassLoaderPrivilegedAction reuses both fields.
	 */
	private static class URLClassLoaderPrivilegedAction implements PrivilegedAction<URLClassLoader> {
		protected final URL[] urlClassPaths;
		protected final NatLibSharingLoader natLibSharingLoader;

		URLClassLoaderPrivilegedAction(final URL[] urlClassPaths, final NatLibSharingLoader natLibSharingLoader) {
			this.urlClassPaths = urlClassPaths;
			this.natLibSharingLoader = natLibSharingLoader;
		}

		/**
		 * Invoked by AccessController.doPrivileged from getURLClassloader; the subclass overrides
		 * it.
		 */
		@Override
		public URLClassLoader run() {
			// The loader that loaded this action class becomes the parent. The component subclass
			// also uses it as the BelleRo class loader.
			return new URLClassLoader(this.urlClassPaths, getClass().getClassLoader(),
					this.natLibSharingLoader);
		}
	}

	/**
	 * Builds an OwnPathFirstClassLoader. Each constructor sets one of parentCl or parentClass and
	 * leaves the other null, and run() picks the parent from whichever is set.
	 */
	private static class OwnResFirstClassLoaderPrivilegedAction implements PrivilegedAction<ClassLoader> {
		protected final URL[] urlClassPaths;
		protected final ClassLoader parentCl;
		protected final Class<?> parentClass;
		protected final String type;
		protected final boolean systemEnvironment;

		/**
		 * Defers the parent lookup, so the class's loader is read in run() inside the privileged
		 * block.
		 */
		OwnResFirstClassLoaderPrivilegedAction(final URL[] urlClassPaths, final Class<?> parentClass, String type,
				boolean systemEnvironment) {
			this.urlClassPaths = urlClassPaths;
			this.parentCl = null;
			this.parentClass = parentClass;
			this.type = type;
			this.systemEnvironment = systemEnvironment;
		}

		OwnResFirstClassLoaderPrivilegedAction(final URL[] urlClassPaths, final ClassLoader parentCl, String type,
				boolean systemEnvironment) {
			this.urlClassPaths = urlClassPaths;
			this.parentCl = parentCl;
			this.parentClass = null;
			this.type = type;
			this.systemEnvironment = systemEnvironment;
		}

		@Override
		public ClassLoader run() {
			ClassLoader parent = this.parentCl;
			// For example, getOwnResFirstClassLoader(urls, SomeType.class, type) leaves parentCl
			// null and sets parentClass, so the parent becomes SomeType's loader. That loader is
			// null for a bootstrap class, just as a null parentCl passed through the other
			// overload would be.
			if (this.parentClass != null) {
				parent = this.parentClass.getClassLoader();
			}
			return new OwnPathFirstClassLoader(this.urlClassPaths, parent, this.type, this.systemEnvironment);
		}
	}

	/**
	 * Captures the shared package and class lists for the NatLibSharingLoader built in run().
	 */
	private static class NatLibSharingLoaderPrivilegedAction implements PrivilegedAction<NatLibSharingLoader> {
		final String[] sharedPackages;
		final String[] sharedClasses;

		NatLibSharingLoaderPrivilegedAction(final String[] sharedPackages, final String[] sharedClasses) {
			this.sharedPackages = sharedPackages;
			this.sharedClasses = sharedClasses;
		}

		@Override
		public NatLibSharingLoader run() {
			return new NatLibSharingLoader(this.sharedPackages, this.sharedClasses);
		}
	}

	/**
	 * Returns the defining loader of cls, or null for a bootstrap-loaded class.
	 * ComponentClassLoader.loadClass logs the null case as loaded by the system class loader.
	 */
	public static ClassLoader getClassLoader(final Class<?> cls) {
		PrivilegedAction<ClassLoader> pa = new PrivilegedAction<ClassLoader>() {
			@Override
			public ClassLoader run() {
				return cls.getClassLoader();
			}
		};
		return AccessController.doPrivileged(pa);
	}

	/**
	 * The parent comes from the given class's loader, and this overload always passes false for
	 * systemEnvironment.
	 */
	public static ClassLoader getOwnResFirstClassLoader(URL[] urlClassPaths, Class<?> parent, String type) {
		PrivilegedAction<ClassLoader> pa = new OwnResFirstClassLoaderPrivilegedAction(urlClassPaths, parent, type,
				false);
		return AccessController.doPrivileged(pa);
	}

	/**
	 * Uses the given loader as parent as is, possibly null, and passes systemEnvironment through.
	 */
	public static ClassLoader getOwnResFirstClassLoader(final URL[] urlClassPaths, final ClassLoader parent,
			final String type, boolean systemEnvironment) {
		PrivilegedAction<ClassLoader> pa = new OwnResFirstClassLoaderPrivilegedAction(urlClassPaths, parent, type,
				systemEnvironment);
		return AccessController.doPrivileged(pa);
	}

	/**
	 * The arrays are captured as given and reach the NatLibSharingLoader constructor inside the
	 * privileged block.
	 */
	public static NatLibSharingLoader getNatLibSharingLoader(final String[] sharedPackages,
			final String[] sharedClasses) {
		PrivilegedAction<NatLibSharingLoader> pa = new NatLibSharingLoaderPrivilegedAction(sharedPackages,
				sharedClasses);
		return AccessController.doPrivileged(pa);
	}

	/**
	 * The new loader's parent is the loader that loaded URLClassLoaderPrivilegedAction, not one
	 * chosen by the caller.
	 */
	public static URLClassLoader getURLClassloader(final URL[] urlClassPaths,
			final NatLibSharingLoader natLibSharingLoader) {
		PrivilegedAction<URLClassLoader> pa = new URLClassLoaderPrivilegedAction(urlClassPaths, natLibSharingLoader);
		return AccessController.doPrivileged(pa);
	}

	/**
	 * The component loader's parent and BelleRo loader both come from the loader of
	 * ComponentClassLoaderPrivilegedAction. The arrays and the flag go to the ComponentClassLoader
	 * constructor, which passes the natLibSharingLoader and the three additional arrays through
	 * ArgChecks.notNull.
	 */
	public static URLClassLoader getComponentClassloader(final URL[] urlClassPaths,
			final NatLibSharingLoader natLibSharingLoader, final String[] addSharedPackages,
			final String[] addForbiddenClasses, final String[] addSharedClasses, final boolean isShared) {
		PrivilegedAction<URLClassLoader> pa = new ComponentClassLoaderPrivilegedAction(urlClassPaths,
				natLibSharingLoader, addSharedPackages, addForbiddenClasses, addSharedClasses, isShared);
		return AccessController.doPrivileged(pa);
	}

	/**
	 * Extends the URL action to reuse its urlClassPaths and natLibSharingLoader fields. Its run()
	 * returns a ComponentClassLoader as the URLClassLoader.
	 */
	private static class ComponentClassLoaderPrivilegedAction extends URLClassLoaderPrivilegedAction {
		final String[] addSharedPackages;
		final String[] addForbiddenClasses;
		final String[] addSharedClasses;
		final boolean isShared;

		ComponentClassLoaderPrivilegedAction(final URL[] urlClassPaths,
				final NatLibSharingLoader natLibSharingLoader, final String[] addSharedPackages,
				final String[] addForbiddenClasses, final String[] addSharedClasses, final boolean isShared) {
			super(urlClassPaths, natLibSharingLoader);
			this.addSharedPackages = addSharedPackages;
			this.addForbiddenClasses = addForbiddenClasses;
			this.addSharedClasses = addSharedClasses;
			this.isShared = isShared;
		}

		@Override
		public URLClassLoader run() {
			// Here getClass() is this subclass, whose loader becomes both the parent and the
			// BelleRo class loader of the component loader.
			return new ComponentClassLoader(this.urlClassPaths, getClass().getClassLoader(), this.natLibSharingLoader,
					this.addSharedPackages, this.addForbiddenClasses, this.addSharedClasses, this.isShared);
		}
	}
}
