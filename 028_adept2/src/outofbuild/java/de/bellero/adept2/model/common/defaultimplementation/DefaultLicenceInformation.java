/*
 * Holds one licence's data as a fixed snapshot: the main constructor copies arrays, dates and
 * maps, and the array and collection getters return copies or read-only views, so most stored
 * state cannot be changed from outside. The copy constructor reads every value through the
 * LicenceInformation getters and passes them to the main constructor, so both paths share the same
 * null handling. toString builds a multi-line summary from the getters, turning zero limits and
 * null arrays into "no limit" sentences and unpacking the int-packed IPv4 address. hashCode and
 * equals cover the same set of values, and equals accepts any LicenceInformation implementation,
 * not only this class.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a default implementation of {@link LicenceInformation} by simple storing the relevant information
 */
public class DefaultLicenceInformation implements LicenceInformation, Serializable {

	private static final long serialVersionUID = 7721837169216173061L;
	private final int licenceID;
	private final String customerID;
	private final String distributorID;
	private final String licenceType;
	private final String licensee;
	/**
	 * Never null: a null argument is replaced by an empty array, so getMailAddresses and the
	 * hashCode loop can iterate without a null check.
	 */
	private final String[] mailAddresses;
	private final String version;
	private final Activation activation;
	/**
	 * A null start makes toString report a licence that does not expire; the end date is only
	 * formatted when the start is set.
	 */
	private final Date timeLimitStart;
	private final Date timeLimitEnd;
	/**
	 * For this limit and the two user limits, zero is rendered by toString as "no limit".
	 */
	private final int transactionLimit;
	private final int knownUserLimit;
	private final int usingUserLimit;
	/**
	 * IPv4 address packed into an int, most significant byte first; zero means the licence is not
	 * bound to an address.
	 */
	private final int ipAddress;
	/**
	 * Printed after the slash that follows the address in toString.
	 */
	private final byte ipMask;
	/**
	 * Null means any process type may run, and null is kept distinct from an empty array.
	 */
	private final String[] typeLimit;
	private final boolean isWebClientEnabled;
	private final boolean isEscalationEnabled;
	/**
	 * Never null; maps a product name to whether it is licenced.
	 */
	private final HashMap<String, Boolean> products;
	private final boolean isProcessFlexibilityEnabled;
	/**
	 * Consulted only when process flexibility is enabled; null there means all process types.
	 */
	private final String[] processFlexibilityTypes;
	private final boolean isRuntimeFlexibilityEnabled;
	private final String[] runtimeFlexibilityTypes;
	/**
	 * Never null; a null argument becomes an empty map.
	 */
	private final HashMap<String, String> additions;

	/**
	 * Creates a new {@link DefaultLicenceInformation}. To avoid side-effects between the constructor's argument and the
	 * returned data object, the constructor creates clones of all objects that are potentially shared with the constructor's
	 * arguments.
	 */
	public DefaultLicenceInformation(int licenceID, String customerID, String distributorID, String licenceType,
			String licensee, String[] mailAddress, String version, Activation activation, Date timeLimitStart,
			Date timeLimitEnd, int transactionLimit, int knownUserLimit, int usingUserLimit, int ipAddress, byte ipMask,
			String[] typeLimit, boolean isWebClientEnabled, boolean isEscalationEnabled, Map<String, Boolean> products,
			boolean isProcessFlexibilityEnabled, String[] processFlexibilityTypes, boolean isRuntimeFlexibilityEnabled,
			String[] runtimeFlexibilityTypes, Map<String, String> additions) {

		this.licenceID = licenceID;

		this.customerID = customerID;
		this.distributorID = distributorID;
		this.licenceType = licenceType;
		this.licensee = licensee;
		if (null == mailAddress) {
			mailAddresses = new String[0];
		}
		else {
			// The clone is shallow, which is enough because String elements are immutable.
			mailAddresses = mailAddress.clone();
		}
		this.version = version;
		this.activation = activation;
		// Date is mutable, so the caller's instance is copied rather than stored.
		this.timeLimitStart = timeLimitStart != null ? (Date) timeLimitStart.clone() : null;
		this.timeLimitEnd = timeLimitEnd != null ? (Date) timeLimitEnd.clone() : null;
		this.transactionLimit = transactionLimit;
		this.knownUserLimit = knownUserLimit;
		this.usingUserLimit = usingUserLimit;
		this.ipAddress = ipAddress;
		this.ipMask = ipMask;
		// Null is passed through unchanged because it carries the meaning "no restriction".
		this.typeLimit = typeLimit != null ? typeLimit.clone() : null;
		this.isWebClientEnabled = isWebClientEnabled;
		this.isEscalationEnabled = isEscalationEnabled;
		if (null == products) {
			this.products = new HashMap<String, Boolean>();
		}
		else {
			// The copy decouples this object from later changes to the caller's map; a null map
			// becomes empty, so getProducts never returns null.
			this.products = new HashMap<String, Boolean>(products);
		}
		this.isProcessFlexibilityEnabled = isProcessFlexibilityEnabled;
		this.processFlexibilityTypes = processFlexibilityTypes != null ? processFlexibilityTypes.clone() : null;
		this.isRuntimeFlexibilityEnabled = isRuntimeFlexibilityEnabled;
		this.runtimeFlexibilityTypes = runtimeFlexibilityTypes != null ? runtimeFlexibilityTypes.clone() : null;
		if (null == additions) {
			this.additions = new HashMap<String, String>();
		}
		else {
			this.additions = new HashMap<String, String>(additions);
		}

	}

