package de.bellero.adept2.core.checks.processmodel.timemodel;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * This class implements a basic check for process templates using the time model. The check is customizable regarding
 * the result type, using the checkReportLevel parameter.
 */
public class BasicTemporalProcessCheck extends AbstractProcessTemplateCheck {

	/** Default ID of this check service. */
	private static final String ID = "BasicTimeModelCheck";

	/** Specifies if new XOR splits are expected to have a duration */
	private static final boolean XOR_SPLIT_HAS_DURATION = false;

	/** Specifies if new End loops are expected to have a duration */
	private static final boolean ENDLOOP_HAS_DURATION = false;

	/**
	 * Message code for missing process duration
	 */
	private final static String PROCESS_DURATION_MISSING = "ProcessDuration.Missing";

	/**
	 * Message code for missing minimum/maximum process duration
	 */
	private final static String PROCESS_DURATION_MIN_MAX_MISSING = "ProcessDuration.MinMaxMissing";

	/**
	 * Message code for missing activity duration
	 */
	private final static String ACTIVITY_DURATION_MISSING = "ActivityDuration.Missing";

	/**
	 * Message code for zero activity duration
	 */
	private final static String ACTIVITY_DURATION_ZERO = "ActivityDuration.Zero";

	/**
	 * Message code for activity duration at structural node
	 */
	private final static String STUCTURAL_NODE_HAS_DURATION = "ActivityDuration.StructuralNode";

	/**
	 * Message code for missing XOR split duration
	 */
	private final static String XOR_SPLIT_DURATION_MISSING = "ActivityDuration.XOR.Missing";

	/**
	 * Message code for missing End loop duration
	 */
	private final static String ENDLOOP_DURATION_MISSING = "ActivityDuration.Loop.Missing";

	/**
	 * Message code for Validity period at structural node
	 */
	private final static String STUCTURAL_NODE_HAS_VALIDITY = "ValidityPeriod.StructuralNode";

	/**
	 * Message code for Schedule at structural node
	 */
	private final static String STUCTURAL_NODE_HAS_SCHEDULE = "ScheduleRestrictedElement.StructuralNode";

	/**
	 * Message code for Fixed Date at structural node
	 */
	private final static String STUCTURAL_NODE_HAS_FIXEDDATE = "FixedDate.StructuralNode";

	/**
	 * Check result levels for check cases.
	 */
	protected Map<String, ResultType> checkReportLevel;

	/** Time model operations, retrieved from the Time Manager if not given */
	private TimeModelOperations timeModelOperations;

	/** Reference to the overall check service */
	private ProcessCheckService checkService;

	/** For accessing the Time Manager service */
	private Registry registry;

	/** Holds the service credentials for the Time Manager lookup */
	private Configuration configuration;

	/** The Time Manager service. */
	private TimeManager timeManager;

	/**
	 * Constructor
	 * 
	 * @param configuration
	 *            for initialization purposes
	 * @param checkService
	 *            this check is part of
	 * @param registry
	 *            used for further services
	 */
	public BasicTemporalProcessCheck(Configuration configuration, ProcessCheckService checkService, Registry registry) {
		super(ID);
		// The registry is kept for the lazy Time Manager lookup. Time model operations are
		// resolved on first use, not here.
		this.checkService = checkService;
		this.registry = registry;
		this.configuration = configuration;
		initCheckLevels();
	}

	/**
	 * Creates the process check using the given time model operations.
	 * 
	 * @param timeModelOperations
	 *            for time routines
	 */
	public BasicTemporalProcessCheck(TimeModelOperations timeModelOperations) {
		super(ID);
		// With operations supplied here, neither the registry nor the check service is needed.
		this.timeModelOperations = timeModelOperations;
		initCheckLevels();
	}

	/**
	 * Initializes the {@link #checkReportLevel} with the default values.<br/>
	 * <b>May be overridden</b>.
	 */
	protected void initCheckLevels() {
		// This runs from both constructors, so an override in a subclass executes before that
		// subclass's own field initializers and constructor body. The override must not depend on
		// subclass state.
		this.checkReportLevel = new HashMap<String, ResultType>();

		// These are the default levels: missing items are warnings, while zero durations and
		// temporal data on structural nodes are failures. Entries that call addReportEntry with
		// ResultType directly are not configurable through this map.
		checkReportLevel.put(ACTIVITY_DURATION_MISSING, ResultType.WARNING);
		checkReportLevel.put(ACTIVITY_DURATION_ZERO, ResultType.FAILURE);
		checkReportLevel.put(STUCTURAL_NODE_HAS_DURATION, ResultType.WARNING);
		checkReportLevel.put(XOR_SPLIT_DURATION_MISSING, ResultType.WARNING);
		checkReportLevel.put(ENDLOOP_DURATION_MISSING, ResultType.WARNING);

		checkReportLevel.put(STUCTURAL_NODE_HAS_VALIDITY, ResultType.FAILURE);
		checkReportLevel.put(STUCTURAL_NODE_HAS_SCHEDULE, ResultType.FAILURE);
		checkReportLevel.put(STUCTURAL_NODE_HAS_FIXEDDATE, ResultType.FAILURE);

		checkReportLevel.put(PROCESS_DURATION_MISSING, ResultType.WARNING);
		checkReportLevel.put(PROCESS_DURATION_MIN_MAX_MISSING, ResultType.WARNING);
	}

