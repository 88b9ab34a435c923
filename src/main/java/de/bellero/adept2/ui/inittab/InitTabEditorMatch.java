package de.bellero.adept2.ui.inittab;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;

/**
 * Class to match an {@link InitTabEditor} for a given {@link IEditorInput}.
 */
public class InitTabEditorMatch implements IEditorMatchingStrategy {

	/**
	 * Match if passed {@link IEditorInput} is an instance of
	 * {@link InitTabEditorInput}.
	 */
	@Override
	public boolean matches( IEditorReference editorRef, IEditorInput input )
	{
		// Any init tab input matches, so reopening activates the existing editor instead of a
		// second one.
		return input instanceof InitTabEditorInput;
	}

}
