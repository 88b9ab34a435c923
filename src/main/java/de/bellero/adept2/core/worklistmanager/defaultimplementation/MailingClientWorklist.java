package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 *         Client worklist implementation that sends update notifications by mail.
 * 
 */
public class MailingClientWorklist extends DefaultClientWorklist {

    /**
     * Name of the user attribute containing the subject text of notification mails.
     */
    public static final String MAIL_NOTIFICATION_SUBJECT = "mailNotification.subject";

    /**
     * Name of the user attribute containing the text block of a single worklist item within a notification mail.
     */
    public static final String MAIL_NOTIFICATION_ITEM_TEXT = "mailNotification.itemText";

    /**
     * Name of the user attribute containing the entire text body of notification mails.
     */
    public static final String MAIL_NOTIFICATION_BODY = "mailNotification.body";

    /**
     * the type of the {@link SystemDataFormatter} used to format subject and body
     */
    private static final Class<? extends SystemDataFormatter> FORMATTER_TYPE = BasicSystemDataFormatter.class;

    /**
     * the default subject text.
     */
    private static final String DEFAULT_SUBJECT = "Worklist Update (%i:itemsUpdated% Item(s) changed)";

    /**
     * the default item text, containing information about one worklist item.
     */
    private static final String DEFAULT_ITEM_TEXT = "%i:index%.)  %s:title% \n" + "\t%s:description%\n"
            + "\tDue Date: %s:dueDate%\n" + "\tAssigned Agent: %s:assignedAgent.agentUserName% - %s:assignedAgent.orgPositionName%\n"
            + "-------------------------------------------------------\n";

    /**
     * the default mail body that contains all items, each formatted with {@link #DEFAULT_ITEM_TEXT} by default.
     */
    private static final String DEFAULT_BODY = "Worklist for: %s:agentUserName% (%s:orgPositionName%)\n\n" + "%s:items%\n" + "("
            + "%i:itemsAdded% Item(s) Added, " + "%i:itemsChanged% Item(s) Changed, " + "%i:itemsRemoved% Item(s) Removed" + ")\n\n"
            + "Time Stamp: %s:currentTime%";

    /**
     * the Java serialVersionUID.
     */
    private static final long serialVersionUID = 6797992291614020360L;

    /**
     * the e-mail address of the receiving agent.
     */
    private final String mailAddress;

    /**
     * the locale to use for formatting the mail contents.
     */
    private Locale locale;

    /**
     * Formatter used to create mail contents.
     */
    private final transient SystemDataFormatter systemDataFormatter;

    /**
     * Date Formatter used to format dates
     */
    private final DateFormat dateFormatter;

    /**
     * The mail service for sending the e-mails. The service is retrieved when required first.
     */
    private transient MailService mailService;

    /**
     * The session factory to obtain the session token required for the mail service.
     */
    private final SessionFactory sessionFactory;

    /**
     * The worklist manager URIs needed to get the right mail service.
     */
    private final URI[] worklistManagerURIs;

    /**
     * the registry that knows the {@link MailService}.
     */
    private final transient Registry registry;

    /**
     * @param pSessionFactory
     *            the session factory to obtain a session token to communicate with the mail service.
     * @param pTargetManagerUris
     *            the URIs of the worklist manager owning this worklist, required to get the mail service.
     * @param pRegistry
     *            the reference to the registry.
     */
    public MailingClientWorklist(UUID pID, long pClientID, RichAgent pReceivingAgent, WorklistUpdateConfiguration pUpdateConfig,
            long pInitializationDate, long pRevision,
            Map<String, String> pUserAttributes, SessionFactory pSessionFactory, URI[] pTargetManagerUris, Registry pRegistry) {
        super(pID, pClientID, pReceivingAgent.getQualifiedAgent(), pUpdateConfig, pInitializationDate, pRevision, pUserAttributes);
        this.mailAddress = pReceivingAgent.getMailAddress();
        this.sessionFactory = pSessionFactory;
        // Cloned so that later changes to the caller's array do not change which manager the mail
        // service is looked up for.
        this.worklistManagerURIs = pTargetManagerUris.clone();
        this.registry = pRegistry;

        // Use locale of the agent to which we have to send the e-mails.
        this.locale = pReceivingAgent.getLocale();

        try {
            // Use the registry to get the formatter.
            SystemDataFormatterFactory formatterFactory =
                    pRegistry.<SystemDataFormatterFactory>getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
            systemDataFormatter = formatterFactory.createFormatter(FORMATTER_TYPE);
        } catch (ServiceNotKnownException snke) {
            // Construction fails when no formatter factory is registered, rather than leaving the
            // formatter unset.
            throw new RTServiceNotKnownException(snke);
        }

        // initialise the date formatter
        dateFormatter = DateFormat.getDateTimeInstance(
                DateFormat.FULL,
                DateFormat.FULL,
                pReceivingAgent.getLocale() != null ? pReceivingAgent.getLocale() : Locale.getDefault());
    }

