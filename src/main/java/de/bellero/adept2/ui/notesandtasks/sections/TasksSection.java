/*
 * Supplies the task-specific parts to AbstractNotesAndTasksSection: the form title, reading and
 * writing the tasks array of NotesAndTasksData, a NotesAndTasksUIComponent in task mode with all
 * columns, and the add and delete images.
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
 * Manages tasks for instances, templates, nodes or data elements.
 * 
 */
public class TasksSection extends AbstractNotesAndTasksSection {

	@Override
	protected String getFormText() {
		return "Tasks";
	}
	
	@Override
	protected List<NoteTask> getNoteList(NotesAndTasksData natd) {
		NoteTask[] notes = natd.getTasks();
		// The tasks are copied into a growable ArrayList so the section can add and remove
		// entries.
		return new ArrayList<NoteTask>(Arrays.asList(notes));
	}

	@Override
	protected void setNoteList(NotesAndTasksData natd) {
		// The section's noteList replaces the stored tasks array as a whole.
		natd.setTasks(noteList.toArray(new NoteTask[noteList.size()]));
	}

	@Override
	protected NotesAndTasksUIComponent getUIComponent() {
		// true selects task mode, and every registered column is kept.
		return new NotesAndTasksUIComponent(form.getBody(), SWT.NONE, true, this);
	}
	
	@Override
	protected ImageDescriptor getAddImage() {
		return Images.getDescriptor("/images/task_add.gif");
	}
	
	@Override
	protected ImageDescriptor getDeleteImage() {
		return Images.getDescriptor("NotesTasks_TaskDel");
	}
}