	/**
	 * Gets the Time Manager service.
	 * 
	 * @return the Time Manager
	 */
	protected TimeManager getTimeManager() {
		// The Time Manager is looked up once and then cached. If authentication or the lookup
		// fails, an unchecked InternalServiceException aborts the check run and the field stays
		// null, so the next call tries again. This path needs the checkService, registry and
		// configuration given to the configuration constructor.
		if (timeManager == null) {
			URI[] uris = checkService.getURIs();
			SessionFactory sessionFactory;
			try {
				// Both failure kinds are rethrown as InternalServiceException, so callers of the
				// check never see the checked exceptions.
				sessionFactory = registry.getSecurityManager().authenticatePrivileged(-2, -2,
						ConfigurationTools.parsePasswordTolerant(configuration, AbstractAuthenticatedService.CONF_SERVICE_AUTH_PASSWORD));
			} catch (AuthenticationException ae) {
				throw new InternalServiceException("Failed to authenticate at the security manager due to wrong"
						+ "authentication data. Check the configuration of this SubprocessManager.", ae);
			} catch (DataSourceException dse) {
				throw new InternalServiceException("Failed to authenticate at the security manager"
						+ " due to unavailability of the data.", dse);
			}

			try {
				// The session token is created for the check service's own URIs before the Time
				// Manager is resolved through the registry.
				timeManager = registry.getServiceOfType(sessionFactory.getSessionToken(uris),
						"TimeManager", TimeManager.class);
			} catch (ServiceNotKnownException e) {
				throw new InternalServiceException("Failed to get Time Manager Service.", e);
			}
		}
		return timeManager;
	}

	/**
	 * Return the time model operations, retrieving them from the time manager if necessary
	 * 
	 * @return the time model operations
	 */
	public TimeModelOperations getTimeModelOperations() {
		// get time model operations from the TimeManager
		if (this.timeModelOperations == null) {
			// This is only reached when no operations were supplied. With the TimeModelOperations
			// constructor, the given instance is used as it is and the Time Manager is never
			// contacted.
			TimeManager timeManager = getTimeManager();
			TimeModelFactory factory = timeManager.getTimeModellingService().getTimeModelFactory();
			this.timeModelOperations = factory.getTimeModelOperations();
		}

		return timeModelOperations;
	}

	/**
	 * Returns the according {@link ResultType} from {@link #checkReportLevel}.
	 * 
	 * @param id
	 *            of the check case
	 * @return {@link ResultType#INFO} if no {@link ResultType} is given otherwise the mapped {@link ResultType}
	 */
	protected ResultType getReportType(String id) {

		// Keys missing from the map fall back to INFO with a logged warning rather than failing.
		// Removing or renaming a key in an override of initCheckLevels silently downgrades that
		// case.
		ResultType type = checkReportLevel.get(id);
		if (type != null) {
			return type;
		}

		logger.warning(String.format("Not ReportType defined for key '%s'!", id));
		return ResultType.INFO;
	}

	@Override
	protected void performCheckSpi(Template template, NodeRelations relations, CheckReport checkReport) {
		// The plain template is wrapped once and shared by the three passes. Each pass adds
		// entries independently, so one failing area does not suppress the others.
		TemporalTemplate temporalTemplate = new DefaultTemporalTemplate(template);
		performCheckTemplate(temporalTemplate, checkReport);
		performCheckNodes(temporalTemplate, checkReport);
		performCheckConstraintEdges(temporalTemplate, checkReport);
	}

