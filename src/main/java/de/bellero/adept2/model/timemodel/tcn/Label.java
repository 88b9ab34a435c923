package de.bellero.adept2.model.timemodel.tcn;

/**
 * A Label is a propositional statement. It can be formed with variables and boolean operations. (And, or, not)
 */
public interface Label {

	/**********************************************************************************************
	 *   CHECK
	 **********************************************************************************************/

	/**
	 * Returns true iff this formula means the same as otherLabel or if it is subsumed by otherLabel.
	 * If both formulas are not comparable, i.e. going only up to a partial order, false is returned as well.
	 * <p>
	 * [a &or; b] subsumes [a &and; b] is for example true.
	 * <p>
	 * Symbols [ ... ] are needed for better readability. For simplicity they are not always expressed in the examples below.
	 *
	 * @param l label to be examined.
	 * @return effective implication.
	 */
	boolean subsumes(Label l);

	/**
	 * Returns true iff this formula can be satisfied by l. If a Label or a formula is not satisfiable, it is a contradiction.
	 * Examples:
	 * a || b satisfies (a && c) || (a || b).
	 *
	 * @param l label to be examined.
	 * @return true, if both formulas are satisfiable. False, if this Label or l is a contradiction.
	 */
	boolean satisfiable(Label l);

	/**
	 * Returns a Label which means the same as this plus the given label.
	 * The original Label has to stay intact.
	 * <p>
	 * Examples:
	 * The call 'a.merge(b)' results in 'a AND b'.<br>
	 * The call 'a.merge(!a)' throws an exception, as the literal 'a' cannot be merged with its negation.<br>
	 * The method does not check if the next subformula is satisfiable. If already the result of a merge is a contradiction,
	 * an exception will be thrown. For example, the call 'a.merge(b).merge(c)' results in 'a AND b AND c'.
	 * <p>
	 * The methods 'merge' and 'satisfiable' are similar, but absolutely independent. After all, in the satisfiable(Label)
	 * method the current object is inspected (this -> l), while merge(Label) yields a new Label which contains both
	 * the current and the inserted object.
	 *
	 * @param l label to be merged with this label.
	 * @return a new label with the subformulas merged.
	 * @throws IllegalArgumentException If the formulas will not be satisfiable in the end result.
	 */
	Label merge(Label l) throws IllegalArgumentException;

	/**
	 * Returns a CNF Labels which means the opposite of this. The original Label has to stay intact.
	 * A Label can be expressed in several ways. For example 'a XOR b' and '(a OR b) OR (a AND b)' are
	 * semantically equal but of course differ as a formula. This is the reason why this method returns a Label[].
	 * The ith entry is the ith clause of the negation.
	 * <p>
	 * The Labels results to 'a XOR b' for example if this Label is '(a AND b) OR (NOT a AND NOT b)'.
	 *
	 * @return an array of labels which each clause of the negation.
	 * @throws IllegalStateException If only one, positive variable is inserted.
	 */
	Label[] negate() throws IllegalStateException;

	/**********************************************************************************************
	 *   DELETE
	 **********************************************************************************************/

	/**
	 * Removes all occurrences of the variable v and its negation !v from this clause.
	 *
	 * @param v The variable to be removed.
	 * @return A new Label where v was removed. It is empty if v was the only literal.
	 */
	Label removeVariable(ChoiceVariable v);

	/**
	 * Removes all occurrences of l in this clause, if any.<br>
	 * This method is intended to have a similar semantic as its add method. For more detailed information see
	 * {@link #merge(Label)}. It restricts validity of the current label.
	 * <p>
	 * For example:<br>
	 * The call 'a.merge(b)' results in 'a OR b'.<br>
	 * The call 'a OR b AND a' results in 'b AND a'.
	 * <p> The method does not check if the next subformula is satisfiable. In contrast to the first example, if already the result of a merge is
	 * a contradiction,  an exception will be thrown. For example, the call 'a.merge(b).merge(c)' results in 'a OR b OR c'. As has been stated,
	 * the validity becomes restricted. In the example the execution of the calls 'a.merge(b).merge(c)' and 'a.removeLabel(b)' results in 'a OR c'
	 * which is a subset of 'a OR b OR c'.
	 *
	 * @param l The Label to be removed.
	 * @return A label with literal l removed.
	 */
	Label removeLabel(Label l);

	/**
	 * Iff at least one choice variable v appears in this clause.<br>
	 * Returns true for the variable v, if c OR !v or c AND !v is a label (c means a constant here)
	 * and false if c, if c is for example only one of a more complex label as c AND b AND v.
	 *
	 * @param v variable to be looked for.
	 * @return true, iff v is the only variable and it is in this clause.
	 */
	boolean containsVariable(ChoiceVariable v);

	/**
	 * Returns true if this literal is not only empty but can also be seen as a Label which is always true.
	 *
	 * @return True, iff all subformulas are empty.
	 */
	boolean isEmptyLabel();

	/**
	 * Returns the binding for the variable v in variable.<br><br>
	 * If the variable is not bound to any value in this Label, a {@linkplain DontCareVariable} is returned.
	 *
	 * @param v The variable to search for.
	 * @return The binding of the variable v or a {@linkplain DontCareVariable}.
	 */
	ChoiceVariableBinding getBinding(ChoiceVariable v);

	/**
	 * Returns a label extended by the given variable binding.
	 *
	 * @param v The variable binding to add.
	 * @return The label containing the binding v.
	 */
	Label addVariableBinding(ChoiceVariableBinding v);

	/**
	 * A choice variable used in labels; CSTN.getObservations lists those of a network. Whether a
	 * label binds it is queried with getBinding, which returns a DontCareVariable when it is
	 * unbound.
	 */
	public interface ChoiceVariable {

		/**
		 * The observation time point tied to this variable; executeObservationTimePoint takes the
		 * binding made at such a point.
		 */
		public ObservationTimePoint getDecisionTimePoint();

		public int getOptions();
	}

	/**
	 * Pairs a variable with the decision for it. This interface exposes only the variable, so
	 * further content depends on the implementing type, such as DontCareVariable for an unbound
	 * variable.
	 */
	public interface ChoiceVariableBinding {

		/**
		 * The variable this binding belongs to.
		 */
		public ChoiceVariable getVariable();
	}
}
