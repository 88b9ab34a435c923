package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SharingComponentClassLoader;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;

import java.net.URL;

/**
 * A class loader for components. Shared classes are delegated to the BelleRo class loader, classes needing native
 * library sharing to the native library sharing loader; all other classes are loaded by this class loader.
 */
public class ComponentClassLoader extends URLClassLoader implements SharingComponentClassLoader {
	/**
	 * Packages whose classes are loaded by the BelleRo class loader.
	 */
	static final String[] staticSharedPackages = { "com.sun", "java", "javax", "org.ietf", "org.omg", "org.w3c",
			"org.xml", "sun", "sunw", "de.bellero.adept2.base.dbaccess.drivermanager", "de.bellero.adept2.model",
			"de.bellero.adept2.extensions.generatedforms", "de.bellero.adept2.extensions.generatedforms2",
			"de.bellero.adept2.extensions.testexecutionenvironment",
			"de.bellero.adept2.extensions.testexecutionenvironment2", "de.bellero.adept2.extensions.datatypes",
			"de.bellero.adept2.util", "org.eclipse.swt" };
	/**
	 * The static shared packages come first, then the additional ones. Matched by plain string
	 * prefix in isSharedClass.
	 */
	protected final String[] sharedPackages;

	/**
	 * Classes that are never shared, even if they are in a shared package or listed as shared class.
	 */
	static final String[] staticForbiddenClasses = {
			"de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory" };
	/**
	 * Exact class names. These override both shared packages and shared classes.
	 */
	protected final String[] forbiddenClasses;

	/**
	 * Single classes that are shared although their packages are not shared. Instances of these classes need to be cast
	 * across class loaders which does not work if they are loaded by different class loaders.
	 */
	static final String[] staticSharedClasses = { "org.eclipse.jface.operation.IRunnableWithProgress",
			"org.eclipse.ui.IWorkbench", "org.eclipse.swt.widgets.Display", "org.eclipse.ui.progress.IProgressService",
			"org.eclipse.core.runtime.IProgressMonitor",
			"de.bellero.adept2.base.sessionmanagement.ClientSessionFactory",
			"de.bellero.adept2.base.sessionmanagement.QualifiedAgent",
			"de.bellero.adept2.base.sessionmanagement.RichAgent",
			"de.bellero.adept2.base.sessionmanagement.SessionToken",
			"de.bellero.adept2.base.sessionmanagement.SignedSecurityToken",
			"de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException",
			"de.bellero.adept2.core.runtimemanager.executionenvironments.NullExecution",
			"de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment",
			"de.bellero.adept2.base.mail.EmailToolkit", "de.bellero.adept2.base.mail.EmailAttachment" };
	/**
	 * Exact class names, compared with equals. A nested class is not covered by its outer class's
	 * entry.
	 */
	protected String[] sharedClasses;

	protected final boolean isShared;