	/**
	 * Perform check on template data
	 * 
	 * @param template
	 *            to be checked
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckTemplate(TemporalTemplate template, CheckReport checkReport) {
		performCheckProcessDuration(template, checkReport);
	}

	/**
	 * Perform process duration checks
	 * 
	 * @param template
	 *            to be checked
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckProcessDuration(TemporalTemplate template, CheckReport checkReport) {
		ProcessDuration processDuration = template.getProcessDuration();
		if (processDuration != null) {
			checkProcessDuration(processDuration, template, checkReport);
		} else {
			String message = String.format("The template should have a process duration assigned!");
			addReportEntry(getReportType(PROCESS_DURATION_MISSING), message, template);
		}
	}

	/**
	 * Perform checks on Constraint Edge level
	 * 
	 * @param template
	 *            to be checked
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckConstraintEdges(TemporalTemplate template, CheckReport checkReport) {
		for (StructuredConstraintEdge edge : template.getConstraintEdgeStructure()) {
			// Each relation type is queried separately for every edge. An edge may therefore carry
			// several lags, each checked on its own.
			for (TimeModelConstants.RelationType r : TimeModelConstants.RelationType.values()) {
				TimeLag timeLag = template.getTimeLagConstraint(edge.getSourceNodeID(), edge.getDestinationNodeID(), r);
				if (timeLag != null) {
					checkTimeLag(template, timeLag, edge, checkReport);
				}
			}
		}
	}

	/**
	 * Perform time model checks on node level
	 * 
	 * @param template
	 *            to be checked
	 * @param checkReport
	 *            for the messages
	 */
	protected void performCheckNodes(TemporalTemplate template, CheckReport checkReport) {
		for (Node node : template.getNodes()) {
			// The node is fetched again by ID to get its temporal view. All four checks run for
			// every node, and their entries accumulate.
			TemporalNode temporalNode = template.getNode(node.getID());
			performCheckActivityDuration(temporalNode, template, checkReport);
			performCheckFixedDate(temporalNode, template, checkReport);
			performCheckSchedule(temporalNode, template, checkReport);
			performCheckValidityPeriod(temporalNode, template, checkReport);
		}
	}

	/**
	 * Checks minimum/maximum time lag
	 * 
	 * @param template
	 *            to be checked
	 * @param timeLag
	 *            to be checked
	 * @param edge
	 *            connecting the nodes with time lags
	 * @param checkReport
	 *            for messages
	 */
	protected void checkTimeLag(TemporalTemplate template, TimeLag timeLag, StructuredConstraintEdge edge,
			CheckReport checkReport) {

		boolean minimumTimeLagOK = true;
		boolean maximumTimeLagOK = true;

		// minimum lag
		if (timeLag.getLowerMinimumTimeLag() == null) {
			// An upper minimum without a lower minimum is only warned about with a fixed WARNING
			// level. Its value is not checked any further.
			if (timeLag.getUpperMinimumTimeLag() != null) {
				// upper minimum lag can't exist without lower minimum lag
				String message = String.format("Upper Minimum TimeLag must be null in case "
						+ "Lower Minimum TimeLag is null!");
				addReportEntry(ResultType.WARNING, message, template.getNode(edge.getSourceNodeID()),
						template.getNode(edge.getDestinationNodeID()));
			}
			// no lag assigned
			minimumTimeLagOK = false;
		} else {
			// The flag starts true and is combined with &=, so a failed lower bound also blocks
			// the comparison below even when the upper bound is valid. This keeps compare away
			// from time points that have no value set.
			minimumTimeLagOK &= checkTimePoint(timeLag.getLowerMinimumTimeLag(), checkReport,
					template.getNode(edge.getSourceNodeID()), template.getNode(edge.getDestinationNodeID()));
			if (timeLag.getUpperMinimumTimeLag() != null) {
				minimumTimeLagOK &= checkTimePoint(timeLag.getUpperMinimumTimeLag(), checkReport,
						template.getNode(edge.getSourceNodeID()), template.getNode(edge.getDestinationNodeID()));
				if (minimumTimeLagOK) {
					if (getTimeModelOperations().compare(timeLag.getLowerMinimumTimeLag(),
							timeLag.getUpperMinimumTimeLag()) > 0) {
						String message = String.format("Lower Minimum TimeLag may not be bigger"
								+ " than Upper Minimum TimeLag!");
						addReportEntry(ResultType.FAILURE, message, template.getNode(edge.getSourceNodeID()),
								template.getNode(edge.getDestinationNodeID()));
					}
				}
			}
		}

		// maximum lag
		if (timeLag.getUpperMaximumTimeLag() == null) {
			// The same rule applies to the maximum side: a lone lower maximum produces a fixed
			// WARNING and is not checked.
			if (timeLag.getLowerMaximumTimeLag() != null) {
				// lower maximum can't exist without upper maximum
				String message = String.format("Lower Maximum TimeLag must be null in case"
						+ " Upper Maximum TimeLag is null!");
				addReportEntry(ResultType.WARNING, message, template.getNode(edge.getSourceNodeID()),
						template.getNode(edge.getDestinationNodeID()));
			}
			// no lag assigned
			maximumTimeLagOK = false;
		} else {
			maximumTimeLagOK &= checkTimePoint(timeLag.getUpperMaximumTimeLag(), checkReport,
					template.getNode(edge.getSourceNodeID()), template.getNode(edge.getDestinationNodeID()));
			if (timeLag.getLowerMaximumTimeLag() != null) {
				maximumTimeLagOK &= checkTimePoint(timeLag.getLowerMaximumTimeLag(), checkReport,
						template.getNode(edge.getSourceNodeID()), template.getNode(edge.getDestinationNodeID()));
				if (maximumTimeLagOK) {
					if (getTimeModelOperations().compare(timeLag.getLowerMaximumTimeLag(),
							timeLag.getUpperMaximumTimeLag()) > 0) {
						String message = String.format("Lower Maxmimum TimeLag may not be bigger"
								+ " than Upper Maximum TimeLag!");
						addReportEntry(ResultType.FAILURE, message, template.getNode(edge.getSourceNodeID()),
								template.getNode(edge.getDestinationNodeID()));
					}
				}
			}
		}

		// check cross consistency
		if (timeLag.getLowerMinimumTimeLag() == null && timeLag.getUpperMaximumTimeLag() == null) {
			// Fail if no minimum or no maximum is assigned and update handler is missing
			if (timeLag.getTimeLagUpdateHandler() == null) {
				// A lag with neither a lower minimum nor an upper maximum is acceptable only if an
				// update handler supplies the values later. A lone upper minimum or lower maximum
				// does not count here, because it was only warned about above.
				String message = String.format("Either minimum TimeLag, maximum TimeLag or activity update"
						+ " procedure needs to be provided!");
				addReportEntry(ResultType.FAILURE, message, template.getNode(edge.getSourceNodeID()),
						template.getNode(edge.getDestinationNodeID()));
			}
		} else if (minimumTimeLagOK && maximumTimeLagOK) {
			// This is reached only when at least one bound exists. Both flags are false whenever
			// their bound is missing or has failed checkTimePoint, so compare only ever sees two
			// valid values. For example, a lower minimum of 2 hours against an upper maximum of 1
			// hour is reported as a failure.
			if (getTimeModelOperations().compare(timeLag.getLowerMinimumTimeLag(), timeLag.getUpperMaximumTimeLag()) > 0) {
				String message = String.format("Lower Minimum TimeLag may not be bigger"
						+ " than Upper Maximum TimeLag!");
				addReportEntry(ResultType.FAILURE, message, template.getNode(edge.getSourceNodeID()),
						template.getNode(edge.getDestinationNodeID()));
			}
		}
	}

