package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.ui.processediting.Activator;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Takes care of saving / restoring file template inputs.
 * 
 */
public class FileTemplateInputFactory implements IElementFactory {

	/** ID. */
	public static final String ID = Activator.getDefault().getPluginID() + "." + FileTemplateInputFactory.class.getSimpleName();

	/** Path tag. */
	public static final String TAG_PATH = "path";

	@Override
	public IAdaptable createElement(IMemento memento) {
		String fileName = memento.getString(TAG_PATH);
		// Returning null tells the workbench the element cannot be restored; this happens for a
		// memento without a path and for a file that no longer exists.
		if (fileName == null) {
			return null;
		}

		File file = new File(fileName);
		if (file.exists()) {
			return new FileTemplateInput(file);
		} else {
			return null;
		}
	}

	/**
	 * Saves state of template input.
	 * 
	 * @param memento
	 *            memento
	 * @param input
	 *            input to save
	 */
	public static void saveState(IMemento memento, FileTemplateInput input) {
		File file = input.getFile();
		if (file != null) {
			// The absolute path is stored so restoring does not depend on the working directory.
			memento.putString(TAG_PATH, file.getAbsolutePath());
		}
	}

}
