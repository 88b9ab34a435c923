package de.bellero.adept2.extensions.jasperreports.common;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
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
 * Constants and helper methods for the JasperReports executable component.
 */
public class JrTools
{
	// the execution class name
	public static final String EC_NAME = "de.bellero.report.JasperReports";

	// the operation name.
	public static final String OP_NAME = "Render Report";

	// The XML source describing the report.
	public static final String REPORT_XML = "JasperReports XML";

	// The URI to the XML document describing the report.
	public static final String REPORT_XML_URI = "JasperReports XML URI";

	// The dual name for parameter PARAM_OUT_REPORT (from the outside of the AdeptServer)
	public static final String DUAL_OUTPUT_FILE_NAME = "Output Filename";

	// The dual name for parameter PARAM_OUT_REPORT (from the outside of the AdeptServer)
	public static final String DUAL_OUTPUT_FORMAT = "Output Format";
	/**
	 * Kept lowercase because the check lowercases the file extension before comparing.
	 */
	public static final String DOCX_OUTPUT = "docx";
	public static final String PDF_OUTPUT = "pdf";

	// The dual name for parameter PARAM_OUT_REPORT (from the outside of the AdeptServer)
	public static final String DUAL_OUTPUT_DIRECTORY = "Output Directory";

	// The parameter to write the resulting Report document to (pointed to by an URI)
	public static final String PARAM_OUT_REPORT = "Report";

	// The (optional) parameter to read the data source (XML) from.
	public static final String PARAM_IN_DATASOURCE = "REPORT_DATA_SOURCE";

	/**
	 * These are the component's own process parameter names. The three dual names appear here and
	 * in CONFIG_ENTRY_NAMES because they may be supplied either way.
	 */
	public static final Collection<String> CONFIG_PARAM_NAMES = ArrayTools.toSet(ArrayTools.toArray(new String[] {
			DUAL_OUTPUT_FILE_NAME,
			DUAL_OUTPUT_FORMAT,
			DUAL_OUTPUT_DIRECTORY,
			PARAM_OUT_REPORT,
			PARAM_IN_DATASOURCE
	}));

	/**
	 * These are configuration entry names. The report source can only be given through
	 * configuration.
	 */
	public static final Collection<String> CONFIG_ENTRY_NAMES = ArrayTools.toSet(ArrayTools.toArray(new String[] {
			REPORT_XML,
			REPORT_XML_URI,
			DUAL_OUTPUT_FILE_NAME,
			DUAL_OUTPUT_FORMAT,
			DUAL_OUTPUT_DIRECTORY
	}));

	// The name of a UDT of category application/xml. The actual UDT name is irrelevant, it could be any name.
	public static final String UDT_NAME_XML = "application/xml";

	// Configuration error: Output media format not set and output file extension not known. (recoverable)
	public static final long ERR_CODE_CONF_NO_OUTPUT_FORMAT_FROM_EXT = -10010;

	// Configuration error: Output media format not set. (recoverable)
	public static final long ERR_CODE_CONF_NO_OUTPUT_FORMAT = -10020;

	// Configuration error: Output media format set to an unknown format. (recoverable)
	public static final long ERR_CODE_CONF_WRONG_OUTPUT_FORMAT = -10030;

	// Execution error: Loading report from URI failed. (recoverable)
	public static final long ERR_CODE_LOAD_REPORT_FROM_URI = -10110;

	// Execution error: Loading report from config.XML failed. (recoverable)
	public static final long ERR_CODE_LOAD_REPORT_FROM_CONF = -10120;

	// Execution error: No report XML included. (recoverable)
	public static final long ERR_CODE_NO_REPORT_XML = -10120;

	// Execution error: Loading Jasper design failed. (non-recoverable)
	public static final long ERR_CODE_LOADING_DESIGN_FAILED = -50010;
	/**
	 * State strings follow Component:Object:Action:Exception and belong to the error code declared
	 * just above.
	 */
	public static final String ERR_STATE_LOADING_DESIGN_FAILED = "JasperReportsExecutionEnvironment:Report:Load:JRException";

	// Execution error: Compiling report failed. (non-recoverable)
	public static final long ERR_CODE_COMPILING_REPORT_FAILED = -60010;
	public static final String ERR_STATE_COMPILING_REPORT_FAILED = "JasperReportsExecutionEnvironment:Report:Compile:JRException";

	// Execution error: Filling report failed. (non-recoverable)
	public static final long ERR_CODE_FILLING_REPORT_FAILED = -70010;
	public static final String ERR_STATE_FILLING_REPORT_FAILED = "JasperReportsExecutionEnvironment:Report:Fill:JRException";

	// Execution error: Creating output stream failed. (non-recoverable)
	public static final long ERR_CODE_CREATING_OUTPUT_STREAM_FAILED = -75010;
	public static final String ERR_STATE_CREATING_OUTPUT_STREAM_FAILED = "JasperReportsExecutionEnvironment:OutputStream:Create:IOException";