	/**
	 * Check the minimum/maximum processing duration at the template level
	 * 
	 * @param processDuration
	 *            to be checked
	 * @param template
	 *            enclosing the process duration
	 * @param checkReport
	 *            for messages
	 */
	protected void checkProcessDuration(ProcessDuration processDuration, TemporalTemplate template,
			CheckReport checkReport) {

		boolean guardMinimumDurationOK = true;
		boolean guardMaximumDurationOK = true;
		boolean flexibleMaximumDurationOK = true;

		if (processDuration.getMinimumDuration() == null) {
			// A lone maximum is reported under the min/max code. If both are missing, each of the
			// two blocks reports PROCESS_DURATION_MISSING, which gives two entries.
			if (processDuration.getGuardMaximumDuration() != null) {
				// we have a maximum process duration but not a minmum
				String message = String.format("The template has a maximum contingent process duration but"
						+ " no minimum contingent process duration!");
				addReportEntry(getReportType(PROCESS_DURATION_MIN_MAX_MISSING), message, template);
			} else {
				// we have no process durations at all
				String message = String.format("The template is missing a minimum contingent process duration!");
				addReportEntry(getReportType(PROCESS_DURATION_MISSING), message, template);
			}
			guardMinimumDurationOK = false;
		} else {
			guardMinimumDurationOK &= checkTimePoint(processDuration.getMinimumDuration(), checkReport, template);
		}

		if (processDuration.getGuardMaximumDuration() == null) {
			// This mirrors the minimum branch. The same template can receive one entry from each
			// block.
			if (processDuration.getMinimumDuration() != null) {
				// we have a minimum process duration but not a maximum
				String message = String.format("The template has a minimum contingent process duration but"
						+ " no maximum contingent process duration!");
				addReportEntry(getReportType(PROCESS_DURATION_MIN_MAX_MISSING), message, template);
			} else {
				// we have no process durations at all
				String message = String.format("The template is missing a maximum contingent process duration!");
				addReportEntry(getReportType(PROCESS_DURATION_MISSING), message, template);
			}
			guardMaximumDurationOK = false;
		} else {
			guardMaximumDurationOK &= checkTimePoint(processDuration.getGuardMaximumDuration(), checkReport, template);
		}

		// Without a flexible maximum the flag is false, which only skips the comparison with the
		// contingent maximum. No entry is added.
		if (processDuration.getMaximumDuration() != null) {
			flexibleMaximumDurationOK &= checkTimePoint(processDuration.getMaximumDuration(), checkReport, template);
		} else {
			// missing flexible maximum duration means that no additional checks are required
			flexibleMaximumDurationOK = false;
		}

		// check for cross consistency
		if (guardMinimumDurationOK && guardMaximumDurationOK) {
			// The contingent minimum must not exceed the contingent maximum. For example, 5 days
			// against 3 days fails, and equal values pass.
			if (getTimeModelOperations().compare(processDuration.getMinimumDuration(),
					processDuration.getGuardMaximumDuration()) > 0) {
				String message = String.format("Contingent minimum process duration may not be bigger"
						+ " than contingent maximum process duration!");
				addReportEntry(ResultType.FAILURE, message, template);
			}
		}
		if (guardMaximumDurationOK && flexibleMaximumDurationOK) {
			// The flexible maximum is optional. When present, it must not be smaller than the
			// contingent maximum, so 10 days against 8 days passes.
			if (getTimeModelOperations().compare(processDuration.getGuardMaximumDuration(),
					processDuration.getMaximumDuration()) > 0) {
				String message = String.format("Flexible minimum process duration may not be lower"
						+ " than contingent maximum process duration!");
				addReportEntry(ResultType.FAILURE, message, template);
			}
		}
	}

