package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.ui.processediting.Activator;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * This class is responsible for persisting the {@link FileInstanceInput}.
 * <p>
 * The class needs a default constructor with no arguments and needs to be publicly available.
 */
public class FileInstanceInputFactory implements IElementFactory
{
    /**
     * Returned by FileInstanceInput.getFactoryId, so stored state is routed back to this factory.
     */
    public static final String ID = Activator.getDefault().getPluginID() + ".FileInstanceInputFactory";
    
    public static final String TAG_PATH = "path";
    
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        // A missing path or a deleted file yields null, and nothing is restored.
        String fileName = memento.getString(TAG_PATH);
        if (fileName == null)
        {
            return null;
        }
        File file = new File(fileName);
        return file.exists() ? new FileInstanceInput(file) : null;
    }
    
    public static void saveState(IMemento memento, FileInstanceInput input)
    {
        File file = input.getFile();
        // Stores the absolute path so restoring does not depend on the working directory.
        memento.putString(TAG_PATH, file.getAbsolutePath());
    }
}
