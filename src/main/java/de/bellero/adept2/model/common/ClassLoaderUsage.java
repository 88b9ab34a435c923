package de.bellero.adept2.model.common;

/**
 * This enum represents the possible usage scenarios of class loaders with permissive mode.
 */
public enum ClassLoaderUsage
{
				/**
				 * Indicates that the class loader belongs to the platform itself.
				 */
				PLATFORM((byte) 1),
				/**
				 * This permissive class loader is shared within a runtime manager.
				 */
				SHARE_RUNTIME_MANAGER((byte) 2),
				/**
				 * This permissive class loader is shared by activity instances.
				 */
				SHARE_ACTIVITY_INSTANCES((byte) 3),
				/**
				 * This permissive class loader is not shared.
				 */
				NON_SHARED((byte) 4),
				/**
				 * This permissive class loader is shared by all implementation classes of an executable component.
				 */
				SHARE_EXECUTABLE_COMPONENT((byte) 5),
				/**
				 * This permissive class loader is used for a single implementation class.
				 */
				SHARE_IMPLEMENTATION_CLASS((byte) 6);

	/**
	 * Codes run from 1 to 6, which is one more than each ordinal. Lookups match on the code, so
	 * codes must stay unique, and 0 maps to no constant.
	 */
	private final byte code;

	private ClassLoaderUsage(byte code)
	{
		this.code = code;
	}

	/**
	 * @return The byte code of this class loader usage.
	 */
	public byte getCode()
	{
		return code;
	}

	/**
	 * Returns the classLoaderUsage for the given byte value.
	 * @param code
	 * @return The classLoaderUsage instance or <code>null</code> for invalid input.
	 */
	public static ClassLoaderUsage valueOf(byte code)
	{
		// Any code outside 1 to 6, such as 0 or 7, gives null rather than an exception.
		for (final ClassLoaderUsage classLoaderUsage : values())
			if (code == classLoaderUsage.getCode())
				return classLoaderUsage;

		return null;
	}
}
