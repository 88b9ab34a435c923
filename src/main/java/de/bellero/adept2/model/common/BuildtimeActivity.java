package de.bellero.adept2.model.common;

/**
 * An activity at build time, that is as part of a process template.
 */
public interface BuildtimeActivity extends AbstractActivity
{
	/**
	 * @return whether the activity supports test execution
	 */
	public boolean supportsTestExecution();

	/**
	 * @return the configuration used for test execution
	 */
	public ActivityConfiguration getTestConfiguration();

	/**
	 * @return the policy for changing the parameters of the activity
	 */
	public ParameterChangePolicy getParameterChangePolicy();
}
