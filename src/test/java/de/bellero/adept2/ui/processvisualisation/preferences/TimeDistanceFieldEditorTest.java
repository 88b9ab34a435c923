/*
 * Tests that TimeDistanceFieldEditor writes a time distance back to a PreferenceStore unchanged
 * after load and store. Each editor is built on a new shell with a non-zero default and is bound
 * to the test's store. The display is disposed once, after all the tests have run.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A time distance read from the preference store is written back unchanged: a millisecond part above 100 and a
 * finite value loaded after infinity. Needs a display (xvfb-run).
 */
class TimeDistanceFieldEditorTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	private static TimeDistanceFieldEditor editor(PreferenceStore store)
	{
		TimeDistanceFieldEditor editor = new TimeDistanceFieldEditor("lag", "Lag:", new Shell(Display.getDefault()),
				new DefaultTimeDistance(5, 0, 0, 0, 0));
		editor.setPreferenceStore(store);
		return editor;
	}

	@Test
	void aMillisecondPartAbove100IsStoredUnchanged()
	{
		PreferenceStore store = new PreferenceStore();
		// 2500 splits into 2000 and a millisecond part of 500, which must survive the round trip.
		store.setValue("lag", 2500L);
		TimeDistanceFieldEditor editor = editor(store);
		editor.load();
		editor.store();
		assertEquals(2500L, store.getLong("lag"));
	}

	@Test
	void aFiniteValueLoadedAfterInfinityIsStoredAsFinite()
	{
		PreferenceStore store = new PreferenceStore();
		// Loading Long.MAX_VALUE first puts the editor into its infinite state, and the second
		// load must leave that state.
		store.setValue("lag", Long.MAX_VALUE);
		TimeDistanceFieldEditor editor = editor(store);
		editor.load();
		store.setValue("lag", 3000L);
		editor.load();
		editor.store();
		assertEquals(3000L, store.getLong("lag"));
	}
}
