/*
 * Validates an activity bound to the XPath executable component and records each finding through
 * addReportEntry instead of stopping at the first one, so one activity can yield several entries.
 * performCheckSpi checks the GUI context, the namespaceAware setting, and the count and types of
 * input parameters. Then, for each output parameter, it compiles the XPath expression and, for
 * date outputs, checks the date pattern and how it pairs with the locale. The nested namespace
 * context is used only when namespaceAware parses as true.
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
import de.bellero.adept2.util.StringTools;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * Check for activities of the type xpath.
 */
public class XPathCheck extends AbstractExecutableComponentCheck {

  private static final String CHECK_ID = "XPath Activity Check";

  /**
   * Maps every prefix to the XHTML namespace URI, so prefixed names in an expression compile
   * without any declared mapping; both reverse lookups return null.
   */
  private static class SimpleNamespaceContext implements NamespaceContext {

    /**
     * {@inheritDoc}
     *
     * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
     */
    @Override
    public String getNamespaceURI(String prefix) {
      // always accept as registered namespace
      return "http://www.w3.org/1999/xhtml";
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
     */
    @Override
    public String getPrefix(String namespaceURI) {
      return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
     */
    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
      return null;
    }
  }

  /**
   * @param configuration the configuration of this check
   * @param checkProvider the provider of all executable component checks
   */
  public XPathCheck(Configuration configuration, AllExecutableComponentChecks checkProvider) {
    // The configuration argument is not used; the identifier string passed to the superclass ties
    // this check to its executable component.
    super("de.bellero.xml.XPath", CHECK_ID, checkProvider);
  }

  /**
   * @param configuration the configuration of this check
   * @param checkProvider the provider of all executable component checks
   * @param registry the registry
   */
  public XPathCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
    // The registry is ignored, so this behaves exactly like the two-argument constructor.
    this(configuration, checkProvider);
  }

  /**
   * {@inheritDoc}
   *
   * @see AbstractExecutableComponentCheck#performCheckSpi(AbstractActivity)
   */
  @Override
  public void performCheckSpi(AbstractActivity actToCheck) {
    // there is no context (WEB related or other)
    String GUIContextID = actToCheck.getGUIContextID();
    // The comparison is exact and case-sensitive; the expected and actual context IDs are passed
    // as message arguments.
    if (!GUIContextID.equals("NullContext")) {
      addReportEntry(
          CheckReport.ResultType.FAILURE,
          "ActTypeChecks.XPath.FalseContext",
          new LocalisedString[] {NonLocalisedString.nonLoc("NullContext"),
          NonLocalisedString.nonLoc(GUIContextID)});
    }

    Configuration actConfig = actToCheck.getConfiguration();
    String nsAwareStr = actConfig.getString("namespaceAware");
    // A missing setting is reported, but the check goes on and still parses the value below.
    if (!StringTools.hasValue(nsAwareStr)) {
      addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.NoNamespace", new LocalisedString[0]);
    }
    boolean nsAware = ConfigurationTools.parseBoolean(nsAwareStr);

    // Check if exactly ONE input parameter exists:
    int nInputParams = actToCheck.getParameters(ActivityConstants.AccessType.READ).size();
    // Zero inputs and two or more inputs both produce this same entry; the type loop below still
    // visits every reading parameter.
    if (1 != nInputParams) { // one input exist?
      addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.OnlyOneInputParam", new LocalisedString[0]);
    }

    // Check type of INPUT parameter (must be "string", "uri" or "userdefined"):
    for (Parameter param : actToCheck.getParameters(ActivityConstants.AccessType.READ)) {
      // Each reading parameter whose type is not STRING, URI or USERDEFINED adds its own failure
      // entry, and that entry does not name the parameter.
      switch (param.getDataType()) {
        case STRING:
        case URI:
        case USERDEFINED:
          break;
        default:
          addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.InvalidInputParamType",
              new LocalisedString[0]);
          break;
      }
    }

    // Check OUTPUT parameters of the activity:
    for (Parameter outParam : actToCheck.getParameters(ActivityConstants.AccessType.WRITE)) {
      // check if some expression exist?
      String expression = outParam.getConfiguration().getString("expression");
      // A missing or empty expression skips compilation but still reaches the date checks below.
      if ((expression == null) || (expression.equals(""))) {
        addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.NoAssignedExpression",
            new LocalisedString[] {outParam});
      } else {
        // compile expression as xpath
        try {
          // A new XPath object is created for each output parameter, so a namespace context set
          // for one expression is never shared with another.
          XPathFactory factory = XPathFactory.newInstance();
          XPath xpath = factory.newXPath();

          if (nsAware) {
            xpath.setNamespaceContext(new SimpleNamespaceContext());
          }

          // Compilation only tests the syntax, and the result is discarded; for example, "/a["
          // throws and is reported with its own text.
          xpath.compile(expression);
        } catch (XPathExpressionException e) {
          addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.UncompiledXpathExpression",
              new LocalisedString[] {NonLocalisedString.nonLoc(expression)});
        }
      }
      // Check that date formatting is correctly specified:
      if (outParam.getDataType() == ProcessConstants.AdeptDataType.DATE) {
        String dateFormat = outParam.getConfiguration().getString("dateFormat");
        // A missing pattern is only INFO, not a failure.
        if (!StringTools.hasValue(dateFormat)) {
          addReportEntry(CheckReport.ResultType.INFO, "ActTypeChecks.XPath.UnspecifiedDataFormatPattern",
              new LocalisedString[] {outParam});
        } else {
          try {
            // Building the formatter is the validation step: "yyyy-MM-dd" passes, while "qqq"
            // throws IllegalArgumentException because q is not a pattern letter.
            new SimpleDateFormat(dateFormat);
          } catch (IllegalArgumentException e) {
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.InvalidDataFormatPattern",
                new LocalisedString[] {outParam, NonLocalisedString.nonLoc(dateFormat)});
          }
        }
        String dateLocale = outParam.getConfiguration().getString("dateLocale");
        // A locale without a pattern is a failure, while a pattern without a locale is only INFO.
        // When both are missing, only the earlier missing-pattern INFO appears, and when both are
        // present nothing more is added.
        if ((dateLocale != null) && (dateLocale.length() > 0)) {
          if ((dateFormat == null) || (dateFormat.equals(""))) {
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.XPath.NoDataFormat",
                new LocalisedString[] {outParam});
          }
        } else if ((dateFormat != null) && (dateFormat.length() > 0)) {
          addReportEntry(CheckReport.ResultType.INFO, "ActTypeChecks.XPath.NoLocale",
              new LocalisedString[] {outParam});
        }
      }
    }
  }
}