    /**
     * @see de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist
     *      #updateWorklist(UUID, long, long, long, int, WorklistUpdate)
     */
    @Override
    protected void updateWorklist(UUID pWorklistID, long pSrcRevision, long pTrgtRevision, long pInitDate, int pMaxPriority,
            WorklistUpdate pUpdate) {
        // Only a non-null update with at least one entry is applied and mailed; a null or empty
        // update leaves the worklist untouched and sends nothing.
        if (pUpdate != null && pUpdate.getAll().size() > 0) {
            // Taken before the update is applied, because the added, changed, removed and
            // unchanged counts compare the update entries against the items known beforehand.
            Collection<ClientWorklistItem> oldItems = getWorklistItems();
            super.updateWorklist(pWorklistID, pSrcRevision, pTrgtRevision, pInitDate, pMaxPriority, pUpdate);
            // Sent after the update is applied, so the item list in the mail body shows the
            // worklist as it is now.
            sendUpdateMail(pUpdate, oldItems);
        }
    }

    /**
     * Get the mail service. If no mail service reference has been established yet, it is obtained from the registry before being returned to
     * the caller.
     * 
     * @return the mail service.
     */
    protected MailService getMailService() {
        // The service is looked up lazily and cached. If the lookup throws, the field stays null
        // and the next call tries again.
        if (mailService == null) {
            try {
                // The token for the lookup is built from the worklist manager URIs given at
                // construction.
                SessionToken myToken = sessionFactory.getSessionToken(worklistManagerURIs);
                mailService = registry.<MailService>getServiceOfType(myToken, "MailService", MailService.class);
            } catch (ServiceNotKnownException snke) {
                // The checked exception is rethrown unchecked, so a caller such as sendUpdateMail
                // sees it as a RuntimeException.
                throw new RTServiceNotKnownException(snke);
            }
        }
        return mailService;
    }

