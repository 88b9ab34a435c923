/*
 * Typed view of the measure that raises a work item's priority, where the type says how the value
 * is applied. With a priority of 3000 and a value of 5000, IncreaseBy gives 8000 and IncreaseTo
 * gives 5000.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data of the
 * escalation measure increasing the priority of a work item.
 */
public interface PriorityIncreaseData {

	public static final String ID = "PriorityIncreaseMeasure";

	/**
	 * How the value is applied.
	 */
	public enum Type {
		/** The priority is increased by the value. */
		IncreaseBy,
		/** The priority is increased to the value. */
		IncreaseTo
	}

	@Attribute(name = "Type", defaultValue = "IncreaseBy")
	public Type getType();

	@AttributeSetter("Type")
	public void setType(Type value);

	/**
	 * The defaults, IncreaseBy with value 0, leave the priority unchanged.
	 */
	@Attribute(name = "Value", defaultValue = "0")
	public int getValue();

	@AttributeSetter("Value")
	public void setValue(int value);
}
