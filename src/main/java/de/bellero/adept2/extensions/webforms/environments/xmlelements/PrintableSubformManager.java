/*
 * Print-view subform manager: for each subform element it builds a PrintableSubform with a
 * localised title and registers it under its tab number. It then has the ControlManager build
 * every Control child into that subform.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;

import org.w3c.dom.Element;

/**
 * Subform manager of the print view: it creates {@link PrintableSubform}s, which draw all
 * subforms one below the other, each on its own page.
 */
public class PrintableSubformManager extends SubformManager {

	public PrintableSubformManager(RuntimeContext runtimeContext) {
		super(runtimeContext);
	}

	/**
	 * Creates a printable subform and its controls
	 * 
	 * @param subformElement
	 */
	@Override
	public void createSubform(Element subformElement) {

		String subformID = subformElement.getAttribute("name");
		String subformTitle;
		// Without a form locale, the subform's name attribute also serves as its title.
		if (this.rc.getFormLocale() != null) {
			subformTitle = XMLTools.getLocalisedString(subformElement, this.rc.getFormLocale(), "name", subformID);
		} else {
			subformTitle = subformID;
		}

		// The "tab" attribute must be an integer, otherwise parseInt throws a
		// NumberFormatException; it gives both the order and the key of the subform.
		int subformOrder = Integer.parseInt(subformElement.getAttribute("tab"));

		Subform newSubform = new PrintableSubform(subformID, subformTitle, subformOrder);
		this.subforms.put(subformOrder, newSubform);

		Element[] controlElements = XMLTools.getChildElementsByTagName(subformElement, "Control");
		for (int i = 0; i < controlElements.length; i++) {
			// Every direct Control child is built into the new subform in document order.
			this.rc.getControlManager().buildControl(controlElements[i], newSubform, null);
		}
	}
}
