/*
 * Collects a name for a new executable component description in a single-page JFace wizard and
 * builds it through the activity model factory when the user finishes. The inner GeneralPage loads
 * the names of the branch's existing development ECDs from the repository when its controls are
 * created. It then re-validates the name field on each edit and whenever the container asks about
 * button states. Validation rejects duplicates, empty text, two reserved names and any character
 * from the shared disallowed set. performFinish reads the page's text field, so the page controls
 * must exist first; the result is then read with getExecutableComponentDescription.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.util.ArrayList;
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
 * Wizard to create a new executable component description.
 * 
 */
public class ExecutableComponentDescriptionWizard extends Wizard {

    /**
     * Stays null until performFinish runs; it is only ever set there.
     */
    ExecutableComponentDescription      ecd = null;

    /**
     * Together with branch, passed to the ECD manager when the page lists the existing development
     * ECD names.
     */
    protected final SessionToken        session;

    protected final long                branch;

    final ActivityModelFactory          amf;

    protected final ActivityRepository  ar;

    /**
     * Created in addPages; canFinish and performFinish dereference it, so both rely on addPages
     * having run first.
     */
    GeneralPage                         generalPage;

    /**
     * Supplies the background colour and creates and adapts the page widgets so they share the
     * form look.
     */
    private final FormToolkit           toolkit;

    /**
     * Creates a new wizard
     * 
     * @param session
     *            connection to the backend
     * @param branch
     *            the branch to work on
     * @param amf
     *            the activity model factory to use
     * @param ar
     *            the activity repository to operate with
     * @param toolkit
     *            the used toolkit
     */
    public ExecutableComponentDescriptionWizard(SessionToken session, long branch, ActivityModelFactory amf,
            ActivityRepository ar, FormToolkit toolkit)
    {
        this.session = session;
        this.branch = branch;
        this.amf = amf;
        this.ar = ar;
        this.generalPage = null;
        this.toolkit = toolkit;
    }

    /**
     * @return The created ECD
     */
    public ExecutableComponentDescription getExecutableComponentDescription() {
        return ecd;
    }

    @Override
    public void addPages() {
        generalPage = new GeneralPage();
        addPage(generalPage);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        // Paints the dialog area around the page container in the toolkit background so it matches
        // the form-styled page.
        final Color bgColor = toolkit.getColors().getBackground();
        pageContainer.getParent().setBackground(bgColor);

        setWindowTitle("Create new Executable Component Description");
    }

    @Override
    public boolean performFinish() {
        // default execution control properties
        ExecutionControlProperties ecp = new ExecutionControlProperties(false,
                false, false);

        // Uses the entered name and fixed defaults: IN_PRODUCTION state, a non-shared class
        // loader, an empty list, the context string "NullContext" and execution control properties
        // with all three flags false. Every other argument is an empty string, zero or null.
        // Returning true lets the dialog close.
        ecd = amf.createExecutableComponentDescription(generalPage.txtName
                .getText(), "", 0, State.IN_PRODUCTION, "",
                new ArrayList<>(), ClassLoaderUsage.NON_SHARED,
                null, "NullContext",
                ecp, null, "",
                null, null, null, null);
        return true;
    }

    @Override
    public boolean canFinish() {
        // canFlipToNextPage only runs checkValid, so Finish is enabled exactly while the current
        // name is valid.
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
         * Names of the branch's development ECDs, filled once in createControl; checkValid reads
         * it, so it must be filled before any validation runs.
         */
        private Collection<String> presentECNames;

        /**
         * Creates a new GeneralPage.
         */
        protected GeneralPage() {
            super("general");
            setTitle("General Information");
            setDescription("Enter the name for the executable component description.");
        }

        @Override
        public boolean canFlipToNextPage() {
            return checkValid();
        }

        @Override
        public boolean isPageComplete() {
            // Both the base completeness flag and a valid name are required; checkValid also
            // refreshes the error message as a side effect.
            if (super.isPageComplete() && checkValid()) {
                return true;
            }
            return false;
        }

        @Override
        public void createControl(Composite parent) {
            // get present ECs
            Collection<ECDReference> ecdRefs;
            // Fetched once when the controls are created, so ECDs added elsewhere while the wizard
            // is open are not seen by the duplicate check.
            ecdRefs = ar.getECDManager().getDevelopmentECDReferences(session, branch);

            // A HashSet keeps the per-keystroke lookup cheap, and repeated names collapse to one
            // entry.
            presentECNames = new HashSet<String>();
            for (ECDReference ecdRef : ecdRefs) {
                presentECNames.add(ecdRef.getName());
            }

            toolkit.adapt(parent);
            Composite container = toolkit.createComposite(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);

            Label label = toolkit.createLabel(container, "Name");
            label.setLayoutData(GridDataFactory.lt());
            txtName = toolkit.createText(container, "New ECD", SWT.SINGLE);
            txtName.setLayoutData(GridDataFactory.gt());
            txtName.addModifyListener(this);
            // Validates the default text "New ECD" up front, so an error shows at once if that
            // name is already taken.
            checkValid();

            toolkit.paintBordersFor(container);
            setControl(container);
            // Focusing and selecting the default text lets the first keystroke replace it.
            txtName.setFocus();
            txtName.selectAll();
        }

        /**
         * Updates the available buttons.
         */
        protected void updateButtons() {
            // The container re-queries canFinish and the page state, which both end in checkValid.
            getWizard().getContainer().updateButtons();
        }

        /**
         * Checks if everything is valid and correctly filled.
         * 
         * @return Hopefully true.
         */
        protected boolean checkValid() {
            // Checks run in a fixed order and only the first failure's message is shown: existing
            // name, empty text, reserved name, then disallowed characters. Example: if an ECD
            // named "TEST" already exists, the duplicate message appears rather than the reserved
            // one. Matching is exact and case-sensitive, so "test" passes the reserved check.
            boolean valid = true;

            if (presentECNames.contains(txtName.getText())) {
                setErrorMessage("An ECD with the given name already exists!");
                valid = false;
            } else if (txtName.getText().length() == 0) {
                setErrorMessage("Please enter a name for the new ECD");
                valid = false;
            } else if (txtName.getText().equals("TEST")
                    || txtName.getText().equals("TestExecEnv"))
            {
                setErrorMessage("This name is reserved.");
                valid = false;
            } else {
                // Stops at the first match in array order. Example: if the name holds two
                // disallowed characters, the one listed earlier in the constant is reported, even
                // if the other comes first in the text.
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

            // Clears an earlier error only when every check passes, so correcting the name removes
            // the stale message.
            if (valid) {
                setErrorMessage(null);
            }
            return valid;
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // updateButtons already triggers checkValid through canFinish; the second call keeps
            // the message current either way.
            updateButtons();
            checkValid();
        }
    }
}
