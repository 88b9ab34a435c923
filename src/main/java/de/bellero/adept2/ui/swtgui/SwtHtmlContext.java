/*
 * Presents an HTML context's served page in an SWT browser inside the parent SWT context's
 * composite. setInitialContent runs on the executor thread: it lets the superclass take the
 * content, reads the resulting URL, then schedules browser creation on the display thread. If the
 * browser cannot be created, an error dialog is shown and the error is rethrown on the display
 * thread. close makes sure a final response exists, closes the superclass with the session, and
 * always runs the registered cleanup.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.ui.htmlgui.AbstractHTMLContext;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SwtHtmlContext
extends AbstractHTMLContext {

    /**
     * Held in a Mutable so the cleanup task registered in the constructor can take the holder
     * itself rather than the context directly.
     */
    protected final Mutable<SWTContext> parentSwtContext;
    protected final ClientService clientService;

    private final SessionToken session;

    /**
     * Empty until the display-thread runnable in setInitialContent has created the browser.
     */
    protected final Mutable<Browser> browser;

    protected final Cleanup<RuntimeException> contextCleanup;

    public SwtHtmlContext(
            final Thread thread,
            final SWTContext parentSwtContext,
            final HTTPService httpService,
            final ClientService clientService,
            final String instanceID,
            final SessionToken sessionToken)
    {
        super(thread, httpService, instanceID);

        this.parentSwtContext = new MutableObject<>(parentSwtContext);
        this.clientService = clientService;
        this.browser = new MutableObject<>();

        // The cleanup is registered for this context, and its task is given the parent-context
        // holder under the name used in its logs.
        this.contextCleanup = Cleanup.register(this);
        this.contextCleanup.addTask(new CleanupTask.MutableCloseTask("SwtUrlParentContextClosing", this.logger, this.parentSwtContext));

        this.session = sessionToken;
    }

    /**
     * @see de.bellero.adept2.ui.htmlgui.AbstractHTMLContext#close()
     */
    @Override
    public void close()
    {
        // Double-checked: the outer test skips locking once a final response exists, and the test
        // repeated under the replies lock avoids overwriting a response set by another thread in
        // between.
        if (this.finalResponse == null) {
            synchronized (this.replies) {
                if (this.finalResponse == null) {
                    setFinalResponse(DEFAULT_FINAL_RESPONSE, false);
                }
            }
        }
        try {
            super.close(this.session);
        }
        finally {
            // Runs in finally so the cleanup tasks still run when super.close throws.
            this.contextCleanup.clean();
        }
    }

    /**
     * @see de.bellero.adept2.ui.htmlgui.AbstractHTMLContext#setInitialContent(java.lang.String)
     */
    @Override
    public void setInitialContent(final String html)
    {
        // Verifies the calling thread before any state or widget access is prepared.
        checkForValidExecutorThread();

        final Composite parentComposite = this.parentSwtContext.getValue().getParentComposite();
        super.setInitialContent(html);
        // The URL is read only after the superclass has taken the content, and it is captured,
        // like the composite, in a final local for the runnable.
        final String initialURL = getURL().toExternalForm();
        // asyncExec returns at once; the browser is created later on the display thread, where SWT
        // widgets must be made.
        parentComposite.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // FillLayout makes the single browser child fill the whole composite.
                    parentComposite.setLayout(new FillLayout());
                    Browser b = new SelectedBrowser(parentComposite).getBrowser();
                    SwtHtmlContext.this.browser.setValue(b);
                    b.setUrl(initialURL);
                    parentComposite.layout();
                }
                catch (SWTError swte) {
                    String compName = "SwtHtmlContext";
                    // The Text widget is built only to compose the message; it is read and then
                    // disposed in finally so it never stays in the composite.
                    Text text = SelectedBrowser.handleBrowserCreationProblem(compName, swte, parentComposite, null);
                    String msg;
                    try {
                        msg = text.getText();
                    }
                    finally {
                        text.dispose();
                    }
                    WhiteErrorDialogue.openError(parentComposite.getShell(),
                            String.format("Creating Browser for %1$s failed", compName),
                            msg,
                            swte);
                    // After the dialog closes, the error is rethrown from the runnable on the
                    // display thread.
                    throw swte;
                }
            }
        });
    }

}
