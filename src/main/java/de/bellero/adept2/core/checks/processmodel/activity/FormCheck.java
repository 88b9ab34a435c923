package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration2.Configuration;

/**
 * Checks if a valid context ID is specified.
 */
public class FormCheck extends AbstractExecutableComponentCheck {

	private static final String CHECK_ID = "Form Activity Check"; //$NON-NLS-1$

	public FormCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider) {
		// The configuration and registry arguments are not used; the check provider serves as the
		// log service.
		super("de.bellero.form.GeneratedForm", CHECK_ID, checkProvider);
	}

	public FormCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider, Registry registry) {
		this(configuration, checkProvider);
	}

	@Override
	public void performCheckSpi(AbstractActivity activity) {
		// This is a substring match, so any GUI context ID that contains "SWTContext" anywhere
		// passes.
		if (!activity.getGUIContextID().contains("SWTContext")) { //$NON-NLS-1$
			String message = String.format(
					"The Form environment requires an Eclipse aware SWT GUI context,"
							+ " but '%s' was found.",
					activity.getGUIContextID());
			// A mismatch is logged at info level and is also recorded as a FAILURE entry in the
			// report.
			logger.info(message);
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}
	}
}
