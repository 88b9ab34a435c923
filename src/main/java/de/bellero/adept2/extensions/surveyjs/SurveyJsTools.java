package de.bellero.adept2.extensions.surveyjs;

import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjuster;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for parsing and updating SurveyJS surveys.
 */
public class SurveyJsTools {

     // ------------------------------
    //  ----- Questions & Params -----
   // ------------------------------

    /**
     * Provide the given question names and the hierarchy path as a JSON array for the parameter config.
     *
     * @param parents the path names of the parents of this question, including all sub panels or groups.
     * @param qNamesSimple  the simple names of the question (ignoring any rows in matrix widgets)
     * @return the JSON representation of a parameter's question path
     */
    public static String getQuestionPathJson(List<String> parents, String... qNamesSimple) {
        ArgChecks.notNull(parents, "parents");

        JSONArray arr = new JSONArray();

        for (String pathElem : parents) {
            arr.put(new JSONObject().put("name", pathElem));
        }

        for (String qNameSimple : qNamesSimple) {
            arr.put(new JSONObject().put("name", qNameSimple));
        }

        // Indent 0 gives compact JSON such as [{"name":"p1"},{"name":"q"}] for parents ["p1"] and
        // question "q". getParamFor compares this text with the configured "QuestionPath" by
        // string equality, so the formatting must not change.
        return arr.toString(0);
    }

    /**
     * Interpret the given string either as a JSON array (new) or a plain question name (old) for
     * the parameter config.
     *
     * @param questionPath the question path or the name of the question
     * @return the names of the elements in the question path
     */
    public static List<String> parseQuestionPathJson(String questionPath) {
        List<String> ret = null;

        JSONArray arr = null;
        try {
            // Plain question names are not JSON arrays and fail to parse here. That failure
            // selects the single-name branch below.
            arr = new JSONArray(questionPath);
        } catch (JSONException e) {
            // empty on purpose
        }

        if (null != arr) {
            ret = new ArrayList<>(arr.length());

            for (Object o : arr) {
                // Every array element must be an object with a "name" string, otherwise the cast
                // or getString throws.
                ret.add(((JSONObject) o).getString("name"));
            }
        } else {
            // A plain name becomes a one-element, immutable list.
            ret = Collections.singletonList(questionPath);
        }

        return ret;
    }

    /**
     * Compute the complete path as used during runtime for a question.
     * <p>
     * The sizes of the parameters <code>pathNames</code> and <code>indexes</code> are related:<br/>
     * The size of <code>pathNames</code> must be by one larger than the size of <code>indexes</code>.<br/>
     * The reason for this is that in most cases the indices are needed for parent elements to find a
     * question during in a specific entry of the data structure at runtime. The question's index itself
     * is never required.
     * </p>
     * <p>
     * The elements in <code>pathNames</code> may never be <code>null</code>.<br/>
     * The elements in <code>indexes</code> may be <code>null</code> to address all occurrences of the
     * parent element.
     * </p>
     *
     * @param pathNames the names of all elements in the path to the question (the elements must not be <code>null</code> / empty)
     * @param indexes the indexes of the parents of the question (the elements may be <code>null</code>)
     * @return the path to the question specified by <code>pathNames</code> and <code>indexes</code>
     */
    public static String getRuntimePath(List<String> pathNames, List<Integer> indexes) {
        ArgChecks.notEmpty(pathNames, "pathNames");
        // For n path names exactly n - 1 indexes are required; the last name is the question
        // itself and never gets an index.
        ArgChecks.size(indexes, pathNames.size() - 1, "indexes");

        int i = 0;
        StringBuilder ret = new StringBuilder();
        for (; indexes.size() > i; i++) {
            ret.append(pathNames.get(i));
            Integer index = indexes.get(i);
            if (null != index) {
                ret.append('[').append(index).append(']');
            }
            ret.append('.');
        }
        // After the loop i equals indexes.size(), which is the last name's position. Example:
        // names [panel, matrix, q] and indexes [2, null] give "panel[2].matrix.q"; a null index
        // addresses every entry of that parent.
        ret.append(pathNames.get(i));

        return ret.toString();
    }

