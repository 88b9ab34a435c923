/*
 * Supplies the note-specific parts to AbstractNotesAndTasksSection: the form title, reading and
 * writing the notes array of NotesAndTasksData, a NotesAndTasksUIComponent in notes mode, and the
 * add and delete images.
 */
package de.bellero.adept2.ui.notesandtasks.sections;

import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.NoteTask;
import de.bellero.adept2.ui.notesandtasks.Images;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * Manages notes for instances, templates, nodes or data elements.
 * 
 */
public class NotesSection extends AbstractNotesAndTasksSection {

	@Override
	protected String getFormText() {
		return "Notes";
	}
	
	@Override
	protected List<NoteTask> getNoteList(NotesAndTasksData natd) {
		NoteTask[] notes = natd.getNotes();
		// The notes are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and the section must be able to add and remove notes.
		return new ArrayList<NoteTask>(Arrays.asList(notes));
	}

	@Override
	protected void setNoteList(NotesAndTasksData natd) {
		// The section's noteList replaces the stored notes array as a whole.
		natd.setNotes(noteList.toArray(new NoteTask[noteList.size()]));
	}

	@Override
	protected NotesAndTasksUIComponent getUIComponent() {
		// false selects notes mode; this section acts as the change listener.
		NotesAndTasksUIComponent natUI =  new NotesAndTasksUIComponent(
				form.getBody(), SWT.NONE, false, this);

		// The task-only columns are removed, leaving category, title and last modified.
		natUI.deregisterColumn(NotesAndTasksUIComponent.PROP_PRIORITY);
		natUI.deregisterColumn(NotesAndTasksUIComponent.PROP_BLOCKS_RELEASE);
		natUI.deregisterColumn(NotesAndTasksUIComponent.PROP_STATE);
		natUI.deregisterColumn(NotesAndTasksUIComponent.PROP_COMPLEXITY);
		return natUI;
	}
	
	@Override
	protected ImageDescriptor getAddImage() {
		return Images.getDescriptor("NotesTasks_NoteAdd");
	}
	
	@Override
	protected ImageDescriptor getDeleteImage() {
		return Images.getDescriptor("NotesTasks_Note");
	}
}