	/**
	 * Check the ValidityPeriods assigned to the node
	 * 
	 * @param node
	 *            to be checked
	 * @param template
	 *            that encloses the node
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckValidityPeriod(TemporalNode node, TemporalTemplate template, CheckReport checkReport) {

		NodeType type = template.getNodeType(node.getID());
		ValidityPeriod startValidity = node.getStartValidityPeriod();
		ValidityPeriod completionValidity = node.getCompletionValidityPeriod();

		// This switch has no default branch, so node types not listed here pass without any entry.
		switch (type) {
		// no period assigned
		case NT_STARTFLOW:
		case NT_ENDFLOW:
		case NT_AND_SPLIT:
		case NT_AND_JOIN:
		case NT_XOR_SPLIT:
		case NT_XOR_JOIN:
		case NT_STARTLOOP:
		case NT_ENDLOOP:
			// no periods should be assigned in this case
			if (startValidity != null || completionValidity != null) {
				String message = String.format(
						"Node '%1$s' (%2$d) is a structural Node of type '%3$s' and therefore should not"
								+ " have a Validity Period assigned!", node.getName(), node.getID(), type);
				addReportEntry(getReportType(STUCTURAL_NODE_HAS_VALIDITY), message, node);
			}
			break;

		// period optional
		case NT_NORMAL:
			if (startValidity != null) {
				checkValidityPeriod(startValidity, node, checkReport);
			}
			if (completionValidity != null) {
				checkValidityPeriod(completionValidity, node, checkReport);
			}
			break;
		}
	}

	/**
	 * Check completeness of a ValidityPeriod
	 * 
	 * @param validityPeriod
	 *            to be checked
	 * @param node
	 *            the period is assigned to
	 * @param checkReport
	 *            for the messages
	 */
	protected void checkValidityPeriod(ValidityPeriod validityPeriod, TemporalNode node, CheckReport checkReport) {

		boolean periodOK = true;

		// A missing border leaves periodOK true, so the ordering check below still requires both
		// borders to be present.
		if (validityPeriod.getValidFrom() != null) {
			periodOK &= checkCalendarElement(validityPeriod.getValidFrom(), node, checkReport);
		}
		if (validityPeriod.getValidUntil() != null) {
			periodOK &= checkCalendarElement(validityPeriod.getValidUntil(), node, checkReport);
		}
		// A source alone makes an empty period acceptable. The source itself is not inspected
		// here.
		if (validityPeriod.getValidFrom() == null && validityPeriod.getValidUntil() == null
				&& validityPeriod.getValidityPeriodSource() == null) {
			// Fail in case that the validity period does have neither a lower nor an upper border and
			// there is no source assigned either
			String message = String.format("Either valid from, valid until or a source for the validity"
					+ " period needs to be provided!");
			addReportEntry(ResultType.FAILURE, message, node);
		}
		if (periodOK) {
			if (validityPeriod.getValidFrom() != null && validityPeriod.getValidUntil() != null) {
				// Because this uses >= 0, equal from and until values also fail. A period must
				// have a length greater than zero.
				if (getTimeModelOperations().compare(validityPeriod.getValidFrom(), validityPeriod.getValidUntil()) >= 0) {
					String message = String
							.format("The from value of the validity period may not be bigger than until value!");
					addReportEntry(ResultType.FAILURE, message, node);
				}
			}
		}
	}

