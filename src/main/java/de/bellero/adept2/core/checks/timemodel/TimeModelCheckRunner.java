package de.bellero.adept2.core.checks.timemodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the checks in array order and returns true only if every check that ran succeeded.
 */
public class TimeModelCheckRunner implements TimeModelCheck {

	/** routines that are executed by this rule */
	protected final TimeModelCheck[] checks;
	/** whether to stop at the first failure or not */
	protected final boolean stopOnError;

	/** logger instance for this class */
	protected Logger logger = LoggerTools.getLogger(this);

	/**
	 * Construct new TimeModelCheckRunner with given configuration and checks.
	 * 
	 * @param stopOnError
	 *            whether to stop at the first failure or not
	 * @param checks
	 *            checks done by this runner
	 */
	public TimeModelCheckRunner(boolean stopOnError, TimeModelCheck[] checks) {
		this.stopOnError = stopOnError;
		// The array is copied, so later changes to the caller's array do not affect this runner.
		if (checks != null) {
			this.checks = checks.clone();
		} else {
			this.checks = null;
		}
	}

	/**
	 * Construct new TimeModelCheckRunner with default configuration (stopOnError = true) and given checks.
	 * 
	 * @param checks
	 *            checks done by this runner
	 */
	public TimeModelCheckRunner(TimeModelCheck... checks) {
		// Without a flag, the runner stops at the first failed check.
		this(true, checks);
	}

	@Override
	public boolean performCheck(TimeModel timeModel, Template processTemplate, NodeRelations nodeRelations, CheckReport report) {
		boolean allOK = true;
		for (TimeModelCheck check : this.checks) {
			logger.fine(String.format("Running check: %s", check.getClass().getSimpleName()));
			boolean checkOK = true;
			try {
				checkOK = check.performCheck(timeModel, processTemplate, nodeRelations, report);
			} catch (RuntimeException re) {
				allOK = false;
				String message = String.format("An exception occurred performing the check '%1$s', failing and skipping subsequent checks!",
						check.getClass().getSimpleName());
				logger.log(Level.SEVERE, message, re);
				// The report may be null, and then the failure is only logged.
				if (report != null) {
					report.addReportEntry(message, CheckReport.ResultType.FAILURE, message, new URI[0]);
				}
				return allOK;
			}
			// If stopOnError is false, the remaining checks still run, but the overall result
			// stays false.
			if (!checkOK) {
				allOK = false;
				logger.info(new StringBuilder("Check '").append(check.getClass().getSimpleName()).append("' failed, skipping following checks.").toString());
				if (stopOnError) {
					return false;
				}
			}
		}
		return allOK;
	}

	@Override
	public boolean performCheck(TimeModel timeModel, CheckReport report) {
		// Checks called this way receive a null template and null node relations and must handle
		// both.
		return performCheck(timeModel, null, null, report);
	}
}
