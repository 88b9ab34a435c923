package de.bellero.adept2.model.timemodel;

import java.util.UUID;

/**
 * describes the status of a time model
 */
public interface TimeModelStatus {

	/**
	 * describes the consistency state
	 */
	public static enum TimeModelState {
		/**
		 * These names are used by name() and valueOf(), and their order by ordinal(), so renaming
		 * or reordering the constants breaks code or stored values that rely on them. The state is
		 * set through ChangeableTimeModelStatus.setTimeModelStatus.
		 */
		UNKOWN, VALID, INVALID
	}

	/**
	 * describes the updates state
	 */
	public static enum TimeModelUpdateStatus {
		
		/**
		 * time model is calculations enabled but state currently unknown
		 */
		ENABLED, 
		/**
		 * time model is calculations enabled but no calculation is possible due to missing or invalid schedules
		 *  or the lack of any other required information to do a calculation
		 */
		NO_CALCULATION, 
		/**
		 * time model is calculations enabled but no calculation is triggered because the current time model
		 *  is not affected by any changes after its creation
		 */
		NO_UPDATE,
		/**
		 * time model is disabled a change to the time model may be possible
		 */
		DISABLED
	}

	/**
	 * get filled calculation status object
	 * 
	 * @return the update status
	 */
	public TimeModelUpdateStatus getTimeModelUpdateStatus();

	/**
	 * get the consistency status (filled while update)
	 * 
	 * @return the consistency status
	 */
	public TimeModelState getTimeModelStatus();

	/**
	 * get the owner id
	 * 
	 * @return the instance id, if an owner is known that may be the instance id,
	 *         if no instance exist the owner is the template that is associated with the time model
	 */
	public UUID getInstanceID();

	/**
	 * get information about the last modification (if available)
	 * 
	 * @return the comment, may be null
	 */
	public String getTimeModelUpdateStatusComment();

}
