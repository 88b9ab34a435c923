/*
 * Validates an activity that runs the JasperReports component and adds a report entry for each
 * problem found. performCheckSpi first requires an output target, which is the report parameter or
 * an output directory. It then requires an output format, or else a file name ending in docx or
 * pdf. Finally it loads the report design and compares the design's parameters with the activity's
 * parameters. getParamsForReport reads the design from the Base64-encoded embedded XML, or failing
 * that from a URI, and turns its parameters into process model parameters through JrTools. Any
 * load failure yields null, which skips the parameter comparison.
 */
package de.bellero.adept2.extensions.jasperreports.checks;

import static de.bellero.adept2.extensions.jasperreports.common.JrTools.*;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.configuration2.Configuration;

/**
 * Checks the configuration and parameters of activities using the JasperReports executable component.
 */
public class JasperReportsComponentCheck extends AbstractExecutableComponentCheck
{
	public static final String CHECK_ID = "JasperReports Activity Check";

	/**
	 * Factory taken from the registry at construction; in this class it is used only to build the
	 * parameter objects derived from the report design.
	 */
	protected final ProcessModelFactory pmf;

	public JasperReportsComponentCheck(Configuration config, AllExecutableComponentChecks allChecks,
			Registry reg) throws ServiceNotKnownException
	{
		super(EC_NAME, CHECK_ID, allChecks);
		// The cast relies on the registry returning an instance of the requested
		// ProcessModelFactory class.
		this.pmf = (ProcessModelFactory)reg.getModelFactory("ProcessModelFactory",
				ProcessModelFactory.class);
	}

	@Override
	protected void performCheckSpi(AbstractActivity act)
	{
		ActivityConfiguration conf = act.getConfiguration();

		// check input parameters

		boolean outParamReportExists = checkParameter(act, PARAM_OUT_REPORT, AccessType.WRITE, true, false,
				AdeptDataType.USERDEFINED);

		boolean outDirSet = checkDualInputParameter(act, DUAL_OUTPUT_DIRECTORY, AdeptDataType.STRING, true);
		// Either output target is enough, so the failure is raised only when neither the output
		// parameter nor the output directory is present.
		if (!(outParamReportExists || outDirSet))
		{
			addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.NoOutput",
					nonLoc(PARAM_OUT_REPORT), nonLoc(DUAL_OUTPUT_DIRECTORY));
		}

		String outputFile = null;
		// The file name is read only when its dual parameter is set, so outputFile stays null
		// otherwise and is used only in branches guarded by outputFileSet.
		boolean outputFileSet = checkDualInputParameter(act, DUAL_OUTPUT_FILE_NAME, AdeptDataType.STRING, true);
		if (outputFileSet)
			outputFile = conf.getString(DUAL_OUTPUT_FILE_NAME);

