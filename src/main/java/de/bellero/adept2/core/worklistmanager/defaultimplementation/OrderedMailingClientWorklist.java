package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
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
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This is a superset of {@link DefaultClientWorklist}. It additionally mails synchronisation updates in text format.
 * <p>
 * Changing this class can be difficult because it requires a
 * working knowledge of {@linkplain java.text.MessageFormat MessageFormat}.
 * <p>
 * If the given scheme isn't suitable to your needs, you should derive from this class and
 * override the methods {@link #formatSubject(WorklistUpdate, Map)},
 * {@link #formatBody(WorklistUpdate, Map)}
 * and {@link #formatWorklistItem(ClientWorklistItem, WorklistConstants.WorklistItemUpdateType)}.
 */
public class OrderedMailingClientWorklist extends DefaultClientWorklist {

	/** don't touch - This class is not serializable */
	private static final long serialVersionUID = 6756819656979594905L;

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Subject of the worklist update
	 * mail.
	 */
	public static final String CONF_SUBJECT = "Subject";

	/** The name of the WorklistUpdateConfiguration parameter for the Body of the worklist update mail. */
	public static final String CONF_BODY = "Body";

	/** The name of the WorklistUpdateConfiguration parameter for the Line of a single item of the update. */
	public static final String CONF_ITEM_TEXT = "ItemText";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Header of the Added Items.
	 */
	public static final String CONF_ADDED_HEADER = "AddedItemsHeader";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Header of the Changed Items.
	 */
	public static final String CONF_CHANGED_HEADER = "ChangedItemsHeader";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Header of the Removed Items.
	 */
	public static final String CONF_REMOVED_HEADER = "RemovedItemsHeader";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Header of the Unchanged Items.
	 */
	public static final String CONF_UNCHANGED_HEADER = "UnchangedItemsHeader";

	/** The name of the WorklistUpdateConfiguration parameter for the Line describing the Due Date. */
	public static final String CONF_DUE_DATE_TEXT = "DueDateText";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Line describing the Delegation.
	 */
	public static final String CONF_DELEGATION_TEXT = "DelegationText";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Line describing the Enquiry.
	 */
	public static final String CONF_ENQUIRY_TEXT = "EnquiryText";

	/**
	 * The name of the WorklistUpdateConfiguration parameter for the Line describing the Replied
	 * Enquiry.
	 */
	public static final String CONF_REPLY_TEXT = "ReplyText";

	/** The type of the {@link SystemDataFormatter} to use */
	private final static Class<? extends SystemDataFormatter> FORMATTER_TYPE = BasicSystemDataFormatter.class;

	/** the mail address of this worklist */
	private final String mailAddress;

	/**
	 * The current Locale of this worklist. This is the locale preset in the Agent.
	 */
	private Locale locale;

	/** The formatter for use with subject, body and item text */
	private final transient SystemDataFormatter systemDataFormatter;

	/** The date formatter used for all dates of this client worklist. */
	private final DateFormat dateFormatter;

	/** The mail service to send mails. It is retrieved from the registry on first use. */
	private transient MailService mailService;

	/** The Session Factory for this worklist's mailService */
	private final SessionFactory sessionFactory;

	/** The worklist manager URIs for this worklist's mailService */
	private final URI[] worklistManagerURIs;

	/** To externalise {@link #mailService} */
	private final transient Registry registry;

	/**
	 * The Strings read from the mail text configuration.
	 */
	private final Map<String, String> mailText = new HashMap<String, String>();

	/** The factory creating localised views of the worklist items. */
	private final transient LocalisationFactory localisationFactory;

	/**
	 * Creates a new client worklist that mails its updates.
	 * 
	 * @param worklistID
	 *            see super class
	 * @param clientWorklistId
	 *            see super class
	 * @param agent
	 *            see super class
	 * @param worklistConfiguration
	 *            see super class
	 * @param mailText
	 *            The configuration providing the texts of the mails
	 * @param initDate
	 *            see super class
	 * @param revision
	 *            see super class
	 * @param userAttributes
	 *            see super class
	 * @param sessionFactory
	 *            The session factory that represents the session to be used by the mail service of
	 *            this worklist
	 * @param worklistManagerURIs
	 *            The list of worklist manager URIs that represents the session to be used by the mail
	 *            service of this worklist
	 * @param registry
	 *            to externalise {@link #mailService}
	 */
	public OrderedMailingClientWorklist(UUID worklistID, long clientWorklistId, RichAgent agent,
			WorklistUpdateConfiguration worklistConfiguration, Configuration mailText, long initDate,
			long revision, Map<String, String> userAttributes, SessionFactory sessionFactory,
			URI[] worklistManagerURIs, Registry registry) {
		// The superclass only receives the qualified agent. The mail address and locale of the
		// rich agent are kept in fields below.
		super(worklistID, clientWorklistId, agent.getQualifiedAgent(), worklistConfiguration,
				initDate, revision, userAttributes);

		/*
		 * The mail texts are passed to this class as a single Configuration. Since this
		 * configuration is usually able to handle multi threaded access without synchronisation, a
		 * ConcurrentModificationException while iterating the configuration is unlikely but
		 * possible (Might happen if one Thread changes the Configuration while another Thread
		 * iterates over it). To avoid losing the mail text, we try up to 10 times. If all those
		 * attempts fail, we use whatever we have at the end.
		 */
		for (int i = 0; 10 > i; i++) {
			/* try to get the mail text ... */
			try {
				/* Iterate over the Configuration */
				for (final Iterator<String> confIterator = mailText.getKeys(); confIterator.hasNext();) {
					// Entries put into the map during a failed pass stay there, and a later pass
					// overwrites them. After ten failed passes the map holds everything read in
					// any pass.
					final String key = confIterator.next();
					// A key whose value is null is skipped, so its entry in mailText stays absent
					// and format later receives null for it.
					String text = mailText.getString(key);
					if (text != null) {
						/* Strip the leading and ending pipe ('|') */
						int beginIndex = 0;
						// For example, "|Dear {agentUserName}, |" becomes "Dear {agentUserName}, "
						// with the trailing space kept. A value without pipes is stored unchanged.
						int endIndex = text.length();
						if (text.startsWith("|")) {
							beginIndex++;
						}
						if (text.endsWith("|")) {
							endIndex--;
						}
						text = text.substring(beginIndex, endIndex);
						/* Store the text */
						this.mailText.put(key, text);
					}
				}
				/* if we reach this point, everything should be ok and we can stop the loop */
				break;
			} catch (ConcurrentModificationException cme) {
				/* If we got concurrent modification exceptions, we didn't stop the iteration. */
				if (9 >= i) {
					/* log every failed attempt */
					final String msg = String
							.format("Got a concurrent modification for the %d th time while retrieving the mail text configuration. "
									+ "Using an incomplete configuration.",
									10);
					logger.log(Level.WARNING, msg, cme);
				}
			}
		}

		this.mailAddress = agent.getMailAddress();
		this.sessionFactory = sessionFactory;
		// Cloning the array means later changes to the caller's array do not affect which session
		// this worklist uses.
		this.worklistManagerURIs = worklistManagerURIs.clone();
		this.registry = registry;
		this.locale = agent.getLocale();
		try {
			// Both factories are required. If either is unknown, construction fails with an
			// unchecked exception.
			final SystemDataFormatterFactory formatterFactory = registry.getModelFactory(
					"SystemDataFormatterFactory", SystemDataFormatterFactory.class);
			this.systemDataFormatter = formatterFactory.createFormatter(FORMATTER_TYPE);
			this.localisationFactory = registry.getModelFactory("LocalisationFactory",
					LocalisationFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
		// Dates use the FULL date and time style in the agent's locale, falling back to the JVM
		// default locale when the agent has none.
		this.dateFormatter = DateFormat
				.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
						(agent.getLocale() != null) ? agent.getLocale() : Locale.getDefault());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate,
			int maxPriority, WorklistUpdate update) {
		// don't send if there are no updates
		if (update != null && update.getAll().size() > 0) {
			// The snapshot must be taken before the superclass applies the update, because
			// sendUpdateMail sorts ADDED_OR_CHANGED and REMOVED entries by checking whether the
			// item was in this old collection.
			final Collection<ClientWorklistItem> oldItems = getWorklistItems();
			update = super.updateWorklist(worklistId, srcRevision, trgtRevision, initDate, maxPriority,
					update, true);

			// send the mail describing the update
			this.sendUpdateMail(update, oldItems);
		}
	}

	/**
	 * @return This Worklist's {@link MailService}. If necessary, it gets it from the registry.
	 */
	protected MailService getMailService() {
		// The service is looked up once and then cached. The field is transient, so it is looked
		// up lazily rather than in the constructor.
		if (this.mailService == null) {
			try {
				this.mailService = this.registry.getServiceOfType(
						sessionFactory.getSessionToken(this.worklistManagerURIs),
						"MailService", MailService.class);
			} catch (ServiceNotKnownException snke) {
				// An unknown service becomes an unchecked exception. Within sendUpdateMail it is
				// caught as a RuntimeException and only logged.
				throw new RTServiceNotKnownException(snke);
			}
		}
		return this.mailService;
	}

	/**
	 * Formats the given WorklistUpdate in a user friendly String and sends it to the mail address
	 * of the agent of this worklist.
	 * <p>
	 * We always mail all worklist items. If there are no changes to this worklist item since the
	 * last update, there will be an entry that no change occurred.
	 * <p>
	 * The mail is sent with a session token retrieved from the session factory given in the
	 * constructor.
	 * <p>
	 * This class requires a working knowledge of {@linkplain java.text.MessageFormat MessageFormat}.
	 * 
	 * @param update
	 *            The update that just occurred
	 * @param oldItems
	 *            The items of this worklist before the update
	 */
	protected void sendUpdateMail(WorklistUpdate update, Collection<ClientWorklistItem> oldItems) {
		// Text containing all items added to the worklist
		final StringBuilder addedItems = new StringBuilder(this.mailText.get(CONF_ADDED_HEADER)).append('\n');
		// Text containing all items changed in the worklist
		final StringBuilder changedItems = new StringBuilder(this.mailText.get(CONF_CHANGED_HEADER)).append('\n');
		// Text containing all items removed from the worklist
		final StringBuilder removedItems = new StringBuilder(this.mailText.get(CONF_REMOVED_HEADER)).append('\n');
		// Text containing all items unchanged in the worklist
		final StringBuilder unchangedItems = new StringBuilder(this.mailText.get(CONF_UNCHANGED_HEADER)).append('\n');

		/*
		 * We check what items have been touched through the update. All that where NOT touched from
		 * the update we add as UNCHANGED
		 */
		final Collection<ClientWorklistItem> oldItemCopy = new HashSet<ClientWorklistItem>(oldItems);

		/* The number of items with changes */
		long added = 0;
		long changed = 0;
		long removed = 0;
		long unchanged = 0;

		for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : update.getAll()) {
			ClientWorklistItem item = itemUpdate.getWorklistItem();

			// Items of this activity reference type are neither mailed nor counted. They also stay
			// in oldItemCopy, so the loop over unchanged items below has to skip them a second
			// time.
			if ("de.bellero.TLPInstanceReference"
					.equals(item.getActivityReference().getActivityReferenceType())) {
				/* do not mail TLP updates */
				continue;
			}

			/* localise the item */
			item = this.localisationFactory.createLocalisedView(ClientWorklistItem.class, item, this.locale);

			/* Now let's see what type of update occurred for this item */
			final WorklistConstants.WorklistItemUpdateType updateType = itemUpdate.getUpdateType();
			// Every item is formatted before its update type is examined, including removals that
			// are dropped afterwards.
			final String itemText = this.formatWorklistItem(item, updateType);
			switch (updateType) {
			case ADDED:
				addedItems.append(itemText);
				added++;
				break;
			case ADDED_OR_CHANGED:
				/* if the old items contained this one, it's changed */
				if (oldItemCopy.remove(item)) { /* Remove */
					changedItems.append(itemText);
					changed++;
				} else {
					addedItems.append(itemText);
					added++;
				}
				break;
			case CHANGED:
				changedItems.append(itemText);
				changed++;
				// Removing the item keeps it from being listed a second time in the unchanged
				// section.
				oldItemCopy.remove(item); /* Remove */
				break;
			case REMOVED:
			case REMOVED_OR_NOTHING:
				/* if the old items contained this one, it's really removed */
				if (oldItemCopy.remove(item)) { /* Remove */
					removedItems.append(itemText);
					removed++;
				}
				break;
			// Any other update types are neither mailed nor counted.
			default: // Ignore all other values
				break;
			}
		}

		/* Now we need to append all inactive items */
		for (final ClientWorklistItem item : oldItemCopy) {
			/* Skip TLP Updates */
			if ("de.bellero.TLPInstanceReference"
					.equals(item.getActivityReference().getActivityReferenceType())) {
				/* do not mail TLP updates */
				continue;
			}
			// A null update type makes getWorklistItemValues report the item as "unchanged".
			final String itemText = this.formatWorklistItem(item, null);
			unchangedItems.append(itemText);
			unchanged++;
		}

		/* Append the different sections to the added items, then create the mail text */
		addedItems.append(changedItems.toString());
		// The sections always appear in this order: added, changed, removed, unchanged. Each
		// section starts with its header and newline even when it has no items.
		addedItems.append(removedItems.toString());
		addedItems.append(unchangedItems.toString());

		/* Retrieve all values contained in this Worklist */
		Map<String, Serializable> wlValues = this.getWorklistValues(update, oldItems.size(), added,
				changed, removed, unchanged);
		/* get the subject of the mail */
		final String subject = this.formatSubject(update, wlValues);

		/* formatting with all these parameters */
		/* get the body of the mail */
		wlValues.put("items", addedItems.toString()); // TODO This doesn't really belong
														// there. I think we should extend
														// getWorklistValues with an additional
														// section describing those items
		final String body = this.formatBody(update, wlValues);

		/* And finally send an email about the new invocations */
		try {
			// Every failure from here on is only logged. The worklist update has already been
			// applied and is not undone when the mail fails.
			this.logger.info(new StringBuilder("Sending update Message by Mail to ")
					.append(this.mailAddress).toString());
			// A new session token is fetched for every mail, separate from the one used when the
			// mail service was first looked up.
			final SessionToken session = this.sessionFactory
					.getSessionToken(this.worklistManagerURIs);
			final EmailResult res = this.getMailService().sendMail(session,
					Collections.singletonList(this.mailAddress), subject, body, false);

			// An unsuccessful send is reported through the result rather than thrown, and is
			// logged together with the throwable the result carries.
			if (!res.successful()) {
				final String message = String.format(
						"Email Exception while trying to send a mail to '%s'!",
						this.mailAddress);
				this.logger.log(Level.SEVERE, message, res.getThrowable());
			}
		} catch (RuntimeException e) {
			final String message = String.format(
					"Email Exception while trying to send a mail to '%s'!",
					this.mailAddress);
			this.logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * @param update
	 *            The update that triggered this mail.
	 * @param wlValues
	 *            The values of this worklist that shall be accessible by the configuration of the
	 *            subject.
	 * @return The subject of the mail.
	 */
	protected String formatSubject(WorklistUpdate update, Map<String, Serializable> wlValues) {
		// The subject is formatted before the "items" value is added to wlValues, so a subject
		// pattern cannot use {items}.
		return this.systemDataFormatter.format(this.mailText.get(CONF_SUBJECT), wlValues,
				this.locale);
	}

	/**
	 * @param update
	 *            The update that triggered this mail
	 * @param wlValues
	 *            The values of this worklist including the formatted items
	 * @return The configured body of the mail.
	 */
	protected String formatBody(WorklistUpdate update, Map<String, Serializable> wlValues) {
		// Format the body with the worklist values
		// NOTE: The {items} includes all sections (added, changed, removed and unchanged items) in one
		// text. The different types of items are set up in sendUpdateMail
		String body = this.systemDataFormatter.format(this.mailText.get(CONF_BODY), wlValues, this.locale);

		// The body pattern sees every worklist value plus {items}, the concatenated sections built
		// in sendUpdateMail.
		return body;
	}

	/**
	 * Formats a WorklistItem according to the mail text configuration. The type of update is
	 * available to the format as value.
	 * <p>
	 * Derived classes that override this method should <i>always</i> call
	 * {@link #getWorklistItemValues(ClientWorklistItem, WorklistConstants.WorklistItemUpdateType)} for the
	 * retrieval of values to be used in this worklist items formatting.
	 * 
	 * @param item
	 *            The changed worklist item to format
	 * @param updateType
	 *            The type of update the previous operation triggered, or null if the item is not
	 *            changed
	 * @return The Worklist Item as it should appear in the mail
	 */
	protected String formatWorklistItem(ClientWorklistItem item,
			WorklistConstants.WorklistItemUpdateType updateType) {
		final Map<String, Serializable> values = this.getWorklistItemValues(item, updateType);

		// the optional lines are empty if the item lacks the corresponding data
		values.put("dueDateLine", this.formatDueDateLine(item, values));
		// Each optional line is formatted from the map as filled so far. A line pattern can
		// therefore refer only to the lines put above it, and all four are available to ItemText.
		values.put("delegationLine", this.formatDelegationLine(item, values));
		values.put("enquiryLine", this.formatEnquiryLine(item, values));
		values.put("replyLine", this.formatReplyLine(item, values));

		return this.systemDataFormatter.format(this.mailText.get(CONF_ITEM_TEXT), values, this.locale);
	}

	/**
	 * @param item
	 *            The item that changed
	 * @param itemValues
	 *            The values of the item translated into a map
	 * @return The line that shall be appended to the changed worklist item if it has a due date. The
	 *         empty String if the item doesn't have a due date.
	 */
	protected String formatDueDateLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
		String ret = "";
		// A due date of zero or less counts as not set, consistent with getDateString, which
		// prints "<not set>" for such values.
		if (item.getDueDate() > 0) {
			ret = this.systemDataFormatter.format(this.mailText.get(CONF_DUE_DATE_TEXT), itemValues,
					this.locale);
		}
		return ret;
	}

	/**
	 * @param item
	 *            The item that changed
	 * @param itemValues
	 *            The values of the item translated into a map
	 * @return the line that shall be appended to the changed worklist item if it is delegated. The
	 *         empty String if the item isn't delegated.
	 */
	protected String formatDelegationLine(ClientWorklistItem item,
			Map<String, Serializable> itemValues) {
		String ret = "";
		// A non-null delegation is the only condition; getWorklistItemValues then reads its
		// delegator without a further null check.
		if (item.getCurrentDelegation() != null) {
			ret = this.systemDataFormatter.format(this.mailText.get(CONF_DELEGATION_TEXT),
					itemValues, this.locale);
		}
		return ret;
	}

	/**
	 * @param item
	 *            The item that changed
	 * @param itemValues
	 *            The values of the item translated into a map
	 * @return The line that shall be appended to the changed worklist item if the replier has been
	 *         asked something. The empty String if no enquiry is running.
	 */
	protected String formatEnquiryLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
		String ret = "";
		if (item.getCurrentEnquiry() != null) {
			ret = this.systemDataFormatter.format(this.mailText.get(CONF_ENQUIRY_TEXT), itemValues, this.locale);
		}
		return ret;
	}

	/**
	 * @param item
	 *            The item that changed
	 * @param itemValues
	 *            The values of the item translated into a map
	 * @return The line that shall be appended to the changed worklist item if the replier has been
	 *         asked something and his answer is available for this worklist items. The empty String
	 *         if no enquiry ended.
	 */
	protected String formatReplyLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
		String ret = "";
		if (item.getRepliedEnquiry() != null) {
			ret = this.systemDataFormatter.format(this.mailText.get(CONF_REPLY_TEXT), itemValues, this.locale);
		}
		return ret;
	}

	/**
	 * Creates a map of all relevant values of a given worklist item.
	 * <p>
	 * Derived classes that override {@link #formatWorklistItem(ClientWorklistItem, WorklistConstants.WorklistItemUpdateType)}
	 * should consider overriding this method.
	 * 
	 * @param item
	 *            The changed worklist item
	 * @param updateType
	 *            The type of update the previous operation triggered
	 * @return The relevant values of the given item
	 */
	protected Map<String, Serializable> getWorklistItemValues(ClientWorklistItem item,
			WorklistConstants.WorklistItemUpdateType updateType) {
		// Every key is always present. Values are null when the assigned agent, delegation or
		// enquiry is absent, so patterns must tolerate null arguments.
		final Map<String, Serializable> result = new HashMap<String, Serializable>();
		result.put("id", item.getID().toString());
		result.put("title", item.getTitle());

		result.put("individualTitle", item.getIndividualTitle());
		result.put("description", item.getDescription());

		result.put("priority", item.getPriority());

		result.put("dueDate", this.getDateString(item.getDueDate()));
		result.put("escalationDate", this.getDateString(item.getEscalationDate()));
		result.put("state", item.getState().toString());
		QualifiedAgent agent = item.getAssignedAgent();
		result.put("assignedAgent.agentID", (agent == null) ? null : agent.getAgentID());
		result.put("assignedAgent.agentUserName", (agent == null) ? null : agent.getAgentUserName());
		result.put("assignedAgent.orgPositionID", (agent == null) ? null : agent.getOrgPositionID());
		result.put("assignedAgent.orgPositionName", (agent == null) ? null : agent.getOrgPositionName());

		result.put("escalationLevel", item.getCurrentEscalationLevel());

		result.put("activationDate", this.getDateString(item.getActivationDate()));
		result.put("assignmentDate", this.getDateString(item.getAssignmentDate()));
		result.put("complexity", item.getComplexity());
		result.put("delegationLevel", item.getCurrentDelegationLevel());

		WorklistItem.Delegation del = item.getCurrentDelegation();
		result.put("delegation.agentID", (del == null) ? null : del.getDelegator().getAgentID());
		result.put("delegation.agentUserName", (del == null) ? null : del.getDelegator().getAgentUserName());
		result.put("delegation.orgPositionID", (del == null) ? null : del.getDelegator()
				.getOrgPositionID());
		result.put("delegation.orgPositionName", (del == null) ? null : del.getDelegator()
				.getOrgPositionName());
		result.put("delegation.comment", (del == null) ? null : del.getComment());

		Enquiry enq = item.getCurrentEnquiry();
		result.put("currentEnquiry", (enq == null) ? null : enq.toString());
		result.put("currentEnquiry.question", (enq == null) ? null : enq.getQuestion());
		// The agent variable is reused for the enquiry originator and is null when there is no
		// current enquiry.
		agent = (enq == null) ? null : enq.getOriginator();
		result.put("currentEnquiry.originator.agentID", (agent == null) ? null : agent.getAgentID());
		result.put("currentEnquiry.originator.agentUserName", (agent == null) ? null
				: agent.getAgentUserName());
		result.put("currentEnquiry.originator.orgPositionID",
				(agent == null) ? null : agent.getOrgPositionID());
		result.put("currentEnquiry.originator.orgPositionName",
				(agent == null) ? null : agent.getOrgPositionName());

		enq = item.getRepliedEnquiry();
		result.put("repliedEnquiry", (enq == null) ? null : enq.toString());
		result.put("repliedEnquiry.question", (enq == null) ? null : enq.getQuestion());
		agent = (enq == null) ? null : enq.getOriginator();
		result.put("repliedEnquiry.originator.agentID", (agent == null) ? null : agent.getAgentID());
		result.put("repliedEnquiry.originator.agentUserName", (agent == null) ? null
				: agent.getAgentUserName());
		result.put("repliedEnquiry.originator.orgPositionID",
				(agent == null) ? null : agent.getOrgPositionID());
		result.put("repliedEnquiry.originator.orgPositionName",
				(agent == null) ? null : agent.getOrgPositionName());
		// For a replied enquiry, the replier is reported separately from the originator of the
		// question.
		agent = (enq == null) ? null : enq.getReplier();
		result.put("repliedEnquiry.reply", (enq == null) ? null : enq.getReply());
		result.put("repliedEnquiry.replier.agentID", (agent == null) ? null : agent.getAgentID());
		result.put("repliedEnquiry.replier.agentUserName", (agent == null) ? null
				: agent.getAgentUserName());
		result.put("repliedEnquiry.replier.orgPositionID", (agent == null) ? null
				: agent.getOrgPositionID());
		result.put("repliedEnquiry.replier.orgPositionName", (agent == null) ? null
				: agent.getOrgPositionName());

		result.put("processTemplateName", item.getProcessTemplateName());
		result.put("processInstanceName", item.getProcessInstanceName());

		// Null stands for an item that is not touched by the current update, as passed for the
		// unchanged section.
		result.put("updateType", (updateType == null) ? "unchanged" : updateType.toString()); // Default
																								// is
																								// unchanged
		result.put("individualTitle", item.getIndividualTitle());
		result.put("individualPriority", item.getIndividualPriority());
		result.put("individualDueDate", item.getIndividualDueDate());
		result.put("individualEscalationDate", item.getIndividualEscalationDate());
		result.put("individualEscalationHandlingProcedureID",
				item.getIndividualEscalationHandlingProcedureID());

		return result;
	}

	/**
	 * @param update
	 *            The update that is currently processed
	 * @param oldSize
	 *            The number of items within the worklist before applying the update
	 * @param added
	 *            The number of items added to this worklist
	 * @param changed
	 *            The number of items changed in this worklist
	 * @param removed
	 *            The number of items removed from this worklist
	 * @param unchanged
	 *            The number of items unchanged in this worklist
	 * @return The relevant values of the given worklist. The initialisingDate and the updateCount are
	 *         always available
	 */
	protected Map<String, Serializable> getWorklistValues(WorklistUpdate update,
			final long oldSize, final long added, final long changed, final long removed, final long unchanged) {
		final Map<String, Serializable> result = new HashMap<String, Serializable>();

		result.put("clusterName", this.registry.getClusterName());
		result.put("serviceInstanceName", this.registry.getInstanceName());

		result.put("id", this.getID().toString());
		// "revision" and "revision.updateCount" are the same value, so either name can be used in
		// a pattern.
		result.put("revision", this.getRevision().getUpdateCount());
		result.put("revision.updateCount", this.getRevision().getUpdateCount());
		result.put("revision.initialisingDate", this.getRevision().getInitialisationDate());

		result.put("agentID", this.getAgent().getAgentID());
		result.put("agentUserName", this.getAgent().getAgentUserName());
		result.put("orgPositionID", this.getAgent().getOrgPositionID());
		result.put("orgPositionName", this.getAgent().getOrgPositionName());
		result.put("currentTime", this.getDateString(new Date()));

		result.put("oldItemCount", oldSize);
		// This is the item count after the update, while oldItemCount is the count before it. Both
		// include TLP items, which the per-type counts exclude.
		result.put("itemCount", Long.valueOf(this.getWorklistItems().size()));

		// "sourceRevision" and "sourceRevision.updateCount" are likewise the same value.
		result.put("sourceRevision", update.getSourceRevision().getUpdateCount());
		result.put("sourceRevision.updateCount", update.getSourceRevision().getUpdateCount());
		result.put("sourceRevision.initialisingDate", update.getSourceRevision().getInitialisationDate());
		result.put("targetRevision", update.getTargetRevision());
		// This counts every item update, including skipped TLP items and dropped removals, so it
		// can exceed itemsAdded + itemsChanged + itemsRemoved. For example, 3 updates of which one
		// is a TLP item give itemsUpdated 3 but a sum of 2.
		result.put("itemsUpdated", Long.valueOf(update.getAll().size()));
		result.put("itemsAdded", added);
		result.put("itemsChanged", changed);
		result.put("itemsRemoved", removed);
		result.put("itemsUnchanged", unchanged);

		return result;
	}

	/**
	 * Gets the date as a String.
	 * 
	 * @param date
	 *            The date to be printed. If it is greater than zero, it is assumed to be fully
	 *            initialised. Otherwise, a default string is returned.
	 * 
	 * @return A String representation of the date or the default.
	 */
	private String getDateString(long date) {
		// Zero or negative values mean the date is not set and are never passed to the date
		// formatter.
		if (date <= 0) {
			return "<not set>";
		}
		return this.getDateString(new Date(date));
	}

	/**
	 * Gets the date as a String.
	 * 
	 * @param date
	 *            The date to be printed.
	 * 
	 * @return A String representation of the date.
	 */
	private String getDateString(Date date) {
		return this.dateFormatter.format(date);
	}

	/**
	 * This method calls the superclass's equals(Object).
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is decided entirely by the superclass. Fields added here, such as the mail
		// texts or locale, play no part.
		return super.equals(obj);
	}

	/**
	 * This method calls the superclass's hashCode().
	 */
	@Override
	public int hashCode() {
		// This is kept consistent with equals by delegating to the superclass as well.
		return super.hashCode();
	}

	/**
	 * @throws NotSerializableException
	 *             always. This class is not serializable!
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Serialising always fails with NotSerializableException, and because getClass() is used
		// the message names the concrete subclass.
		throw new NotSerializableException(this.getClass().getName());
	}

}
