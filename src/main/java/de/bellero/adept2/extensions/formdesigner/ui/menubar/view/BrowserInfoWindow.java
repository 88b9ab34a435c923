/*
 * Shows a modal dialog with the client browser's name, version, operating system and raw browser
 * string. The constructor builds an info icon and label above an Ok button that closes the window.
 * Each time the window is attached, attach() calls updateBrowserInformation to compute the label
 * text. That method needs the owning application's context, so the text can only be filled once
 * the window belongs to an application.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

import com.vaadin.service.ApplicationContext;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.terminal.gwt.server.AbstractWebApplicationContext;
import com.vaadin.terminal.gwt.server.WebBrowser;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class BrowserInfoWindow extends Window {

    private static final long serialVersionUID = 1L;
    /**
     * Created empty and filled on every attach, so the text matches the browser at the time the
     * window is shown.
     */
    private Label infoLabel = new Label();

    public BrowserInfoWindow() {
        super("Browser Information");
        this.setModal(true);
        this.setWidth(50, UNITS_PERCENTAGE);
        this.setHeight(20, UNITS_PERCENTAGE);
        this.center();

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        rootLayout.setSizeFull();

        // Embed image with info icon
		Resource resource = new ThemeResource("img/info.png");
		Embedded embedded = new Embedded(null, resource);

        HorizontalLayout infoLayout = new HorizontalLayout();
        infoLayout.setHeight("-1");
        infoLayout.setWidth(100, UNITS_PERCENTAGE);
        infoLayout.setSpacing(true);
        infoLayout.addComponent(embedded);
        infoLayout.addComponent(infoLabel);

        // Expand ratio 1 gives the label all horizontal space the icon leaves over.
        infoLayout.setExpandRatio(infoLabel, 1);

        Button buttonOk = new Button("Ok");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the window.
        buttonOk.addListener((Button.ClickListener & Serializable) event -> BrowserInfoWindow.this.close());

        HorizontalLayout actionBarLayout = new HorizontalLayout();
        actionBarLayout.setSizeUndefined();
        actionBarLayout.setSpacing(true);
        actionBarLayout.addComponent(buttonOk);

        rootLayout.addComponent(infoLayout);
		rootLayout.addComponent(actionBarLayout);

		rootLayout.setExpandRatio(infoLayout, 1);

		setContent(rootLayout);
    }

    @Override
    public void attach() {
        // super.attach() runs first so that getApplication() returns the owning application before
        // the label is filled.
        super.attach();
        updateBrowserInformation();
    }

    private void updateBrowserInformation() {
        ApplicationContext context = this.getApplication().getContext();
        // Only a web application context exposes a WebBrowser; any other context type gets the
        // fallback message.
        if (context instanceof AbstractWebApplicationContext) {
            WebBrowser browser = ((AbstractWebApplicationContext) context).getBrowser();

            StringBuilder sb = new StringBuilder();

            if (browser.isChrome()) {
                sb.append("Google Chrome ");
            } else if (browser.isFirefox()) {
                sb.append("Mozilla Firefox ");
            } else if (browser.isIE()) {
                sb.append("Internet Explorer ");
            } else if (browser.isOpera()) {
                sb.append("Opera ");
            } else if (browser.isSafari()) {
                sb.append("Safari ");
            }

            // The version is appended even when no browser check matched. For example, Firefox 3.6
            // on Linux yields "Mozilla Firefox 3.6 running on Linux [...]", while an unrecognised
            // browser at version 10.2 yields just "10.2 [...]".
            sb.append(browser.getBrowserMajorVersion()).append(".");
            sb.append(browser.getBrowserMinorVersion()).append(" ");

            if (browser.isLinux()) {
                sb.append("running on Linux ");
            } else if (browser.isMacOSX()) {
                sb.append("running on MacOSX ");
            } else if (browser.isWindows()) {
                sb.append("running on Windows ");
            }

            // The raw browser application string always closes the text, so unrecognised browsers
            // and systems still show something identifiable.
            sb.append("[").append(browser.getBrowserApplication()).append("]");

            infoLabel.setValue(sb.toString());
        } else {
            infoLabel.setValue("No browser information available!");
        }
    }
}
