/*
 * Draws the form as a full-size tab sheet whose tabs are its child views. addComponent turns each
 * new child into a selected tab and, for tab-view children, listens to their name property so
 * propertyChange can relabel that tab. Tabs fill the sheet, so the position methods do nothing.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;

import java.awt.Point;
import java.beans.PropertyChangeEvent;

public class WsFormView extends AbstractWorksheetView implements WsViewContainerInterface {
	private TabSheet tabSheet;

	public WsFormView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
		// The base sizes only the raw component, so the wrapper is made full size here; the style
		// comes after the base's setStyleName and is kept.
		dragAndDropContainer.setSizeFull();
		this.getView().addStyleName("arista-model-tabsheet");
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		tabSheet = new TabSheet();
		tabSheet.setImmediate(true);
		tabSheet.setSizeFull();
		return tabSheet;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A name change relabels the tab of the child whose name changed. It is handled before
		// the base forwarding.
		if (evt.getSource() instanceof WorksheetProperty) {
			if (evt.getPropertyName().equals("name")) {
				// A child matches when its own name property object is the event source; the
				// caption becomes the value's string form, null included.
				for (AbstractWorksheetView child : this.children) {
					if (child.getModel().getProperty("name") == evt.getSource()
							&& tabSheet.getTab(child.getView()) != null)
						tabSheet.getTab(child.getView()).setCaption(evt.getNewValue() + "");
				}
			}
		}
		super.propertyChange(evt);
	}

	@Override
	public void addComponent(AbstractWorksheetView child) {
		if (child == null)
			return;
		// A repeated add is ignored, so each child gets at most one tab and one list entry.
		if (children.contains(child)) {
			return;
		}
		children.add(child);

		Component v = child.getView();
		v.setSizeFull();

		TabSheet.Tab tab = tabSheet.addTab(child.getView());
		// Each new tab is selected, so the last added child is the one shown.
		tabSheet.setSelectedTab(tab);
		// Only tab-view children get a name listener, and only when that property exists.
		if (child instanceof WsTabView) {
			if (child.getModel().getProperty("name") != null)
				child.getModel().getProperty("name").addChangeListener(this);
		}
	}

	/**
	 * Tabs always fill the sheet, so geometry passed from the base view is ignored here.
	 */
	@Override
	public void setComponentPosition(AbstractWorksheetView child, int left, int top, int zindex) {
	}

	@Override
	public Point getComponentPosition(AbstractWorksheetView child) {
		return null;
	}

	@Override
	public void removeComponent(AbstractWorksheetView child) {
		if (child == null) {
			return;
		}
		children.remove(child);
		tabSheet.removeComponent(child.getView());
	}

	public void setCaption(String caption) {
		tabSheet.setCaption(caption);
	}

	/**
	 * Returns the child whose drag-and-drop container is the selected tab, or null when none
	 * matches.
	 */
	public AbstractWorksheetView getActivatedWorkSheetElement() {
		for (AbstractWorksheetView child : this.children) {
			if (tabSheet.getSelectedTab() == child.getView()) {
				return child;
			}
		}
		return null;
	}

	@Override
	public AbstractComponentContainer getContainer() {
		return tabSheet;
	}

}
