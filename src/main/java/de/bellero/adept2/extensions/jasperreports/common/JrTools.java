/*
 * Maps a JasperReports template onto process-model parameters and loads report designs. A JRXML
 * design is loaded either from a URL or from a Base64-encoded string, and both paths go through
 * loadReportXml. buildParamsForReport walks the report's own parameters and maps each value class
 * to an ADEPT data type. For user-defined types it also picks a UDT name and may add a
 * serialisability warning. It adds one data-source input when the report declares fields. The
 * constants give the configuration entry and parameter names, plus the error codes and state
 * strings for the report steps.
 */
package de.bellero.adept2.extensions.jasperreports.common;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.data.JsonDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

/**
 * Stateless holder of static helpers and constants; there is no shared state, so the methods can
 * be called in any order.
 */
public class JrTools
{
    public static final String EC_NAME = "de.bellero.report.JasperReports";

    public static final String OP_NAME = "Render Report";

    public static final String REPORT_XML = "JasperReports XML";

    public static final String REPORT_XML_URI = "JasperReports XML URI";

    public static final String DUAL_OUTPUT_FILE_NAME = "Output Filename";

    public static final String DUAL_OUTPUT_FORMAT = "Output Format";

    public static final String DOCX_OUTPUT = "docx";

    public static final String PDF_OUTPUT = "pdf";

    public static final String DUAL_OUTPUT_DIRECTORY = "Output Directory";

    public static final String PARAM_OUT_REPORT = "Report";

    /**
     * Same text as the name of JasperReports' built-in REPORT_DATA_SOURCE parameter;
     * buildParamsForReport uses it as the name of the generated data-source input.
     */
    public static final String PARAM_IN_DATASOURCE = "REPORT_DATA_SOURCE";

    /**
     * Names that are operation parameters; unlike CONFIG_ENTRY_NAMES it holds Report and
     * REPORT_DATA_SOURCE instead of the two report-source entries.
     */
    public static final Collection<String> CONFIG_PARAM_NAMES = ArrayTools.toSet(ArrayTools
        .toArray(DUAL_OUTPUT_FILE_NAME, DUAL_OUTPUT_FORMAT, DUAL_OUTPUT_DIRECTORY, PARAM_OUT_REPORT, PARAM_IN_DATASOURCE));

    public static final Collection<String> CONFIG_ENTRY_NAMES = ArrayTools.toSet(ArrayTools.toArray(REPORT_XML, REPORT_XML_URI,
        DUAL_OUTPUT_FILE_NAME, DUAL_OUTPUT_FORMAT, DUAL_OUTPUT_DIRECTORY));

    public static final String UDT_NAME_XML = "application/xml";

    /**
     * Error codes are negative and grouped by range. The -100xx codes cover the output-format
     * configuration and the -101xx codes cover report loading. The -300xx codes cover conversion
     * and data input, and -500xx to -900xx cover the load, compile, fill, stream, export and write
     * steps. Each ERR_STATE string below names the step of the code declared just above it.
     */
    public static final long ERR_CODE_CONF_NO_OUTPUT_FORMAT_FROM_EXT = -10010;

    public static final long ERR_CODE_CONF_NO_OUTPUT_FORMAT = -10020;

    public static final long ERR_CODE_CONF_WRONG_OUTPUT_FORMAT = -10030;

    public static final long ERR_CODE_LOAD_REPORT_FROM_URI = -10110;

    public static final long ERR_CODE_LOAD_REPORT_FROM_CONF = -10120;

    public static final long ERR_CODE_NO_REPORT_XML = -10120;

    public static final long ERR_CODE_LOADING_DESIGN_FAILED = -50010;

    public static final String ERR_STATE_LOADING_DESIGN_FAILED =
        "JasperReportsExecutionEnvironment:Report:Load:JRException";

    public static final long ERR_CODE_COMPILING_REPORT_FAILED = -60010;

    public static final String ERR_STATE_COMPILING_REPORT_FAILED =
        "JasperReportsExecutionEnvironment:Report:Compile:JRException";

    public static final long ERR_CODE_FILLING_REPORT_FAILED = -70010;

    public static final String ERR_STATE_FILLING_REPORT_FAILED =
        "JasperReportsExecutionEnvironment:Report:Fill:JRException";

    public static final long ERR_CODE_CREATING_OUTPUT_STREAM_FAILED = -75010;

    public static final String ERR_STATE_CREATING_OUTPUT_STREAM_FAILED =
        "JasperReportsExecutionEnvironment:OutputStream:Create:IOException";

    public static final long ERR_CODE_EXPORTING_REPORT_FAILED = -80010;

    public static final String ERR_STATE_EXPORTING_REPORT_FAILED =
        "JasperReportsExecutionEnvironment:Report:Export:JRException";

