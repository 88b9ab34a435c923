package de.bellero.adept2.model.activitymodelbak;

import java.io.Serializable;

/**
 * Each model object has a version. Similar to software, this instance
 * consists of a major, minor and a revision number. The natural order of
 * a version is defined by the triple of major, minor and revision number
 * compared in lexicographically ascending order. For example, version 2.5
 * is newer than any 1.X version (Major > Minor > Revision).
 */
public class OldVersion implements Comparable<OldVersion>, Serializable {

    /**
     * Changing this value stops previously serialised versions from deserialising into this class.
     */
    private static final long serialVersionUID = 1717673765846846336L;

    /** major version */
    protected int majorVersion;

    /** minor version */
    protected int minorVersion;

    /** revision */
    protected int revision;

    /**
     * Constructs a version object with the given version numbers.
     *
     * @param majorVersion major version number
     * @param minorVersion minor version number
     * @param revision revision number
     */
    public OldVersion(int majorVersion, int minorVersion, int revision) {
        // Keeping all three numbers non-negative means compareTo can subtract them without
        // overflowing.
        if (majorVersion < 0 || minorVersion < 0 || revision < 0) {
            throw new IllegalArgumentException("The version and revision numbers must not be negative!");
        }
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.revision = revision;
    }

    /**
     * Returns the major version number of this version object.
     *
     * @return major version
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the minor version number of this version object.
     *
     * @return minor version
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns the revision number of this version object.
     *
     * @return revision
     */
    public int getRevision() {
        return revision;
    }

    /**
     * Two versions are equal if their major version, minor version, and
     * revision are equal.
     *
     * @return <code>true</code> if the two Version objects are equal;
     *         <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj) {

        // instanceof is false for null, so equals(null) returns false. A subclass instance with
        // the same three numbers counts as equal.
        if (!(obj instanceof OldVersion)) {
            return false;
        }
        OldVersion other = (OldVersion) obj;
        if (getMajorVersion() == other.getMajorVersion() && getMinorVersion() == other.getMinorVersion() && getRevision() == other.getRevision()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a hash code value for the object based on the major version,
     * minor version and revision.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {

        // Uses exactly the three fields equals compares, so equal versions hash alike. For
        // example, 1.2-3 gives ((31 + 1) * 31 + 2) * 31 + 3 = 30817.
        final int prime = 31;
        int result = 1;
        result = prime * result + majorVersion;
        result = prime * result + minorVersion;
        result = prime * result + revision;
        return result;
    }

    /**
     * Returns a string containing a minimum/shortest representation of
     * this version. If the revision is 0, the representation hides the
     * revision component. For example, if the version is 1.2-3, the string
     * representation is "1.2-r3". If the version 1.2-0 is called the string
     * representation is "1.2".
     *
     * @return version as string according to the pattern:
     *         <code>&lt;major&gt;.&lt;minor&gt;</code> or
     *         <code>&lt;major&gt;.&lt;minor&gt;-r&lt;revision&gt;</code>
     */
    @Override
    public String toString() {

        // Revision 0 is left out, so 1.2-0 prints "1.2". "1.2-r0" is never produced.
        if (getRevision() == 0) {
            return String.format("%s.%s", getMajorVersion(), getMinorVersion());
        } else {
            return String.format("%s.%s-r%s", getMajorVersion(), getMinorVersion(), getRevision());
        }
    }

    /**
     * Compares two version objects. The natural ordering of a version is
     * defined by the triple of major number, minor number and revision
     * compared in lexicographically ascending order. For example, version 2.5
     * is newer than any 1.X version (Major > Minor > Revision).
     *
     * @param other object to compare with
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(final OldVersion other) {

        // Both numbers lie in [0, Integer.MAX_VALUE], so the difference fits in an int. For
        // example, 2.0 against 1.9 gives 1, because the major number decides first.
        int majorCompareTo = majorVersion - other.getMajorVersion();
        if (majorCompareTo != 0) {
            return majorCompareTo;
        }

        int minorCompareTo = minorVersion - other.getMinorVersion();
        if (minorCompareTo != 0) {
            return minorCompareTo;
        }

        // Returns zero exactly when all three numbers match, which is consistent with equals.
        return revision - other.getRevision();
    }

}
