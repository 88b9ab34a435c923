/*
 * Builds the survey at runtime from the activity instance and then rewrites its elements to match
 * the input parameters. Date inputs become datepickers, list parameters get matrix columns and
 * default rows, and URI parameters whose BrowserURL setting is not "button" get an iframe in their
 * "_html" element. User-defined parameters with a BrowserURL setting get stored HTML instead.
 * Every rewrite walks the survey with SurveyJsTools.visitSurveyElements and a visitor lambda that
 * changes matching JSON objects in place. The base class calls adaptSurvey only after wrapping
 * actData as SurveyJsActData, and the casts here rely on that order.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link SurveyJsComponent} which generates the survey at runtime based on the activity
 * instance and adapts it to the available input parameters.
 */
public class GeneratedSurveyJsComponent extends SurveyJsComponent {

  public GeneratedSurveyJsComponent(final ActivityInstance actInst) {
    super(actInst);
  }

  /**
   * The Registry argument is ignored, and construction delegates to the one-argument constructor.
   */
  public GeneratedSurveyJsComponent(final ActivityInstance actInst, Registry registry) {
    this(actInst);
  }

  @Override
  protected JSONObject getInitialSurvey() {
    return new SurveyJsGenerator().generateSurvey(this.activityInstance);
  }

  @Override
  protected JSONObject adaptSurvey(JSONObject s) {
    // The datepicker rewrite runs once over the whole survey before any parameter is handled;
    // after that each input parameter can trigger the list, URI and user-defined branches
    // independently.
    Collection<ProcessModelParameter> params = actData.getInputParams();
    enableDatePicker(s);
    for (Parameter param : params) {
      String udtName = param.getUDTName();
      AdeptDataType type = param.getDataType();
      String conf = param.getConfiguration().getString("BrowserURL");
      if (SystemDataConstants.isListUdt(udtName)
              || SystemDataConstants.isSerialisedList(udtName)) {
        adaptList(s, param.getName(), SystemDataConstants.getInnerType(udtName));
      }
      // The "button" check ignores case, so "Button" also suppresses the iframe; a null setting
      // skips both this branch and the user-defined branch below.
      if (null != conf && !conf.toLowerCase().equals("button")) {
        if (AdeptDataType.URI == type) {
          String value =
                  (String) ((SurveyJsActData) this.actData).getInputValue(param.getName());
          String iFrame =
                  "<iframe src=\"%s\" width=\"100%%\" height=\"500vh\" name=\"%s iFrame\" title=\"External URL\">\n"
                          + "</iframe>";
          // The "%%" in the template yields a literal "100%". Escaping stops a quote in the URL or
          // in the parameter name from ending the src or name attribute early.
          String finalIFrame = String.format(iFrame, escapeHtmlAttribute(value),
                  escapeHtmlAttribute(param.getName()));
          // Only html elements named after the parameter plus "_html" receive the iframe; for
          // example, parameter "Link" fills the element "Link_html".
          Consumer<JSONObject> visitor = (jsonObj) -> {
            if (jsonObj.getString("type").equals("html")
                    && (param.getName() + "_html").equals(jsonObj.optString("name")))
              jsonObj.put("html", finalIFrame);
          };
          SurveyJsTools.visitSurveyElements(s, visitor);
        }
      }
      // This test does not lowercase or compare against "button", so a "button" setting still
      // leads to adaptBrowserUrl for user-defined parameters.
      if (AdeptDataType.USERDEFINED == type
              && param.getConfiguration().getString("BrowserURL") != null) {
        adaptBrowserUrl(s, param);
      }
    }
    return s;
  }

  /**
   * Escapes the characters that would end an HTML attribute value or start markup.
   * {@code null} is returned unchanged.
   */
  private static String escapeHtmlAttribute(String text) {
    if (text == null) {
      return null;
    }
    // "&" is replaced first so the entities added by later replacements are not escaped again; for
    // example, a double quote becomes "&quot;" and not "&amp;quot;".
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
            .replace("<", "&lt;").replace(">", "&gt;");
  }

  private void adaptBrowserUrl(JSONObject s, Parameter param) {
    // The UDT bytes are decoded as UTF-8 and inserted unescaped as the "_html" element's HTML. The
    // element named exactly after the parameter is switched to an expression element.
    UDTValue value = this.actData.readInputUDT(param.getName());
    String iFrame = new String(value.getValueAsArray(), GlobalProperties.getUtf8Charset());
    Consumer<JSONObject> visitor = (jsonObj) -> {
      if (jsonObj.getString("name").equals(param.getName() + "_html"))
        jsonObj.put("html", iFrame);
      else if (jsonObj.getString("name").equals(param.getName()))
        jsonObj.put("type", "expression");
    };
    SurveyJsTools.visitSurveyElements(s, visitor);
  }

  private void enableDatePicker(JSONObject s) {
    Consumer<JSONObject> setDatePattern = (jsonObj) -> {
      if (jsonObj.has("inputType")) {
        String dateType = jsonObj.getString("inputType");
        // Only inputType values that are keys of dateFormats are considered, and of those only
        // "date" is converted. Its pattern comes from the "datepicker" entry, lowercased with the
        // English locale, so "dd.MM.yyyy" becomes "dd.mm.yyyy".
        if (this.dateFormats.containsKey(dateType)) {
          if (dateType.equals("date")) {
            String datePattern =
                    this.dateFormats.get("datepicker").toPattern().toLowerCase(Locale.ENGLISH);
            jsonObj.put("type", "datepicker");
            jsonObj.put("dateFormat", datePattern);
          }
        }
      }
    };
    SurveyJsTools.visitSurveyElements(s, setDatePattern);
  }

  private void adaptList(JSONObject s, String paramName,
          Pair<AdeptDataType, String> innerType) {
    // Each list item becomes a row object keyed by the parameter name and holding item.toString(),
    // matching the single column built below.
    List<Serializable> list = this.actData.readInputList(paramName);
    JSONArray elements = new JSONArray();
    for (Serializable listObj : list) {
      JSONObject obj = new JSONObject();
      obj.put(paramName, listObj.toString());
      elements.put(obj);
    }

    JSONArray columns = new JSONArray();
    JSONObject column = new JSONObject();
    column.put("name", paramName);
    switch (innerType.getFirst()) {
      case INTEGER:
        column.put("cellType", "text");
        column.put("inputType", "number");
        // The bounds are the limits of a Java int, passed as strings, with a step of 1 to keep
        // entries whole numbers.
        column.put("min", "-2147483648");
        column.put("max", "2147483647");
        column.put("step", 1);
        break;
      case FLOAT:
        column.put("cellType", "text");
        column.put("inputType", "number");
        break;
      case BOOLEAN:
        column.put("cellType", "boolean");
        column.put("labelTrue", "Yes");
        column.put("labelFalse", "No");
        break;
      case URI:
        column.put("cellType", "text");
        column.put("inputType", "URL");
        break;
      default:
        column.put("cellType", "text");
    }
    columns.put(column);
    // The visitor returns true only when it has filled the matrixdynamic element whose name equals
    // the parameter.
    Function<JSONObject, Boolean> visitor = (jsonObj) -> {
      boolean ret = false;
      if (jsonObj.has("type") && "matrixdynamic".equals(jsonObj.getString("type")))
        if (paramName.equals(jsonObj.getString("name"))) {
          jsonObj.put("columns", columns);
          jsonObj.put("defaultValue", elements);
          ret = true;
        }

      return ret;
    };
    SurveyJsTools.visitSurveyElements(s, visitor);
  }

}
