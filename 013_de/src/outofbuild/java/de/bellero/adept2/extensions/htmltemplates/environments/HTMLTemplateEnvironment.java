/*
 * Runs an activity as an HTML form shown in the GUI. init takes the template text from the Base64
 * "Form" entry or a "FormFile" under the template folder, collects its parameter references, fills
 * them with escaped values from the data context, replaces %BaseURL% with the GUI URL and sets the
 * result as initial content. run then serves resource files below the template folder until a form
 * submission arrives, stores its writable string and date values and reports the application
 * closed. init must run first, since it sets the form and params fields the later steps read.
 */
package de.bellero.adept2.extensions.htmltemplates.environments;

import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.htmltemplates.HTMLTemplateTools;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletResponse;

public class HTMLTemplateEnvironment extends ExecutionEnvironment {

    /**
     * Parameter name to type for every reference found in the form; filled by init and also read
     * for error messages in storeParameters.
     */
    private Map<String, AdeptDataType> params;

    private String form;

    /**
     * Root for both form files and served resource files, computed per instance from the data
     * directory.
     */
    private File fileRoot = new File(SystemProperties.getDataDir(), "HTMLTemplateFiles");

    public HTMLTemplateEnvironment(ActivityInstance activityInstance) {
        super(activityInstance);

        // A failed creation is only logged; later reads then fail as a missing form file or a 404.
        if (!fileRoot.exists() && !fileRoot.mkdirs()) {
            logger.warning(String.format("The directory %s could not be created!", fileRoot));
        }

    }

