/*
 * Hosts the SurveyJS Creator web page in an embedded browser and keeps its survey JSON in sync
 * with the edited activity. createPartControl builds the browser, registers JavaScript-callable
 * functions and loads the creator URL. When the page reports it is ready, getSurveyJson loads the
 * survey (cached text, inline definition, file at a configured URI, or a generated one), migrates
 * old mask properties and template versions, and pushes the result into surveyCreator.JSON. Page
 * callbacks mark the editor dirty, request saves or capture state before unload; the dirty flag is
 * mirrored into window.surveyModified. Saving reads the JSON back, strips preview-only properties,
 * and writes it either to the survey file in doSave or into the activity configuration in
 * saveToActivity.
 */
package de.bellero.adept2.extensions.surveyjs.ui.editors;

import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor;
import de.bellero.adept2.extensions.surveyjs.component.SurveyJsGenerator;
import de.bellero.adept2.extensions.surveyjs.ui.Activator;
import de.bellero.adept2.extensions.surveyjs.ui.SurveyJsParameterBuilder;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.AbstractActivityEditor;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyJsEditor extends AbstractActivityEditor {
  public static final String ID = "de.bellero.adept2.extensions.surveyjs.ui.editors.SurveyJsEditor";

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Stays null if the SelectedBrowser constructor throws in createPartControl; dispose checks for
   * that.
   */
  protected SelectedBrowser browser;

  /**
   * Set only by getSurveyJson when there is no inline definition and a file URI is configured;
   * when non-null, doSave writes to this file and saveToActivity leaves the configuration
   * untouched.
   */
  protected File surveyFile;

  protected SurveyJsParameterBuilder paramBuilder = new SurveyJsParameterBuilder();

  /**
   * Tracked so they can be disposed before re-registering and when the editor is disposed.
   */
  protected final Set<BrowserFunction> browserFunctions = new HashSet<>();

  /**
   * Cache filled by getSurveyJson after migration and overwritten by creatorBeforeUnload, so a
   * page reload shows the current edits; if it ends up null, the next load rereads the
   * configuration.
   */
  protected String surveyJson;

  @Override
  public void createPartControl(Composite parent) {
    FillLayout layout = new FillLayout();
    parent.setLayout(layout);

    try {
      this.browser = new SelectedBrowser(parent);

      if (browser.runsOnGtk()) {
        // On GTK the browser functions are registered again whenever the location changes
        browser.getBrowser().addLocationListener(new LocationAdapter() {
          @Override
          public void changed(LocationEvent event) {
            registerBrowserFunctions();
          }
        });
      }
      // Registers the functions for the first page load; off GTK this is the only registration.
      registerBrowserFunctions();

      ActivityConfiguration conf = getActivityFromInput().getConfiguration();

      Map<String, String> queryParam;
      // The API key goes to the creator URL as a query parameter only when configured; otherwise a
      // null map is passed.
      if (StringTools.hasValue(conf.getString("GoogleAPIKey"))) {
        queryParam = Collections.singletonMap("GoogleAPIKey", conf.getString("GoogleAPIKey"));
      }
      else {
        queryParam = null;
      }
      var surveyUrl = Activator.getSpecificDefault().getSurveyJsCreatorUrl(queryParam);
      browser.getBrowser().setUrl(surveyUrl.toString());
    }
    catch (SWTError | MalformedURLException ex) {
      // Covers both a browser that SWT cannot create and a creator URL that cannot be built.
      SelectedBrowser.handleBrowserCreationProblem("SurveyJS Designer", ex, parent, null);
    }
  }

  /**
   * Invoked by the page through sje_creatorInitialised, so the survey is pushed only once
   * surveyCreator exists in the page.
   */
  private void creatorInitialised() {
    logger.fine("Creator initialised");
    setSurveyJsonToCreator(getSurveyJson());
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    // Only file-backed surveys are written here; if writing fails, the method returns before the
    // superclass save runs.
    if (surveyFile != null) {
      String survey = getSurveyJsonFromCreator();
      // An empty survey is written as "{}", so the file still parses when the parameters are rebuilt.
      try {
        try (InputStream in = new ByteArrayInputStream((survey == null ? "{}" : survey).getBytes(StandardCharsets.UTF_8));
             OutputStream out = new FileOutputStream(surveyFile)) {
          in.transferTo(out);
        }
      }
      catch (IOException e) {
        String msg = "Storing the survey to file '%s' failed";
        msg = String.format(msg, surveyFile);
        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
        return;
      }
    }

    super.doSave(monitor);
  }

  @Override
  public void setDirty(boolean dirty) {
    logger.fine(() -> String.format("Dirty state set to %s", dirty));
    super.setDirty(dirty);
    // Lets the page script know whether there are unsaved changes; requires a created browser.
    browser.getBrowser().evaluate("window[\"surveyModified\"] = " + dirty);
  }

  @Override
  public int promptToSaveOnClose() {
    int result = super.promptToSaveOnClose();
    // NO means the user chose to discard the changes.
    if (result == ISaveablePart2.NO) {
      // This means the editor will close, therefore we don't need to keep our dirty state
      browser.getBrowser().evaluate("window[\"surveyModified\"] = false");
    }
    return result;
  }

  /**
   * Migrates one survey element from the older mask properties to maskType and maskSettings.
   * Example: {"inputMask":"currency","prefix":"$","min":0} becomes maskType "currency" with
   * maskSettings {"prefix":"$","min":0}, and prefix, min and inputMask are removed. Any change
   * marks the editor dirty.
   */
  protected void fixSurvey(JSONObject nonCompQuestion, String templVersion) {
    boolean modified = false;
    if ("dropdown".equals(nonCompQuestion.optString("type", null))
        && (nonCompQuestion.has("renderAs")
            || nonCompQuestion.has("renderAs2"))) {
      // Remove renderAs & renderAs2 entirely from dropdowns
      nonCompQuestion.remove("renderAs");
      nonCompQuestion.remove("renderAs2");
      modified = true;
    }
    // Collected across the branches below and attached only if something was put into it.
    JSONObject maskSettings = new JSONObject();

    // optString returns "" when the key is absent, so none of the three named masks matches.
    String inputMask = nonCompQuestion.optString("inputMask");
    if ("integer".equals(inputMask)) {
      // integer -> numeric
      nonCompQuestion.put("maskType", "numeric");
      maskSettings.put("precision", 0);
      modified = true;
    }
    else if ("currency".equals(inputMask)) {
      // currency -> currency mask
      nonCompQuestion.put("maskType", "currency");
      for (String property : List.of("prefix", "suffix")) {
        String value = nonCompQuestion.optString(property);
        // If the value is not set don't set it, the default will be used
        if (StringTools.hasValue(value)) {
          maskSettings.put(property, value);
          nonCompQuestion.remove(property);
        }
      }
      modified = true;
    }
    else if ("decimal".equals(inputMask)) {
      // decimal -> numeric with high precision
      nonCompQuestion.put("maskType", "numeric");
      maskSettings.put("precision", 18);
      modified = true;
    }
    else if (nonCompQuestion.has("inputFormat")) {
      // Previous mask API, try to move it to the new one
      JSONObject regexObject = nonCompQuestion.optJSONObject("inputFormat");
      if (regexObject != null) { // This is the regex object, move it to the regexPattern prop
        if (!nonCompQuestion.has("regexPattern")) {
          // An existing regexPattern is never overwritten.
          nonCompQuestion.put("regexPattern", regexObject.optString("regex"));
        }
      }
      else { // This is the text mask
        var pattern = nonCompQuestion.optString("inputFormat", null);
        if (pattern != null) { // Move the text mask to a pattern mask
          nonCompQuestion.put("maskType", "pattern");
          maskSettings.put("pattern", pattern);
          // Keep saving the masked value if it was not unmasked before
          var autoUnmask = nonCompQuestion.optBoolean("autoUnmask", true);
          if (!autoUnmask) {
            maskSettings.put("saveMaskedValue", true);
          }
          nonCompQuestion.remove("autoUnmask");
        }
        nonCompQuestion.remove("inputFormat");
        modified = true;
      }
    }

    // Only numeric min and max values of the three numeric masks move; a string value such as an
    // expression stays on the question.
    Collection<String> numericTypes = List.of("integer", "currency", "decimal");
    // Move the min & max values of numeric question types into the maskSettings structure
    if (numericTypes.contains(inputMask)) {
      for (String property : List.of("min", "max")) {
        Object value = nonCompQuestion.opt(property);
        // If the value is not set don't set it, the default will be used
        if (value instanceof Number) {
          maskSettings.put(property, value);
          nonCompQuestion.remove(property);
          modified = true;
        }
      }
    }

    if (!maskSettings.isEmpty()) {
      nonCompQuestion.put("maskSettings", maskSettings);
      modified = true;
    }
    // inputMask is removed in every case; remove returns the previous value, or null if there was
    // none.
    if (nonCompQuestion.remove("inputMask") != null) {
      modified = true;
    }

    final Comparator<String> cmp = Version.getVersionStringComparatorInstance();

    // File questions from templates before 15.0.0 get an explicit storeDataAsText of false when
    // unset; for example "14.3.1" compares below "15.0.0".
    if (cmp.compare(templVersion, "15.0.0") < 0) {
      if ("file".equals(nonCompQuestion.optString("type"))
          && !nonCompQuestion.has("storeDataAsText")) {
        nonCompQuestion.put("storeDataAsText", false);
        modified = true;
      }
    }

    // Only real changes mark the editor dirty, so opening an already migrated survey leaves it
    // clean.
    if (modified) {
      setDirty(true);
    }
  }

  /**
   * Sources are tried in order: the cache, the "Survey Definition" string, the file at "Survey
   * Definition URL", then a generated survey. Throws IllegalStateException for a non-file URI or
   * an existing file that cannot be read.
   */
  protected String getSurveyJson() {
    String ret = this.surveyJson;
    if (ret == null) {
      ActivityConfiguration conf = getActivityFromInput().getConfiguration();
      ret = conf.getString("Survey Definition");
      if (!StringTools.hasValue(ret)) {
        URI surveyUri = conf.getURI("Survey Definition URL");
        if (surveyUri != null) {
          if (!StringTools.hasValue(surveyUri.getScheme()) || !surveyUri.getScheme().equals("file")) {
            throw new IllegalStateException("The URI is not supported by the Survey JS Editor: " + surveyUri);
          }
          surveyFile = new File(surveyUri);
          try {
            // An inaccessible file is only reported; loading continues.
            FileTools.fileAccessible(surveyFile, "edit SurveyJS Creator");
          }
          catch (IOException e) {
            String msg = "The configured Survey file URI '%s' is not accessible, saving the data may fail.";
            msg = String.format(msg, surveyUri);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
          }
          // A missing file leaves the text empty, so a survey is generated from the activity
          // below.
          if (surveyFile.exists()) {
            try {
              byte[] bytes = StreamTools.copyStreamToByteArray(new FileInputStream(surveyFile));
              ret = new String(bytes, StandardCharsets.UTF_8);
            }
            catch (IOException e) {
              String msg = String.format("Error reading Survey file: %s", surveyFile);
              throw new IllegalStateException(msg, e);
            }
          }
        }
      }
    }

    if (!StringTools.hasValue(ret)) {
      ret = new SurveyJsGenerator().generateSurvey(getActivityFromInput()).toString();
    }
    // A blank result falls through to the default empty survey in the else branch.
    ret = StringTools.emptyToNull(ret);

    final JSONObject jsonSurveyObj;
    if (ret != null) {
      jsonSurveyObj = new JSONObject(ret);

      // A missing version is treated as "0.0.0", so every migration applies.
      String templVersion = jsonSurveyObj.optString("BelleRoSurveyTemplateVersion", "0.0.0");

      final Comparator<String> cmp = Version.getVersionStringComparatorInstance();
      // Each element is passed to fixSurvey with the version as read, before any bump below.
      SurveyJsVisiting.visitSurveyElements(jsonSurveyObj, SurveyJsVisiting.SurveyJsVisitor.visitAllElements(element -> fixSurvey(element, templVersion)));

      // Both checks use the original version: "14.0.0" passes both and gets showQuestionNumbers
      // "off" and clearInvisibleValues "none" when absent, while "14.5.0" only gets
      // clearInvisibleValues. These top-level changes do not mark the editor dirty.
      if (cmp.compare(templVersion, "14.3.1") < 0) {
        if (!jsonSurveyObj.has("showQuestionNumbers")) {
          jsonSurveyObj.put("showQuestionNumbers", "off");
        }
        jsonSurveyObj.put("BelleRoSurveyTemplateVersion", "15.0.0");
      }
      if (cmp.compare(templVersion, "15.0.0") < 0) {
        if (!jsonSurveyObj.has("clearInvisibleValues")) {
          jsonSurveyObj.put("clearInvisibleValues", "none");
        }
        jsonSurveyObj.put("BelleRoSurveyTemplateVersion", "15.0.0");
      }

    }
    else {
      jsonSurveyObj = new JSONObject();
      jsonSurveyObj.put("BelleRoSurveyTemplateVersion", "15.0.0");
      jsonSurveyObj.put("showQuestionNumbers", "off");
      // We use this option, preset with none during creating
      jsonSurveyObj.put("clearInvisibleValues", "none");
    }

    // The locale is set on every load and removed again by stripPreviewProperties, so it is not
    // persisted.
    Locale locale = Activator.getSpecificDefault().getLocale();
    jsonSurveyObj.put("locale", locale.getLanguage());
    ret = jsonSurveyObj.toString();

    surveyJson = ret;
    return ret;
  }

  private void setSurveyJsonToCreator(String surveyJson) {
    // The JSON text is placed in the script as a JavaScript object literal.
    browser.getBrowser().evaluate(String.format("surveyCreator.JSON = %s;", surveyJson));
  }

  private String getSurveyJsonFromCreator() {
    String ret = (String) browser.getBrowser().evaluate("return JSON.stringify(surveyCreator.JSON);");
    ret = stripPreviewProperties(ret);
    // An empty survey becomes null, so doSave writes "{}" and saveToActivity removes the inline
    // definition.
    if (isEmpty(ret)) {
      ret = null;
    }
    return ret;
  }

  /**
   * Counts a survey as empty when it holds only the listed default attributes plus at most one
   * other key. For example {"BelleRoSurveyTemplateVersion":"15.0.0","pages":[{"name":"page1"}]}
   * is empty because its single page has no "elements".
   */
  private boolean isEmpty(String survey) {
    JSONObject json = new JSONObject(survey);
    boolean ret = json.isEmpty();

    Collection<String> afAttrs = Set.of("BelleRoSurveyTemplateVersion", "showQuestionNumbers",
                                        "clearInvisibleValues", "logoPosition",
                                        "language");

    // More than six keys can never count as empty; otherwise only the keys outside the default set
    // decide.
    if (!ret && afAttrs.size() + 1 >= json.length()) {
      Collection<String> existAttrs = new HashSet<>(json.keySet());
      existAttrs.removeAll(afAttrs);
      ret = existAttrs.isEmpty();

      // Check the case if for example an empty element is present
      if (existAttrs.contains("pages")) {
        JSONArray arr = json.optJSONArray("pages");
        // No pages or an empty array counts as empty, more than one page does not; a single page
        // object that has more than one key also counts as non-empty.
        if (arr == null || arr.isEmpty() || 1 < arr.length()) {
          ret = arr == null || arr.isEmpty();
        }
        else {
          JSONObject elemsObj = arr.optJSONObject(0);
          if (elemsObj == null || elemsObj.isEmpty() || 1 < elemsObj.length()) {
            ret = elemsObj == null || elemsObj.isEmpty();
          }
          else {
            JSONArray elems = elemsObj.optJSONArray("elements");
            ret = elems == null || elems.isEmpty();
          }
        }
      }
    }
    return ret;
  }

  private String stripPreviewProperties(String survey) {
    JSONObject json = new JSONObject(survey);
    // The locale comes from the workbench on each load, so it is not kept in the stored survey.
    json.remove("locale");
    SurveyJsVisiting.visitSurveyElements(json, new SurveyJsHierTrackVisitor.ObjectVisitor((obj, qPath) -> {
      // Remove the placeholder of currency masks
      if ("currency".equals(obj.optString("maskType"))) {
        obj.remove("placeholder");
      }
    }));
    return json.toString();
  }

  private void creatorSaveClicked() {
    logger.info("Save clicked within the creator");
    try {
      // Runs doSave in the UI thread, without forking and without cancel; failures are reported as
      // an error status.
      getSite().getWorkbenchWindow()
               .getWorkbench()
               .getProgressService()
               .run(false, false, this::doSave);
    }
    catch (InvocationTargetException | InterruptedException e) {
      String msg = "Unable to save SurveyJS activity";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
    }
  }

  private void creatorBeforeUnload() {
    logger.fine("Before unload");
    // Keeps the page's current survey so creatorInitialised can restore it after the page reloads.
    surveyJson = getSurveyJsonFromCreator();
  }

  private void creatorSurveyModified() {
    logger.fine("Modified");
    setDirty(true);
  }

  private void registerBrowserFunctions() {
    logger.fine("Register browser functions");
    // Previous functions are disposed first so re-registering after a location change does not
    // leave duplicates.
    disposeBrowserFunctions();
    browserFunctions.add(browser.createBrowserFunction("sje_creatorInitialised", (Runnable) this::creatorInitialised));
    browserFunctions.add(browser.createBrowserFunction("sje_creatorSaveClicked", (Runnable) this::creatorSaveClicked));
    browserFunctions.add(browser.createBrowserFunction("sje_creatorBeforeUnload", (Runnable) this::creatorBeforeUnload));
    browserFunctions.add(browser.createBrowserFunction("sje_creatorSurveyModified", (Runnable) this::creatorSurveyModified));
    // Errors raised in the page are only logged with their arguments.
    browserFunctions.add(browser.createBrowserFunction("sje_onerror", args -> logger.warning(Arrays.asList(args).toString())));
  }

  private void disposeBrowserFunctions() {
    // A disposed browser widget is skipped, but the set is cleared in either case.
    if (!browser.getBrowser().isDisposed()) {
      for (BrowserFunction browserFunction : browserFunctions) {
        browserFunction.dispose();
      }
    }
    browserFunctions.clear();
  }

  @Override
  public void setFocus() {
    this.browser.getBrowser().setFocus();
  }

  @Override
  public Activity saveToActivity(Map<ActivityConstants.AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWoExDe, Map<ActivityConstants.AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe) {
    Activity source = getActivityFromInput();
    ChangeableActivityConfiguration newConf = new DefaultChangeableActivityConfiguration(source.getConfiguration());
    // File-backed surveys are saved by doSave, so their content never enters the configuration.
    if (surveyFile == null) {
      String survey = getSurveyJsonFromCreator();
      if (StringTools.hasValue(survey)) {
        newConf.setString("Survey Definition", getSurveyJsonFromCreator());
      }
      else {
        // Without an inline definition, the next load falls back to the file URI or to generation.
        newConf.remove("Survey Definition");
      }
    }

    return this.paramBuilder.createUpdatedActivity(source, newConf, paramsWoExDe, paramsWExDe);
  }

  @Override
  public void dispose() {
    try {
      // The browser is null when createPartControl failed to create it.
      if (this.browser != null) {
        disposeBrowserFunctions();
      }
    }
    finally {
      super.dispose();
    }
  }

}
