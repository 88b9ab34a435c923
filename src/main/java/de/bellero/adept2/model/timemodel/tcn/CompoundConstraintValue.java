package de.bellero.adept2.model.timemodel.tcn;

/**
 * A constraint value consisting of several simple constraint values.
 */
public interface CompoundConstraintValue extends ConstraintValue {

	/**
	 * The simple values this compound value consists of.
	 */
	public SimpleConstraintValue[] getValues();

}
