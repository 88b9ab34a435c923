package de.bellero.adept2.ui.processvisualisation.views;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheet;

/**
 * This view is able to display the properties of the current selection - just
 * like the existing Properties-View, which it extends.
 */
public class PropertySheetView extends PropertySheet {

	public PropertySheetView() {
		super();
	}

	/**
	 * Shares the ID of the workbench's standard Properties view.
	 */
	public static final String ID = "org.eclipse.ui.views.PropertySheet";

	// remember the last selection and the part it came from, so it can be
	// shown again when the selection changes in a part that is neither an
	// editor nor backed by a SelectionManager
	ISelection lastSelection = null;
	IWorkbenchPart lastPart = null;
	static IWorkbenchPart currentPart = null;
	protected UpdateManager updateManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.PageBookView#selectionChanged(org.eclipse.ui.IWorkbenchPart
	 * , org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// ignore events coming from this view itself and null selections
		if (part != this && selection != null) {
			// editors and parts using a SelectionManager provide the new
			// selection; all other parts restore the last one
			if (part instanceof IEditorPart
					|| (part.getSite().getSelectionProvider() instanceof SelectionManager)) {
				Object selectionElement = null;
				if (selection instanceof IStructuredSelection) {
					// Only the first element decides whether properties are shown. Further
					// elements are passed on with the selection but are not checked.
					selectionElement = ((IStructuredSelection) selection).getFirstElement();
				}

				// Stored before the check so that the else branch can overwrite it with the empty
				// selection.
				lastSelection = selection;
				lastPart = part;
				// Only a first element that adapts to IPropertySource passes the real selection
				// on. Any other selection, including an empty one, clears the sheet.
				if (selectionElement != null && (selectionElement instanceof IAdaptable)
						&& ((IAdaptable) selectionElement)
								.getAdapter(IPropertySource.class) != null) {
					super.selectionChanged(part, selection);
				} else {
					// Remembering the empty selection means a later restore also shows an empty
					// sheet, not the rejected selection.
					lastSelection = emptySelection;
					super.selectionChanged(part, emptySelection);
				}
			} else {
				// restore last selection
				if (getSite().getPage().getActiveEditor() != null) {
					// Restores only while an editor is active. lastPart and lastSelection are null
					// before any accepted selection and after that part was closed.
					super.selectionChanged(lastPart, lastSelection);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.PageBookView#partClosed(org.eclipse.ui.IWorkbenchPart
	 * )
	 */
	@Override
	public void partClosed(IWorkbenchPart part) {
		// Forgets the remembered selection so it is not restored for a part that is gone.
		if (part.equals(lastPart)) {
			lastPart = null;
			lastSelection = null;
		}
		super.partClosed(part);
	}

	/**
	 * Shared constant with size 0 and no first element. It is used both to clear the sheet and as
	 * the remembered selection.
	 */
	public static final IStructuredSelection emptySelection = new IStructuredSelection() {
		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Object getFirstElement() {
			return null;
		}

		@Override
		public Iterator<?> iterator() {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Object[] toArray() {
			return new Object[0];
		}

		@Override
		public List<?> toList() {
			return new ArrayList<Object>();
		}
	};

	/**
	 * Get the Selection-Manager, that was maybe already set in the page-Book
	 * view The selection-Manager will only be referenced in the active process
	 * visualiser
	 * 
	 * @return the selectionManager, that was maybe already set in the page-Book
	 *         view
	 */
	protected SelectionManager getSelectionManager() {
		// Only a ProcessVisualiser as active editor supplies a manager. Any other editor, or none,
		// gives null.
		if (getSite().getPage().getActiveEditor() instanceof ProcessVisualiser) {
			ProcessVisualiser procVis = (ProcessVisualiser) getSite().getPage().getActiveEditor();
			if (procVis.getSelectionManager() != null)
				return procVis.getSelectionManager();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.PageBookView#partOpened(org.eclipse.ui.IWorkbenchPart
	 * )
	 */
	@Override
	public void partOpened(IWorkbenchPart part) {
		super.partOpened(part);
		// needed if we already have a selection and open the Properties-View,
		// the Properties-View will contain the correct selected item
		// else if selection-Manager is not null, use it instead
		if (part == this) {
			// Without an active editor there is nothing to show. With one, the manager's current
			// selection is replayed, passing the editor so the IEditorPart branch accepts it.
			IEditorPart editor = this.getSite().getPage().getActiveEditor();
			if (editor == null) {
				return;
			}
			if (this.getSelectionManager() != null) {
				ISelection selection = getSelectionManager().getSelection();
				this.selectionChanged(editor, selection);
			}
		}
	}
}
