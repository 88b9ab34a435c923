package de.bellero.adept2.model.common;

/**
 * Provides the view interfaces (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of
 * the plug-in data of plug-ins.
 */
public interface ModelViewerProvider
{
	/**
	 * @param pluginID
	 *          the ID of the plug-in
	 * @return the view interface of the plug-in data of the given plug-in or <code>null</code> if
	 *         the plug-in provides none
	 */
	public Class<?> getModelViewerClass(String pluginID);
}