	/**
	 * Check the calendarElement value assigned to the period
	 * 
	 * @param calendarElement
	 *            to be checked
	 * @param affectedElement
	 *            the validity period is assigned to
	 * @param checkReport
	 *            for the messages
	 * @return true if calendar element is OK
	 */
	protected boolean checkCalendarElement(CalendarElement calendarElement, Object affectedElement, CheckReport checkReport) {

		// A null element passes, so callers with an optional value need no guard of their own.
		if (calendarElement == null) {
			return true;
		}

		long time = calendarElement.getTimeInMillis();

		// Only values before the epoch fail. Zero, the epoch itself, is accepted.
		if (time < 0) {
			String message = String.format("Value of calendarElement may not be < 0!");
			addReportEntry(ResultType.FAILURE, message, affectedElement);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks a schedule assigned to the node
	 * 
	 * @param node
	 *            to be checked
	 * @param template
	 *            that contains the node
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckSchedule(TemporalNode node, TemporalTemplate template, CheckReport checkReport) {

		NodeType type = template.getNodeType(node.getID());
		ScheduleRestrictedElement startSchedule = node.getStartSchedule();
		ScheduleRestrictedElement completionSchedule = node.getCompletionSchedule();

		switch (type) {
		// no schedule assigned
		case NT_STARTFLOW:
		case NT_ENDFLOW:
		case NT_AND_SPLIT:
		case NT_AND_JOIN:
		case NT_XOR_SPLIT:
		case NT_XOR_JOIN:
		case NT_STARTLOOP:
		case NT_ENDLOOP:
			// no schedule should be assigned in this case
			if (startSchedule != null || completionSchedule != null) {
				String message = String.format("Node '%1$s' (%2$d) is a structural Node of type '%3$s' and therefore should"
						+ " not have a Schedule Restricted Element assigned!", node.getName(), node.getID(), type);
				addReportEntry(getReportType(STUCTURAL_NODE_HAS_SCHEDULE), message, node);
			}
			break;

		// schedule optional
		case NT_NORMAL:
			if (startSchedule != null) {
				checkSchedule(startSchedule, node, checkReport);
			}
			if (completionSchedule != null) {
				checkSchedule(completionSchedule, node, checkReport);
			}
			break;
		}
	}

	/**
	 * Check the schedule assigned to the node
	 * 
	 * @param scheduleRestrictedElement
	 *            to be checked
	 * @param node
	 *            the schedule is assigned to
	 * @param checkReport
	 *            for the messages
	 */
	protected void checkSchedule(ScheduleRestrictedElement scheduleRestrictedElement, Node node, CheckReport checkReport) {
		// TODO not available yet
	}

	/**
	 * Perform check on the fixed date assigned to the node
	 * 
	 * @param node
	 *            to be checked
	 * @param template
	 *            that contains the node
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckFixedDate(TemporalNode node, TemporalTemplate template, CheckReport checkReport) {
		NodeType type = template.getNodeType(node.getID());
		FixedDate startFixedDate = node.getStartFixedDate();
		FixedDate completionFixedDate = node.getCompletionFixedDate();

		switch (type) {
		// no fixed date assigned
		case NT_STARTFLOW:
		case NT_ENDFLOW:
		case NT_AND_SPLIT:
		case NT_AND_JOIN:
		case NT_XOR_SPLIT:
		case NT_XOR_JOIN:
		case NT_STARTLOOP:
		case NT_ENDLOOP:
			// no fixed date should be assigned in this case
			if (startFixedDate != null || completionFixedDate != null) {
				String message = String.format("Node '%1$s' (%2$d) is a structural Node of type '%3$s' and"
						+ " therefore should not have a Fixed Date assigned!", node.getName(), node.getID(), type);
				addReportEntry(getReportType(STUCTURAL_NODE_HAS_FIXEDDATE), message, node);
			}
			break;

		// fixed date optional
		case NT_NORMAL:
			if (startFixedDate != null) {
				checkFixedDate(startFixedDate, node, checkReport);
			}
			if (completionFixedDate != null) {
				checkFixedDate(completionFixedDate, node, checkReport);
			}
			break;
		}
	}

	/**
	 * Checks the fixed date assigned to the node
	 * 
	 * @param fixedDate
	 *            to be checked
	 * @param node
	 *            the date is assigned to
	 * @param checkReport
	 *            for messages
	 */
	protected void checkFixedDate(FixedDate fixedDate, Node node, CheckReport checkReport) {
		// TODO not available yet
	}

	/**
	 * Check the activity duration that is assigned to the node
	 * 
	 * @param node
	 *            to be checked
	 * @param template
	 *            that contains the node
	 * @param checkReport
	 *            for messages
	 */
	protected void performCheckActivityDuration(TemporalNode node, TemporalTemplate template, CheckReport checkReport) {

		NodeType type = template.getNodeType(node.getID());
		ActivityDuration activityDuration = node.getActivityDuration();

		// NT_XOR_SPLIT and NT_ENDLOOP are handled separately, based on their constants. While both
		// constants are false, they behave exactly like the structural types listed above.
		switch (type) {
		// no duration assigned
		case NT_STARTFLOW:
		case NT_ENDFLOW:
		case NT_AND_SPLIT:
		case NT_AND_JOIN:
		case NT_XOR_JOIN:
		case NT_STARTLOOP:
			// no duration should be assigned in this case
			if (activityDuration != null) {
				String message = String.format("Node '%1$s' (%2$d) is a structural Node of type '%3$s' and"
						+ " therefore should not have an Activity Duration assigned!", node.getName(), node.getID(), type);
				addReportEntry(getReportType(STUCTURAL_NODE_HAS_DURATION), message, node);
			}
			break;

		// duration might be assigned
		case NT_XOR_SPLIT:
			if (!XOR_SPLIT_HAS_DURATION) {
				// no duration should be assigned in this case
				if (activityDuration != null) {
					String message = String.format("Node '%1$s' (%2$d) is a structural Node of type '%3$s' and"
							+ " therefore should not have an Activity Duration assigned!", node.getName(), node.getID(), type);
					addReportEntry(getReportType(STUCTURAL_NODE_HAS_DURATION), message, node);
				}
			} else {
				// duration should be assigned
				if (activityDuration == null) {
					String message = String.format(
							"XOR join should probably have a duration assigned to make the most out of it"
									+ " - See node '%1$s' (ID: %2$d)!", node.getName(), node.getID());
					addReportEntry(getReportType(XOR_SPLIT_DURATION_MISSING), message, node);
					// Leaving the switch here skips checkActivityDuration, since there is nothing
					// to inspect.
					break;
				}
				checkActivityDuration(activityDuration, node, checkReport);
			}
			break;
		case NT_ENDLOOP:
			if (!ENDLOOP_HAS_DURATION) {
				// no duration should be assigned in this case
				if (activityDuration != null) {
					String message = String.format("Node '%1$s' (%2$d) is a structural Node of type '%3$s' and"
							+ " therefore should not have an Activity Duration assigned!", node.getName(), node.getID(), type);
					addReportEntry(getReportType(STUCTURAL_NODE_HAS_DURATION), message, node);
				}
			} else {
				// duration should be assigned
				if (activityDuration == null) {
					String message = String.format(
							"Loop end should probably have a duration assigned to make the most out of it"
									+ " - See node '%1$s' (ID: %2$d)!", node.getName(), node.getID());
					addReportEntry(getReportType(ENDLOOP_DURATION_MISSING), message, node);
					break;
				}
				checkActivityDuration(activityDuration, node, checkReport);
			}
			break;

		// duration required
		case NT_NORMAL:
			if (activityDuration == null) {
				String message = String.format("Node '%1$s' (%2$d) does not have an Activity Duration assigned!", node.getName(),
						node.getID());
				addReportEntry(getReportType(ACTIVITY_DURATION_MISSING), message, node);
				// Leaving the switch here skips the detailed checks. NT_NORMAL is the last case,
				// so no break is needed after the call below.
				break;
			}
			checkActivityDuration(activityDuration, node, checkReport);
		}
	}

	/**
	 * Check the details of the activity duration
	 * 
	 * @param activityDuration
	 *            to be checked
	 * @param node
	 *            the duration is assigned to
	 * @param checkReport
	 *            for messages
	 */
	protected void checkActivityDuration(ActivityDuration activityDuration, TemporalNode node, CheckReport checkReport) {

		boolean flexibleMinimumDurationOK = true;
		boolean contingentMaximumDurationOK = true;
		boolean flexibleMaximumDurationOK = true;

		// check minimum duration
		if (activityDuration.getMinimumDuration() != null) {
			flexibleMinimumDurationOK &= checkTimePoint(activityDuration.getMinimumDuration(), checkReport, node);
			// The zero test uses the converted distance, so both zero and negative values are
			// reported under ACTIVITY_DURATION_ZERO. For example, a minimum of 0 hours with every
			// other field unset converts to zero and is reported.
			TimeDistance distance = getTimeModelOperations().convertToTimeDistance(activityDuration.getMinimumDuration());
			// test against 0 duration in terms of time
			if (distance.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) <= 0) {
				String message = String.format("Flexible minimum duration must be greater than zero! (Currently: %s)", distance);
				addReportEntry(getReportType(ACTIVITY_DURATION_ZERO), message, node);
			}
		} else {
			// a minimum duration has to be assigned
			String message = "Flexible minimum duration must be provided!";
			addReportEntry(ResultType.FAILURE, message, node);
			flexibleMinimumDurationOK = false;
		}
		// check optional contingent minimum duration
		if (activityDuration.getGuardMinimumDuration() != null) {
			// a guard minimum duration is optional but it is checked if one is defined
			checkTimePoint(activityDuration.getGuardMinimumDuration(), checkReport, node);
			// Unlike the other bounds, the contingent minimum's checkTimePoint result is not kept.
			// It gates no comparison and is never compared with any maximum.
			TimeDistance distance = getTimeModelOperations().convertToTimeDistance(activityDuration.getGuardMinimumDuration());
			// test against 0 duration in terms of time
			if (distance.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) <= 0) {
				String message = String.format("Contingent minimum duration must be greater than zero! (Currently: %s)", distance);
				addReportEntry(getReportType(ACTIVITY_DURATION_ZERO), message, node);
			}
		}
		// check maximum duration
		if (activityDuration.getGuardMaximumDuration() != null) {
			contingentMaximumDurationOK &= checkTimePoint(activityDuration.getGuardMaximumDuration(), checkReport, node);
		} else {
			contingentMaximumDurationOK = false;
		}
		if (activityDuration.getMaximumDuration() != null) {
			flexibleMaximumDurationOK &= checkTimePoint(activityDuration.getMaximumDuration(), checkReport, node);
		} else {
			flexibleMaximumDurationOK = false;
		}
		// A bound that fails checkTimePoint counts as absent here as well. A contingent maximum
		// with nothing set and no flexible maximum therefore produces two failures: the time point
		// failure and this one.
		if (!contingentMaximumDurationOK && !flexibleMaximumDurationOK) {
			String message = String.format("Maximum duration must be provided!");
			addReportEntry(ResultType.FAILURE, message, node);
		}

		// check for cross consistency
		if (contingentMaximumDurationOK && flexibleMinimumDurationOK) {
			// The flexible minimum is compared with the contingent maximum. For example, a minimum
			// of 5 hours against a contingent maximum of 3 hours fails. Without a contingent
			// maximum, neither maximum is compared with the minimum.
			if (getTimeModelOperations().compare(activityDuration.getMinimumDuration(),
					activityDuration.getGuardMaximumDuration()) > 0) {
				String message = String.format("Contingent minimum duration may not be bigger"
						+ " than contingent maximum duration!");
				addReportEntry(ResultType.FAILURE, message, node);
			}
		}
		if (flexibleMaximumDurationOK && contingentMaximumDurationOK) {
			// The contingent maximum must not exceed the flexible maximum. For example, 4 hours
			// against 3 hours fails, while equal values pass.
			if (getTimeModelOperations().compare(activityDuration.getGuardMaximumDuration(),
					activityDuration.getMaximumDuration()) > 0) {
				String message = String.format("Contingent maxmimum duration may not be bigger"
						+ " than flexible maximum duration!");
				addReportEntry(ResultType.FAILURE, message, node);
			}
		}
	}

