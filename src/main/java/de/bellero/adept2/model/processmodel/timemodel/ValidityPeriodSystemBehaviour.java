package de.bellero.adept2.model.processmodel.timemodel;

/**
 * A {@link ValidityPeriodSystemBehaviour} encapsulates actions which are to be executed when defined validity periods of a process are violated at runtime.
 */
public interface ValidityPeriodSystemBehaviour {

	/**
	 * Get the ID of this validity period system behaviour.
	 * 
	 * @return {@link String} the id of ValidityPeriodSystemBehaviour.
	 */
	public String getID();

	/**
	 * Executes the actions defined by this validity period system behaviour.
	 */
	public void determineBehaviour();
}