		boolean outputFormatSet = checkDualInputParameter(act, DUAL_OUTPUT_FORMAT, AdeptDataType.STRING,
				true);
		if (!outputFormatSet)
		{
			if (outputFileSet)
			{
				// not set, but output filename is set, try and see whether it has the right extension
				if (!StringTools.hasValue(outputFile))
				{
					// The file name is set but has no value, so no format can be inferred from it;
					// this is reported as INFO rather than as a failure.
					addReportEntry(ResultType.INFO, "ActTypeChecks.JasperReports.RequireOutputFileExtension",
							nonLoc(DUAL_OUTPUT_FORMAT), nonLoc(DUAL_OUTPUT_FILE_NAME));
				}
				else
				{
					// The extension is lowercased, so "Summary.PDF" yields "pdf" and passes, while
					// "summary.txt" yields "txt" and is reported as a failure.
					String ext = FileTools.getExtension(outputFile).toLowerCase();
					if (!(DOCX_OUTPUT.equals(ext) || PDF_OUTPUT.equals(ext)))
					{
						addReportEntry(ResultType.FAILURE,
								"ActTypeChecks.JasperReports.BadOutputFileExtension", nonLoc(DUAL_OUTPUT_FORMAT),
								nonLoc(outputFile), nonLoc(ext), nonLoc(DOCX_OUTPUT), nonLoc(PDF_OUTPUT));
					}
				}
			}
			else
			{
				// output format is not set, and the output filename is not set either
				addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.NoOutputFormat",
						nonLoc(DUAL_OUTPUT_FORMAT), nonLoc(DUAL_OUTPUT_FILE_NAME));
			}
		}

		// get the report parameters from the report to check them with their process model parameters.
		Collection<Parameter> params = getParamsForReport(conf);
		// params is null whenever the design could not be loaded, and getParamsForReport has
		// already reported why, so nothing more is added here.
		if (null != params)
		{
			for (Parameter param : params)
			{
				if (checkDualInputParameter(act, param.getName(), param.getDataType(), true))
				{
					// An optional report parameter that has a matching activity parameter only
					// gets an INFO entry, and only when no configuration value is available for
					// it.
					if (param.isOptional())
					{
						if (!isConfValueAvailable(conf, param.getName()))
						{
							addReportEntry(ResultType.INFO,
									"ActTypeChecks.JasperReports.OptionalParameterForReportParameter",
									nonLoc(param.getName()));
						}
					}
				}
				else
				{
					// A report parameter with no matching activity input of that name and data
					// type is a failure.
					addReportEntry(ResultType.FAILURE,
							"ActTypeChecks.JasperReports.NoParameterForReportParameter",
							nonLoc(param.getName()));
				}
			}
		}
	}

	/**
	 * Get the parameters for the Jasper report, either from the configuration or from a referenced report URI.
	 * 
	 * @param conf The configuration of the checked activity.
	 * @return The collection of parameters, or null, if the report file could not be loaded.
	 */
	protected Collection<Parameter> getParamsForReport(ActivityConfiguration conf)
	{
		JasperDesign design;
		// The embedded XML takes precedence, and the URI is consulted only when no embedded value
		// is available.
		if (checkConfValueAvailable(conf, REPORT_XML))
		{
			design = JrTools.loadJasperDesign(conf.getString(REPORT_XML));
			if (null == design)
			{
				// The string overload of loadJasperDesign returns null for null input and for any
				// decoding or parsing failure, so this single entry covers all of those causes.
				addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.BadEmbeddedReportInput",
						nonLoc(REPORT_XML));
				return null;
			}
		}
		else if (checkConfValueAvailable(conf, REPORT_XML_URI, AdeptDataType.URI))
		{
			URI uri = conf.getURI(REPORT_XML_URI);
			URL url;
			try
			{
				url = uri.toURL();
				design = JrTools.loadJasperDesign(url);
			}
			catch (MalformedURLException e)
			{
				addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.BadReportUri",
						nonLoc(uri.toString()));
				return null;
			}
			catch (IOException e)
			{
				// not so bad, just a warning as the URI could (maybe) be made available later.
				addReportEntry(ResultType.WARNING, "ActTypeChecks.JasperReports.NoReportUriYet",
						nonLoc(uri.toString()));
				return null;
			}
			catch (JRException | JRRuntimeException e)
			{
				// Reached when the resource could be read but its content is not a valid
				// JasperReports design.
				addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.BadReportUriInput",
						nonLoc(uri.toString()));
				return null;
			}
		}
		else
		{
			addReportEntry(ResultType.FAILURE, "ActTypeChecks.JasperReports.NoReportInput",
					nonLoc(REPORT_XML), nonLoc(REPORT_XML_URI));
			return null;
		}

		// Each pair holds a derived parameter and an optional message; system-defined report
		// parameters are skipped, and a REPORT_DATA_SOURCE parameter is added when the report
		// declares fields.
		Collection<Pair<ProcessModelParameter, String>> params = JrTools.buildParamsForReport(design, pmf);
		Collection<Parameter> ret = new HashSet<>(params.size());

		for (Pair<ProcessModelParameter, String> param : params)
		{
			ret.add(param.getFirst());
			// A non-null message means the parameter's Java type is not serialisable; the
			// parameter is still returned, and only a warning is added.
			if (null != param.getSecond())
			{
				addReportEntry(ResultType.WARNING, "ActTypeChecks.JasperReports.BadReportParameter",
						nonLoc(param.getFirst().getName().toString()), nonLoc(param.getSecond()));
			}
		}

		return ret;
	}
}
