/*
 * Runs JasperReportsExecEnv through GenericExeExecutionEnvironmentTest.run with the invoice.jrxml
 * resource as design and reads the PDF written to the Report output back as text with PDFBox. A
 * variant of the design changes the amount parameter to a java.sql.Date to show that date inputs
 * are converted. The verdict helper builds JasperReportsComponentCheck through the shared check
 * manager and runs it on an activity whose configuration and inputs the caller varies, expecting
 * it to pass or to fail.
 */
package de.bellero.adept2.extensions.jasperreports.component;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.extensions.jasperreports.checks.JasperReportsComponentCheck;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * The report activity: the report design is filled with the report parameters of the same name and written as a PDF
 * file to the report output; the check wants a known output format and a value for each report parameter.
 */
class JasperReportsExecEnvTest
{
	/** The report design as the activity configuration holds it. */
	static String design() throws IOException
	{
		// The configuration holds the design as Base64 text, so the resource bytes are encoded
		// first; the resource name is resolved relative to this class's package.
		return Base64.getEncoder().encodeToString(JasperReportsExecEnvTest.class.getResourceAsStream("invoice.jrxml").readAllBytes());
	}

	@Test
	void fillsTheReportWithTheInputsAndWritesThePdf() throws Exception
	{
		RichAgent clerk = new RichAgent(7, "clerk", 3, "office", null, "Clerk", "", Locale.GERMAN, Map.of());
		DefaultClientSessionFactory session = new DefaultClientSessionFactory(clerk.getQualifiedAgent(), null);
		// The run gets a session with the clerk set as its authenticated agent.
		session.setAuthenticatedAgent(clerk);
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("Customer", AdeptDataType.STRING, null), "Faust");
		in.put(param("Amount", AdeptDataType.INTEGER, null), 120L);
		AtomicBoolean closed = new AtomicBoolean();
		// Unlike the HTML template test, this overload also takes a session; the arguments on
		// either side of it are null.
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(JasperReportsExecEnv::new, "de.bellero.report.JasperReports",
				"createReport", conf("JasperReports XML", design(), "Output Format", "pdf"), in,
				List.of(param("Report", AdeptDataType.USERDEFINED, null)), closed, null, session, null);
		assertTrue(closed.get());
		// Both resources are closed by try-with-resources at the end of the block, the PDF first.
		try (FileUDT report = new FileUDT(dc.storedUDTParameterValue("Report"), true); PDDocument pdf = PDDocument.load(report.getInputStream()))
		{
			assertEquals("application/pdf", report.getMimeType());
			// The expected text holds both inputs, so each report parameter took the input of the
			// same name.
			assertEquals("Invoice for Faust: 120 EUR", new PDFTextStripper().getText(pdf).trim());
		}
	}

	/** A report parameter of class java.sql.Date is filled from a date input as such a date. */
	@Test
	void fillsASqlDateParameterFromADateInput() throws Exception
	{
		RichAgent clerk = new RichAgent(7, "clerk", 3, "office", null, "Clerk", "", Locale.GERMAN, Map.of());
		DefaultClientSessionFactory session = new DefaultClientSessionFactory(clerk.getQualifiedAgent(), null);
		session.setAuthenticatedAgent(clerk);
		// The design is decoded and edited as text: every java.lang.Long becomes java.sql.Date and
		// every Amount becomes Due, so the former amount parameter now wants a SQL date under the
		// name Due.
		String design = new String(Base64.getDecoder().decode(design()), StandardCharsets.UTF_8).replace("java.lang.Long", "java.sql.Date")
				.replace("Amount", "Due");
		// The input is a java.util.Date; the report parameter is declared as java.sql.Date.
		Date due = new Date(1700000000000L);
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("Customer", AdeptDataType.STRING, null), "Faust");
		in.put(param("Due", AdeptDataType.DATE, null), due);
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(JasperReportsExecEnv::new, "de.bellero.report.JasperReports",
				"createReport", conf("JasperReports XML", Base64.getEncoder().encodeToString(design.getBytes(StandardCharsets.UTF_8)),
						"Output Format", "pdf"), in, List.of(param("Report", AdeptDataType.USERDEFINED, null)), new AtomicBoolean(), null, session, null);
		try (FileUDT report = new FileUDT(dc.storedUDTParameterValue("Report"), true); PDDocument pdf = PDDocument.load(report.getInputStream()))
		{
			// The expected text is java.sql.Date's string form of the same millisecond value.
			assertEquals("Invoice for Faust: " + new java.sql.Date(due.getTime()) + " EUR", new PDFTextStripper().getText(pdf).trim());
		}
	}

	static void verdict(String design, String outputFormat, String outputFilename, boolean withAmount, boolean expectedOK)
			throws Exception
	{
		// Every call on this registry proxy returns ChangeableTemplateTest.PMF, whatever is asked
		// for.
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
				(p, m, a) -> ChangeableTemplateTest.PMF);
		ExecutableComponentCheck check = manager(m -> {
			try
			{
				return new JasperReportsComponentCheck(null, m, registry);
			}
			catch (ServiceNotKnownException e)
			{
				// The constructor declares ServiceNotKnownException, which the lambda cannot
				// throw, so it is wrapped in an unchecked exception.
				throw new IllegalStateException(e);
			}
		}).getCheck("de.bellero.report.JasperReports");
		ChangeableActivityConfiguration conf = conf("JasperReports XML", design);
		// Output format and filename go into the configuration only when given, so null tests the
		// case without them.
		if (outputFormat != null)
			conf.setString("Output Format", outputFormat);
		if (outputFilename != null)
			conf.setString("Output Filename", outputFilename);
		// Without withAmount only Customer is an input, which leaves the design's Amount parameter
		// without a value.
		Set<ProcessModelParameter> in = withAmount
				? params(param("Customer", AdeptDataType.STRING, null), param("Amount", AdeptDataType.INTEGER, null))
				: params(param("Customer", AdeptDataType.STRING, null));
		check(check, activity("de.bellero.report.JasperReports", "createReport", "NullContext", conf, in,
				params(param("Report", AdeptDataType.USERDEFINED, null))), expectedOK);
	}

	@Test
	void checkWantsAReadableDesign() throws Exception
	{
		verdict(design(), "pdf", null, true, true);
		// No format but a docx file name also passes; the file type alone is enough.
		verdict(design(), null, "invoice.docx", true, true);
		// Only the start of a root tag, so the design cannot be read and the check has to fail.
		verdict(Base64.getEncoder().encodeToString("<jasperReport".getBytes(StandardCharsets.UTF_8)), "pdf", null, true, false);
	}

	/**
	 * The check reports a missing output, an output file type other than docx or pdf and a report parameter without
	 * value (an optional entry that is missing counts as not set).
	 */
	@Test
	void checkReportsAnUnknownOutputFileTypeAndAReportParameterWithoutValue() throws Exception
	{
		// A txt file name with no format fails.
		verdict(design(), null, "invoice.txt", true, false);
		verdict(design(), "pdf", null, false, false);
	}
}
