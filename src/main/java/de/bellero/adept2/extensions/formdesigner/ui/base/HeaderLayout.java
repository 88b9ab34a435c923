/*
 * Full-width header bar with the same style name as the collapsible component's header, holding
 * one label with the given title.
 */
package de.bellero.adept2.extensions.formdesigner.ui.base;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

/**
 * A layout used as header showing a title.
 */
public class HeaderLayout extends HorizontalLayout {
	
	private Label titleLabel;
	
	public HeaderLayout(String title){
		super();
		setWidth(100, Sizeable.UNITS_PERCENTAGE);
		addStyleName("collapsiblecomponent-header");
		
		titleLabel = new Label(title);
		addComponent(titleLabel);
	}
	
	public Label getTitleLabel(){
		return titleLabel;
	}
}
