/*
 * Shows the key-value pairs of a user attribute container in a section on a wizard page, editable
 * or read-only, and copies the edits back into the container when the wizard asks for the next
 * page. createControl builds the section from the container's current attributes and marks the
 * page initialized. getNextPage then writes every added or changed entry into the container and
 * removes keys no longer present in the section. Until the controls exist, getNextPage leaves the
 * container untouched.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.UserAttributeSection;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Provides a wizard page for a parameters user attributes.
 */
class UserAttributePage extends WizardPage {
    /**
     * The section showing the user attributes.
     */
    UserAttributeSection uaSection;

    /**
     * The user attribute container to edit.
     */
    UserAttributeContainer uac;

    /**
     * Handed to the section, which decides from it whether entries can be changed.
     */
    private final boolean  readOnly;

    private final FormToolkit  toolkit;

    /**
     * Set only at the end of createControl, once uaSection exists; getNextPage reads the section
     * only when this is true.
     */
    private boolean            initialized;

    /**
     * Creates a new page
     * 
     * @param uac
     *            the user attribute container to work on
     * @param readOnly
     *            whether this is a read-only page
     * @param toolkit
     *            the used toolkit
     */
    public UserAttributePage(UserAttributeContainer uac, boolean readOnly,
            FormToolkit toolkit)
    {
        super("userattributes");
        setTitle("User Attributes");
        setDescription("Edit the user defined attributes for this parameter.");

        this.uac = uac;
        this.readOnly = readOnly;
        this.toolkit = toolkit;
        initialized = false;
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = toolkit.createComposite(parent);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        // Create the section
        uaSection = new UserAttributeSection(container, 64,
                "User attributes", "Specify the user attributes here",
                uac.getUserAttributes(), readOnly, toolkit);
        uaSection.setLayoutData(GridDataFactory.gg());

        toolkit.paintBordersFor(container);
        setControl(container);

        initialized = true;
    }

    @Override
    public IWizardPage getNextPage() {
        // Repeated calls are harmless: once the container matches the section, a further pass
        // changes nothing.
        if (initialized) {
            // Synchronize the user attributes
            for (Map.Entry<String, String> guiEntry : uaSection.getUserAttributes()
                    .entrySet())
            {
                // Writes only keys that are new or whose value differs. Example: container {a=1,
                // b=2} and section {a=1, b=3, c=4} set b to 3, add c=4 and leave a alone.
                if (!uac.getUserAttributes().containsKey(
                        guiEntry.getKey())
                        || !uac.getUserAttributes().get(
                                guiEntry.getKey()).equals(guiEntry.getValue()))
                {
                    uac.setUserAttributeValue(guiEntry.getKey(),
                            guiEntry.getValue());
                }
            }

            // Remove non-existing entries
            Map<String, String> attributesCopy = new HashMap<String, String>(uac.getUserAttributes());
            for (Map.Entry<String, String> paramEntry : attributesCopy.entrySet()) {
                // Continuing the example, a container key d that the section no longer holds is
                // removed here.
                if (!uaSection.getUserAttributes().containsKey(paramEntry.getKey())) {
                    uac.removeUserAttributeValue(paramEntry.getKey());
                }
            }
        }

        return super.getNextPage();
    }
}
