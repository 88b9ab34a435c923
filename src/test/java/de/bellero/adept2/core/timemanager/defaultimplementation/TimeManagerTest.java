/*
 * Starts one platform for the whole class in a temporary directory, logs the client service in
 * with the service account from the root configuration, and looks up the time manager through that
 * session. The tests share this static state and do not depend on each other's order. One test
 * pings the time manager and parses a schedule, one runs the template checks on templates whose
 * only plug-in data is a process duration, and one stores and starts a timed template, then polls
 * until the time manager has built the instance's time model. The helpers build the duration
 * plug-in data as string maps through model views.
 */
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
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUInstanceTimeModel;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: the time manager declared in the shipped configuration starts with the platform, its
 * temporal process checks judge the time constraints of templates, and it learns of the instances' execution from the
 * log manager's events.
 */
class TimeManagerTest
{
	/**
	 * JUnit fills this static directory before the BeforeAll method runs, so the platform started
	 * there can use it.
	 */
	@TempDir
	static Path dir;

	static TestPlatform platform;

	static AdministrationService service;

	/**
	 * Session of the authenticated service agent; every call below to the time manager and the
	 * other managers passes it.
	 */
	static SessionToken session;

	/**
	 * Set once in start; failures casts it to DefaultTimeManager to reach its template checks.
	 */
	static TimeManager timeManager;

	@BeforeAll
	static void start() throws Exception
	{
		// Started once for the class, so templates and instances that one test stores stay in the
		// platform for the others.
		platform = TestPlatform.start(dir);
		service = (AdministrationService) platform.getClientService();
		Configuration configuration = platform.getRootConfiguration();
		// Without authenticated agents the session token taken next would carry no agent; the user
		// name, org position ID and password all come from the root configuration.
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
				configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
		session = service.getSessionToken();
		// The client service is cast to ServiceAccess to look the time manager up by service name
		// and type.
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
		// A positive ping shows the time manager answers.
		assertTrue(timeManager.ping() > 0);
		// Parsing and reading back the rule shows the schedule evaluation keeps the rule text
		// unchanged.
		assertEquals("DAYS:during:WEEKS", timeManager.getTimeModellingService().getScheduleEvaluation().parseSchedule("DAYS:during:WEEKS").getRule());
	}

	@Test
	void temporalCheckFindsAnInconsistentProcessDurationAndPassesAConsistentOne()
	{
		// A minimum of 5 days above a maximum of 3 gives exactly this one failure, while 3 to 5
		// gives none.
		assertEquals(List.of("Contingent minimum process duration may not be bigger than contingent maximum process duration!"), failures(5, 3));
		assertEquals(List.of(), failures(3, 5));
	}

