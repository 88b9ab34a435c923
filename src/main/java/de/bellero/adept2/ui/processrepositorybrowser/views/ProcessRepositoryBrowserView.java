package de.bellero.adept2.ui.processrepositorybrowser.views;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.dnd.PrUuidTransfer;
import de.bellero.adept2.ui.processediting.editorinputs.TransientTemplateInput;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateEditor;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArrayTools;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * View that shows the repository's process types and templates in a tree. Released templates can
 * be dragged as UUIDs, a double-click opens an editor, and the view supplies a tabbed property
 * sheet.
 */
public class ProcessRepositoryBrowserView extends ViewPart implements ITabbedPropertySheetPageContributor
{

	/**
	 * The view ID.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".views.ProcessRepositoryBrowserView";

	/**
	 * The ContextMenu ID.
	 */
	public static final String CONTEXTMENU_ID = Activator.getDefault().getPluginID() + ".views.ProcessRepositoryBrowserView.popupmenu";

	/**
	 * The tree widget showing the process repository.
	 */
	protected ProcessRepositoryTreeWidget tree;

	/**
	 * Created by the loading operation in createPartControl. update, showFullHierarchyTree and
	 * hideOutdated all use it afterwards.
	 */
	ProcessRepositoryContentProvider contentProvider;

	TreeViewer treeViewer;

	private ProcessRepository repository;

	private FilterFactory filtFact;