    @Override
    public void init(final SessionContext sessionContext) {
        super.init(sessionContext);

        HTMLContext guiContext = (HTMLContext) sessionContext.getGUIContext();

        ActivityConfiguration atc = activityInstance.getConfiguration();

        // A non-empty "Form" wins over "FormFile"; an empty string counts as absent. The decoded
        // bytes become a String in the platform default charset.
        if (atc.getAllEntries().contains("Form") && !"".equals(atc.getString("Form"))) {
            this.form = new String(Base64.decode(atc.getString("Form")));
        }

        else if (atc.getAllEntries().contains("FormFile") && !"".equals(atc.getString("FormFile"))) {
            File file = new File(fileRoot, atc.getString("FormFile"));

            BufferedReader br;
            try {
                // FileReader also uses the platform default charset.
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Form file not found!", e);
            }
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so each line is re-ended with '\n'; CRLF
                    // files become LF with a trailing newline.
                    sb.append(line).append('\n');
                }
                br.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException reading form file!", e);
            }
            this.form = sb.toString();
        } else
            throw new RuntimeException("No form attribute!");

        // Only names referenced in the form get values fetched, so params must be set before
        // performReplacements.
        this.params = HTMLTemplateTools.parseInputParameters(this.form);

        String baseURL = guiContext.getURL().toString();

        DataContext dataContext = sessionContext.getDataContext();

        String resultForm = performReplacements(baseURL, dataContext);

        guiContext.setInitialContent(resultForm);

    }

    @Override
    public void run() {
        HTMLContext guiContext = (HTMLContext) sessionContext.getGUIContext();

        boolean stop = false;
        // File requests are answered and the loop goes on waiting. Only a reply without
        // action=file, the form submission, ends it. After an interrupt the runtime requests
        // are dispatched, and the loop resumes waiting unless they ask it to stop.
        while (!stop) {
            try {
                // Blocks until the browser sends a request; an interrupt arrives as
                // InterruptedException.
                Map<String, String> reply = guiContext.waitForReply();

                if (reply == null) {
                    throw new ApplicationFailedException("No response from client.", "No response", 9999L);
                } else if (reply.containsKey("action") && "file".equals(reply.get("action"))) {
                    String fileName = reply.get("file");

                    File file = new File(fileRoot, fileName);
                    try {
                        // only serve files located below the template file directory
                        if (!isInsideFileRoot(file)) {
                            throw new FileNotFoundException(fileName);
                        }
                        // Success is answered with 202; FileInputStream throws
                        // FileNotFoundException for a missing file or a directory, which the
                        // handler below answers too.
                        guiContext.setResponse(new Response(HttpServletResponse.SC_ACCEPTED, getMimeTypeForFile(file), new FileInputStream(file)));
                    } catch (FileNotFoundException e) {
                        // The loop keeps waiting after a 404, so a bad resource link does not end
                        // the activity.
                        guiContext.setResponse(new Response(HttpServletResponse.SC_NOT_FOUND, "text/plain", "File not found: " + fileName));
                    }
                }

                else {
                    // Any other reply is the submission; storeParameters may throw, which leaves
                    // run before applicationClosed.
                    storeParameters(reply);
                    stop = true;
                }
            } catch (InterruptedException e) {
                // an interrupt delivers runtime requests: handle them, stop if asked to
                if (sessionContext.getRuntimeEnvironment().dispatch())
                    return;
            }
        }

        // Reached only after a submission was stored.
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    private boolean isInsideFileRoot(File file) {
        try {
            // Canonical paths resolve "..", and the appended separator keeps a sibling such as
            // HTMLTemplateFiles2 from passing the prefix test; e.g. "../x" resolves outside and
            // yields false, as does the root itself.
            String root = fileRoot.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, giving a 404.
            return false;
        }
    }

    private String getMimeTypeForFile(File file) {
        // Suffix checks are case-sensitive, so "a.CSS" falls through to the binary default.
        if (file.getName().endsWith(".css"))
            return "text/css";

        else if (file.getName().endsWith(".js"))
            return "text/javascript";

        else if (file.getName().endsWith(".png"))
            return "image/png";

        return "application/octet-stream";
    }

    private void storeParameters(Map<String, String> reply) {
        DataContext dataContext = sessionContext.getDataContext();

        // Walks the activity's WRITE parameters, not the form fields, so reply keys without such a
        // parameter are ignored.
        Iterator<ProcessModelParameter> iterator = activityInstance.getParameters(AccessType.WRITE).iterator();
        while (iterator.hasNext()) {
            ProcessModelParameter parameter = iterator.next();

            // XXX: How to handle unknown/unlinked but present http parameters?
            if (!reply.containsKey(parameter.getName())) {
                // A parameter missing from the reply keeps whatever value the data context already
                // holds.
                logger.info("Skipping HTTP parameter w/o parameter in form: " + parameter.getName());
                continue;
            }

            try {
                // Only STRING and DATE values are stored; other types reach default and nothing is
                // written for them.
                switch (parameter.getDataType()) {

                case STRING:
                    dataContext.storeStringParameterValue(parameter.getName(), reply.get(parameter.getName()));
                    break;
                case DATE:
                    String stringDate = reply.get(parameter.getName());
                    String pattern = parameter.getConfiguration().getString("DateFormat");
                    DateFormat dateFormat;
                    // A "DateFormat" pattern is applied with US locale, matching getValueString;
                    // otherwise the platform default date-time format is used.
                    if (pattern != null) {
                        dateFormat = new SimpleDateFormat(pattern, Locale.US);
                    } else {
                        dateFormat = DateFormat.getDateTimeInstance();
                    }
                    // Lenient parsing rolls out-of-range fields over instead of failing, so day 32
                    // of a month becomes the first of the next.
                    dateFormat.setLenient(true);
                    Date date = null;
                    try {
                        date = dateFormat.parse(stringDate);
                    } catch (ParseException e) {
                        // For an optional parameter unparseable text stores nothing and raises no
                        // error; the message shows null as format when no pattern is configured.
                        if (!parameter.isOptional()) {
                            String message = String.format("Could not parse %s into a date, following format %s.", stringDate, pattern);
                            throw new ApplicationFailedException(message, "Invalid Date Format", 1100001L);
                        }
                    }
                    if (date != null) {
                        dataContext.storeDateParameterValue(parameter.getName(), date);
                    }
                    break;

                default:
                    break;

                }
            }

            catch (InvalidDataTypeException e) {
                // The expected type comes from params, so it reads null when the form does not
                // reference this name.
                String message = "Unexpected data type in parameter " + parameter.getName() + " expected " + params.get(parameter.getName());
                throw new ApplicationEnvironmentException(message, -401001L, e);
            }

            catch (NoSuchParameterException e) {
                String message = "Expected parameter " + parameter.getName() + " to exist.";
                throw new ApplicationEnvironmentException(message, -401000L, e);
            }

        }
    }

    private String performReplacements(String baseURL, DataContext dataContext) {
        String resultForm = this.form;
        for (Entry<String, AdeptDataType> entry : this.params.entrySet()) {
            // Builds the literal reference, e.g. %s:title%, which replaceAll treats as a regular
            // expression.
            final String pattern = "%" + ParameterRefTools.toTypeKey(entry.getValue()) + ":" + entry.getKey() + "%";
            String valueString = getValueString(dataContext, entry.getValue(), entry.getKey());
            // Values are HTML-escaped and then quoted so "$" and "\" stay literal, e.g. a<b $5 is
            // inserted as a&lt;b $5.
            resultForm = resultForm.replaceAll(pattern, Matcher.quoteReplacement(escapeHtml(valueString)));
        }
        // %BaseURL% is replaced after all parameter values.
        resultForm = resultForm.replaceAll("%BaseURL%", baseURL);
        return resultForm;
    }

    /**
     * Escapes the five HTML-special characters, e.g. a<"b" becomes a&lt;&quot;b&quot;. All other
     * characters pass through unchanged.
     */
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text shown for a referenced parameter: its stored value formatted by type, or
     * the "Default.<name>" entry when unlinked or empty, or an empty string.
     */
    private String getValueString(DataContext dataContext, AdeptDataType type, String parameterName) {
        // null when the activity has no READ parameter of this name.
        ProcessModelParameter parameter = activityInstance.getParameter(parameterName, AccessType.READ);

        // if input parameter not linked but configuration entry exists use it instead
        if (parameter == null) {
            ActivityConfiguration atc = activityInstance.getConfiguration();
            if (atc.getAllEntries().contains("Default." + parameterName)) {
                return atc.getString("Default." + parameterName);
            }

            // Unlinked with no default yields an empty string rather than an error.
            return "";
        }

        String ret = null;
        try {
            switch (type) {
            case INTEGER:
                // Long and Double use their standard text forms, e.g. 42 gives "42", 1.5 gives
                // "1.5", and ten million as a double gives "1.0E7".
                ret = Long.toString(dataContext.retrieveIntegerParameterValue(parameterName));
                break;
            case FLOAT:
                ret = Double.toString(dataContext.retrieveFloatParameterValue(parameterName));
                break;
            case STRING:
                ret = dataContext.retrieveStringParameterValue(parameterName);
                break;
            case BOOLEAN:
                ret = Boolean.toString(dataContext.retrieveBooleanParameterValue(parameterName));
                break;
            case DATE:
                Date date = dataContext.retrieveDateParameterValue(parameterName);
                // Same pattern and locale used for parsing in storeParameters, so a displayed date
                // can be submitted back unchanged.
                String pattern = parameter.getConfiguration().getString("DateFormat");
                if (pattern != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                    ret = sdf.format(date);
                } else {
                    // Without "DateFormat", the platform's default date-time format is used, the
                    // same one that parses the submitted value.
                    ret = DateFormat.getDateTimeInstance().format(date);
                }
                break;
            case URI:
                ret = dataContext.retrieveURIParameterValue(parameterName).toString();
                break;
            default:
                // Types without a case here fail the whole render.
                throw new ApplicationFailedException("Unsupported type: " + type, "Unsupported type", 1100004L);
            }
        }

        catch (InvalidDataTypeException e) {
            String message = "Unexpected data type in parameter " + parameterName + " expected " + type;
            throw new ApplicationEnvironmentException(message, -401001L, e);
        }

        catch (NoSuchParameterException e) {
            // should not happen, since we're checking this already above
            // empty string is better. no excpetion needed?
        }

        // A null or empty stored value falls back to "Default.<name>" if configured, e.g. an empty
        // title with Default.title "n/a" shows "n/a".
        if (ret == null || ret.equals("")) {
            ActivityConfiguration atc = activityInstance.getConfiguration();
            if (atc.getAllEntries().contains("Default." + parameterName)) {
                ret = atc.getString("Default." + parameterName);
            }

        }

        // Never returns null, as escapeHtml calls value.length().
        return ret != null ? ret : "";
    }

}
