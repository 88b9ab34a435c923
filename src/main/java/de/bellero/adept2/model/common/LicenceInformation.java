package de.bellero.adept2.model.common;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Details of the licence the server operates on.
 */
public interface LicenceInformation
{
	/** @return The licence identification number. */
	public int getLicenceID();

	/**
	 * @return The customer identification.
	 */
	public String getCustomerID();

	/**
	 * @return The distributor identification.
	 */
	public String getDistributorID();

	/** @return The type of the licence. */
	public String getLicenceType();

	/** @return The name of the Licence holder. */
	public String getLicensee();

	/** @return The e-mail addresses associated with the licence. */
	public List<String> getMailAddresses();

	/** @return Name of the release the licence has been created for. */
	public String getRelaseName();

	/**
	 * @return The edition the client has purchased or was granted.
	 * @see LicenceConstants#EDITION_BASIC
	 * @see LicenceConstants#EDITION_STANDARD
	 * @see LicenceConstants#EDITION_PROFESSIONAL
	 */
	public String getEdition();

	/**
	 * Gives the version the licence has been created for.
	 * @return The version.
	 */
	@Deprecated
	public String getVersion();

	/**
	 * @return Whether activation is required.
	 */
	@Deprecated
	public Activation getActivation();

	/**
	 * @return The activation interval in days.
	 * @see #getActivation()
	 */
	public int getActivationInterval();

	/**
	 * @return The first valid day of the licence.
	 * @deprecated use {@link #getTimeLimit()} instead
	 */
	@Deprecated
	public Date getTimeLimitStart();

	/**
	 * @return The last valid day of the licence.
	 * @deprecated use {@link #getTimeLimit()} instead
	 */
	@Deprecated
	public Date getTimeLimitEnd();

	/**
	 * @return The time limitation of the licence.
	 */
	public LocalDate getTimeLimit();

	/** @return The transactional limitation of the licence. */
	public int getTransactionLimit();

	/** @return The known user limitation. */
	public int getKnownUserLimit();

	/** @return The using user limitation. */
	public int getUsingUserLimit();

	/**
	 * @return The IP address limitation.
	 * @see #getIpAddressLimit()
	 * @deprecated Use {@link #getIpAddressLimit()} instead.
	 */
	@Deprecated
	public int getIPAddressLimit();

	/**
	 * IP address limit for client connections.
	 * @return The IP address as bytes, like {@code InetAddress.getAddress()}.
	 */
	public byte[] getIpAddressLimit();

	/**
	 * IP address subnet mask relative to the limit answered from {@link #getIpAddressLimit()}.
	 * @return The subnet mask.
	 */
	public byte getIPAddressMask();

	/**
	 * An optional limitation of used process types.
	 * @return All process types or process type patterns that are allowed for application.
	 */
	public String[] getProcessTypeLimit();

	/**
	 * Check whether the licence entitles the client to use the web client.
	 * @return True, if the addition module is granted.
	 * @deprecated use feature {@link LicenceConstants#FEATURE_WEB_CLIENT} to check usage licence instead
	 */
	@Deprecated
	public boolean isWebClientEnabled();

	/**
	 * Check whether the licence entitles the client to use escalation.
	 * @return True, if the related addition module is granted.
	 * @deprecated use feature {@link LicenceConstants#FEATURE_ESCALATION} to check usage licence instead
	 */
	@Deprecated
	public boolean isEscalationEnabled();

	/**
	 * Products the client has purchased.
	 * @return The products mapped to whether they are activated.
	 * @deprecated use {@link #getAdditions()} instead
	 */
	@Deprecated
	public Map<String, Boolean> getProducts();

	/**
	 * Check whether the licence enables the flexibility of process templates in general.
	 * @return True, if the feature module is granted.
	 * @see #getProcessFlexibiltyEnabledTemplates()
	 * @deprecated use feature {@link LicenceConstants#FEATURE_PROCESS_FLEXIBILITY} to check usage licence instead
	 */
	@Deprecated
	public boolean isProcessFlexibilityEnabled();

	/**
	 * The process types for which process flexibility is enabled.
	 * @return All targeted process types or patterns of process types.
	 */
	@Deprecated
	public String[] getProcessFlexibiltyEnabledTemplates();

	/**
	 * Check whether the licence enables the flexibility of process instances in general.
	 * @return True, if the feature module is granted.
	 * @see #getRuntimeFlexibiltyEnabledTemplates()
	 * @deprecated use feature {@link LicenceConstants#FEATURE_RUNTIME_FLEXIBILITY} to check usage licence instead
	 */
	@Deprecated
	public boolean isRuntimeFlexibilityEnabled();

	/**
	 * The process types for which runtime flexibility is enabled.
	 * @return All targeted process types or patterns of process types.
	 */
	@Deprecated
	public String[] getRuntimeFlexibiltyEnabledTemplates();

	/**
	 * @return all additional modules.
	 */
	public Map<String, String> getAdditions();

	/** @return all string based names of activated single features, use {@link LicenceConstants}. */
	public String[] getAdditionalFeatures();

	/**
	 * Definition modes of activation.
	 */
	@Deprecated
	public enum Activation
	{
		/** Activation is not required. */
		NOT_REQUIRED(0),
		/** Activation is required. */
		REQUIRED(1);

		/**
		 * This code is separate from the ordinal. It currently equals the ordinal (0 and 1), but
		 * lookups match on the code, so reordering the constants does not change the mapping.
		 */
		private final int code;

		private Activation(int code)
		{
			this.code = code;
		}

		/**
		 * @return The integer code of this activation mode.
		 */
		public int getCode()
		{
			return code;
		}

		/**
		 * Returns the activation for the given integer code.
		 * @param code
		 * @return The activation instance or <code>null</code> for invalid input.
		 */
		public static Activation valueOf(int code)
		{
			// This is an overload of the generated valueOf(String). Any code other than 0 or 1,
			// for example 2 or -1, yields null rather than an exception, so callers must handle
			// null.
			for (Activation activation : values())
				if (code == activation.getCode())
					return activation;

			return null;
		}

	}
}
