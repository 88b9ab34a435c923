package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard to create a new user attribute.
 * 
 */
public class UserAttributeWizard extends Wizard {

    /**
     * The key
     */
    String       key = "";

    /**
     * The value
     */
    String       value = "";

    /**
     * True only for the single-argument constructor. It selects the window title and is passed to
     * RepositoryEditor.setChangeable for the key field.
     */
    final boolean isNew;

    GeneralPage  generalPage;

    private final FormToolkit  toolkit;

    /**
     * Creates a new wizard to insert a new user attribute.
     * 
     * @param toolkit
     *            the toolkit to use
     */
    public UserAttributeWizard(FormToolkit toolkit) {
        // The key stays "", so Finish is disabled until a key is typed.
        isNew = true;
        this.toolkit = toolkit;
    }

    /**
     * Creates a new wizard to edit the given user attribute.
     * 
     * @param key
     *            the key to display
     * @param value
     *            the value to display
     * @param toolkit
     *            the toolkit to use
     */
    public UserAttributeWizard(String key, String value, FormToolkit toolkit) {
        this.key = key;
        this.value = value;
        isNew = false;
        this.toolkit = toolkit;
    }

    /**
     * @return The key.
     */
    public String getKey() {
        // key and value are updated on every keystroke, so these return the typed text even if the
        // wizard was cancelled; the caller must check the dialog result.
        return key;
    }

    /**
     * @return The value.
     */
    public String getValue() {
        return value;
    }

    @Override
    public void addPages() {
        generalPage = new GeneralPage();
        addPage(generalPage);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        final Color bgColor = toolkit.getColors().getBackground();
        pageContainer.getParent().setBackground(bgColor);

        String title = "User Attribute wizard - ";
        if (isNew) {
            title += "new entry";
        } else {
            title += "edit entry";
        }
        setWindowTitle(title);
    }

    /**
     * Returns true with no other work, because modifyText has already stored key and value in the
     * fields.
     */
    @Override
    public boolean performFinish() {
        return true;
    }

    /**
     * Provides a wizard page for the general information.
     */
    class GeneralPage extends WizardPage implements ModifyListener {

        /**
         * The editor for the key.
         */
        Text                txtKey;

        /**
         * The editor for the value.
         */
        Text                txtValue;

        /**
         * Creates a new GeneralPage.
         */
        protected GeneralPage() {
            super("general");
            setTitle("General Information");
            setDescription("Enter the key and the value for the user attribute.");
        }

        /**
         * Overridden so the result depends on validation alone; the inherited version would also
         * require a following page.
         */
        @Override
        public boolean canFlipToNextPage() {
            return checkValid();
        }

        @Override
        public boolean isPageComplete() {
            if (super.isPageComplete() && checkValid()) {
                return true;
            }
            return false;
        }

        @Override
        public void createControl(Composite parent) {

            toolkit.adapt(parent);
            Composite container = toolkit.createComposite(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);

            Label label = toolkit.createLabel(container, "Key");
            label.setLayoutData(GridDataFactory.lt());
            txtKey = toolkit.createText(container, "", SWT.SINGLE);
            txtKey.setLayoutData(GridDataFactory.gt());
            txtKey.addModifyListener(this);
            RepositoryEditor.setChangeable(txtKey, isNew);
            label = toolkit.createLabel(container, "Value");
            label.setLayoutData(GridDataFactory.lt());
            txtValue = toolkit.createText(container, "", SWT.SINGLE);
            txtValue.setLayoutData(GridDataFactory.gt());
            txtValue.addModifyListener(this);
            if (isNew) {
                RepositoryEditor.setChangeable(txtValue, isNew);
            }

            toolkit.paintBordersFor(container);

            // Runs after both listeners are attached. Any Modify event from setText only writes
            // the same values back into key and value.
            showData();

            setControl(container);
        }

        /**
         * Initialize the data to show on this page.
         */
        protected void showData() {
            txtKey.setText(key);
            txtValue.setText(value);
            updateButtons();
        }

        /**
         * Updates the available buttons.
         */
        protected void updateButtons() {
            getWizard().getContainer().updateButtons();
        }

        /**
         * Checks if everything is valid and correctly filled.
         * 
         * @return Hopefully true.
         */
        protected boolean checkValid() {
            // Checks the field, not the widget, and only requires a non-empty key. The value may
            // be empty, and a key of spaces passes.
            if (key.length() > 0) {
                return true;
            } else {
                return false;
            }

        }

        @Override
        public void modifyText(ModifyEvent e) {
            // Each widget updates only its own field. This page never sets an error message.
            if (e.widget == txtKey) {
                key = txtKey.getText();
            } else if (e.widget == txtValue) {
                value = txtValue.getText();
            }
            updateButtons();
        }
    }
}
