/*
 * Runs a JasperReports report as a process activity. run() reads the output settings, then loads
 * the report XML from a Base64 configuration value or a URI, parses and compiles it, and fills it
 * with a data source and parameter values taken from activity inputs and configuration. It then
 * exports the result as docx or pdf. The exported bytes are buffered once as rereadable content,
 * so they can go both to the "Report" file UDT output parameter and to an optional file.
 * configure() must run first, because it sets the fields that createExporter and
 * writeActivityOutput read.
 */
package de.bellero.adept2.extensions.jasperreports.component;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRQueryChunk;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.data.JsonDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterConfiguration;
import net.sf.jasperreports.export.ExporterInput;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import org.apache.tika.mime.MediaType;

/**
 * The BelleRo ADEPT execution environment for Jasper Reports engine.
 * <p>
 * The input data values are injected via BelleRo ADEPT input parameters or
 * via activity configuration values.
 * <p>
 * The following table gives the possible values for input parameters. If a
 * value is configured via an activity configuration value with the same name
 * then this will be used, if not the control data element will be tried.
 * </p>
 * <table border="" style="border-collapse:collapse">
 * <thead>
 * <tr>
 * <th>Name</th>
 * <th>ADEPT Type</th>
 * <th>Default (if missing)</th>
 * <th>Description</th>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>Output Filename</td>
 * <td>String</td>
 * <td></td>
 * <td>(optional)<br/>
 * The name of the output file with report (UDT). If not there, the session ID
 * and the output format is used.</td>
 * </tr>
 * <tr>
 * <td>Output Format</td>
 * <td>String</td>
 * <td></td>
 * <td>(optional)<br/>
 * The output format of the Jasper Reports engine, either docx or pdf. If not
 * given explicitly, this is extracted from the filename.<br/>
 * If neither "Output Format" nor "Output Filename" are present, an
 * ApplicationEnvironmentException is thrown.
 * </td>
 * </tr>
 * </tbody>
 * </table>
 * <p>
 * The BelleRo ADEPT output values are written via BelleRo ADEPT output
 * parameters.
 * </p>
 * <table border="" style="border-collapse:collapse">
 * <thead>
 * <tr>
 * <th>Name</th>
 * <th>ADEPT Type</th>
 * <th>Description</th>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>Report</td>
 * <td>UDT (FileUDT)</td>
 * <td>(optional)<br/>
 * The rendered / exported report.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public class JasperReportsExecEnv extends ExecutionEnvironment {

	/**
	 * After configure() returns, outputFormat is exactly "docx" or "pdf", and mimetype and
	 * outputFileName are both non-empty.
	 */
	protected String outputFormat, mimetype, outputFileName;
	/**
	 * Null when no "Output Directory" is supplied; in that case writeActivityOutput writes no
	 * file.
	 */
	protected File outputFile;

	public JasperReportsExecEnv(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	@Override
	protected ActivityData createActivityData(ActivityInstance actInst, DataContext dataCont, Logger adLogger) {
		// Returns JrActivityData so that getReportParamValues can cast actData to it and call
		// convertToJrTypedValue.
		return new JrActivityData(actInst, dataCont, adLogger);
	}

	@Override
	public void run() {
		// Runs first so that a missing or unsupported output format fails before any report XML is
		// fetched or compiled.
		configure();

		JasperDesign design;
		// The XML stream is closed when this block ends; only the parsed design is kept for the
		// following steps.
		try (IoTools.Quiet<InputStream> xml = IoTools.quiet(logger, loadReportXml())) {
			design = loadDesign(xml.getWrapped());
		}

		JasperReport jasperReport = compileReport(design);

		JasperPrint jasperPrint = fillReport(jasperReport);

		// The exported report is buffered here so that writeActivityOutput can read it once for
		// each output target.
		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			// Closing this output stream before build() ensures the export has finished writing
			// before the content is built and read back.
			try (OutputStream os = rcb.getOutputStream()) {
				exportReport(jasperPrint, os);
			}

			try (RereadableContent rc = rcb.build()) {
				writeActivityOutput(rc);
			}
		} catch (IOException ioe) {
			String msg = "Creating the stream for exporting and writing the report to output parameter and/or file failed.";
			// Covers IOExceptions from closing the buffer stream and from building or closing the
			// rereadable content, not exporter errors.
			throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:OutputStream:Create:IOException", -75010, ioe);
		}

		// Reached only when every step succeeded, because each earlier failure throws out of
		// run().
		sessionContext.getRuntimeEnvironment().applicationClosed();

	}

	/**
	 * Resolves the format from "Output Format", or else from the lower-cased extension of "Output
	 * Filename"; for example, "Summary.PDF" gives "pdf". An explicit format is compared exactly,
	 * so only lower-case "docx" or "pdf" passes. Without a filename, the name becomes the session
	 * ID plus the format, such as "<sessionID>.pdf".
	 */
	protected void configure() {
		/* Filename and explicit output format */
		outputFileName = actData.getDualInputValue("Output Filename", ProcessConstants.AdeptDataType.STRING, String.class);

		outputFormat = actData.getDualInputValue("Output Format", ProcessConstants.AdeptDataType.STRING, String.class);
		if (!StringTools.hasValue(outputFormat)) {
			/* Try to deduce that from the filename */
			if (!StringTools.hasValue(outputFileName)) {
				String msg = "The output format for the Jasper report is neither configured directly nor via the file name."
						+ " Please provide the value '%s' or '%s' as file extension of parameter/configuration value '%s' or directly via parameter/configuration value '%s'.";
				msg = String.format(msg, "docx", "pdf", "Output Filename", "Output Format");
				// Thrown with code -10020 when neither value is present, since no format can be
				// derived.
				throw new ApplicationEnvironmentException(msg, -10020);
			}

			// Any case of extension is accepted because it is lower-cased here; for example,
			// "a.DOCX" gives "docx".
			outputFormat = FileTools.getExtension(outputFileName).toLowerCase();
			// A filename without an extension, such as "report", leaves the format empty and ends
			// up here.
			if (!StringTools.hasValue(outputFormat)) {
				String msg = "The output format for the Jasper report cannot be determined from the file name '%s'."
						+ " Please provide the value '%s' or '%s' as file extension of parameter/configuration value '%s' or directly via parameter/configuration value '%s'.";
				msg = String.format(msg, outputFileName, "docx", "pdf", "Output Filename", "Output Format");
				throw new ApplicationEnvironmentException(msg, -10010);
			}
		}

		/* mimetype */
		if ("docx".equals(outputFormat))
			mimetype = MediaType.application("vnd.openxmlformats-officedocument.wordprocessingml.document").toString();
		else if ("pdf".equals(outputFormat))
			mimetype = MediaTypes.APPLICATION_PDF.toString();
		else {
			// Reached for any value other than exactly "docx" or "pdf", whether it was given
			// explicitly or taken from the extension.
			String msg = "The configured output format '%s' is invalid for the Jasper report. Only '%s' and '%s' are supported.";
			msg = String.format(msg, outputFormat, "docx", "pdf");
			throw new ApplicationEnvironmentException(msg, -10030);
		}

		/* filename and output file */
		if (!StringTools.hasValue(outputFileName))
			outputFileName = String.format("%s.%s", sessionContext.getSessionID(), outputFormat);

		// The output directory is optional; when present, the file path is the directory joined
		// with the resolved file name.
		String dirName = actData.getDualInputValue("Output Directory", ProcessConstants.AdeptDataType.STRING, String.class);
		if (StringTools.hasValue(dirName)) {
			outputFile = new File(dirName, outputFileName);
		} else {
			outputFile = null;
		}
	}

	/**
	 * Prefers the Base64 configuration value over the URI when both are configured. The caller
	 * owns the returned stream and must close it.
	 */
	protected InputStream loadReportXml() {
		InputStream ret = null;

		if (actData.hasConf("JasperReports XML")) {
			String reportString = actData.getConfString("JasperReports XML");
			try {
				// Decodes the Base64 text of the configuration value into a stream of the report
				// XML.
				ret = StreamTools.fromBase64(reportString);
			} catch (IOException ioe) {
				String msg = "Cannot load the report XML from configuration value:\n%1$s";
				msg = String.format(msg, reportString);
				throw new ApplicationEnvironmentException(msg, -10120, ioe);
			}
		} else if (actData.hasConf("JasperReports XML URI")) {
			URI reportUri = actData.getConfURI("JasperReports XML URI");

			try {
				// Opens the URI through java.net.URL, so only schemes that URL supports can be
				// used.
				ret = reportUri.toURL().openConnection().getInputStream();
			} catch (IOException ioe) {
				String msg = "Cannot load the report XML from URI '%s' (via URLConnection).";
				msg = String.format(msg, reportUri.toASCIIString());
				throw new ApplicationEnvironmentException(msg, -10110, ioe);
			}
		} else {
			String msg = "No XML for the Jasper report has been provided."
					+ " There needs to be an activity configuration '%s' or '%s'.";
			msg = String.format(msg, "JasperReports XML", "JasperReports XML URI");
			// Uses the same code, -10120, as a failure to decode the Base64 configuration value.
			throw new ApplicationEnvironmentException(msg, -10120);
		}

		return ret;
	}

	/**
	 * Parses the JRXML stream into a design; both checked and runtime Jasper exceptions become
	 * ApplicationFailedException with code -50010.
	 */
	protected JasperDesign loadDesign(InputStream reportXmlStream) {
		JasperDesign ret;

		try {
			ret = JRXmlLoader.load(reportXmlStream);
		} catch (JRException | JRRuntimeException jre) {
			String msg = "Loading the design from the Jasper report XML failed.";
			throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:Report:Load:JRException", -50010, jre);
		}

		return ret;
	}

	/**
	 * Compiles the design into a report that can be filled; engine failures map to code -60010.
	 */
	protected JasperReport compileReport(JasperDesign design) {
		JasperReport ret;

		try {
			ret = JasperCompileManager.compileReport(design);
		} catch (JRException | JRRuntimeException jre) {
			String msg = "Compiling the design to the Jasper report failed.";
			throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:Report:Compile:JRException", -60010, jre);
		}

		return ret;
	}

	/**
	 * Builds the data source and parameter map first, so their ApplicationEnvironmentExceptions
	 * propagate unwrapped; only fill errors map to -70010.
	 */
	protected JasperPrint fillReport(JasperReport jasperReport) {
		JasperPrint ret;

		JRDataSource dataSource = getDataSource(jasperReport);
		Map<String, Object> reportParams = getReportParamValues(jasperReport);

		try {
			ret = JasperFillManager.fillReport(jasperReport, reportParams, dataSource);
		} catch (JRException | JRRuntimeException jre) {
			String msg = "Filling the report with the input parameters failed.";
			throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:Report:Fill:JRException", -70010, jre);
		}

		return ret;
	}

	/**
	 * Picks the data source from the declared UDT name of the "REPORT_DATA_SOURCE" input
	 * parameter: JSON, XML, or a list UDT of beans. Without that parameter, a JREmptyDataSource is
	 * used, which by default yields a single empty record so the report still prints once.
	 */
	protected JRDataSource getDataSource(JasperReport jasperReport) {
		JRQuery query = jasperReport.getQuery();
		/* a report without query string has no query */
		JRQueryChunk[] chunks = null == query ? null : query.getChunks();

		Parameter dsParam = actData.getInputParam("REPORT_DATA_SOURCE");

		JRDataSource ret;
		if (null != dsParam) {
			if (ProcessConstants.AdeptDataType.USERDEFINED != dsParam.getDataType()) {
				String msg = "The input parameter '%1$s' for the datasource needs to be of type %2$s not of %3$s.";
				msg = String.format(msg, "REPORT_DATA_SOURCE", ProcessConstants.AdeptDataType.USERDEFINED, dsParam.getDataType());
				throw new ApplicationEnvironmentException(msg, -30020);
			}

			String udtName = dsParam.getUDTName();
			if ("application/json".equals(udtName)) {
				/* JSON input */

				String select = null;
				if (null != chunks) {
					// Only the first chunk of the report query is used as the select expression; a
					// report without a query passes null.
					select = chunks[0].getText();
				}

				UDTValue udt = actData.requireInputUDT("REPORT_DATA_SOURCE");

				// Checks the actual value's UDT type as well, since the parameter's declared UDT
				// name alone is not enough.
				if (!"application/json".equals(udt.getUserDefinedType())) {
					String msg = "The input parameter '%s' for the JSON datasource needs to be of UDT type '%s'.";
					msg = String.format(msg, "REPORT_DATA_SOURCE", "application/json");
					throw new ApplicationEnvironmentException(msg, -30030);
				}

				// The stream is closed when this block ends, so the data source has to read its
				// input during construction.
				try (InputStream is = udt.getInputStream()) {
					JsonDataSource jsonDs = new JsonDataSource(is, select);
					// Fixes the locale of the JSON data source to English, independent of the
					// agent locale that is passed as a report parameter.
					jsonDs.setLocale(Locale.ENGLISH);
					ret = jsonDs;
				} catch (IOException | JRException | JRRuntimeException jre) {
					String msg = "There have been problems retrieving the JSON from the UDT input parameter '%s'.";
					msg = String.format(msg, "REPORT_DATA_SOURCE");
					throw new ApplicationEnvironmentException(msg, -30110, jre);
				}
			} else if ("application/xml".equals(udtName)) {
				/* XML input */

				String select = null;
				if (null != chunks) {
					select = chunks[0].getText();
				}

				// Unlike JSON, XML input fails with -30110 when the report has no query text to
				// use as the select expression.
				if (!StringTools.hasValue(select)) {
					String msg = "Failed to create the XML data source, it must have a valid select expression.";
					throw new ApplicationEnvironmentException(msg, -30110);

				}

				UDTValue udt = actData.requireInputUDT("REPORT_DATA_SOURCE");

				try (InputStream is = udt.getInputStream()) {
					ret = new JRXmlDataSource(is, select);
				} catch (IOException | JRException | JRRuntimeException jre) {
					String msg = "There have been problems retrieving the XML from the UDT input parameter '%s'.";
					msg = String.format(msg, "REPORT_DATA_SOURCE");
					throw new ApplicationEnvironmentException(msg, -30110, jre);
				}
			} else if (SystemDataConstants.isListUdt(udtName)) {
				// Each element of the list becomes one record, and report fields are read as bean
				// properties of that element.
				Collection<?> coll = (Collection<?>) actData.readInputList(actData.requireInputParam("REPORT_DATA_SOURCE"));

				ret = new JRBeanCollectionDataSource(coll);
			} else {
				String msg = "The input parameter '%1$s' for the JSON datasource is of UDT type '%2$s'. This is not supported for the data source.";
				msg = String.format(msg, "REPORT_DATA_SOURCE", udtName);
				throw new ApplicationEnvironmentException(msg, -30030);
			}
		} else {
			ret = new JREmptyDataSource();
		}

		return ret;
	}

	/**
	 * Returns only the entries that have a value. User-defined report parameters come from a
	 * configuration value or an input parameter of the same name. Of the system parameters, only
	 * the locale ones are filled.
	 */
	protected Map<String, Object> getReportParamValues(JasperReport jasperReport) {
		JRParameter[] jrParams = jasperReport.getParameters();

		Map<String, Object> ret = new HashMap<>(jrParams.length);

		for (JRParameter jrp : jrParams) {
			String name = jrp.getName();

			if (!jrp.isSystemDefined()) {
				/* normal parameter */
				if (actData.hasConf(name) || actData.hasInputParam(name)) {
					Object value;
					// Maps the Java class the report expects to an ADEPT data type, so the value
					// is read in a matching type.
					ProcessConstants.AdeptDataType pdt = JrTools.getParamDataType(jrp.getValueClass());
					value = actData.getDualInputValue(name, pdt, Object.class);
					// Null values are left out of the map, so the report's own default for that
					// parameter applies instead.
					if (null != value) {
						/* translate value into expected type, if possible */
						value = ((JrActivityData) actData).convertToJrTypedValue(value, jrp);

						ret.put(name, value);
					}
				}
			} else {
				/* system parameter */
				switch (name) {
				case "REPORT_LOCALE":
				case "JSON_LOCALE":
					// Both locale parameters get the locale of the authenticated agent of the
					// client session.
					Locale loc = sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale();

					ret.put(name, loc);
					break;
				// Nothing is put into the map for the time zone parameters.
				case "REPORT_TIME_ZONE":
				case "JSON_TIME_ZONE":
					/* TODO support time zone */
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Writes the filled report into os; the caller owns the stream and closes it.
	 */
	protected void exportReport(JasperPrint jasperPrint, OutputStream os) {
		Exporter<? extends ExporterInput, ? extends ReportExportConfiguration, ? extends ExporterConfiguration, ? extends ExporterOutput> exporter = createExporter(
				jasperPrint, os);

		try {
			exporter.exportReport();
		} catch (JRException | JRRuntimeException jre) {
			String msg = "Exporting the filled report failed.";
			throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:Report:Export:JRException", -80010, jre);
		}
	}

	/**
	 * Any format other than "docx" gets the PDF exporter, which relies on configure() having
	 * already rejected every other value. The raw-type cast is needed because the wildcard input
	 * type cannot accept a SimpleExporterInput.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Exporter<? extends ExporterInput, ? extends ReportExportConfiguration, ? extends ExporterConfiguration, OutputStreamExporterOutput> createExporter(
			JasperPrint jasperPrint, OutputStream os) {
		Exporter<? extends ExporterInput, ? extends ReportExportConfiguration, ? extends ExporterConfiguration, OutputStreamExporterOutput> ret;

		if (outputFormat.equals("docx")) {
			ret = (Exporter<? extends ExporterInput, ? extends ReportExportConfiguration, ? extends ExporterConfiguration, OutputStreamExporterOutput>) new JRDocxExporter();
		} else {
			ret = (Exporter<? extends ExporterInput, ? extends ReportExportConfiguration, ? extends ExporterConfiguration, OutputStreamExporterOutput>) new JRPdfExporter();
		}

		((Exporter) ret).setExporterInput(new SimpleExporterInput(jasperPrint));
		ret.setExporterOutput(new SimpleOutputStreamExporterOutput(os));

		return ret;
	}

	/**
	 * Writes the same buffered report to the "Report" output parameter when the activity has one,
	 * and to outputFile when it is set. Each target reads its own fresh stream from rc; when
	 * neither is present, nothing is written.
	 */
	protected void writeActivityOutput(RereadableContent rc) {
		/* write UDT */
		if (actData.hasOutputParam("Report")) {
			// The UDT gets the resolved file name, the mimetype, and the exact buffered size.
			try (FileUDT fileUdt = new FileUDT(outputFileName, null, mimetype, rc.getSize(), rc.getInputStream()); UDTValue udt = fileUdt.toUdtValue();) {
				actData.writeOutputUDT("Report", udt);
			} catch (IOException ioe) {
				String msg = "Writing the rendered report to the FileUDT output parameter '%1$s' failed.";
				msg = String.format(msg, "Report");
				throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:UdtValue:Write:IOException", -90020, ioe);
			}
		}

		/* write file */
		if (null != outputFile) {
			// FileOutputStream replaces any existing file, and fails with an IOException (code
			// -90010) when the directory does not exist.
			try (InputStream is = rc.getInputStream(); FileOutputStream fos = new FileOutputStream(outputFile)) {
				is.transferTo(fos);
			} catch (IOException ioe) {
				String msg = "Writing the rendered report to the file '%s' failed.";
				msg = String.format(msg, outputFile.getAbsolutePath());
				throw new ApplicationFailedException(msg, "JasperReportsExecutionEnvironment:OutputFile:Write:IOException", -90010, ioe);
			}
		}
	}

}