	/**
	 * Clone constructor. Clones the attributes of the given licence instance and stores them in a new
	 * {@link DefaultLicenceInformation} instance.
	 * 
	 * @param licenceInformation the {@link LicenceInformation} instance that shall be cloned.
	 */
	public DefaultLicenceInformation(LicenceInformation licenceInformation) {
		// Mail addresses come back from the source as a List and are turned into an array here;
		// the main constructor then clones that array again. A null argument fails with a
		// NullPointerException on the first getter call.
		this(licenceInformation.getLicenceID(), licenceInformation.getCustomerID(), licenceInformation.getDistributorID(),
				licenceInformation.getLicenceType(), licenceInformation.getLicensee(),
				ArrayTools.toArray(licenceInformation.getMailAddresses(), String.class), licenceInformation.getVersion(),
				licenceInformation.getActivation(), licenceInformation.getTimeLimitStart(),
				licenceInformation.getTimeLimitEnd(), licenceInformation.getTransactionLimit(),
				licenceInformation.getKnownUserLimit(), licenceInformation.getUsingUserLimit(),
				licenceInformation.getIPAddressLimit(), licenceInformation.getIPAddressMask(),
				licenceInformation.getProcessTypeLimit(), licenceInformation.isWebClientEnabled(),
				licenceInformation.isEscalationEnabled(), licenceInformation.getProducts(),
				licenceInformation.isProcessFlexibilityEnabled(), licenceInformation.getProcessFlexibiltyEnabledTemplates(),
				licenceInformation.isRuntimeFlexibilityEnabled(), licenceInformation.getRuntimeFlexibiltyEnabledTemplates(),
				licenceInformation.getAdditions());
	}

	@Override
	public int getLicenceID() {
		return licenceID;
	}

	@Override
	public String getCustomerID() {
		return customerID;
	}

	@Override
	public String getDistributorID() {
		return distributorID;
	}

	@Override
	public String getLicenceType() {
		return licenceType;
	}

	@Override
	public String getLicensee() {
		return licensee;
	}