	@Override
	public void createPartControl(Composite parent)
	{
		parent.setLayout(new FillLayout());

		AdministrationService service = Activator.getDefault().getAdministrationService();
		repository = service.getProcessRepository();
		filtFact = service.getFilterFactory();

		Locale loc = service.getUsedLocale(service.getActiveAgent());

		// Overwrite the ListUIComponent to create a TreeUIComponent
		tree = new ProcessRepositoryTreeWidget(parent, SWT.NONE, loc);
		// The viewer is cast to TreeViewer below. Checking first gives a clear message instead of
		// a ClassCastException.
		if (!(tree.getColumnViewer() instanceof TreeViewer))
		{
			throw new RuntimeException("No TreeViewer available through ListUIComponent!");
		}
		treeViewer = (TreeViewer) tree.getColumnViewer();

		// Initializes the instance of the content provider by initially
		// getting all process types and process templates from the repository.
		IRunnableWithProgress operation = new IRunnableWithProgress()
		{

			@Override
			public void run(IProgressMonitor monitor)
			{
				monitor.beginTask("Loading process templates", IProgressMonitor.UNKNOWN);
				// Creating the content provider loads the templates from the repository. That is
				// why it runs under busyCursorWhile.
				contentProvider = new ProcessRepositoryContentProvider(repository, filtFact);
				monitor.done();
			}
		};
		try
		{
			// busyCursorWhile runs the operation in a non-UI thread and blocks until it ends.
			// Without an exception, contentProvider is therefore set before setContentProvider
			// below.
			getSite().getWorkbenchWindow().getWorkbench().getProgressService().busyCursorWhile(operation);
		}
		catch (InterruptedException ie)
		{
			String msg = "Interrupted while waiting for the process templates to be loaded.";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ie);
			throw new RuntimeException(msg, ie);
		}
		catch (InvocationTargetException ite)
		{
			String msg = "An exception occurred while loading process templates.";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ite);
			throw new RuntimeException(msg, ite);
		}

		treeViewer.setContentProvider(contentProvider);

		// Setting an input is what makes the viewer query the content provider.
		tree.setInput("");

		// dnd support - drag source part
		DragSource ds = new DragSource(treeViewer.getControl(), DND.DROP_COPY);
		ds.setTransfer(ArrayTools.toArray(new PrUuidTransfer[] { PrUuidTransfer.getInstance() }));
		ds.addDragListener(new DragSourceAdapter()
		{

			@Override
			public void dragStart(DragSourceEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				// Only released templates may be dragged. Any other selection cancels the drag by
				// setting doit to false.
				if (selection.getFirstElement() instanceof TemplateProxy)
				{
					TemplateReference templ = (TemplateReference) selection.getFirstElement();
					event.doit = ProcessConstants.TemplateBuildtimeState.RELEASED == templ.getBuildtimeState();
				}
				else
				{
					event.doit = false;
				}
			}


			@Override
			public void dragSetData(DragSourceEvent event)
			{
				ISelection selection = treeViewer.getSelection();
				TemplateReference entry = (TemplateReference) ((IStructuredSelection) selection).getFirstElement();
				// The drag data is the template UUID, matching the PrUuidTransfer registered
				// above. This relies on dragStart having cancelled drags of anything else.
				event.data = entry.getID();
			}
		});

		MenuManager menuManager = tree.getContextMenu();
		getSite().registerContextMenu(CONTEXTMENU_ID, menuManager, tree.getColumnViewer());

		treeViewer.addDoubleClickListener(new IDoubleClickListener()
		{

			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				Object sel = ((ITreeSelection) treeViewer.getSelection()).getFirstElement();
				if (sel instanceof TemplateProxy)
				{
					TemplateProxy proxy = (TemplateProxy) sel;
					openTemplateProxyEditor(proxy, false);
				}
			}
		});

		treeViewer.expandToLevel(2);

		getSite().setSelectionProvider(treeViewer);
	}


	@Override
	public void setFocus()
	{
		tree.getControl().setFocus();
	}


	/**
	 * Opens a TemplateProxy in a RepositoryTemplateEditor or, if it is released and no child is to be derived, in
	 * an editor for a transient template.
	 *
	 * @param proxy
	 *            The proxy to be opened for editing.
	 * @param deriveNewChild
	 *            Whether to derive a new child template from the given proxy.
	 */
	public void openTemplateProxyEditor(TemplateProxy proxy, boolean deriveNewChild)
	{
		// Released templates are not edited in place but opened as transient copies. The
		// repository editor is used for unreleased templates or when a child is to be derived.
		if (proxy.getBuildtimeState() != ProcessConstants.TemplateBuildtimeState.RELEASED || deriveNewChild)
		{
			// template is not released or a child is to be derived, open in RepositoryTemplateEditor
			try
			{
				RepositoryTemplateInput input = new RepositoryTemplateInput(repository, proxy.getID(), deriveNewChild, new RepositoryTemplateInput.TemplateChangeListener()
				{

					@Override
					public void templateSaved(Template template)
					{
						// Saving or a lock change refreshes only this template's entry and its
						// process type.
						update(template.getProcessType(), template.getID());
						return;
					}


					@Override
					public void templateLockChanged(Template template)
					{
						update(template.getProcessType(), template.getID());
						return;
					}
				});
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, RepositoryTemplateEditor.ID);
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// template is released, open as transient template
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
			// Loads the full template synchronously in the UI thread.
			Template template = repository.getTemplateManager().getTemplate(session, proxy.getID());
			TransientTemplateInput input = new TransientTemplateInput(template);
			try
			{
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, Editor.ID);
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Updates the TreeViewer in a separate Thread.
	 *
	 * @param procType
	 *            The name of the process type to refresh in the view, or <code>null</code> to refresh all process
	 *            types.
	 * @param templId
	 *            The ID of a template proxy to refresh in the view, or <code>null</code> to refresh only the process
	 *            type or, if that is <code>null</code> as well, the whole view.
	 */
	public void update(final String procType, final UUID templId)
	{
		// The session is fetched in the calling thread before the operation runs in a non-UI
		// thread.
		final SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		IRunnableWithProgress operation = new IRunnableWithProgress()
		{

			@Override
			public void run(IProgressMonitor monitor)
			{
				// The most specific request wins: template ID first, then process type, then a
				// full cache reload.
				if (templId != null)
				{
					String msg = "Updating process template '%s' (%s) in the Process Repository View";
					msg = String.format(msg, templId, procType);
					monitor.beginTask(msg, IProgressMonitor.UNKNOWN);
					contentProvider.update(session, procType, templId);
				}
				else if (procType != null)
				{
					String msg = "Updating process type '%s' in the Process Repository View";
					msg = String.format(msg, procType);
					monitor.beginTask(msg, IProgressMonitor.UNKNOWN);
					contentProvider.update(session, procType);
				}
				else
				{
					String msg = "Refreshing the Process Repository View";
					monitor.beginTask(msg, IProgressMonitor.UNKNOWN);
					contentProvider.initCache(session);
				}
				monitor.done();
			}
		};
		try
		{
			getSite().getWorkbenchWindow().getWorkbench().getProgressService().busyCursorWhile(operation);

			// Expanded elements are captured before refresh, which may replace the tree items.
			// Expansion is then restored by matching values rather than object identity.
			List<Object> expandedObjects = Arrays.asList(treeViewer.getExpandedElements());
			treeViewer.refresh();
			for (Object obj : expandedObjects)
			{
				// update tree to get any newly created items
				treeViewer.getTree().update();

				for (TreeItem item : treeViewer.getTree().getItems())
				{
					// Each previously expanded element is searched for under every top-level item.
					expandItemInTree(item, obj);
				}
			}
		}
		catch (InterruptedException ie)
		{
			String msg = "Interrupted while waiting for the process templates to be loaded.";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ie);
		}
		catch (InvocationTargetException ite)
		{
			String msg = "An exception occurred while loading process templates.";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ite);
		}
	}


	/**
	 * Expand recursively and check each tree item to get newly added items.
	 *
	 * @param rootItem
	 *            The item to expand.
	 * @param element
	 *            The element to expand.
	 * @return Whether the expansion was successful
	 */
	private boolean expandItemInTree(TreeItem rootItem, Object element)
	{
		// Direct children are checked before descending. A match one level down is therefore
		// preferred over deeper matches in the same subtree.
		for (TreeItem subItem : rootItem.getItems())
		{
			if (isItemOfElement(subItem, element))
			{
				// Adds to the current expansion instead of replacing it, so expansions restored
				// earlier in the loop are kept.
				List<Object> newObjs = new ArrayList<Object>(Arrays.asList(treeViewer.getExpandedElements()));
				newObjs.add(subItem.getData());
				treeViewer.setExpandedElements(newObjs.toArray(new Object[newObjs.size()]));
				return true;
			}
		}
		for (TreeItem subItem : rootItem.getItems())
		{
			if (expandItemInTree(subItem, element))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Check if the selected item is of the selected element.
	 *
	 * @param rootItem
	 *            Item to be checked.
	 * @param element
	 *            Element corresponding to Item.
	 * @return Whether the Item corresponds to the Element.
	 */
	private boolean isItemOfElement(TreeItem rootItem, Object element)
	{
		Object itemData = rootItem.getData();
		// Items without data never match.
		if (itemData == null)
		{
			return false;
		}
		else if (itemData.getClass().equals(element.getClass()))
		{
			if (element instanceof String)
			{
				if (element.equals(itemData))
				{
					return true;
				}
			}
			else if (element instanceof ProcessType)
			{
				if (((ProcessType) element).getName().equals(((ProcessType) itemData).getName()))
				{
					return true;
				}
			}
			else if (element instanceof TemplateProxy)
			{
				if (((TemplateProxy) element).getID().equals(((TemplateProxy) itemData).getID()))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
	 */
	@Override
	public String getContributorId()
	{
		// The tabbed property sheet shows the contributions registered under this contributor ID.
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
	}


	@Override
	public Object getAdapter(Class type)
	{
		if (type == IPropertySheetPage.class)
		{
			// A new property page is created on every request.
			return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(type);
	}


	/**
	 * Whether existing sub templates should be included in the tree.
	 * 
	 * @param show Whether it should be shown
	 */
	public void showFullHierarchyTree(boolean show)
	{
		contentProvider.setShowFullHierarchy(show);
		treeViewer.refresh();
	}


	/**
	 * Sets whether outdated templates are hidden. Unlike showFullHierarchyTree, this passes the
	 * current session to the content provider before refreshing the tree.
	 */
	public void hideOutdated(boolean hide)
	{
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		contentProvider.setHideOutdated(session, hide);
		treeViewer.refresh();
	}
}
