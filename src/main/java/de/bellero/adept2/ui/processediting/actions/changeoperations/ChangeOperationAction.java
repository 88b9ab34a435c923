/*
 * Base class for toolbar actions that apply one change operation to the selected process elements.
 * update stores the model, the pre- and post-selection edit part lists and the update manager. It
 * maps the selection onto start and end fields through setStartElement and setEndElement, asks the
 * subclass's isPossible for each combination, then sets the enabled state and tooltips from the
 * check report. run repeats the same mapping and calls runChangeOp for each combination inside one
 * StartTransaction/EndTransaction pair, then scrolls the editor to the changed elements. update
 * has to run before run, because run copies the selection lists that update stores.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.images.ChangeOperations;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public abstract class ChangeOperationAction extends Action
{
	protected final Logger											logger;
	/**
	 * Created by createToolItem and null until then; updateToolTips and updateViewer skip their
	 * work while it is null.
	 */
	protected ToolItem												item;
	protected ToolItem												hintItem;
	/**
	 * The start and end fields are overwritten for each combination in the multi-selection loops,
	 * so afterwards they hold the last combination tried.
	 */
	private Node													startNode;
	private Node													endNode;
	/**
	 * Edit parts of the pre-selection from the last update; run iterates over a copy of it.
	 */
	private List<IProcessEditPart>									primPreSelList;
	private List<IProcessEditPart>									primPostSelList;
	/**
	 * Dropped together with updateManager by clear(true), that is, when the model changes or the
	 * action is disabled.
	 */
	private ChangePrimitives										model;
	private Edge													edge;
	/**
	 * Holds the edit part itself, not its model, unlike the other selection fields.
	 */
	private DataEdgeEditPart										dataEdge;
	private DataElement												startDataElement;
	private DataElement												endDataElement;
	private UpdateManager											updateManager;
	/**
	 * Image keys resolved by getSharedImage; a null key yields the shared "missing" image.
	 */
	protected String												enabledImage;
	protected String												disabledImage;
	/**
	 * Messages for the active agent's locale, read once at construction, so a later locale change
	 * does not alter the text.
	 */
	protected final Messages										actionNames;

	public ChangeOperationAction(String enabledImage, String disabledImage, String actionName)
	{
		this(enabledImage, disabledImage);
		// actionNames is already assigned by the chained constructor, so the key lookup can use it
		// here.
		setText(actionNames.getString(actionName, new Object[0]));
	}

	/**
	 * Creates the action without a text from the message bundle; the subclass sets its own text.
	 */
	public ChangeOperationAction(String enabledImage, String disabledImage)
	{
		super();
		this.logger = LoggerTools.getLogger(this);
		// Stays disabled until update gets a successful isPossible result.
		setEnabled(false);
		this.enabledImage = enabledImage;
		this.disabledImage = disabledImage;
		Locale locale = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
		actionNames = ProcessEditingMessagesLoader.forLocale(locale);
	}

	protected Image getSharedImage(String key)
	{
		Image ret;

		if (key == null)
			ret = SharedPlatformImages.getImage("missing"); //$NON-NLS-1$
		else
			ret = Activator.getDefault().getImage(ChangeOperations.class, key);

		return ret;
	}

	/**
	 * Resets the edge and data-edge fields too, since only the start side sets them. An object of
	 * any other type leaves all four fields null.
	 */
	protected void setStartElement(Object start)
	{
		startNode = null;
		startDataElement = null;
		edge = null;
		dataEdge = null;

		if (start instanceof Node)
			startNode = (Node) start;
		else if (start instanceof DataElement)
			startDataElement = (DataElement) start;
		else if (start instanceof Edge)
			edge = (Edge) start;
		else if (start instanceof DataEdgeEditPart)
			dataEdge = (DataEdgeEditPart) start;
	}

	/**
	 * Clears only the end node and end data element, so an edge or data edge from the start side
	 * survives. A DataEdgeEditPart passed here matches no branch and is dropped.
	 */
	protected void setEndElement(Object end)
	{
		endNode = null;
		endDataElement = null;

		if (end instanceof Node)
			endNode = (Node) end;
		else if (end instanceof DataElement)
			endDataElement = (DataElement) end;
	}

	protected void setModel(ChangePrimitives model)
	{
		this.model = model;
	}

	protected GraphicalViewer getViewer()
	{
		GraphicalViewer viewer = null;
		// Returns null when the active editor is not an Editor.
		IEditorPart ed = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		if (ed instanceof Editor)
			viewer = (GraphicalViewer) ((Editor) ed).getAdapter(GraphicalViewer.class);

		return viewer;
	}

	protected Node getEndNode()
	{
		return endNode;
	}

	protected Node getStartNode()
	{
		return startNode;
	}

	protected ChangePrimitives getModel()
	{
		return model;
	}

	protected Edge getEdge()
	{
		return edge;
	}

	protected DataEdgeEditPart getDataEdgeEditPart()
	{
		return dataEdge;
	}

	protected DataElement getStartDataElement()
	{
		return startDataElement;
	}

	protected DataElement getEndDataElement()
	{
		return endDataElement;
	}

	/**
	 * The model and update manager are cleared only on a model change; the selection-derived
	 * fields are always cleared.
	 */
	protected void clear(boolean modelChanged)
	{
		if (modelChanged)
		{
			model = null;
			updateManager = null;
		}
		dataEdge = null;
		startDataElement = null;
		endDataElement = null;
		edge = null;
		startNode = null;
		endNode = null;
	}

	public void update(ChangePrimitives graph,
			List<IProcessEditPart> primPreSelList,
			List<IProcessEditPart> primPostSelList,
			UpdateManager updateManager,
			CheckReport checkReport)
	{
		// The graph is compared by reference, so passing the same graph instance keeps the stored
		// model.
		clear(graph != getModel());
		setModel(graph);
		this.primPreSelList = primPreSelList;
		this.primPostSelList = primPostSelList;
		setEnabled(false);
		setUpdateManager(updateManager);
		update(ArgChecks.notNull(checkReport, "checkReport"));
	}

	public void disable()
	{
		clear(true);
		setEnabled(false);
	}

	/**
	 * Chooses one of four selection shapes and reports the result through setEnabled and the
	 * tooltips.
	 */
	protected void update(CheckReport checkReport)
	{
		ArgChecks.notNull(checkReport, "checkReport");
		boolean enable = true;

		// Many elements on both sides are rejected without asking the subclass.
		if ((primPreSelList.size() > 1) && primPostSelList.size() > 1)
		{
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction", CheckReport.ResultType.FAILURE,
					new URI[] {}, "Report.InvalidSelectedElements", ProcessEditingMessagesLoader.getProvider(),
					new LocalisedString[0]);
			enable = false;
		}
		// only a single, i.e., the same, post selection allowed in case of multi
		// selection
		else if (primPreSelList.size() > 1)
		{
			// For the end element this always uses getModel(), so a DataEdgeEditPart in the post
			// list reaches setEndElement as its model, not as the edit part.
			setEndElement(primPostSelList.size() == 0 ? null : primPostSelList.get(0).getModel());
			// Example: three pre nodes and one post node give up to three isPossible calls with
			// the same end node; the first false stops the loop and leaves the action disabled.
			for (IProcessEditPart preEditPart : primPreSelList)
			{
				// Data edge edit parts are passed as themselves because setStartElement stores
				// DataEdgeEditPart objects directly.
				setStartElement(preEditPart instanceof DataEdgeEditPart ? preEditPart : preEditPart.getModel());
				enable = isPossible(checkReport);
				if (!enable)
					break;
			}
		}
		else if (primPostSelList.size() > 1)
		{
			setStartElement(primPreSelList.size() == 0 ? null : primPreSelList.get(0).getModel());
			for (IProcessEditPart postEditPart : primPostSelList)
			{
				setEndElement(postEditPart instanceof DataEdgeEditPart ? postEditPart : postEditPart.getModel());
				enable = isPossible(checkReport);
				if (!enable)
					break;
			}
		}
		else
		{
			// At most one element per side: each side gets its first element or null, so an empty
			// selection calls isPossible with nothing set.
			setStartElement(primPreSelList.size() == 0 ? null
					: primPreSelList.get(0) instanceof DataEdgeEditPart ? primPreSelList.get(0)
							: primPreSelList.get(0).getModel());
			setEndElement(primPostSelList.size() == 0 ? null
					: primPostSelList.get(0) instanceof DataEdgeEditPart ? primPostSelList.get(0)
							: primPostSelList.get(0).getModel());
			enable = isPossible(checkReport);
		}

		// add toolTips
		setEnabled(enable);
		// Runs after setEnabled so that updateToolTips reads the new enabled state.
		updateToolTips(checkReport);
	}

	/**
	 * Subclasses return true when the operation is allowed. Otherwise they should add a failure
	 * entry, because the last entry added becomes the disabled tooltip.
	 */
	protected abstract boolean isPossible(CheckReport checkReport);

	public void createToolItem(ToolBar toolBar)
	{
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(getText());
		item.setEnabled(isEnabled());
		// create and register both images for this item..
		item.setImage(getSharedImage(enabledImage));
		item.setDisabledImage(getSharedImage(disabledImage));
		// add tooltips
		item.setToolTipText(getToolTipText());
		item.addSelectionListener(pushDownListener);
		// Keeps the tool item's enabled state in step with later setEnabled calls on this action.
		addPropertyChangeListener(new PropertyChangeListener(item));
	}

	public void createHintToolItem(ToolBar hintToolBar)
	{
		hintItem = new ToolItem(hintToolBar, SWT.PUSH);
		// Dereferences item when the action is disabled, so createToolItem has to be called before
		// this.
		if (isEnabled())
		{
			hintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK")); //$NON-NLS-1$
			hintItem.setToolTipText(getChangeOperationDescription());
		}
		else
		{
			hintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK")); //$NON-NLS-1$
			hintItem.setToolTipText(item.getToolTipText());
		}
		hintItem.addSelectionListener(hintPushDownListener);
	}

	public abstract String getChangeOperationDescription();

	static class PropertyChangeListener implements IPropertyChangeListener
	{
		private final ToolItem	item;

		public PropertyChangeListener(ToolItem item)
		{
			this.item = item;
		}

		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			// Only the ENABLED property is forwarded; other property changes are ignored.
			if (event.getProperty().equals(ENABLED))
				item.setEnabled(((Boolean) event.getNewValue()).booleanValue());
		}
	}

	protected SelectionListener	pushDownListener	= new SelectionListener()
													{

														@Override
														public void widgetSelected(SelectionEvent e)
														{
															// Events with any other detail value do not run the
															// action.
															if (e.detail == SWT.NONE)
															{
																ChangeOperationAction.this.run();
															}
														}

														@Override
														public void widgetDefaultSelected(SelectionEvent e)
														{
															widgetSelected(e);
														}

													};

	protected SelectionListener	hintPushDownListener	= new SelectionListener()
														{

															@Override
															public void widgetSelected(SelectionEvent e)
															{
																// selecting the hint item does nothing
															}

															@Override
															public void widgetDefaultSelected(SelectionEvent e)
															{
																widgetSelected(e);
															}

														};

	@Override
	public void run()
	{
		if (isEnabled())
		{

			SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();
			// One transaction spans every runChangeOp call, so a multi-selection is recorded as a
			// single step labelled by getTransactionLabel.
			startChangeTransaction();

			// temp copies of pre- & post-selection-lists
			LinkedList<IProcessEditPart> tempPrimPreSelList = new LinkedList<>(primPreSelList);
			LinkedList<IProcessEditPart> tempPrimPostSelList = new LinkedList<IProcessEditPart>(primPostSelList);

			// The many-to-many case gets no branch of its own here; run relies on update having
			// disabled the action for it.
			if (tempPrimPreSelList.size() > 1)
			{
				setEndElement(tempPrimPostSelList.size() == 0 ? null : tempPrimPostSelList.get(0).getModel());
				for (IProcessEditPart preEditPart : tempPrimPreSelList)
				{
					setStartElement(preEditPart instanceof DataEdgeEditPart ? preEditPart : preEditPart.getModel());
					runChangeOp(session);
				}
			}
			else if (tempPrimPostSelList.size() > 1)
			{
				setStartElement(tempPrimPreSelList.size() == 0 ? null : tempPrimPreSelList.get(0).getModel());
				for (IProcessEditPart postEditPart : tempPrimPostSelList)
				{
					setEndElement(postEditPart instanceof DataEdgeEditPart ? postEditPart : postEditPart.getModel());
					runChangeOp(session);
				}
			}
			else
			{
				setStartElement(tempPrimPreSelList.size() == 0 ? null
						: tempPrimPreSelList.get(0) instanceof DataEdgeEditPart ? tempPrimPreSelList.get(0)
								: tempPrimPreSelList.get(0).getModel());
				setEndElement(tempPrimPostSelList.size() == 0 ? null
						: tempPrimPostSelList.get(0) instanceof DataEdgeEditPart ? tempPrimPostSelList.get(0)
								: tempPrimPostSelList.get(0).getModel());
				runChangeOp(session);
			}

			// Closed only after every combination has run. updateViewer then works from the start
			// and end fields left by the last combination.
			endChangeTransaction();
			updateViewer();
			updateSelection();
		}
	}

	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void updateSelection()
	{
	}

	protected void updateViewer()
	{
		IEditorPart ed = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		if (ed instanceof Editor)
		{
			Editor editor = ((Editor) ed);
			final UISettings uiSettings = editor.getUISettings();
			// Scrolling happens only when the editor's settings ask for it and a tool item exists
			// to supply a Display.
			if (uiSettings.scrollToChanges())
			{
				final GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
				if (item != null)
					item.getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							showChanges(viewer, uiSettings);
						}
					});
			}
		}
	}

	protected void showChanges(final GraphicalViewer viewer, UISettings uiSettings)
	{
		if (getStartNode() != null || getEndNode() != null || getDataEdgeEditPart() != null
				|| getEdge() != null || getStartDataElement() != null || getEndDataElement() != null)
		{
			// Posts the reveal once more through the display's asyncExec. The display comes from
			// getViewer(), while the reveal uses the viewer that was passed in.
			getViewer().getControl().getDisplay().asyncExec(new Runnable()
			{

				@Override
				public void run()
				{
					// The getters are read when the runnable executes, not when it is scheduled.
					if (getEndNode() != null)
					{
						// Elements without a registered edit part are skipped.
						EditPart part = (EditPart) viewer.getEditPartRegistry().get(getEndNode());
						if (part != null)
							viewer.reveal(part);
					}

					if (getStartNode() != null)
					{
						EditPart part = (EditPart) viewer.getEditPartRegistry().get(getStartNode());
						if (part != null)
							viewer.reveal(part);
					}

					if (getEdge() != null)
					{
						EditPart part = (EditPart) viewer.getEditPartRegistry().get(getEdge());
						if (part != null)
							viewer.reveal(part);
					}

					if (getStartDataElement() != null)
					{
						EditPart part = (EditPart) viewer.getEditPartRegistry().get(getStartDataElement());
						if (part != null)
							viewer.reveal(part);
					}

					if (getEndDataElement() != null)
					{
						EditPart part = (EditPart) viewer.getEditPartRegistry().get(getEndDataElement());
						if (part != null)
							viewer.reveal(part);
					}

					if (getDataEdgeEditPart() != null)
					{
						viewer.reveal(getDataEdgeEditPart());
					}
				}
			});
		}
		else
		{
			logger.severe("Programming error: cannot update focus: there is no element.");
		}
	}

	/**
	 * Called once per start/end combination, between startChangeTransaction and
	 * endChangeTransaction.
	 */
	public abstract void runChangeOp(SessionToken session);

	/**
	 * Returns the updateManager.
	 * 
	 * @return the updateManager
	 */
	public UpdateManager getUpdateManager()
	{
		return updateManager;
	}

	protected void startChangeTransaction()
	{
		// Any model that is not a ChangeableInstance is cast to ChangeableTemplate;
		// endChangeTransaction chooses the same way.
		if (getModel() instanceof ChangeableInstance)
			StartTransaction.performOperation((ChangeableInstance) getModel(), getUpdateManager());
		else
		{
			StartTransaction.performOperation((ChangeableTemplate) getModel(), getUpdateManager());
		}
	}

	protected void endChangeTransaction()
	{
		if (getModel() instanceof ChangeableInstance)
			EndTransaction.performOperation((ChangeableInstance) getModel(), getUpdateManager(), getTransactionLabel());
		else
		{
			EndTransaction.performOperation((ChangeableTemplate) getModel(), getUpdateManager(), getTransactionLabel());
		}
	}

	protected String getTransactionLabel()
	{
		// By default the transaction is labelled with the action's display text.
		return getText();
	}

	/**
	 * Sets the updateManager.
	 * 
	 * @param updateManager
	 *            the updateManager to set
	 */
	public void setUpdateManager(UpdateManager updateManager)
	{
		this.updateManager = updateManager;
	}

	/**
	 * Clears all selections. A single update is triggered.
	 */
	protected void clearSelection()
	{
		// Casts the active editor to Editor without an instanceof check, unlike getViewer and
		// updateViewer.
		Editor editor = (Editor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager sm = editor.getSelectionManager();
		sm.getActiveGroup().resetAllSelections();
	}

	/**
	 * Clears the focus. No update is triggered.
	 */
	protected void clearFocus()
	{
		Editor editor = (Editor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager sm = editor.getSelectionManager();
		sm.editPartClicked(null, false);
	}

	/**
	 * Refreshes the focus. No update is triggered.
	 */
	protected void refreshFocus()
	{
		Editor editor = (Editor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager sm = editor.getSelectionManager();
		IProcessEditPart part = sm.getActiveEditPart();
		sm.editPartClicked(part, false);
	}

	/**
	 * Updates both tooltips.
	 * 
	 * @param checkReport
	 *            whose last entry is shown when the action is disabled
	 */
	protected void updateToolTips(CheckReport checkReport)
	{
		if (item != null)
		{
			// When disabled, the tooltip shows the message of the last report entry, or an empty
			// string if there is none; when enabled, it is reset to null.
			if (!isEnabled())
			{
				String text = ""; //$NON-NLS-1$
				if (checkReport != null)
				{
					CheckReport.ReportEntry entry = checkReport.getLastAddedReportEntry();

					if (entry != null)
						text = entry.getMessage();
				}

				item.setToolTipText(text);
			}
			else
			{
				item.setToolTipText(null);
			}
		}
		if (hintItem != null)
		{
			// Reads item's state, which the property listener keeps equal to the action's. This
			// assumes item exists whenever hintItem does.
			if (item.isEnabled())
			{

				hintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK")); //$NON-NLS-1$
				hintItem.setToolTipText(getChangeOperationDescription());
			}
			else
			{
				hintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK")); //$NON-NLS-1$
				hintItem.setToolTipText(item.getToolTipText());
			}
		}
	}

	/**
	 * @return the primPreSelList
	 */
	protected List<IProcessEditPart> getPrimPreSelList()
	{
		return primPreSelList;
	}

	/**
	 * @return the primPostSelList
	 */
	protected List<IProcessEditPart> getPrimPostSelList()
	{
		return primPostSelList;
	}

	/**
	 * Checks if the model ({@code getModel()}) of each element in {@code selList} is of the same type.
	 * 
	 * @param checkReport
	 *            to notify user of problem
	 * @param selList
	 *            to check
	 * @return true if all elements have same type else false
	 */
	protected boolean checkElementTypeEquality(CheckReport checkReport, List<IProcessEditPart> selList)
	{
		// Classes are compared exactly, so two subclasses of one type count as different. An empty
		// list returns true.
		Class<? extends Object> tempClass = null;
		for (IProcessEditPart editPart : selList)
		{
			if (tempClass == null)
			{
				tempClass = editPart.getModel().getClass();
			}
			else if (tempClass != editPart.getModel().getClass())
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction", CheckReport.ResultType.FAILURE,
						new URI[] { checkReport.getBase() }, "Report.DifferentTypes",
						ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
				return false;
			}
		}
		return true;
	}
}
