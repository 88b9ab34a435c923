/*
 * Serves a SurveyJS form for an activity as a web component. At initialisation it loads and adapts
 * the survey, wraps actData as SurveyJsActData and returns the index template; the browser then
 * fetches the survey, merged data, activity settings and agent formats through the "Survey"
 * resource signal. User input arrives as JSON request bodies that replace currentValues wholesale.
 * Validation, consistency checks and output writing all go through checkAndWriteParameters on the
 * merge of initialValues and currentValues, and only writeOutput passes true. State is saved and
 * restored as a JsonUdtValue of currentValues, while uploads, removals and attachments go to
 * HtmlContextFileHandler.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.common.SurveyAdapter;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic SurveyJS web component. This component displays the survey provided by
 * {@link #getInitialSurvey()} and adapts it via {@link #adaptSurvey(JSONObject)}.
 */
public class SurveyJsComponent extends AbstractWebComponent {

  /**
   * Holds the loaded survey first and the adapted survey after initialisation; it is sent to the
   * browser in the "Survey" reply.
   */
  protected JSONObject survey;

  protected HtmlContextFileHandler fileHandler;

  /**
   * Input parameter values captured at initialisation; they form the base layer of the merge and
   * the reference for isDirty.
   */
  protected JSONObject initialValues;

  /**
   * The latest JSON sent by the browser; it overrides initialValues key by key in the merge.
   */
  protected JSONObject currentValues;

  /**
   * Locale-dependent formats looked up under the keys "date", "time" and "datepicker".
   */
  protected Map<String, SimpleDateFormat> dateFormats;

  public SurveyJsComponent(final ActivityInstance actInst) {
    super("de.bellero.form.SurveyJS", actInst, "/nl/resources");
  }

  @Override
  protected String initialiseAndGetInitialContent() {
    // The formats depend on the authenticated agent's locale and must exist before SurveyJsActData
    // and adaptSurvey use them.
    Locale locale = sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale();
    this.dateFormats = SurveyJsTools.createDateFormats(locale);
    this.fileHandler = new HtmlContextFileHandler(logger);
    // The survey must be loaded before the wrapper is built, because SurveyJsActData receives it.
    // Adapting must come after wrapping, because adaptSurvey casts actData to SurveyJsActData.
    this.survey = getInitialSurvey();
    this.actData = new SurveyJsActData(this.actData, this.dateFormats, this.survey, this.fileHandler);
    this.survey = adaptSurvey(this.survey);
    ((SurveyJsActData) actData).setAdaptedSurvey(this.survey);
    this.initialValues = ((SurveyJsActData) actData).getInputParamValues();

    // View-only sessions restore values from the "AdditionalViewOnlyData" application state, and
    // fresh starts begin with empty input. Resumed sessions keep whatever currentValues already
    // holds.
    if (sessionContext.isViewOnly()) {
      deserialiseState(sessionContext
              .getRuntimeEnvironment().getApplicationState("AdditionalViewOnlyData"));
    } else if (!resumed) {
      this.currentValues = new JSONObject();
    }
    // File UDTs are restored only once currentValues is settled for this session.
    this.fileHandler.restoreWrittenFileUdts(this.actData, this.currentValues);

    return getIndexHtml();
  }

  protected JSONObject getInitialSurvey() {
    return SurveyJsTools.loadSurvey(this.activityInstance.getConfiguration());
  }

  protected JSONObject adaptSurvey(JSONObject s) {
    SurveyAdapter.adaptSurvey((SurveyJsActData) actData, s);
    return s;
  }

  private String getIndexHtml() {
    try {
      return getResourceAsString("index.tpl", false);
    } catch (IOException e) {
      throw new ApplicationFailedException("Could not read index.tpl as internal resource.",
              "Resource", 123003L);
    }
  }

  /**
   * Merges the initial parameter values with the current values input by the user.
   * 
   * @return The current merged parameter values
   */
  protected Map<String, Object> mergeParameterValues() {
    // currentValues wins on shared keys; for example, initial {a:1, b:2} and current {b:3} merge
    // to {a:1, b:3}.
    Map<String, Object> ret = initialValues.toMap();
    ret.putAll(currentValues.toMap());
    return ret;
  }

