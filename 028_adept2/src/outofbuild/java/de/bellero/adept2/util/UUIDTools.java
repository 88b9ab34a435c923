package de.bellero.adept2.util;

import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides basic UUID facilities<br>
 * The only forbidden value for the most and least significant bits of a created UUID is 111111111, because
 * otherwise {@link #NON_EXISTING_UUID} could not be told apart from a created UUID.
 * 
 *
 */
public final class UUIDTools
{
	/** This constant provides the forbidden long value described in detail in the class documentation. */
	public static final int FORBIDDEN_LONG = 111111111;
	
	/**
	 * The NON_EXISTING_UUID provides an easy and readable way to handle a noninitialized UUID.
	 */
	public static final UUID NON_EXISTING_UUID = new UUID(FORBIDDEN_LONG, FORBIDDEN_LONG);
	
	/**
	 * Counter behind the debug UUIDs. It starts at 0, so the first debug UUID has least
	 * significant bits 1.
	 */
	private static AtomicLong uuidSequence = new AtomicLong();
	
	/**
	 * Creates a positive (mostSignificantBits >= 0) or negative (mostSignificantBits < 0) UUID.
	 * 
	 * @return generated UUID
	 */
	public static UUID createRandomUUID()
	{
		UUID ret = null;
		// Draw again until neither half equals FORBIDDEN_LONG. Then a UUID created here never
		// equals NON_EXISTING_UUID.
		do
		{
			ret = UUID.randomUUID();
		}
		while(FORBIDDEN_LONG == ret.getMostSignificantBits() || FORBIDDEN_LONG == ret.getLeastSignificantBits());
		
		return ret;
	}
	
	/**
	 * Starting with 0 and have a counter, like a sequence.
	 * 
	 * @return positive uuid
	 */
	public static UUID createRandomUUIDDebug()
	{
		// The most significant bits are always 0. incrementAndGet yields 1, 2, 3, ... and is
		// atomic across threads.
		return new UUID(0, uuidSequence.incrementAndGet());
	}
	
	/**
	 * Creates a positive UUID (mostSignificantBits >= 0).
	 * 
	 * @return generated UUID
	 */
	public static UUID createPositiveUUID()
	{
		UUID temp = createRandomUUID();

		long mostSigBits = temp.getMostSignificantBits();
		// Clearing the sign bit makes the most significant half non-negative. The least
		// significant half is kept.
		mostSigBits &= 0x7fffffffffffffffL;

		return new UUID(mostSigBits, temp.getLeastSignificantBits());
	}
	
	/**
	 * Starting with 0 and have a counter, like a sequence.
	 * 
	 * @return positive uuid
	 */
	public static UUID createPositiveUUIDDebug()
	{
		UUID temp = createRandomUUIDDebug();

		long mostSigBits = temp.getMostSignificantBits();
		// The debug most significant bits are always 0, so the mask leaves them unchanged.
		mostSigBits &= 0x7fffffffffffffffL;

		return new UUID(mostSigBits, temp.getLeastSignificantBits());
	}
	
	/**
	 * Creates a negative UUID (mostSignificantBits < 0).
	 * 
	 * @return generated UUID
	 */
	public static UUID createNegativeRandomUUID()
	{
		UUID temp = createRandomUUID();

		long mostSigBits = temp.getMostSignificantBits();
		// Setting the sign bit makes the most significant half negative. For a debug UUID it
		// becomes Long.MIN_VALUE.
		mostSigBits |= 0x8000000000000000L;

		return new UUID(mostSigBits, temp.getLeastSignificantBits());
	}
	
	/**
	 * Starting with 0 and have a counter, like a sequence.
	 * 
	 * @return negative uuid
	 */
	public static UUID createNegativeRandomUUIDDebug()
	{
		UUID temp = createRandomUUIDDebug();

		long mostSigBits = temp.getMostSignificantBits();
		mostSigBits |= 0x8000000000000000L;

		return new UUID(mostSigBits, temp.getLeastSignificantBits());
	}
	
	/**
	 * Decides whether the passed UUID is negative (mostSignificantBits < 0) or not.
	 * 
	 * @param uuid used as a basis to test the requested condition, not null
	 * @return true if the passed UUID is negative (mostSignificantBits < 0), false otherwise
	 */
	public static boolean isNegative(UUID uuid)
	{
		long mostSigBits = uuid.getMostSignificantBits();
		// Testing the sign bit is the same as mostSigBits < 0.
		return (0 != (mostSigBits & 0x8000000000000000L));
	}
	
	/**
	 * This method creates a comparator that is able to compare UUIDs like unsigned values.
	 * 
	 * @return an unsigned comparator
	 */
	public static SerialisableComparator<UUID> getUnsignedComparator()
	{
		return new UUIDComparator();
	}
	
	/***********************************************************************************************
	 * auxiliary classes and methods ***************************************************************
	 **********************************************************************************************/
	
	/**
	 * UUIDComparator compares UUID in a unsigned form.
	 */
	protected static class UUIDComparator implements SerialisableComparator<UUID>
	{
		private static final long serialVersionUID = -3805246019679252681L;

		/**
		 * Orders two longs as unsigned 64-bit values. Negative longs have the top bit set and so
		 * rank above every non-negative one.
		 */
		protected int compareUnsigned(long l1, long l2)
		{
			int ret = 0;
			
			// Both values lie in [0, Long.MAX_VALUE], so the subtraction cannot overflow.
			if(0 <= l1 && 0 <= l2)
				ret = Long.signum(l1 - l2);
			else if(0 <= l1 && 0 > l2)
				ret = -1;
			else if(0 > l1 && 0 <= l2)
				ret = 1;
			else
				ret = compareUnsigned(Long.MAX_VALUE + l1 + 1, Long.MAX_VALUE + l2 + 1);
			
			return ret;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(UUID u1, UUID u2)
		{
			int ret = 0;
			long u1b = 0;
			long u2b = 0;
			
			// The least significant half only breaks ties in the most significant half. Null sorts
			// before any UUID, and two nulls compare equal.
			if(null != u1 && null != u2)
			{
				u1b = u1.getMostSignificantBits();
				u2b = u2.getMostSignificantBits();
				
				ret = compareUnsigned(u1b, u2b);
				if(0 == ret)
				{
					u1b = u1.getLeastSignificantBits();
					u2b = u2.getLeastSignificantBits();
					ret = compareUnsigned(u1b, u2b);
				}
			}
			else if(null == u1 && null != u2)
				ret = -1;
			else if(null != u1 && null == u2)
				ret = 1;
			
			return ret;
		}
	}
	
	/**
	 * private constructor
	 */
	private UUIDTools()
	{
		
	}
}
