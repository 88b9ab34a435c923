/*
 * Hosts the activity repository browser as a workbench view: each browser contributed at the
 * plugin's browsers extension point gets a tab, and the view acts as their controller and as the
 * single selection provider of its site. A working revision or a working branch, never both after
 * a switch, is shared by all browsers; changing it asks the contributed switch listeners, which
 * may veto, and then refreshes every browser and the header label. Contributed open actions handle
 * the opening of items, and drag support turns activity templates into XML text. The tab folder,
 * header label, browser list and listener list that createPartControl sets up are used by most
 * other methods.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.views;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.actions.CopyAction;
import de.bellero.adept2.ui.activityrepositorybrowser.actions.PasteAction;
import de.bellero.adept2.ui.activityrepositorybrowser.actions.RefreshFromRepositoryAction;
import de.bellero.adept2.ui.activityrepositorybrowser.actions.SetWorkingRevisionBranchAction;
import de.bellero.adept2.ui.activityrepositorybrowser.browsers.ActivityRepositoryBrowser;
import de.bellero.adept2.ui.activityrepositorybrowser.extensions.OpenAction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Plays three roles at once: workbench view, controller handed to each browser through
 * setController, and selection listener on every browser's selection provider, so a selection in
 * any tab is passed on to this view's own listeners.
 */
