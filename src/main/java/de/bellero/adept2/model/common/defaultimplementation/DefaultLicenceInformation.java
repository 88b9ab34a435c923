/*
 * Holds the terms of a licence: identity and customer data, product release and edition,
 * activation interval, expiry date, limits on transactions and users, an optional IP address
 * binding, allowed process types, and feature flags and extra properties. Two constructors fill
 * the same fields from different argument sets. The older one takes explicit flags and dates. The
 * newer one takes a shorter list, checks it, and derives the activation mode, the Date expiry and
 * the product flags from it. The copy constructor converts any LicenceInformation through the
 * newer one. Getters hand out copies or read-only views, and several fall back to defaults when a
 * field is null or unset, while equals compares through the getters against any
 * LicenceInformation.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.LicenceConstants;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.EqualityTools;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of <code>LicenceInformation</code>.
 * 
 * The limits are defined as follows: 0 means unlimited, Integer.MAX_VALUE
 * means infinity (i. e. unlimited in the future).
 */
public class DefaultLicenceInformation implements LicenceInformation, Serializable
{
   private static final long   serialVersionUID = 7721837169216173061L;

   private final int           licenceID;

   private final String        customerID;

   private final String        distributorID;

   private final String        licenceType;

   private final String        licensee;

   private final String[]      mailAddresses;

   protected final String      releaseName;

   protected final String      edition;

   private final String        version;

   private final Activation    activation;

   /**
    * Activation interval: a value above 0 means activation is required, and Integer.MAX_VALUE, as
    * set by the older constructor, stands for infinity.
    */
   protected final int         actInterval;

   private final Date          timeLimitStart;

   private final Date          timeLimitEnd;

   /**
    * Expiry as a local date, kept beside timeLimitEnd; each constructor derives one from the other
    * using the system default time zone.
    */
   protected final LocalDate   timeLimit;

   /**
    * For this limit and the two user limits, 0 means no limit; the newer constructor maps null and
    * non-positive arguments to 0.
    */
   private final int           transactionLimit;

   private final int           knownUserLimit;

   private final int           usingUserLimit;

   /**
    * Byte form of ipAddress; not final so that readObject can rebuild it, and null when the newer
    * constructor gets no IP binding.
    */
   private byte[]                    ipAddressArr;
   
   private final int                 ipAddress;

   /**
    * A mask of 0 means no IP binding, which createIpAddressLimit relies on when copying another
    * licence.
    */
   private final byte          ipMask;

   private final String[]      typeLimit;

   private final boolean       isWebClientEnabled;

   private final boolean       isEscalationEnabled;

   /** Hold information on certain additional products. */
   private final HashMap<String, Boolean> products;

   private final boolean       isProcessFlexibilityEnabled;

   private final String[]      processFlexibilityTypes;

   private final boolean       isRuntimeFlexibilityEnabled;

   private final String[]      runtimeFlexibilityTypes;

   /**
    * Free-form property-value pairs; both constructors store their own copy here and never leave
    * it null.
    */
   private final HashMap<String, String> additions;

   /**
    * Feature names returned by getAdditionalFeatures; null means none are licensed, and the older
    * constructor always leaves it null.
    */
   protected String[]                   addFeatures;