  @Override
  protected Response createResponseForInconsistentSend(HTTPReply httpReply) {
    JSONObject reply = new JSONObject();
    // The check passes false here, unlike writeOutput. "valid" is true only when the report has no
    // entries.
    JSONObject report =
            ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false);
    reply.put("valid", report.isEmpty());
    reply.put("report", report);
    return new Response(200, "application/json", reply.toString());
  }

  @Override
  protected Response handleUnknownUserSignal(HTTPReply httpReply) {
    // "Validate" stores the posted data and returns the report, "Upload" and "RemoveFile" go to
    // the file handler, and any other signal re-serves the index page.
    String userSignal = (String) httpReply.getParameters().get("UserSignal");
    Response ret;
    if ("Validate".equals(userSignal)) {
      updateCurrentData(httpReply);
      JSONObject report =
              ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false);
      JSONObject reply = new JSONObject();
      reply.put("report", report);
      ret = new Response(200, "application/json", reply.toString());
    } else if ("Upload".equals(userSignal)) {
      ret = fileHandler.handleUploadUserSignal(httpReply);
    } else if ("RemoveFile".equals(userSignal)) {
      ret = fileHandler.handleRemoveFileUserSignal(httpReply);
    } else {
      ret = new Response(200, "text/html", getIndexHtml());
    }
    return ret;
  }

  @Override
  protected boolean isDirty() {
    boolean ret = false;
    // Only keys present in currentValues are compared, and the loop stops at the first difference.
    // org.json's isNull is true for a missing key, so a non-null value with no initial counterpart
    // counts as dirty. Unrelated classes, such as the String "5" against the Integer 5, also count
    // as dirty.
    if (!currentValues.isEmpty()) {
      for (String name : currentValues.keySet()) {
        if (currentValues.isNull(name) ^ initialValues.isNull(name)) {
          ret = true;
        } else if (!currentValues.isNull(name) && !initialValues.isNull(name)) {
          Object curr = currentValues.get(name);
          Object init = initialValues.get(name);
          if (!curr.getClass().isAssignableFrom(init.getClass())
                  && !init.getClass().isAssignableFrom(curr.getClass())) {
            ret = true;
          } else {
            if (curr instanceof JSONObject) {
              ret = !((JSONObject) curr).similar(init);
            } else if (curr instanceof JSONArray) {
              ret = !((JSONArray) curr).similar(init);
            } else {
              ret = !curr.equals(init);
            }
          }
        }
        if (ret) {
          break;
        }
      }
    }

    return ret;
  }

  @Override
  protected boolean isConsistent() {
    boolean ret;
    // Without any user input, the form is consistent only if every output parameter is optional or
    // is named "Survey Data".
    if (!currentValues.isEmpty()) {
      ret = ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false)
              .isEmpty();
    } else {
      ret = actData.getOutputParams().stream()
              .allMatch(p -> p.isOptional() || "Survey Data".equals(p.getName()));
    }
    return ret;
  }

  @Override
  protected Response handleReload(HTTPReply httpReply) {
    throw new UnsupportedOperationException("UserSignal reload is not yet supported");
  }

  @Override
  protected void handleKeepAliveParameters(HTTPReply httpReply) {
    // A keep-alive stores the posted data, saves the serialised state and sets a "SUSPENDED"
    // savepoint.
    updateCurrentData(httpReply);
    sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(false));
    sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", true);
  }

  @Override
  protected void handleSuspendParameters(HTTPReply httpReply) {
    updateCurrentData(httpReply);
  }

  @Override
  protected void handleSendParameters(HTTPReply httpReply) {
    updateCurrentData(httpReply);
  }

  protected void updateCurrentData(HTTPReply httpReply) {
    Attachment body = httpReply.getBody();
    // Bodies without an application/json content type leave currentValues unchanged.
    if (null != body && null != body.getContentType()
            && body.getContentType().startsWith("application/json")) {
      String jsonString;
      try (Scanner s = new Scanner(body.getData(), "UTF-8")) {
        // The "\\A" delimiter reads the whole stream as one token. An empty body gives "", which
        // fails to parse and ends in an IllegalStateException.
        jsonString = s.useDelimiter("\\A").hasNext() ? s.next() : "";
      }
      try {
        currentValues = new JSONObject(jsonString);
      } catch (JSONException e) {
        logger.log(Level.WARNING, e,
                () -> String.format("Unable to parse JSON: %s", jsonString));
        String msg = "The HTTP request did not contain valid survey data: %s";
        msg = String.format(msg, jsonString);
        throw new IllegalStateException(msg, e);
      }
    }
  }

  @Override
  protected Response handleCustomResourceSignal(HTTPReply httpReply) {
    Response ret = null;
    // "Survey" returns the full client payload, "Attachment" goes to the file handler, and
    // anything else gets a 404.
    if (httpReply.getParameters().containsKey("Survey")) {
      JSONObject reply = new JSONObject();
      reply.put("survey", survey);
      reply.put("data", new JSONObject(mergeParameterValues()));

      JSONObject activityInstanceJson = new JSONObject();
      activityInstanceJson.put("name", activityInstance.getName());
      boolean useWebFormDesign = actData.getConfBoolean("Use Web Form Design", false);
      activityInstanceJson.put("useWebFormDesign", useWebFormDesign);
      boolean showAbortButton = actData.getConfBoolean("Show Abort Button", false);
      activityInstanceJson.put("showAbortButton", showAbortButton);
      reply.put("activityInstance", activityInstanceJson);

      reply.put("isViewOnly", sessionContext.isViewOnly());

      JSONObject agentJson = new JSONObject();
      agentJson.put("locale",
              sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale().toString());
      // The client receives the same "date" and "time" patterns that were built from the agent's
      // locale at initialisation.
      agentJson.put("dateFormat", dateFormats.get("date").toPattern());
      agentJson.put("timeFormat", dateFormats.get("time").toPattern());
      reply.put("agent", agentJson);
      ret = new Response(200, "application/json", reply.toString());
    } else if (httpReply.getParameters().containsKey("Attachment")) {
      ret = fileHandler.handleAttachmentRessourceSignal(httpReply);
    } else {
      ret = new Response(404, "text/html", "not found");
    }
    return ret;
  }

  @Override
  protected byte[] serialiseState(boolean closing) {
    // File UDTs are written only when not closing, while the returned bytes always encode
    // currentValues.
    if (!closing) {
      fileHandler.writeFileUdts(actData, this.currentValues);
    }
    return new JsonUdtValue(this.currentValues).getValueAsArray();
  }

  @Override
  protected void deserialiseState(byte[] serialisedState) {
    // Replaces currentValues wholesale with the decoded state.
    this.currentValues = JsonUdtValue.fromByteArray(serialisedState);
  }

  /**
   * This is the only call that passes true to checkAndWriteParameters, using the same merged
   * values as validation.
   */
  @Override
  protected void writeOutput() {
    ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), true);
  }

  @Override
  protected String createCloseMessage() {
    return "closed";
  }

}
