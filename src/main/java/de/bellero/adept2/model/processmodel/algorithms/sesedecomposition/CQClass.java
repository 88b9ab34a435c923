/*
 * Holds the bracket edge and bracket-list size that a cycle equivalence class was created with;
 * both are final, and toString prints them for tracing.
 */
package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

/**
 * A cycle equivalence class. A class is created for a bracket (the top backedge of a bracket list)
 * together with the size of that bracket list; every created object is a class of its own, so
 * equality is identity.
 */
class CQClass
{
	/** the bracket the class was created for */
	protected final EdgeStruct	bracket;

	/** the size of the bracket list when the class was created */
	protected final int			size;

	public CQClass(EdgeStruct bracket, int size)
	{
		this.bracket = bracket;
		this.size = size;
	}

	@Override
	public String toString()
	{
		return "CQClass[" + bracket + ", " + size + "]";
	}
}