   /**
    * Initialises the <code>DefaultLicenceInformation</code> with the given
    * values.
    * 
    * @deprecated use constructor with short list of arguments. Other flags may be queried using the additions map
    *   	{@link #isEscalationEnabled()}, {@link #isRuntimeFlexibilityEnabled()}, {@link #isProcessFlexibilityEnabled()}, 
    *   	{@link #isWebClientEnabled()}
    */
   @Deprecated
   public DefaultLicenceInformation(int licenceID, String customerID,
         String distributorID, String licenceType, String licensee,
         String[] mailAddress, String version, Activation activation,
         Date timeLimitStart, Date timeLimitEnd, int transactionLimit,
         int knownUserLimit, int usingUserLimit, int ipAddress,
         byte ipMask, String[] typeLimit, boolean isWebClientEnabled,
         boolean isEscalationEnabled, Map<String, Boolean> products,
         boolean isProcessFlexibilityEnabled, String[] processFlexibilityTypes, 
         boolean isRuntimeFlexibilityEnabled, String[] runtimeFlexibilityTypes, 
         Map<String, String> additions)
   {
      this.licenceID = licenceID;
      this.customerID = customerID;
      this.distributorID = distributorID;
      this.licenceType = licenceType;
      this.licensee = licensee;
      // A null array becomes empty so getMailAddresses and hashCode can iterate it without a
      // check; otherwise a copy keeps later changes by the caller out.
      if (mailAddress == null)
         this.mailAddresses = new String[0];
      else
         this.mailAddresses = mailAddress.clone();
      // This constructor takes no release or edition arguments, so it stores the same fixed values
      // the getters fall back to.
      this.releaseName = "Chronos";
      this.edition = "Professional";
      this.version = version;
      this.activation = activation;
      // The enum is mapped onto the interval form: NOT_REQUIRED gives 0, anything else, null
      // included, gives Integer.MAX_VALUE.
      if (Activation.NOT_REQUIRED == activation)
         this.actInterval = 0;
      else
         this.actInterval = Integer.MAX_VALUE;
      this.timeLimitStart = (timeLimitStart != null) ? (Date) timeLimitStart
            .clone() : null;
      this.timeLimitEnd = (timeLimitEnd != null) ? (Date) timeLimitEnd.clone()
            : null;
      // The expiry day is the calendar day of timeLimitEnd in the system default zone, so the same
      // instant can yield a different day on hosts in other zones.
      if (timeLimitEnd != null)
         timeLimit = timeLimitEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
      else
         timeLimit = null;
      this.transactionLimit = transactionLimit;
      this.knownUserLimit = knownUserLimit;
      this.usingUserLimit = usingUserLimit;
      this.ipAddress = ipAddress;
      // Unlike the newer constructor, this one fills the byte array even when ipAddress is 0.
      this.ipAddressArr = NetworkTools.toBytes(ipAddress);
      this.ipMask = ipMask;
      this.typeLimit = (typeLimit != null) ? typeLimit.clone() : null;
      this.isWebClientEnabled = isWebClientEnabled;
      this.isEscalationEnabled = isEscalationEnabled;
      // Maps are copied so later changes to the caller's map do not reach this instance; null
      // yields an empty map.
      if (products == null)
         this.products = new HashMap<>();
      else
         this.products = new HashMap<>(products);
      this.isProcessFlexibilityEnabled = isProcessFlexibilityEnabled;
      this.processFlexibilityTypes = (processFlexibilityTypes != null) ? processFlexibilityTypes.clone() : null;
      this.isRuntimeFlexibilityEnabled = isRuntimeFlexibilityEnabled;
      this.runtimeFlexibilityTypes = (runtimeFlexibilityTypes != null) ? runtimeFlexibilityTypes.clone() : null;
      if (additions == null)
         this.additions = new HashMap<>();
      else
         this.additions = new HashMap<>(additions);
      this.addFeatures = null;
   }
   
