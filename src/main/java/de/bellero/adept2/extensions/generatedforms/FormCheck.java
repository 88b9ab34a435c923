package de.bellero.adept2.extensions.generatedforms;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration2.Configuration;

/**
 * Check for activities of the generated form component; reports a failure if the activity does not use an SWT GUI
 * context.
 * 
 *
 */
public class FormCheck extends AbstractExecutableComponentCheck {

    /**
     * Identifier under which this check's report entries are filed.
     */
    private static final String CHECK_ID = "Form Activity Check";

    /** Constructor. */
    public FormCheck(Configuration configuration, AllExecutableComponentChecks checkProvider) {
        // Applies only to activities of the executable component
        // "de.bellero.form.GeneratedForm".
        super("de.bellero.form.GeneratedForm", CHECK_ID, checkProvider);
    }
    
    /** Constructor. */
    public FormCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
        // Same as the two-argument constructor; the registry is not kept.
        this(configuration, checkProvider);
    }

    public void performCheckSpi(AbstractActivity activity) {
        // Check GUIContextID
        if (!activity.getGUIContextID().contains("SWTContext")) {
            // The offending context ID is passed unlocalised as the message argument.
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.GenForm.AnotherFormEnvironmentFound",
                    new LocalisedString[]{NonLocalisedString.nonLoc(activity.getGUIContextID())});
        }
    }

}
