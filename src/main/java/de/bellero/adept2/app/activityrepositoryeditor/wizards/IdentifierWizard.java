/*
 * Collects a name for a new identifier in a single-page JFace wizard and creates it through the
 * activity model factory on finish, with a fresh random UUID and the IN_DEVELOPMENT state. The
 * inner GeneralPage loads the names of the branch's development identifiers when its controls are
 * built. It checks the name field against them on every edit and every button-state query. Only
 * two rules apply: the name must be non-empty and not already used. getIdentifier returns the
 * result once performFinish has run.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.UUIDTools;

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
 * Wizard to create a new Identifier.
 * 
 */
public class IdentifierWizard extends Wizard {

    /**
     * Null until performFinish builds it.
     */
    Identifier                 identifier = null;

    protected final SessionToken       session;

    protected final long               branch;

    final ActivityModelFactory         amf;

    protected final ActivityRepository ar;

    /**
     * Set in addPages; performFinish and canFinish read its text field and validity, so addPages
     * must run before either.
     */
    GeneralPage                        generalPage;

    private final FormToolkit          toolkit;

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
    public IdentifierWizard(SessionToken session, long branch, ActivityModelFactory amf,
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
     * @return The created identifier.
     */
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public void addPages() {
        generalPage = new GeneralPage();
        addPage(generalPage);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        // Gives the area around the page the toolkit background so it matches the form-styled
        // page.
        final Color bgColor = toolkit.getColors().getBackground();
        pageContainer.getParent().setBackground(bgColor);

        setWindowTitle("Create new Identifier");
    }

    @Override
    public boolean performFinish() {
        // A new random UUID is drawn on each finish. The name comes from the page, and the
        // remaining arguments are an empty string, zero and two nulls.
        identifier = amf.createIdentifier(UUIDTools.createRandomUUID(),
                generalPage.txtName.getText(), "", 0,
                State.IN_DEVELOPMENT, null, null);
        return true;
    }

    @Override
    public boolean canFinish() {
        // canFlipToNextPage just runs checkValid, so Finish follows the validity of the current
        // name.
        return generalPage.canFlipToNextPage();
    }

    /**
     * Provides a wizard page for the general identifier tab.
     */
    class GeneralPage extends WizardPage implements ModifyListener {

        /**
         * The editor for the name.
         */
        Text                txtName;

        /**
         * Names of the branch's existing development identifiers; filled in createControl and
         * required by checkValid.
         */
        private Collection<String> presentIdentifierNames;

        /**
         * Creates a new GeneralPage.
         */
        protected GeneralPage() {
            super("general");
            setTitle("General Information");
            setDescription("Enter the name for the identifier.");
        }

        @Override
        public boolean canFlipToNextPage() {
            return checkValid();
        }

        @Override
        public boolean isPageComplete() {
            // Both the base completeness flag and the name check must hold; checkValid also
            // updates the shown error.
            if (super.isPageComplete() && checkValid()) {
                return true;
            }
            return false;
        }

        @Override
        public void createControl(Composite parent) {
            // get present identifiers
            Collection<Identifier> ids = ar.getIdentifierManager()
                    .getDevelopmentIdentifiers(session,
                            branch);

            // Repeated names collapse to one entry, and each keystroke's lookup stays cheap.
            presentIdentifierNames = new HashSet<String>();
            for (Identifier id : ids) {
                presentIdentifierNames.add(id.getName());
            }

            toolkit.adapt(parent);
            Composite container = toolkit.createComposite(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);

            Label label = toolkit.createLabel(container, "Name");
            label.setLayoutData(GridDataFactory.lt());
            txtName = toolkit.createText(container, "new identifier", SWT.SINGLE);
            txtName.setLayoutData(GridDataFactory.gt());
            txtName.addModifyListener(this);
            // Validates the default "new identifier" so a clash with an existing identifier shows
            // an error at once.
            checkValid();

            toolkit.paintBordersFor(container);
            setControl(container);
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
            // The duplicate test comes first, and matching is exact and case-sensitive, so "Order"
            // and "order" count as different names. Only duplicates and empty text are rejected;
            // any characters are accepted.
            boolean valid = true;

            if (presentIdentifierNames.contains(txtName.getText())) {
                setErrorMessage("An Identifier with the given name already exists!");
                valid = false;
            } else if (txtName.getText().length() == 0) {
                setErrorMessage("Please enter a name for the new Identifer");
                valid = false;
            } else {
                // Clearing the message on success removes an error left over from an earlier
                // keystroke.
                setErrorMessage(null);
            }
            return valid;
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // The button refresh already re-runs checkValid through canFinish; the explicit call
            // keeps the message in step as well.
            updateButtons();
            checkValid();
        }
    }
}
