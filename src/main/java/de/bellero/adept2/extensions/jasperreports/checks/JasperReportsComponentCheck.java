package de.bellero.adept2.extensions.jasperreports.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.configuration2.Configuration;

/**
 * The JasperReports activity check. This check ensures that the activity is correctly
 * configured.
 * 
 */
public class JasperReportsComponentCheck extends AbstractExecutableComponentCheck {

	/**
	 * The ID of this check.
	 */
	public static final String CHECK_ID = "JasperReports Activity Check";

	/**
	 * The model factory.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * Instantiates and initializes the JasperReports activity check implementation.
	 * 
	 * @param configuration
	 *            The configuration of the check service implementation.
	 * @param checkProvider
	 *            The check provider that is checked.
	 * @param registry
	 *            The registry that can be used to access required services.
	 * @throws ServiceNotKnownException
	 *             Thrown when the required {@link ProcessModelFactory} can not be accessed
	 *             using the given registry.
	 */
	public JasperReportsComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry)
			throws ServiceNotKnownException {
		// Applies to activities of the JasperReports component.
		super("de.bellero.report.JasperReports", CHECK_ID, checkProvider);

		// Fails construction if the process model factory is not registered.
		pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity) {
		// Checks run in order: output target, output format, then the parameters of the report
		// design.
		ActivityConfiguration conf = activity.getConfiguration();

		// "Report"
		boolean outParamReportExists = checkParameter(activity, "Report",
				ActivityConstants.AccessType.WRITE, true, false, ProcessConstants.AdeptDataType.USERDEFINED);

		// "Output Directory"
		boolean outDirSet = checkDualInputParameterSet(activity, "Output Directory",
				ProcessConstants.AdeptDataType.STRING, true);

		// either "Report" output parameter or "Output Directory"
		if (!outParamReportExists && !outDirSet) {
			// At least one output target is required: the "Report" output parameter or an "Output
			// Directory".
			addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.NoOutParam",
					NonLocalisedString.nonLoc("Report"),
					NonLocalisedString.nonLoc("Output Directory"));
		}

		// "Output Format"
		String outputFile = null;
		// The filename is read only when set, since its extension can stand in for a missing
		// "Output Format".
		boolean outputFileSet = checkDualInputParameterSet(activity, "Output Filename",
				ProcessConstants.AdeptDataType.STRING, true);
		if (outputFileSet) {
			outputFile = conf.getString("Output Filename");
		}
		boolean outputFormatSet = checkDualInputParameterSet(activity, "Output Format",
				ProcessConstants.AdeptDataType.STRING, true);

		// either "Output Format" or "Output Filename" with known extension
		if (!outputFormatSet) {
			if (outputFileSet) {
				if (StringTools.hasValue(outputFile)) {
					// The extension is lower-cased before comparing, so upper-case extensions such
					// as "PDF" also match.
					String ext = FileTools.getExtension(outputFile).toLowerCase();
					if (!"docx".equals(ext) && !"pdf".equals(ext)) {
						addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.OutFileTypeWrong",
								NonLocalisedString.nonLoc("Output Format"),
								NonLocalisedString.nonLoc(outputFile), NonLocalisedString.nonLoc(ext),
								NonLocalisedString.nonLoc("docx"),
								NonLocalisedString.nonLoc("pdf"));
					}
				} else {
					// A filename without a value here cannot have its extension checked, so this
					// is reported as info, not as a failure.
					addReportEntry(CheckReport.ResultType.INFO, "ActTypeChecks.JasperReports.OutFileTypeReq",
							NonLocalisedString.nonLoc("Output Format"),
							NonLocalisedString.nonLoc("Output Filename"));
				}
			} else {

				// no "Output Format" and no "Output Filename"
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.NoOutType",
						NonLocalisedString.nonLoc("Output Format"),
						NonLocalisedString.nonLoc("Output Filename"));
			}
		}

		// the report parameters
		Collection<Parameter> reportParams = getParamsForReport(conf);
		// Null means the design could not be loaded; the failure is already reported.
		if (null != reportParams) {
			for (Parameter param : reportParams) {
				// Each report parameter must exist as an input parameter or configuration value of
				// the declared data type.
				if (!checkDualInputParameterSet(activity, param.getName(),
						param.getDataType(), true)) {

					// param required here, but doesn't exist
					addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.NoReportParam",
							NonLocalisedString.nonLoc(param.getName()));
				} else {

					// all's good here, just inform that an optional param is used
					if (param.isOptional() && !isConfValueAvailable(conf, param.getName())) {
						// Optional report parameters without a configured value are reported as
						// info only.
						addReportEntry(CheckReport.ResultType.INFO, "ActTypeChecks.JasperReports.OptReportParam",
								NonLocalisedString.nonLoc(param.getName()));
					}
				}
			}
		}
	}

	/**
	 * Returns the parameters of the JasperReports to use with the activity.
	 * 
	 * @param conf
	 *            The activity configuration containing most of the relevant settings.
	 * @return The parameters or <code>null</code> if they can not be determined.
	 */
	protected Collection<Parameter> getParamsForReport(ActivityConfiguration conf) {
		// Reports every problem it finds. The inline XML takes precedence over the URI; when
		// neither is configured, it reports a failure and returns null.
		JasperDesign jasperDesign;
		if (checkConfValueAvailable(conf, "JasperReports XML")) {

			// load jasperReports design from given XML
			jasperDesign = JrTools.loadJasperDesign(conf.getString("JasperReports XML"));

			if (null == jasperDesign) {

				// no design retrieved
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.ReportUnknown",
						NonLocalisedString.nonLoc("JasperReports XML"));

				return null;
			}
		} else if (checkConfValueAvailable(conf, "JasperReports XML URI", ProcessConstants.AdeptDataType.URI)) {

			// the URI of the JasperReports design
			URI uri = conf.getURI("JasperReports XML URI");
			try {
				jasperDesign = JrTools.loadJasperDesign(uri.toURL());
			} catch (MalformedURLException mue) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.ReportUriInvalid",
						NonLocalisedString.nonLoc(uri.toString()));
				return null;
			} catch (IOException ioe) {
				// An unreadable URI is only a warning, unlike a malformed URI or an invalid
				// design.
				addReportEntry(CheckReport.ResultType.WARNING, "ActTypeChecks.JasperReports.ReportUriNoData",
						NonLocalisedString.nonLoc(uri.toString()));
				return null;
			} catch (JRException | JRRuntimeException jre) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.ReportUriUnknown",
						NonLocalisedString.nonLoc(uri.toString()));
				return null;
			}
		} else {
			addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.JasperReports.NoReportIn",
					NonLocalisedString.nonLoc("JasperReports XML"),
					NonLocalisedString.nonLoc("JasperReports XML URI"));

			return null;
		}

		// extract the required ADEPT2 parameters from the JasperReports design
		Collection<Pair<ProcessModelParameter, String>> pairColl = JrTools.buildParamsForReport(jasperDesign, pmf);

		// collect the parameters and check their types
		Collection<Parameter> ret = new HashSet<>(pairColl.size());
		for (Pair<ProcessModelParameter, String> pair : pairColl) {

			// add the param
			ret.add(pair.getFirst());

			// A non-null second element marks a data type mismatch; the parameter is still kept in
			// the result.
			if (null != pair.getSecond()) {

				// data type mismatch
				addReportEntry(CheckReport.ResultType.WARNING, "ActTypeChecks.JasperReports.ReportParamTypeUnknown",
						NonLocalisedString.nonLoc(pair.getFirst().getName().toString()), NonLocalisedString.nonLoc(pair.getSecond()));
			}
		}

		return ret;
	}

	/**
	 * Checks the input parameter or configuration entry as {@link #checkDualInputParameter} does and tells whether one
	 * of them is actually there (that method also answers true for a missing optional entry).
	 */
	private boolean checkDualInputParameterSet(AbstractActivity activity, String name, ProcessConstants.AdeptDataType type,
			boolean confOptional) {
		return checkDualInputParameter(activity, name, type, confOptional)
				&& (activity.getParameter(name, ActivityConstants.AccessType.READ) != null
						|| activity.getConfiguration().getString(name) != null);
	}
}
