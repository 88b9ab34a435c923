/*
 * Sends e-mail reminders when a worklist item's escalation deadline is reached. deadlineReached
 * reads the item's mail plugin data and gathers addresses from the assigned agent, the enquiry or
 * delegation recipients, or the staff assignment rule, optionally their supervisors, plus
 * configured addresses. It then fills the placeholders in subject and body through replaceFields
 * and sends one mail per address. Agent addresses come from the org model explorer, supervisors
 * from a policy query, and delivery from the MailService; both services are looked up once in the
 * constructor. Org lookup failures are logged and rethrown as InternalServiceException, while send
 * failures are only logged.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.MailNotificationData;
import de.bellero.adept2.model.common.plugindata.MailNotificationData.Addressees;
import de.bellero.adept2.model.common.plugindata.MailNotificationData.MailField;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.WorklistConstants.Priority;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;
import de.bellero.adept2.util.DataSourceException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Sends an e-mail message to a given list of e-mail addresses and/or associated
 * with the worklist's/escalation action's assigned agent. Supports placeholders
 * for process variables and further work list item properties.
 */
public class MailNotificationMeasure extends AbstractEscalationHandling {
    /** Mail body used if the plugin data does not provide one. */
    private static final String DEFAULT_MAILBODY = new StringBuilder()
        .append("Dear Sir or Madam,\n\n")
        .append(MailField.TITLE.variable).append(" is due on ").append(MailField.DUE_DATE.variable).append("\n\n")
        .append("Summary for ").append(MailField.TITLE.variable).append(":\n")
        .append(MailField.DESCRIPTION.variable).append("\n\n")
        .append("Priority:\t").append(MailField.PRIORITY.variable).append("\n")
        .append("Due Date:\t").append(MailField.DUE_DATE.variable).append("\n")
        .append("Process:\t").append(MailField.PROCESS_TEMPLATE.variable).append("\n")
        .append("Instance:\t").append(MailField.PROCESS_INSTANCE.variable).append("\n")
        .append("Open Enquriy:\t").append(MailField.OPEN_ENQUIRY.variable).append("\n")
        .append("Replied Enquiry:\t").append(MailField.ENQUIRY_QUESTION.variable).append("\n")
        .append("Answered with:\t").append(MailField.ENQUIRY_REPLY.variable).append("\n")
        .append("Delegation:\t").append(MailField.DELEGATION.variable).append("\n")
        .append("Process Variable Values:\t").append(MailField.PUBLIC_DATA_ELEMENTS.variable).append("\n")
        .toString();

    /** Mail subject used if the plugin data does not provide one. */
    private static final String DEFAULT_MAILSUBJECT = new StringBuilder()
        .append("Reminder for ").append(MailField.TITLE.variable)
        .append(" (due ").append(MailField.DUE_DATE.variable)
        .append(")").toString();

    /** The mail service access. */
    private MailService mailService;

    /** The model explorer used for looking up the e-mail addresses of agents. */
    protected final ModelExplorer modelExplorer;



    /**
     * Creates a mail notification measure with the specified configuration and
     * worklist manager.
     *
     * @param   config
     *          A configuration container.
     *
     * @param   worklistManager
     *          The worklist manager this measure is used with.
     *
     * @throws  ServiceNotKnownException
     *          If an error occurs.
     *
     * @throws  SecurityTokenIntegrityException
     *          If an error occurs.
     */
    public MailNotificationMeasure(Configuration config, AbstractWorklistManager worklistManager) throws ServiceNotKnownException, SecurityTokenIntegrityException {
        // The plugin name passed up is the simple class name, the same key deadlineReached uses to
        // read this measure's plugin data from the worklist item.
        super(config, worklistManager, MailNotificationMeasure.class.getSimpleName());
        // Each registry lookup gets its own fresh session token; a missing service surfaces as
        // ServiceNotKnownException and aborts construction, so a measure never exists without both
        // services.
        this.modelExplorer = worklistManager.getRegistry().getServiceOfType(createSessionToken(),
                "OrgModelManager",
                OrgModelManager.class).getModelExplorer();
        this.mailService = worklistManager.getRegistry().getServiceOfType(createSessionToken(),
                "MailService",
                MailService.class);
    }

