/*
 * Lists the notes and tasks of the active editor's template in a read-only table and lets a
 * selected row drive the editor's selection. editorUpdated moves the table input and an update
 * manager listener from the old template to the new one. Any change reported for that template
 * refreshes the table. Nothing is edited here, so commitChanges does nothing.
 */
package de.bellero.adept2.ui.notesandtasks.views;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.notesandtasks.sections.NotesAndTaskChangeListener;
import de.bellero.adept2.ui.notesandtasks.sections.NotesAndTasksUIComponent;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TasksView extends AbstractTemplateEditorView implements NotesAndTaskChangeListener,
	ChangeListener {

    private NotesAndTasksUIComponent table;
    /**
     * Template currently shown and listened to, or null when no editor is active.
     */
    private Template input;

    private final UpdateManager updateManager = Activator.getDefault().getFullService()
	    .getUpdateManager();

    @Override
    public void createPartControl(Composite parent) {
	table = new NotesAndTasksUIComponent(parent, SWT.NONE, true, this);
	table.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {

	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		if (!(event.getSelection() instanceof IStructuredSelection)) {
		    return;
		}
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		Object element = selection.getFirstElement();
		// Only nodes and data elements are forwarded. The element is looked up in the graphical
		// viewer's edit part registry, and the part found is reported to the editor's selection
		// manager as a click.
		if (element instanceof Node || element instanceof DataElement) {
		    IProcessEditPart part = (IProcessEditPart) TasksView.this.getActiveEditor()
			    .getGraphicalViewer().getEditPartRegistry().get(element);
		    TasksView.this.getActiveEditor().getSelectionManager()
			    .editPartClicked(part, false);
		}

	    }
	});
	super.createPartControl(parent);
    }

    @Override
    public void setFocus() {
	table.setFocus();
    }

    @Override
    protected void editorUpdated(Editor previousEditor, Editor activeEditor, ISelection selection) {
	// The same editor with the same template needs no reload; any other change removes the old
	// listener and input before setting the new ones.
	if (activeEditor != null && previousEditor == activeEditor
		&& activeEditor.getTemplate() == this.input) {
	    return;
	}
	if (this.input != null) {
	    updateManager.removeListener(this.input, this);
	    this.input = null;
	    // The table is not cleared while the view is being disposed.
	    if (!disposing) {
		table.setInput(null);
	    }
	}
	if (activeEditor != null) {
	    this.input = activeEditor.getTemplate();
	    updateManager.addListener(this.input, this);
	    table.setInput(this.input);
	}
    }

    @Override
    public void commitChanges() {

    }

    @Override
    public boolean isReadOnly() {
	return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
	// Any change refreshes the whole viewer, labels included.
	table.getColumnViewer().refresh(true);

    }
}
