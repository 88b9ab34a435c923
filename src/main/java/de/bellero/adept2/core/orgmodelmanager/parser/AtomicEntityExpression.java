/*
 * Models a navigation chain: a start entity type with an optional selection, followed by
 * navigation function instances that each carry their own optional selection. appendFunction keeps
 * the chain consistent by requiring each new function's source to equal the current end-of-chain
 * type. format writes the chain back as text, with the start type first and then each function
 * followed by its selection.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;

public class AtomicEntityExpression extends EntityExpression {

	private EntityType startEntityType;
	private Selection startSelection;
	private ArrayList<NavFunctionInstance> functions = new ArrayList<NavFunctionInstance>();

	public AtomicEntityExpression(EntityType startEntityType, Selection startSelection) {
		if (startEntityType == null) {
			throw new NullArgumentException("The parameter 'startEntity' must not be null!");
		}

		this.startEntityType = startEntityType;
		this.startSelection = startSelection;
	}

	public NavFunctionInstance appendFunction(NavFunction function, Selection selection) {
		return appendFunction(function, TransitivityType.NONE, selection);
	}

	public NavFunctionInstance appendFunction(NavFunction function, TransitivityType transitivity, Selection selection) {

		NavFunctionInstance funcInst = new NavFunctionInstance(function, transitivity, selection);
		appendFunction(funcInst);

		return funcInst;
	}

	public void appendFunction(NavFunctionInstance funcInst) {
		if (funcInst == null) {
			throw new NullArgumentException("The parameter 'funcInst' must not be null!");
		}

		// With no functions the end of chain is the start type, so the first function's source
		// must be the start type; after that it is the last function's target.
		if (getEndOfChainEntityType() != funcInst.getFunction().source()) {
			throw new IllegalArgumentException(
					"The function " + funcInst.getFunction().source() + "." + funcInst.getFunction() + "() cannot be applied to "
							+ getEndOfChainEntityType());
		}

		functions.add(funcInst);
	}

	public int getChainLength() {
		// The start entity counts as one position, so two appended functions give a length of 3.
		return functions.size() + 1;
	}

	public EntityType getEntityTypeAt(int chainIndex) {

		if (chainIndex == 0) {
			return startEntityType;
		}
		else if (chainIndex < functions.size()) {
			return functions.get(chainIndex).getFunction().source();
		}
		else {
			// Reached for chain index functions.size() and above, and returns the final function's
			// target; with no functions and an index above 0 the list access throws.
			return functions.get(functions.size() - 1).getFunction().target();
		}
	}

	public Selection getSelectionAt(int chainIndex) {

		if (chainIndex == 0) {
			return startSelection;
		}
		else {
			return (functions.get(chainIndex - 1)).getSelection();
		}
	}

	public EntityType getEndOfChainEntityType() {
		return getEntityTypeAt(getChainLength() - 1);
	}

	public int getFunctionCount() {
		return functions.size();
	}

	public NavFunctionInstance getFunctionAt(int index) {
		return functions.get(index);
	}

	@SuppressWarnings("unchecked")
	public AtomicEntityExpression duplicate() {

		AtomicEntityExpression clone = new AtomicEntityExpression(startEntityType, startSelection);
		// ArrayList.clone copies the list but shares the NavFunctionInstance objects, so appending
		// to the clone leaves this chain unchanged.
		clone.functions = (ArrayList<NavFunctionInstance>)functions.clone();

		return clone;
	}

	@Override
	public void format(StringBuilder s) {
		if (s == null) {
			throw new NullArgumentException("The parameter 's' must not be null!");
		}

		s.append(startEntityType);
		formatSelection(s, startSelection);

		int count = functions.size();
		for (int i = 0; i < count; ++i) {
			NavFunctionInstance funcInst = functions.get(i);

			funcInst.format(s);
			formatSelection(s, funcInst.getSelection());
		}
	}

	private void formatSelection(StringBuilder s, Selection sel) {
		if (sel != null) {
			if (sel instanceof AtomicSelection) {
				s.append("(");
				// Selections are always formatted against the start entity type, so an atomic
				// selection on another type gets a 'Type.' prefix.
				sel.format(s, startEntityType);
				s.append(")");
			}
			else {
				sel.format(s, startEntityType);
			}
		}
		else {
			s.append("()");
		}
	}

}