   /**
    * @param licId - licence ID
    * @param custId - vendor customer ID
    * @param distrId - vendor distributor ID
    * @param licType - license type
    * @param licensee - licensee identification (customer name)
    * @param mailAddress - array of e-mail addresses 
    * @param release - engine name (Chronos)
    * @param edition - product edition (Professional)
    * @param actInterval - activation interval, a value greater than 0 requires licence activation
    * @param timeLimit - expiration date
    * @param transactionLimit - number of transactions per day or NULL
    * @param knownUserLimit - number of actor objects or NULL
    * @param usingUserLimit - number of concurrent actors or NULL
    * @param ipAddressLimit - pair IP address - network mask or NULL
    * @param procTypeLimit - array of definition IDs or NULL
    * @param addFeatures - additional features which may be queried using {@link #getAdditionalFeatures()} 
    * @param additions - other property-value pairs
    */
   public DefaultLicenceInformation(int licId, String custId,
         String distrId, String licType, String licensee,
         String[] mailAddress, String release, String edition, int actInterval,
         LocalDate timeLimit, Integer transactionLimit, Integer knownUserLimit,
         Integer usingUserLimit, Pair<Integer, Byte> ipAddressLimit,
         String[] procTypeLimit, String[] addFeatures, Map<String, String> additions)
   {
      this.licenceID = licId;
      // custId, licType, licensee, release and edition pass through ArgChecks.notBlank and the
      // mail array through notEmpty; distrId is stored unchecked and may be null, which toString
      // treats as having no distributor.
      this.customerID = ArgChecks.notBlank(custId, "custId");
      this.distributorID = distrId;
      this.licenceType = ArgChecks.notBlank(licType, "licType");
      this.licensee = ArgChecks.notBlank(licensee, "licensee");
      this.mailAddresses = ArgChecks.notEmpty(mailAddress, "mailAddress").clone();
      
      this.releaseName = ArgChecks.notBlank(release, "release");
      this.edition = ArgChecks.notBlank(edition, "edition");
      // There is no version argument, so getVersion returns this fixed string for every instance
      // built here.
      this.version = "2.X.X-rX";
      this.actInterval = actInterval;
      // Activation follows the interval: 30 gives REQUIRED, while 0 or -1 give NOT_REQUIRED.
      if (actInterval > 0)
         this.activation = Activation.REQUIRED;
      else
         this.activation = Activation.NOT_REQUIRED;
      // No start date is kept here, so getTimeLimitStart returns null.
      this.timeLimitStart = null;
      if (timeLimit != null)
         this.timeLimitEnd = new Date(timeLimit.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
      else
         this.timeLimitEnd = null;
      this.timeLimit = timeLimit;
      // Null and non-positive limits collapse to 0, meaning unlimited: null, 0 and -5 all give 0,
      // while 100 stays 100.
      this.transactionLimit = (transactionLimit != null && transactionLimit > 0) ? transactionLimit : 0;
      this.knownUserLimit = (knownUserLimit != null && knownUserLimit > 0) ? knownUserLimit : 0;
      this.usingUserLimit = (usingUserLimit != null && usingUserLimit > 0)
            ? usingUserLimit : 0;
      // The binding is stored only when the pair and both its parts are present; otherwise
      // address, bytes and mask are all cleared so getIpAddressLimit returns null.
      if (ipAddressLimit != null && ipAddressLimit.getFirst() != null && ipAddressLimit.getSecond() != null)
      {
         this.ipAddress = ipAddressLimit.getFirst();
         this.ipAddressArr = NetworkTools.toBytes(ipAddress);
         this.ipMask = ipAddressLimit.getSecond();
      }
      else
      {
         this.ipAddress = 0;
         this.ipAddressArr = null;
         this.ipMask = 0;
      }
      this.typeLimit = (procTypeLimit != null) ? procTypeLimit.clone() : null;
      // Web client and process flexibility are always enabled here, and both flexibility template
      // lists stay null, so their getters return null.
      this.isWebClientEnabled = true;
      this.isProcessFlexibilityEnabled = true;
      this.processFlexibilityTypes = null;
      this.runtimeFlexibilityTypes = null;
      this.additions = (additions != null) ? new HashMap<>(additions) : new HashMap<>(0);
      this.addFeatures = (addFeatures != null) ? addFeatures.clone() : null;
      
      // The product map and the two flags are filled last, after additions and addFeatures are
      // set, because LicenceConstants.isLicensed receives this partly built instance; during the
      // first call both flags still hold false.
      this.products = new HashMap<>(4);
      this.isEscalationEnabled = LicenceConstants.isLicensed("Escalation", this);
      this.isRuntimeFlexibilityEnabled = LicenceConstants.isLicensed("Prototyping", this);
      // Both standalone tools follow the prototyping check, the template editor is always
      // included, and the failover cluster has its own check.
      this.products.put("Standalone Process Template Editor", this.isRuntimeFlexibilityEnabled);
      this.products.put("Standalone Test Client", this.isRuntimeFlexibilityEnabled);
      this.products.put("Process Template Editor", true);
      this.products.put("Failover Cluster", LicenceConstants.isLicensed("FailoverCluster", this));
   }
   
   /**
    * Initialises the <code>DefaultLicenceInformation</code> from the given
    * instance of a {@link LicenceInformation}.
    * 
    * @param licInf
    *         the instance of a {@link LicenceInformation}
    */
   public DefaultLicenceInformation(LicenceInformation licInf)
   {
      // Every value goes through the checking constructor, so licInf must pass the same checks.
      // Escalation and runtime flexibility are recomputed rather than copied, and the flexibility
      // template lists, version and start date are not carried over.
      this(licInf.getLicenceID(), licInf.getCustomerID(), licInf
            .getDistributorID(), licInf.getLicenceType(), licInf.getLicensee(),
            ArrayTools.toArray(licInf.getMailAddresses(), String.class), licInf
                  .getRelaseName(), licInf.getEdition(), licInf
                  .getActivationInterval(), licInf.getTimeLimit(), Integer
                  .valueOf(licInf.getTransactionLimit()), Integer
                  .valueOf(licInf.getKnownUserLimit()), Integer.valueOf(licInf
                  .getUsingUserLimit()), createIpAddressLimit(licInf), licInf
                  .getProcessTypeLimit(), licInf.getAdditionalFeatures(), licInf.getAdditions());
   }
   
   /**
    * Creates the IP address limit of the given licence information, if present.
    * 
    * @param licInf - the licence information
    * @return - IP address limit as pair
    */
   private static Pair<Integer, Byte> createIpAddressLimit(LicenceInformation licInf)
   {
      Pair<Integer, Byte> ret = null;
      byte[] addr = licInf.getIpAddressLimit();
      byte mask = licInf.getIPAddressMask();
      // A null address or a mask of 0 gives null, so the copy has no IP binding even if the source
      // holds an address with mask 0.
      if (addr != null && mask != 0)
         ret = new Pair<>(NetworkTools.toInt(addr), mask);
      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getLicenceID()
   {
      return licenceID;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getCustomerID()
   {
      return customerID;
   }

   @Override
   public String getDistributorID()
   {
      return distributorID;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getLicenceType()
   {
      return licenceType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getLicensee()
   {
      return licensee;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<String> getMailAddresses()
   {
      // Wraps the internal array without copying; the unmodifiable view stops callers from writing
      // through to it.
      return Collections.unmodifiableList(Arrays.asList(mailAddresses));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRelaseName()
   {
      if (this.releaseName == null)
         // backwards compatibility
         return "Chronos";

      return releaseName;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getEdition()
   {
      if (this.edition == null)
         // backwards compatibility
         return "Professional";

      return edition;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getVersion()
   {
      return version;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Activation getActivation()
   {
      return activation;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getActivationInterval()
   {
      // An instance with activation REQUIRED but interval 0, for example one deserialized from a
      // stream without that field, reports Integer.MAX_VALUE; otherwise the stored interval is
      // returned.
      if ((this.actInterval == 0) && (Activation.REQUIRED == this.activation))
         // backwards compatibility
         return Integer.MAX_VALUE;

      return actInterval;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Date getTimeLimitEnd()
   {
      return timeLimitEnd;
   }

   /**
    * @return Start date of the licence.
    */
   @Override
   public Date getTimeLimitStart()
   {
      return timeLimitStart;
   }
   
   /**
    * @return Expiration date of the licence.
    */
   @Override
   public LocalDate getTimeLimit()
   {
      // When only the end Date is present, the day is derived from it in the system default zone
      // instead of returning null.
      if (this.timeLimit == null && this.timeLimitEnd != null)
         return timeLimitEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

      return timeLimit;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getTransactionLimit()
   {
      return transactionLimit;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getKnownUserLimit()
   {
      return knownUserLimit;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getUsingUserLimit()
   {
      return usingUserLimit;
   }
   
	@Override
	public int getIPAddressLimit()
	{
		// Rebuilds the int from the stored bytes rather than returning ipAddress, so an instance
		// without bytes reports 0.
		return (ipAddressArr != null) ? NetworkTools.toInt(ipAddressArr) : 0;
	}
	
   @Override
   public byte[] getIpAddressLimit()
   {
      // Returns a copy so callers cannot alter the stored address; null means no IP binding.
      return (ipAddressArr != null) ? ipAddressArr.clone() : null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public byte getIPAddressMask()
   {
      return ipMask;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String[] getProcessTypeLimit()
   {
      // A fresh copy on each call; null means no process-type limit, which toString reports as any
      // type allowed.
      String[] res = null;
      if (typeLimit != null)
      {
         res = new String[typeLimit.length];
         System.arraycopy(typeLimit, 0, res, 0, typeLimit.length);
      }

      return res;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isWebClientEnabled()
   {
      return isWebClientEnabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isEscalationEnabled()
   {
      return isEscalationEnabled;
   }
   
   @Override
   public Map<String, Boolean> getProducts()
   {
      // Read-only view over the live map, not a copy.
      return Collections.unmodifiableMap(this.products);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isProcessFlexibilityEnabled()
   {
      return isProcessFlexibilityEnabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String[] getProcessFlexibiltyEnabledTemplates()
   {
      String[] res = null;
      if (processFlexibilityTypes != null)
      {
         res = new String[processFlexibilityTypes.length];
         System
               .arraycopy(processFlexibilityTypes, 0, res, 0,
                     processFlexibilityTypes.length);
      }

      return res;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isRuntimeFlexibilityEnabled()
   {
      return isRuntimeFlexibilityEnabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String[] getRuntimeFlexibiltyEnabledTemplates()
   {
      String[] res = null;
      if (runtimeFlexibilityTypes != null)
      {
         res = new String[runtimeFlexibilityTypes.length];
         System.arraycopy(runtimeFlexibilityTypes, 0, res, 0,
               runtimeFlexibilityTypes.length);
      }

      return res;
   }

   @Override
   public Map<String, String> getAdditions()
   {
      return Collections.unmodifiableMap(this.additions);
   }
   
   @Override
   public String[] getAdditionalFeatures()
   {
      // Copy of the stored array; null means no additional features.
      return (this.addFeatures != null) ? this.addFeatures.clone() : null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // The distributor part is added only when an ID exists.
      String dist = "";
      if (getDistributorID() != null)
         dist = new StringBuilder(" for ").append(getDistributorID()).toString();

      // Each address gets a leading ';' and the first one is removed, so addresses a and b give
      // "a;b"; with no addresses the part becomes " ()".
      StringBuilder mails = new StringBuilder("");
      for (String mailAddr: getMailAddresses())
      {
         mails.append(";");
         mails.append(mailAddr);
      }
      if (mails.length() > 0)
         mails.deleteCharAt(0);
      String mailAddrs = String.format(" (%s)", mails.toString());

      // Product/version.
      String vers = "\n  The licence is valid for %s (%s).";
      vers = String.format(vers, getRelaseName(), getEdition());

      // Time limit.
      String time;
      // Going through getTimeLimit applies its date fallback; the date is printed in ISO local
      // form.
      if (getTimeLimit() != null)
      {
         time = "\n  The licence is valid until %s.";
         time = String.format(time,
               DateTimeFormatter.ISO_LOCAL_DATE.format(getTimeLimit()));
      }
      else
      {
         time = "\n  The licence does not expire.";
      }

      // Known user limit.
      String knownUsers = "\n  The licence has no known user limit.";
      // Each limit equal to 0 is reported as absent, following the rule that 0 means unlimited.
      if (getKnownUserLimit() != 0)
         knownUsers = String.format(
                     "\n  The licence is provided for a maximum of %d known users.",
                     getKnownUserLimit());
      
      // Using user limit.
      String usingUsers = "\n  The licence has no concurrently using user limit.";
      if (getUsingUserLimit() != 0)
         usingUsers = String
               .format(
                     "\n  The licence is provided for a maximum of %d concurrently using users.",
                     getUsingUserLimit());
      
      // Transaction limit
      String transactions = "\n  There is no transaction limit.";
      if (getTransactionLimit() != 0)
         transactions = String
               .format("\n  The licence is provided for a maximum of %d transactions per day.",
                     getTransactionLimit());
      
      // Process type limit.
      String types = "\n  Any process type may be executed.";
      if (getProcessTypeLimit() != null)
         types = String
               .format(
                     "\n  The following process types may be executed: %s.",
                     Arrays.toString(getProcessTypeLimit()));
      
      // IP address limit.
      String address = "\n  The licence is not bound to an IP address.";
      // Uses the byte form with the mask; an instance with no bytes reports no binding.
      if (getIpAddressLimit() != null)
         address =
                String.format(
                      "\n  The licence is bound to IP address %s.",
                      NetworkTools.getIp4AddressString(getIpAddressLimit(), ipMask));
      
      // Check additional features
      String addFeatures = "\n  No additional features are licensed.";
      if (getAdditionalFeatures() != null)
         addFeatures = String
                .format("\n  The following additional features are licensed: %s.",
                      Arrays.toString(getAdditionalFeatures()));

      // Build the string
      return String.format("%s #%d %s %s%s%s.%s%s%s%s%s%s%s%s",
            "BelleRo licence",
            getLicenceID(),
            "issued to", getLicensee(), mailAddrs, dist,
            vers, time, knownUsers, usingUsers, transactions, address, types, addFeatures);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode()
   {
      // Seeds the hash with the interface class and feeds the raw fields; mail addresses are fed
      // one by one, so their order changes the result.
      HashCalc hash = new HashCalc(LicenceInformation.class);
      
      hash.feed(this.licenceID);
      hash.feed(this.customerID);
      hash.feed(this.distributorID);
      hash.feed(this.licenceType);
      hash.feed(this.licensee);
      for (String mailAddress: this.mailAddresses)
         hash.feed(mailAddress);
      hash.feed(this.releaseName);
      hash.feed(this.edition);
      hash.feed(this.activation);
      hash.feed(this.timeLimit);
      hash.feed(this.transactionLimit);
      hash.feed(this.knownUserLimit);
      hash.feed(this.usingUserLimit);
      hash.feed(this.ipAddress);
      hash.feed(this.ipMask);
      hash.feed(this.typeLimit);
      hash.feed(this.additions);
      hash.feed(this.addFeatures);
      
      return hash.hashCode();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   public boolean equals(Object other)
   {
      // Every field is read through the interface getters, so any LicenceInformation
      // implementation can compare equal to this one.
      boolean ret = (other instanceof LicenceInformation);
      if (ret)
      {
         LicenceInformation licence = (LicenceInformation) other;
         ret &= this.getLicenceID() == licence.getLicenceID();
         ret &= EqualityTools.equalsWithNull(this::getCustomerID, licence::getCustomerID);
         ret &= EqualityTools.equalsWithNull(this::getDistributorID, licence::getDistributorID);
         ret &= EqualityTools.equalsWithNull(this::getLicenceType, licence::getLicenceType);
         ret &= EqualityTools.equalsWithNull(this::getLicensee, licence::getLicensee);
         // List equality, so the mail addresses must match in the same order.
         ret &= this.getMailAddresses().equals(licence.getMailAddresses());
         // Going through the getters makes a null release name or edition compare as its default
         // value.
         ret &= this.getRelaseName().equals(licence.getRelaseName());
         ret &= this.getEdition().equals(licence.getEdition());
         // Activation is compared through its interval, so the mapping of REQUIRED with 0 to
         // Integer.MAX_VALUE applies on both sides.
         ret &= this.getActivationInterval() == licence.getActivationInterval();
         ret &= EqualityTools.equalsWithNull(this::getTimeLimit, licence::getTimeLimit);
         ret &= this.getTransactionLimit() == licence.getTransactionLimit();
         ret &= this.getKnownUserLimit() == licence.getKnownUserLimit();
         ret &= this.getUsingUserLimit() == licence.getUsingUserLimit();
         // Byte arrays are compared by content; two null arrays count as equal.
         ret &= Arrays.equals(getIpAddressLimit(), licence.getIpAddressLimit());
         ret &= this.getIPAddressMask() == licence.getIPAddressMask();
         ret &= EqualityTools.equalsWithNull(this::getProcessTypeLimit, licence::getProcessTypeLimit);
         ret &= EqualityTools.equalsWithNull(this::getAdditions, licence::getAdditions);
         ret &= Arrays.equals(getAdditionalFeatures(), licence.getAdditionalFeatures());
      }
      return ret;
   }

   /**
    * @param in - stream to read from
    * @throws IOException -
    * @throws ClassNotFoundException -
    */
   private void readObject(ObjectInputStream in)
           throws IOException, ClassNotFoundException
   {
      // Restores all non-transient fields from the stream first, final ones included.
      in.defaultReadObject();

      // If the stream held only the int address, the byte form is rebuilt so that the getters,
      // equals and toString see the binding; an address of 0 stays without bytes.
      if (ipAddressArr == null && ipAddress != 0)
         ipAddressArr = NetworkTools.toBytes(ipAddress);
   }
}
