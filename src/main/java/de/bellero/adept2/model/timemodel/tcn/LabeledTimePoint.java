package de.bellero.adept2.model.timemodel.tcn;

/**
 * Extension of a {@link TCNTimePoint} with Label.
 * <p>
 * Shortens the writing effort, as assuming a label to perform something regardless of all variables is a reasonable
 * default behavior.
 * </p>
 */
public interface LabeledTimePoint extends TCNTimePoint, Comparable<LabeledTimePoint> {

	/**
	 * Redeclared from TCNTimePoint, alongside the Comparable ordering added by this interface.
	 */
	@Override
	public Label getLabel();

	@Override
	public NodeInstance getNodeInstance();

	@Override
	public String getEventID();
}