    /**
     * Compute the complete path as used during runtime for a question which is specified by a
     * collection of lists of indexes.
     *
     * @param pathNames the names of all elements in the path to the question
     * @param indexes a collection of all indexes of the parents of the question
     * @return a comma-separated list of paths to the question
     */
    public static String getRuntimePaths(List<String> pathNames, Collection<List<Integer>> indexes) {
        ArgChecks.notEmpty(indexes, "indexes");

        StringBuilder ret = new StringBuilder();
        for (List<Integer> list : indexes) {
            ret.append(getRuntimePath(pathNames, list));
            ret.append(", ");
        }
        // indexes is checked to be non-empty, so at least one ", " was appended and removing the
        // last two characters is always in range. Example: [[0], [1]] for [dyn, q] gives
        // "dyn[0].q, dyn[1].q".
        ret.delete(ret.length() - 2, ret.length());

        return ret.toString();
    }

    /**
     * Get a parameter by name, ignoring the names current question path. Null is returned, when no parameter for the given question is found.
     * <p>
     * When no parameters saves a question name in the configuration, the parameter name is used instead.
     *
     * @param names the full, nested question path
     * @param qNameSimple the simple name of the question to get the parameter for
     * @param at the access type to query
     * @param activity the activity to searc
     * @return the parameter that maps to the given activity, null, if none is found
     */
    public static Parameter getParamFor(List<String> names, String qNameSimple, ActivityConstants.AccessType at, AbstractActivity activity) {
        // The supplier is evaluated lazily, so the activity's parameters are only fetched when the
        // lookup runs.
        return SurveyJsTools.<Parameter>getParamFor(SurveyJsTools.getQuestionPathJson(names, qNameSimple), null, () -> Collections.unmodifiableSet(activity.getParameters(at)));
    }

    /**
     * Get a parameter by given the names for parents and question, ignoring the names current question path. Null is returned, when no parameter for the given question is found.
     * <p>
     * When no parameters saves a question name in the configuration, the parameter name is used instead.
     *
     * @param names the full, nested question path
     * @param qNameSimple the simple name of the question to get the parameter for
     * @param params the params to search
     * @return the parameter that maps to the given activity, null, if none is found
     */
    public static <T extends Parameter> T getParamFor(List<String> names, String qNameSimple, Collection<T> params) {
        return SurveyJsTools.getParamFor(SurveyJsTools.getQuestionPathJson(names, qNameSimple), null, () -> params);
    }

    /**
     * Get a parameter by name, ignoring the current question path. Null is returned, when no parameter for the given question is found.
     *
     * @param qName the full name of the question including its path
     * @param cache a cache for the parameters, allowed to be null
     * @param getParams method to access the parameters
     * @return the parameter that maps to the given activity, null, if none is found
     */
    public static <T extends Parameter> T getParamFor(String qName, Map<String, T> cache, Supplier<Collection<T>> getParams) {
        // A cached null cannot be told apart from a missing entry, so a question without a
        // parameter is looked up again on every call; the supplier is only called when the cache
        // has no non-null entry.
        T ret = null != cache ? cache.get(qName) : null;

        if (null == ret) {
            T namedParam = null;
            boolean oldParam = true;
            Collection<T> params = getParams.get();
            for (T p : params) {
                Configuration conf = p.getConfiguration();
                String confValue = conf.getString("QuestionPath"); // configured question name
                // This stays true only while every parameter seen so far has no "QuestionPath"
                // entry.
                oldParam &= null == confValue;
                // The configured path is compared as an exact string, so it must have the same
                // compact form that getQuestionPathJson produces.
                if (null != confValue && confValue.equals(qName)) {
                    ret = p;
                    break;
                }
                confValue = conf.getString("Question"); // deprecated, configured question name
                if (null != confValue && confValue.equals(qName)) {
                    ret = p;
                    break;
                }
                // For the case there is no name configured or it is listed in conf,
                // but the param is not there anymore.
                if (p.getName().equals(qName)) {
                    namedParam = p;
                }
            }
            // The name fallback applies only when none of the parameters examined carried a
            // "QuestionPath" entry. As soon as one parameter has such an entry, a parameter is
            // matched by its configured path or deprecated "Question" value, not by its name.
            if (oldParam) {
                ret = namedParam;
            }

            if (null != cache) {
                cache.put(qName, ret);
            }
        }

        return ret;
    }

     // -----------------------------------
    //  ----- Load and set definition -----
   // -----------------------------------

    /**
     * Load a {@link JSONObject} from an activity configuration.
     * Any issue during loading or parsing the definition or a missing definition throws an
     * {@link ApplicationFailedException}.
     *
     * @param conf the configuration holding the survey definition
     * @return the parsed SurveyJS definition
     */
    public static JSONObject loadSurvey(ActivityConfiguration conf) {
        JSONObject ret = SurveyJsTools.loadSurveyOrNull(conf);
        if (null != ret) {
            return ret;
        }

        // This exception is thrown without a cause; hasSurveyQuestionOfType relies on that to tell
        // a missing definition apart from a broken one.
        throw new ApplicationFailedException("No SurveyJS definition found", "No Survey", 1000L);
    }