    public static final long ERR_CODE_WRITING_FILE_FAILED = -90010;

    public static final String ERR_STATE_WRITING_FILE_FAILED =
        "JasperReportsExecutionEnvironment:OutputFile:Write:IOException";

    public static final long ERR_CODE_WRITING_UDT_FAILED = -90020;

    public static final String ERR_STATE_WRITING_UDT_FAILED =
        "JasperReportsExecutionEnvironment:UdtValue:Write:IOException";

    public static final long ERR_CODE_TYPE_CONVERSION_FAILED = -30010;

    public static final long ERR_CODE_DECLARED_DATA_TYPE_INCOMPATIBLE = -30020;

    public static final long ERR_CODE_UDT_NAME_UNEXPECTED = -30030;

    public static final long ERR_CODE_PARSING_JSON_INPUT_FAILED = -30040;

    public static final long ERR_CODE_DATA_SOURCE_FAILED = -30110;

    public static final long ERR_CODE_LIST_UDT_FAILED = -30050;

    public static final long ERR_CODE_UDT_DESERIALISATION_FAILED = -30060;

    public static final long ERR_CODE_UDT_IMAGE_READING_FAILED = -30065;

    /**
     * Matches by exact class equality, so subclasses and primitive classes are not recognised:
     * int.class or Number.class both fall through to USERDEFINED. Integer, Long and Short share
     * INTEGER, and the four date and time classes share DATE.
     */
    public static ProcessConstants.AdeptDataType getParamDataType(Class<?> paramType)
    {
        ProcessConstants.AdeptDataType ret;
        if (Boolean.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.BOOLEAN;
        }
        else if (Integer.class.equals(paramType) || Long.class.equals(paramType) || Short.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.INTEGER;
        }
        else if (Double.class.equals(paramType) || Float.class.equals(paramType) || BigDecimal.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.FLOAT;
        }
        else if (String.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.STRING;
        }
        else if (Date.class.equals(paramType) || java.sql.Date.class.equals(paramType) || Time.class.equals(paramType)
            || Timestamp.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.DATE;
        }
        else if (URI.class.equals(paramType) || URL.class.equals(paramType))
        {
            ret = ProcessConstants.AdeptDataType.URI;
        }
        else
        {
            ret = ProcessConstants.AdeptDataType.USERDEFINED;
        }

        return ret;
    }

    /**
     * Returns the data type, a UDT name and an optional warning; for types other than USERDEFINED
     * the second and third values are null. Known library types get fixed UDT names. Any other
     * class uses its fully qualified name, e.g. java.util.Map gives 'java.util.Map' plus a warning
     * because Map does not extend Serializable.
     */
    public static Triple<ProcessConstants.AdeptDataType, String, String> getParamDataTypeComplex(Class<?> paramType)
    {
        ProcessConstants.AdeptDataType adt = JrTools.getParamDataType(paramType);
        String errMsg = null;
        Triple<ProcessConstants.AdeptDataType, String, String> ret;
        if (ProcessConstants.AdeptDataType.USERDEFINED == adt)
        {
            String udtName;
            // These UDT names match the ones getDataSourceType picks for the json and xpath query
            // languages.
            if (JsonDataSource.class.equals(paramType) || JSONObject.class.equals(paramType))
            {
                udtName = "application/json";
            }
            else if (JRXmlDataSource.class.equals(paramType))
            {
                udtName = UDT_NAME_XML;
            }
            else if (FileUDT.class.equals(paramType) || Image.class.equals(paramType))
            {
                // Image is mapped to the File UDT before the Serializable check, so it never gets
                // the warning even though java.awt.Image does not implement Serializable.
                udtName = "File";
            }
            else if (Collection.class.equals(paramType) || //
                Set.class.equals(paramType)|| List.class.equals(paramType) //
                || JRBeanCollectionDataSource.class.equals(paramType))
            {
                // Only the exact interfaces Collection, Set and List and the bean data source
                // match here; ArrayList or HashSet fall to the generic branch and get their class
                // name.
                udtName = SystemDataConstants.getUdtNameListUdtOfUdt(null);
            }
            else
            {
                udtName = paramType.getName();

                //not absolutely required on generation but definitely for (de-)serialisation
                if (!Serializable.class.isAssignableFrom(paramType)) // NOSONAR
                {
                    errMsg = "Jasper paramater of type '%s' is not serialisable! This will fail at runtime.";
                    errMsg = String.format(errMsg, udtName);
                }
            }

            ret = new Triple<>(adt, udtName, errMsg);
        }
        else
        {
            ret = new Triple<>(adt, null, null);
        }

        return ret;
    }

