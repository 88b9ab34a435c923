package de.bellero.adept2.ui.processediting.views;

import de.bellero.adept2.ui.processediting.Editor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Most of the logic in this class is designed to deal with the simultaneous use of multiple process template editors.
 * Each editor has its own SelectionManager instance to handle the cross-selection-logic.
 */
public abstract class AbstractTemplateEditorView extends ViewPart implements ITabbedPropertySheetPageContributor
{
	/**
	 * Currently active editor.
	 */
	Editor activeEditor;

	private IPartListener2 partListener = new IPartListener2()
	{
		@Override
		public void partOpened(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partActivated(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partVisible(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partHidden(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef)
		{
			// do nothing
		}

		@Override
		public void partClosed(IWorkbenchPartReference partRef)
		{
			// Only closing the tracked editor clears it. Closing any other part is ignored.
			if (partRef.getPart(false) == activeEditor) updateEditor(null, null);
		}

		@Override
		public void partInputChanged(IWorkbenchPartReference partRef)
		{
			// Passing a null selection makes updateEditor re-read the selection from the editor's
			// SelectionManager.
			if (partRef.getPart(false) == activeEditor) updateEditor(activeEditor, null);
		}
	};

	private ISelectionListener selectionListener = new ISelectionListener()
	{
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection)
		{
			// Selections from other parts, including this view, never change the active editor.
			if (!(part instanceof Editor)) return;

			updateEditor((Editor) part, selection);
		}
	};

	/**
	 * Signals if this view is in the process of disposing itself.
	 */
	protected boolean disposing = false;

	/**
	 * ThreadLocal editor for recursive update in {@link #updateEditor(Editor, ISelection)}.
	 */
	protected final ThreadLocal<IWorkbenchPart> updatingEditor = new ThreadLocal<IWorkbenchPart>();

	/**
	 * ThreadLocal selection for recursive update in {@link #updateEditor(Editor, ISelection)}.
	 */
	protected final ThreadLocal<ISelection> updatingSelection = new ThreadLocal<ISelection>();

	protected AbstractTemplateEditorView()
	{
	}

	/**
	 * Called by {@link #updateEditor(Editor, ISelection)} methods whenever something could have changed related to an
	 * editor. The subclass has one time to update itself if selection or editor changed.
	 */
	protected abstract void editorUpdated(Editor oldEditor, Editor newEditor, ISelection selection);

	protected Editor getActiveEditor()
	{
		return activeEditor;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		// Both listeners are removed again in dispose.
		getSite().getPage().addPartListener(partListener);

		getSite().getPage().addSelectionListener(selectionListener);

		// This picks up an editor that was already active before the view opened, without waiting
		// for a selection event.
		if (getSite().getPage().getActiveEditor() instanceof Editor)
		{
			updateEditor((Editor) getSite().getPage().getActiveEditor(), null);
		}
	}

	/**
	 * Sets the active editor and notifies the subclass. A nested call on the same thread with the
	 * same editor and an equal non-null selection returns at once. A null selection never takes
	 * this shortcut.
	 */
	private void updateEditor(Editor newActiveEditor, ISelection newSelection)
	{
		// Prevent recursive update
		if (newActiveEditor == updatingEditor.get()
				&& newSelection != null
				&& newSelection.equals(updatingSelection.get()))
			return;

		// The finally blocks clear both thread-locals, so the guard covers only this call and its
		// nested calls.
		updatingEditor.set(newActiveEditor);
		try
		{
			updatingSelection.set(newSelection);
			try
			{
				if (newActiveEditor != null && newSelection == null)
				{
					newSelection = newActiveEditor.getSelectionManager().getSelection();
				}

				// active editor didn't change
				if (newActiveEditor == activeEditor)
				{
					editorUpdated(activeEditor, activeEditor, newSelection);
				}
				else
				{
					Editor previousEditor = activeEditor;
					activeEditor = newActiveEditor;

					if (activeEditor == null)
					{
						getSite().setSelectionProvider(null);
					}
					else
					{
						// The view's site republishes the active editor's SelectionManager as its
						// own selection provider.
						getSite().setSelectionProvider(activeEditor.getSelectionManager());
					}

					editorUpdated(previousEditor, activeEditor, newSelection);
				}
			}
			finally
			{
				updatingSelection.remove();
			}

		}
		finally
		{
			updatingEditor.remove();
		}
	}

	@Override
	public void dispose()
	{
		// Set before the final update, so editorUpdated can tell disposal from a normal editor
		// switch.
		disposing = true;

		getSite().getPage().removePartListener(partListener);
		getSite().getPage().removeSelectionListener(selectionListener);

		// Sends the subclass one last editorUpdated with a null editor, so it can let go of the
		// previous editor.
		updateEditor(null, null);

		super.dispose();
	}

	@Override
	public String getContributorId()
	{
		// Tabbed property sections are looked up under this contributor id.
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter)
	{

		// Each request creates a new tabbed page with this view as its contributor.
		if (adapter == IPropertySheetPage.class) return new TabbedPropertySheetPage(this);

		return super.getAdapter(adapter);

	}

}