	// Execution error: Exporting report failed. (non-recoverable)
	public static final long ERR_CODE_EXPORTING_REPORT_FAILED = -80010;
	public static final String ERR_STATE_EXPORTING_REPORT_FAILED = "JasperReportsExecutionEnvironment:Report:Export:JRException";

	// Execution error: Writing file failed. (non-recoverable)
	public static final long ERR_CODE_WRITING_FILE_FAILED = -90010;
	public static final String ERR_STATE_WRITING_FILE_FAILED = "JasperReportsExecutionEnvironment:OutputFile:Write:IOException";

	// Execution error: Writing UDT value failed. (non-recoverable)
	public static final long ERR_CODE_WRITING_UDT_FAILED = -90020;
	public static final String ERR_STATE_WRITING_UDT_FAILED = "JasperReportsExecutionEnvironment:UdtValue:Write:IOException";

	// Type conversion failed. (non-recoverable)
	public static final long ERR_CODE_TYPE_CONVERSION_FAILED = -30010;

	// Data type incompatible. (non-recoverable)
	public static final long ERR_CODE_DECLARED_DATA_TYPE_INCOMPATIBLE = -30020;

	// Recognised special UDT name is different than that in the parameter or return value. (non-recoverable)
	public static final long ERR_CODE_UDT_NAME_UNEXPECTED = -30030;

	// Parsing JSON input failed. (non-recoverable)
	public static final long ERR_CODE_PARSING_JSON_INPUT_FAILED = -30040;

	// Creating data source failed. (non-recoverable)
	public static final long ERR_CODE_DATA_SOURCE_FAILED = -30110;

	// Converting Map / List to Udt failed. (non-recoverable)
	public static final long ERR_CODE_LIST_UDT_FAILED = -30050;

	// UDT Deserialisation failed. (non-recoverable)
	public static final long ERR_CODE_UDT_DESERIALISATION_FAILED = -30060;

	// Reading image data for UDT File failed. (non-recoverable)
	public static final long ERR_CODE_UDT_IMAGE_READING_FAILED = -30065;

	/**
	 * Maps a report parameter class to a process data type by exact class equality. A class not
	 * listed, including int.class and other primitive classes, ends up USERDEFINED. Example: Short
	 * gives INTEGER, BigDecimal gives FLOAT, java.sql.Time gives DATE.
	 */
	public static AdeptDataType getParamDataType(Class<?> clasz)
	{
		AdeptDataType ret;

		if (Boolean.class.equals(clasz))
			ret = AdeptDataType.BOOLEAN;
		else if (Integer.class.equals(clasz) || Long.class.equals(clasz) || Short.class.equals(clasz))
			ret = AdeptDataType.INTEGER;
		else if (Double.class.equals(clasz) || Float.class.equals(clasz) || BigDecimal.class.equals(clasz))
			ret = AdeptDataType.FLOAT;
		else if (String.class.equals(clasz))
			ret = AdeptDataType.STRING;
		else if (Date.class.equals(clasz) || java.sql.Date.class.equals(clasz) || Time.class.equals(clasz)
				|| Timestamp.class.equals(clasz))
			ret = AdeptDataType.DATE;
		else if (URI.class.equals(clasz) || URL.class.equals(clasz))
			ret = AdeptDataType.URI;
		else
			ret = AdeptDataType.USERDEFINED;

		return ret;
	}

	/**
	 * Translate the data type into further information on the type
	 * 
	 * @param clasz The Java class of the report parameter.
	 * @return The data type, the UDT name (if user-defined) and an error message (if any).
	 */
	public static Triple<AdeptDataType, String, String> getParamDataTypeComplex(Class<?> clasz)
	{
		AdeptDataType dt = getParamDataType(clasz);

		// return-object, member 1 is the data type, member 2 is the UDT name (potentially), member 3 is an error
		// message
		Triple<AdeptDataType, String, String> ret;

		// Only user-defined types get a UDT name. For every other type, both the name and the
		// message are null.
		if (AdeptDataType.USERDEFINED == dt)
		{
			String udt;
			String msg = null;
			// Data source, JSON, file and collection classes map to fixed UDT names, so the
			// process can supply them without naming a Java class.
			if (JsonDataSource.class.equals(clasz) || JSONObject.class.equals(clasz))
				udt = "application/json";
			else if (JRXmlDataSource.class.equals(clasz))
				udt = UDT_NAME_XML;
			else if (FileUDT.class.equals(clasz) || Image.class.equals(clasz))
				udt = "File";
			else if (Collection.class.equals(clasz) || Set.class.equals(clasz) || List.class.equals(clasz)
					|| JRBeanCollectionDataSource.class.equals(clasz))
				udt = SystemDataConstants.getUdtNameListUdtOfUdt(null);
			else
			{
				// Any other class is named by its fully qualified name. For example,
				// "java.lang.Object" becomes the UDT name, and since it is not Serializable it
				// also yields the warning message.
				udt = clasz.getName();
				// isAssignableFrom also accepts classes that implement Serializable through a
				// superclass.
				if (!Serializable.class.isAssignableFrom(clasz))
				{
					msg = "Jasper paramater of type '%s' is not serialisable! This will fail at runtime.";
					msg = String.format(msg, udt);
				}
			}

			ret = new Triple<>(dt, udt, msg);
		}
		else
		{
			ret = new Triple<>(dt, null, null);
		}

		return ret;
	}

