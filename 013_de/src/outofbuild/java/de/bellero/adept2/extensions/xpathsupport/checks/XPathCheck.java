/*
 * Validates an XPath activity's setup by recording one report entry per problem found, rather than
 * stopping at the first one. performCheckSpi checks, in turn, the GUI context, the namespaceAware
 * setting, the count and data types of the read parameters, and then each write parameter's XPath
 * expression. For write parameters of type DATE, it also checks the dateFormat and dateLocale
 * pair. Blocking problems are reported as FAILURE and recommendations as INFO.
 */
package de.bellero.adept2.extensions.xpathsupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.text.SimpleDateFormat;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration.Configuration;

public class XPathCheck extends AbstractExecutableComponentCheck {

    private static final String CHECK_ID = "XPath Activity Check";


    public XPathCheck( Configuration a_config, AllExecutableComponentChecks a_allChecks, Registry a_registry ) {
        this(a_config, a_allChecks);
    }


    public XPathCheck( Configuration a_config, AllExecutableComponentChecks a_allChecks ) {
        super("de.bellero.xml.XPath", CHECK_ID);
    }


    @Override
    public void performCheckSpi( AbstractActivity a_activity ) {

        // None of the checks return early, so a wrong context is reported together with every
        // later problem.
        if( !a_activity.getGUIContextID().equals("NullContext") ) {
            String msg = String.format("The XPath environment only supports the %s context, but the context %s is used.",
                "NullContext", a_activity.getGUIContextID());
            addReportEntry(ResultType.FAILURE, msg);
        }

        String namespaceAware = a_activity.getConfiguration().getString("namespaceAware");
        // A missing key and an empty string are treated the same, so a blank value fails just like
        // an absent one.
        if( namespaceAware == null || namespaceAware.equals("") ) {
            String msg = String.format("There is no namespace aware flag provided for the activity.");
            addReportEntry(ResultType.FAILURE, msg);
        }

        // The count is checked apart from the type loop below. With zero inputs only this failure
        // appears. With two DATE inputs there is this failure plus one type failure for each of
        // them.
        if( a_activity.getParameters(AccessType.READ).size() != 1 ) {
            String msg = String.format("The XPath environment expects exactly one input parameter!");
            addReportEntry(ResultType.FAILURE, msg);
        }

        for( Parameter param : a_activity.getParameters(AccessType.READ) ) {
            // Any type other than the three listed adds one failure for each offending parameter;
            // a DATE input, for example, fails here.
            switch( param.getDataType() ) {
                case STRING:
                case URI:
                case USERDEFINED:
                    break;
                default:
                    String msg = String.format("Only STRING, URI and USERDEFINED are valid input parameter types!");
                    addReportEntry(ResultType.FAILURE, msg);
            }
        }

        // Each output parameter is checked on its own, so a failure on one does not hide problems
        // on the others.
        for( Parameter param : a_activity.getParameters(AccessType.WRITE) ) {

            String expr = param.getConfiguration().getString("expression");
            if( expr == null || expr.equals("") ) {
                String msg = String.format("The output parameter '%s' does not have an expression assigned!", param.getName());
                addReportEntry(ResultType.FAILURE, msg);
            } else {
                try {
                    // A fresh factory is built for every parameter. The compiled expression is
                    // thrown away, because compiling only serves to reject bad syntax.
                    XPathFactory factory = XPathFactory.newInstance();
                    XPath xpath = factory.newXPath();
                    xpath.compile(expr);
                } catch( XPathExpressionException e ) {
                    String msg = String.format("The XPath expression '%s' could not be compiled!", expr);
                    addReportEntry(ResultType.FAILURE, msg);
                }
            }

            // check for date parameters:
            if( param.getDataType() == AdeptDataType.DATE ) {
                // The empty and missing cases are merged here as well. A blank pattern only
                // produces INFO, because a pattern is recommended but not required.
                String dateFormat = param.getConfiguration().getString("dateFormat");
                if( dateFormat == null || dateFormat.equals("") ) {
                    String msg = "No date format pattern has been specified for output parameter " + param.getName();
                    msg += ". Specifying a pattern and a locale is recommended.";
                    addReportEntry(ResultType.INFO, msg);
                } else {
                    try {
                        // The SimpleDateFormat constructor throws IllegalArgumentException for a
                        // bad pattern, so "yyyy-MM-dd" passes silently. An invalid but non-empty
                        // pattern still counts as present for the locale check below.
                        new SimpleDateFormat(dateFormat);
                    } catch( IllegalArgumentException e ) {
                        String msg = String.format("The date format pattern '%s' of the output parameter '%s' is invalid.",
                            dateFormat, param.getName());
                        addReportEntry(ResultType.FAILURE, msg);
                    }
                }

                String dateLocale = param.getConfiguration().getString("dateLocale");
                // The pattern and locale combine as follows: a pattern without a locale gives
                // INFO, a locale without a pattern gives FAILURE, and having both adds nothing.
                // The locale string itself is not validated.
                if( dateLocale == null || dateLocale.equals("") ) {
                    if( dateFormat != null && !dateFormat.equals("") ) {
                        String msg = String.format(
                            "The output parameter '%s' has a pattern for date parsing, but no locale has been provided. Providing a locale is recommended.",
                            param.getName());
                        addReportEntry(ResultType.INFO, msg);
                    }
                } else {
                    if( dateFormat == null || dateFormat.equals("") ) {
                        String msg = String.format(
                            "The output parameter '%s' has a locale for date parsing, but no date format has been provided.",
                            param.getName());
                        addReportEntry(ResultType.FAILURE, msg);
                    }
                }
            }
        }
    }
}
