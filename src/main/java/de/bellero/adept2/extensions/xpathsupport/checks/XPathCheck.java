package de.bellero.adept2.extensions.xpathsupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration2.Configuration;

public class XPathCheck extends AbstractExecutableComponentCheck
{

	private final static String	CHECK_ID	= "XPath Activity Check";

	public XPathCheck(Configuration config, AllExecutableComponentChecks mgr)
	{
		super("de.bellero.xml.XPath", CHECK_ID, mgr);
	}

	public XPathCheck(Configuration config, AllExecutableComponentChecks mgr,
			Registry registry)
	{
		this(config, mgr);
	}

	@Override
	public void performCheckSpi(AbstractActivity actSpi)
	{
		// XPath activities are only allowed in the null context
		if(!actSpi.getGUIContextID().equals("NullContext"))
		{
			// No check returns early, so a single run collects every problem of the activity.
			this.addReportEntry(
					CheckReport.ResultType.FAILURE,
					"ActTypeChecks.XPath.FalseContext",
					NonLocalisedString.nonLoc("NullContext"),
					NonLocalisedString.nonLoc(actSpi.getGUIContextID()));
		}
		
		// Activity has to (respectively can) operate in namespace-aware mode
		// or in namespace-non-aware mode
		String namespaceAware = actSpi.getConfiguration().getString(
				"namespaceAware");
		if (!StringTools.hasValue(namespaceAware))
		{
			this.addReportEntry(CheckReport.ResultType.FAILURE,
					"ActTypeChecks.XPath.NoNamespace");
		}
		boolean nsAware = Boolean.TRUE.equals(ConfigurationTools.parseBoolean(namespaceAware));
		
		// There is only one input parameter allowed
		if (1 != actSpi.getParameters(ActivityConstants.AccessType.READ).size())
		{
			// There is more or less than one input parameter defined
			this.addReportEntry(CheckReport.ResultType.FAILURE,
					"ActTypeChecks.XPath.OnlyOneInputParam");
		}

		// All input parameters have to be of a supported type
		for (Parameter input : actSpi.getParameters(ActivityConstants.AccessType.READ))
		{
			// Each input parameter of an unsupported type adds its own entry. Two such inputs
			// therefore yield the count failure plus two type failures.
			switch (input.getDataType())
			{
				// fall through --> valid data types
				case STRING:
				case URI:
				case USERDEFINED:
					break;
				default:
					// Invalid data type
					this.addReportEntry(CheckReport.ResultType.FAILURE,
							"ActTypeChecks.XPath.InvalidInputParamType");
			}

		}

		// XPath expressions need to be compilable and written to valid output parameters
		for (Parameter output : actSpi.getParameters(ActivityConstants.AccessType.WRITE))
		{
			String expr = output.getConfiguration().getString(
					"expression");
			// A missing expression is reported, but the date checks below still run for this
			// parameter.
			if (expr == null || expr.equals(""))
			{
				// No XPath expression has been assigned to this parameter
				this.addReportEntry(CheckReport.ResultType.FAILURE,
						"ActTypeChecks.XPath.NoAssignedExpression", output);
			} else
			{
				// Compile XPath expression
				XPath xPath;
				try
				{
					// A fresh XPath is built for each output parameter. The expression is only
					// compiled to catch syntax errors and is never evaluated here.
					xPath = XPathFactory.newInstance().newXPath();
					if (nsAware)
					{
						// In namespace-aware mode every prefix in the expression, whatever its
						// name, resolves to the XHTML namespace.
						xPath.setNamespaceContext(new SimpleNamespaceContext());
					}
					xPath.compile(expr);
				} catch (XPathExpressionException e)
				{
					//XPath syntax error, the expression cannot be compiled
					this.addReportEntry(CheckReport.ResultType.FAILURE,
							"ActTypeChecks.XPath.UncompiledXpathExpression",
							NonLocalisedString.nonLoc(expr));
				}
			}
			
			// Next, we will check the date format configuration
			// (only if we are really dealing with date format)
			if (output.getDataType() == ProcessConstants.AdeptDataType.DATE)
			{
				String dateFormat = output.getConfiguration()
						.getString("dateFormat");
				if (!StringTools.hasValue(dateFormat))
				{
					// A missing pattern is not an error,
					// but the process designer should know about it
					this.addReportEntry(CheckReport.ResultType.INFO,
							"ActTypeChecks.XPath.UnspecifiedDataFormatPattern",
							output);
				} else
				{
					// Make sure that the date pattern makes sense
					// and can be handled by the current system
					try
					{
						// The format is built only to validate the pattern and is then discarded.
						// Unknown pattern letters or an unclosed quote raise
						// IllegalArgumentException.
						new SimpleDateFormat(dateFormat);
					} catch (IllegalArgumentException e)
					{
						this.addReportEntry(CheckReport.ResultType.FAILURE,
								"ActTypeChecks.XPath.InvalidDataFormatPattern",
								output, NonLocalisedString.nonLoc(dateFormat));
					}
				}

				String dateLocale = output.getConfiguration()
						.getString("dateLocale");
				// The locale value itself is not parsed. A locale without a format is a FAILURE,
				// and a format without a locale is only INFO.
				if (dateLocale != null && dateLocale.length() > 0)
				{
					// A locale is only meaningful together with a date format
					if (dateFormat == null || dateFormat.equals(""))
					{
						// Only define the locale for a date which has a pattern
						this.addReportEntry(CheckReport.ResultType.FAILURE,
								"ActTypeChecks.XPath.NoDataFormat", output);
					}
				} else
				{
					// While dateLocale is omitted, we can assume the default
					// Locale is valid. But if a dateFormat was also specified
					// we should check at least
					if (dateFormat != null && dateFormat.length() > 0)
					{
						// There is a format specified, but no Locale
						this.addReportEntry(CheckReport.ResultType.INFO,
								"ActTypeChecks.XPath.NoLocale", output);
					}
				}
			}
		}
	}
	
	// Maps every prefix to the XHTML namespace
	private static class SimpleNamespaceContext implements NamespaceContext
	{

		/**
		 * The default prefix is mapped to XHTML as well.
		 */
		public String getNamespaceURI(String prefix)
		{
			return "http://www.w3.org/1999/xhtml";
		}

		/**
		 * Reverse lookups are not implemented here. The context is only used while compiling.
		 */
		public String getPrefix(String namespaceURI)
		{
			return null;
		}

		public Iterator<String> getPrefixes(String namespaceURI)
		{
			return null;
		}
	}

}