	/**
	 * Returns the type of the data source parameter. It returns null when the report declares no
	 * fields, which means no data source parameter is created.
	 */
	public static Pair<AdeptDataType, String> getDataSourceType(JRReport report)
	{
		JRQuery query = report.getQuery();
		JRField[] fields = report.getFields();

		Pair<AdeptDataType, String> ret;

		if (null == fields || 0 >= fields.length)
		{
			ret = null;
		}
		else
		{
			// The query language is compared case-insensitively with a fixed locale, so "JSON" and
			// "json" both select the JSON UDT. A missing query, or any other language such as SQL,
			// falls back to a list of UDTs.
			String lang = (null != query) ? query.getLanguage() : null;
			lang = (null != lang) ? lang.toLowerCase(Locale.ENGLISH) : lang;

			if ("json".equals(lang))
			{
				ret = new Pair<>(AdeptDataType.USERDEFINED, "application/json");
			}
			else if ("xpath".equals(lang))
			{
				ret = new Pair<>(AdeptDataType.USERDEFINED, "application/xml");
			}
			else
			{
				ret = new Pair<>(AdeptDataType.USERDEFINED, SystemDataConstants.getUdtNameListUdtOfUdt(null));
			}
		}

		return ret;
	}

	protected static JasperDesign loadReportXml(InputStream is) throws JRException
	{
		return JRXmlLoader.load(is);
	}

	public static JasperDesign loadJasperDesign(URL url) throws IOException, JRException
	{
		JasperDesign ret;

		// try-with-resources closes the stream even when parsing throws. Connection and read
		// errors propagate as IOException, which the check reports only as a warning.
		try (InputStream is = url.openConnection().getInputStream())
		{
			ret = loadReportXml(is);
		}

		return ret;
	}

	public static JasperDesign loadJasperDesign(String encXml)
	{
		// Decodes the Base64 encoded report XML; any decoding or loading failure yields null.
		JasperDesign ret = null;

		// A null input yields null without any attempt to load.
		if (null != encXml)
		{
			// Base64 text is plain ASCII, so its UTF-8 bytes are exactly the encoded bytes.
			// Decoding happens lazily while the loader reads.
			try (InputStream is = new Base64.InputStream(
					new ByteArrayInputStream(encXml.getBytes(StandardCharsets.UTF_8))))
			{
				ret = loadReportXml(is);
			}
			catch (IOException | JRException | JRRuntimeException e)
			{
				// invalid report, return null
			}
		}
		return ret;
	}

	public static Collection<Pair<ProcessModelParameter, String>> buildParamsForReport(JRReport report,
			ProcessModelFactory pmf)
	{
		JRParameter[] params = report.getParameters();
		// Sized to the declared parameter count. System-defined parameters are skipped, so the set
		// may end up smaller.
		Collection<Pair<ProcessModelParameter, String>> ret = new HashSet<>(params.length);

		for (JRParameter param : params)
		{
			// system defined parameters cannot be changed anymore. They are maintained by the report engine.
			if (!param.isSystemDefined())
			{
				// The report's prompting flag becomes the process parameter's optional flag in
				// buildParameter.
				Triple<AdeptDataType, String, String> t = getParamDataTypeComplex(param.getValueClass());
				ret.add(new Pair<>(
						buildParameter(pmf, param.getName(), param.isForPrompting(), t.getFirst(), t.getSecond()),
						t.getThird()));
			}
		}

		// an optional data source parameter is needed if the report declares fields.
		Pair<AdeptDataType, String> dst = getDataSourceType(report);
		// The data source parameter always uses the fixed name PARAM_IN_DATASOURCE and carries no
		// warning message.
		if (null != dst)
			ret.add(new Pair<ProcessModelParameter, String>(
					buildParameter(pmf, PARAM_IN_DATASOURCE, false, dst.getFirst(), dst.getSecond()), null));

		return ret;
	}

	protected static ProcessModelParameter buildParameter(ProcessModelFactory pmf, String name, boolean forPrompting,
			AdeptDataType dataType, String udtName)
	{
		// Generated parameters carry no identifier and no initial value. forPrompting is the only
		// input that decides whether they are optional.
		UUID identifierId = ProcessConstants.IDENTIFIER_NOT_SET;

		String desc = "Autogenerated input parameter based on JasperReports template.";

		return pmf.createProcessModelParameter(name, desc, dataType, udtName, identifierId,
				/* isOptional == */ forPrompting, /* isCompatible == */false, /* isVirtual == */false,
				/* initValue == */null, /* tag == */null, /* longContent == */null,
				/* process == */null);
	}

}
