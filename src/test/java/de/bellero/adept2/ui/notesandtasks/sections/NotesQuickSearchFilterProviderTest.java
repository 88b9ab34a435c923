/*
 * Tests two behaviours of NotesAndTasksUIComponent: the quick search filter built from a search
 * string, and the editing support, which must leave a task alone when a cell is confirmed with its
 * current value. The first test needs no widgets, because the filter is asked directly with null
 * viewer and parent. The second test puts proxy-backed activators into AbstractActivator's static
 * instances map and builds the component on a real shell. Afterwards it disposes the widgets and
 * restores the map, so later tests see the earlier registrations.
 */
package de.bellero.adept2.ui.notesandtasks.sections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.NoteTask;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.TaskState;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.ui.notesandtasks.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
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
		NoteTask note = ModelViewer.createNew(NoteTask.class);
		note.setTitle("Review CONTRACT");
		note.setDescription("Ask Legal first");

		// The three matching searches are lower case against an upper-case title word, a word
		// found only in the description, and mixed case. Each search uses a fresh provider, so no
		// state carries between them.
		ViewerFilter byTitle = new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("contract", null);
		assertTrue(byTitle.select(null, null, note));
		assertTrue(new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("legal", null).select(null, null, note));
		assertTrue(new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("Contract", null).select(null, null, note));
		ViewerFilter other = new NotesAndTasksUIComponent.NotesQuickSearchFilterProvider().getFilter("invoice", null);
		// "invoice" is in neither the title nor the description, so the note is filtered out.
		assertFalse(other.select(null, null, note));
		// rows that are no notes (the groups) stay
		assertTrue(other.select(null, null, "Tasks"));
	}

	/** Confirming a task's state or effort cell unchanged neither stamps the task nor commits it. */
	@Test
	void unchangedStateOrEffortIsNoChange() throws Exception
	{
		// This agent carries an English locale, and the proxy service below returns it as the
		// active agent.
		RichAgent agent = new RichAgent(1, "jdoe", 2, "clerk", null, null, null, Locale.ENGLISH, null);
		// The proxy answers getActiveAgent with the agent and every other call with null. A method
		// with a primitive return type would therefore throw NullPointerException on unboxing.
		Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ADEPT2ClientService.class },
				(proxy, method, args) -> method.getName().equals("getActiveAgent") ? agent : null);
		// The static instances map is the registry the activators are looked up from. The test
		// swaps entries in place and keeps the old ones to put back.
		Field field = AbstractActivator.class.getDeclaredField("instances");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Object, Object> activators = (Map<Object, Object>) field.get(null);
		// Either value is null when no activator of that class was registered before.
		Object oldBase = activators.get(de.bellero.adept2.Activator.class), oldNotes = activators.get(Activator.class);
		AbstractActivator base = new de.bellero.adept2.Activator(), notes = new Activator();
		// The same proxy goes into both the "as" and "service" fields of each activator, so
		// whichever field the component reads yields the agent.
		for (String name : new String[] { "as", "service" })
		{
			Field f = AbstractActivator.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(base, service);
			f.set(notes, service);
		}
		activators.put(de.bellero.adept2.Activator.class, base);
		activators.put(Activator.class, notes);
		// Display.getDefault creates a display on its first call; the finally block disposes it.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try
		{
			// A one-element array, so the anonymous listener can count commits.
			int[] commits = { 0 };
			NotesAndTasksUIComponent component = new NotesAndTasksUIComponent(shell, SWT.NONE, true, new NotesAndTaskChangeListener()
			{
				@Override
				public boolean isReadOnly()
				{
					return false;
				}

				@Override
				public void commitChanges()
				{
					commits[0]++;
				}
			});
			NoteTask task = ModelViewer.createNew(NoteTask.class);
			// A state and complexity away from the defaults, and a modification time of 1000, so
			// any stamp or reset would show in the asserts.
			task.setState(TaskState.values()[TaskState.values().length - 1]);
			task.setComplexity(90500);
			task.setModificationTime(1000);
			for (String property : new String[] { NotesAndTasksUIComponent.PROP_STATE, NotesAndTasksUIComponent.PROP_COMPLEXITY })
			{
				// NoteAndTaskEditingSupport is an inner class, so it is created through the
				// component instance.
				NotesAndTasksUIComponent.NoteAndTaskEditingSupport editing = component.new NoteAndTaskEditingSupport(property, null, Locale.ENGLISH);
				// Writes back exactly what getValue reads, which is what confirming an unedited
				// cell does.
				editing.setValue(task, editing.getValue(task));
			}
			// No commit, a modification time still at 1000 and a complexity still at 90500 show
			// that both properties were taken as unchanged.
			assertEquals(0, commits[0]);
			assertEquals(1000, task.getModificationTime());
			assertEquals(90500, task.getComplexity());
		}
		finally
		{
			// Runs even when an assertion failed: the shell goes before its display, then both
			// registry entries are put back.
			shell.dispose();
			display.dispose();
			restore(activators, de.bellero.adept2.Activator.class, oldBase);
			restore(activators, Activator.class, oldNotes);
		}
	}

	/**
	 * Puts back the earlier registry entry, or removes the key when there was none, so null is
	 * never stored as an activator.
	 */
	private static void restore(Map<Object, Object> activators, Object key, Object old)
	{
		if (old == null)
			activators.remove(key);
		else
			activators.put(key, old);
	}
}
