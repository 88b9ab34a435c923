/*
 * Hosts instance-search editors as pages of one multi-page editor and keeps that editor registered
 * with the workbench for its whole lifetime. init stores a workbench listener that dispose must
 * remove again. createPages builds the first two pages, and addInstanceSearch can append further
 * InstanceSearchEditor pages later. The save contract always reports the editor as dirty and
 * answers the close prompt without showing any dialog.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.util.ArgChecks;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Folder for representing instance searches in Eclipse workbench.
 */
public class InstanceSearchFolder extends MultiPageEditorPart implements ISaveablePart2 {

    public static final String ID = InstanceSearchFolder.class.getName();

    /**
     * Set in init and cleared in dispose, so it is non-null exactly while the listener is
     * registered.
     */
    private IWorkbenchListener iwl;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);

        iwl = new IWorkbenchListener() {

            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                // Returning true lets the workbench go on with shutdown; this editor never vetoes
                // it.
                return true;
            }

            @Override
            public void postShutdown(IWorkbench workbench) {
            }
        };

        site.getWorkbenchWindow().getWorkbench().addWorkbenchListener(iwl);

    }

    @Override
    public void dispose() {
        // The null check and the reset below make a second dispose call skip the removal instead
        // of removing the listener twice.
        if (iwl != null) {
            // Removed before super.dispose so the site is still reachable, and so the workbench
            // keeps no reference to a disposed editor.
            getSite().getWorkbenchWindow().getWorkbench().removeWorkbenchListener(iwl);
            iwl = null;
        }
        super.dispose();
    }

    @Override
    protected void createPages() {
        Button b = new Button(getContainer(), SWT.NONE);
        b.setText("text");
        // addPage returns the new page's index, which setPageText needs to label that tab.
        int i = addPage(b);

        setPageText(i, "blub");

        IEditorPart ip = new InstanceSearchEditor();

        try {
            // The nested editor gets an anonymous input whose members all return null or false;
            // exists() returning false keeps it out of the workbench's recently-used list.
            i = addPage(ip, new IEditorInput() {

                @Override
                public Object getAdapter(Class adapter) {
                    return null;
                }

                @Override
                public boolean exists() {
                    return false;
                }

                @Override
                public ImageDescriptor getImageDescriptor() {
                    return null;
                }

                @Override
                public String getName() {
                    return null;
                }

                @Override
                public IPersistableElement getPersistable() {
                    return null;
                }

                @Override
                public String getToolTipText() {
                    return null;
                }
            });
            setPageText(i, "bla");

        } catch (PartInitException e) {
            // If the nested editor fails to initialise, the page is not added and the folder keeps
            // only its first page.
            e.printStackTrace();
        }

    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        System.out.println("Saving...");
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    public int promptToSaveOnClose() {
        // 0 is ISaveablePart2.YES, so closing proceeds straight to doSave without asking the user.
        return 0;
    }

    public void addInstanceSearch(InstanceSearchInput isi) {
        ArgChecks.notNull(isi, "input");
        IEditorPart ip = new InstanceSearchEditor();
        try {
            // The page gets no tab text, and an init failure only prints the stack trace and
            // leaves the folder unchanged.
            addPage(ip, isi);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }
}
