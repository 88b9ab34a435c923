package de.bellero.adept2.core.checks.timemodel.tcnimplementation;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckService;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Base class for checks that report issues through addReportEntry; the per-call result and report
 * are thread-local, so one instance can run on several threads.
 */
public abstract class AbstractTimeModelCheck{

	/*
	 * ID of the check.
	 */
	protected final String id;

	/*
	 * Time model factory
	 */
	protected final TimeModelFactory factory;

	/*
	 * Most severe ResultType reported by this simple check so far (OK if no problem occurred).
	 */
	private final ThreadLocal<CheckReport.ResultType> result = new ThreadLocal<CheckReport.ResultType>();

	/*
	 * Report of this simple check.
	 */
	private final ThreadLocal<CheckReport> checkReport = new ThreadLocal<CheckReport>();

	/** logger instance for this class */
	private Logger logger = LoggerTools.getLogger(this);

	/**
	 * Construction fails with InternalServiceException when authentication or the TimeManager
	 * lookup fails.
	 */
	public AbstractTimeModelCheck(String id, Configuration configuration, TimeModelCheckService checkService, Registry registry) {

		this.id = id;

		// The service URIs are needed to obtain the session token for the TimeManager lookup
		// below.
		URI[] uris = checkService.getURIs();
		SessionFactory sessionFactory;
		try {
			sessionFactory = registry.getSecurityManager().authenticatePrivileged(-2, -2,
					ConfigurationTools.parsePasswordTolerant(configuration, AbstractAuthenticatedService.CONF_SERVICE_AUTH_PASSWORD));
		} catch (AuthenticationException ae) {
			throw new InternalServiceException("Failed to authenticate at the security manager due to wrong"
					+ "authentication data. Check the configuration of this SubprocessManager.", ae);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Failed to authenticate at the security manager due to unavailability "
					+ "of the data.", dse);
		}

		TimeManager timeManager;
		try {
			timeManager = registry.getServiceOfType(sessionFactory.getSessionToken(uris), "TimeManager", TimeManager.class);
		} catch (ServiceNotKnownException e) {
			throw new InternalServiceException("Failed to get Time Manager Service.", e);
		}
		
		// The factory is resolved once here and reused by every later performCheck call.
		factory = timeManager.getTimeModellingService().getTimeModelFactory();
	}

	public boolean performCheck(TimeModel timeModel, Template processTemplate, NodeRelations nodeRelations, CheckReport checkReport) {
		try {
			// The result is reset to OK on every call, so an earlier run cannot affect this one.
			this.result.set(CheckReport.ResultType.OK);
			this.checkReport.set(checkReport);
			performCheckSpi(timeModel, processTemplate, nodeRelations);
			// Only results ranked below WARNING count as success, so a single warning makes the
			// check return false.
			return this.result.get().ordinal() < CheckReport.ResultType.WARNING.ordinal();
		} finally {
			// Clearing both thread-locals keeps the report from being retained by pooled threads
			// after the call.
			this.checkReport.remove();
			this.result.remove();
		}
	}

	/**
	 * Performs the check using {@link AbstractTimeModelCheck#addReportEntry(CheckReport.ResultType, String, Object...)}
	 * for each issue found.
	 * 
	 * @param timeModel
	 * @param processTemplate
	 * @param nodeRelations
	 */
	protected abstract void performCheckSpi(TimeModel timeModel, Template processTemplate, NodeRelations nodeRelations);

	public boolean performCheck(TimeModel timeModel, CheckReport checkReport) {
		return performCheck(timeModel, null, null, checkReport);
	}

	/**
	 * Adds an entry to the check report and aggregates the overall result.
	 * 
	 * @param resultType
	 *            Result of this single issue (
	 *            {@link de.bellero.adept2.util.CheckReport.ResultType} ).
	 * @param message
	 *            Message describing the issue.
	 * @param elements
	 *            Elements (node or data element) the issue affects.
	 */
	protected final void addReportEntry(CheckReport.ResultType resultType, String message, Object... elements) {
		logger.info(message);

		// If the report is null, the entry is only logged, but the result is still aggregated.
		CheckReport checkReport = this.checkReport.get();
		if (checkReport != null) {
			URI[] uris = getURIsForElement(checkReport.getBase(), elements);
			checkReport.addReportEntry(this.id, resultType, message, uris);
		}
		// Keeps the most severe result by ordinal; a less severe entry never lowers it.
		if (this.result.get().ordinal() < resultType.ordinal())
			this.result.set(resultType);
	}

	/**
	 * Returns the best suitable URI for each of the given objects.
	 * 
	 * @param base
	 * @param element
	 * @return one URI per object, null for objects that are neither node nor data element
	 */
	private URI[] getURIsForElement(URI base, Object[] element) {
		// One slot per element, null for anything that is neither a DataElement nor a Node; no
		// elements gives an empty array.
		URI[] res = new URI[element.length];
		for (int i = 0; i < res.length; i++) {
			if (element[i] instanceof DataElement) {
				res[i] = ProcessElementIdentifierTools.getDataElementIdentifier(base, (DataElement) element[i]);
			} else if (element[i] instanceof Node) {
				res[i] = ProcessElementIdentifierTools.getNodeIdentifier(base, (Node) element[i]);
			} 
		}
		return res;
	}
}
