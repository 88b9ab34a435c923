package de.bellero.adept2.model.timemodel;

/**
 * TimeModelStatus object which can be changed.
 */
public interface ChangeableTimeModelStatus extends TimeModelStatus {

	/**
	 * Set the update status.
	 * 
	 * @param status
	 *            update status
	 * @param comment
	 *            arbitrary information about the change (can be null )
	 */
	public void setTimeModelUpdateStatus(TimeModelUpdateStatus status, String comment);

	/**
	 * Set the consistency status.
	 * 
	 * @param status
	 *            consistency status
	 */
	public void setTimeModelStatus(TimeModelState status);

}
