/*
 * Tests undo and redo on ModelVersionManager with commands that only add "undo x" or "redo x" to a
 * shared list, so the order of the calls can be compared with an expected list.
 */
package de.bellero.adept2.extensions.formdesigner.model.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Undo and redo of the form designer's recorded changes.
 */
class ModelVersionManagerTest
{
	/**
	 * The expected empty list also shows that insertDo records no call by itself; a redo only
	 * replays what an earlier undo took back.
	 */
	@Test
	void redoWithNothingUndoneReplaysNothing()
	{
		List<String> calls = new ArrayList<>();
		ModelVersionManager manager = new ModelVersionManager();
		manager.insertDo(command(calls, "a"));

		manager.makeRedo();

		assertEquals(List.of(), calls);
	}

	@Test
	void undoRevertsTheCommandsOfAGroupLastFirst()
	{
		List<String> calls = new ArrayList<>();
		ModelVersionManager manager = new ModelVersionManager();
		manager.insertDo(command(calls, "a"));
		// Adding to the current group puts b in the same group as a, so one makeUndo reverts both,
		// b before a.
		manager.getCurrentGroup().add(command(calls, "b"));

		manager.makeUndo();

		assertEquals(List.of("undo b", "undo a"), calls);
	}

	private static ModelVersionManager.UndoRedoCommand command(List<String> calls, String name)
	{
		return new ModelVersionManager.UndoRedoCommand()
		{
			@Override
			public void redo()
			{
				calls.add("redo " + name);
			}

			@Override
			public void undo()
			{
				calls.add("undo " + name);
			}
		};
	}
}
