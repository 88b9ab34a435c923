/*
 * Validates the configuration of an XPath activity template and records every problem it finds as
 * a report entry instead of stopping at the first. performCheckSpi checks the GUI context, the
 * namespaceAware setting, and the count and types of input parameters. For each output parameter
 * it then compiles the XPath expression and, for date outputs, checks the format pattern and
 * locale. The namespaceAware value read early decides whether each expression is compiled with the
 * nested context that resolves every prefix. Each message is a key in one resource bundle,
 * reported at FAILURE or INFO severity.
 */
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

import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * An activity check, that can handle xpath activities<br/>
 * 
 * The check takes notice of:<br/>
 * Namespace Awareness<br/>
 * The XPath expressions associated with output parameters<br/>
 * DateTime formats and locales associated with DateTime output parameters<br/>
 */
public class XPathCheck extends AbstractExecutableComponentCheck
{

	private static final String CHECK_ID	= "XPath Activity Check";

	/**
	 * Base name of the resource bundle that every report key in this check is looked up in.
	 */
	private static final String	BUNDLE		= "de.bellero.adept2.extensions.xpathsupport.checks.XPCBundle";


	public XPathCheck( Configuration a_configuration, AllExecutableComponentChecks a_checkProvider )
	{
		super( "de.bellero.xml.XPath", CHECK_ID, a_checkProvider );
	}

	public XPathCheck( Configuration a_configuration, AllExecutableComponentChecks a_checkProvider, Registry a_registry )
	{
		this( a_configuration, a_checkProvider );
	}

	@Override
	public void performCheckSpi( AbstractActivity a_activityTemplate )
	{
		// A mismatch is reported, but checking goes on so later problems are also collected.
		if ( !a_activityTemplate.getGUIContextID().equals( "NullContext" ) )
			addReportEntry( CheckReport.ResultType.FAILURE, "FalseContext", BUNDLE, NonLocalisedString.nonLoc( "NullContext" ),
					NonLocalisedString.nonLoc( a_activityTemplate.getGUIContextID() ) );

		String nsAware = a_activityTemplate.getConfiguration().getString( "namespaceAware" );
		// A missing setting is reported, yet the value is still parsed below to decide how
		// expressions are compiled.
		if ( nsAware == null || nsAware.equals( "" ) )
			addReportEntry( CheckReport.ResultType.FAILURE, "NoNamespace", BUNDLE, new LocalisedString[0] );
		boolean namespaceAwareness = ConfigurationTools.parseBoolean( nsAware );

		// Zero inputs and two inputs both produce this same failure.
		if ( a_activityTemplate.getParameters( ActivityConstants.AccessType.READ ).size() != 1 )
			addReportEntry( CheckReport.ResultType.FAILURE, "OnlyOneInputParam", BUNDLE, new LocalisedString[0] );

		for ( Parameter iParam : a_activityTemplate.getParameters( ActivityConstants.AccessType.READ ) )
		{
			switch ( iParam.getDataType() )
			{
				// STRING falls through to URI and USERDEFINED, so these three types are accepted;
				// any other type adds one failure per such parameter.
				case STRING:
					// Input param type is XML is not checked here, in order not to cause an error, when using a
					// StringToXMLDataFlow
				case URI:
				case USERDEFINED:
					continue;

				default:
					addReportEntry( CheckReport.ResultType.FAILURE, "InvalidInputParamType", BUNDLE, new LocalisedString[0] );
			}
		}

		for ( Parameter oParam : a_activityTemplate.getParameters( ActivityConstants.AccessType.WRITE ) )
		{
			final String expression = oParam.getConfiguration().getString( "expression" );
			if ( expression == null || expression.equals( "" ) )
				addReportEntry( CheckReport.ResultType.FAILURE, "NoAssignedExpression", BUNDLE, new LocalisedString[] { oParam } );
			else
			{
				try
				{
					// A fresh XPath object per expression keeps one expression's namespace context
					// from carrying over to the next.
					XPath xPath = XPathFactory.newInstance().newXPath();
					if ( namespaceAwareness )
						xPath.setNamespaceContext( new SimpleNamespaceContext() );
					// Compiled only to prove the syntax is valid; the result is discarded, and a
					// syntax error lands in the catch below.
					xPath.compile( expression );
				}
				catch ( XPathExpressionException e )
				{
					addReportEntry( CheckReport.ResultType.FAILURE, "UncompiledXpathExpression", BUNDLE,
							new LocalisedString[] { NonLocalisedString.nonLoc( expression ) } );
				}
			}

			// Only DATE outputs get the format and locale checks; the expression check above
			// applies to every output.
			if ( oParam.getDataType() == ProcessConstants.AdeptDataType.DATE ) // datetime additionals
			{
				String pattern = oParam.getConfiguration().getString( "dateFormat" );
				if ( pattern == null || pattern.equals( "" ) )
					addReportEntry( CheckReport.ResultType.INFO, "UnspecifiedDataFormatPattern", BUNDLE, new LocalisedString[] { oParam } );
				else
				{
					try
					{
						// The constructor throws IllegalArgumentException for a bad pattern such
						// as one with an unquoted letter that is not a pattern letter;
						// "yyyy-MM-dd" passes.
						new SimpleDateFormat( pattern );
					}
					catch ( IllegalArgumentException e )
					{
						addReportEntry( CheckReport.ResultType.FAILURE, "InvalidDataFormatPattern", BUNDLE,
								new LocalisedString[] { oParam, NonLocalisedString.nonLoc( pattern ) } );
					}
				}

				final String loc = oParam.getConfiguration().getString( "dateLocale" );
				// With locale "de" and no pattern, this parameter gets the earlier INFO for the
				// missing pattern and then this FAILURE, so two entries.
				if ( loc != null && loc.length() > 0 )
				{
					if ( pattern == null || pattern.equals( "" ) )
						addReportEntry( CheckReport.ResultType.FAILURE, "NoDataFormat", BUNDLE, new LocalisedString[] { oParam } );
				}
				else
				{
					// The reverse case, a pattern with no locale, is only informational.
					if ( pattern != null && pattern.length() > 0 ) // locale is null/empty but pattern is set
						addReportEntry( CheckReport.ResultType.INFO, "NoLocale", BUNDLE, new LocalisedString[] { oParam } );
				}
			}
		}
	}

	/**
	 * Maps every prefix to one fixed namespace URI, so prefixed names in an expression compile
	 * whatever prefix they use.
	 */
	private static class SimpleNamespaceContext implements NamespaceContext
	{

		public SimpleNamespaceContext()
		{
		}

		@Override
		public String getNamespaceURI( String prefix )
		{
			// needs an actual URI for check purposes, since URIs are used when assigning new namespace prefixes
			// XHTML namespace is chosen arbitrarily
			return "http://www.w3.org/1999/xhtml";
		}

		@Override
		public String getPrefix( String namespaceURI )
		{
			// Only prefix-to-URI lookups are answered; reverse lookups give null.
			return null;
		}

		@Override
		public Iterator<String> getPrefixes( String namespaceUri )
		{
			return null;
		}

	}
}
