package de.bellero.adept2.extensions.generatedforms2;

import de.bellero.adept2.extensions.generatedforms2.controller.DisplayRealm;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.SimpleSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.SWTFormToolkitForm;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTContext;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * (De-)serialising environment which handles display and storage automatically for a Eclipse
 * FormToolkit form.
 * <p>
 * Apart from displaying the required form for every present activity parameter and populating the
 * fields with the values from the parameters, it handles the signals from the runtime environment and
 * the user, and stores the values on closing.
 */
public class FormToolkitDataBindingEnvironment extends SWTDataBindingFormEnvironment {

    public FormToolkitDataBindingEnvironment(ActivityInstance activityInstance) {
        super(activityInstance);

    }

    /** {@inheritDoc} */
    @Override
    protected ConsistentGeneratedSWTForm createForm(String name, String description, Image image, SessionContext sessionContext) {
        // Repeated calls, for example from both init paths, reuse the existing form, so its
        // widgets are built only once per environment.
        if (generatedForm != null) {
            // Already created: Return pre-created form
            return generatedForm;
        }

        // Try to get a GUI context
        final GUIContext guiContext = sessionContext.getGUIContext();
        if (guiContext != null && guiContext instanceof SWTContext) {
            // If there is one, create the form on the SWT display thread, the composite is on
            final Composite parent = ((SWTContext) guiContext).getParentComposite();
            displayRealm = new DisplayRealm(parent.getDisplay());
            // A one-element array carries the form out of the anonymous Runnable. The local
            // shadows the field of the same name.
            final ConsistentGeneratedSWTForm[] generatedForm = new ConsistentGeneratedSWTForm[1];
            // syncExec blocks until the form is drawn on the display thread, so generatedForm[0]
            // is set when it is read below.
            parent.getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    // This is the only difference from the base class: it builds an
                    // SWTFormToolkitForm bound to the parent composite instead of a SimpleSWTForm.
                    SimpleSWTForm ret = new SWTFormToolkitForm(parent, logger);

                    ret.drawForm(name, description, image, parent, FormToolkitDataBindingEnvironment.this);

                    generatedForm[0] = ret;
                }
            });

            this.generatedForm = generatedForm[0];
            this.generatedForm.initComponentThread(sessionContext);
            return this.generatedForm;
        }

        // If there is none, fail
        String message =
            "This environment requires a SWT GUI context as parent GUI object. Application failed due to environment problems.";
        logger.severe(message);
        // No other GUI context is accepted, so the environment cannot start without SWT.
        throw new ApplicationEnvironmentException(message, -500000L);
    }
}
