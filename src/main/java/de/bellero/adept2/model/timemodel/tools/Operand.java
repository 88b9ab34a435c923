package de.bellero.adept2.model.timemodel.tools;

/**
 * Operands must support addition and be ordered via compareTo.
 */
public interface Operand extends Comparable<Operand> {
	
	/**
	 * Addition-operation
	 * 
	 * @param operand
	 *            the second operand
	 * @return the sum of the operands
	 */
	public Operand add(Operand operand);

	int sign();

}
