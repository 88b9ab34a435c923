/*
 * Holds one tab of the form: its id, title, tab order and controls keyed by id, and renders them
 * as a tabContent div whose id is the subform id.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.util.HashMap;
import java.util.Map;

public class Subform {
	
	private String id;
	private String title;
	private Map<String,Control> controls;
	private int order;

	public Subform(String id, String title, int order) {
		this.id = id;
		this.title = title;
		this.controls = new HashMap<String,Control>();
		this.order = order;
	}

	public String getID() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}
	
	public int getOrder()
	{
		return this.order;
	}

	/**
	 * A control added under an id already present is ignored; the first one stays.
	 */
	public void addControl(String id, Control control) {
		if(!this.controls.containsKey(id)) {
			this.controls.put(id, control);
		}
	}

	public Control getControl(String id)
	{
		return controls.containsKey(id) ? this.controls.get(id) : null;
	}
	
	public Control[] getAllControls() {
		Control[] returnControls = new Control[this.controls.size()];
		int i = 0;
		for (Control control : this.controls.values()) {
			returnControls[i] = control;
			i++;
		}

		return returnControls;
	}
	
	/**
	 * Draws the subform with all its controls as a tab content.
	 * 
	 * @param layoutContent
	 */
	public void draw(StringBuilder layoutContent)
	{
		layoutContent.append("<div class=\"tabContent\" id=\"" + this.getID() + "\">");
		
		Control [] layoutControls = this.getAllControls();
			
		// Controls are drawn in the map's iteration order, each appending its own markup to the
		// shared builder inside the div.
		for(int i=0; i<layoutControls.length; i++) {
			Control control = layoutControls[i];
			
			control.draw(layoutContent);
		}
		layoutContent.append("</div>");
	}
}
