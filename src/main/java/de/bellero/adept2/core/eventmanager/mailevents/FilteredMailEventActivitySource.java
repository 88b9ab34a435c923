/*
 * Lets an activity override the settings of a filtered mail event source. setConfiguration first
 * has the parent chain read the source-level values with completion withheld. On the completing
 * call it then overwrites each setting the activity configuration supplies, resolves the string
 * settings against the session's input data context through replaceValueParams, compiles the
 * filter patterns from the resolved strings and finally runs verifyConfigurationValues. The
 * SimpleSessionContext stored under the key "SimpleSessionContext" is where both the activity
 * configuration and the data context come from, so it must be present before the completing call.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.events.sources.ActivityEventSource;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import org.apache.commons.configuration2.Configuration;

/**
 * Mail event source whose filters and connection settings can be replaced per activity instance on
 * top of the source-level configuration.
 */
public class FilteredMailEventActivitySource extends FilteredMailEventSource implements ActivityEventSource<MailEvent>
{
    public FilteredMailEventActivitySource(Configuration conf, AbstractEventManager eventManager, Registry registry)
                                                                                                                    throws ConfigurationException
    {
        super(conf, eventManager, registry);
    }

    /**
     * Widened to public from the parent's protected declaration, which Java allows for overrides,
     * so callers outside the package can hand over the completed configuration.
     */
    @Override
    public void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException
    {
        // The check runs before any field is touched, so a completing call without a usable
        // context fails and leaves the state unchanged; a key that holds an object of another type
        // is rejected the same way as a missing key.
        if (completed && (!conf.containsKey("SimpleSessionContext")
                          || !(conf.get(Object.class, "SimpleSessionContext", null) instanceof SimpleSessionContext)))
        {
            String msg = "The configuration for activity event source '%s/%s/%s' cannot be set since it "
                         + "does not provide the required simple session context.";
            msg = String.format(msg, eventType, getType(), getID());
            throw new ConfigurationException(msg);
        }
        // Passing false makes the parent chain read raw values without compiling patterns, because
        // the patterns must only be built after the activity overrides and parameter replacement
        // below.
        super.setConfiguration(conf, false);

        if (completed)
        {
            // The typed lookup cannot meet a wrong type here, because a completing call only gets
            // this far after the instanceof check above has passed.
            SimpleSessionContext sessionContext =
                                                conf.get(
                                                                                SimpleSessionContext.class,
                                                                                "SimpleSessionContext");
            ActivityConfiguration actConf = sessionContext.getActivityInstance()
                                                          .getConfiguration();
            InputDataContext dataContext = sessionContext.getDataContext();

            // Each override applies only when the activity supplies a non-null value; otherwise
            // the source-level value read above stays. For example, an activity PollTime of 30
            // replaces the source's poll time, while an absent Port keeps the source port.
            if (actConf.getInteger("PollTime") != null)
                pollTime = actConf.getInteger("PollTime");

            if (actConf.getBoolean("KeepConnection") != null)
                keepConnection = actConf.getBoolean("KeepConnection");

            if (actConf.getString("Protocol") != null)
                protocol = actConf.getString("Protocol");

            if (actConf.getString("Host") != null)
                host = actConf.getString("Host");

            if (actConf.getInteger("Port") != null)
                port = actConf.getInteger("Port").intValue();

            if (actConf.getInteger("Timeout") != null)
                timeout = actConf.getInteger("Timeout");

            if (actConf.getString("UserName") != null)
                userName = actConf.getString("UserName");

            if (actConf.getString("Password") != null)
                password = actConf.getString("Password");

            if (actConf.getString("Folder") != null)
                folderName = actConf.getString("Folder");

            if (actConf.getString("SubjectFilter") != null)
                filterSubject = actConf.getString("SubjectFilter");

            if (actConf.getString("ToFilter") != null)
                filterTo = actConf.getString("ToFilter");

            if (actConf.getString("FromFilter") != null)
                filterFrom = actConf.getString("FromFilter");

            if (actConf.getString("BodyFilter") != null)
                filterBody = actConf.getString("BodyFilter");

            // Replacement runs after all overrides, so source-level and activity-level strings
            // alike are resolved against the same data context.
            protocol = replaceValueParams(protocol, dataContext);
            userName = replaceValueParams(userName, dataContext);
            password = replaceValueParams(password, dataContext);
            folderName = replaceValueParams(folderName, dataContext);
            filterSubject = replaceValueParams(filterSubject, dataContext);
            filterTo = replaceValueParams(filterTo, dataContext);
            filterFrom = replaceValueParams(filterFrom, dataContext);
            filterBody = replaceValueParams(filterBody, dataContext);

            // Compiled from the resolved strings; compiling before replaceValueParams would build
            // the patterns from the strings as they were before resolution.
            patternSubject = createPattern(filterSubject);
            patternTo = createPattern(filterTo);
            patternFrom = createPattern(filterFrom);
            patternBody = createPattern(filterBody);

            // Flag filters are tri-state Booleans, and only a non-null activity value replaces the
            // source-level one, so an activity cannot reset a configured flag filter back to null.
            if (actConf.getBoolean("FlagAnsweredFilter") != null)
                filterFlagAnswered = actConf.getBoolean("FlagAnsweredFilter");

            if (actConf.getBoolean("FlagDeletedFilter") != null)
                filterFlagDeleted = actConf.getBoolean("FlagDeletedFilter");

            if (actConf.getBoolean("FlagDraftFilter") != null)
                filterFlagDraft = actConf.getBoolean("FlagDraftFilter");

            if (actConf.getBoolean("FlagFlaggedFilter") != null)
                filterFlagFlagged = actConf.getBoolean("FlagFlaggedFilter");

            if (actConf.getBoolean("FlagRecentFilter") != null)
                filterFlagRecent = actConf.getBoolean("FlagRecentFilter");

            if (actConf.getBoolean("FlagSeenFilter") != null)
                filterFlagSeen = actConf.getBoolean("FlagSeenFilter");

            if (actConf.getBoolean("FlagUserFilter") != null)
                filterFlagUser = actConf.getBoolean("FlagUserFilter");

            // Runs last, so it sees the final values after all overrides, replacements and pattern
            // compilation.
            verifyConfigurationValues();
        }
    }
}
