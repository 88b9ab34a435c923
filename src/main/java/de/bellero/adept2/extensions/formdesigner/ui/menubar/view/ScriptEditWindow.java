/*
 * Lets the user edit the "inner" property of a JavaScript and a VBScript property set in a modal
 * window with one tab per language. The constructor lays out an info hint, the tab sheet and
 * Ok/Cancel buttons, then copies both current values into the text areas. Ok writes back only the
 * values that changed and fires a change notification for each. If anything changed, it marks the
 * form designer dirty, then closes. Cancel closes without touching the properties.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

import com.vaadin.Application;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.properties.JavaScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.VBScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;

public class ScriptEditWindow extends Window {

    /**
     * Shown above the tabs; nothing here checks the quotes, and the text is saved exactly as
     * typed.
     */
    private static final String INFO_MESSAGE = "Please make sure to use single quotes in the script values below. "
            + "If you absolutely have to use double qutoes, make sure they are escaped.";
    private VerticalLayout rootLayout = new VerticalLayout();
    private HorizontalLayout actionBarLayout = new HorizontalLayout();
    private Button buttonCancel = new Button("Cancel");
    private Button buttonOk = new Button("Ok");
    private TabSheet tabSheet = new TabSheet();
    private VerticalLayout javaScriptLayout = new VerticalLayout();
    private TextArea javaScriptTextArea = new TextArea();
    private VerticalLayout vbScriptLayout = new VerticalLayout();
    private TextArea vbScriptTextArea = new TextArea();

    public ScriptEditWindow(final JavaScriptProperties javaScript, final VBScriptProperties vbScript) {
        super("Script-Editor");
        this.setModal(true);
        this.setWidth(50, UNITS_PERCENTAGE);
        this.setHeight(75, UNITS_PERCENTAGE);
        this.center();

        buildContent();
        setContent(rootLayout);

        // Both property sets must hold an "inner" property. It is read here to seed the editors
        // and read again when Ok is pressed.
        javaScriptTextArea.setValue(javaScript.getProperty("inner").getValue());
        vbScriptTextArea.setValue(vbScript.getProperty("inner").getValue());

        buttonOk.addListener(new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Collects whether either script changed, so the designer is flagged at most once
                // per Ok.
                boolean dirty = false;
                WorksheetProperty property = javaScript.getProperty("inner");
                String oldValue = property.getStringValue();
                String value = (String) javaScriptTextArea.getValue();

                // oldValue must not be null, since equals is called on it. Unchanged text leaves
                // the property and its listeners alone: pressing Ok without edits fires no
                // notifications and sets no dirty flag.
                if (!oldValue.equals(value)) {
                    property.setValue(value);
                    // Listeners are told after the new value is stored, receiving the owning
                    // property set, the key and both values.
                    property.notifyListeners(javaScript, "inner", oldValue, value);
                    dirty = true;
                }

                property = vbScript.getProperty("inner");
                oldValue = property.getStringValue();
                value = (String) vbScriptTextArea.getValue();

                if (!oldValue.equals(value)) {
                    property.setValue(value);
                    property.notifyListeners(vbScript, "inner", oldValue, value);
                    dirty = true;
                }

                if (dirty) {
                    // If the window is already detached, getApplication() is null; the new values
                    // stay stored but the designer is not marked dirty. The cast assumes the
                    // running application is a FormDesignerApplication.
                    Application application = getApplication();
                    if (application != null) {
                        ((FormDesignerApplication) application).getFormDesignerControl().setDirty((FormDesignerApplication) application, true);
                    }
                }

                // Closes whether or not anything changed.
                ScriptEditWindow.this.close();
            }
        });

        buttonCancel.addListener(new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
                ScriptEditWindow.this.close();
            }
        });
    }

    /**
     * Stacks the info row, tab sheet and action bar. Each text area fills its tab, and the tab
     * sheet's expand ratio of 1 later gives it all height left by the other two rows.
     */
    private void buildContent() {
        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        rootLayout.setSizeFull();

        tabSheet.setSizeFull();

        javaScriptLayout.setSizeFull();
        javaScriptTextArea.setSizeFull();
        javaScriptLayout.addComponent(javaScriptTextArea);

        vbScriptLayout.setSizeFull();
        vbScriptTextArea.setSizeFull();
        vbScriptLayout.addComponent(vbScriptTextArea);

        tabSheet.addTab(javaScriptLayout, "JavaScript", null);
        tabSheet.addTab(vbScriptLayout, "VBScript", null);

        actionBarLayout.setSizeUndefined();
        actionBarLayout.setSpacing(true);
        actionBarLayout.addComponent(buttonOk);
        actionBarLayout.addComponent(buttonCancel);

        // Embed image with info icon
        Resource resource = new ThemeResource("img/info.png");
        Embedded embedded = new Embedded(null, resource);

        Label infoLabel = new Label(INFO_MESSAGE);

        HorizontalLayout infoLayout = new HorizontalLayout();
        infoLayout.setHeight("-1");
        infoLayout.setWidth(100, UNITS_PERCENTAGE);
        infoLayout.setSpacing(true);
        infoLayout.addComponent(embedded);
        infoLayout.addComponent(infoLabel);

        // The label takes all width the icon leaves, so the long hint gets the most room.
        infoLayout.setExpandRatio(infoLabel, 1);

        rootLayout.addComponent(infoLayout);
        rootLayout.addComponent(tabSheet);
        rootLayout.addComponent(actionBarLayout);

        rootLayout.setExpandRatio(tabSheet, 1);
    }
}
