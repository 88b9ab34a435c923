package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StackTraceTools;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SelectedBrowser {

    protected final Browser browser;

    protected final boolean fixEdge;

    public SelectedBrowser(final Composite parent) throws SWTError
    {
        this(parent, SWT.NONE);
    }


    public SelectedBrowser(final Composite parent, final int style) throws SWTError
    {
        // Remembers the last child index before creation, or -1 with no children. With 3 children
        // it is 2, so a new browser would be index 3.
        Control[] listChildren = parent.getChildren();
        int lastInd = listChildren.length - 1;

        try {
            this.browser = new Browser(parent, selectBrowser(style));
        }
        catch (SWTError ex) {
            // If construction fails, any Browser child created past lastInd is disposed, so no
            // half-built browser remains in the parent.
            for (Control child : ArrayTools.after(parent.getChildren(), lastInd))
                if (child instanceof Browser)
                    child.dispose();
            throw ex;
        }

        // browser functions are deferred to the display thread for Edge and non-synchronous GTK browsers
        this.fixEdge = "edge".equals(this.browser.getBrowserType()) || (runsOnGtk() && System.getProperty("org.eclipse.swt.browser.Synchronous") == null);
    }

    /**
     * Passes the style through unchanged.
     */
    protected static int selectBrowser(final int style)
    {
        return style;
    }

    public Browser getBrowser()
    {
        return this.browser;
    }

    public BrowserFunction createBrowserFunction(final String name, final Consumer<Object[]> function)
    {
        return new BrowserFunction(this.browser, name) {

            @Override
            public Object function(Object[] arguments)
            {
                // When fixEdge is set, the callback runs later on the display thread instead of
                // inside the browser's call. The script always receives null, deferred or not.
                Display d = SelectedBrowser.this.browser.getDisplay();
                if (SelectedBrowser.this.fixEdge)
                    d.asyncExec(() -> function.accept(arguments));
                else
                    function.accept(arguments);
                return null;
            }
        };
    }

    /**
     * The arguments from the script are ignored.
     */
    public BrowserFunction createBrowserFunction(final String name, final Runnable function)
    {
        return createBrowserFunction(name, o -> function.run());
    }

    /**
     * @return<br>
     *         <code>true</code>, iff. the embedded browser runs on GTK<br>
     *         <code>false</code> otherwise
     */
    public boolean runsOnGtk()
    {
        return "gtk".equals(SWT.getPlatform());
    }

    /** Handles an error which occurred while creating the embedded browser.
     *
     * @param compName
     *          the component that should be opened.
     * @param throwable
     *          the error thrown while creating the browser.
     * @param parent
     *          the parent composite to show the error message.
     * @param formToolkit
     *          the form toolkit for the user interface.
     * @return
     *          a {@link Text} component containing some information what
     *          happened and what can be done about it.
     */
    public static Text handleBrowserCreationProblem(final String compName, final Throwable throwable, final Composite parent,
            final FormToolkit formToolkit)
    {
        // The returned Text stays in parent and the caller owns it. A null throwable fails at
        // getMessage().
        Text ret;
        if (formToolkit == null)
            ret = new Text(parent, SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        else
            ret = formToolkit.createText(parent, "", SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

        ret.setText("Failed to create the embedded browser to show the ");

        ret.append(compName);
        ret.append(".\n\n");

        if (throwable.getMessage() != null && throwable.getMessage().contains("WebView2")) {
            ret.append("Please install the WebView2 Runtime from this URL: ");
            String url = "https://developer.microsoft.com/microsoft-edge/webview2/";
            int urlStartLocation = ret.getCharCount();
            ret.append(url);
            ret.append(" .");
            // Selects the URL so it can be copied straight away.
            ret.setSelection(urlStartLocation, urlStartLocation + url.length());
        }
        else {
            ret.append(StackTraceTools.stackTraceToString(throwable));
            // Puts the caret at the start so the view opens at the top of the text.
            ret.setSelection(0);
        }
        return ret;
    }

}
