/*
 * Shows HTML content in an SWT Browser placed in the composite of a parent SWT context, and
 * inherits reply and final-response handling from AbstractHTMLContext. setInitialContent must run
 * on the executor thread. It passes the HTML to the superclass, reads the resulting URL, and
 * schedules the browser creation on the display thread, so the browser field stays null until that
 * runnable runs. close deregisters this session's reply handler and records a default final
 * response if none exists yet. It then closes the browser synchronously on the display thread and
 * closes the parent context.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.ui.htmlgui.AbstractHTMLContext;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An HTML context showing its content in an SWT browser on the parent SWT context.
 */
// essentially a SwtUrlContext appearing directly on a swt context 
public class SwtHtmlContext extends AbstractHTMLContext
{
    protected final SWTContext parentSwtContext;
    
    private final HTTPService httpService;
    protected final ClientService clientService;
    private final String sessionId;
    
    protected Browser browser;
    
    public SwtHtmlContext(Thread executor, SWTContext parentContext, HTTPService httpService, ClientService clientService, String sessionId)
    {
        super(executor);
        this.parentSwtContext = parentContext;
        
        this.httpService = httpService;
        this.clientService = clientService;
        this.sessionId = sessionId;
    }

    @Override
    public void close()
    {
        httpService.deregisterReplyHandler(clientService.getSessionToken(), sessionId);
        
        // The unlocked check skips the lock once a response exists. The second check runs while
        // holding the replies lock, so the default is only set if the response is still absent at
        // that point.
        if(finalResponse == null)
        {
            synchronized(replies)
            {
                if(finalResponse == null)
                    setFinalResponse(DEFAULT_FINAL_RESPONSE, false);
            }
        }
        
        // Null if close runs before the asynchronous creation in setInitialContent has executed.
        // syncExec blocks until the browser has closed on the display thread.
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

    @Override
    public void setInitialContent(String html)
    {
        checkForValidExecutorThread();
     
        final Composite parentComposite = parentSwtContext.getParentComposite();

        super.setInitialContent(html);
        // The URL exists only after super.setInitialContent has run. It is read here on the
        // executor thread and captured as a final string for the display-thread runnable.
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
}
