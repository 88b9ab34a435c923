/*
 * Collects a name for a new operation of a given parent ECD in a single-page JFace wizard and
 * creates it through the activity model factory on finish. The inner GeneralPage loads the names
 * of the development operations already listed for that ECD on the branch. Uniqueness is therefore
 * only checked within that ECD. Each edit and each button-state query re-runs the name rules: not
 * a duplicate, not empty and free of disallowed characters. getOperation returns the result after
 * performFinish has run.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.util.Collection;
import java.util.HashSet;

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
 * Wizard to create a new operation.
 * 
 */
public class OperationWizard extends Wizard {

    /**
     * Null until performFinish builds it.
     */
    Operation                   operation = null;

    /**
     * Its name scopes the duplicate lookup, and the ECD itself is the first argument handed to the
     * factory.
     */
    final ExecutableComponentDescription parentECD;

    protected final SessionToken        session;

    protected final long                branch;

    final ActivityModelFactory          amf;

    protected final ActivityRepository  ar;

    /**
     * Set in addPages; canFinish and performFinish dereference it, so addPages must run first.
     */
    GeneralPage                         generalPage;

    private final FormToolkit           toolkit;

    /**
     * Creates a new wizard
     * 
     * @param session
     *            connection to the backend
     * @param parentECD
     *            the parent ECD
     * @param branch
     *            the branch to work on
     * @param amf
     *            the activity model factory to use
     * @param ar
     *            the activity repository to operate with
     * @param toolkit
     *            the used toolkit
     */
    public OperationWizard(SessionToken session, ExecutableComponentDescription parentECD,
            long branch, ActivityModelFactory amf, ActivityRepository ar,
            FormToolkit toolkit)
    {
        this.parentECD = parentECD;
        this.session = session;
        this.branch = branch;
        this.amf = amf;
        this.ar = ar;
        this.generalPage = null;
        this.toolkit = toolkit;
    }

    /**
     * @return The created operation
     */
    public Operation getOperation() {
        return operation;
    }

    @Override
    public void addPages() {
        generalPage = new GeneralPage();
        addPage(generalPage);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        // Matches the area around the page container to the form-styled page background.
        final Color bgColor = toolkit.getColors().getBackground();
        pageContainer.getParent().setBackground(bgColor);

        setWindowTitle("Create new Operation");
    }

    @Override
    public boolean performFinish() {
        // Builds the operation with the entered name, IN_DEVELOPMENT state,
        // ParameterChangePolicy.FIXED and both boolean flags false. All other arguments are an
        // empty string, zero or null.
        operation = amf.createOperation(parentECD,
                generalPage.txtName.getText(), "", null, 0,
                State.IN_DEVELOPMENT, null, null, null,
                null, null, null, false, false, null, null, null, null, null,
                ParameterChangePolicy.FIXED, null, null, null, "", null, null);
        return true;
    }

    @Override
    public boolean canFinish() {
        // canFlipToNextPage only runs checkValid, so Finish is enabled exactly while the name is
        // valid.
        return generalPage.canFlipToNextPage();
    }

    /**
     * Provides a wizard page for the general information.
     */
    class GeneralPage extends WizardPage implements ModifyListener {

        /**
         * The editor for the name.
         */
        Text                txtName;

        /**
         * Names of parentECD's existing operations on this branch; filled in createControl and
         * required by checkValid.
         */
        private Collection<String> presentOperationNames;

        /**
         * Creates a new GeneralPage.
         */
        protected GeneralPage() {
            super("general");
            setTitle("General Information");
            setDescription("Enter the name for the operation.");
        }

        @Override
        public boolean canFlipToNextPage() {
            return checkValid();
        }

        @Override
        public boolean isPageComplete() {
            // Requires both the base completeness flag and a valid name; checkValid also refreshes
            // the error message.
            if (super.isPageComplete() && checkValid()) {
                return true;
            }
            return false;
        }

        @Override
        public void createControl(Composite parent) {
            // get present operations of the parent ECD
            Collection<OperationReference> opRefs;
            // Looks operations up by the parent ECD's name, so the wizard only rejects names
            // already used within this ECD, not names used under other ECDs.
            opRefs = ar.getOperationManager().getDevelopmentOperationReferencesOfECD(
                    session, parentECD.getName(), branch);

            // A HashSet makes the per-keystroke lookup cheap and drops repeated names.
            presentOperationNames = new HashSet<String>();
            for (OperationReference opRef : opRefs) {
                presentOperationNames.add(opRef.getName());
            }

            toolkit.adapt(parent);
            Composite container = toolkit.createComposite(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);

            Label label = toolkit.createLabel(container, "Name");
            label.setLayoutData(GridDataFactory.lt());
            txtName = toolkit.createText(container, "New Operation", SWT.SINGLE);
            txtName.setLayoutData(GridDataFactory.gt());
            txtName.addModifyListener(this);
            // Validates the default "New Operation" up front, so a clash shows an error
            // immediately.
            checkValid();

            toolkit.paintBordersFor(container);
            setControl(container);
            // Selecting the focused default text lets the first keystroke replace it.
            txtName.setFocus();
            txtName.selectAll();
        }

        /**
         * Updates the available buttons.
         */
        protected void updateButtons() {
            // The container re-queries canFinish and the page state, both of which call
            // checkValid.
            getWizard().getContainer().updateButtons();
        }

        /**
         * Checks if everything is valid and correctly filled.
         * 
         * @return Hopefully true.
         */
        protected boolean checkValid() {
            // Only the first failing rule's message is shown, in this order: existing name, empty
            // text, disallowed characters. Example: an existing name that also holds a disallowed
            // character reports only the duplicate. Matching is exact and case-sensitive.
            boolean valid = true;

            if (presentOperationNames.contains(txtName.getText())) {
                setErrorMessage("An Operation with the given name already exists!");
                valid = false;
            } else if (txtName.getText().length() == 0) {
                setErrorMessage("Please enter a name for the new Operation");
                valid = false;
            } else {
                // Stops at the first hit in array order, so of several disallowed characters in a
                // name, the one listed earlier in the constant is reported.
                for (char disallowedChar : ActivityConstants.DISALLOWED_NAME_CHARACTERS) {
                    if (txtName.getText().indexOf(disallowedChar) != -1) {
                        setErrorMessage(String.format(
                                "Character '%s' not allowed in name.",
                                disallowedChar));
                        valid = false;
                        break;
                    }
                }
            }

            // Clears a stale error only after every rule passes.
            if (valid) {
                setErrorMessage(null);
            }
            return valid;
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // The button refresh already runs checkValid via canFinish; the explicit call keeps
            // the message current regardless.
            updateButtons();
            checkValid();
        }
    }
}
