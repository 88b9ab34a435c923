/*
 * Holds a single VBScript body under the context name "VBScript".
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class VBScriptProperties extends AbstractPropertyNode {

	public VBScriptProperties(AbstractWorksheetNode inParent) {
		super(inParent);
		setNodeContextName("VBScript");

		// Stored as an inner string, starting empty.
		addProperty("inner", WorksheetPropertyConstants.WorksheetPropertyType.INNER_STRING, "");
	}
}