	/**
	 * Constructor for an {@link ComponentClassLoader}.
	 *
	 * @param urls
	 *            The URLs for the classes of this classloader.
	 * @param arFlowClassLoader
	 *            The BelleRo class loader to use as parent and for shared classes.
	 * @param natLibSharer
	 *            The {@link NatLibSharingLoader} for classes needing native library sharing.
	 * @param addSharedPackages
	 *            Additional shared packages that are needed by this classloader.
	 * @param addForbiddenClasses
	 *            Additional forbidden classes that are needed by this classloader.
	 * @param addSharedClasses
	 *            Additional shared classes that are needed by this classloader.
	 * @param isShared
	 *            TRUE if each class is considered shared. FALSE, only classes of the bootstrap, the native library
	 *            sharing and the BelleRo class loader are considered shared.
	 */
	public ComponentClassLoader(URL[] urls, ClassLoader arFlowClassLoader, NatLibSharingLoader natLibSharer,
			String[] addSharedPackages, String[] addForbiddenClasses, String[] addSharedClasses, boolean isShared) {
		super(urls, arFlowClassLoader, natLibSharer, "component");
		// The additional arrays must be non-null. Pass empty arrays when nothing is added.
		ArgChecks.notNull(natLibSharer, "natLibSharer");
		ArgChecks.notNull(addSharedPackages, "addSharedPackages");
		ArgChecks.notNull(addForbiddenClasses, "addForbiddenClasses");
		ArgChecks.notNull(addSharedClasses, "addSharedClasses");

		sharedPackages = ArrayTools.join(staticSharedPackages, addSharedPackages);
		forbiddenClasses = ArrayTools.join(staticForbiddenClasses, addForbiddenClasses);
		sharedClasses = ArrayTools.join(staticSharedClasses, addSharedClasses);
		this.isShared = isShared;
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// This exception is replaced by each failing lookup, so the last ClassNotFoundException is
		// thrown. This message appears only when no lookup threw.
		String msg = String.format("Could not load class '%s' by the ComponentClassLoader.", name);
		ClassNotFoundException cnfe = new ClassNotFoundException(msg);

		Class<?> ret = findLoadedClass(name);

		if (ret == null && natLibSharer.classNeedsSharing(name)) {
			try {
				// The component's URLs are added to the native library sharing loader once, on the
				// first class that needs it. The flag is set even when there are no URLs.
				if (!this.loadedNatLibSharing) {
					URL[] urls = this.getURLs();
					if (urls != null && urls.length > 0) {
						this.natLibSharer.addURLs(urls);
					}
					this.loadedNatLibSharing = true;
				}
				// A failure here does not end the lookup; the shared and own lookups below still
				// run.
				ret = this.natLibSharer.loadClass(name);
				msg = String.format("'%s' needs sharing. Delegated to Native Library Sharing ClassLoader.", name);
				this.logger.finer(msg);
			} catch (ClassNotFoundException e) {
				cnfe = e;
			}
		}

		if (ret == null && this.isSharedClass(name)) {
			try {
				ret = arFlowClassLoader.loadClass(name);
				msg = String.format("'%s' is shared. Delegated to BelleRo-Classloader.", name);
				logger.fine(msg);
			} catch (ClassNotFoundException e) {
				cnfe = e;
			}
		}

		if (ret == null) {
			try {
				ret = findClass(name);
			} catch (ClassNotFoundException e) {
				cnfe = e;
			}
		}

		if (ret != null) {
			// Fetched through DoPrivileged because getClassLoader can require a permission when a
			// security manager is active.
			final ClassLoader loader = DoPrivileged.getClassLoader(ret);
			if (loader == null) {
				// loaded by system classloader
				msg = String.format("Class '%1$s' was loaded by the SystemClassLoader!", name);
				logger.finest(msg);
			} else if (loader.equals(this.natLibSharer)) {
				// loaded by the native library sharing
				msg = String.format("Class '%1$s' was loaded by the Native Library Sharing ClassLoader '%2$s'.", name,
						loader);
				logger.fine(msg);
			} else if (loader.equals(this)) {
				// own loader
				msg = String.format("Class '%1$s' was loaded directly by the ComponentClassLoader '%2$s'.", name,
						loader);
				logger.fine(msg);
			} else if (loader.equals(this.arFlowClassLoader)) {
				// loaded by the BelleRo class loader
				msg = String.format("Class '%1$s' was loaded directly by the BelleRo-ClassLoader '%2$s'.", name,
						loader);
				logger.finer(msg);
			} else {
				msg = String.format("Class '%1$s' was loaded by the ClassLoader '%2$s'.", name, loader);
				logger.fine(msg);
			}

			// Only a found class is resolved. If every lookup failed, the exception below is
			// thrown.
			if (resolve) {
				resolveClass(ret);
			}
			return ret;
		}
		throw cnfe;
	}

	/**
	 * Tests whether a class needs sharing. A class is shared if it is in a shared package or is a shared class and is
	 * not a forbidden class, or if its top level class is a {@link GUIContext} loadable by the BelleRo class loader.
	 *
	 * @param name
	 *            of the class
	 * @return true, if the class needs to be shared, else false
	 */
	protected boolean isSharedClass(String name) {
		// Plain prefix match without a trailing dot. For example, "javafx.scene.Node" is shared
		// through "java", and "sunw.X" through "sun".
		for (String sharedPackage : sharedPackages) {
			if (name.startsWith(sharedPackage)) {
				for (String forbiddenClass : forbiddenClasses) {
					if (name.equals(forbiddenClass)) {
						return false;
					}
				}
				return true;
			}
		}
		for (String sharedClass : sharedClasses) {
			if (name.equals(sharedClass)) {
				for (String forbiddenClass : forbiddenClasses) {
					if (name.equals(forbiddenClass)) {
						return false;
					}
				}
				return true;
			}
		}
		// Check if this loaded class is top level of a GUIContext
		int index = name.indexOf('$');
		String tlClassName = name;
		if (index >= 0) {
			tlClassName = name.substring(0, index);
		}
		boolean ret;
		try {
			// Every name not matched above is looked up in the BelleRo loader. Any name it
			// cannot find is not shared.
			Class<?> c = this.arFlowClassLoader.loadClass(tlClassName);
			ret = GUIContext.class.isAssignableFrom(c);
		} catch (ClassNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean isSharedClass(Class<?> cls) {
		ClassLoader loader = cls.getClassLoader();
		return this.isShared || loader == null || loader.equals(this.natLibSharer)
				|| loader.equals(this.arFlowClassLoader);
	}
}
