/*
 * Draws one worksheet model node on the designer canvas. A subclass supplies the Vaadin component
 * through generateView, and the constructor wraps it in a resizable drag-and-drop container, gives
 * it its own CSS class and places the view in its parent container. Drag and resize events from
 * that container are written into the model's geometry properties. Model change events come back
 * through propertyChange, which positions, sizes and restyles the view and then re-fires each
 * event to this view's own listeners.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.PropertyChangeObservable;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DesignProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.ui.CssClassGenerator;
import de.bellero.adept2.extensions.formdesigner.ui.editor.ResizeableDragAndDropContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import org.vaadin.cssinject.CSSInject;

public abstract class AbstractWorksheetView extends PropertyChangeObservable implements PropertyChangeListener {
	protected AbstractWorksheetView parent;
	protected AbstractWorksheetNode model;
	/**
	 * The base class never adds to this list; container views such as WsFormView fill it in
	 * addComponent.
	 */
	protected LinkedList<AbstractWorksheetView> children = new LinkedList<AbstractWorksheetView>();
	// container for the view; this container enables drag and drop funtionality
	protected ResizeableDragAndDropContainer<AbstractWorksheetView> dragAndDropContainer;
	// the vaadin component which will be drawn in the view
	protected Component rawView;
	private CSSInject cssInjector;
	/**
	 * Style name built from this view's hash code, so a hash code of 12345 gives
	 * cssinjectclass12345; updateDesignStyles scopes its rule to this class.
	 */
	private String cssInjectClassName;
	protected FormDesignerApplication application;

	public AbstractWorksheetView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		this.parent = parent;
		this.model = model;
		this.application = application;
		// generateView runs inside the base constructor, before any subclass field initializer, so
		// a subclass field it assigns must have no initializer or it is overwritten when super
		// returns.
		this.rawView = generateView();
		rawView.setSizeFull();

		// create and apply CSSInject object for setting custom css
		cssInjector = new CSSInject();
		cssInjectClassName = "cssinjectclass" + this.hashCode();
		rawView.addStyleName(cssInjectClassName);
		// An injector applies its CSS only while attached, so it goes into the parent's component
		// container; a form parent is skipped because its container is the tab sheet.
		if (this.getParent() instanceof WsViewContainerInterface && !(this.getParent() instanceof WsFormView)) {
			WsViewContainerInterface container = (WsViewContainerInterface) this.getParent();
			container.getContainer().addComponent(cssInjector);
		}

		// getView returns this container, so it must exist before the parent's addComponent call
		// further down.
		dragAndDropContainer = new ResizeableDragAndDropContainer<AbstractWorksheetView>(rawView, this);
		dragAndDropContainer.getObservable().addChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				// A click carries no geometry and is only re-fired to this view's listeners, with
				// the container as source.
				if (propertyName.equals("clicked")) {
					notifyListeners(evt.getSource(), propertyName, evt.getOldValue(), evt.getNewValue());
				} else {
					@SuppressWarnings("unchecked")
					ResizeableDragAndDropContainer<AbstractWorksheetView> container = (ResizeableDragAndDropContainer<AbstractWorksheetView>) evt.getSource();
					// Form and tab views fill their host, so their drags and resizes are never
					// written to geometry.
					if (container.getContainment() instanceof WsFormView || container.getContainment() instanceof WsTabView)
						return;
					AbstractPropertyNode geometry = null;
					geometry = (AbstractPropertyNode) getModel().getChildOfClass(GeometryProperties.class);

					// A position value is CSS text such as left:12.5px;top:40px; each left or top
					// entry loses px and is truncated, giving left 12 and top 40, while an absent
					// or unparseable entry leaves 0.
					if (propertyName.equals("position")) {
						Integer newLeft = Integer.valueOf(0);
						Integer newTop = Integer.valueOf(0);
						String cssPosition = (String) evt.getNewValue();
						String[] properties = cssPosition.split(";");
						for (String property : properties) {
							try {
								String[] keyValuePair = property.split(":");
								if ("left".equals(keyValuePair[0])) {
									newLeft = Float.valueOf(keyValuePair[1].replace("px", "")).intValue();
								} else if ("top".equals(keyValuePair[0])) {
									newTop = Float.valueOf(keyValuePair[1].replace("px", "")).intValue();
								}

							} catch (NumberFormatException exception) {
								// ignore
							}
						}
						geometry.setPropertyValue("left", newLeft);
						geometry.setPropertyValue("top", newTop);
					}
					// Size is read for every non-click event, position events included, and cast
					// to int, so 120.7 becomes 120.
					Integer newWidth = (int) container.getWidth();
					Integer newHeight = (int) container.getHeight();

					geometry.setPropertyValue("width", newWidth);
					geometry.setPropertyValue("height", newHeight);
				}
			}
		});

		// Registration calls getView, so it must come after the container is built; a parent that
		// is not a container does not hold this view.
		if (parent instanceof WsViewContainerInterface)
			((WsViewContainerInterface) parent).addComponent(this);

		// setStyleName replaces earlier style names, so subclasses add their own after this
		// constructor returns, as the form view does.
		dragAndDropContainer.setStyleName("arista-resize");
		model.addChangeListener(this);
		// The model listener is registered last, so any events this call fires reach a view that
		// is fully built and already placed in its parent.
		model.reNotifyAllListenerAboutPropertyChanges();
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	abstract Component generateView();

	public Component getView() {
		return dragAndDropContainer;
	}

	public AbstractWorksheetView getParent() {
		return parent;
	}

	public AbstractWorksheetNode getModel() {
		return model;
	}

	public LinkedList<AbstractWorksheetView> getChildren() {
		return children;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event == null)
			return;
		// Only WorksheetProperty sources drive layout or styling; every other non-null event is
		// just re-fired.
		if (event.getSource() instanceof WorksheetProperty) {
			WorksheetProperty propetySource = (WorksheetProperty) event.getSource();

			if (propetySource.getParentNode() instanceof GeometryProperties) {
				GeometryProperties geometry = (GeometryProperties) propetySource.getParentNode();
				// Position and z-order go only to a container parent, while width and height below
				// are always applied, in pixels.
				if (getParent() instanceof WsViewContainerInterface) {
					WsViewContainerInterface container = (WsViewContainerInterface) getParent();
					int left = geometry.getProperty("left").getIntValue();
					int top = geometry.getProperty("top").getIntValue();
					int zorder = geometry.getProperty("zorder").getIntValue();
					container.setComponentPosition(this, left, top, zorder);
				}
				getView().setWidth(geometry.getProperty("width").getValue() + "px");
				getView().setHeight(geometry.getProperty("height").getValue() + "px");

			} else if (propetySource.getParentNode() instanceof DesignProperties) {
				updateDesignStyles((DesignProperties) propetySource.getParentNode());
			}
		}
		// Every non-null event, handled or not, is re-fired with its original source.
		notifyListeners(event.getSource(), event.getPropertyName(), event.getOldValue(), event.getNewValue());
	}

	/**
	 * Rebuilds the whole rule from all seven design properties on any design change, so one
	 * changed font setting also rewrites the colours.
	 */
	private void updateDesignStyles(DesignProperties design) {
		WorksheetProperty fontName = design.getProperty("font-name");
		WorksheetProperty fontSize = design.getProperty("font-size");

		WorksheetProperty fontBold = design.getProperty("font-bold");
		WorksheetProperty fontItalic = design.getProperty("font-italic");
		WorksheetProperty fontUnderline = design.getProperty("font-underline");
		WorksheetProperty foreColor = design.getProperty("forecolor");
		WorksheetProperty backColor = design.getProperty("backcolor");

		// A flag counts only when its value equals Boolean true; a string such as "true" gives
		// false.
		boolean isBold = (fontBold.getValue().equals(true) ? true : false);
		boolean isItalic = (fontItalic.getValue().equals(true) ? true : false);
		boolean isUnderlined = (fontUnderline.getValue().equals(true) ? true : false);

		StringBuilder cssText = new StringBuilder();
		cssText.append(".").append(cssInjectClassName).append("{");
		// Commas become dots before pt is appended, so 10,5 becomes 10.5pt.
		cssText.append(CssClassGenerator.generateCssClassDesignString(fontName.getStringValue(), (fontSize.getStringValue().replace(",", ".")) + "pt", isItalic, isBold, isUnderlined, foreColor.getStringValue(), backColor.getStringValue()));
		cssText.append("}");

		cssInjector.setValue(cssText.toString());
	}
}
