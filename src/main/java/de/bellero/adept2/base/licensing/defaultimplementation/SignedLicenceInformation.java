/*
 * Holds licence data together with three extra immutable strings: the digest, the signature value
 * and the licence XML text. Each of the two constructors matches one superclass constructor shape.
 * It passes the licence fields straight to the superclass and stores the three strings as given.
 * The getters return those strings unchanged, and equals and hashCode defer entirely to the
 * superclass.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;

import de.bellero.adept2.util.types.Pair;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

/**
 * Licence data plus the digest, signature value and full XML text it was verified from.
 */
public class SignedLicenceInformation extends DefaultLicenceInformation {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored exactly as received; nothing in this class checks their format, and null is accepted.
	 */
	private final String licDigest;
	private final String licSignature;
	/**
	 * The licence XML exactly as passed to verifyLicence(String).
	 */
	private final String document;

	/**
	 * Package-private, so only code in this package can create instances; this form takes the wide
	 * field set (Date limits, an int address with a separate mask byte) and forwards everything
	 * except the last three arguments to the superclass.
	 */
	SignedLicenceInformation(
			int licenceId,
			String customerId,
			String distributorId,
			String licenceType,
			String licensee,
			String[] mailAddress,
			String version,
			LicenceInformation.Activation activation,
			Date timeLimitStart,
			Date timeLimitEnd,
			int transactionLimit,
			int knownUserLimit,
			int usingUserLimit,
			int ipAddress,
			byte ipMask,
			String[] typeLimit,
			boolean isWebClientEnabled,
			boolean isEscalationEnabled,
			Map<String, Boolean> products,
			boolean isProcFlexEnabled,
			String[] procFlexTypes,
			boolean isRtFlexEnabled,
			String[] rtFlexTypes,
			Map<String, String> additions,
			String licDigest,
			String licSignature,
			String document) {

		super(licenceId, customerId, distributorId, licenceType, licensee, mailAddress, version, activation,
				timeLimitStart, timeLimitEnd, transactionLimit, knownUserLimit, usingUserLimit, ipAddress, ipMask,
				typeLimit, isWebClientEnabled, isEscalationEnabled, products, isProcFlexEnabled,
				procFlexTypes, isRtFlexEnabled, rtFlexTypes, additions);

		this.licDigest = licDigest;
		this.licSignature = licSignature;
		this.document = document;
	}

	/**
	 * This form takes the compact field set: a LocalDate limit, nullable Integer limits, and the
	 * address and mask as one Pair, all forwarded to the matching superclass constructor.
	 */
	SignedLicenceInformation(
			int licId,
			String custId,
			String distrId,
			String licType,
			String licensee,
			String[] mailAddress,
			String release,
			String edition,
			int actInterval,
			LocalDate timeLimit,
			Integer transactionLimit,
			Integer knownUserLimit,
			Integer usingUserLimit,
			Pair<Integer, Byte> ipAddressLimit,
			String[] procTypeLimit,
			String[] addFeatures,
			Map<String, String> additions,
			String licDigest,
			String licSignature,
			String document) {

		super(licId, custId, distrId, licType, licensee, mailAddress, release, edition, actInterval, timeLimit,
				transactionLimit, knownUserLimit, usingUserLimit, ipAddressLimit, procTypeLimit, addFeatures, additions);

		this.licDigest = licDigest;
		this.licSignature = licSignature;
		this.document = document;
	}

	/**
	 * These getters hand back the stored references directly.
	 */
	public String getLicenceDigest() {
		return this.licDigest;
	}

	public String getLicenceSignature() {
		return this.licSignature;
	}

	public String getXMLDocument() {
		return this.document;
	}

	/**
	 * Equality and hashing come only from the licence data. Two instances with different digest,
	 * signature or document compare equal, and hashCode stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}
}
