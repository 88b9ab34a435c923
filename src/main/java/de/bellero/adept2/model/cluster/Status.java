package de.bellero.adept2.model.cluster;

/**
 * Enum storing all possible cluster member states.
 */
public enum Status
{				
				/** Indicates that power-on/start-up was triggered, but is not yet completed. */
				STARTING(0),
				/** Indicates that the server start-up was initiated. */
				STARTING_SERVER(20),
				/** Indicates that start-up was successfully completed and the server is up and running. */
				RUNNING_SERVER(10),
				/** Indicates that the server is restarting after a failure has occurred. */
				RESTARTING_SERVER(30),
				/** Indicates that the server is waiting to be terminated. */
				TERMINATING_SERVER(40),
				/** Indicates that the cluster member is doubtful. */
				DOUBTFUL_SERVER(45),
				/** Indicates that the server was lost. */
				LOST_SERVER(50),
				/** Indicates that the client start-up was initiated. */
				STARTING_CLIENT(70),
				/** Indicates that the client is connected to a cluster. */
				CONNECTED_CLIENT(60),
				/** Indicates that the client reconnects with the cluster manager. */
				RECONNECTING_CLIENT(80),
				/** Indicates that the client is waiting for the shutdown. */
				TERMINATING_CLIENT(90),
				/** Indicates that the client is restarting after a failure has occurred. */
				RESTARTING_CLIENT(100),
				/** Indicates that the client has left the cluster or the server has become unavailable after shutdown. */
				TERMINATED(200);

	/**
	 * Codes are not in declaration order; for example, STARTING_SERVER is 20 and comes before
	 * RUNNING_SERVER, which is 10. ordinal() and compareTo follow declaration order, so only
	 * getCode() and valueOf(int) reflect these numbers.
	 */
	private final int code;

	private Status(int code)
	{
		this.code = code;
	}

	/**
	 * @return The integer code of this status.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Returns the status for the given integer code.
	 * @param code
	 * @return The status instance or <code>null</code> for invalid input.
	 */
	public static Status valueOf(int code)
	{
		// This is an overload of the generated valueOf(String). It scans linearly and returns null
		// for an unknown code, for example 15, instead of throwing.
		for (Status status : values())
		{
			if (status.getCode() == code)
				return status;
		}

		return null;
	}

}
