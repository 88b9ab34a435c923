/*
 * Holds a single JavaScript body under the context name "JavaScript".
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class JavaScriptProperties extends AbstractPropertyNode {

	public JavaScriptProperties(AbstractWorksheetNode inParent) {
		super(inParent);
		setNodeContextName("JavaScript");

		// Stored as an inner string, starting empty.
		addProperty("inner", WorksheetPropertyConstants.WorksheetPropertyType.INNER_STRING, "");
	}
}