	@Test
	void startedInstanceGetsItsActivitysTimeFrameFromTheTimeManager() throws Exception
	{
		// start -> a (lasting two days) -> end in a process of one to five days, which every agent may start
		ProcessModelFactory pmf = service.getProcessModelFactory();
		ChangeableTemplate template = TestTemplates.sequence(pmf, service.getActiveAgent().getQualifiedAgent(), "timed", "Agent()");
		// a is the node reached from the start node over its first control edge, the activity the
		// durations are set on.
		int a = template.getSuccByEdgeType(template.getStartNode().getID(), EdgeType.ET_CONTROL)[0];
		// The plug-in data of the node and of the template change only between startTransaction
		// and endTransaction.
		template.startTransaction();
		Map<String, String> data = new HashMap<>();
		// The view writes the duration's fields into the map, which then becomes the activity's
		// plug-in data.
		ActivityDuration duration = ModelViewer.createView(data, ActivityDuration.class);
		// Minimum and maximum are both 2 days, so both bounds of the instance's activity duration
		// must read 2 below.
		duration.setFlexibleMinimumDuration(days(2));
		duration.setFlexibleMaximumDuration(days(2));
		template.updatePluginDataContainer(template.getNode(a), "TimeData.ActivityDuration", "TimeData.ActivityDuration", new DefaultPluginData("TimeData.ActivityDuration", data));
		template.updatePluginDataContainer(template, "TimeData.ProcessDuration", "TimeData.ProcessDuration", new DefaultPluginData("TimeData.ProcessDuration", processDuration(1, 5)));
		template.endTransaction();
		TemplateStatus status = pmf.createDefaultTemplateStatus(template.getID());
		// The status carries the starter rule, so the session's agent may start the instance.
		status.setStarterRule("Agent()");
		service.getProcessManager().getTemplateManager().storeNewTemplate(session, template, status, new Locale[0]);

		// Taken before the start, so the earliest completion has a known lower bound of this time
		// plus two days.
		long started = System.currentTimeMillis();
		UUID instance = service.getExecutionManager().getInstanceControl().createAndStartInstance(session, template.getID(), null);
		// the instance's start reaches the time manager through the log manager's and the complex event manager's events;
		// the time manager gives the activity its duration and the earliest time it can be done
		InstanceTimeModel timeModel = null;
		// Polls every 100 ms for at most two minutes until the model exists and the completion
		// time frame of a, iteration 0, has a minimum; if time runs out, the cast and calls below
		// fail on the missing model.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
				&& (timeModel == null || timeModel.getActivityInstanceCompletionTimeframe(a, 0).getMinValue() == null);)
		{
			Thread.sleep(100);
			timeModel = timeManager.getInstanceTimeManager().getInstanceTimeModelReadonly(session, instance);
		}
		// the model records the instance's creation at the time the instance's time context took for it
		CSTNUInstanceTimeModel model = (CSTNUInstanceTimeModel) timeModel;
		// The value of the base STN's edge from the time base event to the process creation point,
		// in milliseconds, must equal the creation time kept by the instance's time context.
		assertEquals(timeManager.getInstanceTimeManager().getInstanceTimeContext(session, instance).getInstanceCreated(),
				model.getBaseSTN().getEdge(model.getBaseSTN().getTimeBaseEvent(), model.getProcessCreationTimePoint()).getValue().getValue().toMilliseconds());
		// Both bounds of the duration of a, iteration 0, are compared in days with the 2 set in
		// the template.
		assertEquals(List.of(2L, 2L), List.of(timeModel.getActivityInstanceDuration(a, 0).getMinValue().getDays(),
				timeModel.getActivityInstanceDuration(a, 0).getMaxValue().getDays()));
		// With a start at t ms, the earliest completion must be at least t + 172800000 ms, two
		// days later.
		assertTrue(timeModel.getActivityInstanceCompletionTimeframe(a, 0).getMinValue().getTimeInMillis() >= started + TimeUnit.DAYS.toMillis(2));
	}

	/** The failures of the time manager's template checks for a process lasting at least min and at most max days. */
	static List<String> failures(long min, long max)
	{
		// The template ChangeableTemplateTest.nullTemplate returns gets a process duration and no
		// other time data.
		ChangeableTemplate template = ChangeableTemplateTest.nullTemplate();
		template.startTransaction();
		template.updatePluginDataContainer(template, "TimeData.ProcessDuration", "TimeData.ProcessDuration", new DefaultPluginData("TimeData.ProcessDuration", processDuration(min, max)));
		template.endTransaction();

		// The URI only names the report; the check runner adds its entries to it.
		CheckReport report = new CheckReport(URI.create("test:/"));
		new ProcessTemplateCheckRunner(((DefaultTimeManager) timeManager).getTemplateChecks(session)).performCheck(template, new NodeRelations(template), report);
		// Only FAILURE entries are kept, so warnings or notes from the checks do not change the
		// lists the test compares.
		return report.getReportEntries().stream().filter(e -> e.getReportEntryType() == CheckReport.ResultType.FAILURE).map(CheckReport.ReportEntry::getMessage).collect(Collectors.toList());
	}

	/** The plug-in data of a process lasting at least min and at most max days. */
	static Map<String, String> processDuration(long min, long max)
	{
		Map<String, String> data = new HashMap<>();
		// The minimum goes in as the flexible duration and the maximum as the guard duration; the
		// temporal check compares these two.
		ProcessDuration duration = ModelViewer.createView(data, ProcessDuration.class);
		duration.setFlexibleMinimumDuration(days(min));
		duration.setGuardMaximumDuration(days(max));
		return data;
	}

	/**
	 * A duration of whole days: months, hours, minutes and seconds are all set to 0, so only the
	 * days count.
	 */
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
