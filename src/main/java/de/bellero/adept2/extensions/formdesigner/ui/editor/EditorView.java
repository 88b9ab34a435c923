package de.bellero.adept2.extensions.formdesigner.ui.editor;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.visualdesigner.model.ComponentProperties;
import com.vaadin.visualdesigner.server.PropertyChangeManager;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.factory.ModelManager;
import de.bellero.adept2.extensions.formdesigner.model.factory.ModelVersionManager;
import de.bellero.adept2.extensions.formdesigner.model.factory.WsViewFactory;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.ui.settings.PropertiesComponent;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.AbstractWorksheetView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsFormView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsTabView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsViewContainerInterface;
import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

/**
 * View displaying a form model.
 */
public class EditorView extends Panel implements PropertyChangeListener, PropertyChangeManager,
		PropertyChangeManager.ComponentPropertyListener {
	/**
	 * The window which displays the properties of the currently selected element
	 * from the model.
	 */
	private PropertiesComponent propertiesView;

	/**
	 * Saves information about all the specified form models
	 */
	private ModelManager modelManager;

	private ModelVersionManager modelVersionManager;

	/**
	 * Defines if changes should be documented for undo/redo, or not.
	 */
	private boolean undoRedoEnabled = true;

	/**
	 * The layout containing all displayed components.
	 */
	private VerticalLayout rootLayout;

	/** The currently selected element in the editor view. */
	private AbstractWorksheetView focusedElement;

	/** The views to display the specified form model in the designer. */
	Component view;
	AbstractWorksheetNode formModel;
	AbstractWorksheetView formModelView;

	/**
	 * The distance to snap elements to, enter 0 for no snapping.
	 */
	private int snapToGridDistance = 0;

	private Point lastClickPositon;

	/**
	 * List of all property listeners.
	 */
	protected List<ComponentPropertyListener> componentPropertyListeners;
	
	/**
	 * The application the form model contained within this view is associated with.
	 */
	private FormDesignerApplication application;

	/**
	 * Creates a new EditorView showing an empty form model.
	 * @param application The FormDesignerApplication displaying the current model.
	 */
	public EditorView(FormDesignerApplication application) {
		// The Panel content is this VerticalLayout; the cast to rootLayout relies on it.
		super(new VerticalLayout());
		this.application = application;
		componentPropertyListeners = new LinkedList<ComponentPropertyListener>();
		// The view listens to its own property changes, so componentPropertyChange applies sizes
		// to containers whenever fireComponentPropertyChange runs.
		componentPropertyListeners.add(this);
		rootLayout = (VerticalLayout) getContent();
		rootLayout.setImmediate(true);
		rootLayout.setWidth("100%");
		rootLayout.setHeight("100%");
		setSizeFull();
		setScrollable(true);
		modelManager = new ModelManager();
		modelVersionManager = new ModelVersionManager();
		
		// An empty form is shown until another model is set.
		WsForm model = new WsForm(null, null, null, null);
		new WsLayout(model);

		// This builds formModelView, so it is non-null once construction ends.
		setFormModel(model);

		Action.Handler actionHandler = new Action.Handler() {

			@Override
			public void handleAction(Action action, Object sender, Object target) {
				// Delete never removes the form view or a tab view. In every case focus returns to
				// the form view afterwards.
				if (!(getFocusedElement() instanceof WsFormView)
						&& !(getFocusedElement() instanceof WsTabView)) {
					removeAbstractViewAndModel(getFocusedElement());
					application.getFormDesignerControl().setDirty(application, true);
				}
				setFocusedElement(formModelView);
			}

			@Override
			public Action[] getActions(Object target, Object sender) {
				// Plain Delete key with no modifier keys.
				return new Action[] { new ShortcutAction("Delete", ShortcutAction.KeyCode.DELETE, null) };
			}
		};

		addActionHandler(actionHandler);
	}

	/**
	 * Focuses the given element.
	 * @param element The element which will be focused.
	 */
	private void focusElement(AbstractWorksheetView element) {
		// The properties panel may not be set yet. While it is set, element must not be null.
		if (propertiesView != null) {
			propertiesView.setCurrentNode(element.getModel());
		}
	}

	/**
	 * Generates a view element from the given model node.
	 * 
	 * @param parentView
	 *            The parent view element.
	 * @param node
	 *            The model child element.
	 * @return The created view element.
	 */
	public AbstractWorksheetView generateViewFromModel(AbstractWorksheetView parentView, AbstractWorksheetNode node) {

		// A null node yields no view and ends the recursion.
		if (node == null) {
			return null;
		}

		AbstractWorksheetView generatedView = WsViewFactory.getViewElement(parentView, node, application, this);

		// Child views are not collected here; each receives generatedView as its parent view.
		for (AbstractWorksheetNode child : node.getChildNodes()) {
			generateViewFromModel(generatedView, child);
		}
		return generatedView;
	}

	/**
	 * @return The accept criterion for this drop target component. By default:
	 *         Accept all.
	 */
	public AcceptCriterion getAcceptCriterion() {
		return AcceptAll.get();
	}
	
	/**
	 * @return The currently focused element.
	 */
	public AbstractWorksheetView getFocusedElement() {
		return focusedElement;
	}

	/**
	 * @return The overview of the form model, which is displayed in the designer.
	 */
	public AbstractWorksheetNode getFormModel() {
		return formModel;
	}

	/**
	 * @return The view displaying the current form model.
	 */
	public AbstractWorksheetView getFormModelView() {
		return formModelView;
	}

	/**
	 * @return The model manager.
	 */
	public ModelManager getModelManager() {
		return modelManager;
	}
	
	public ModelVersionManager getModelVersionManager() {
		return modelVersionManager;
	}

	/**
	 * @return The distance to snap elements to.
	 */
	public int getSnapToGridDistance() {
		return snapToGridDistance;
	}

	/**
	 * @return True, if changes should be documented for undo/redo, false otherwise.
	 */
	public boolean isUndoRedoEnabled() {
		return undoRedoEnabled;
	}

	/**
	 * Focuses clicked elements and removes elements moved to a negative left or
	 * top position.
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Click events on the designer
		if ((evt.getSource() instanceof ResizeableDragAndDropContainer) && evt.getPropertyName().equals("clicked")) {
			// For "clicked" events the new value is the click position.
			Point clickPosition = (Point) evt.getNewValue();
			// Makes sure the user is not focused on the element already
			if (lastClickPositon == null || lastClickPositon.getX() != clickPosition.getX()
					|| lastClickPositon.getY() != clickPosition.getY() || evt.getSource() instanceof WsForm) {
				lastClickPositon = clickPosition;

				ResizeableDragAndDropContainer<?> container = (ResizeableDragAndDropContainer<?>) evt.getSource();
				
				// Set focused element to view when clicking another element the currently focused one
				if ((container.getContainment()) instanceof AbstractWorksheetView) {
					// Components inside the tab view will be checked and may be set instead
					if ((container.getContainment()) instanceof WsFormView) {
						WsFormView formView = (WsFormView) container.getContainment();
						if (formView.getActivatedWorkSheetElement() != null) {
							setFocusedElement(formView.getActivatedWorkSheetElement());
						}
					} else {
						setFocusedElement((AbstractWorksheetView) container.getContainment());
					}
				}
			}
			
		// Property change when setting the left or top values of an element.
		} else if ((evt.getSource() instanceof WorksheetProperty)
				&& (evt.getPropertyName().equals("left") || evt.getPropertyName().equals("top"))) {
			int position;
			// The value can arrive as a String or an Integer. A non-numeric string throws
			// NumberFormatException.
			if (evt.getNewValue() instanceof String) {
				position = Integer.parseInt((String) evt.getNewValue());
			} else {
				position = (Integer) evt.getNewValue();
			}
			// Delete elements which are not visible anymore
			if (position < 0) {
				WorksheetProperty property = ((WorksheetProperty) evt.getSource());
				AbstractWorksheetNode node = property.getParentNode();
				// Climbs out of property nodes to the element node that owns the property.
				while(node instanceof AbstractPropertyNode){
					node = node.getParent();
				}
				// If no view matches the node, null is passed and nothing is removed.
				removeAbstractViewAndModel(this.getAbstractViewNodeFromModelNode(node));
			}
		}
	}

	/**
	 * Removes the model view element and its child elements incl. its model
	 * element recursively.
	 * 
	 * @param viewElement
	 *            The root view element.
	 */
	void removeAbstractViewAndModel(AbstractWorksheetView viewElement) {
		// Return if view element is null
		if (viewElement == null) {
			return;
		}

		// Remove from gui
		if (viewElement.getParent() instanceof WsViewContainerInterface) {
			((WsViewContainerInterface) viewElement.getParent()).removeComponent(viewElement);
		}

		// Remove model and DnD container listeners
		AbstractWorksheetNode modelNode = viewElement.getModel();
		// Drops the node's listeners and unlinks it from its parent in the model tree.
		modelNode.removeAllListener();
		modelNode.setParent(null);
		Component component = viewElement.getView();
		if (component instanceof DragAndDropContainer) {
			// Assumes every DragAndDropContainer here is a ResizeableDragAndDropContainer; any
			// other kind throws ClassCastException.
			ResizeableDragAndDropContainer<?> container = (ResizeableDragAndDropContainer<?>) component;
			container.getObservable().removeAllListener();
		}
		viewElement.removeAllListener();
		// The properties panel switches to the form, but focusedElement itself is not changed
		// here.
		focusElement(formModelView);
	}

	/**
	 * Sets the given element as focusedEmement.
	 * @param focusedElement The element which will be focused.
	 */
	public void setFocusedElement(AbstractWorksheetView focusedElement) {
		this.focusedElement = focusedElement;
		focusElement(focusedElement);
	}

	/**
	 * Sets the given form model. Adds all listeners for design elements. Generates
	 * a view of the form model to be displayed in the designer.
	 * 
	 * @param formModel
	 *            The loaded form model.
	 */
	public void setFormModel(AbstractWorksheetNode formModel) {
		// Undo/redo is off while the model is swapped, so the load is not recorded. If the rebuild
		// throws, it stays off.
		undoRedoEnabled = false;
		// Detaches from the previous model so it no longer notifies this view.
		if (this.formModel != null) {
			this.formModel.removeChangeListener(this);
		}

		// Set model
		this.formModel = formModel;
		// A null model throws NullPointerException here.
		this.formModel.addChangeListener(this);

		// Generate form model view
		updateModelView();
		undoRedoEnabled = true;
	}

	/**
	 * Sets the component which displays all properties of
	 * the currently focused element.
	 * @param propertiesView The component which displays all properties.
	 */
	public void setPropertiesView(PropertiesComponent propertiesView) {
		this.propertiesView = propertiesView;
	}

	/**
	 * Sets the distance to snap to.
	 * @param distance The distance, where 0 is for no snap feature.
	 */
	public void setSnapToGridDistance(int distance) {
		snapToGridDistance = distance;
	}

	/**
	 * Sets if changes should be documented and action should be undoable.
	 * @param enabled True, changes should be documented, false otherwise.
	 */
	public void setUndoRedoEnabled(boolean enabled) {
		undoRedoEnabled = enabled;
	}

	/**
	 * Updates the view of the form model according to the saved model.
	 */
	public void updateModelView() {
		// Clean root model view view as the new view is created
		rootLayout.removeAllComponents();

		// Listeners of the old view tree are removed before a new tree is generated. On the first
		// call formModelView is null and nothing happens.
		unloadFormModelView(formModelView);

		// Generate current form model
		formModelView = generateViewFromModel(null, formModel);
		// formModel must be non-null; otherwise the generated view is null and this throws.
		view = formModelView.getView();

		view.setWidth("100%");
		view.setHeight("100%");

		rootLayout.addComponent(view);

		// The stored focus is mapped to its view in the new tree, or to the form view if its node
		// is no longer shown.
		if (focusedElement != null) {
			focusedElement = getAbstractViewNodeFromModelNode(focusedElement.getModel());
			if (focusedElement == null) {
				focusedElement = formModelView;
			}
		}

		if (propertiesView != null) {
			// Only the focused element's model is shown in the properties panel.
			if (focusedElement != null) {
				focusElement(focusedElement);
			} else {
				propertiesView.setCurrentNode(formModelView.getModel());
			}
		}
	}

	/**
	 * Unloads the given view element and its children, recursively,
	 * removing all listeners from the view elements.
	 * @param view The view element to unload.
	 */
	private void unloadFormModelView(AbstractWorksheetView view) {
		if (view != null) {
			// Children are unloaded before their parent, depth first.
			for (AbstractWorksheetView child : view.getChildren()) {
				unloadFormModelView(child);
			}

			Component component = view.getView();
			if (component instanceof DragAndDropContainer) {
				ResizeableDragAndDropContainer<?> container = (ResizeableDragAndDropContainer<?>) component;
				container.getObservable().removeAllListener();
			}
			view.getModel().removeChangeListener(view);
			view.removeAllListener();
		}
	}

	/**
	 * Updates the view of the form model.
	 */
	public void updateSize() {
		// A size update rebuilds the whole view tree from the model.
		updateModelView();
	}
	
	
	/**
	 * Returns the corresponding view node from model node. 
	 * @param node The model node
	 * @return the view node or null, if corresponding view
	 * node can't be found.
	 */
	public AbstractWorksheetView getAbstractViewNodeFromModelNode(AbstractWorksheetNode node) {
		if (formModelView == null) {
			return null;
		}
		return getAbstractViewNodeFromModelNode(node, formModelView);
	}
	
	
	/**
	 * Searches the view tree for the corresponding view node of a model node. 
	 * @param modelNode The model node which will be searched for.
	 * @param modelNodeView The begin of the search on the view tree.
	 * @return The view node (if found) or null.
	 */
	private AbstractWorksheetView getAbstractViewNodeFromModelNode(
			AbstractWorksheetNode modelNode, AbstractWorksheetView modelNodeView) {
		// A null node or start view gives null. Nodes match by equals, and the first match in
		// child order wins.
		if(modelNodeView != null && modelNode != null){
			if (modelNodeView.getModel().equals(modelNode)) {
				return modelNodeView;
			} else {
				for (AbstractWorksheetView child : modelNodeView.getChildren()) {
					if (getAbstractViewNodeFromModelNode(modelNode, child) != null) {
						return getAbstractViewNodeFromModelNode(modelNode, child);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sets the value of a specified property and notifies the listeners.
	 * @param component The component whose property will be changed.
	 * @param property The property to change.
	 * @param oldValue The original value.
	 * @param newValue The new value.
	 */
	public void setComponentProperty(final Component component, ComponentProperties.ComponentProperty property,
			String oldValue, String newValue) {
		// The change itself is applied by the listeners, including this view.
		fireComponentPropertyChange(component, property, oldValue, newValue);
	}

	/**
	 * Fires a {@link com.vaadin.visualdesigner.server.PropertyChangeManager.ComponentPropertyListener#componentPropertyChange} event 
	 * to all listeners.
	 * @param component The component the property belongs to
	 * @param property The property which is to be changed
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property
	 */
	protected void fireComponentPropertyChange(Component component, ComponentProperties.ComponentProperty property,
			String oldValue, String newValue) {
		// Listeners run in registration order, with this view first. Every call marks the
		// application dirty, even when old and new values are equal.
		for (ComponentPropertyListener listener : componentPropertyListeners) {
			listener.componentPropertyChange(component, property, oldValue, newValue);
		}
		
		application.getFormDesignerControl().setDirty(application, true);
	}

	/**
	 * Adds a property listener.
	 * @param listener The listener to be added.
	 */
	public void addListener(ComponentPropertyListener listener) {
		componentPropertyListeners.add(listener);
	}

	/**
	 * Removes the given listener.
	 * @param listener The listener to be removed.
	 */
	public void removeListener(ComponentPropertyListener listener) {
		// Only the first occurrence is removed. Removing this view stops sizes being applied to
		// containers.
		componentPropertyListeners.remove(listener);

	}
	
	/**
	 * Set component property.
	 * 
	 * @param component
	 *            Component
	 * @param property
	 *            Property
	 * @param oldValue
	 *            Old value
	 * @param newValue
	 *            New value
	 */
	@Override
	public void componentPropertyChange(Component component, ComponentProperties.ComponentProperty property,
			String oldValue, String newValue) {
		if (component instanceof ResizeableDragAndDropContainer) {

			ResizeableDragAndDropContainer<?> container = (ResizeableDragAndDropContainer<?>) component;

			// Width and height are applied to the container and then forwarded. Position is only
			// forwarded, and other properties are ignored.
			if (property.getProperty().equals("width")) {
				container.setWidth(newValue);
				container.getObservable().notifyListeners(container, "width", oldValue, newValue);
			} else if (property.getProperty().equals("height")) {
				container.setHeight(newValue);
				container.getObservable().notifyListeners(container, "height", oldValue, newValue);
			} else if (property.getProperty().equals("position")) {
				container.getObservable().notifyListeners(container, "position", oldValue, newValue);
			}

			// Requires the container's containment to be an AbstractWorksheetView; otherwise the
			// cast throws.
			focusElement((AbstractWorksheetView) container.getContainment());
		}
	}
}
