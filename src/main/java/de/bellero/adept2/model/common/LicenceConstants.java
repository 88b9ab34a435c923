package de.bellero.adept2.model.common;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Constants that may be used by technical code to find out the licence type of a given
 * {@link LicenceInformation}.
 */
public class LicenceConstants
{
	/** Prefix for an activated product. */
	@Deprecated
	public static final String CONF_PREFIX_PRODUCT = "Product";

	/** Prefix for an activated addition. */
	public static final String CONF_PREFIX_ADDITION = "Addition";

	/** Prefix for an activated feature. */
	public static final String CONF_PREFIX_FEATURE = "Feature";

	/** Product name for the standalone process template editor. */
	@Deprecated()
	public static final String PRODUCT_STANDALONE_PROCESS_TEMPLATE_EDITOR = "Standalone Process Template Editor";

	/** Product name for the standalone test client. */
	@Deprecated
	public static final String PRODUCT_STANDALONE_TEST_CLIENT = "Standalone Test Client";

	/** Product name for the process template editor. */
	@Deprecated
	public static final String PRODUCT_PROCESS_TEMPLATE_EDITOR = "Process Template Editor";

	/** Product name for the failover cluster. */
	@Deprecated
	public static final String PRODUCT_FAILOVER_CLUSTER = "Failover Cluster";

	/** Feature name for the web client. */
	@Deprecated
	public static final String FEATURE_WEB_CLIENT = "WebClient";

	/** Feature name for process flexibility. */
	@Deprecated
	public static final String FEATURE_PROCESS_FLEXIBILITY = "ProcessFlexibility";
	/** Feature name for runtime flexibility. */
	@Deprecated
	public static final String FEATURE_RUNTIME_FLEXIBILITY = "RuntimeFlexibility";
	/** Feature name for the form designer. */
	public static final String FEATURE_FORM_DESIGNER = "FormDesigner";
	/** Feature name for the excel export. */
	public static final String FEATURE_EXCEL_EXPORT = "ExcelExport";
	/** Feature name for the Outlook add-in. */
	public static final String FEATURE_OUTLOOK_ADDIN = "OutlookAddin";
	/** Feature name for escalation. */
	public static final String FEATURE_ESCALATION = "Escalation";
	/** Feature name for collaboration. */
	public static final String FEATURE_COLLABORATION = "Collaboration";
	/** Feature name for prototyping. */
	public static final String FEATURE_PROTOYPING = "Prototyping";
	/** Feature name for monitoring. */
	public static final String FEATURE_MONITORING = "Monitoring";
	/** Feature name for the LDAP connector. */
	public static final String FEATURE_LDAP_CONNECTOR = "LDAPConnector";
	/** Feature name for custom activities. */
	public static final String FEATURE_CUSTOM_ACTIVITIES = "CustomActivities";
	/** Feature name for events. */
	public static final String FEATURE_EVENTS = "Events";
	/** Feature name for the failover cluster. */
	public static final String FEATURE_FAILOVER_CLUSTER = "FailoverCluster";
	/** Feature name for developer tools. */
	public static final String FEATURE_DEVELOPER_TOOLS = "DeveloperTools";
	/** Feature name for the ILM API. */
	public static final String FEATURE_ILM_API = "IlmApi";

	/**
	 * The basic edition. It contains no default features.
	 */
	public static final String EDITION_BASIC = "Basic";
	/**
	 * The standard edition.
	 */
	public static final String EDITION_STANDARD = "Standard";
	/**
	 * The professional edition. It contains all default features.
	 */
	public static final String EDITION_PROFESSIONAL = "Professional";

	/**
	 * Check if a feature (defined by this class) flagged as allowed.
	 * @param feature to check.
	 * @param licInf Specification of the Licence assigned to this server.
	 * @return <code>true</code> is allowed, otherwise <code>false</code>.
	 */
	public static boolean isLicensed(String feature, LicenceInformation licInf)
	{
		// A null licInf throws a NullPointerException. An unknown edition with no additional
		// features yields null, which is reported as not licensed.
		Collection<String> feats = getLicensedFeatures(licInf);
		if (feats != null && feats.contains(feature))
			return true;
		return false;
	}

