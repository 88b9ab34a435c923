/*
 * Rewrites the questions of a SurveyJS survey JSON in place so that they show the current values
 * of a set of process parameters. adaptSurvey builds one adapter over the activity data and the
 * parameters and hands the survey to the inherited doAdaptSurvey. The overridden
 * applySurveyFixturesToQuestion receives a question as its parent array and an index, and checks
 * it against every parameter. Depending on the question type and the parameter's data type, it
 * fills a matrixdynamic question with one row per list entry, puts an iframe or the HTML of a UDT
 * into an html element, or turns the parameter's own question into an expression.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapts an existing survey for the use with generation of display data.
 */
public class GeneratedSurveyAdapter extends SurveyAdapter {
    /** The linked parameters. */
    protected final Collection<ProcessModelParameter> params;


    /**
     * Initialises the visitor.
     * 
     * @param actData The activity data.
     * @param params  The relevant process model parameters.
     */
    protected GeneratedSurveyAdapter(SurveyJsActData actData, Collection<ProcessModelParameter> params) {
        super(actData);
        // The collection is held by reference and iterated once for every question, so its order
        // decides which adaptation reaches an element first.
        this.params = params;
    }


    @Override
    protected void applySurveyFixturesToQuestion(JSONArray siblings, int index,
            SurveyJsHierTrackVisitor.PathInformation path) {
        // The question is taken from its parent array, so every put on this object changes the
        // survey itself and nothing has to be written back.
        JSONObject surveyElement = siblings.getJSONObject(index);

        // A question without a type yields null here; that only skips the list adaptation, while
        // the browser checks below still run.
        String questionType = surveyElement.optString("type", null);

        // Every parameter is tried on every question; the adapt methods compare the element name
        // themselves, so only a matching parameter actually changes the element.
        for (Parameter param : params) {
            if (null != questionType) {
                String udtName = param.getUDTName();
                // A non-null pair marks the parameter as a list whose element type is the pair's
                // first entry; without a UDT name no lookup is made and the list branch is
                // skipped.
                Pair<ProcessConstants.AdeptDataType, String> typePair =
                    null != udtName ? SystemDataConstants.getInnerType(udtName) : null;
                if (null != typePair) {
                    adaptList(surveyElement, param.getName(), typePair);
                }
            }

            // The "BrowserURL" configuration switches on the browser adaptations; when it is null,
            // neither of them runs for this parameter.
            String browserUrlConf = param.getConfiguration().getString("BrowserURL");
            if (null != browserUrlConf) {
                // In the uri case, check if the parameter is set to button explicitly.
                // If not, continue to adapt uri.
                // In the html case, also check that it is a html field (a UDT).
                if ("html".equals(questionType) && !browserUrlConf.toLowerCase().equals("button")
                        && ProcessConstants.AdeptDataType.URI == param.getDataType()) {
                    adaptBrowserUri(surveyElement, param.getName());
                    continue;
                } else if (ProcessConstants.AdeptDataType.USERDEFINED == param.getDataType()) {
                    // adaptBrowserHtml itself decides, by element name, whether to insert HTML or
                    // to switch the element to an expression.
                    adaptBrowserHtml(surveyElement, param.getName());
                }
            }
        }
    }


    /**
     * Replaces the html of the element with an Iframe that displays the uri given in the adept parameter.
     * 
     * @param surveyElement The element to modify.
     * @param paramName     The name of the parameter because the element might be nested.
     */
    protected void adaptBrowserUri(JSONObject surveyElement, String paramName) {
        // The input value of a URI parameter is read as a String, and it is read on every call,
        // even when the element name below does not match.
        String value = (String) actData.getInputValue(paramName);

        // In String.format, "%%" gives a literal percent sign, so the width becomes 100%; the two
        // %s take the escaped URL and the escaped parameter name.
        String iFrame =
            "<iframe src=\"%s\" width=\"100%%\" height=\"500vh\" name=\"%s iFrame\" title=\"External URL\">\n</iframe>";

        // Only the companion element named after the parameter plus "_html" is changed; for
        // parameter "site" that is "site_html". getString throws a JSONException when the element
        // has no name.
        if (surveyElement.getString("name").equals(paramName + "_html")) {
            surveyElement.put("html",
                String.format(iFrame, escapeHtmlAttribute(value), escapeHtmlAttribute(paramName)));
        }
    }


    /**
     * Escapes the characters that would end an HTML attribute value or start markup.
     * 
     * @param text The text to escape, may be <code>null</code>.
     * @return The escaped text, or <code>null</code> for <code>null</code> input.
     */
    private static String escapeHtmlAttribute(String text) {
        // The ampersand is replaced first, so that the entities added by the later replacements
        // are not escaped a second time; for example a"<b becomes a&quot;&lt;b.
        return null == text ? null
                : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }


