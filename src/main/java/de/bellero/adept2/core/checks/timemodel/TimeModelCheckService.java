package de.bellero.adept2.core.checks.timemodel;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Both getters are documented as equivalent, so implementations should return the same kind of
 * check from each.
 */
public interface TimeModelCheckService extends ADEPT2Service {

	/**
	 * Same as {@link #getExecutionTestClientChecks()}
	 * @return TimeModelCheck
	 * 
	 */
	public TimeModelCheck getExecutionProductionChecks();

	/**
	 * Same as {@link #getExecutionProductionChecks()}
	 * 
	 * @return TimeModelCheck
	 */
	public TimeModelCheck getExecutionTestClientChecks();
}
