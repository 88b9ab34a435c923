/*
 * Binds a navigation function to a transitivity mode and an optional selection, and the
 * constructor rejects a transitive mode for a function without a transitive option. format writes
 * only the function part, '.token' plus a transitivity marker; AtomicEntityExpression writes the
 * selection after it.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.util.NullArgumentException;

public class NavFunctionInstance {

	private NavFunction function;
	private TransitivityType transitivity;
	private Selection selection;

	public NavFunctionInstance(NavFunction function, TransitivityType transitivity, Selection selection) {
		if (function == null) {
			throw new NullArgumentException("The parameter 'function' must not be null!");
		}

		if (transitivity == null) {
			throw new NullArgumentException("The parameter 'transitivity' must not be null!");
		}

		if (!function.hasTransitiveOption() && (transitivity != TransitivityType.NONE)) {
			throw new IllegalArgumentException("The function " + function + "() cannot be used transitively for " + function.source() + "!");
		}

		this.function = function;
		this.transitivity = transitivity;
		this.selection = selection;
	}

	public NavFunction getFunction() {
		return function;
	}

	public TransitivityType getTransitivity() {
		return transitivity;
	}

	public Selection getSelection() {
		return selection;
	}

	public void format(StringBuilder s) {
		s.append(".");
		s.append(getFunction().policyToken());
		// REGULAR appends '+', INCLUDE_SOURCE appends '*' and NONE adds nothing, so a REGULAR
		// function with token f gives '.f+'.
		switch (getTransitivity()) {
		case REGULAR:
			s.append("+");
			break;
		case INCLUDE_SOURCE:
			s.append("*");
			break;
		default:
			break;
		}
	}

}