    /**
     * Replaces the html of the element with the html of the provided UDT.
     * 
     * @param surveyElement The element to modify.
     * @param paramName     The name of the parameter because the element might be nested.
     */
    protected void adaptBrowserHtml(JSONObject surveyElement, String paramName) {
        // The UDT is read before the name check, but it is used only in the "_html" branch.
        UDTValue value = actData.readInputUDT(paramName);

        String elemName = surveyElement.getString("name");
        if (elemName.equals(paramName + "_html")) {
            try {
                // The whole stream, decoded as UTF-8, becomes the element's html. The IOException
                // is wrapped because the overridden caller declares no checked exceptions.
                surveyElement.put("html", StreamTools.readUtf8String(value.getInputStream()));
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        } else if (elemName.equals(paramName)) {
            // Show the parameter element itself as expression.
            surveyElement.put("type", "expression");
        }
    }


    /**
     * Sets the columns of the element and adds the list values as default values.
     * 
     * @param surveyElement The element to modify.
     * @param paramName     The name of the parameter because the element might be nested.
     * @param innerType     The inner type of the list.
     */
    protected void adaptList(JSONObject surveyElement, String paramName,
            Pair<ProcessConstants.AdeptDataType, String> innerType) {
        // getString throws when the type is missing; the caller only gets here after it has found
        // a non-null type.
        String type = surveyElement.getString("type");
        // Only a matrixdynamic question whose name equals the parameter's is filled; all other
        // elements are left unchanged.
        if ("matrixdynamic".equals(type) && paramName.equals(surveyElement.getString("name"))) {

            // The single column is named after the parameter, and createListElements uses that
            // same key for each row, so the cells line up with the column.
            surveyElement.put("columns", createListColumns(paramName, innerType.getFirst()));
            // The matrix starts with as many rows as the list has entries; an empty list leaves it
            // with no rows.
            surveyElement.put("defaultValue",
                createListElements(paramName, actData.readInputList(paramName)));

        }
    }


    /**
     * Creates the list columns and adds the correct data type for the cells.
     * 
     * @param paramName The name of the list parameter.
     * @param type      The data type of the list.
     * @return The list columns.
     */
    protected JSONArray createListColumns(String paramName, ProcessConstants.AdeptDataType type) {
        JSONArray columns = new JSONArray();

        JSONObject column = new JSONObject();
        column.put("name", paramName);
        // "text" is the default cell type; only the BOOLEAN case replaces it.
        column.put("cellType", "text");

        switch (type) {
            case INTEGER:
                column.put("inputType", "number");
                // The bounds are the Java int range, written as strings.
                column.put("min", "-2147483648");
                column.put("max", "2147483647");
                // A step of 1 restricts the cell to integer values.
                column.put("step", 1);
                break;

            // Floats get a number input without a step, so fractional values are accepted.
            case FLOAT:
                column.put("inputType", "number");
                break;

            case BOOLEAN:
                column.put("cellType", "boolean");
                column.put("labelTrue", "Yes");
                column.put("labelFalse", "No");
                break;

            case URI:
                column.put("inputType", "URL");
                break;

            // Every other data type keeps a plain text cell with no input type.
            default:
                break;
        }
        columns.put(column);

        return columns;
    }


    /**
     * Creates the list elements from the provided list.
     * 
     * @param paramName The name of the list parameter.
     * @param iList     The list.
     * @return The list elements.
     */
    protected JSONArray createListElements(String paramName, List<Serializable> iList) {
        JSONArray elements = new JSONArray();
        // Each entry becomes an object with one key; for parameter "n", the list [3, 7] gives
        // [{"n":"3"},{"n":"7"}].
        for (Serializable listObj : iList) {
            JSONObject obj = new JSONObject();
            // toString is used for every entry, so numbers and booleans also arrive as strings.
            obj.put(paramName, listObj.toString());
            elements.put(obj);
        }
        return elements;
    }


    /**
     * Adapts the provided survey for the use with generation of display data.
     * 
     * @param actData The activity data.
     * @param survey  The survey.
     * @param params  The relevant parameters.
     */
    public static void adaptSurvey(SurveyJsActData actData, JSONObject survey,
            Collection<ProcessModelParameter> params) {
        // A fresh adapter is created for each call, so no state carries over from one survey to
        // the next.
        new GeneratedSurveyAdapter(actData, params).doAdaptSurvey(survey);
    }
}