	@Override
	public List<String> getMailAddresses() {
		// Arrays.asList writes through to the backing array, so the unmodifiable wrapper is needed
		// to keep set() from altering mailAddresses.
		return Collections.unmodifiableList(Arrays.asList(mailAddresses));
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public Activation getActivation() {
		return activation;
	}

	@Override
	public Date getTimeLimitEnd() {
		return timeLimitEnd;
	}

	@Override
	public Date getTimeLimitStart() {
		return timeLimitStart;
	}

	@Override
	public int getTransactionLimit() {
		return transactionLimit;
	}

	@Override
	public int getKnownUserLimit() {
		return knownUserLimit;
	}

	@Override
	public int getUsingUserLimit() {
		return usingUserLimit;
	}

	@Override
	public int getIPAddressLimit() {
		return ipAddress;
	}

	@Override
	public byte getIPAddressMask() {
		return ipMask;
	}

	@Override
	public String[] getProcessTypeLimit() {
		// Returns a fresh copy on each call, so callers cannot modify the stored array; null
		// passes through as "no restriction".
		String[] res = null;
		if (typeLimit != null) {
			res = new String[typeLimit.length];
			System.arraycopy(typeLimit, 0, res, 0, typeLimit.length);
		}
		return res;
	}

	@Override
	public boolean isWebClientEnabled() {
		return isWebClientEnabled;
	}

	@Override
	public boolean isEscalationEnabled() {
		return isEscalationEnabled;
	}

	@Override
	public Map<String, Boolean> getProducts() {
		// Read-only view of the map copied in the constructor.
		return Collections.unmodifiableMap(products);
	}

	@Override
	public boolean isProcessFlexibilityEnabled() {
		return isProcessFlexibilityEnabled;
	}

	@Override
	public String[] getProcessFlexibiltyEnabledTemplates() {
		String[] res = null;
		if (processFlexibilityTypes != null) {
			res = new String[processFlexibilityTypes.length];
			System.arraycopy(processFlexibilityTypes, 0, res, 0, processFlexibilityTypes.length);
		}
		return res;
	}

	@Override
	public boolean isRuntimeFlexibilityEnabled() {
		return isRuntimeFlexibilityEnabled;
	}

	@Override
	public String[] getRuntimeFlexibiltyEnabledTemplates() {
		String[] res = null;
		if (runtimeFlexibilityTypes != null) {
			res = new String[runtimeFlexibilityTypes.length];
			System.arraycopy(runtimeFlexibilityTypes, 0, res, 0, runtimeFlexibilityTypes.length);
		}
		return res;
	}

	@Override
	public Map<String, String> getAdditions() {
		return Collections.unmodifiableMap(additions);
	}

	@Override
	public String toString() {
		// stringify licensed distributor
		String dist = "";
		// The distributor clause is appended only when a distributor is set.
		if (this.getDistributorID() != null) {
			dist = " for " + this.getDistributorID();
		}

		// stringify mail addresses
		StringBuilder mails = new StringBuilder("");
		// Each address is prefixed with ";" and the first character is dropped afterwards; for
		// example ["a@x", "b@y"] gives ";a@x;b@y" and then "a@x;b@y". An empty list yields " ()".
		for (String a : this.getMailAddresses()) {
			mails.append(";");
			mails.append(a);
		}
		if (mails.length() > 0) {
			mails.deleteCharAt(0);
		}
		String mailAddrs = String.format(" (%s)", mails.toString());

		// stringify versions
		String vers = "\n  The licence is valid for version(s) (X = any): " + getVersion();

		// stringify time limits
		String time;
		// A new SimpleDateFormat is created per call because that class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Only the start date decides between the two sentences; the end date is formatted
		// together with it.
		if (this.getTimeLimitStart() != null) {
			time = String.format("\n  The licence is valid from %s until %s", sdf.format(this.getTimeLimitStart()),
					sdf.format(this.getTimeLimitEnd()));
		}
		else {
			time = "\n  The licence does not expire.";
		}

		// stringify user limits
		String knownUsers = "\n  The licence has no known user limit.";
		// Zero means unlimited, so the default sentence is replaced only for a non-zero limit.
		if (getKnownUserLimit() != 0) {
			knownUsers = String.format("\n  The licence is provided for a maximum of %d known users.", getKnownUserLimit());
		}
		String usingUsers = "\n  The licence has no concurrently using user limit.";
		if (getUsingUserLimit() != 0) {
			usingUsers = String.format("\n  The licence is provided for a maximum of %d concurrently using users.",
					getUsingUserLimit());
		}

		// stringify transaction limit
		String transactions = "\n  There is no transaction limit.";
		if (getTransactionLimit() != 0) {
			transactions = String.format("\n  The licence is provided for a maximum of %d transactions per day.",
					getTransactionLimit());
		}

		// stringify process type restriction
		String types = "\n  Any process type may be executed.";
		// getProcessTypeLimit copies the array on each call, so this block makes two copies.
		if (getProcessTypeLimit() != null) {
			types = String.format("\n  The following process types may be executed: %s.",
					Arrays.toString(getProcessTypeLimit()));
		}

		// stringify web client
		String webclient = String.format("\n  The Web Client feature is %slicenced.", (isWebClientEnabled() ? "" : "not "));

		// stringify escalation
		String escalation = String.format("\n  The Escalation Feature is %slicenced.", (isEscalationEnabled() ? "" : "not "));

		// stringify products
		StringBuilder prods = new StringBuilder();
		// The order of the product lines follows HashMap iteration order, not insertion order.
		for (Map.Entry<String, Boolean> e : getProducts().entrySet()) {
			prods.append(String.format("\n  The %s is %slicenced.", e.getKey(), (e.getValue() ? "" : "not ")));
		}

		// stringify process flexibility
		String procFlex = "\n  Process Flexibility is not licenced.";
		// When disabled, the stored types are ignored; when enabled, a null type array is reported
		// as "all process types".
		if (isProcessFlexibilityEnabled()) {
			String pfTypes;
			if (getProcessFlexibiltyEnabledTemplates() != null) {
				pfTypes = "the following types: " + Arrays.toString(getProcessFlexibiltyEnabledTemplates());
			}
			else {
				pfTypes = "all process types";
			}
			procFlex = String.format("\n  Process Flexibilty is licenced for %s.", pfTypes);
		}

		// stringify runtime flexibility
		String runFlex = "\n  Runtime Flexibility is not licenced.";
		if (isRuntimeFlexibilityEnabled()) {
			String rfTypes;
			if (getRuntimeFlexibiltyEnabledTemplates() != null) {
				rfTypes = "the following types: " + Arrays.toString(getRuntimeFlexibiltyEnabledTemplates());
			}
			else {
				rfTypes = "all process types";
			}
			runFlex = String.format("\n  Runtime Flexibilty is licenced for %s.", rfTypes);
		}

		// stringify ip address
		String addressString = "\n  The licence is not bound to an IP address.";
		if (getIPAddressLimit() != 0) {
			// Unpacks the int most significant byte first; for example 0x0A000001 gives the bytes
			// 10, 0, 0, 1, which form 10.0.0.1.
			byte[] address = new byte[4];
			address[3] = ((Integer) getIPAddressLimit()).byteValue();
			address[2] = ((Integer) (getIPAddressLimit() >>> 8)).byteValue();
			address[1] = ((Integer) (getIPAddressLimit() >>> 16)).byteValue();
			address[0] = ((Integer) (getIPAddressLimit() >>> 24)).byteValue();
			InetAddress addr;

			try {
				// getByAddress with a raw byte array does no lookup; its toString has the form
				// "hostname/address" with an empty hostname here, so substring(1) strips the
				// leading "/".
				addr = InetAddress.getByAddress(address);
				addressString = String.format("\n  The licence is bound to IP address %s/%s.", addr.toString().substring(1),
						getIPAddressMask());
			}
			catch (UnknownHostException e) {
				// If the address cannot be built, a generic sentence without the address is used.
				addressString = "\n  The licence is bound to an IP address.";
			}
		}
		// The licence ID fills %d and 15 values fill the %s slots in argument order: licensee,
		// mail list and distributor come before the period, and every later piece begins with its
		// own newline.
		return String.format("BelleRo licence #%d issued to %s%s%s.%s%s%s%s%s%s%s%s%s%s%s%s", getLicenceID(),
				getLicensee(), mailAddrs, dist, vers, time, knownUsers, usingUsers, transactions, addressString, types,
				webclient, escalation, prods.toString(), procFlex, runFlex);
	}

	@Override
	public int hashCode() {
		// The class passed to HashCalc seeds the hash; the order of the feed calls below affects
		// the result, so any field added here must also be compared in equals.
		HashCalc hash = new HashCalc(LicenceInformation.class);
		hash.feed(licenceID);
		hash.feed(customerID);
		hash.feed(distributorID);
		hash.feed(licenceType);
		hash.feed(licensee);
		// Addresses are fed one by one, while the other arrays below are passed whole.
		for (String mailAddress : mailAddresses) {
			hash.feed(mailAddress);
		}
		hash.feed(version);
		hash.feed(activation);
		hash.feed(timeLimitStart);
		hash.feed(timeLimitEnd);
		hash.feed(transactionLimit);
		hash.feed(knownUserLimit);
		hash.feed(usingUserLimit);
		hash.feed(ipAddress);
		hash.feed(ipMask);
		hash.feed(typeLimit);
		hash.feed(isWebClientEnabled);
		hash.feed(isEscalationEnabled);
		hash.feed(products);
		hash.feed(isProcessFlexibilityEnabled);
		hash.feed(processFlexibilityTypes);
		hash.feed(isRuntimeFlexibilityEnabled);
		hash.feed(runtimeFlexibilityTypes);
		hash.feed(additions);
		return hash.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false. Any LicenceInformation is
		// accepted and compared through its getters.
		boolean ret = other instanceof LicenceInformation;
		if (ret) {
			LicenceInformation licence = (LicenceInformation) other;
			// Uses &= rather than short-circuit evaluation, so every remaining getter is still
			// called after the first mismatch.
			ret &= getLicenceID() == licence.getLicenceID();
			ret &= getCustomerID() == null ? licence.getCustomerID() == null : getCustomerID().equals(licence.getCustomerID());
			ret &= getDistributorID() == null ? licence.getDistributorID() == null : getDistributorID().equals(
					licence.getDistributorID());
			ret &= getLicenceType() == null ? licence.getLicenceType() == null : getLicenceType()
					.equals(licence.getLicenceType());
			ret &= getLicensee() == null ? licence.getLicensee() == null : getLicensee().equals(licence.getLicensee());
			// List equality compares element by element and in order; the left list is never null
			// because mailAddresses never is.
			ret &= getMailAddresses().equals(licence.getMailAddresses());
			ret &= getVersion() == null ? licence.getVersion() == null : getVersion().equals(licence.getVersion());
			// Compared with ==, so two activations match only if they are the same instance.
			ret &= getActivation() == licence.getActivation();
			ret &= getTimeLimitStart() == null ? licence.getTimeLimitStart() == null : getTimeLimitStart().equals(
					licence.getTimeLimitStart());
			ret &= getTimeLimitEnd() == null ? licence.getTimeLimitEnd() == null : getTimeLimitEnd().equals(
					licence.getTimeLimitEnd());
			ret &= getTransactionLimit() == licence.getTransactionLimit();
			ret &= getKnownUserLimit() == licence.getKnownUserLimit();
			ret &= getUsingUserLimit() == licence.getUsingUserLimit();
			ret &= getIPAddressLimit() == licence.getIPAddressLimit();
			ret &= getIPAddressMask() == licence.getIPAddressMask();
			// The getters return copies, so the arrays are compared by content with Arrays.equals;
			// a null here matches only a null on the other side.
			ret &= getProcessTypeLimit() == null ? licence.getProcessTypeLimit() == null : Arrays.equals(
					getProcessTypeLimit(), licence.getProcessTypeLimit());
			ret &= isWebClientEnabled() == licence.isWebClientEnabled();
			ret &= isEscalationEnabled() == licence.isEscalationEnabled();
			// getProducts on this object never returns null, so in practice the Map.equals branch
			// always runs, and it compares entries whatever map class the other side uses.
			ret &= getProducts() == null ? licence.getProducts() == null : getProducts().equals(licence.getProducts());
			ret &= isProcessFlexibilityEnabled() == licence.isProcessFlexibilityEnabled();
			ret &= getProcessFlexibiltyEnabledTemplates() == null ? licence.getProcessFlexibiltyEnabledTemplates() == null
					: Arrays.equals(getProcessFlexibiltyEnabledTemplates(),
							licence.getProcessFlexibiltyEnabledTemplates());
			ret &= isRuntimeFlexibilityEnabled() == licence.isRuntimeFlexibilityEnabled();
			ret &= getRuntimeFlexibiltyEnabledTemplates() == null ? licence.getRuntimeFlexibiltyEnabledTemplates() == null
					: Arrays.equals(getRuntimeFlexibiltyEnabledTemplates(), licence.getRuntimeFlexibiltyEnabledTemplates());
			// As with products, the null branch is never taken for this class, because additions
			// is always a map.
			ret &= getAdditions() == null ? licence.getAdditions() == null : getAdditions().equals(licence.getAdditions());
		}
		return ret;
	}
}
