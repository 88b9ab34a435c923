/*
 * Displays a fixed base URL in an SWT Browser that fills the composite of a parent SWT context.
 * The constructor schedules the browser creation asynchronously on the display thread, so browser
 * stays null until that runnable runs. close closes the browser synchronously if it exists and
 * then closes the parent context.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.ui.htmlgui.URLContext;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link URLContext} showing its URL in an SWT browser on the parent SWT context.
 */
public class SwtUrlContext implements URLContext
{
    protected final URL baseUrl;
    protected final SWTContext parentSwtContext;
    
    protected Browser browser;
    
    public SwtUrlContext(URL baseURL, SWTContext parentSWTContext)
    {
        this.baseUrl = baseURL;
        this.parentSwtContext = parentSWTContext;
        
        // Runs from the constructor, so a subclass override of createBrowser or getURL executes
        // before the subclass's own fields are initialised.
        createBrowser();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Still null if close runs before the runnable queued by createBrowser has executed.
        if(browser != null)
        {
            // Close the browser element
            browser.getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    browser.close();
                }
            });
        }
        
        // forward close to parent context
        parentSwtContext.close();
    }
    
    protected void createBrowser()
    {
        final Composite parentComposite = parentSwtContext.getParentComposite();
        // Resolved on the calling thread, then captured as a final string for the display-thread
        // runnable.
        final String initialURL = getURL().toExternalForm();
        
        parentComposite.getDisplay().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                parentComposite.setLayout(new FillLayout());
                
                browser = new Browser(parentComposite, SWT.NONE);
                browser.setUrl(initialURL);
                
                parentComposite.layout();
            }
        });
    }
    
    @Override
    public URL getURL()
    {
        return baseUrl;
    }
}
