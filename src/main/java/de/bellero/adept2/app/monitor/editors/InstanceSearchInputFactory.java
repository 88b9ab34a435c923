/*
 * Names the element factory that InstanceSearchInput reports through getFactoryId. saveState
 * writes nothing to the memento and createElement returns null, so instance search inputs are not
 * restored.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.app.monitor.Activator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class InstanceSearchInputFactory implements IElementFactory {

	/**
	 * Evaluated during class initialisation, so the plugin activator must already be available
	 * when this class first loads.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.InstanceSearchInputFactory";

	@Override
	public IAdaptable createElement(IMemento memento) {
		return null;
	}

	public static void saveState(IMemento memento, InstanceSearchInput input) {
	}
}
