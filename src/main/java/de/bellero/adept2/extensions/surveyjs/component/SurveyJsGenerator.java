/*
 * Builds a SurveyJS form definition as a JSONObject from an activity's read and write parameters.
 * generateSurvey merges both sets into one position-ordered set and tags each parameter with a
 * direction: false for input only, true for output only, null for both. It then groups the
 * parameters by their "Section" configuration and emits one panel per named section on a single
 * page. Each parameter becomes a question through createElement, which picks
 * createParamTypeElement or createBasicElement; user-defined types go on to createUserdefinedType.
 * panelNameCount lives on the instance, so dynamic panel names keep counting up across calls on
 * the same generator.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyJsGenerator {

  /**
   * Counter for panel names
   */
  protected int panelNameCount = 0;

  /**
   * Generates a SurveyJS json.
   *
   * @param activity Activity to generate the json for.
   * @return JSON for SurveyJS.
   */
  public JSONObject generateSurvey(AbstractActivity activity) {
    Set<? extends Parameter> input  = activity.getParameters(ActivityConstants.AccessType.READ);
    Set<? extends Parameter> output = activity.getParameters(ActivityConstants.AccessType.WRITE);
    return generateSurvey(input, output);
  }

  /**
   * Parses the single parameters to a JSON-Object for SurveyJS
   *
   * @param input Input-parameters of the activity.
   * @param output Output-parameters of the activity.
   * @return JSON-Object with all input and output-parameters for this activity
   */
  @SuppressWarnings("boxing")
  public JSONObject generateSurvey(Set<? extends Parameter> input, Set<? extends Parameter> output) {
    JSONObject ret = new JSONObject();

    Comparator<Parameter                 > paramComp         = new ParameterComparator("Position");
    // Compares only the Parameter and ignores the Boolean, so a pair's direction never affects its
    // order or identity in a TreeSet. The TreeSet keeps only one of any pairs the comparator ranks
    // as equal.
    Comparator<Pair<Parameter, Boolean>> directedParamComp = (p1, p2) -> paramComp.compare(p1.getFirst(), p2.getFirst());

    JSONArray pages = new JSONArray();
    ret.put("pages", pages);
    ret.put("showQuestionNumbers", "off");
    ret.put("BelleRoSurveyTemplateVersion", "14.3.1");

    JSONObject outline  = new JSONObject();
    JSONArray  elements = new JSONArray();
    outline.put("elements", elements);
    pages.put(outline);

    // direction per parameter: false for input only, true for output only, null for input and output
    Collection<Pair<Parameter, Boolean>> ioSet = new TreeSet<>(Comparator.nullsLast(directedParamComp));

    // Keyed by name, so an output parameter is matched to an input of the same name even when it
    // is a different object.
    Map<String, Parameter> inParams = new HashMap<>(input.size());
    if (0 < input.size()) {
      Boolean direction = false;
      for (Parameter param : input) {
        ioSet.add(new Pair<>(param, direction));
        inParams.put(param.getName(), param);
      }
    }
    if (0 < output.size()) {
      for (Parameter param : output) {
        Boolean direction = true;
        if (inParams.containsKey(param.getName())) {
          // Works with a false direction because the comparator looks only at the parameter, so
          // this finds the input entry. The output object then stands for both directions.
          // Example: inputs {a,b} and outputs {b,c} give a=false, b=null (the output's b) and
          // c=true.
          ioSet.remove(new Pair<>(inParams.get(param.getName()), false));
          direction = null;
        }
        ioSet.add(new Pair<>(param, direction));
      }
    }

    // Panels are emitted in the position order of each section's first parameter. The elements
    // inside one section are sorted.
    Map<String, Collection<Pair<Parameter, Boolean>>> map = new LinkedHashMap<>();
    // Reused for every section to sort its HashSet group back into position order, and emptied
    // after each section.
    SortedSet<Pair<Parameter, Boolean>>               ss  = new TreeSet<>(Comparator.nullsLast(directedParamComp));

    // divide the Parameters in collections according to the Section in the ActivityConfiguration
    String currentSection = null;
    // Iterates in position order, so a parameter without a Section joins the nearest preceding
    // parameter's section. Parameters before the first Section get a null key and become top-level
    // elements.
    for (Pair<Parameter, Boolean> param : ioSet) {
      ActivityConfiguration actConf  = param.getFirst().getConfiguration();
      String                section = StringTools.trimToNull(actConf.getString("Section"));

      if (null != section)
        currentSection = section;
      else
        section = currentSection;

      Collection<Pair<Parameter, Boolean>> paramColl;
      if (map.containsKey(section))
        paramColl = map.get(section);
      else {
        // The group is unordered, so the loop below re-sorts it through ss. The LinkedHashMap
        // keeps sections in order of first appearance. A section that reappears after another
        // section is merged into its earlier group.
        paramColl = new HashSet<>();
        map.put(section, paramColl);
      }

      paramColl.add(param);
    }

    for (Map.Entry<String, Collection<Pair<Parameter, Boolean>>> p : map.entrySet()) {
      Collection<Pair<Parameter, Boolean>> paramColl = p.getValue();

      if (null != paramColl) {
        JSONArray panelArray = elements;
        // A null key has no panel, so its elements go straight into the page's element list. A
        // named section uses its text as both the panel name and the title.
        if (null != p.getKey()) {
          JSONObject panel = new JSONObject();
          panel.put("type", "panel");
          panel.put("name", p.getKey());
          panelArray = new JSONArray();
          panel.put("elements", panelArray);
          panel.put("title", p.getKey());
          elements.put(panel);
        }
        ss.addAll(p.getValue());
        for (Pair<Parameter, Boolean> pair : ss) {
          Parameter pf = pair.getFirst();
          // Any non-null BrowserURL adds an ordinary input element for the parameter ahead of the
          // element that createElement returns, so such a parameter yields two entries.
          if (null != pf.getConfiguration().getString("BrowserURL"))
            panelArray.put(createBasicElement(pf, pair.getSecond(), pf.getDataType(), pf.getUDTName()));
          panelArray.put(createElement(pf, pair.getSecond()));
        }
      }
      // Without this, elements from earlier sections would be emitted again in every later panel.
      ss.clear();
    }

    return ret;
  }

  /**
   * Creates the JSON Element structure for a parameter.
   *
   * @param param Parameter to parse.
   * @return JSON object for one parameter.
   */
  protected JSONObject createElement(Parameter param, Boolean isOutput) {
    JSONObject ret;

    // A value in any one of these three keys sends the parameter to createParamTypeElement. All
    // other parameters are built only from their data type.
    if (StringTools.hasValue(param.getConfiguration().getString("Select"))
        || StringTools.hasValue(param.getConfiguration().getString("BrowserURL"))
        || StringTools.hasValue(param.getConfiguration().getString("Datetype")))
      ret = createParamTypeElement(param, isOutput);
    else
      ret = createBasicElement(param, isOutput, param.getDataType(), param.getUDTName());

    return ret;
  }

  /**
   * Creates the JSON Element for a non-basic parameter (Such like a parameter with select-atribute).
   *
   * @param param Parameter to parse.
   * @return JSON object for one parameter.
   */
  @SuppressWarnings("boxing")
  protected JSONObject createParamTypeElement(Parameter param, Boolean isOutput) {
    JSONObject ret = new JSONObject();
    String     conf;
    conf = param.getConfiguration().getString("Select");
    if (StringTools.hasValue(conf)) {
      // Example entries: "1=One,2=Two". For an INTEGER parameter this gives value 1 with text
      // "One". A plain entry "red" uses "red" as both text and value.
      String[] entries = conf.trim().split(",");
      ret.put("type", "dropdown");
      ret.put("name", param.getName());
      JSONArray array = new JSONArray();
      ret.put("choices", array);
      // Only a pure input (false) is read-only. Outputs and in/out parameters stay editable, and
      // the next check marks them required unless they are optional.
      if (null != isOutput && !isOutput)
        ret.put("readOnly", true);
      if ((null == isOutput || isOutput) && !param.isOptional())
        ret.put("isRequired", true);

      for (String entry : entries) {
        JSONObject item = new JSONObject();
        // Only the text between the first and second "=" is kept. parts[0] is trimmed before
        // parseInt for INTEGER parameters.
        String[]   parts = entry.trim().split("=");

        Integer intValue;
        // Integer.parseInt throws NumberFormatException when an entry's value part is not a
        // number, which aborts the whole survey generation.
        if (ProcessConstants.AdeptDataType.INTEGER.equals(param.getDataType()))
          intValue = Integer.parseInt(parts[0].trim());
        else
          intValue = null;

        // parts[1] is not trimmed, so "1= One" keeps the leading space in its text.
        if (1 < parts.length)
          item.put("text", parts[1]);
        else if (null != intValue)
          item.put("text", intValue);
        else
          item.put("text", parts[0]);

        if (null != intValue)
          item.put("value", intValue);
        else
          item.put("value", parts[0]);
        array.put(item);
      }
    }
    // Writes into the same ret as the Select branch. When both keys are set, this block replaces
    // the dropdown's type and name, while its choices stay in the object.
    conf = param.getConfiguration().getString("BrowserURL");
    if (null != conf) {
      // The comparison ignores case. Any other value is used as the URL of the iframe.
      if (!conf.toLowerCase().equals("button")) {
        ret.put("type", "html");
        ret.put("name", param.getName() + "_html");
        // A URI parameter gets an html element with no html key. Its URL input comes from the
        // basic element added in generateSurvey.
        if (ProcessConstants.AdeptDataType.URI != param.getDataType()) {
          // %% is the format escape for a literal percent, so the output reads width="100%".
          String html = "<iframe src=\"%s\" width=\"100%%\" height=\"500vh\" name=\"%s iFrame\" title=\"External URL\">\n</iframe>";
          ret.put("html", String.format(html, conf, param.getName()));
        }
      } else {
        // The button is only made for input or in/out parameters. For a pure output, ret gets no
        // type or name here.
        if (null == isOutput || !isOutput) {
          String html = param.getName() + "_button";
          ret.put("type", "html");
          ret.put("name", html);
          html = String.format("<button class='browserButton' name=%s>Open in Browser</button>", html);
          ret.put("html", html);
        }
      }
      if ((null == isOutput || isOutput) && !param.isOptional())
        ret.put("isRequired", true);
    } else {
      // Reached only without a BrowserURL. It replaces ret, so any dropdown built from Select is
      // discarded, and it overrides the inputType with the Datetype value.
      if (StringTools.hasValue(param.getConfiguration().getString("Datetype"))) {
        ret = createBasicElement(param, isOutput, param.getDataType(), param.getUDTName());
        ret.put("inputType", param.getConfiguration().getString("Datetype"));
      }
    }

    return ret;
  }

  /**
   * Creates the JSON Element for a basic parameter.
   *
   * @param param Parameter to parse.
   * @return JSON object for one parameter.
   */
  @SuppressWarnings("boxing")
  protected JSONObject createBasicElement(Parameter param, Boolean isOutput, final ProcessConstants.AdeptDataType adt, String udtName) {
    JSONObject ret   = new JSONObject();
    String     pName = param.getName();

    ret.put("name", pName);
    // A switch on a null adt throws NullPointerException. A data type with no case leaves an
    // element holding only its name.
    switch (adt) {
      case BOOLEAN:
        ret.put("type", "boolean");
        ret.put("labelTrue", "Yes");
        ret.put("labelFalse", "No");
        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
        break;
      case STRING:
        // A "Lines" value makes a multi-line comment field whose rows are taken as the configured
        // string. Single-line text fields get the description instead.
        String conf = param.getConfiguration().getString("Lines");
        if (StringTools.hasValue(conf)) {
          ret.put("type", "comment");
          ret.put("rows", conf);
        } else {
          ret.put("type", "text");
          ret.put("description", param.getDescription());
        }
        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
        break;
      case FLOAT:
      case INTEGER:
        ret.put("type", "text");
        ret.put("inputType", "number");
        ret.put("description", param.getDescription());
        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
        break;
      case DATE:
        ret.put("type", "text");
        ret.put("inputType", "date");
        ret.put("description", param.getDescription());
        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
        break;
      case URI:
        ret.put("type", "text");
        ret.put("inputType", "url");
        ret.put("description", param.getDescription());
        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
        break;
      case USERDEFINED:
        // Replaces ret entirely. The required flag below is then added to the user-defined result.
        ret = createUserdefinedType(param, isOutput, udtName);
        break;
    }
    // Applies to outputs and in/out parameters (direction true or null) that are not optional,
    // whatever their data type.
    if ((null == isOutput || isOutput) && !param.isOptional())
      ret.put("isRequired", true);

    return ret;
  }

  protected JSONObject
      createUserdefinedType(Parameter param, Boolean isOutput, String udtName) {
    JSONObject ret   = new JSONObject();
    String     pName = param.getName();

    if (SystemDataConstants.isListUdt(udtName) || SystemDataConstants.isSerialisedList(udtName)) {
      // list of items or serialised list
      ret.put("name", pName + "_panel" + panelNameCount++);
      ret.put("type", "paneldynamic");
      // The second and third values give the inner data type and UDT name. Passing them back into
      // createBasicElement lets a list of lists recurse into nested paneldynamic templates.
      Triple<Boolean, ProcessConstants.AdeptDataType, String> ptype = SystemDataConstants.getInnerType(udtName, true);
      JSONArray panelElements = new JSONArray();
      ret.put("templateElements", panelElements);

      // The template question reuses the parameter's own name and its direction and required
      // rules.
      panelElements.put(createBasicElement(param, isOutput, ptype.getSecond(), ptype.getThird()));

      if (null != isOutput && !isOutput)
        ret.put("readOnly", true);
    } else {
      ret.put("name", pName);

      if ("File".equals(udtName)) {
        // file upload
        ret.put("type", "file");
        // maxSize is stored as the string "0", not a number.
        ret.put("maxSize", "0");
        ret.put("storeDataAsText", false);

        if (null != isOutput && !isOutput)
          ret.put("readOnly", true);
      } else if ("Survey Data".equals(pName)) {
        // ignore
      } else {
        // Other user-defined types also become file uploads, but without storeDataAsText or
        // readOnly. A parameter named "Survey Data" gets an element holding only its name.
        ret.put("type", "file");
        ret.put("maxSize", "0");
      }
    }

    return ret;
  }
}
