package de.bellero.adept2.ui.notesandtasks.sections;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.NoteTask;
import de.bellero.adept2.model.common.viewer.ModelViewer;

import org.eclipse.jface.viewers.ViewerFilter;
import org.junit.jupiter.api.Test;

/**
 * The quick search of the notes and tasks list: a note is shown if its title or description holds the search text in
 * any case; the group rows are always shown.
 */
class NotesQuickSearchFilterProviderTest
{
	@Test
	void matchesTitleOrDescriptionAndKeepsGroups()
	{
		NoteTask note = (NoteTask) ModelViewer.createNew(NoteTask.class);
		note.setTitle("Review CONTRACT");
		note.setDescription("Ask Legal first");

		ViewerFilter byTitle = new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("contract", null);
		assertTrue(byTitle.select(null, null, note));
		assertTrue(new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("legal", null).select(null, null, note));
		assertTrue(new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("Contract", null).select(null, null, note));
		ViewerFilter other = new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("invoice", null);
		assertFalse(other.select(null, null, note));
		// rows that are no notes (the groups) stay
		assertTrue(other.select(null, null, "Tasks"));
	}
}
