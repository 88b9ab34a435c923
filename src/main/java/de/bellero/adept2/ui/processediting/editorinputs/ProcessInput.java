/*
 * Default IEditorInput base: inputs report as non-existing, not persistable and not savable, with
 * no adapters and a no-op dispose. Subclasses override whatever they support.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public abstract class ProcessInput implements IEditorInput {

    @Override
    public boolean exists() {
        return false;
    }

    public boolean isSaveAllowed() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void dispose() throws Exception {}

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

}