    /**
     * Combines all necessary steps to send the update mail.
     * 
     * @param pUpdate
     *            the update message from the server.
     * @param pOldItems
     *            a collection with all worklist items currently known by the client (before the update).
     */
    protected void sendUpdateMail(WorklistUpdate pUpdate, Collection<ClientWorklistItem> pOldItems) {
        String subject = formatSubject(pUpdate, pOldItems);

        StringBuilder itemTexts = new StringBuilder();
        int index = 1;
        // The list uses the items after the update, numbered from 1 in the iteration order of
        // getWorklistItems.
        for (ClientWorklistItem i : getWorklistItems()) {
            itemTexts.append(formatWorklistItem(index++, i));
        }

        String body = formatBody(pUpdate, pOldItems, itemTexts.toString());

        // Any RuntimeException from building the token, looking up the service or sending is
        // logged and swallowed. The worklist update already applied is kept even if no mail goes
        // out.
        try {
            logger.info(new StringBuilder("Sending update Message by Mail to ").append(mailAddress).toString());
            SessionToken myToken = sessionFactory.getSessionToken(worklistManagerURIs);
            // The mail goes to exactly one recipient, the agent's address taken at construction.
            // The last argument passes false for every notification.
            EmailResult res = getMailService().sendMail(myToken, Collections.singletonList(mailAddress), subject, body, false);
            // A failed send that reports through its result rather than by throwing is logged at
            // the same level, with the result's throwable attached.
            if (!res.successful()) {
                String message = String.format("Email Exception while trying to send a mail to '%s'!", mailAddress);
                logger.log(Level.SEVERE, message, res.getThrowable());
            }
        } catch (RuntimeException e) {
            String message = String.format("Email Exception while trying to send a mail to '%s'!", mailAddress);
            logger.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Formats the mail subject. The parameterised subject is retrieved from the user attributes; if no such can be obtained, a default subject
     * is taken.
     * 
     * @param pUpdate
     *            the worklist update message from the server.
     * @param pOldItems
     *            a collection of the items previously known for this worklist.
     * @return the formatted subject string.
     */
    protected String formatSubject(WorklistUpdate pUpdate, Collection<ClientWorklistItem> pOldItems) {
        // The worklist values and the update values use different keys, so putAll adds entries and
        // overwrites none.
        Map<String, Serializable> params = getWorklistValues();
        params.putAll(getWorklistUpdateValues(pUpdate, pOldItems));
        return systemDataFormatter.<Map<String, Serializable>>format(getParameterisedSubject(), params, locale);
    }

    /**
     * Formats the mail body. Besides the parameterised body text which is taken from the user attributes, the parameters for worklist and update
     * are available.
     * 
     * @param pUpdate
     *            the worklist update message from the server.
     * @param pOldItems
     *            a collection of the items previously known for this worklist.
     * @param pFormattedItems
     *            already formatted representation of the items.
     * @return the formatted mail body string.
     */
    protected String formatBody(WorklistUpdate pUpdate, Collection<ClientWorklistItem> pOldItems, String pFormattedItems) {
        Map<String, Serializable> params = getWorklistValues();
        params.putAll(getWorklistUpdateValues(pUpdate, pOldItems));
        // Added last; the default body template refers to it as %s:items%.
        params.put("items", pFormattedItems);

        String result = systemDataFormatter.<Map<String, Serializable>>format(getParameterisedBodyText(), params, locale);
        return result;
    }

    /**
     * Format a single worklist item using the item text parameter taken from this worklist's user attributes.
     * 
     * @param pIndex
     *            the index, ranging from 1 to the number of items.
     * @param pItem
     *            the worklist item to format.
     * @return the formatted item text.
     */
    protected String formatWorklistItem(int pIndex, ClientWorklistItem pItem) {
        // Each item is formatted with its own parameter map. Its "id" is the item's ID, not the
        // worklist ID used in the subject and body maps.
        return systemDataFormatter.<Map<String, Serializable>>format(getParameterisedWorklistItemText(), getWorklistItemValues(pIndex, pItem),
                locale);
    }

    /**
     * Puts all values of the given worklist item into a map.
     * 
     * @param pIndex
     *            the index of the item. First items index is one.
     * @param pItem
     *            the worklist item.
     * @return a map containing all items attributes.
     */
    protected Map<String, Serializable> getWorklistItemValues(int pIndex, ClientWorklistItem pItem) {
        Map<String, Serializable> params = new HashMap<String, Serializable>();

        // item properties
        params.put("index", Long.valueOf(pIndex));
        params.put("id", pItem.getID());
        params.put("title", pItem.getTitle());
        params.put("individualTitle", pItem.getIndividualTitle());
        params.put("description", pItem.getDescription());
        params.put("priority", Long.valueOf(pItem.getPriority()));
        // Date values become strings through getDateString; a due date of 0 or below appears as
        // "none".
        params.put("dueDate", getDateString(pItem.getDueDate()));
        params.put("escalationDate", getDateString(pItem.getEscalationDate()));
        params.put("state", pItem.getState().toString());
        // Without an assigned agent, all four assignedAgent.* parameters are null.
        params.put("assignedAgent.agentID", (pItem.getAssignedAgent() == null ? null : Long.valueOf(pItem.getAssignedAgent().getAgentID())));
        params.put("assignedAgent.agentUserName", (pItem.getAssignedAgent() == null ? null : pItem.getAssignedAgent().getAgentUserName()));
        params.put("assignedAgent.orgPositionID", (pItem.getAssignedAgent() == null ? null : Long.valueOf(pItem.getAssignedAgent().getOrgPositionID())));
        params.put("assignedAgent.orgPositionName", (pItem.getAssignedAgent() == null ? null : pItem.getAssignedAgent().getOrgPositionName()));
        params.put("escalationLevel", Long.valueOf(pItem.getCurrentEscalationLevel()));
        params.put("activationDate", getDateString(pItem.getActivationDate()));
        params.put("assignmentDate", getDateString(pItem.getAssignmentDate()));
        params.put("complexity", pItem.getComplexity());
        params.put("delegationLevel", Long.valueOf(pItem.getCurrentDelegationLevel()));
        params.put("repliedEnquiry", (pItem.getRepliedEnquiry() == null ? null : pItem.getRepliedEnquiry().toString()));
        params.put("processTemplateName", pItem.getProcessTemplateName());
        params.put("processInstanceName", pItem.getProcessInstanceName());
        // individual attributes of items
        params.put("individualTitle", pItem.getIndividualTitle());
        params.put("individualPriority", Long.valueOf(pItem.getIndividualPriority()));
        // Unlike the other dates, the individual dates are passed as the getters return them,
        // without formatting.
        params.put("individualDueDate", pItem.getIndividualDueDate());
        params.put("individualEscalationDate", pItem.getIndividualEscalationDate());
        params.put("individualEscalationHandlingProcedureID", pItem.getIndividualEscalationHandlingProcedureID());

        return params;
    }

    /**
     * Puts all values of the given worklist update into a map.
     * 
     * @param pUpdate
     *            the worklist update.
     * @param pOldItems
     *            a collection of the items previously known for this worklist.
     * @return a map containing all items attributes.
     */
    protected Map<String, Serializable> getWorklistUpdateValues(WorklistUpdate pUpdate, Collection<ClientWorklistItem> pOldItems) {
        Map<String, Serializable> params = new HashMap<String, Serializable>();

        long added = 0;
        long changed = 0;
        long removed = 0;
        // Unchanged starts at the old item count and is decremented once for each changed or
        // removed item found. ADDED entries never touch it. Example: 5 old items, one CHANGED
        // entry and one REMOVED entry whose item is in the old list give changed 1, removed 1 and
        // unchanged 3.
        long unchanged = pOldItems.size();

        // This is needed to count the different type of updates:
        params.put("itemsUpdated", Long.valueOf(pUpdate.getAll().size()));
        for (WorklistItemUpdate<ClientWorklistItem> i : pUpdate.getAll()) {
            ClientWorklistItem item = i.getWorklistItem();
            WorklistConstants.WorklistItemUpdateType updateType = i.getUpdateType();

            // according to this item's type of update, a certain action is taken.
            switch (updateType) {
                case ADDED:
                    // If it is an ADDED item, we add 1 to the number of added items, no matter whether the old
                    // item list contains an item with the same item ID or not, because we are talking about a
                    // completely new item.
                    added++;
                    break;

                case CHANGED:
                    // With a CHANGED item, we indirectly can be sure that the old item list CONTAINS an
                    // item with the same ID! Therefore we increment the changed items and decrement the unchanged
                    // items.
                    changed++;
                    // Decremented without checking the old list, unlike the REMOVED and
                    // ADDED_OR_CHANGED cases.
                    unchanged--;
                    break;

                case REMOVED_OR_NOTHING:
                    // FALL-THROUGH
                case REMOVED:
                    // For a REMOVED (or REMOVED_OR_NOTHING) item, it depends on whether the OLD items list contains an
                    // item with that old ID!
                    if (pOldItems.contains(item)) {
                        // If that item IS in the list, we increment the number of removed items and DEcrement the number
                        // of unchanged items.
                        removed++;
                        unchanged--;
                    }
                    // No action needed if the item was not in the old items list.
                    break;

                case ADDED_OR_CHANGED:
                    // With an 'ADDED_OR_CHANGED' item, we do not know if an item with the same ID has existed in the
                    // old
                    // items list. Therefore, we have to check first.
                    if (pOldItems.contains(item)) {
                        // If there IS an item with that ID, we increment changed and DEcrement unchanged.
                        changed++;
                        unchanged--;
                    } else {
                        // If there IS NOT such an item, we increment the number of added items (like when ADDED item was
                        // found).
                        added++;
                    }
                    break;

                // Unknown update types are only logged; they add to no counter but are still part
                // of itemsUpdated.
                default:
                    String msg = String.format("Unexpected worklist item update type '%s' occurred!", i.getUpdateType());
                    logger.warning(msg);
            }
        }

        // Add all the calculated items to the parameter map:
        params.put("itemsAdded", added);
        params.put("itemsChanged", changed);
        params.put("itemsRemoved", removed);
        params.put("itemsUnchanged", unchanged);

        return (params);
    }

    /**
     * Puts all values of this worklist into a map.
     * 
     * @return a map containing all worklist attributes.
     */
    protected Map<String, Serializable> getWorklistValues() {
        Map<String, Serializable> params = new HashMap<String, Serializable>();

        params.put("clusterName", registry.getClusterName());
        params.put("serviceInstanceName", registry.getInstanceName());
        params.put("id", getID().toString());
        // "revision" and "revision.updateCount" hold the same value.
        params.put("revision", getRevision().getUpdateCount());
        params.put("revision.updateCount", getRevision().getUpdateCount());
        params.put("revision.initialisationDate", getRevision().getInitialisationDate());
        params.put("agentID", getAgent().getAgentID());
        params.put("agentUserName", getAgent().getAgentUserName());
        params.put("orgPositionID", getAgent().getOrgPositionID());
        params.put("orgPositionName", getAgent().getOrgPositionName());
        // Formatted with the full date and time style of the agent's locale.
        params.put("currentTime", getDateString(new Date()));
        params.put("itemCount", Long.valueOf(getWorklistItems().size()));
        return params;
    }

    /**
     * @return the parameterised subject, either taken from the the worklist attributes of the worklist manager or a default value
     */
    private String getParameterisedSubject() {
        String subject = getUserAttributeValue(MAIL_NOTIFICATION_SUBJECT);
        // Only a null or empty attribute falls back to the default. A whitespace-only value is
        // used as the template.
        if (subject == null || "".equals(subject)) {
            subject = DEFAULT_SUBJECT;
        }
        return subject;
    }

    /**
     * @return the parameterised item text, taken from the the worklist attributes of the worklist manager or a default value.
     */
    private String getParameterisedWorklistItemText() {
        String itemText = getUserAttributeValue(MAIL_NOTIFICATION_ITEM_TEXT);
        if (itemText == null || "".equals(itemText)) {
            itemText = DEFAULT_ITEM_TEXT;
        }
        return itemText;
    }

    /**
     * @return the parameterised body text, taken from the the worklist attributes of the worklist manager or a default value
     */
    private String getParameterisedBodyText() {
        String body = getUserAttributeValue(MAIL_NOTIFICATION_BODY);
        if (body == null || "".equals(body)) {
            body = DEFAULT_BODY;
        }
        return body;
    }

    /**
     * Get a reasonable String representation for a time stamp.
     * 
     * @param pTime
     *            the time to get.
     * @return the String representation of the given param or "none" for unavailable times.
     */
    private String getDateString(long pTime) {
        // Non-positive times count as unavailable, so the epoch instant 0 itself is also shown as
        // "none".
        if (pTime <= 0) {
            return "none";
        }
        return getDateString(new Date(pTime));
    }

    /**
     * Get a reasonable String representation for a date.
     * 
     * @param pDate
     *            the date to get.
     * @return the String representation of the given param.
     */
    private String getDateString(Date pDate) {
        return dateFormatter.format(pDate);
    }

    /**
     * Customises Java serialisation. MailingClientWorklists cannot be serialised.
     * 
     * @param pOut
     *            an OutputStream (the stream of this process).
     * @throws IOException
     *             always (a {@link NotSerializableException} will be thrown to signal that an attempt to serialise this object
     *             has been made).
     */
    private void writeObject(final ObjectOutputStream pOut) throws IOException {
        // This always throws, so no instance can be written, even though the registry, formatter
        // and mail service are marked transient.
        throw new NotSerializableException(getClass().getName());
    }

}
