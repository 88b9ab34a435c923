/*
 * Typed view of the settings of the escalation measure that aborts a process step. Its getter and
 * setter are bound to the stored attribute AbortStartedItem through their annotations, and the
 * declared default is false.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data of the
 * escalation measure aborting a process step.
 */
public interface AbortProcessStepMeasureData {

	public static final String ID = "AbortProcessStepMeasure";

	/**
	 * @return whether a started work item is aborted as well
	 */
	@Attribute(name = "AbortStartedItem", defaultValue = "false")
	public boolean getAbortStartedItem();

	@AttributeSetter("AbortStartedItem")
	public void setAbortStartedItem(boolean value);
}
