/*
 * Narrows a mail event source to the messages that pass a set of configured filters. Regular
 * expressions are matched against subject, recipients, senders and body, and tri-state checks are
 * applied to the standard mail flags. setConfiguration stores the raw filter strings and flag
 * values and compiles the patterns only on the completing call, before handing on to the parent.
 * createMailEvent asks filtersApply, with all filters required, whether the message qualifies, and
 * lets the parent build the event only in that case; otherwise it returns null. The two-argument
 * filtersApply reads the shared fields, and the long form takes every filter as a parameter.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.events.sources.FilteredMailSource;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.configuration2.Configuration;

/**
 * A mail event source that only creates events for messages matching the configured
 * filters.
 */
public class FilteredMailEventSource extends MailEventSource implements FilteredMailSource
{
    /**
     * Raw filter texts as read from configuration; they are kept so that the patterns below can be
     * rebuilt from them, and subclasses may replace them first.
     */
    protected String filterSubject;
    protected String filterTo;
    protected String filterFrom;
    protected String filterBody;

    /**
     * Compiled forms of the filter texts; a null pattern means that filter is not checked at all.
     */
    protected Pattern patternSubject;
    protected Pattern patternTo;
    protected Pattern patternFrom;
    protected Pattern patternBody;

    /**
     * Tri-state flag filters: null ignores the flag, true requires it to be set, false requires it
     * to be unset.
     */
    protected Boolean filterFlagAnswered;
    protected Boolean filterFlagDeleted;
    protected Boolean filterFlagDraft;
    protected Boolean filterFlagFlagged;
    protected Boolean filterFlagRecent;
    protected Boolean filterFlagSeen;
    protected Boolean filterFlagUser;

    public FilteredMailEventSource(Configuration conf, AbstractEventManager eventManager, Registry registry)
                                                                                                              throws ConfigurationException
    {
        super(conf, eventManager, registry, FilteredMailEventSource.class);
    }

