package de.bellero.adept2.core.timemanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: the time manager declared in the shipped configuration starts with the platform, and
 * its temporal process checks judge the time constraints of templates.
 */
class TimeManagerTest
{
	@TempDir
	static Path dir;

	static TestPlatform platform;

	static SessionToken session;

	static TimeManager timeManager;

	@BeforeAll
	static void start() throws Exception
	{
		platform = TestPlatform.start(dir);
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration configuration = platform.getRootConfiguration();
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
				configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
		session = service.getSessionToken();
		timeManager = ((ServiceAccess) service).getServiceOfType(session, "TimeManager", TimeManager.class);
	}

	@AfterAll
	static void stop()
	{
		platform.terminate();
	}

	@Test
	void timeManagerStartsAndParsesSchedules() throws Exception
	{
		assertTrue(timeManager.ping() > 0);
		assertEquals("DAYS:during:WEEKS", timeManager.getTimeModellingService().getScheduleEvaluation().parseSchedule("DAYS:during:WEEKS").getRule());
	}

	@Test
	void temporalCheckFindsAnInconsistentProcessDurationAndPassesAConsistentOne()
	{
		assertEquals(List.of("Contingent minimum process duration may not be bigger than contingent maximum process duration!"), failures(5, 3));
		assertEquals(List.of(), failures(3, 5));
	}

	/** The failures of the time manager's template checks for a process lasting at least min and at most max days. */
	static List<String> failures(long min, long max)
	{
		Map<String, String> data = new HashMap<>();
		ProcessDuration duration = ModelViewer.createView(data, ProcessDuration.class);
		duration.setFlexibleMinimumDuration(days(min));
		duration.setGuardMaximumDuration(days(max));
		ChangeableTemplate template = ChangeableTemplateTest.nullTemplate();
		template.startTransaction();
		template.updatePluginDataContainer(template, "TimeData.ProcessDuration", "TimeData.ProcessDuration", new DefaultPluginData("TimeData.ProcessDuration", data));
		template.endTransaction();

		CheckReport report = new CheckReport(URI.create("test:/"));
		new ProcessTemplateCheckRunner(((DefaultTimeManager) timeManager).getTemplateChecks(session)).performCheck(template, new NodeRelations(template), report);
		return report.getReportEntries().stream().filter(e -> e.getReportEntryType() == CheckReport.ResultType.FAILURE).map(CheckReport.ReportEntry::getMessage).collect(Collectors.toList());
	}

	static TimePoint days(long days)
	{
		TimePoint point = ModelViewer.createNew(TimePoint.class);
		point.setMonths(0);
		point.setDays(days);
		point.setHours(0);
		point.setMinutes(0);
		point.setSeconds(0);
		return point;
	}
}
