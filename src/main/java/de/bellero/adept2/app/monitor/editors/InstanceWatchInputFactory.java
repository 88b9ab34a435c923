/*
 * Saves a watch input to a workbench memento as its instance ID string and rebuilds a fresh
 * InstanceWatchInput from that string. The rebuilt input holds no loaded data until its load is
 * called.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.app.monitor.Activator;

import java.util.UUID;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Factory for restoring the state of the instance watch editors.
 */
public class InstanceWatchInputFactory implements IElementFactory {
	public static final String ID = Activator.getDefault().getPluginID() + ".InstanceWatchInputFactory";

	/**
	 * Memento key under which saveState and createElement store and read the instance ID.
	 */
	private static final String MEM_INSTANCE_ID = "InstanceID";

	public IAdaptable createElement(IMemento memento) {
		String uuidString = memento.getString(MEM_INSTANCE_ID);
		// A memento without the key yields null, so no input is restored.
		if (uuidString != null) {
			// A malformed string makes UUID.fromString throw IllegalArgumentException.
			UUID instanceID = UUID.fromString(uuidString);
			return new InstanceWatchInput(instanceID);
		}
		return null;
	}

	public static void saveState(IMemento memento, InstanceWatchInput input) {
		// The input's instance ID must be non-null here, or toString throws.
		memento.putString(MEM_INSTANCE_ID, input.getInstanceID().toString());
	}
}