    /**
     * Only keys that are present overwrite a field, so a later call with a partial configuration
     * keeps the earlier values for all keys it does not contain.
     */
    @Override
    protected void setConfiguration(Configuration conf, boolean completed)
    throws ConfigurationException
    {

        // --- filters that require a pattern ---

        if (Boolean.valueOf(conf.containsKey("SubjectFilter")))
            filterSubject = conf.getString("SubjectFilter");

        if (Boolean.valueOf(conf.containsKey("ToFilter")))
            filterTo = conf.getString("ToFilter");

        if (Boolean.valueOf(conf.containsKey("FromFilter")))
            filterFrom = conf.getString("FromFilter");

        if (Boolean.valueOf(conf.containsKey("BodyFilter")))
            filterBody = conf.getString("BodyFilter");

        // Patterns are built only on the completing call, so repeated partial calls cost no regex
        // compilation and a subclass can change the filter strings before they are compiled.
        if (completed)
        {
            patternSubject = createPattern(filterSubject);
            patternTo = createPattern(filterTo);
            patternFrom = createPattern(filterFrom);
            patternBody = createPattern(filterBody);
        }

        // --- filters for specific flags --- boolean values

        if (Boolean.valueOf(conf.containsKey("FlagAnsweredFilter")))
            filterFlagAnswered =
                               conf.getBoolean("FlagAnsweredFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagDeletedFilter")))
            filterFlagDeleted =
                              conf.getBoolean("FlagDeletedFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagDraftFilter")))
            filterFlagDraft = conf.getBoolean("FlagDraftFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagFlaggedFilter")))
            filterFlagFlagged =
                              conf.getBoolean("FlagFlaggedFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagRecentFilter")))
            filterFlagRecent =
                             conf.getBoolean("FlagRecentFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagSeenFilter")))
            filterFlagSeen = conf.getBoolean("FlagSeenFilter", null);

        if (Boolean.valueOf(conf.containsKey("FlagUserFilter")))
            filterFlagUser = conf.getBoolean("FlagUserFilter", null);

        // The parent runs after the filter fields are set, so its own completion step already
        // finds them in place.
        super.setConfiguration(conf, completed);
    }

    /**
     * Creates a mail event for the given message if it matches all configured filters.
     *
     * @param message The mail message.
     *
     * @return {@link MailEvent} or <code>null</code> if the filters do not match.
     *
     * @throws MessagingException in case of an exception with mail properties.
     * @throws IOException        in case of an unexpected condition when retrieving the
     *                            message content.
     */
    @Override
    protected MailEvent createMailEvent(Message message)
    throws MessagingException, IOException
    {
        // Stays null when the filters reject the message, which tells the caller to produce no
        // event for it.
        MailEvent ret = null;

        // filters are defined --- only create event if they match
        if (filtersApply(message, true))
        {
            // The parent builds the event only after every configured filter has matched.
            ret = super.createMailEvent(message);
            String msg = "Filters match message %s of mail event '%s/%s/%s/%s'.";
            logger.finest(String.format(msg, MailTools.toString(message, logger), ret.getEventType(), ret.getSourceType(), ret.getSourceID(), ret.getID()));
        }
        else
        {
            // A rejected message is only logged at finest level and yields no event.
            String msg = "Filters do not match message %s. Ignoring message.";
            logger.finest(String.format(msg, MailTools.toString(message, logger)));
        }
        return ret;
    }

    /**
     * Applies the current field values; with all set to true every configured filter has to pass.
     */
    protected boolean filtersApply(Message message, boolean all)
    throws MessagingException, IOException
    {
        return filtersApply(message, patternSubject, patternTo, patternFrom, patternBody, filterFlagAnswered, filterFlagDeleted, filterFlagDraft, filterFlagFlagged, filterFlagRecent, filterFlagSeen, filterFlagUser, all);
    }

    /**
     * Every filter is evaluated first, and the results are then combined according to all. A null
     * filter parameter means that check is skipped, and the per-filter results start as false.
     */
    protected boolean filtersApply(Message message
                                 , Pattern subjectFilter, Pattern toFilter, Pattern fromFilter, Pattern bodyFilter
                                 , Boolean answeredFlag, Boolean deletedFlag, Boolean draftFlag
                                 , Boolean flaggedFlag, Boolean recentFlag, Boolean seenFlag
                                 , Boolean userFlag
                                 , boolean all)
    throws MessagingException, IOException
    {
        // whether each filter applies
        boolean subjectApplies = false;
        boolean toApplies = false;
        boolean fromApplies = false;
        boolean bodyApplies = false;
        boolean answeredFlagApplies = false;
        boolean deletedFlagApplies = false;
        boolean draftFlagApplies = false;
        boolean flaggedFlagApplies = false;
        boolean recentFlagApplies = false;
        boolean seenFlagApplies = false;
        boolean userFlagApplies = false;

        // does subject filter apply?
        if (subjectFilter != null)
        {
            // matches() requires the whole subject to match, so the pattern Invoice fails on the
            // subject "Invoice 42" unless it is written as Invoice.*; a message without a subject
            // fails the filter.
            String subject = message.getSubject();
            if (subject != null)
                subjectApplies = subjectFilter.matcher(subject).matches();
        }
        // does any of the message recipients apply?
        if (toFilter != null)
        {
            // One matching address among all the recipients is enough, and the loop stops at the
            // first hit.
            String[] recipients = MailTools.toString(message.getAllRecipients(), logger);
            for (String address : recipients)
            {
                toApplies = toFilter.matcher(address).matches();
                if (toApplies)
                    // stop at the first matching address
                    break;
            }
        }
        // does any of the message senders apply?
        if (fromFilter != null)
        {
            // Same as the recipient check: any one sender address that matches the pattern passes
            // the filter.
            String[] senders = MailTools.toString(message.getFrom(), logger);
            for (String address : senders)
            {
                fromApplies = fromFilter.matcher(address).matches();
                if (fromApplies)
                    // stop at the first matching address
                    break;
            }
        }
        // does body filter apply?
        if (bodyFilter != null)
        {
            // The body text must match the pattern as a whole; if no string content is returned,
            // the body filter fails.
            String body = MailTools.getStringContentOfMessage(message, logger);
            if (body != null)
                bodyApplies = bodyFilter.matcher(body).matches();
        }
        // does answered flag apply?
        if (answeredFlag != null)
        {
            // The flag check passes when the message's flag state equals the configured Boolean,
            // so answeredFlag false accepts only unanswered messages.
            boolean messageIsAnswered = message.isSet(Flags.Flag.ANSWERED);
            answeredFlagApplies = (messageIsAnswered == answeredFlag.booleanValue());
        }
        // does deleted flag apply?
        if (deletedFlag != null)
        {
            boolean messageIsDeleted = message.isSet(Flags.Flag.DELETED);
            deletedFlagApplies = (messageIsDeleted == deletedFlag.booleanValue());
        }
        // does draft flag apply?
        if (draftFlag != null)
        {
            boolean messageIsDraft = message.isSet(Flags.Flag.DRAFT);
            draftFlagApplies = (messageIsDraft == draftFlag.booleanValue());
        }
        // does flagged flag apply?
        if (flaggedFlag != null)
        {
            boolean messageIsFlagged = message.isSet(Flags.Flag.FLAGGED);
            flaggedFlagApplies = (messageIsFlagged == flaggedFlag.booleanValue());
        }
        // does recent flag apply?
        if (recentFlag != null)
        {
            boolean messageIsRecent = message.isSet(Flags.Flag.RECENT);
            recentFlagApplies = (messageIsRecent == recentFlag.booleanValue());
        }
        // does seen flag apply?
        if (seenFlag != null)
        {
            boolean messageIsSeen = message.isSet(Flags.Flag.SEEN);
            seenFlagApplies = (messageIsSeen == seenFlag.booleanValue());
        }
        // does user flag apply?
        if (userFlag != null)
        {
            boolean messageIsUser = message.isSet(Flags.Flag.USER);
            userFlagApplies = (messageIsUser == userFlag.booleanValue());
        }

        boolean ret = false;
        // With all set to true, each term is true for an unset filter and otherwise equals that
        // filter's result. Example: with only the subject pattern set and seenFlag false, a
        // message whose subject matches but whose SEEN flag is set gives true && false, so the
        // result is false.
        if (all)
        {
            // check that all applied filters match (logical AND)
            ret = (!(subjectFilter != null) || (subjectFilter != null && subjectApplies))
                  && (!(toFilter != null) || (toFilter != null && toApplies))
                  && (!(fromFilter != null) || (fromFilter != null && fromApplies))
                  && (!(bodyFilter != null) || (bodyFilter != null && bodyApplies))
                  && (!(answeredFlag != null) || (answeredFlag != null && answeredFlagApplies))
                  && (!(deletedFlag != null) || (deletedFlag != null && deletedFlagApplies))
                  && (!(draftFlag != null) || (draftFlag != null && draftFlagApplies))
                  && (!(flaggedFlag != null) || (flaggedFlag != null && flaggedFlagApplies))
                  && (!(recentFlag != null) || (recentFlag != null && recentFlagApplies))
                  && (!(seenFlag != null) || (seenFlag != null && seenFlagApplies))
                  && (!(userFlag != null) || (userFlag != null && userFlagApplies));
        }
        else
            // check whether any of the applied filters matches (logical OR)
            ret = (!(subjectFilter != null) || subjectApplies)
                  || (!(toFilter != null) || toApplies)
                  || (!(fromFilter != null) || fromApplies)
                  || (!(bodyFilter != null) || bodyApplies)
                  || (!(answeredFlag != null) || answeredFlagApplies)
                  || (!(deletedFlag != null) || deletedFlagApplies)
                  || (!(draftFlag != null) || draftFlagApplies)
                  || (!(flaggedFlag != null) || flaggedFlagApplies)
                  || (!(recentFlag != null) || recentFlagApplies)
                  || (!(seenFlag != null) || seenFlagApplies)
                  || (!(userFlag != null) || userFlagApplies);
        // In this class only the all=true form is called, through createMailEvent.
        return ret;
    }
}