    /**
     * Load a {@link JSONObject} from an activity configuration.
     * If there is any invalid definition text, an {@link ApplicationFailedException} is thrown.
     * <p>
     * Return null, when there is no survey in the given configuration
     * </p>
     *
     * @param conf the configuration holding the survey definition
     * @return the parsed SurveyJS definition, may be null
     */
    public static JSONObject loadSurveyOrNull(ActivityConfiguration conf) {
        ArgChecks.notNull(conf, "conf");
        JSONObject survey = null;
        // The inline definition may be stored as plain JSON or as Base64; both are accepted.
        String json = fromBase64Tolerant(conf.getString("Survey Definition"));
        URI surveyUri = conf.getURI("Survey Definition URL");

        try {
            // An inline definition takes precedence; the URL is only read when no inline text is
            // configured.
            if (null != json) {
                survey = new JSONObject(json);
            } else if (null != surveyUri) {
                survey = loadSurveyFromUri(surveyUri);
            }

            return survey;
        } catch (MalformedURLException | IllegalArgumentException e) {
            String msg = "The configured survey URI '%s' is invalid: %s";
            msg = String.format(msg, surveyUri, e.getLocalizedMessage());
            throw new ApplicationFailedException(msg, "Malformed URL", 123002L, e);
        } catch (IOException | JSONException e) {
            String msg = "Unable to parse the configured SurveyJS definition from '%s': %s";
            msg = String.format(msg, surveyUri, e.getLocalizedMessage());
            throw new ApplicationFailedException(msg, "Invalid Survey", 1001L, e);
        }
    }

    /**
     * Load a SurveyJS form definition file from the given URI
     *
     * @param surveyUri the URI of a hosted SurveyJS definition file
     * @return the loaded SurveyJS form definition
     * @throws MalformedURLException
     *             there is a problem with the given URI
     * @throws IOException
     *             if there is a problem reading from the stream of the given
     *             URI
     * @throws JSONException
     *             if the read content is not a well-formed JSON document
     * @throws IllegalArgumentException
     *             if the URI is malformed
     */
    public static JSONObject loadSurveyFromUri(URI surveyUri)
            throws MalformedURLException, IOException, JSONException, IllegalArgumentException {
        return new JSONObject(getStringFromStream(surveyUri.toURL().openStream()));
    }

    public static String getStringFromStream(InputStream stream) throws IOException {
        String ret;
        // Buffering the stream into rereadable content; both the builder and the content are
        // closed by the try block.
        try (RereadableContentBuilder rcb = new RereadableContentBuilder(); RereadableContent rc = rcb.data(stream).build()) {
            try (InputStream is = rc.getInputStream()) {
                ret = StreamTools.readUtf8String(is);
            }
        }
        // Plain JSON is kept as it is; any other text is decoded from Base64.
        return fromBase64Tolerant(ret);
    }

     // -----------------------------------
    //  ----- Base64 conversion -----
   // -----------------------------------

    public static String fromBase64Tolerant(String surveyJson) {
        String ret = surveyJson;

        String lTrimmed = StringTools.ltrim(surveyJson);
        // Only the first non-whitespace character decides: text starting with '{' is left
        // unchanged, anything else is tried as Base64. Null or blank input is returned as is.
        if (StringTools.hasValue(lTrimmed) && ('{' != lTrimmed.charAt(0))) {
            // not starting with JSON start character -> assume base64
            try {
                // The untrimmed input is decoded; if decoding fails, the original text is returned
                // unchanged.
                ret = StreamTools.readUtf8String(StreamTools.fromBase64(surveyJson));
            } catch (IOException e) {
                // keep the input as is
            }
        }

        return ret;
    }

    public static String toBase64Tolerant(String surveyJson) {
        String ret = surveyJson;

        String lTrimmed = StringTools.ltrim(surveyJson);
        // This is the inverse check: only text whose first non-whitespace character is '{' is
        // encoded; anything else, including null, blank or already encoded text, is returned
        // unchanged.
        if (StringTools.hasValue(lTrimmed) && ('{' == lTrimmed.charAt(0))) {
            // starting with JSON start character -> assume plain JSON
            try {
                ret = StreamTools.toBase64(StreamTools.writeUtf8String(surveyJson), true);
            } catch (IOException e) {
                // keep the input as is
            }
        }

        return ret;
    }

