/*
 * Passes the template to AbstractWrappingTemplate and overrides getID to return a separately held
 * UUID. The constructor sets that UUID and setTemplateID can replace it later, which is why the
 * field is not final.
 */
package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * Wraps a template under another ID, e.g. an embedded subprocess template under the ID it has in its node.
 */
public class IDWrappingTemplate extends AbstractWrappingTemplate {

	private static final long serialVersionUID = 3319842290652745263L;

	private UUID templateID;

	public IDWrappingTemplate(Template template, UUID templateID) {
		super(template);
		this.templateID = templateID;
	}

	public void setTemplateID(UUID templateID) {
		this.templateID = templateID;
	}

	@Override
	public UUID getID() {
		return templateID;
	}
}
