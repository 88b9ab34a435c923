/*
 * Typed view of the escalation measure that starts a new process instance. Its one attribute,
 * TemplateID, holds the UUID of the template to instantiate and is reached through the annotated
 * getter and setter.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

import java.util.UUID;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data of the
 * escalation measure instantiating a process.
 */
public interface InstantiateProcessMeasureData {

	public static final String ID = "InstantiateProcessMeasure";

	/**
	 * @return the ID of the template to instantiate
	 */
	@Attribute(name = "TemplateID")
	public UUID getTemplateID();

	@AttributeSetter("TemplateID")
	public void setTemplateID(UUID value);
}