	/**
	 * Checks a time point
	 * 
	 * @param timePoint
	 *            to be checked
	 * @param affectedElement
	 *            the time point is assigned to
	 * @param checkReport
	 *            for messages
	 * @return true if time point is OK
	 */
	protected boolean checkTimePoint(TimePoint timePoint, Object affectedElement, CheckReport checkReport) {
		// This overload only reorders the arguments and passes the single element on as a
		// one-entry varargs array. Calls written as (timePoint, checkReport, element) resolve to
		// the varargs overload, because the third argument is not a CheckReport.
		return checkTimePoint(timePoint, checkReport, affectedElement);
	}

	/**
	 * Check a time point
	 * 
	 * @param timePoint
	 *            to be checked
	 * @param checkReport
	 *            for messages
	 * @param affectedElement
	 *            the time point is assigned to
	 * @return true if time point is OK
	 */
	protected boolean checkTimePoint(TimePoint timePoint, CheckReport checkReport, Object... affectedElement) {

		// A null time point passes for the same reason. Whether a bound is required is decided by
		// the callers.
		if (timePoint == null) {
			return true;
		}

		// A time point is rejected only when all five components equal Long.MIN_VALUE. Any single
		// component with another value, including zero, is enough to pass, so "2 hours" with every
		// other field at Long.MIN_VALUE is accepted.
		if (timePoint.getMonths() == Long.MIN_VALUE &&
				timePoint.getDays() == Long.MIN_VALUE &&
				timePoint.getHours() == Long.MIN_VALUE &&
				timePoint.getMinutes() == Long.MIN_VALUE &&
				timePoint.getSeconds() == Long.MIN_VALUE) {
			String message = String.format("At least one value of time point needs to be specified!");
			addReportEntry(ResultType.FAILURE, message, affectedElement);
			return false;
		}

		return true;
	}

}
