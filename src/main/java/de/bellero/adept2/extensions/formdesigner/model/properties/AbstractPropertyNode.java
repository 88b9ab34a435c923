/*
 * Common base of the property group nodes, each attached to a parent worksheet node through the
 * superclass constructor.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

public abstract class AbstractPropertyNode extends AbstractWorksheetNode {

	public AbstractPropertyNode(AbstractWorksheetNode inParent) {
		super(inParent);
	}
}