	/**
	 * Search for all licensed features.
	 * @param licInf Specification of the Licence assigned to this server.
	 * @return All licensed features by the edition and additional ones.
	 */
	protected static final Collection<String> getLicensedFeatures(LicenceInformation licInf)
	{
		// The edition is matched exactly and case-sensitively. A null or unknown edition yields
		// null, and for Basic the result is an immutable empty set.
		Collection<String> ret = getDefaultFeaturesFor(licInf.getEdition());
		String[] addFeats = licInf.getAdditionalFeatures();
		if (addFeats != null && addFeats.length > 0)
		{
			// The defaults are copied rather than extended in place because the Basic default is
			// the immutable empty set.
			if (ret == null)
				ret = new HashSet<>(addFeats.length);
			else
			{
				Collection<String> newRet = new HashSet<>(ret.size() + addFeats.length);
				newRet.addAll(ret);
				ret = newRet;
			}

			for (String addFeat : addFeats)
				ret.add(addFeat);
		}

		// Deprecated flags and products are applied only when the edition or the additional
		// features produced some collection. A licence with an unknown edition and no additional
		// features stays null even if those flags are set.
		if (ret != null)
			ret = addDeprecatedFeatures(licInf, ret);

		// Callers receive a read-only view, so they cannot alter the computed feature set.
		return ret != null ? Collections.unmodifiableCollection(ret) : null;
	}

	/**
	 * Collect the offered features and additions for a default edition.
	 * @param edition Value of the {@link LicenceInformation#getEdition()}.
	 * @return The restricted edition with the features or <code>null</code> for invalid assigned edition.
	 */
	protected static final Collection<String> getDefaultFeaturesFor(String edition)
	{
		Collection<String> ret = null;
		if (EDITION_BASIC.equals(edition))
			ret = Collections.emptySet();
		else if (EDITION_STANDARD.equals(edition) || EDITION_PROFESSIONAL.equals(edition))
		{
			// A capacity of 20 holds all 13 Professional features without rehashing.
			ret = new HashSet<>(20);
			// Professional is the five Standard features plus these eight, giving 13 in total.
			if (EDITION_PROFESSIONAL.equals(edition))
			{
				ret.add(FEATURE_OUTLOOK_ADDIN);
				ret.add(FEATURE_MONITORING);
				ret.add(FEATURE_LDAP_CONNECTOR);
				ret.add(FEATURE_CUSTOM_ACTIVITIES);
				ret.add(FEATURE_EVENTS);
				ret.add(FEATURE_FAILOVER_CLUSTER);
				ret.add(FEATURE_DEVELOPER_TOOLS);
				ret.add(FEATURE_ILM_API);
			}
			ret.add(FEATURE_FORM_DESIGNER);
			ret.add(FEATURE_EXCEL_EXPORT);
			ret.add(FEATURE_ESCALATION);
			ret.add(FEATURE_COLLABORATION);
			ret.add(FEATURE_PROTOYPING);
		}

		return ret;
	}

	/**
	 * Adds the features implied by deprecated licence settings to the features in {@code feats}. The parameter
	 * {@code feats} is never modified; it is returned itself if nothing has been added, otherwise an extended copy.
	 * @param licInf Specification of the Licence assigned to this server.
	 * @param feats The features to extend.
	 * @return The features of {@code feats} extended by the ones implied by deprecated settings.
	 */
	private static Collection<String> addDeprecatedFeatures(LicenceInformation licInf, Collection<String> feats)
	{
		// This method works on a copy because feats may be unmodifiable, and the contract promises
		// it is never changed.
		Collection<String> ret = new HashSet<>(feats);
		if (licInf.isEscalationEnabled())
			ret.add(FEATURE_ESCALATION);
		if (licInf.isRuntimeFlexibilityEnabled())
			ret.add(FEATURE_PROTOYPING);

		Map<String, Boolean> prods = licInf.getProducts();
		if (prods != null && !prods.isEmpty())
		{
			// get() is auto-unboxed, so a product key mapped to null throws a
			// NullPointerException. Because of the else, the failover cluster product is checked
			// only when the test client entry is absent or false.
			if (prods.containsKey(LicenceConstants.PRODUCT_STANDALONE_TEST_CLIENT) && prods.get(PRODUCT_STANDALONE_TEST_CLIENT))
				ret.add(FEATURE_PROTOYPING);
			else if (prods.containsKey(LicenceConstants.PRODUCT_FAILOVER_CLUSTER) && prods.get(PRODUCT_FAILOVER_CLUSTER))
				ret.add(FEATURE_FAILOVER_CLUSTER);
		}

		// ret is always a superset of feats, so equal sizes mean nothing was added. In that case
		// the original is returned, as the method comment promises.
		if (feats.size() == ret.size())
			ret = feats;

		return ret;
	}
}
