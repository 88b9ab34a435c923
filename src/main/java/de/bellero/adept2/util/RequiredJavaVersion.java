/*
 * Decides whether the running Java runtime is acceptable by matching its vendor and specification
 * version against a fixed table, and returns a Pair of a fail flag and a message. The public entry
 * points only choose which message templates and product name to pass, and all of them funnel into
 * the package-private overload that takes the JavaVersion. The flag is true for a hard failure and
 * false for a warning; both flag and message stay null when nothing needs reporting.
 */
package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;

import java.util.Locale;

import nl.GlobalMessagesLoader;

public final class RequiredJavaVersion
{

	/** Vendor, specification version, minimum version and optional minimum VM version. */
	private static final String[][] versions = new String[][] { new String[] { "Oracle Corporation", "11", "11", null }, new String[] { "AdoptOpenJDK", "11", "11", null },
			new String[] { "Eclipse Foundation", "11", "11.0.12", null }, new String[] { "Eclipse Adoptium", "11", "11.0.13", null }, new String[] { "International Business Machines Corporation", "11",
					"11.0.12", null }, new String[] { "Oracle Corporation", "17", "17.0.1", null }, new String[] { "Eclipse Adoptium", "17", "17.0.1", null }, new String[] { "IBM Corporation", "17", "17.0.1", null } };

	/**
	 * Used only for runtimes whose vendor and specification pair matches no table row.
	 */
	private static final String minimumSpecification = "11";


	private RequiredJavaVersion()
	{
		// Cannot be instantiated.
	}
	
	public static Pair<Boolean, String> checkJavaProduct(String productName)
	{
		return checkJava(null, null, null, productName);
	}

	public static Pair<Boolean, String> checkJavaMessage(String preformattedFailMsg, String preformattedWarnMsg)
	{
		return checkJava(preformattedFailMsg, preformattedWarnMsg, null, null);
	}

	public static Pair<Boolean, String> checkJavaMessage(String preformattedFailMsg, String preformattedWarnMsg, String preformattedFcsMsg)
	{
		return checkJava(preformattedFailMsg, preformattedWarnMsg, preformattedFcsMsg, null);
	}

	protected static Pair<Boolean, String> checkJava(String preformattedFailMsg, String preformattedWarnMsg, String preformattedFcsMsg, String productName)
	{
		return checkJava(JavaVersion.getCurrent(), preformattedFailMsg, preformattedWarnMsg, preformattedFcsMsg, productName);
	}

	/**
	 * Checks run in a fixed order: table rows, then unknown runtimes, then early access. Each
	 * later step runs only while fail is still null, so the first decision wins.
	 */
	static Pair<Boolean, String> checkJava(JavaVersion current, String preformattedFailMsg, String preformattedWarnMsg, String preformattedFcsMsg, String productName)
	{
		String msg = null;
		String ret = null;
		Boolean fail = null;

		// True when any table row matches both vendor and specification version; only then is a
		// row's minimum version enforced instead of the generic minimum specification.
		boolean known = false;
		for (String[] version : versions)
		{
			if (current.isVendor(version[0]) && current.isSpecificationVersion(version[1]))
			{
				known = true;
				break;
			}
		}

		String cn = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");

		if (preformattedFailMsg == null)
		{
			// The doubled %%s survive the first format as %s, so with productName "Foo" this
			// becomes "The %s Foo requires at least Java %s ..." for the later call with company
			// name, required version and current runtime. A custom fail template must take those
			// same three arguments.
			msg = "The %%s %s requires at least Java %%s to run, but was started with %%s! Shutting down.";
			msg = String.format(msg, (productName != null ? productName : ""));
		}
		else
			msg = preformattedFailMsg;

		// There is no break, so a later failing row overwrites ret. A row whose minimum VM version
		// the runtime meets still falls through to the plain minimum version check.
		for (String[] version : versions)
		{
			if ((version[3] != null) && current.isVendor(version[0]) && current.isSpecificationVersion(version[1]) && !current.satisfiesMinimumVmVersion(version[3]))
			{
				ret = String.format(msg, cn, String.format("'%s' (%s[%s])", version[0], version[2], version[3]), current);
				fail = true;
			}
			else if (current.isVendor(version[0]) && current.isSpecificationVersion(version[1]) && !current.satisfiesMinimumVersion(version[2]))
			{
				ret = String.format(msg, cn, String.format("'%s' (%s)", version[0], version[2]), current);
				fail = true;
			}
		}

		if ((fail == null) && !known)
		{
			// This failure message ignores preformattedFailMsg.
			if (!current.satisfiesMinimumSpecification(minimumSpecification))
			{
				msg = "The current %s does not meet the minimum specification version '%s'!";
				ret = String.format(msg, current, minimumSpecification);
				fail = true;
			}
			else
			{
				if (preformattedWarnMsg == null)
				{
					msg = "The %s %s was started with %s. This Java version is untested, so use it at your own risk!";
					ret = String.format(msg, cn, (productName != null ? productName : ""), current);
					fail = false;
				}
				else
				{
					msg = preformattedWarnMsg;
					// Custom warning and early-access templates get only two arguments: company
					// name and current runtime.
					ret = String.format(msg, cn, current);
					fail = false;
				}
			}
		}

		// Fail is still null here only for known runtimes that passed, so the early-access warning
		// applies just to them.
		if ((fail == null) && !current.isFCS())
		{
			if (preformattedFcsMsg == null)
			{
				msg = "The %s %s was started with %s. This is an untested early access Java version, so use it at your own risk!";
				ret = String.format(msg, cn, (productName != null ? productName : ""), current);
				fail = false;
			}
			else
			{
				msg = preformattedFcsMsg;
				ret = String.format(msg, cn, current);
				fail = false;
			}
		}

		// For a known, satisfied, non-early-access runtime, both values of the pair are null.
		return new Pair<Boolean, String>(fail, ret);
	}

}