    /**
     * Decides whether the report needs a data-source input. A report without fields returns null.
     * Otherwise the query language picks the UDT: the language 'JSON' is lower-cased to 'json' and
     * gives application/json, and 'xpath' gives the XML UDT. Any other language, or no query at
     * all, gives the list-of-UDT name.
     */
    public static Pair<ProcessConstants.AdeptDataType, String> getDataSourceType(JRReport report)
    {
        final JRQuery query = report.getQuery();
        final JRField[] fields = report.getFields();
        Pair<ProcessConstants.AdeptDataType, String> ret;
        if (null != fields && 0 < fields.length)
        {
            String lang = null != query ? query.getLanguage() : null;
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, so 'XPATH'
            // does not become a dotless-i string under a Turkish locale.
            lang = null != lang ? lang.toLowerCase(Locale.ENGLISH) : lang;
            if ("json".equals(lang))
            {
                ret = new Pair<>(ProcessConstants.AdeptDataType.USERDEFINED, "application/json");
            }
            else if ("xpath".equals(lang))
            {
                ret = new Pair<>(ProcessConstants.AdeptDataType.USERDEFINED, UDT_NAME_XML);
            }
            else
            {
                ret = new Pair<>(ProcessConstants.AdeptDataType.USERDEFINED, //
                    SystemDataConstants.getUdtNameListUdtOfUdt(null));
            }
        }
        else
        {
            ret = null;
        }
        return ret;
    }

    /**
     * Single place where XML is parsed into a design; both loadJasperDesign overloads call it.
     */
    protected static JasperDesign loadReportXml(InputStream is) throws JRException
    {
        return JRXmlLoader.load(is);
    }

    public static JasperDesign loadJasperDesign(URL url) throws IOException, JRException
    {
        JasperDesign ret;
        // Try-with-resources closes the stream even when parsing throws; IOException and
        // JRException still reach the caller.
        try (InputStream is = url.openConnection().getInputStream())
        {
            ret = loadReportXml(is);
        }
        return ret;
    }

    /**
     * Expects the JRXML as Base64 text: the UTF-8 bytes of the string are decoded on the fly by
     * the Base64 stream before parsing. Null input, undecodable data or an invalid design all
     * return null instead of throwing, so callers must check the result for null.
     */
    public static JasperDesign loadJasperDesign(String encXml)
    {
        JasperDesign ret = null;
        if (null != encXml)
        {
            try (InputStream is = new Base64.InputStream(
                new ByteArrayInputStream(encXml.getBytes(StandardCharsets.UTF_8))))
            {
                ret = loadReportXml(is);
            }
            catch (IOException | JRException | JRRuntimeException e)
            {
                //an unreadable or invalid report yields null
            }
        }
        return ret;
    }

    /**
     * Produces one pair per parameter the report itself defines, plus one for REPORT_DATA_SOURCE
     * when getDataSourceType returns a type. The second value of each pair is the warning from
     * getParamDataTypeComplex, or null. The data-source entry always has null.
     */
    public static Collection<Pair<ProcessModelParameter, String>> buildParamsForReport(JRReport report,
        ProcessModelFactory pmf)
    {
        JRParameter[] jrParams = report.getParameters();
        // The parameter count is only a capacity hint; system-defined parameters are skipped, so
        // the set usually ends up smaller.
        Collection<Pair<ProcessModelParameter, String>> ret = new HashSet<>(jrParams.length);

        for (JRParameter jrp : jrParams)
        {
            //interesting are only the ones defined in the report, not the system ones
            if (!jrp.isSystemDefined())
            {
                Triple<ProcessConstants.AdeptDataType, String, String> triple = getParamDataTypeComplex(jrp.getValueClass());
                // The value of isForPrompting is passed into the isOptional argument of
                // buildParameter.
                ret.add(new Pair<>(buildParameter(pmf, jrp.getName(), jrp.isForPrompting(), triple.getFirst(),
                    triple.getSecond()), triple.getThird()));
            }
        }
        final Pair<ProcessConstants.AdeptDataType, String> dsType = getDataSourceType(report);
        if (null != dsType)
        {
            // The data-source input is passed false for isOptional and carries no warning.
            ret.add(new Pair<>(
                buildParameter(pmf, JrTools.PARAM_IN_DATASOURCE, false, dsType.getFirst(), dsType.getSecond()),
                null));
        }
        return ret;
    }

    /**
     * Creates a parameter with a fixed description and no identifier set; the remaining flags and
     * null arguments are passed unchanged to the factory.
     */
    protected static ProcessModelParameter buildParameter(ProcessModelFactory pmf, String name, boolean isOptional,
        ProcessConstants.AdeptDataType dataType, String udtName)
    {
        UUID identifierId = ProcessConstants.IDENTIFIER_NOT_SET;
        String desc = "Autogenerated input parameter based on JasperReports template.";
        return pmf.createProcessModelParameter(name, desc, dataType, udtName, identifierId,
            isOptional, false, false, null, null, null, null);
    }
}
