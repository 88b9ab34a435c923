/*
 * Supplies an AWT Frame embedded in an SWT composite through the SWT_AWT bridge, for code running
 * on one fixed control thread. getParentFrame checks that the caller is that thread. On first use
 * it fetches the parent composite from the wrapped SWTContext and builds the frame on the display
 * thread; later calls return the same frame. close drops the composite and frame and runs the
 * registered cleanup while swtContext is still set.
 */
package de.bellero.adept2.ui.awtgui;

import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.swtgui.SWTContext;
import de.bellero.adept2.util.Cleanup;

import java.awt.Frame;
import java.lang.ref.WeakReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class SWTEmbeddedAWTContext implements AWTContext {

    protected SWTContext swtContext = null;
    protected Composite parentComposite = null;
    protected Frame parentFrame;

    /**
     * Held weakly. Once the thread is collected, get returns null and every getParentFrame call
     * fails the thread check.
     */
    protected WeakReference<Thread> controlThread;

    protected static final String CLEANUP_NAME = "AWTContextClosing";
    protected final Cleanup<RuntimeException> cleanup;

    public SWTEmbeddedAWTContext(Thread controlThread, SWTContext swtContext) {
        super();

        this.swtContext = swtContext;
        this.controlThread = new WeakReference<>(controlThread);

        // The SWT context is added as a cleanup task, so cleaning this context also covers it.
        cleanup = Cleanup.register(this, CLEANUP_NAME)
                // the SWT context is cleaned up together with this context
                .addTask(swtContext);
    }

    @Override
    public Frame getParentFrame() {
        checkForValidExecutorThread();

        if (parentFrame == null) {
            // do lazy initialisation
            if (parentComposite == null) {
                initParentComposite();
            }

            // syncExec runs the widget creation on the UI thread and blocks until it ends, so
            // parentFrame is set by the time it is returned.
            parentComposite.getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    // lay out the parent composite
                    Layout layout = new FillLayout();
                    parentComposite.setLayout(layout);
                    // SWT_AWT.new_Frame needs a composite with SWT.EMBEDDED. The FillLayout and
                    // the layout call make that composite fill the parent.
                    Composite embeddableComposite = new Composite(parentComposite, SWT.EMBEDDED);
                    parentFrame = SWT_AWT.new_Frame(embeddableComposite);
                    parentComposite.layout();
                }

            });

        }

        return parentFrame;

    }

    /**
     * Initialises the parent composite from the SWT context.
     */
    private void initParentComposite() {

        parentComposite = swtContext.getParentComposite();

    }

    @Override
    public void close() {

        // on exit release all resources
        parentComposite = null;
        parentFrame = null;

        if (swtContext != null) {
            try {
                // The finally clears swtContext even if cleaning throws, so a second close skips
                // the cleanup.
                cleanup.clean();
            } finally {
                swtContext = null;
            }
        }
    }

    /**
     * Checks if the current thread is the control thread given on construction.
     * 
     * @throws InvalidExecutorThreadException
     *             if the current thread is not the control thread
     */
    private void checkForValidExecutorThread() throws InvalidExecutorThreadException {
        if (!Thread.currentThread().equals(controlThread.get())) {
            throw new InvalidExecutorThreadException();
        }
    }

}