    /**
     * Creates a mail notification measure with the specified configuration and
     * worklist manager; the registry is not used.
     *
     * @param config
     * @param worklistManager
     * @param registry
     * @throws ServiceNotKnownException
     * @throws SecurityTokenIntegrityException
     */
    public MailNotificationMeasure(Configuration config, AbstractWorklistManager worklistManager, Registry registry) throws ServiceNotKnownException, SecurityTokenIntegrityException {
        // Service lookup still goes through worklistManager.getRegistry() in the delegated
        // constructor, so both constructors yield identical measures.
        this(config, worklistManager);
    }

    /**
     * deadlineReached sends every mail through this accessor rather than the field directly.
     */
    public MailService getMailService() {
        return mailService;
    }

    /** Sends e-mails to addressees */
    @Override
    public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline,
            EscalationHandling.EscalationMeasures measures, SessionToken session, PolicyResolution orgModel) {
        // The view wraps the plugin data stored under this class's simple name; its Addressees
        // value drives both switches below, the first building assignedRecipients and the second
        // combining them with the configured addresses.
        MailNotificationData view = ModelViewer.createView(
                item.getPluginData(MailNotificationMeasure.class.getSimpleName()).getPluginData(),
                MailNotificationData.class);
        // Stays empty for MailAddresses and unknown Addressees values; the supervisor block below
        // may replace it with a list, which the members block then appends to.
        Collection<String> assignedRecipients = new HashSet<String>();
        // look for assigned or enquired or delegates or suspervisor-depending recipients
        switch (view.getAddressees()) {
            // Only the configured addresses are used, so no agent, enquiry, delegation or policy
            // lookup happens at all.
            case MailAddresses:
                // assigned recipient not needed --> no supervisor look up
                break;
            // These cases share one body: the first block collects supervisor addresses and the
            // second adds member addresses. Each block is skipped for the values it excludes, so
            // AssignmentMembersAndSupervisors and Both run both blocks.
            case AssignmentMembers:
            case AssignmentMembersAndMail:
            case AssignmentSupervisorMembers:
            case AssignmentSupervisorMembersAndMail:
            case AssignmentMembersAndSupervisors:
            case Both:
                // Supervisor block. Sources are tried in a fixed order: assigned agent, then
                // current enquiry recipients, then current delegation recipients, and only when
                // none exists the staff assignment rule.
                if (view.getAddressees() != Addressees.AssignmentMembers
                        && view.getAddressees() != Addressees.AssignmentMembersAndMail) {
                    if (item.getAssignedAgent() != null) {
                        // Example: item assigned to agent A; getSupervisor queries the manager
                        // position of A's org unit, and those agents' addresses become
                        // assignedRecipients.
                        Collection<QualifiedAgent> supervisorAgents = getSupervisor(item.getAssignedAgent(), orgModel);
                        assignedRecipients = getEmailAddressesForAgents(supervisorAgents);
                    } else {
                        if (item.getCurrentEnquiry() != null) {
                            // A set is used so that a supervisor shared by several enquiry
                            // recipients is looked up only once.
                            Set<QualifiedAgent> recipientsSupervisor = new HashSet<QualifiedAgent>();

                            for (QualifiedAgent enquiryAgent : item.getCurrentEnquiry().getRecipients()) {
                                Collection<QualifiedAgent> supervisorAgents = getSupervisor(enquiryAgent, orgModel);
                                recipientsSupervisor.addAll(supervisorAgents);
                            }

                            assignedRecipients = getEmailAddressesForAgents(recipientsSupervisor);
                        } else {
                            if (item.getCurrentDelegation() != null) {
                                // Same merging as for enquiries, so a supervisor shared by several
                                // delegates is counted once.
                                Set<QualifiedAgent> delegationsSupervisor = new HashSet<QualifiedAgent>();

                                for (QualifiedAgent delegationAgent : item.getCurrentDelegation().getRecipients()) {
                                    Collection<QualifiedAgent> supervisorAgents = getSupervisor(delegationAgent, orgModel);
                                    delegationsSupervisor.addAll(supervisorAgents);
                                }

                                assignedRecipients = getEmailAddressesForAgents(delegationsSupervisor);
                            } else {
                                // item not assigned --> assigned recipients: staff assignment rule recipients
                                // find assigned recipients --> supervisor
                                // resolve policy
                                try {
                                    // The staff assignment rule is resolved against the session
                                    // passed in by the caller, not a freshly created token.
                                    Collection<QualifiedAgent> agents = orgModel.resolvePolicy(session, staffAssignmentRule);

                                    // resolve e-mail addresses of the supervisors of the agents
                                    assignedRecipients = getSupervisorEmailAddressesForAgents(agents, orgModel);

                                } catch (PolicyResolutionException pre) {
                                    // The rule appears twice because the format string has three
                                    // placeholders; the exception aborts the whole notification,
                                    // so no mail is sent.
                                    String message = String.format(
                                            "Could not resolve staff assignment rule '%s' while escalating worklist item '%s'." +
                                            "addresses for notification, SAR='%s'.",
                                            staffAssignmentRule,
                                            item,
                                            staffAssignmentRule);
                                    logger.log(Level.SEVERE, message, pre);
                                    throw new InternalServiceException(message, pre);
                                } catch (DataSourceException dse) {
                                    // Data source failures also end the notification with an
                                    // InternalServiceException after logging.
                                    String message = String.format("Data source problems while resolving "
                                            + "staff assignment rule '%s' for sending mail notification for worklist item '%s'.",
                                            staffAssignmentRule,
                                            item);
                                    logger.log(Level.SEVERE, message, dse);
                                    throw new InternalServiceException(message, dse);
                                }
                            }
                        }
                    }
                }

                // Members block, entered for every case except the two supervisor-only values; it
                // adds to whatever the supervisor block put into assignedRecipients.
                if (view.getAddressees() != Addressees.AssignmentSupervisorMembers
                        && view.getAddressees() != Addressees.AssignmentSupervisorMembersAndMail) {
                    // staff assignment rule members: get assigned recipient list

                    // find assigned recipients
                    if (item.getAssignedAgent() != null) {
                        // Unlike the collection helpers, which silently skip agents without an
                        // address, a missing address for the directly assigned agent aborts the
                        // whole notification here.
                        String address = getEmailAddressForAgent(item.getAssignedAgent());
                        if (address == null || address.equals("")) {
                            throw new RuntimeException("Can't notify agent since the email address is missing.");
                        }
                        Collection<String> temp = new HashSet<String>();
                        temp.add(address);
                        assignedRecipients.addAll(temp);
                    } else {
                        if (item.getCurrentEnquiry() != null) {
                            // Enquiry recipients take precedence over delegation recipients and
                            // the staff assignment rule; agents without an address are dropped by
                            // the helper.
                            assignedRecipients.addAll(getEmailAddressesForAgents(item.getCurrentEnquiry().getRecipients()));
                        } else {
                            if (item.getCurrentDelegation() != null) {
                                // Reached only when there is no assigned agent and no open
                                // enquiry.
                                assignedRecipients.addAll(getEmailAddressesForAgents(item.getCurrentDelegation().getRecipients()));
                            } else {
                                // item not assigned --> assigned recipients: staff assignment rule recipients
                                // find assigned recipients
                                try {
                                    // resolve policy
                                    Collection<QualifiedAgent> agents = orgModel.resolvePolicy(session, staffAssignmentRule);

                                    // resolve e-mail addresses of the agents
                                    assignedRecipients.addAll(getEmailAddressesForAgents(agents));
                                } catch (PolicyResolutionException pre) {
                                    // Same handling as in the supervisor block: log, then abort
                                    // the notification with an InternalServiceException.
                                    String message = String.format(
                                            "Could not resolve staff assignment rule '%s' while escalating worklist item '%s'." +
                                            "addresses for notification, SAR='%s'.",
                                            staffAssignmentRule,
                                            item,
                                            staffAssignmentRule);
                                    logger.log(Level.SEVERE, message, pre);
                                    throw new InternalServiceException(message, pre);
                                } catch (DataSourceException dse) {
                                    // Data source failures during rule resolution abort the
                                    // notification as well.
                                    String message = String.format("Data source problems while resolving "
                                            + "staff assignment rule '%s' for sending mail notification for worklist item '%s'.",
                                            staffAssignmentRule,
                                            item);
                                    logger.log(Level.SEVERE, message, dse);
                                    throw new InternalServiceException(message, dse);
                                }
                            }
                        }
                    }
                }
                // Duplicates that the supervisor and member blocks may both contribute are removed
                // later, when everything is copied into the recipients set.
                break;

            // For an unknown Addressees value assignedRecipients stays empty; the second switch
            // then reaches its own default.
            default:
                logger.warning(String.format("Unsupported case '%s'!", view.getAddressees()));
                break;
        }

        // getMailAddresses must not be null, since its length is read directly.
        String[] mailAddressArray = view.getMailAddresses();
        List<String> mailAddresses = new ArrayList<>(mailAddressArray.length);
        // split addresses separated with ';'
        for (String mail : mailAddressArray) {
            // Each entry may hold several addresses separated by ';'; segments are taken as-is
            // without trimming. Example: "a@x;b@y" gives two entries, "a@x;" gives only "a@x"
            // because split drops trailing empty strings.
            final String[] split = mail.split(";");
            mailAddresses.addAll(Arrays.asList(split));
        }

        // A set, so an address that is both configured and derived from an agent receives only one
        // mail.
        Collection<String> recipients = new HashSet<String>();

        // choose recipients
        switch (view.getAddressees()) {
            // Configured addresses only; assignedRecipients is empty in this case anyway.
            case MailAddresses:
                recipients.addAll(mailAddresses);
                break;
            // Only the derived agent or supervisor addresses are used; configured addresses are
            // ignored.
            case AssignmentMembers:
            case AssignmentSupervisorMembers:
            case AssignmentMembersAndSupervisors:
                recipients.addAll(assignedRecipients);
                break;
            // Configured and derived addresses are combined, with duplicates collapsing in the
            // set.
            case AssignmentMembersAndMail:
            case AssignmentSupervisorMembersAndMail:
            case Both:
                recipients.addAll(mailAddresses);
                recipients.addAll(assignedRecipients);
                break;
            // Logs and, only when assertions are enabled, throws an AssertionError; otherwise
            // recipients stays empty and the warning at the end fires.
            default:
                logger.severe("Unknown ");
                assert (false);
                break;
        }

        String body;
        // A null or empty body in the plugin data falls back to the default template; the subject
        // below follows the same rule.
        if (view.getMailBody() != null && view.getMailBody().length() > 0) {
            body = view.getMailBody();
        } else {
            // fallback for missing mail body
            body = DEFAULT_MAILBODY;
        }

        String subject;
        if (view.getMailSubject() != null && view.getMailSubject().length() > 0) {
            subject = view.getMailSubject();
        } else {
            // fall back to default mail subject
            subject = DEFAULT_MAILSUBJECT;
        }

        // Placeholders are filled after the fallback, so the default templates are filled in the
        // same way as custom ones.
        subject = replaceFields(item, subject);
        body = replaceFields(item, body);

        // One mail per address with a single-element recipient list, so recipients never see each
        // other's addresses and one failure does not stop the rest.
        for (String mail : recipients) {
            final String message = String.format("Sending email notification for item %s (%s) to %s.", item.getTitle(), item.getID(), mail);
            logger.info(message);

            try {
                EmailResult res = getMailService().sendMail(session, Collections.singletonList(mail), subject, body, false);
                // A failed result is logged with its throwable and not propagated; the caller gets
                // no sign of delivery failures.
                if (!res.successful()) {
                    String errorMsg = String.format("Failed to send mail to " + mail);
                    logger.log(Level.WARNING, errorMsg, res.getThrowable());
                }
            } catch (RuntimeException e) {
                String errorMsg = String.format("Failed to send mail to " + mail);
                logger.log(Level.WARNING, errorMsg, e);
            }
        }

        // Checked after the loop, which does nothing for an empty set; this warning is the only
        // trace of a notification that reached nobody.
        if (recipients.size() == 0) {
            logger.warning("No mail recipients could be found for notification in item " + item);
        }
    }

    /**
     * Resolves the supervisors of an agent.
     */
    private Collection<QualifiedAgent> getSupervisor(QualifiedAgent assignedAgent, PolicyResolution policyResolution) {
        // Builds a policy that navigates from the agent's org position to its org unit and on to
        // that unit's manager position. Example: position 42 gives
        // "OrgPosition(id=42).getOrgUnit().getManagerPosition()", and the agents holding that
        // manager position are returned. The query runs under a freshly created session token, and
        // every resolution failure is logged and rethrown as InternalServiceException.
        SessionToken session = createSessionToken();
        try {

            // the policy for getting a supervisor of the executing agent
            String policy = String.format("OrgPosition(id=%d).getOrgUnit().getManagerPosition()",
                    assignedAgent.getOrgPositionID());
            Set<QualifiedAgent> supervisorAgents = policyResolution.resolvePolicy(session, policy);

            return supervisorAgents;

        } catch (OrgModelException e) {
            String message = String.format("Policy resolution exception while retrieving " +
                    "mail addresses for notification, agent ID '%s'.",
                    assignedAgent.getAgentID());
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        } catch (DataSourceException e) {
            String message = String.format("Data source problems while retrieving " +
                    "mail addresses for notification, agent ID '%s'.",
                    assignedAgent.getAgentID());
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        } catch (PolicyResolutionException pre) {
            String message = String.format("Could not resolve supervisor for agent '%s'.",
                    assignedAgent);
            logger.log(Level.SEVERE, message, pre);
            throw new InternalServiceException(message, pre);
        }
    }



    /**
     * Substitutes every MailField placeholder in the string with a value from the item. Fields are
     * replaced one after another on the running result, so inserted text that contains a later
     * field's placeholder is replaced as well.
     */
    private String replaceFields(WorklistItem item, String s) {

        String result = s;

        // string replacement
        for (MailField field : MailField.values()) {

            String replacement;

            switch (field) {
                case TITLE:
                    replacement = item.getTitle();
                    break;

                case DESCRIPTION:
                    // A missing description shows as "(-)", the marker used for every absent
                    // optional value below.
                    replacement = Optional.ofNullable(item.getDescription()).orElse("(-)");
                    break;

                case DUE_DATE:
                    // A due date of zero or less counts as unset and is shown as "<not set>";
                    // otherwise Date.toString formats it in the default time zone.
                    replacement = new Date(item.getDueDate()).toString();
                    if (item.getDueDate() <= 0) {
                        replacement = "<not set>";
                    }
                    break;

                case PRIORITY:
                    // Locale.ROOT keeps the priority text independent of the server's default
                    // locale.
                    replacement = Priority.toString(item.getPriority(), Locale.ROOT);
                    break;

                case PROCESS_TEMPLATE:
                    replacement = item.getProcessTemplateName();
                    break;

                case PROCESS_INSTANCE:
                    replacement = item.getProcessInstanceName();
                    break;

                case DELEGATION:
                    Delegation delegation = item.getCurrentDelegation();
                    if (delegation != null) {
                        // Rendered as "delegator-user-name: comment" for the current delegation.
                        replacement = delegation.getDelegator().getAgentUserName() + ": " + delegation.getComment();
                    } else {
                        replacement = "(-)";
                    }
                    break;

                case OPEN_ENQUIRY:
                    if (item.getCurrentEnquiry() != null) {
                        replacement = item.getCurrentEnquiry().getQuestion();
                    } else {
                        replacement = "(-)";
                    }
                    break;

                case ENQUIRY_REPLY:
                    // ENQUIRY_REPLY and ENQUIRY_QUESTION both read the replied enquiry, while
                    // OPEN_ENQUIRY reads the current one.
                    if (item.getRepliedEnquiry() != null) {
                        replacement = item.getRepliedEnquiry().getReply();
                    } else {
                        replacement = "(-)";
                    }
                    break;

                case ENQUIRY_QUESTION:
                    if (item.getRepliedEnquiry() != null) {
                        replacement = item.getRepliedEnquiry().getQuestion();
                    } else {
                        replacement = "(-)";
                    }
                    break;

                case PUBLIC_DATA_ELEMENTS:
                    // The attached data context is fetched with a new session token; when there is
                    // none, the placeholder becomes "(-)".
                    ParameterDataContext data = worklistManager.getWorklistUpdateManager().getAttachedDataContext(createSessionToken(), item.getID());

                    if (data != null) {
                        StringBuilder builder = new StringBuilder();

                        Map<String, AdeptDataType> params = data.getParameters();
                        // Each parameter yields one line "name: value". Example: INTEGER parameter
                        // count with value 3 gives "count: 3\n". Null, unsupported or unreadable
                        // values leave the value empty, but the name is still listed.
                        for (Entry<String, AdeptDataType> entry : params.entrySet()) {
                            String paramName = entry.getKey();
                            String stringValue = "";

                            try {
                                if (!data.isNull(paramName)) {
                                    switch (entry.getValue()) {
                                        case INTEGER:
                                            stringValue = Long.toString(data.retrieveIntegerParameterValue(paramName));
                                            break;
                                        case FLOAT:
                                            stringValue = Double.toString(data.retrieveFloatParameterValue(paramName));
                                            break;
                                        case STRING:
                                            stringValue = data.retrieveStringParameterValue(paramName);
                                            break;
                                        case BOOLEAN:
                                            stringValue = Boolean.toString(data.retrieveBooleanParameterValue(paramName));
                                            break;
                                        case DATE:
                                            // Dates use the default locale's short date format,
                                            // unlike DUE_DATE, which uses Date.toString.
                                            DateFormat dataFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                                            stringValue = dataFormat.format(data.retrieveDateParameterValue(paramName));
                                            break;
                                        case URI:
                                            stringValue = data.retrieveURIParameterValue(paramName).toString();
                                            break;

                                        default:
                                            // provide feedback and continue as if the parameter was not set
                                            logger.warning(String.format("Unsupported data type '%s'!", entry.getValue()));
                                            break;
                                    }
                                }

                            } catch (InvalidDataTypeException idte) {
                                String message = String.format(
                                        "Could not retrieve value of public data '%s' for usage in a mail notification when " +
                                                "escalating worklist item '%s'. The data type is wrong, ignoring the data element.",
                                        paramName,
                                        item);
                                logger.log(Level.WARNING, message, idte);

                            } catch (NoSuchParameterException nspe) {
                                String message = String.format(
                                        "Could not retrieve value of public data '%s' for usage in a mail notification when " +
                                                "escalating worklist item '%s'. The data does not exist, ignoring it.",
                                        paramName,
                                        item);
                                logger.log(Level.WARNING, message, nspe);
                            }

                            builder.append(paramName);
                            builder.append(": ");
                            builder.append(stringValue);
                            builder.append("\n");
                        }

                        replacement = builder.toString();

                    } else {
                        replacement = "(-)";
                    }

                    break;

                case WORKLIST_OWNER:
                    // Owners can only be looked up for EBP instance references; any other activity
                    // reference yields "(-)". The default templates do not use this field.
                    if (item.getActivityReference() instanceof EBPInstanceReference) {
                        EBPInstanceReference ebpir = (EBPInstanceReference) item.getActivityReference();

                        SessionToken session = createSessionToken();
                        WorklistAdministration admin = worklistManager.getAdministration();
                        Map<QualifiedAgent, UUID> owner = admin.getWorklistsContaining(session, ebpir);

                        StringBuilder ownerString = new StringBuilder();

                        // Only the agent keys are used and the UUID values are ignored; each owner
                        // becomes "user-name (position-name)" on its own line.
                        for (QualifiedAgent agent : owner.keySet()) {
                            ownerString.append(agent.getAgentUserName());
                            ownerString.append(" (");
                            ownerString.append(agent.getOrgPositionName());
                            ownerString.append(")\n");
                        }

                        replacement = ownerString.toString();
                    } else {
                        replacement = "(-)";
                    }
                    break;

                default:
                    // Replacing the placeholder with itself leaves it unchanged in the text.
                    replacement = field.variable;
                    break;
            }

            try {
                // Both the field variable and the replacement are quoted so that neither is
                // interpreted as regular expression or group reference.
                result = result.replaceAll(Pattern.quote(field.variable), Matcher.quoteReplacement(replacement));
            } catch (RuntimeException e) {
                String errorMsg = String.format("Unable to replace field '%s' with '%s' for string '%s' in an " +
                        "email escalation of item %s, continuing w/o replacement. Exception: %s", field.variable,
                        replacement, result, item, e);
                logger.log(Level.WARNING, errorMsg);
                // ignore and continue, undo not needed since we use immutable strings
            }
        }

        return result;
    }



    /**
     * Reads the "email" attribute of the agent's AGENT entity in the org model. Returns null or
     * empty, with a warning, when no address is stored; the callers decide whether that is fatal.
     * Lookup failures are logged and rethrown as InternalServiceException.
     */
    private String getEmailAddressForAgent(QualifiedAgent agent) {
        SessionToken session = createSessionToken();
        Entity entity;
        try {
            entity = modelExplorer.getEntity(session, EntityType.AGENT, agent.getAgentID());
        } catch (OrgModelException e) {
            String message = String.format("Policy resolution exception while retrieving " +
                    "mail addresses for notification, agent ID '%s'.",
                    agent.getAgentID());
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        } catch (DataSourceException e) {
            String message = String.format("Data source problems while retrieving " +
                    "mail addresses for notification, agent ID '%s'.",
                    agent.getAgentID());
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }

        String email = entity.getString("email");

        if (email == null || email.length() == 0) {
            String msg = String.format("No email address found for agent '%s'!", agent);
            logger.warning(msg);
        }

        return email;
    }



    /**
     * Agents without an address are skipped instead of failing. The list may hold duplicates;
     * deadlineReached removes them when copying into its recipients set.
     */
    private Collection<String> getEmailAddressesForAgents(Collection<QualifiedAgent> agents) {
        List<String> mailAddresses = new LinkedList<String>();
        for (QualifiedAgent agent : agents) {
            String email = getEmailAddressForAgent(agent);
            if (email != null && email.length() > 0) {
                mailAddresses.add(email);
            }
        }
        return mailAddresses;
    }

    /**
     * Used only when the staff assignment rule is the recipient source. Example: two agents in the
     * same org unit yield that unit's manager addresses twice, and later deduplication in
     * deadlineReached keeps one copy.
     */
    private Collection<String> getSupervisorEmailAddressesForAgents(Collection<QualifiedAgent> agents,
            PolicyResolution policyResolution) {
        List<String> mailAddresses = new LinkedList<String>();
        for (QualifiedAgent agent : agents) {
            for (QualifiedAgent supervisorAgent : getSupervisor(agent, policyResolution)) {
                String email = getEmailAddressForAgent(supervisorAgent);
                if (email != null && email.length() > 0) {
                    mailAddresses.add(email);
                }
            }
        }
        return mailAddresses;
    }

}
