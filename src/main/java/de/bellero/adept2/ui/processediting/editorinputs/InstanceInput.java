/*
 * Base editor input for process instances. Subclasses provide load, which returns a Holder, and
 * this class exposes the loaded instance or its status through the Eclipse adapter mechanism. Save
 * and save-as return null unless a subclass allows them and overrides the matching method.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;

public abstract class InstanceInput extends ProcessInput {

    protected InstanceInput() {
        super();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        // Uses the editor registry's icon for the ".instance" file extension.
        return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(".instance");
    }

    public abstract Holder load() throws Exception;

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        Object ret = null;
        try {
            if (Instance.class.equals(adapter) || InstanceStatus.class.equals(adapter)) {
                // load runs on every adapter request for Instance or InstanceStatus. Nothing is
                // cached here, so any side effects of a subclass's load repeat on each request.
                Holder holder = load();
                if (Instance.class.equals(adapter)) {
                    ret = holder.instance;

                } else {
                    ret = holder.instanceStatus;
                }
            } else {
                ret = super.getAdapter(adapter);
            }

        } catch (Exception e) {
            // Any failure in load falls back to the parent adapter, which in ProcessInput returns
            // null.
            ret = super.getAdapter(adapter);
        }

        return ret;
    }

    public Holder doSave(Instance instance, IProgressMonitor monitor) throws Exception {
        // Reaching here with saving allowed means the subclass did not override this method, and
        // the AssertionError makes that visible.
        if (isSaveAllowed()) {
            throw new AssertionError("not implemented");
        }
        return null;
    }

    public InstanceInput doSaveAs(Instance instance, IProgressMonitor monitor) throws Exception {
        if (isSaveAsAllowed()) {
            throw new AssertionError("not implemented");
        }
        return null;
    }

    public static class Holder {

        /**
         * Never null; both constructors check it.
         */
        public final Instance instance;
        public final InstanceStatus instanceStatus;

        public final URI[] executionManagerUris;

        /**
         * Leaves status and execution manager URIs null, so an InstanceStatus adapter request
         * yields null.
         */
        public Holder(Instance instance) {
            ArgChecks.notNull(instance, "instance");

            this.instance = instance;
            this.instanceStatus = null;
            this.executionManagerUris = null;
        }

        public Holder(Instance instance, InstanceStatus instanceStatus, URI[] executionManagerUris) {
            ArgChecks.notNull(instance, "instance");

            this.instance = instance;
            this.instanceStatus = instanceStatus;
            this.executionManagerUris = executionManagerUris;
        }
    }

}
