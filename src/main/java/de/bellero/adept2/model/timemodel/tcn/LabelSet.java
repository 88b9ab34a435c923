package de.bellero.adept2.model.timemodel.tcn;

/**
 * Collection of labels.
 */
public interface LabelSet {

	/**
	 * satisfiable requires every label here to be satisfiable by l; subsumes needs only one label
	 * that subsumes l.
	 */
	Label[] getLabels();

	/**
	 * Iff one label can represent this set, it can represent labels of this set.
	 *
	 * @see TCNTimePoint#satisfiable(TCNTimePoint)
	 *
	 * @param l label to be examined.
	 * @return true iff all values of this set are satisfiable by l.
	 */
	boolean satisfiable(Label l);

	/**
	 * Iff at least one of the labels of this set subsumes l.
	 *
	 * @see TCNTimePoint#subsumes(TCNTimePoint)
	 *
	 * @param l another label.
	 * @return true iff at least one of the labels of this set subsumes l.
	 */
	boolean subsumes(Label l);
}
