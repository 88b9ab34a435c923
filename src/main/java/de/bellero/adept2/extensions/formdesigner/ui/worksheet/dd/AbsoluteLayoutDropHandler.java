/*
 * Handles drops onto a worksheet tab's absolute layout in the form designer. The drop method reads
 * the transferable's "component" (or, failing that, "itemId") and routes it. Palette elements
 * become a new model node and view at the drop point. Process-data entries bind a parameter to the
 * topmost widget under the cursor, or create a new control plus a caption label. Dataset items
 * attach a query to the widget under the cursor, and moved containers get new left/top geometry.
 * Placement paths record the enclosing group box by name, and moving a group box also shifts every
 * control that names it, cascading through nested boxes.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.dd;

import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.terminal.gwt.client.MouseEventDetails;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.Field;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.factory.FormNodeFactory;
import de.bellero.adept2.extensions.formdesigner.model.factory.WsViewFactory;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsGroupBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLabel;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.ui.editor.ResizeableDragAndDropContainer;
import de.bellero.adept2.extensions.formdesigner.ui.palette.AbstractPaletteElement;
import de.bellero.adept2.extensions.formdesigner.ui.settings.ProcessDataEntry;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.AbstractWorksheetView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsGroupBoxView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsTabView;
import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;
import de.bellero.adept2.model.globals.ActivityConstants;

import fi.jasoft.dragdroplayouts.DDAbsoluteLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class AbsoluteLayoutDropHandler implements DropHandler {

	/**
	 * Tab whose model is the parent of new nodes and the source of hit-testing, and whose layout
	 * receives newly created views.
	 */
	private WsTabView wsTabView;
	/**
	 * Gives access to the editor view, the settings composite, the dirty flag, the main window's
	 * notifications and the object count handed to node factories.
	 */
	private FormDesignerApplication application;

	public AbsoluteLayoutDropHandler(WsTabView wsTabView, FormDesignerApplication application) {
		this.application = application;
		this.wsTabView = wsTabView;
	}

	@Override
	public void drop(DragAndDropEvent event) {
		Transferable transferable = event.getTransferable();

		// The "component" data selects the path. A DragAndDropContainer whose containment is
		// neither a palette element nor a process-data entry is ignored without setting the dirty
		// flag.
		Object component = transferable.getData("component");
		if (component instanceof DragAndDropContainer) {
			DragAndDropContainer<?> container = (DragAndDropContainer<?>) component;
			Object containment = container.getContainment();
			if (containment instanceof AbstractPaletteElement) {
				droppedFromPalette(event);
				application.getFormDesignerControl().setDirty(application, true);
			} else if (containment instanceof ProcessDataEntry) {
				droppedFromProcessData(event);
				application.getFormDesignerControl().setDirty(application, true);
			}
		} else if (component instanceof ResizeableDragAndDropContainer) {
			movedComponent(event);
			application.getFormDesignerControl().setDirty(application, true);
		} else if (component == null) {
			Object dataSetItem = transferable.getData("itemId");
			if (dataSetItem != null) {
				droppedFromDataSets(event);
				application.getFormDesignerControl().setDirty(application, true);
			}

		} else {
			// Any other component type only shows a notification and leaves the model unchanged.
			application.getMainWindow().showNotification("No valid drop target!");
		}
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		// The client accepts every drag; all filtering happens in drop on the server side.
		return AcceptAll.get();
	}

	private void droppedFromPalette(DragAndDropEvent event) {
		Transferable transferable = event.getTransferable();
		DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails =
				(DDAbsoluteLayout.AbsoluteLayoutTargetDetails) event.getTargetDetails();
		// Safe to cast because drop routes here only after checking the component type.
		DragAndDropContainer<?> container = (DragAndDropContainer<?>) transferable.getData("component");
		if (container.getContainment() instanceof AbstractPaletteElement) {
			AbstractPaletteElement element = (AbstractPaletteElement) container.getContainment();
			// create a new model node
			AbstractWorksheetNode node = FormNodeFactory.generateModelNode(element.getClass(),
					wsTabView.getModel(), application.getModelObjectCount());
			// The new view is placed at the drop point, and its geometry and group box are set
			// before it receives focus.
			AbstractWorksheetView view = createNewWorksheetView(targetDetails, node);
			application.getLayoutComposite().getEditorView().setFocusedElement(view);
		}
	}

	private void droppedFromProcessData(DragAndDropEvent event) {
		Transferable transferable = event.getTransferable();
		DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails =
				(DDAbsoluteLayout.AbsoluteLayoutTargetDetails) event.getTargetDetails();
		DragAndDropContainer<?> container = (DragAndDropContainer<?>) transferable.getData("component");
		if (container.getContainment() instanceof ProcessDataEntry) {
			ProcessDataEntry entry = (ProcessDataEntry) container.getContainment();

			// WRITE access binds to the control's "output parameter"; every other access type
			// binds to "input parameter".
			String parameterPropertyName = entry.getAccessType() == ActivityConstants.AccessType.WRITE ? "output parameter" : "input parameter";

			// get widget under cursor position
			AbstractWorksheetNode targetWidget = null;
			// Starting at MIN_VALUE lets any widget with a zorder win. Group boxes are skipped so
			// that a drop inside a box binds to a control in it, not to the box. The strict
			// comparison keeps the first widget on equal zorder, and a zorder that is not an
			// integer throws NumberFormatException.
			int zorder = Integer.MIN_VALUE;
			for (AbstractWorksheetNode child : getChildrenForPosition(targetDetails)) {
				AbstractWorksheetNode gp = child.getChildOfClass(GeometryProperties.class);
				if (!(child instanceof WsGroupBox) && gp != null && gp.getProperty("zorder") != null) {
					int z = Integer.valueOf(gp.getProperty("zorder").getStringValue());
					if (z > zorder) {
						zorder = z;
						targetWidget = child;
					}
				}
			}
			if (targetWidget != null) {
				AbstractWorksheetNode dp = targetWidget.getChildOfClass(DataProperties.class);
				if (dp != null) {

					WorksheetProperty property = dp.getProperty(parameterPropertyName);
					if (property != null) {
						// The bound value is the first component of the dragged container, cast to
						// Field, with its value converted to a string.
						Field editField = (Field) container.getComponentIterator().next();
						property.setValue(editField.getValue().toString());
						// The entry remembers which control it is now bound to, by that control's
						// "name".
						entry.setControlName(targetWidget.getProperty("name").getStringValue());
					}
				}
			} else {
				// Nothing is under the cursor, so a new control of the entry's type is created at
				// the drop point.
				AbstractWorksheetNode parameterNode = FormNodeFactory.generateModelNode(entry.getType(),
						wsTabView.getModel(), application.getModelObjectCount());
				createNewWorksheetView(targetDetails, parameterNode);

				AbstractWorksheetNode dataProperties = parameterNode.getChildOfClass(DataProperties.class);
				if (dataProperties != null) {
					// Set the parameter name
					String propertyName = entry.getAccessType() == ActivityConstants.AccessType.WRITE ? "output parameter" : "input parameter";
					WorksheetProperty property = dataProperties.getProperty(propertyName);

					if (property != null) {
						Field editField = (Field) container.getComponentIterator().next();
						property.setValue(editField.getValue().toString());
						entry.setControlName(parameterNode.getProperty("name").getStringValue());
					}
				}
				// A caption label for the new control, placed to its left.
				WsLabel parameterLabelNode = new WsLabel(wsTabView.getModel(), application.getModelObjectCount());
				String parameterName = entry.getName();
				parameterLabelNode.getProperty("text").setValue(parameterName + ":");

				// Calculate width depending on the number of characters of the parameter name.
				int charWidth = 6;
				// Worked example: parameter "amount" (6 chars) gives (6 + 1 + 5) * 6 = 72. The
				// label is 72 wide, left of the drop x by 72, and 2 lower. The extra 1 covers the
				// appended colon.
				int xOffset = (parameterName.length() + 1 + 5) * charWidth;
				int yOffset = 2;
				parameterLabelNode.getChildOfClass(GeometryProperties.class).getProperty("width").setValue(xOffset);
				// This rewrites the event's target details so that createNewWorksheetView reads
				// the shifted position. It must run after the control was placed at the original
				// point. Group box hit-testing still uses the mouse coordinates, not these values.
				targetDetails.setData("relativeLeft", targetDetails.getRelativeLeft() - xOffset);
				targetDetails.setData("relativeTop", targetDetails.getRelativeTop() + yOffset);
				createNewWorksheetView(targetDetails, parameterLabelNode);

			}
			// Refreshes the process-data table so that it reflects the new binding or control
			// name.
			application.getLayoutComposite().getSettingsComposite().getProcessDataComposite().requestTableRefresh();
		}
	}

	private void droppedFromDataSets(DragAndDropEvent event) {
		Transferable transferable = event.getTransferable();
		Object dataSetItem = transferable.getData("itemId");
		DBQuery query = null;
		// A DBQuery is used directly, while a DBDataSet contributes its first query. Any other
		// item leaves query null, and nothing changes.
		if (dataSetItem instanceof DBQuery) {
			query = (DBQuery) dataSetItem;
		} else if (dataSetItem instanceof DBDataSet) {
			query = ((DBDataSet) dataSetItem).getQueries().get(0);
		}
		if (query != null) {
			DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails =
					(DDAbsoluteLayout.AbsoluteLayoutTargetDetails) event.getTargetDetails();

			// get widget under cursor position
			AbstractWorksheetNode targetNode = null;
			// Same topmost-widget search as for process data: group boxes are excluded and the
			// highest zorder wins. No new control is created when nothing is hit.
			int zorder = Integer.MIN_VALUE;
			for (AbstractWorksheetNode child : getChildrenForPosition(targetDetails)) {
				AbstractWorksheetNode gp = child.getChildOfClass(GeometryProperties.class);
				if (!(child instanceof WsGroupBox) && gp != null && gp.getProperty("zorder") != null) {
					int z = Integer.valueOf(gp.getProperty("zorder").getStringValue());
					if (z > zorder) {
						zorder = z;
						targetNode = child;
					}
				}
			}

			if (targetNode != null) {
				AbstractWorksheetNode dp = targetNode.getChildOfClass(DataProperties.class);
				if (dp != null) {

					// Stores the query object itself, not its name, in the "databasequery"
					// property.
					WorksheetProperty property = dp.getProperty("databasequery");
					if (property != null) {
						property.setValue(query);
					}
					// The node's view is found among its change listeners as the view whose model
					// equals the node. Only the first match is focused.
					for (PropertyChangeListener listener : targetNode.getChangeListener()) {
						if (listener instanceof AbstractWorksheetView) {
							AbstractWorksheetView view = (AbstractWorksheetView) listener;
							if (view.getModel().equals(targetNode)) {
								application.getLayoutComposite().getEditorView().setFocusedElement(view);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the view through the factory and adds it to the tab at the target's relative
	 * left/top. It mirrors those coordinates into the model's geometry so layout and model agree,
	 * then updates the group box membership. Returns the view so callers can focus it.
	 */
	private AbstractWorksheetView createNewWorksheetView(DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails, AbstractWorksheetNode node) {
		AbstractWorksheetView newElement =
				WsViewFactory.getViewElement(wsTabView, node, application, application.getLayoutComposite().getEditorView());
		Integer x = targetDetails.getRelativeLeft();
		Integer y = targetDetails.getRelativeTop();
		wsTabView.addComponent(newElement, x, y);
		// Assumes every created node has a GeometryProperties child.
		GeometryProperties geometry = (GeometryProperties) newElement.getModel().getChildOfClass(GeometryProperties.class);
		geometry.setPropertyValue("left", x);
		geometry.setPropertyValue("top", y);
		updateGroupBoxAttribute(targetDetails, node);
		return newElement;

	}

	@SuppressWarnings("unchecked")
	private void movedComponent(DragAndDropEvent event) {
		// The cast assumes the drag started inside a drag-and-drop layout, which supplies the
		// mouse-down event used below.
		LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
		ResizeableDragAndDropContainer<Object> container =
				(ResizeableDragAndDropContainer<Object>) transferable.getComponent();

		if (container.getContainment() instanceof AbstractWorksheetView) {
			AbstractWorksheetView element = (AbstractWorksheetView) container.getContainment();
			AbsoluteLayout.ComponentPosition pos =
					((AbsoluteLayout) wsTabView.getRootComponent().getRoot()).getPosition(element.getView());
			if (pos == null) {
				// the element is not part of the root layout
				return;
			}

			GeometryProperties geometry = (GeometryProperties) element.getModel().getChildOfClass(GeometryProperties.class);
			// The start coordinates are read from the model before they are overwritten. They give
			// the displacement later applied to group box members.
			int dragStartX = geometry.getProperty("left").getIntValue();
			int dragStartY = geometry.getProperty("top").getIntValue();

			int newLeft;
			int newTop;
			DDAbsoluteLayout.AbsoluteLayoutTargetDetails absTd = null;
			// A drop on the layout itself supplies relative coordinates directly. Otherwise the
			// mouse travel since mouse-down is added to the current layout position. For example,
			// a view at left 100, pressed at clientX 300 and released at 340, lands at 140.
			if (event.getTargetDetails() instanceof DDAbsoluteLayout.AbsoluteLayoutTargetDetails) {
				absTd = (DDAbsoluteLayout.AbsoluteLayoutTargetDetails) event.getTargetDetails();
				newLeft = absTd.getRelativeLeft();
				newTop = absTd.getRelativeTop();
			} else {
				DragAndDropWrapper.WrapperTargetDetails targetDetails = (DragAndDropWrapper.WrapperTargetDetails) event.getTargetDetails();
				int xChange = targetDetails.getMouseEvent().getClientX() - transferable.getMouseDownEvent().getClientX();
				int yChange = targetDetails.getMouseEvent().getClientY() - transferable.getMouseDownEvent().getClientY();
				newLeft = pos.getLeftValue().intValue() + xChange;
				newTop = pos.getTopValue().intValue() + yChange;
			}

			geometry.setPropertyValue("left", newLeft);
			geometry.setPropertyValue("top", newTop);

			// Dropped onto the absolute layout: recompute the containing group box
			if (absTd != null) {
				updateGroupBoxAttribute(absTd, element.getModel());
			}

			// Breadth-first walk over group boxes. Each dequeued box shifts every WsControl whose
			// "groupbox" equals its name, and nested boxes are queued so their members move too.
			// Every member moves by the outer box's own displacement: dragging from (50,50) to
			// (80,60) shifts each by (30,10).
			if (container.getContainment() instanceof WsGroupBoxView) {
				// Now we have to move all childs of this groupbox accordingly:
				List<WsGroupBox> moved = new LinkedList<>();
				moved.add((WsGroupBox) ((AbstractWorksheetView) container.getContainment()).getModel());
				do {
					WsGroupBox current = moved.remove(0);
					String gbName = current.getProperty("name").getStringValue();

					int xChange = newLeft - dragStartX;
					int yChange = newTop - dragStartY;

					AbstractWorksheetNode formModel = application.getLayoutComposite().getEditorView().getFormModel();
					List<AbstractWorksheetNode> controlNodes = formModel.getChildsOfClassRecursivly(WsControl.class);
					for (AbstractWorksheetNode node : controlNodes) {
						// The dragged element itself was already repositioned above.
						if (!node.equals(element.getModel())) {
							if (gbName.equals(node.getProperty("groupbox").getStringValue())) {
								GeometryProperties nodeGeometryProperties =
										(GeometryProperties) node.getChildOfClass(GeometryProperties.class);
								int nodeX = nodeGeometryProperties.getProperty("left").getIntValue();
								int nodeY = nodeGeometryProperties.getProperty("top").getIntValue();

								nodeGeometryProperties.setPropertyValue("left", nodeX + xChange);
								nodeGeometryProperties.setPropertyValue("top", nodeY + yChange);
								if (node instanceof WsGroupBox) {
									moved.add((WsGroupBox) node);
								}
							}
						}
					}

				} while (!moved.isEmpty());
			}
			// The moved element keeps the editor focus.
			application.getLayoutComposite().getEditorView().setFocusedElement(element);
		}
	}

	/**
	 * Candidates are group boxes under the mouse, excluding the node itself. They are sorted by
	 * width, then height, both ascending, then by larger left and larger top first. The first box
	 * whose geometry contains the node's geometry wins, so the smallest enclosing box is chosen.
	 */
	private void updateGroupBoxAttribute(DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails, AbstractWorksheetNode wsNode) {
		List<WsGroupBox> groupBoxes = getChildrenForPosition(targetDetails).stream()
				.filter(node -> node instanceof WsGroupBox)
				.map(gb -> WsGroupBox.class.cast(gb))
				.filter(gb -> gb != wsNode).collect(Collectors.toList());
		WsGroupBox groupBox = null;
		if (1 <= groupBoxes.size()) {
			Collections.sort(groupBoxes, (gb1, gb2) -> {
				int res = 0;
				GeometryProperties gp1 = (GeometryProperties) gb1.getChildOfClass(GeometryProperties.class);
				GeometryProperties gp2 = (GeometryProperties) gb2.getChildOfClass(GeometryProperties.class);

				// Example: widths 200 and 300 give -100, so the 200-wide box comes first. With
				// equal sizes, leftCompare is gp2 minus gp1, so a box at left 50 sorts before one
				// at left 20.
				int widthCompare = gp1.getProperty("width").getIntValue() - gp2.getProperty("width").getIntValue();
				int heightCompare = gp1.getProperty("height").getIntValue() - gp2.getProperty("height").getIntValue();
				int leftCompare = gp2.getProperty("left").getIntValue() - gp1.getProperty("left").getIntValue();
				int topCompare = gp2.getProperty("top").getIntValue() - gp1.getProperty("top").getIntValue();
				if (widthCompare != 0) {
					res = widthCompare;
				} else if (heightCompare != 0) {
					res = heightCompare;
				} else if (leftCompare != 0) {
					res = leftCompare;
				} else if (topCompare != 0) {
					res = topCompare;
				}
				return res;
			});

			GeometryProperties nodeGp = (GeometryProperties) wsNode.getChildOfClass(GeometryProperties.class);
			for (WsGroupBox wsGroupBox : groupBoxes) {
				GeometryProperties boxGp = (GeometryProperties) wsGroupBox.getChildOfClass(GeometryProperties.class);
				// Containment is tested against the node's current geometry, which callers have
				// just set from the drop position.
				if (boxGp.contains(nodeGp)) {
					groupBox = wsGroupBox;
					break;
				}
			}

		}
		if (groupBox != null) {
			wsNode.setPropertyValue("groupbox", groupBox.getProperty("name").getStringValue());
		} else {
			// With no enclosing box, the empty string clears any earlier membership.
			wsNode.setPropertyValue("groupbox", "");
		}
	}

	/**
	 * Converts the client mouse position into layout-relative coordinates. For example, clientX
	 * 420 with the layout at absoluteLeft 120 gives 300. It then returns the model's children at
	 * that point, and because it relies on the mouse event, changes to relativeLeft/relativeTop do
	 * not affect it.
	 */
	private List<AbstractWorksheetNode> getChildrenForPosition(DDAbsoluteLayout.AbsoluteLayoutTargetDetails targetDetails) {
		MouseEventDetails mouseEvent = targetDetails.getMouseEvent();
		int relativeMouseLeft = mouseEvent.getClientX() - targetDetails.getAbsoluteLeft();
		int relativeMouseTop = mouseEvent.getClientY() - targetDetails.getAbsoluteTop();
		return wsTabView.getModel().getChildrenForPosition(relativeMouseLeft, relativeMouseTop);
	}
}
