/*
 * Checks that an XSLT activity specifies a stylesheet through Stylesheet or StylesheetURI, and
 * that a given StylesheetURI parses as a URL. The parameters inputXML and outputXML, when present,
 * must have data type STRING or USERDEFINED. Each check runs independently, so one activity can
 * collect several FAILURE entries in the inherited report.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.configuration2.Configuration;

/**
 *
 * A {@link AbstractExecutableComponentCheck} to check whether an {@link AbstractActivity} of the XSLTComponent has been correctly configured.
 * <br/><br/>
 * If the <code>StylesheetURI</code> parameter is specified, it is also checked whether it is a valid URL.
 */

public class XSLTComponentCheck
    extends AbstractExecutableComponentCheck
{
    public final static String ID = "de.bellero.xml.XSLT#Checks";

    public XSLTComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
    {
        super("de.bellero.xml.XSLT", ID, checkProvider);
    }
    
    /**
     * The registry and the configuration are ignored, and only the check provider reaches the
     * superclass.
     */
    public XSLTComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
                                    Registry registry)
    {
        this(configuration, checkProvider);
    }

    @Override
    protected void performCheckSpi(AbstractActivity activity)
    {
        ActivityConfiguration conf = activity.getConfiguration();
        
        // Delegates the rule for the two stylesheet fields to the superclass helper. The URL check
        // below runs whatever that helper found.
        checkOneOfATCFieldsPresent(activity, "Stylesheet", "StylesheetURI");
        
        String styleSheetUri = conf.getString("StylesheetURI");
        
        // A null value skips URL validation entirely, for example when only Stylesheet is used.
        if (styleSheetUri != null)
        {
            try
            {
                // The URL is only parsed and then discarded. A value without a protocol, such as a
                // bare relative path, raises MalformedURLException and is reported, while any
                // protocol known to URL passes.
                new URL(styleSheetUri);
            }
            catch (MalformedURLException e)
            {
                String msg = "The provided URL for the XSL stylesheet doesn't appear to be a valid URL!";
                addReportEntry(ResultType.FAILURE, msg);
            }
        }
        
        // The input type is checked only when checkParameterPresent returns true, so a
        // getParameter result of null is not dereferenced here.
        if (checkParameterPresent(activity, "inputXML", AccessType.READ))
        {
            Parameter xmlParam = activity.getParameter("inputXML", AccessType.READ);
            
            if (xmlParam.getDataType() != AdeptDataType.STRING &&
                xmlParam.getDataType() != AdeptDataType.USERDEFINED)
            {
                String msg = "The input parameter '%s' must either have the data type %s or %s!";
                msg = String.format(msg, xmlParam.getName(), AdeptDataType.STRING, AdeptDataType.USERDEFINED);
                addReportEntry(ResultType.FAILURE, msg);
            }
            
        }
        // This mirrors the input rule for the written parameter: both STRING and USERDEFINED are
        // accepted as output types.
        if (checkParameterPresent(activity, "outputXML", AccessType.WRITE))
        {
            Parameter outputParam = activity.getParameter("outputXML", AccessType.WRITE);
            
            if (outputParam.getDataType() != AdeptDataType.STRING &&
                outputParam.getDataType() != AdeptDataType.USERDEFINED)
            {
                String msg = "The output parameter '%s' must either have the data type %s or %s!";
                msg = String.format(msg, outputParam.getName(), AdeptDataType.STRING, AdeptDataType.USERDEFINED);
                addReportEntry(ResultType.FAILURE, msg);
            }
        }
        
        
    }
    

}
