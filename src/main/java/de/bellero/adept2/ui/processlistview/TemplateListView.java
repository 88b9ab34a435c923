/*
 * Base for views that list template references. The constructor loads menu and double-click
 * actions from the extension registry. createPartControl builds the viewer, restores saved list
 * state, installs toolbar, menu, double-click and context menu hooks, then calls the subclass's
 * updateInput. Subclasses supply updateInput and setMessage and may replace the body, columns,
 * toolkit and action managers through the protected hooks. refresh simply reloads.
 */
package de.bellero.adept2.ui.processlistview;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.components.TemplateReferenceListUIComponent;
import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.extraview.RefreshablePart;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerAction;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerDoubleClickAction;
import de.bellero.adept2.ui.util.list.ListStatePersistenceTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class TemplateListView extends BelleRoViewPart implements RefreshablePart {

	/**
	 * Extension point for context menu actions
	 */
	protected final static String CONTEXT_ACTIONS_ID = Activator.getDefault().getPluginID()
			+ ".contextMenuActions";

	/**
	 * Extension point for global menu actions
	 */
	protected final static String MENU_ACTIONS_ID = Activator.getDefault().getPluginID() + ".menuActions";

	/**
	 * Extension point for double click action
	 */
	protected final static String DOUBLECLICK_ACTIONS_ID = Activator.getDefault().getPluginID()
			+ ".doubleClickAction";

	/**
	 * The basic viewer
	 */
	protected TemplateReferenceListUIComponent viewer;

	/**
	 * Used for creating the viewer
	 */
	protected final List<TemplateReference> templates = new LinkedList<TemplateReference>();

	/**
	 * Registered menu actions
	 */
	protected List<TemplateManagerAction> menuActions;

	/**
	 * Registered hander for the double click action
	 */
	protected IDoubleClickListener doubleclickAction;

	/**
	 * Logging
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Kept from init until createPartControl restores the list state from it, then cleared.
	 */
	private IMemento initMemento;

	/**
	 * Container returned by createBody that holds the viewer; it gets its own fill layout.
	 */
	protected Composite body;

	public TemplateListView() {
		// Called in the constructor, so an overriding getExtensions runs before subclass
		// constructors assign their fields.
		loadExtensions();
	}

	private void loadExtensions() {
		menuActions = getExtensions(TemplateManagerAction.class, MENU_ACTIONS_ID);

		List<TemplateManagerDoubleClickAction> actions = getExtensions(
				TemplateManagerDoubleClickAction.class, DOUBLECLICK_ACTIONS_ID);

		for (TemplateManagerAction action : menuActions) {
			action.setView(this);
		}
		// The loop type shows that double-click handlers are TemplateManagerActions too, so each
		// one also gets this view.
		for (TemplateManagerAction action : actions) {
			action.setView(this);
		}

		// Only the first handler is installed. With three registered, the first is used, the other
		// two are ignored, and one severe message is logged.
		if (actions.size() > 0) {
			doubleclickAction = actions.get(0);
		}
		if (actions.size() > 1) {
			logger.severe("More than one double click handler has been defined!");
		}
	}

	/**
	 * Instantiates each configuration element of the point from its class attribute. An element
	 * that fails is logged and left out, so the list can be shorter than the registry entries, and
	 * it is empty when none are registered.
	 */
	public <E> List<E> getExtensions(Class<E> c, String extensionPoint) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		List<E> actionList = new LinkedList<E>();

		for (IConfigurationElement extension : registry.getConfigurationElementsFor(extensionPoint)) {
			E action = null;
			try {
				action = (E) extension.createExecutableExtension("class");
				actionList.add(action);
				logger.log(Level.INFO,
						new StringBuilder("Registered action: ").append(action.getClass().getCanonicalName())
								.toString());
			} catch (CoreException e) {
				logger.log(Level.SEVERE, "The specified extension could not be instantiated", e);
			} catch (ClassCastException e) {
				logger.log(Level.SEVERE, "The class does not match the expected type", e);
			}
		}
		return actionList;
	}

	@Override
	public void createPartControl(Composite parent) {
		// The order matters: the body and viewer must exist before columns, saved state, actions
		// and listeners are attached.
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		body = createBody(parent);
		body.setLayout(new FillLayout());
		viewer = new TemplateReferenceListUIComponent(body, SWT.NONE);
		initColumns();
		// State is loaded only after initColumns so it has columns to apply to; clearing the
		// memento means it is applied only once.
		if (initMemento != null) {
			ListStatePersistenceTools.loadState(viewer, initMemento);
			initMemento = null;
		}
		installToolbarActions();
		// Set only if a handler was found at construction.
		if (doubleclickAction != null) {
			viewer.getColumnViewer().addDoubleClickListener(doubleclickAction);
		}
		getSite().registerContextMenu(viewer.getContextMenu(), viewer.getColumnViewer());
		// Loading starts only after every hook is in place; the viewer becomes the selection
		// provider last.
		updateInput();
		getSite().setSelectionProvider(viewer.getColumnViewer());
	}

	protected void initColumns() {
		viewer.initColumns(null, new String[] { "id" }, "name", true);
	}

	protected Composite createBody(Composite parent) {
		return parent;
	}

	protected FormToolkit initToolkit(Composite parent) {
		return new FormToolkit(parent.getDisplay());
	}

	protected IMenuManager getMenuManager() {
		return getViewSite().getActionBars().getMenuManager();
	}

	protected IToolBarManager getToolBarManager() {
		return getViewSite().getActionBars().getToolBarManager();
	}

	protected void installToolbarActions() {
		IToolBarManager toolBarManager = getToolBarManager();
		IMenuManager menuManager = getMenuManager();
		for (TemplateManagerAction action : menuActions) {
			toolBarManager.add(action);
			menuManager.add(action);
		}
	}

	public void setFocus() {
		// Requires createPartControl to have run, since viewer is null before that.
		viewer.getColumnControl().setFocus();
	}

	public IStructuredSelection getSelection() {
		// The cast relies on the column viewer returning a structured selection.
		return (IStructuredSelection) viewer.getColumnViewer().getSelection();
	}

	public abstract void setMessage(String message);

	public void refresh() {
		updateInput();
	}

	public abstract void updateInput();

	/*
	 * Memento handling
	 */

	public void saveState(IMemento memento) {
		super.saveState(memento);
		// Writes the viewer's list state next to the base part state; createPartControl reads it
		// back on the next start.
		ListStatePersistenceTools.saveState(viewer, memento);
	}

	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Stored before super.init and read later in createPartControl; it can be null, which the
		// null check there skips.
		initMemento = memento;
		super.init(site, memento);
	}

	public String getContributorId() {
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
	}

	@Override
	public Object getAdapter(Class type) {
		// Currently there is no adapter needed
		return super.getAdapter(type);
	}

}
