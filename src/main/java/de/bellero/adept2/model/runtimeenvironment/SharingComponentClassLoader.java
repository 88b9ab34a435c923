package de.bellero.adept2.model.runtimeenvironment;

/**
 * A class loader of executable components that shares some of its classes among the components.
 */
public interface SharingComponentClassLoader
{
	/**
	 * @return whether the class is shared, i.e. not unloaded with a single component
	 */
	public boolean isSharedClass(Class<?> cls);
}
