package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;

import java.util.List;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;

/**
 * Interface that represents a {@link Predicate} inside an {@link Expression}. A Predicate consists of bounds and an associated
 * {@link DecisionID}. All values of the {@link Expression} that are bounded by the Predicate yield the associated DecisionID. 
 * 
 */
public interface Predicate extends Comparable<Predicate>, XMLSerializable
{
	public Expression getParent();

	public PredicateType getType();

	public AtomicElement getLowerBound();

	public AtomicElement getUpperBound();

	public boolean isLowerBoundIncluded();

	public boolean isUpperBoundIncluded();

	public boolean isExclusionPredicate();

	public void setExclusionPredicate( boolean b );

	public void setLowerBound( AtomicElement newLower );

	public void setLowerBoundIncluded( boolean newIncluded );

	public void setUpperBound( AtomicElement newUpper );

	public void setUpperBoundIncluded( boolean newIncluded );

	public void setType( PredicateType newType );

	public Interval[] getCoveredIntervals();

	/**
	 * IDs are long values handed out by BranchTreeManager.getNextPredicateID.
	 */
	public long getID();

	/**
	 * Null-check branches are collected in the two lists instead of being resolved here. A BCEL
	 * branch instruction can have its target set after that target has been emitted.
	 */
	public InstructionHandle writeCode( CodeGenerator codeGen, int firstNullCheck, int lastNullCheck, List<BranchInstruction> nullChecksToTrue,
		List<BranchInstruction> nullChecksToFalse );
}
