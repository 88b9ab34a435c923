/*
 * Template-level time service that serves template time models from TemplateTimeModelStorage and
 * builds missing ones on demand. The chain is: fetch the template from the process manager, wrap
 * it as a temporal template, run the template checks, create the model through the factory, run
 * the time model checks, and store the model only if both check runs pass. Each check run marks
 * the session active and always marks it finished. The process manager is fetched in init, so init
 * must run before any template lookup.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheck;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckRunner;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.timemanager.TemplateTimeManager;
import de.bellero.adept2.core.timemanager.storage.TemplateTimeModelStorage;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemporalTemplate;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;

public class DefaultTemplateTimeManager extends AbstractSubService implements TemplateTimeManager
{

	private TemplateTimeModelStorage storage;

	private final DefaultTimeManager timeManager;

	private ProcessManager processManager;

	private TimeModelFactory timeModelFactory;

	public DefaultTemplateTimeManager(DefaultTimeManager timeManager, TimeModelFactory timeModelFactory, TemplateTimeModelStorage templateTimeStorage)
	{
		// Names ProcessManager in the first dependency list passed to the base service and leaves
		// the second list empty.
		super(new String[] {"ProcessManager"}, new String[] {}, timeManager);
		this.timeManager = timeManager;
		this.timeModelFactory = timeModelFactory;
		this.storage = templateTimeStorage;
	}

	@Override
	public void init() throws AbortServiceException
	{
		// The base init runs first, and the process manager is fetched from the time manager only
		// after that.
		super.init();
		processManager = timeManager.getProcessManager();
	}

	@Override
	public UUID[] getAllTimeModelIDs(SessionToken session)
	{
		return storage.getAllTimeModels();
	}

	@Override
	public TemplateTimeModel getTimeModel(SessionToken session, UUID templateID)
	{
		TemplateTimeModel templateTimeModel = storage.getTimeModel(templateID);
		// On a storage miss, the model is built right away and, if its checks pass, stored, so
		// later calls find it in storage.
		if (templateTimeModel == null)
		{

			// The report is rooted at the first URI of this service, so getURIs must not be empty.
			CheckReport checkReport = new CheckReport(getURIs()[0]);
			templateTimeModel = createAndGetTemplateTimeModel(session, templateID, checkReport);
			// A FAILURE or any result ordered after it discards the model and logs the summary,
			// while warnings keep it; this also covers a model that was built but not stored.
			if (checkReport.getCheckResult().ordinal() >= CheckReport.ResultType.FAILURE.ordinal())
			{
				templateTimeModel = null;
				logger.log(Level.SEVERE, checkReport.getReportSummary());
			}

		}
		return templateTimeModel;
	}

	@Override
	public TemplateTimeModel createAndGetTemplateTimeModel(SessionToken parentSession, UUID templateID, CheckReport checkReport)
	{
		SessionToken session = subSession(parentSession);
		TemplateTimeModel timeModel = null;

		// The session here is already a sub-session, and getTemplate derives a further sub-session
		// from it.
		TemporalTemplate template = getTemplate(session, templateID);

		// When the template checks fail, no model is created and null is returned with a FAILURE
		// entry in the report.
		if (checkTemplate(session, template, checkReport))
		{
			timeModel = timeModelFactory.createTimeModelForTemplate(template);

			if (checkTimeModel(session, timeModel, template, checkReport))
			{
				// The model is stored under the template's own ID, not the templateID argument.
				storage.storeTimeModel(template.getID(), timeModel);
			} else
			{
				// A model that fails its checks is still returned, unstored; callers must read the
				// report, as getTimeModel does.
				checkReport.addReportEntry("TemplateTimeManager", CheckReport.ResultType.FAILURE, "TimeModel contains errors",
						new URI[] {ProcessElementIdentifierTools.getTemplateIdentifier(template, "TemplateTimeManager")});
			}
		} else
		{
			checkReport.addReportEntry("TemplateTimeManager", CheckReport.ResultType.FAILURE, "Template contains errors",
					new URI[] {ProcessElementIdentifierTools.getTemplateIdentifier(template, "TemplateTimeManager")});
		}

		return timeModel;
	}

	private SessionToken subSession(SessionToken parentSession)
	{
		return timeManager.subSession(parentSession);
	}

	public TemporalTemplate getTemplate(SessionToken parentSession, UUID templateID)
	{
		SessionToken session = subSession(parentSession);
		Template template = processManager.getTemplateManager().getTemplate(session, templateID);

		// The fetched template is always wrapped in a new DefaultTemporalTemplate, so each call
		// yields a fresh wrapper.
		return new DefaultTemporalTemplate(template);
	}

	private boolean checkTemplate(SessionToken session, Template template, CheckReport report)
	{
		// The finally block marks the session finished even if a check throws.
		super.sessionActive(session);
		try
		{
			boolean ret = true;
			ProcessTemplateCheck[] checks = timeManager.getTemplateChecks(session);
			ProcessTemplateCheckRunner allChecks = new ProcessTemplateCheckRunner(checks);
			// Builds NodeRelations from the template for this run; checkTimeModel builds its own.
			ret &= allChecks.performCheck(template, new NodeRelations(template), report);

			return ret;
		} finally
		{
			super.sessionFinished(session);
		}
	}

	private boolean checkTimeModel(SessionToken session, TimeModel timeModel, Template template, CheckReport report)
	{
		super.sessionActive(session);
		try
		{
			boolean ret = true;
			TimeModelCheck[] checks = timeManager.getTimeModelChecks(session);
			TimeModelCheck allChecks = new TimeModelCheckRunner(false, checks);
			ret &= allChecks.performCheck(timeModel, template, new NodeRelations(template), report);

			return ret;
		} finally
		{
			super.sessionFinished(session);
		}
	}
}
