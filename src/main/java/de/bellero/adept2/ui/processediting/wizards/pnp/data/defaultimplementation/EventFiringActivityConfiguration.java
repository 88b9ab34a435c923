package de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.util.HashCalc;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Date;
import java.util.Objects;

/**
 * A wrapper of {@link ActivityConfiguration} which fires {@link PnPWizardChangeListener} events on setters.
 */
public class EventFiringActivityConfiguration extends DefaultChangeableActivityConfiguration {
	/**
	 * The change event type to fire
	 */
	protected final PnPWizardChangeListener.PnPWizardChangeType event = PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED;

	/**
	 * The {@link EBPPnPWizardData} to inform about changes
	 */
	protected EBPPnPWizardData parent;

	/**
	 * Constructor
	 *
	 * @param configuration The configuration to wrap
	 * @param parent The {@link EBPPnPWizardData} to inform about changes
	 */
	public EventFiringActivityConfiguration(ActivityConfiguration configuration, EBPPnPWizardData parent) {
		// The parent is never null-checked. Every setter below calls it after the change is
		// applied, so a null parent leaves the change in place and then throws
		// NullPointerException.
		super(configuration);
		this.parent = parent;
	}

	/**
	 * Removes the entry with the given name.
	 *
	 * @param entryName the name of the entry to remove.
	 */
	@Override
	public void remove(String entryName) {
		super.remove(entryName);
		// The event fires only after the superclass call returns normally, so listeners see the
		// new state. If the superclass throws, no event is fired. The entry name is passed so
		// listeners can tell which entry changed.
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the entry with the given {@code entryName} to be taken from the given input parameter.
	 *
	 * @param entryName the name of the entry.
	 * @param inputParameterName the name of the input parameter.
	 */
	@Override
	public void setFromInputParameter(String entryName, String inputParameterName) {
		super.setFromInputParameter(entryName, inputParameterName);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the entry with the given {@code entryName} to be taken from the given process configuration entry.
	 *
	 * @param entryName the name of the entry.
	 * @param configurationEntry the name of the process configuration entry.
	 */
	@Override
	public void setFromProcessConfiguration(String entryName, String configurationEntry) {
		super.setFromProcessConfiguration(entryName, configurationEntry);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setString(String entryName, String value) {
		super.setString(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setBoolean(String entryName, boolean value) {
		super.setBoolean(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setDate(String entryName, Date value) {
		super.setDate(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setFloat(String entryName, double value) {
		super.setFloat(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setInteger(String entryName, long value) {
		super.setInteger(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setUDT(String entryName, byte[] value) {
		super.setUDT(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Sets the parameter with the given {@code entryName} to the provided {@code value}.
	 *
	 * @param entryName the name of the parameter.
	 * @param value the value to set.
	 */
	@Override
	public void setURI(String entryName, URI value) {
		super.setURI(entryName, value);
		parent.fireEvent(event, entryName);
	}

	/**
	 * Not serializable
	 *
	 * @param out
	 * @throws NotSerializableException
	 */
	protected void writeObject(ObjectOutputStream out) throws NotSerializableException {
		// This always throws, using the runtime class name, so a subclass reports its own name.
		throw new NotSerializableException(getClass().getName());
	}

	/**
	 * Not serializable
	 *
	 * @param in
	 * @throws NotSerializableException
	 */
	@SuppressWarnings("unused")
	protected void readObject(ObjectInputStream in) throws NotSerializableException {
		throw new NotSerializableException(getClass().getName());
	}

	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		// This cast relies on super.subEquals having already returned false for any object of
		// another type. Otherwise it throws ClassCastException.
		EventFiringActivityConfiguration other = (EventFiringActivityConfiguration) obj;
		// Event is the same constant in every instance, so in practice equality depends on parent.
		// Objects.equals tolerates a null parent.
		ret &= Objects.equals(event, other.event);
		ret &= Objects.equals(parent, other.parent);
		return ret;
	}

	@Override
	public int subHashCode() {
		// This hash is seeded with this class and fed the same fields that subEquals compares, so
		// equal objects hash equally.
		HashCalc hash = new HashCalc(EventFiringActivityConfiguration.class);
		hash.feed(super.subHashCode());
		hash.feed(event);
		hash.feed(parent);
		return hash.hashCode();
	}
}
