package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SubformManager {

	/**
	 * Keyed by the tab attribute, so two subforms with the same tab index replace each other.
	 */
	protected Map<Integer, Subform> subforms;
	protected RuntimeContext rc;

	/**
	 * Constructor
	 * 
	 * @param runtimeContext
	 */
	public SubformManager(RuntimeContext runtimeContext) {
		this.rc = runtimeContext;
		this.subforms = new HashMap<Integer, Subform>();
	}

	public int getNumberOfSubforms()
	{
		return this.subforms.size();
	}

	/**
	 * Draws all subforms in the order of their tab index.
	 * @param subformString 
	 */
	public void drawSubforms(StringBuilder subformString) {
		// Subforms are looked up by tab index 0 to count-1, so tab indices are expected to run
		// from 0 without gaps.
		for(int i=0; i<this.subforms.size(); i++)
		{
			Subform currentSubform = this.subforms.get(i);
			currentSubform.draw(subformString);
		}	
		
	}

	/**
	 * Creates a subform and its controls
	 * 
	 * @param subformElement
	 */
	public void createSubform(Element subformElement) {

		String subformID = subformElement.getAttribute("name");
		String subformTitle;
		if(this.rc.getFormLocale() != null) {
			subformTitle = XMLTools.getLocalisedString(subformElement, this.rc.getFormLocale(), "name", subformID);
		} else {
			// Without a form locale, the title is the name attribute itself.
			subformTitle = subformID;
		}
		
		// Throws NumberFormatException if the tab attribute is missing or not an integer.
		int subformOrder = Integer.parseInt(subformElement.getAttribute("tab"));
		
		// create a new subform
		Subform newSubform = new Subform(subformID, subformTitle, subformOrder);
		this.subforms.put(subformOrder, newSubform);

		// create all controls of the subform
		Element[] controlElements = XMLTools.getChildElementsByTagName(subformElement, "Control");

		for (int i = 0; i < controlElements.length; i++) {
			Element controlElement = controlElements[i];
			
			this.rc.getControlManager().buildControl(controlElement, newSubform, null);
		}
	}

	
	/**
	 * This method creates the layout of the tab bar in HTML/JavaScript to make the tab header visible in the client (and 
	 * make the tabs usable by the user).
	 * 
	 * @return
	 */
	public String createTabHeader() {

		StringBuilder subformPanelString = new StringBuilder();
		
		if ( this.subforms.size()>0 ) 
		{
			String subformLabel = null;
			String subformID    = null;

			// The tabHeader div is emitted even for a single subform, just without the tab table.
			subformPanelString.append("<div id=\"tabHeader\">");

			List<Subform> subforms = new ArrayList<Subform>();
			for(int i=0; i<this.subforms.size(); i++)
			{
				subforms.add(this.subforms.get(i));
			}

			// tabs are only shown if there is more than one subform
			if(subforms.size()>1)
			{
				subformPanelString.append("<table><tr>");

				for(int i=0; i<subforms.size(); i++)
				{
					Subform subform = subforms.get(i);

					subformLabel = subform.getTitle();
					subformID    = subform.getID();

					// Cell ids tab0, tab1 and so on follow list position. tab_content and the
					// click handler carry the subform's name attribute.
					subformPanelString.append("<td "           +
							"id=\"tab"          + i  +"\" "+
							"name=\"tab"        + i  +"\" "+
							"class=\"tabItem\" " +
							"align=\"center\" "  +
							"tab_content=\"" + subformID + "\" " +
							"onmouseover=\"if(!this.isSelected) this.style.backgroundColor='#CFECEC';\" "+
							"onmouseout=\"if(!this.isSelected) this.style.backgroundColor='#E0E0E0';\" "+
							"onclick=\"af_activateSubform('"+subformID+"');\">"+
							"&nbsp;"+subformLabel+"&nbsp"+
						"</td>"
							);
				}
				subformPanelString.append("</tr></table>");
			}
			subformPanelString.append("</div>");
		}
		return subformPanelString.toString();
	}
	
	/**
	 * create the JavaScript that is required for tab browsing
	 * @return
	 */
	public String getJavaScriptForTabBrowsing()
	{
		String javaScriptString = "";
		
		if(this.subforms.size()>0)
		{
		   // Emitted only when at least one subform exists. It calls af_activateSubform with 0 as
		   // the page loads.
		   javaScriptString = "<script type='text/javascript'>af_activateSubform(0);</script>";
		}

		return javaScriptString;
	}
	
	/**
	 * @return Map<Integer, Subform> containing all subforms
	 */
	public Map<Integer, Subform> getSubforms() {
		return this.subforms;
	}
}
