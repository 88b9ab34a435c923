/*
 * Shows a fixed URL in an SWT browser placed in the parent SWT context's composite. The
 * constructor stores the URL before calling createBrowser, which reads it through getURL and then
 * schedules browser creation on the display thread. If creation fails there, an error dialog opens
 * and the error is rethrown. close runs a cleanup that was registered with the parent context as
 * its task.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.ui.htmlgui.URLContext;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.Cleanup;

import java.net.URL;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SwtUrlContext
implements URLContext {

    protected final URL baseUrl;
    protected final SWTContext parentSwtContext;

    private Mutable<Browser> browser;
    protected final Cleanup<RuntimeException> cleanup;

    public SwtUrlContext(URL baseURL, SWTContext parentSWTContext)
    {
        this.baseUrl = baseURL;
        this.parentSwtContext = parentSWTContext;

        // Must come after baseUrl is assigned, because createBrowser reads the URL through getURL.
        this.browser = new MutableObject<>(createBrowser(parentSWTContext));

        // addTask returns the Cleanup itself, so registration and adding the parent context fit in
        // one assignment.
        this.cleanup = Cleanup.register(this).addTask(parentSWTContext);
    }

    protected Browser createBrowser(SWTContext parent)
    {
        // A one-element array lets the anonymous runnable write its result, since captured locals
        // must be effectively final.
        final Browser[] ret = new Browser[1];
        final Composite parentComposite = parent.getParentComposite();
        final String initialURL = getURL().toExternalForm();
        // The runnable runs on the composite's display thread, where SWT requires widgets to be
        // created.
        parentComposite.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run()
            {
                try {
                    parentComposite.setLayout(new FillLayout());
                    ret[0] = new SelectedBrowser(parentComposite).getBrowser();
                    ret[0].setUrl(initialURL);
                    parentComposite.layout();
                }
                catch (SWTError swte) {
                    String compName = "SwtUrlContext";
                    // A null toolkit makes a plain Text, used only to build the message and
                    // disposed in finally right after it is read.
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
                    throw swte;
                }
            }
        });
        return ret[0];
    }

    /**
     * @see de.bellero.adept2.ui.htmlgui.URLContext#close()
     */
    @Override
    public void close()
    {
        // Runs the cleanup tasks added in the constructor.
        this.cleanup.clean();
    }

    /**
     * @see de.bellero.adept2.ui.htmlgui.URLContext#getURL()
     */
    @Override
    public URL getURL()
    {
        return this.baseUrl;
    }

}
