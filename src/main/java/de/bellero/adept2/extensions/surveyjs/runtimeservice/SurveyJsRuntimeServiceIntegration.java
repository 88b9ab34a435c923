package de.bellero.adept2.extensions.surveyjs.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.common.AbstractFileHandler;
import de.bellero.adept2.extensions.surveyjs.common.SurveyAdapter;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Facilitates the set-up for running SurveyJS processes in the belleRo® BPM Suite. This class is not needed
 * to run SurveyJS application components, however, it makes it much easier to do so.
 */
public class SurveyJsRuntimeServiceIntegration {

    /** The logger for this class. */
    protected final Logger logger;

    /**
     * The logger must not be null. It is also handed to every SurveyJsActData that
     * createActivityData builds.
     */
    public SurveyJsRuntimeServiceIntegration(java.util.logging.Logger logger) {
        this.logger = ArgChecks.notNull(logger, "logger");
    }

    /**
     * Load the definition of this survey and load all current values and files from maybe existing savepoint.
     * @param session Session used to retrieve the application state of a savepoint.
     * @param ssc Simple session context to be used.
     * @param rre Remote runtime environment for retrieving application states, should correspond to the session token.
     *        It is used to retrieve former values from a savepoint.
     * @param agent Agent for this activity instance. The survey may be adapted using values of the actor.
     * @param locale Sets the locale for date formats, may be {@code null} for agent.getLocale().
     * @param fileHandler how uploaded files are saved, may be {@code null}.
     * @return the context with different data from the input/dataelements and files.
     */
    public SurveyJsContext getSurveyDefinition(SessionToken session, SimpleSessionContext ssc,
        RemoteRuntimeEnvironment rre, RichAgent agent, Locale locale, AbstractFileHandler fileHandler) {
        // The survey is loaded from the activity configuration. This same object is later passed
        // to SurveyAdapter and stored as the adapted survey.
        JSONObject survey = SurveyJsTools.loadSurvey(ssc.getActivityInstance().getConfiguration());
        SurveyJsActData actData = createActivityData(ssc, survey, fileHandler, agent, locale);

        // if requested, adapt the current survey definition to its user
        SurveyAdapter.adaptSurvey(actData, survey);
        // The object passed to adaptSurvey is the one stored here. Whatever adaptSurvey did to it
        // is what getSurvey returns later.
        actData.setAdaptedSurvey(survey);

        // initialize the current values with the savepoint if present
        JSONObject savepointData = null;
        String savepoint = ssc.getSavepoint(); // may be null

        // Without a savepoint, savepointData stays null and loadSurveyData starts from the values
        // of the activity instance.
        if (null != savepoint) {
            try {
                byte[] state = rre.getApplicationState(session, ssc.getSessionID(), savepoint);
                savepointData = JsonUdtValue.fromByteArray(state);
            } catch (UnknownSessionException use) {
                String msg = "Cannot retrieve application state for savepoint '%s' using session ID '%s'. "
                    + "This is a serious problem since the session is provided from the same context as the savepiont. "
                    + "Resuming with no previous values.";
                // The supplier delays formatting until a WARNING record is actually logged.
                // savepoint is effectively final, so the lambda can capture it.
                logger.warning(() -> String.format(msg, savepoint, ssc.getSessionID()));
            }
        }

        // Activity data, including the adapted survey, must exist before current values are loaded
        // into it.
        JSONObject surveyData = loadSurveyData(actData, savepointData);
        // The returned context closes actData when it is closed, so callers should close it, e.g.
        // with try-with-resources.
        return new SurveyJsContext(surveyData, actData);
    }

    /**
     * Create an activity data instance for this survey. It contains all information from the activity instance.
     * @param ssc for the current activity instance.
     * @param survey the loaded survey definition.
     * @param fileHandler how uploaded files are saved, may be {@code null}.
     * @param agent for this activity instance.
     * @param locale sets the locale for date formats, may be {@code null} for agent.getLocale().
     * @return its activity data.
     */
    protected SurveyJsActData createActivityData(SimpleSessionContext ssc, JSONObject survey,
        AbstractFileHandler fileHandler, RichAgent agent, Locale locale) {
        // With a null locale the agent's locale is used, so agent must not be null in that case.
        if (null == locale) {
            locale = agent.getLocale();
        }
        Map<String, SimpleDateFormat> datePatterns = SurveyJsTools.createDateFormats(locale);
        return new SurveyJsActData(ssc.getActivityInstance(), ssc.getDataContext(), datePatterns, survey, fileHandler,
            logger, ssc.getEBPInstanceReference(), agent, ssc.isResumed(), ssc.getSavepoint(), ssc.isViewOnly());
    }

    /**
     * Loads the values and files from the current activity into actData and returns the SurveyJS data object.
     * @param actData the environment containing all relevant context data.
     * @param savepointData if the activity was cancelled before the latest data should be used instead of the default.
     * @return the SurveyJS data value.
     */
    protected JSONObject loadSurveyData(SurveyJsActData actData, JSONObject savepointData) {
        // This is a hook for subclasses. The default fills actData and returns the data object it
        // builds, preferring savepointData when it is not null.
        return actData.initCurrentValues(savepointData);
    }

    /**
     * Check the survey data in the context against definitions in the survey JS. This method should always be called
     * before storing survey data.
     * @param sjc Context with all information about this process. The survey data is used retrieve its values.
     * @return updated data object.
     */
    public JSONObject checkValues(SurveyJsContext sjc) {
        // Call this before storeValues. It returns the data object as updated by the parameter
        // check.
        return sjc.getActivityData().checkParameters(sjc.getSurveyData());
    }

    /**
     * Save all file and values from the survey data to the corresponding parameters.
     * @param sjc Context with all information about this process. The survey data is used to retrieve all values.
     * @return updated data object.
     */
    public JSONObject storeValues(SurveyJsContext sjc) {
        // This writes files and values to the activity parameters and returns the data object as
        // updated by the write.
        return sjc.getActivityData().writeParameters(sjc.getSurveyData());
    }

    /**
     * Contains all current information about the current activity instance.
     */
    public static class SurveyJsContext implements Closeable {

        private final JSONObject surveyData;
        private final SurveyJsActData actData;
        protected final Cleanup<RuntimeException> cleanup;

        /**
         * Create a new context which will close the act data when this object is closed.
         * @param surveyData for this instance.
         * @param actData for its current data tree.
         */
        public SurveyJsContext(JSONObject surveyData, SurveyJsActData actData) {
            this.surveyData = surveyData;
            this.actData = actData;
            // actData is registered as a cleanup task under this name, so close() runs it through
            // cleanup.clean().
            cleanup = Cleanup.register(this).addTask("SurveyJsContextActDataClosing", actData);
        }

        /**
         * Returns the parsed and adapted survey definition - do not change or store this value.
         * @return the survey definition.
         */
        public JSONObject getSurvey() {
            return actData.getSurvey();
        }

        /**
         * Returns this surveys data objects.
         * @return the survey data object.
         */
        public JSONObject getSurveyData() {
            return surveyData;
        }

        /**
         * Exposes the activity data for extended data management, e.g. setting errors.
         * @return the current activity data.
         */
        public SurveyJsActData getActivityData() {
            return actData;
        }

        /**
         * Help method for uploading or custom file management, maybe {@code null}.
         * @return the current file handler, may be {@code null}.
         */
        public AbstractFileHandler getFileHandler() {
            return actData.getFileHandler();
        }

        @Override
        public void close() {
            // Closing the context runs the registered tasks, which includes closing actData.
            cleanup.clean();
        }

    }
}