public class RepositoryBrowserView extends ViewPart implements
		RepositoryBrowser, ITabbedPropertySheetPageContributor, ISelectionChangedListener
{


	/**
	 * Built from the plugin id when the class is initialised, so it follows whatever id the
	 * activator reports.
	 */
	public final static String ID = Activator.getDefault().getPluginID() + ".views.RepositoryBrowserView";

	/**
	 * Memento keys: the first stores the selected tab index, the second the working branch as a
	 * decimal string.
	 */
	public static final String MEMENTO_CURRENT_TAB = "StoreCurrentTab";
	public static final String MEMENTO_BRANCH = "MementoOfLastSelectedBranch";

	/**
	 * Listeners registered on this view as selection provider; addSelectionChangedListener keeps
	 * them free of duplicates.
	 */
	private List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();
	/**
	 * Obtained in createPartControl; used for latest-revision lookups and for loading templates
	 * during a drag.
	 */
	private ActivityRepository repository;
	/**
	 * The tab folder for the tabs with the browsers.
	 */
	private CTabFolder tabFolder;

	/**
	 * List of open actions. All enabled ones are run when an item is opened.
	 */
	private final List<OpenAction> openActions = new ArrayList<OpenAction>();

	/**
	 * The toolbar manager.
	 */
	private IToolBarManager toolbarManager;
	
	/** Provided drag operations. */
	protected static final int dragOperations = DND.DROP_COPY | DND.DROP_MOVE;

	/** Provided transfer types. */
	protected final Transfer[] transferTypes =
	{
			TextTransfer.getInstance()
	};

	/** The memento which saves the view states. */
	private IMemento memento;


	/*
	 * Keeps the memento to restore the view state when creating the controls.
	 */
	@Override
	public void init(IViewSite site, IMemento stateMemento) throws PartInitException
	{
		// Kept until createPartControl has restored the branch and the tab from it, and cleared
		// there.
		this.memento = stateMemento;
		super.init(site, stateMemento);
	}


	/*
	 * Stores the selected tab and the working branch of the view.
	 */
	@Override
	public void saveState(IMemento stateMemento)
	{
		// Save tab-specific info
		super.saveState(stateMemento);
		// Only the tab index and, when working on a branch, the branch id are stored; a working
		// revision is not, so a restored view without a valid branch falls back to the latest
		// revision.
		stateMemento.putInteger(MEMENTO_CURRENT_TAB, tabFolder.getSelectionIndex());
		if(this.branch != null){
			stateMemento.putString(MEMENTO_BRANCH,this.branch.toString());
		}
	}

	/** The current selection */
	private ISelection currentSelection = null;



	/** The revision to perform operations on and show. <code>null</code> when working on a branch. */
	private Long revision = null;

	/**
	 * Indicates whether latest revision was choosen.
	 */
	private boolean latestRevisionSelected = false;
	/** The branch to perform operations on. <code>null</code> when working on a revision. */
	private Long branch = null;

	/**
	 * The {@link Label} that shows the currently selected revision and branch.
	 */
	private Label lblHeader;
	/**
	 * The list of all {@link RevisionBranchSwitchListener}
	 */
	private  List<RevisionBranchSwitchListener> revisionBranchSwitchListeners;
	public RepositoryBrowserView()
	{
		super();
	}

	/**
	 * Builds the view in a fixed order: header label first, because choosing the initial working
	 * branch or revision refreshes the label; then the tab folder with one tab per contributed
	 * browser; then toolbar actions, open actions and switch listeners; finally the tab restore.
	 * The initial switch happens while the browser and switch listener lists are still empty and
	 * no selection exists, so no browser is refreshed and no listener is asked at that point.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		SessionToken session;

		// Get preconditions
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		repository = amService.getActivityRepository();
		session = amService.getSessionToken();

		// Set name
		this.setPartName("Activity Repository Browser");

		// Set up layout
		GridLayout parentLayout = new GridLayout(1, false);
		// Zero margins let the header and the tab folder sit flush with the view border.
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parent.setLayout(parentLayout);


		//		create header composite for displaying selected branch or revision
		Composite compositeHeader = new Composite(parent, SWT.NONE);
		// The header grabs no extra space, so the tab folder below it takes all remaining height.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalIndent = 5;
		gridData.verticalIndent = 3;
		compositeHeader.setLayoutData(gridData);
		compositeHeader.setLayout(new FillLayout());
		lblHeader = new Label(compositeHeader, SWT.NONE);


		// Created before any switch call, because setWorkingBranch and setWorkingRevision iterate
		// this list; it is filled only later from the extension point.
		revisionBranchSwitchListeners = new ArrayList<RevisionBranchSwitchListener>();
		{
			boolean successfullySetBranchMemento = false;
			if(memento != null){
				String mementoBranch = memento.getString(MEMENTO_BRANCH);
				if(mementoBranch!= null){
					try{
						// A stored value that is not a number throws NumberFormatException and
						// leads to the latest-revision fallback below.
						long oldSelectedBranch = Long.parseLong(mementoBranch);
						session = amService.getSessionToken();
						// The remembered branch is restored only if it still appears among all
						// branches of the repository. Example: a stored "7" with branches 3 and 7
						// selects branch 7, while branches 3 and 5 leave the flag false and lead
						// to the latest revision.
						Collection<Branch> branches = amService.getActivityRepository().getRevisionManager().getAllBranches(session);
						for (Branch availableBranch : branches) {
							if(availableBranch.getBranch() == oldSelectedBranch){
								setWorkingBranch(oldSelectedBranch);
								successfullySetBranchMemento = true;
								break;
							}
						}
					} catch (NumberFormatException e){
						// Branch could not be parsed, so the latest revision will be opened
					}
				}
			}

			if(!successfullySetBranchMemento){
				// Fallback for no memento, no stored branch, an unparsable value or a branch that
				// no longer exists.
				setWorkingRevision(repository.getRevisionManager().getLatestRevision(session).getRevision()
						);
			}
		}

		// Set up tab folder
		tabFolder = new CTabFolder(parent, SWT.TOP);
		tabFolder.setSimple(false);
		// Switching tabs refreshes the newly shown browser and re-announces its current selection,
		// so listeners of this view follow the visible tab.
		tabFolder.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (e.widget instanceof CTabFolder)
				{
					int idx = ((CTabFolder) e.widget).getSelectionIndex();
					// Tab indices and list indices match because each tab item and its browser are
					// added in the same loop iteration.
					ActivityRepositoryBrowser newBrowser = browsers.get(idx);
					newBrowser.refresh();
					SelectionChangedEvent newEvent = new SelectionChangedEvent(newBrowser.getSelectionProvider(),
							newBrowser.getSelectionProvider().getSelection());
					selectionChanged(newEvent);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// Do nothing
			}
		});
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true)); // Fill

		// Create browsers
		String pluginId = Activator.getDefault().getPluginID();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Browsers are created in the order the registry returns the contributions, which fixes
		// the tab order and the search order in setSelection.
		IConfigurationElement[] browserClasses = reg.getConfigurationElementsFor(pluginId + ".browsers");
		for (IConfigurationElement configurationElement : browserClasses)
		{
			// Get the browsers as defined in the plugin.xml
			ActivityRepositoryBrowser browser;
			try
			{
				browser = (ActivityRepositoryBrowser) configurationElement.createExecutableExtension("class");
			}
			catch (CoreException e)
			{
				String s = String.format("Could not instantiate class %s.", configurationElement.getAttribute("class"));
				// A contribution whose class cannot be created aborts the whole view creation with
				// a RuntimeException naming the class.
				throw new RuntimeException(s, e);
			}

			CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
			// The controller is set before the browser's controls are built, so it is in place
			// during that step; afterwards the view listens to the browser's selection provider.
			browser.setController(this);
			browser.createPartControl(tabFolder, this.getSite());
			browser.getSelectionProvider().addSelectionChangedListener(this);

			// Add copy action
			IAction copyAction = new CopyAction(this, getSite().getShell().getDisplay());
			copyAction.setEnabled(true);
			getViewSite().getActionBars().setGlobalActionHandler(
					ActionFactory.COPY.getId(),
					copyAction);

			// Add paste action
			IAction pasteAction = new PasteAction(this, getSite().getShell());
			pasteAction.setEnabled(true);
			getViewSite().getActionBars().setGlobalActionHandler(
					ActionFactory.PASTE.getId(),
					pasteAction);


			// The tab shows the browser's top-most control under the browser's title.
			tabItem.setControl(browser.getTopMostControl());
			tabItem.setText(browser.getTitle());

			browsers.add(browser);
		}

		// Set up refresh action
		toolbarManager = getViewSite().getActionBars().getToolBarManager();
		IAction refreshFromRepositoryAction = new RefreshFromRepositoryAction(this);
		toolbarManager.add(refreshFromRepositoryAction);
		// Both toolbar actions receive this view as controller; the refresh action is also bound
		// to the global refresh command.
		SetWorkingRevisionBranchAction workingRevisionBranchAction = new SetWorkingRevisionBranchAction(this);
		toolbarManager.add(workingRevisionBranchAction);
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.REFRESH.getId(),
				refreshFromRepositoryAction);
		// Needed so the global handlers set above take effect.
		getViewSite().getActionBars().updateActionBars();


		// Create open actions
		IConfigurationElement[] openActions = reg.getConfigurationElementsFor(pluginId + ".openaction");
		for (IConfigurationElement configurationElement : openActions)
		{
			// Get the open actions as defined in the plugin.xml
			OpenAction openAction = null;
			try
			{
				openAction = (OpenAction) configurationElement.createExecutableExtension("class");
			}
			catch (CoreException e)
			{
				String s = String.format("Could not instantiate class %s", configurationElement.getAttribute("class"));
				throw new RuntimeException(s, e);
			}

			if (openAction != null)
			{
				// Each open action is bound to this view both as repository browser and as
				// workbench part; openItem later offers every item to all of them.
				openAction.setRepositoryBrowser(this, this);
				this.openActions.add(openAction);
			}
		}

		// add listeners to get informed if the revision or branch selection is changed.
		IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(pluginId + ".RevisionBranchSwitchListener");
		for (IConfigurationElement configurationElement : configurationElements)
		{
			RevisionBranchSwitchListener revisionBranchSwitchListener;
			try
			{
				// Listeners are kept in registration order; the veto handling in the switch
				// methods relies on this order to cancel only those asked before the vetoing one.
				revisionBranchSwitchListener = (RevisionBranchSwitchListener) configurationElement.createExecutableExtension("class");
				revisionBranchSwitchListeners.add(revisionBranchSwitchListener);
			}
			catch (CoreException e)
			{
				String s = String.format("Could not instantiate class %s", configurationElement.getAttribute("class"));
				throw new RuntimeException(s, e);
			}

		}



		// Restore the current tab
		Integer tabIndex = null;
		if (memento != null)
		{
			// getInteger yields null when the key was never stored, which selects the first tab
			// below.
			tabIndex = memento.getInteger(MEMENTO_CURRENT_TAB);
		}
		if (tabIndex != null)
		{
			tabFolder.setSelection(tabIndex);
		}
		else
		{
			tabFolder.setSelection(0);
		}

		// Delete the memento as it is not needed any more
		memento = null;

		// Make the view accessible to the world

		getSite().setSelectionProvider(this);

	}

	@Override
	public void setFocus()
	{
		// getSelectionIndex returns -1 when no tab is selected; focus then goes to the first
		// browser, or nowhere if there are none.
		int idx = tabFolder.getSelectionIndex();
		if (idx < 0)
		{
			// We only know that there is no selection anymore.
			if (browsers.size() == 0)
				return;
			idx = 0;
		}

		browsers.get(idx).setFocus();
	}

	public int getDragOperations()
	{
		// A bitmask allowing both copy and move drops.
		return dragOperations;
	}

	public Transfer[] getTransferTypes()
	{
		// Returns a copy, so callers cannot alter the array held by this view.
		return transferTypes.clone();
	}

	/**
	 * A template is serialised as it is; a definition or reference is resolved through its
	 * executable component name, operation name and own name to the template of the working branch
	 * or, without a branch, of the working revision. Any other object yields null.
	 */
	public Object getDragData(Object modelObject)
	{
		SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();
		String ret = null;
		ActivityModelXMLExport export = new ActivityModelXMLExport();
		// The drag provides an activity template
		if (modelObject instanceof ActivityTemplate)
		{
			ret = toXML(export, (ActivityTemplate) modelObject);
		}
		// The drag provides the definition of an activity template
		else if (modelObject instanceof ActivityTemplateDefinition ||
				 modelObject instanceof ATDReference)
		{
			ActivityTemplate at = null;
			String ecName = null;
			String operationName = null;
			String atdName = null;
			if (modelObject instanceof ActivityTemplateDefinition) {
				ActivityTemplateDefinition atd = (ActivityTemplateDefinition) modelObject;

				ecName = atd.getOperation().getExecutableComponentDescription().getName();
				operationName = atd.getOperation().getName();
				atdName = atd.getName();
			} else {
				ATDReference ref = (ATDReference) modelObject;
				ecName = ref.getExecutableComponentName();
				operationName = ref.getOperationName();
				atdName = ref.getName();
			}
			if(this.branch != null){
				at = repository.getDevelopmentActivityTemplate(session, ecName, operationName, atdName, this.branch);
			}else {
				at = repository.getActivityTemplateRevision(session, ecName, operationName, atdName, this.revision);
			}
			ret = toXML(export, at);
		}


		return ret;
	}

	/**
	 * Serialises the template to XML; a failure ends the drag with an exception.
	 */
	private static String toXML(ActivityModelXMLExport export, ActivityTemplate at)
	{
		try
		{
			return export.activityTemplateToString(at);
		}
		catch (IOException e)
		{
			// Wrapping keeps getDragData free of a checked exception while the cause stays
			// attached.
			throw new UncheckedIOException("Could not serialise the activity template to XML.", e);
		}
	}

	@Override
	public boolean grantDragStart(Object modelObject)
	{
		// A drag may start only for a tree selection whose first element is a definition or a
		// reference; other selections, including empty ones with a null first element, are
		// refused.
		if (modelObject instanceof TreeSelection)
		{
			Object object = ((TreeSelection) modelObject).getFirstElement();
			if (object instanceof ActivityTemplateDefinition || object instanceof ATDReference)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	@Override
	public void openItem(Object item)
	{
		// Each action receives the item before isEnabled is asked, so the check sees the current
		// item; all enabled actions run in registration order and none stops the others.
		for (OpenAction openAction : openActions)
		{
			openAction.setElement(item);
			if (openAction.isEnabled())
			{
				openAction.run();
			}
		}
	}

	/** The browsers that are displayed as tabs. */
	List<ActivityRepositoryBrowser> browsers = new ArrayList<ActivityRepositoryBrowser>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener
	 * (org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		// Adding a listener twice has no effect, so it is notified once per change.
		if (!selectionListeners.contains(listener))
		{
			selectionListeners.add(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	@Override
	public ISelection getSelection()
	{
		// Null until the first selection change reaches this view.
		return currentSelection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener
	 * (org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		selectionListeners.remove(listener);
	}

	@Override
	public void refreshFromRepository()
	{
		// Every browser is refreshed, not only the visible one; then the header is updated to the
		// working revision or branch.
		for (ActivityRepositoryBrowser browser : browsers)
		{
			browser.refresh();
		}
		refreshRevisionBranchLabel();
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.
	 * eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void setSelection(ISelection selection)
	{
		// Selections that are not structured are ignored.
		if (!(selection instanceof IStructuredSelection))
		{
			return;
		}

		IStructuredSelection ssel = (IStructuredSelection) selection;
		Object selObject = ssel.getFirstElement();
		// An empty selection is passed to the visible browser only, without a tab change.
		if (selObject == null)
		{
			// An empty selection clears the selection of the visible browser.
			int visibleIdx = tabFolder.getSelectionIndex();
			if (visibleIdx >= 0)
			{
				browsers.get(visibleIdx).getSelectionProvider().setSelection(selection);
			}
			return;
		}

		for (int idx = 0; idx < browsers.size(); idx++)
		{
			ActivityRepositoryBrowser browser = browsers.get(idx);

			// Check if this browser can handle the selection
			List<Class<?>> interfacesOfSelObject = Arrays.asList(selObject.getClass().getInterfaces());
			boolean valid = false;
			// A browser accepts the object if its controlled classes contain the exact class or
			// else one of those interfaces. Example: an object of class X implementing I, with
			// browser 0 controlling I, selects tab 0 and hands the selection to that browser. The
			// first accepting browser in tab order wins; if none accepts, nothing changes.
			if (!browser.getControlledObjects().contains(selObject.getClass()))
			{
				for (Object controlled : browser.getControlledObjects())
				{
					if (interfacesOfSelObject.contains(controlled))
					{
						valid = true;
						break;
					}
				}
			}
			else
			{
				valid = true;
			}

			if (valid)
			{
				tabFolder.setSelection(idx);
				browser.getSelectionProvider().setSelection(selection);
				return;
			}
		}
	}

	public String getContributorId()
	{
		// Fixed contributor id for the tabbed property sheet, the same whichever tab is shown.
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#getAdapter(java.lang.Class)
	 */
	@Override
	public Object getAdapter(Class type)
	{
		if (type == IPropertySheetPage.class)
		{
			// A new tabbed property page is created on each request, with this view as
			// contributor.
			return new TabbedPropertySheetPage(this);
		}
		else
		{
			return super.getAdapter(type);
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		// Listeners are notified before the selection is stored, so a listener calling
		// getSelection during notification still sees the previous selection.
		for (ISelectionChangedListener listener : selectionListeners)
		{
			listener.selectionChanged(event);
		}
		this.currentSelection = event.getSelection();
	}

	@Override
	public Long getWorkingRevision()
	{
		return revision;
	}

	@Override
	public boolean latestRevisionSelected() {
		return latestRevisionSelected;
	}

	@Override
	public Long getWorkingBranch()
	{
		return branch;
	}

	private void refreshRevisionBranchLabel(){
		String s;
		if(getWorkingBranch() == null) {
			//Latest Revision or working on specific Revision
			ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
			SessionToken session = amService.getSessionToken();
			ActivityRepository rep = amService.getActivityRepository();
			long latest = rep.getRevisionManager().getLatestRevision(session).getRevision();
			// Compares the working revision with the latest one. Example: revision 40 with latest
			// 42 reads "Working on revision 40 (more recent one available)"; revision 42 reads
			// "(latest)".
			boolean isLatest = latest == revision;
			s = String.format("Working on revision %s %s", revision, isLatest ? "(latest)" : "(more recent one available)");
		}else {
			//working on branch with branch id
			s = "Working on branch "+branch;
		}
		lblHeader.setText(s);
	}

	/**
	 * Every listener is first asked in order through beforeSwitch; on a veto the switch stops with
	 * the state unchanged. Otherwise the branch is cleared, the revision set, all browsers
	 * refreshed, the current selection re-sent and reselected in the visible browser, and
	 * afterSwitch reports the old and new values to every listener.
	 */
	@Override
	public void setWorkingRevision(long rev) {
		long newRev = rev;
		//		If MAX_VALUE has been passed, revision should be latest revision
		if(newRev == Long.MAX_VALUE) {
			SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();
			newRev = repository.getRevisionManager().getLatestRevision(session).getRevision();
		}

		boolean ok = true;
		for (int i = 0; i < this.revisionBranchSwitchListeners.size(); i++) {
			RevisionBranchSwitchListener listener = revisionBranchSwitchListeners.get(i);
			// ok only turns false through a veto, and the loop ends right after it, so
			// cancellation reaches listeners 0 to i-1 but not the vetoing listener i.
			ok &= listener.beforeSwitch(this.revision, this.branch, newRev, null);
			if (!ok){
				//cancel the Switch for the revision and branch
				for (int j = 0; j < i; j++) {
					listener = revisionBranchSwitchListeners.get(j);
					listener.cancelLastSwitch();
				}
				break;
			}
		}

		if(ok){
			Long oldBranch = this.branch;
			Long oldRevision = this.revision;
			this.branch = null;
			this.revision = newRev;
			refreshFromRepository();
			if(currentSelection != null){
				// Re-firing the stored selection with this view as source lets selection listeners
				// update their content for the new revision.
				SelectionChangedEvent e = new SelectionChangedEvent(this, currentSelection);
				//				 Refresh its contents
				selectionChanged(e);
				// The index of the visible tab doubles as browser index, as in the tab listener.
				browsers.get(tabFolder.getSelectionIndex()).getSelectionProvider().setSelection(currentSelection);
			}

			for (RevisionBranchSwitchListener listener : this.revisionBranchSwitchListeners) {
				listener.afterSwitch(oldRevision, oldBranch, newRev, null);
			}
		}
	}

	@Override
	public void setLatestRevisionSelected(boolean latest) {
		// Only records the flag; the revision itself is changed by setWorkingRevision.
		this.latestRevisionSelected = latest;

	}

	/**
	 * Counterpart of setWorkingRevision for a branch: same veto and cancel handling, then the
	 * revision is cleared and the branch set before the refresh, the selection re-send and the
	 * afterSwitch calls.
	 */
	@Override
	public void setWorkingBranch(long branch) {
		boolean ok = true;
		for (int i = 0; i < this.revisionBranchSwitchListeners.size(); i++) {
			RevisionBranchSwitchListener listener = revisionBranchSwitchListeners.get(i);
			// Listeners get a null new revision, which marks a switch to a branch.
			ok &= listener.beforeSwitch(this.revision, this.branch,null , branch);
			if (!ok) {
				//cancel the Switchs for the revision and branch
				for (int j = 0; j < i; j++) {
					listener = revisionBranchSwitchListeners.get(j);
					listener.cancelLastSwitch();
				}
				break;
			}
		}

		if (ok) {
			Long oldRevision = this.revision;
			Long oldBranch = this.branch;
			this.revision = null;
			this.branch = branch;
			refreshFromRepository();
			if (currentSelection != null) {
				SelectionChangedEvent e = new SelectionChangedEvent(this, currentSelection);
				//				 Refresh its contents
				selectionChanged(e);
				browsers.get(tabFolder.getSelectionIndex()).getSelectionProvider().setSelection(currentSelection);
			}

			for (RevisionBranchSwitchListener listener : this.revisionBranchSwitchListeners) {
				listener.afterSwitch(oldRevision, oldBranch, null, branch);
			}
		}
	}

}
