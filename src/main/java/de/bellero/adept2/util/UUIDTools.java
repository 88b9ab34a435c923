package de.bellero.adept2.util;

import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Convenience methods for handling UUIDs.
 */
public final class UUIDTools {

    /**
     * flag to enable/disable sequential UUID
     */
    private static final boolean         ENABLE_SEQUENTIAL_UUID = false;

    /**
     * Constant that defines the long numerical value that must not occur in UUIDs
     */
    public static final int              FORBIDDEN_LONG         = 111111111;

    /**
     * Comparison of UUIDs that compares all numerical values by considering them as unsigned long numbers. Example: 0 < -2 <
     * -1
     */
    protected static class UUIDComparator implements SerialisableComparator<UUID> {

        /** ID for serialisation */
        private static final long serialVersionUID = -3805246019679252681L;

        /**
         * l1 - l2 cannot overflow when both are non-negative.
         */
        protected int compareUnsigned(long l1, long l2) {
            int ret;
            if (l1 >= 0 && l2 >= 0) {
                ret = Long.signum(l1 - l2);
            } else if (l1 >= 0 && l2 < 0) {
                ret = -1;
            } else if (l1 < 0 && l2 >= 0) {
                ret = 1;
            } else {
                // Adding Long.MAX_VALUE + 1 shifts two negatives into 0..Long.MAX_VALUE and keeps
                // their order: Long.MIN_VALUE maps to 0 and -1 maps to Long.MAX_VALUE.
                ret = compareUnsigned(Long.MAX_VALUE + l1 + 1, Long.MAX_VALUE + l2 + 1);
            }
            return ret;
        }

        /**
         * The most significant halves decide first, and the least significant halves only on a
         * tie. Null sorts before any UUID.
         */
        @Override
        public int compare(UUID u1, UUID u2) {
            int ret;
            if (u1 != null && u2 != null) {
                long u1b = u1.getMostSignificantBits();
                long u2b = u2.getMostSignificantBits();
                ret = compareUnsigned(u1b, u2b);
                if (ret == 0) {
                    u1b = u1.getLeastSignificantBits();
                    u2b = u2.getLeastSignificantBits();
                    ret = compareUnsigned(u1b, u2b);
                }
            } else if (u1 == null && u2 != null) {
                ret = -1;
            } else if (u1 != null && u2 == null) {
                ret = 1;
            } else {
                ret = 0;
            }
            return ret;
        }

    }

    /**
     * UUID constant that identifies a non existing UUID
     */
    public static final UUID NON_EXISTING_UUID  = new UUID(111111111, 111111111);
    private static AtomicLong uuidSequence = new AtomicLong();

    /**
     * Returns a random UUID that does not contain {@value #FORBIDDEN_LONG} as least or most significant bit.
     *
     * @return a random UUID that does not contain {@value #FORBIDDEN_LONG} as least or most significant bit
     */
    public static UUID createRandomUUID() {
        UUID ret;

        // Redraws until neither half equals FORBIDDEN_LONG, so a random UUID never equals
        // NON_EXISTING_UUID, whose halves both hold that value.
        do {
            ret = UUID.randomUUID();
        } while (FORBIDDEN_LONG == ret.getMostSignificantBits() || FORBIDDEN_LONG == ret.getLeastSignificantBits());

        return ret;
    }

    /**
     * Returns a sequential UUID whose least significant bits are taken from an increasing counter.
     *
     * @return the next sequential UUID
     */
    public static UUID createRandomUUIDDebug() {
        // Not random: yields UUID(0, 1), UUID(0, 2), ... from a counter that restarts with each
        // class load. AtomicLong keeps concurrent callers from getting the same value.
        return new UUID(0, uuidSequence.incrementAndGet());
    }

    /**
     * Returns a randomly generated positive UUID (bit 63 is not set).
     *
     * @return a randomly generated positive UUID
     */
    public static UUID createPositiveUUID() {
        UUID temp = createRandomUUID();
        long mostSigBits = temp.getMostSignificantBits();
        // set bit 63 (indicates negative value) to 0
        mostSigBits &= 0x7FFFFFFFFFFFFFFFL;
        return new UUID(mostSigBits, temp.getLeastSignificantBits());
    }

    public static UUID createPositiveUUIDDebug() {
        UUID temp = createRandomUUIDDebug();
        // The counter UUID has zero high bits, so the mask changes nothing and the result equals
        // the counter UUID.
        long mostSigBits = temp.getMostSignificantBits();
        // set bit 63 (indicates negative value) to 0
        mostSigBits &= 0x7FFFFFFFFFFFFFFFL;
        return new UUID(mostSigBits, temp.getLeastSignificantBits());
    }

    /**
     * Returns a randomly generated negative UUID (bit 63 is set).
     *
     * @return a randomly generated negative UUID
     */
    public static UUID createNegativeRandomUUID() {
        UUID temp = createRandomUUID();
        long mostSigBits = temp.getMostSignificantBits();
        // set bit 63 (indicates negative value) to 1
        mostSigBits |= 0x8000000000000000L;
        return new UUID(mostSigBits, temp.getLeastSignificantBits());
    }

    public static UUID createNegativeRandomUUIDDebug() {
        UUID temp = createRandomUUIDDebug();
        // The result has Long.MIN_VALUE as most significant bits and the counter as least
        // significant bits.
        long mostSigBits = temp.getMostSignificantBits();
        // set bit 63 (indicates negative value) to 1
        mostSigBits |= 0x8000000000000000L;
        return new UUID(mostSigBits, temp.getLeastSignificantBits());
    }

    /**
     * Indicates whether the given UUID is a negative value, i.e. bit 63 is set.
     *
     * @param uuid
     *            the given UUID
     *
     * @return true if the given UUID is a negative value
     */
    public static boolean isNegative(UUID uuid) {
        // uuid must not be null. Only bit 63 of the most significant half is tested.
        long mostSigBits = uuid.getMostSignificantBits();
        if ((mostSigBits & 0x8000000000000000L) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicates to compare numbers shown in two UUIDs unsigned, such that zero ({@code 0x00000000...}) is smaller than the
     * lowest negative number ({@code 0x80000000...}), and that minus one ({@code 0xFFFFFFFF...}) is the greatest value.
     *
     * @return Comparator that considers the UUID number part as unsigned
     */
    public static SerialisableComparator<UUID> getUnsignedComparator() {
        return new UUIDComparator();
    }

    private UUIDTools() {
        // hide public constructor
    }
}
