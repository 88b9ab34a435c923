/*
 * Checks a template by walking all of its nodes. Every node goes through the subprocess check. A
 * node whose executable business process is an Activity also goes to the ExecutableComponentCheck
 * registered under that activity's executable component name. The plugins are loaded once in the
 * constructor, keyed by component name, with this object passed as the using instance. Every
 * LogService method forwards to the service given to the constructor, so the plugins log through
 * it. The results are combined with logical AND: one failing check fails the whole run, but the
 * remaining checks still run and report.
 */
package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Runs the executable component checks on the activities of a template, and the checks of the nodes with
 * subprocesses. The checks of the activities are the plugins of
 * type {@value #PLUGIN_TYPE_EXECUTABLE_COMPONENT_CHECKS} configured for this object; each is
 * configured under the name of the executable component whose activities it checks, and is created
 * with its configuration, this object and the registry. The checks log through this object, which hands
 * the logging on to the service that created it.
 */
public class AllExecutableComponentChecks implements ProcessTemplateCheck, LogService {

	/** The plugin type of the executable component checks. */
	public static final String PLUGIN_TYPE_EXECUTABLE_COMPONENT_CHECKS = "ExecutableComponentChecks";

	/**
	 * The configured checks keyed by executable component name. The map is never null and is empty
	 * when the registry returned none.
	 */
	private final Map<String, ExecutableComponentCheck> checks;

	/** The service the checks log through. */
	private final LogService logService;

	/** The check of the nodes with (variable parallel) subprocesses. */
	private final SubprocessCheck subprocessCheck = new SubprocessCheck(LoggerTools.getLogger(AllExecutableComponentChecks.class));

	/**
	 * @param session The session to load the configured checks with.
	 * @param registry The registry the checks are configured in.
	 * @param logService The service the checks log through.
	 * @throws ServiceNotKnownException If a check cannot be created.
	 */
	public AllExecutableComponentChecks(SessionToken session, Registry registry, LogService logService) throws ServiceNotKnownException {
		// Set before the registry call because the registry receives this object and the plugins
		// it creates may log through it at once.
		this.logService = logService;
		Map<String, ExecutableComponentCheck> configured = registry.getConfiguredPlugins(session, this,
				PLUGIN_TYPE_EXECUTABLE_COMPONENT_CHECKS, ExecutableComponentCheck.class);
		// A null result becomes an empty map, so getCheck and performCheck need no null test. With
		// no plugins, only the subprocess check runs.
		this.checks = (null == configured) ? Collections.<String, ExecutableComponentCheck> emptyMap() : configured;
	}

	/**
	 * @param executableComponentName The name of an executable component.
	 * @return The check of its activities, <code>null</code> if there is none.
	 */
	public ExecutableComponentCheck getCheck(String executableComponentName) {
		// An unknown name gives null, which performCheck treats as nothing to check. There is no
		// default check.
		return this.checks.get(executableComponentName);
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		// Combined with &=, which does not short-circuit, so every node is checked and all
		// findings reach the report. Example: results true, false, true leave ok false.
		boolean ok = true;
		for (Node node : template.getNodes()) {
			ok &= this.subprocessCheck.performCheck(node, checkReport);
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// instanceof is false for null, so a node without an executable business process, or
			// with one that is not an Activity, gets only the subprocess check.
			if (ebp instanceof Activity) {
				Activity activity = (Activity) ebp;
				ExecutableComponentCheck check = getCheck(activity.getExecutableComponentName());
				if (null != check) {
					// Findings are reported under the node's identifier, which is built from the
					// report's base.
					ok &= check.performCheck(template, node, activity, checkReport,
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node));
				}
			}
		}
		return ok;
	}

	/**
	 * This and the following LogService methods delegate unchanged to the service given to the
	 * constructor and add no logging of their own.
	 */
	@Override
	public Logger getLogger() {
		return this.logService.getLogger();
	}

	@Override
	public Logger getClassSpecificJulLogger(Class<?> cls) {
		return this.logService.getClassSpecificJulLogger(cls);
	}

	@Override
	public boolean csvLoggingEnabled() {
		return this.logService.csvLoggingEnabled();
	}

	@Override
	public void logMethodEntry(String contextString, SessionToken session, String msg) {
		this.logService.logMethodEntry(contextString, session, msg);
	}

	@Override
	public void logMethodEntry(String contextString, SessionToken session, String msg, UUID templID, UUID baseTemplID,
			UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR) {
		this.logService.logMethodEntry(contextString, session, msg, templID, baseTemplID, embdTemplID, instID, ebpIR);
	}

	@Override
	public void changeLogContext(String contextString) {
		this.logService.changeLogContext(contextString);
	}

	@Override
	public void changeLogContext(EBPInstanceReference ebpIR) {
		this.logService.changeLogContext(ebpIR);
	}

	@Override
	public void changeLogContext(String contextString, SessionToken session, UUID templID, UUID baseTemplID, UUID embdTemplID,
			UUID instID, EBPInstanceReference ebpIR) {
		this.logService.changeLogContext(contextString, session, templID, baseTemplID, embdTemplID, instID, ebpIR);
	}

	@Override
	public void revertLogContextChanges() {
		this.logService.revertLogContextChanges();
	}

	@Override
	public void logMethodExit(String msg) {
		this.logService.logMethodExit(msg);
	}
}