     // ----------------------------------
    //  ----- Helpers & Conveniences -----
   // ----------------------------------

    /**
     * Check the given config whether the definition contains a certain question type.
     *
     * @param conf the configuration holding the survey definition
     * @param type the name of the type to check for
     * @return <code>true</code> when the definition contains a question of the specified type.
     * @throws IllegalArgumentException
     *             if thrown while parsing the survey definition
     */
    public static boolean hasSurveyQuestionOfType(ActivityConfiguration conf, String... type)
            throws IllegalArgumentException {
        boolean ret;
        try {
            JSONObject survey = SurveyJsTools.loadSurvey(conf);
            ret = hasSurveyQuestionOfType(survey, type);
        } catch (ApplicationFailedException afe) {
            Throwable cause = afe.getCause();
            // loadSurvey throws without a cause only when no definition is configured, which
            // counts as "no question of that type". Parsing or URL errors carry a cause and are
            // rethrown as IllegalArgumentException.
            if (null != cause) {
                throw new IllegalArgumentException(afe.getMessage(), cause);
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Check whether the given survey definition contains a certain question type.
     *
     * @param survey the survey definition to check
     * @param type the name of the type to check for
     * @return <code>true</code> when the definition contains a question of the specified type.
     */
    public static boolean hasSurveyQuestionOfType(JSONObject survey, String... type) {
        return SurveyJsVisiting.visitSurveyElements(survey, new SurveyJsHierTrackVisitor.QuestionOfTypeExists(type));
    }

     // -----------------------------------
    //  ----- Generate & modify files -----
   // -----------------------------------

    /**
     * Adds the given google api key to the given file string by replacing the
     * <code>%GOOGLE_MAPS_API%</code> placeholder.
     *
     * @param html the file content to process
     * @param apiKey the actual google api key to use
     * @param asRes whether to generate the path to the source file as resource path (used by generated forms) or to host the widget itself.
     * @param debug whether the uncompressed source should be included
     * @return adjusted html
     */
    public static String setGoogleMapsApiScript(String html, String apiKey, boolean asRes, boolean debug) {
        StringBuilder scriptSrc = new StringBuilder("");
        // Without an API key the placeholder is replaced by an empty string, so neither the Maps
        // script nor the widget script is included.
        if (StringTools.hasValue(apiKey)) {
            scriptSrc.append("  <script type=\"text/javascript\">\n");
            scriptSrc.append("    function mapsApiLoaded() {\n");
            scriptSrc.append("      console.info(\"Google Maps API loaded.\")\n");
            scriptSrc.append("    }\n").append("  </script>\n");

            scriptSrc.append("  <script src=\"https://maps.googleapis.com/maps/api/js?key=");
            scriptSrc.append(apiKey).append("&callback=");
            // This callback name must match the function defined in the inline script above.
            scriptSrc.append("mapsApiLoaded");
            scriptSrc.append("&libraries=places\">");
            scriptSrc.append("</script>\n");


            scriptSrc.append("  <script src=\"");
            if (asRes) {
                // As a resource, the file is requested through the user signal query instead of a
                // direct relative path.
                scriptSrc.append("?UserSignal=resource&File=");
            }

            scriptSrc.append("surveyjs-google-maps-widget");
            if (debug) {
                scriptSrc.append(".dbg");
            }
            scriptSrc.append(".js\" type=\"text/javascript\"></script>");
        }

        return html.replace("%GOOGLE_MAPS_API%", scriptSrc.toString());
    }

    /**
     * Set the template version to generate the global JS var in the HTML to the default value for the current.
     *
     * @param html the file content to process
     * @return adjusted html
     */
    public static String setTemplateVersion(String html) {
        return replaceWithGlobalJsVariable(html, "%SV_TEMPLATE_VERSION%", "BelleRoSurveyTemplateVersion", "15.0.0");
    }

    /**
     * Add the given locale to the file string by replacing the <code>%AGENT_LOCALE%</code> placeholder.
     *
     * @param html the file content to process
     * @param locale the actual locale to set
     * @return adjusted html
     */
    public static String setAgentLocale(String html, Locale locale) {
        // Only the first two characters of the locale string are used, for example "de" for de_DE.
        // A locale whose string is shorter than two characters, such as Locale.ROOT, makes
        // substring throw.
        return replaceWithGlobalJsVariable(html, "%AGENT_LOCALE%", "AgentLocale", locale.toString().substring(0, 2));
    }

    /**
     * Replaces the script placeholder tag <code>placeholder</code> in the given document with an actuall script tag
     * that sets the given values in a global variable.
     *
     * @param document the html document with a placeholder script tag
     * @param placeholder the placeholder script tag
     * @param varName the name of the global JS variable to set in the script tag
     * @param value the value to insert into the global variable
     * @return the adjusted document, unchanged if the placeholder was not found
     */
    protected static String replaceWithGlobalJsVariable(String document, String placeholder, String varName, String value) {
        StringBuilder scriptSrc = new StringBuilder("<script type=\"text/javascript\">");
        scriptSrc.append("window.").append(varName);
        scriptSrc.append(" = \"").append(value);
        scriptSrc.append("\"; </script>\n");

        // Every occurrence of the placeholder is replaced.
        return document.replace(placeholder, scriptSrc.toString());
    }

     // -------------------
    //  ----- Helpers -----
   // -------------------

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean isFileUdt(Parameter parameter) {
        ArgChecks.notNull(parameter, "parameter");
        return ProcessConstants.AdeptDataType.USERDEFINED == parameter.getDataType() &&
                ("File".equals(parameter.getUDTName()));
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean isListFileUdt(Parameter parameter) {
        ArgChecks.notNull(parameter, "parameter");
        return ProcessConstants.AdeptDataType.USERDEFINED == parameter.getDataType() &&
                (SystemDataConstants.getUdtNameListUdtOfUdt("File").equals(parameter.getUDTName()));
    }

    /**
     * Is the parameter is or contains recursively to a file.
     *
     * @param parameter the parameter to check for a File UDT
     * @return true, when the parameter may contain a file
     */
    public static boolean containsFile(Parameter parameter) {
        ArgChecks.notNull(parameter, "parameter");
        boolean ret = false;

        String udtName = parameter.getUDTName();
        if (StringTools.hasValue(udtName)) {
            // The innermost type is compared, so a File nested in list UDTs also counts as
            // containing a file.
            ret = "File".equals(SystemDataConstants.getInnerMostType(parameter.getUDTName()).getSecond());
        }

        return ret;
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean isStoreDataAsTextFileQuestion(JSONObject survey, String qName){
        Question q = getQuestionByName(survey, qName);
        return null != q && q.isStoreDataAsTextFileQuestion();
    }

    public static Collection<String> getStringCompatibleTypes() {
        // A new mutable set is returned on every call, so callers may modify it.
        Collection<String> ret = new HashSet<>(6);

        ret.add("text");
        ret.add("dropdown");
        ret.add("radiogroup");
        ret.add("comment");
        ret.add("expression");
        ret.add("addressautocomplete");

        return ret;
    }

    /**
     * Create the formatter when translating date strings into dates and back
     *
     * @param locale the locale to use for the format
     * @return the date formats to use, by input type
     *
     * @deprecated Dates are exchanged in ISO formats independently of the locale.
     */
    @Deprecated(since = "13.0.0", forRemoval = true)
    public static Map<String, SimpleDateFormat> createDateFormats(Locale locale) {
        // New format instances are created on every call, so callers do not share SimpleDateFormat
        // instances.
        Map<String, SimpleDateFormat> ret = new HashMap<>(3);
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        ret.put("date", format);

        format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        ret.put("time", format);

        // Unlike date and time, this pattern does not depend on the locale.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        ret.put("datetime-local", format);

        return ret;
    }

    /**
     * Return the string representation for the given Date object.
     *
     * @param date the date to translate into a string
     * @return the user facing string
     */
    public static String formatDateTime(String type, Date date, String pName, Logger logger) {
        String ret = null;
        // date is always UTC, regardless of the JVM default time zone or any other.
        // therefore, Instant should be used, and it should be converted to an ISO 8601 timestamp
        // never use value.toInstance().toString() for exchange, it is not strictly ISO 8601
        Instant i = date.toInstant();

        if ("date".equals(type)) {
            // Dates are exchanged in UTC regardless of the JVM time zone. Example: a Date at
            // 90061000 ms after the epoch gives "1970-01-02" here, "01:01:01" for "time" and
            // "1970-01-02T01:01:01" for "datetime-local".
            ret = LocalDate.ofInstant(i, ZoneId.of("UTC")).format(DateTimeFormatter.ISO_LOCAL_DATE);
        } else if ("time".equals(type)) {
            ret = LocalTime.ofInstant(i, ZoneId.of("UTC")).format(DateTimeFormatter.ISO_LOCAL_TIME);
        } else {
            // Unknown input types are logged and still formatted as local date-time, so a value is
            // always returned.
            if (!"datetime-local".equals(type)) {
                String msg = "Input type '%1$s' is no valid input type for a date type (parameter: '%2$s'). Using datetime instead.";
                msg = String.format(msg, type, pName);
                logger.log(Level.WARNING, msg);
            }
            ret = LocalDateTime.ofInstant(i, ZoneId.of("UTC")).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        }

        return ret;
    }

    /**
     * Parse the given ISO string into a date object in UTC.
     *
     * @param type the type of HTML input to parse for ("date","time","datetime-local")
     * @param value the date string to parse
     * @return the parsed Date object, null for any other type
     */
    public static Date parseDateTime(String type, String value) {

        Date ret = null;
        TemporalAdjuster ta = null;
        if ("date".equals(type)) {
            ta = LocalDate.parse(value);
        } else if ("time".equals(type)) {
            ta = LocalTime.parse(value);
        } else if ("datetime-local".equals(type)) {
            ta = LocalDateTime.parse(value);
        }
        // Any other type leaves ta null and the result is null. Text that does not match the ISO
        // format throws DateTimeParseException.
        if (null != ta) {
            // Fields the parsed value does not have come from the epoch in UTC. Example: "10:30"
            // for "time" becomes 1970-01-01T10:30Z, which is 37800000 ms, and "date" values become
            // midnight UTC.
            ZonedDateTime zdt = Instant.ofEpochMilli(0L).atZone(ZoneId.of("UTC"));
            ret = java.util.Date.from(zdt.with(ta).toInstant());
        }

        return ret;
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static Question getQuestionByName(JSONObject survey, String name){
        ArgChecks.notNull(survey, "survey");
        JSONObject ret = null;

        if (null != name) {
            ret = SurveyJsTools.findObjectByName(survey, name);
        }

        return null != ret ? new Question(ret) : null;
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static JSONObject findElement(JSONObject json, Predicate<JSONObject> matcher) {
        ArgChecks.notNull(json, "json");
        ArgChecks.notNull(matcher, "matcher");

        // A one-element array holds the match, because the lambda can only capture effectively
        // final variables.
        JSONObject[] res = new JSONObject[1];
        JsonObjectVisiting.visitJsonObject(json, (element) -> {
            boolean ret = matcher.test(element);
            if (ret) {
                res[0] = element;
            }
            // Returning true on a match ends the visiting, so only one object is reported.
            return ret;
        });
        return res[0];
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static JSONObject findObjectByName(JSONObject json, String name) {
        ArgChecks.notEmpty(name, "name");
        // optString yields "" for objects without a name, and name is required to be non-empty, so
        // unnamed objects never match.
        return findElement(json, o -> name.equals(o.optString("name")));
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static void visitSurveyElements(JSONObject survey, Consumer<JSONObject> visitor) {
        ArgChecks.notNull(survey, "survey");
        ArgChecks.notNull(visitor, "visitor");

        visitSurveyElements(survey, visitAll(visitor));
    }
    
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static void visitSurveyElements(JSONObject survey, BiConsumer<JSONArray, Integer> visitor) {
        ArgChecks.notNull(survey, "survey");
        ArgChecks.notNull(visitor, "visitor");

        visitSurveyElements(survey, visitAll(visitor));
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    static <R> BiFunction<JSONArray, Integer, R> forElement(Function<JSONObject, R> f) {
        return (a, i) -> f.apply(a.getJSONObject(i));
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    static <R> Function<R, Boolean> visitAll(Consumer<R> c) {
        return (r) -> {
            // Always returning false means a Consumer-based visitor never stops the traversal
            // early.
            c.accept(r); return false;
        };
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    static <R, S> BiFunction<R, S, Boolean> visitAll(BiConsumer<R, S> c) {
        return (r, s) -> {
            c.accept(r, s); return false;
        };
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean visitSurveyElements(JSONObject survey, Function<JSONObject, Boolean> visitor) {
        return visitSurveyElements(survey, forElement(visitor));
    }

    /**
     * Visit all questions in a survey.
     * The returned boolean of <code>visitor</code> indicates whether to stop the
     * exploration, i.e. if the returned value is <code>true</code>, the traversion
     * of the survey will not continue.
     * <p>
     * Under the hood, the given visitor function is called for every occurrence
     * of a question object.
     * A question object is identified by being in a group of elements and
     * in not being of the panel or paneldynamic type.
     * </p>
     *
     * @param survey the survey to visit
     * @param visitor the visitor called for every question, returning <code>true</code> stops the visitor from continuing
     * @return true, if the visitor did not finish evaluating all questions
     */
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean visitSurveyElements(JSONObject survey, BiFunction<JSONArray, Integer, Boolean> visitor) {
        ArgChecks.notNull(survey, "survey");
        ArgChecks.notNull(visitor, "visitor");

        boolean ret = false;
        // A survey without "pages" makes getJSONArray throw JSONException.
        JSONArray pages = survey.getJSONArray("pages");
        for (Object page : pages) {
            ret = visitElementContainer((JSONObject) page, "elements", visitor);
            if (ret) {
                break;
            }
        }

        return ret;
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    protected static boolean visitElementContainer(JSONObject surveyContainer, String elementName,
            BiFunction<JSONArray, Integer, Boolean> visitor) {
        boolean ret = false;

        // Tag the dynamic panel element, so that all of its---already generated and only copied---children can be identified.
        boolean isPanelDynamic = elementName.equals("templateElements");

        if (surveyContainer.has(elementName)) {
            JSONArray elements = surveyContainer.getJSONArray(elementName);
            for (int i = 0; elements.length() > i; i++) {
                // do the tagging here as we only have the information that we passed this level of hierarchy if
                // new elements are found.
                elements.getJSONObject(i).put("isPanelDynamic", isPanelDynamic);

                // The boolean from the visitor stops the whole traversal, not just this container,
                // because it is returned up through every level.
                ret = visitQuestion(elements, i, visitor);

                if (ret) {
                    break;
                }
            }
        }

        return ret;
    }

    @Deprecated(since = "12.0.0", forRemoval = true)
    protected static boolean visitQuestion(JSONArray elements, int index, BiFunction<JSONArray, Integer, Boolean> visitor) {
        boolean ret = false;
        JSONObject surveyElement = elements.getJSONObject(index);
        // Matrix columns carry "cellType" instead of "type", so that key is the fallback.
        String type = surveyElement.optString("type", null);
        if (null == type) {
            type = surveyElement.optString("cellType", null);
        }
        if (null != type) {
            // Children are visited before the element itself. The visitor is also called for
            // panels, dynamic panels and matrices once their children are done, unless a child
            // stopped the traversal.
            if ("panel".equals(type)) {
                ret = visitElementContainer(surveyElement, "elements", visitor);
            } else if ("paneldynamic".equals(type)) {
                ret = visitElementContainer(surveyElement, "templateElements", visitor);
            } else if ("matrixdynamic".equals(type) || "matrixdropdown".equals(type)) {
                ret = visitElementContainer(surveyElement, "columns", visitor);
            } else {
                // other widgets that are containers and not listed above
                ret = visitElementContainer(surveyElement, "questions", visitor);
            }
            if (!ret) {
                ret = visitor.apply(elements, index);
            }
        } else {
            // panels can have no type
            ret = visitElementContainer(surveyElement, "questions", visitor);
        }
        return ret;
    }

    /**
     * Recursively visits a {@link JSONObject} and all objects contained in it.
     */
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static void visitObject(JSONObject object, Consumer<JSONObject> objectVisitor) {
        visitObject(object, visitAll(objectVisitor));
    }

    /**
     * Recursively visits a {@link JSONObject} and all objects contained in it.
     *
     * @param object the object to visit recursively
     * @param objectVisitor the visitor receiving each object visited, returning <code>true</code> stops the evaluation
     * @return true, if the visitor did not finish evaluating objects
     */
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean visitObject(JSONObject object, Function<JSONObject, Boolean> objectVisitor) {
        // The object itself is passed to the visitor before anything it contains; a true result
        // skips its contents.
        boolean ret = objectVisitor.apply(object);
        if (!ret) {
            // Keys follow the key set of the JSONObject, which is not necessarily the order in the
            // document.
            Iterator<String> iterator = object.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object o = object.get(key);
                if (o instanceof JSONObject) {
                    ret = visitObject((JSONObject) o, objectVisitor);
                } else if (o instanceof JSONArray) {
                    ret = visitArray((JSONArray) o, objectVisitor);
                }
                if (ret) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Recursively visits a {@link JSONArray} object.
     *
     * @param array the array to visit recursively
     * @param objectVisitor the visitor receiving each object visited
     */
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static void visitArray(JSONArray array, Consumer<JSONObject> objectVisitor) {
        visitArray(array, visitAll(objectVisitor));
    }

    /**
     * Recursively visits a {@link JSONArray} object.
     *
     * @param array the array to visit recursively
     * @param objectVisitor the visitor receiving each object visited, returning <code>true</code> stops the evaluation
     * @return true, if the visitor did not finish evaluating objects
     */
    @Deprecated(since = "12.0.0", forRemoval = true)
    public static boolean visitArray(JSONArray array, Function<JSONObject, Boolean> objectVisitor) {
        boolean ret = false;
        for (int i = 0; array.length() > i; i++) {
            // Null entries are skipped; primitive values are neither visited nor recursed into.
            Object o = array.opt(i);
            if (null == o) {
                continue;
            } else if (o instanceof JSONArray) {
                ret = visitArray((JSONArray) o, objectVisitor);
            } else if (o instanceof JSONObject) {
                ret = visitObject((JSONObject) o, objectVisitor);
            }
            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Check whether an acitivty is configured with a SurveyJS.
     * @param conf the configuration
     * @return <code>true</code> iff there is a survey loaded
     */
    public static boolean isSurveyConfigured(ActivityConfiguration conf) {
        // This only checks that a definition or URL is present. The definition is neither parsed
        // nor loaded from the URL.
        String surveyJson = fromBase64Tolerant(conf.getString("Survey Definition"));
        return StringTools.hasValue(surveyJson) || null != conf.getURI("Survey Definition URL");
    }

    /**
     * Check whethe an activity is an automatically generated form activity.
     * @param activity the activity to check
     * @return <code>true</code> iff the activity is generated
     */
    public static boolean isGenerated(AbstractActivity activity) {
        // check if the operation name is generated or deprecated
        String operationName = activity.getOperationName();
        // The operation name and the executable component name must not be null, since equals is
        // called on them.
        return isGenerated(operationName) ||
                activity.getExecutableComponentName().equals("de.bellero.form.Form") ||
                activity.getExecutableComponentName().equals("de.bellero.form.GeneratedForm");
    }


    public static boolean isGenerated(String operationName) {
        return operationName.equals("Generated Survey");
    }

    public static void addToPos(int pos, JSONObject jsonObj, JSONArray jsonArr) {
        // Elements from pos onward are shifted one place to the right, starting at the end so
        // nothing is overwritten. Example: [a, b, c] with pos 1 becomes [a, x, b, c]; pos equal to
        // the length appends.
        for (int i = jsonArr.length(); pos < i; i--) {
            jsonArr.put(i, jsonArr.get(i-1));
        }
        jsonArr.put(pos, jsonObj);
    }

    public static JSONObject getParentJsonElement(JSONObject json, List<String> pathNames, List<Integer> indexes) {
        ArgChecks.notEmpty(pathNames, "pathNames");
        ArgChecks.size(indexes, pathNames.size() - 1, "indexes");

        // Only the parents are walked; the last path name is not resolved, so the result is the
        // object that contains the question. A missing key or index anywhere yields null.
        Optional<JSONObject> ret = Optional.ofNullable(json);
        for (int i = 0; indexes.size() > i; i++) {
            String pathName = pathNames.get(i);
            Integer index = indexes.get(i);

            ret = ret
                .map(o -> o.opt(pathName))
                .map(o -> {
                    JSONObject jo;
                    // An index is only applied when the value is an array. With a null index the
                    // value must be an object, otherwise the cast throws ClassCastException.
                    // Example: names [p, m, q] and indexes [1, null] return the object at p[1].m.
                    if (null != index && o instanceof JSONArray) {
                        jo = ((JSONArray) o).optJSONObject(index);
                    } else {
                        jo = (JSONObject) o;
                    }
                    return jo;
                });
        }

        return ret.orElse(null);
    }

    public static JSONArray toJsonArrayWoEmpty(JSONObject json, JSONArray names) {
        JSONArray ret = null;

        // Null or empty names give null rather than an empty array.
        if (null != names && !names.isEmpty()) {
            ret = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                Object o = json.opt(names.getString(i));
                // Empty objects are stored as null, just like missing keys, so each position still
                // matches its name. Example: names [a, b] for {"a":{}, "b":1} give [null, 1].
                if (o instanceof JSONObject && ((JSONObject) o).isEmpty()) {
                    o = null;
                }
                ret.put(o);
            }
        }

        return ret;
    }
}
