/*
 * Prepares a SurveyJS model for one activity, in place. Placeholders in expressions are filled
 * first. Each element, reached through its sibling array, is then adjusted against the activity's
 * input and output parameters. Question fields are then replaced across every JSON object, and a
 * template version member is written last. The adjustments cover dropdown render hints, required
 * and read-only flags, a PDF viewer element after URI questions flagged isPdf, file preview and a
 * generated tooltip.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.JsonObjectVisiting;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.extensions.surveyjs.VariableReplacer;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyAdapter {

	protected final SurveyJsActData actData;

	protected final VariableReplacer varRepl;

	protected SurveyAdapter(SurveyJsActData actData) {
		this.actData = actData;
		this.varRepl = new VariableReplacer(actData);
	}

	/**
	 * Takes the sibling array and index rather than the element, so a viewer element can be
	 * inserted or updated right after the question.
	 */
	protected void applySurveyFixturesToQuestion(JSONArray siblings, int index, SurveyJsHierTrackVisitor.PathInformation path) {
		JSONObject surveyElement = siblings.getJSONObject(index);
		Question q = new Question(surveyElement);
		String type = q.getType();
		if (null == type) {
			// When type is missing, cellType stands in; the type is consulted again only for the
			// file preview check.
			type = surveyElement.optString("cellType", null);
		} else if ("dropdown".equals(type)) {
			surveyElement.remove("renderAs");
			surveyElement.remove("renderAs2");
		}

		String qName = surveyElement.optString("name", null);
		// An element holding child elements, template elements, columns or nested questions gets
		// none of the parameter-based fixtures. The tooltip part below still runs for it.
		boolean hasChildren = surveyElement.has("elements") || surveyElement.has("templateElements")
				|| surveyElement.has("columns") || surveyElement.has("questions");
		if (null != qName && !hasChildren) {
			// this is a question
			String qPathJson = SurveyJsTools.getQuestionPathJson(path.getNames(), qName);
			// Parameters are looked up by the question's name path as built by SurveyJsTools, so
			// nested questions resolve to their own parameters.
			Parameter inputParam = actData.getInputParam(qPathJson);
			Parameter outputParam = actData.getOutputParam(qPathJson);
			boolean hasOutput = (null != outputParam);
			// When the activity has an output named Survey Data, questions without their own
			// output are not made read-only below.
			boolean hasJsonOutput = actData.hasOutputParam("Survey Data");
			boolean isURL = (null != inputParam && ProcessConstants.AdeptDataType.URI == inputParam.getDataType())
					|| (hasOutput && ProcessConstants.AdeptDataType.URI == outputParam.getDataType());

			if (isURL) {
				if (surveyElement.optBoolean("isPdf")) {
					Object inputValue = actData.getInputValue(qPathJson);
					JSONObject nextEle = (1 + index) < siblings.length() ? siblings.getJSONObject(index + 1) : null;
					// A following html element flagged isPdf is treated as this question's viewer.
					// It is hidden when there is no input value, otherwise shown with a fresh
					// object tag. A new viewer is inserted only when no such element follows and a
					// value exists.
					if (null != nextEle && nextEle.has("html") && nextEle.has("isPdf")) {
						if (null == inputValue) {
							nextEle.put("visible", false);
						} else {
							nextEle.put("visible", true);
							String viewer;
							if (surveyElement.optBoolean("useGoogleDocs")) {
								viewer = "<object data=\"http://docs.google.com/gview?url=%s&embedded=true\"\" width=\"100%%\">";
							} else {
								viewer = "<object data=\"%s\" width=\"100%%\" height=\"500vh\" type=\"application/pdf\">";
							}
							// After format, %% in the templates yields a literal percent sign. The
							// value is escaped so quotes inside it cannot close the data
							// attribute.
							viewer = String.format(viewer, escapeHtmlAttribute(inputValue));
							nextEle.put("html", viewer);
						}
					} else {
						if (null != inputValue) {
							JSONObject html = new JSONObject();
							html.put("type", "html");
							html.put("isPdf", true);
							String viewer;
							if (surveyElement.optBoolean("useGoogleDocs")) {
								viewer = "<object data=\"http://docs.google.com/gview?url=%s&embedded=true\"\" width=\"100%%\">";
							} else {
								viewer = "<object data=\"%s\" width=\"100%%\" height=\"500vh\" type=\"application/pdf\">";
							}
							viewer = String.format(viewer, escapeHtmlAttribute(inputValue));
							html.put("html", viewer);
							SurveyJsTools.addToPos(index + 1, html, siblings);
						}
					}
				}
			}

			// Single checkboxes are never forced to be required, even with a mandatory output.
			if (hasOutput && !outputParam.isOptional() && !q.isSingleCheckbox()) {
				surveyElement.put("isRequired", true);
			} else if (!hasOutput && !hasJsonOutput) {
				surveyElement.put("readOnly", true);
			}

			if ("file".equals(type)) {
				surveyElement.put("showPreview", true);
			}
		}
		List<String> fileTypes = q.getAcceptedFileTypes();
		int maxFileSize = q.getMaxFileSize();
		Pair<Boolean, String> inputFormat = q.getInputFormat();
		// An existing tooltip is never replaced, and file limits take precedence over the input
		// format. Types [.pdf] with a maximum of 1024 give <p>Accepted
		// Files:<br>.pdf<br></p><p>Maximum File Size: 1024 Bytes</p>.
		if (!surveyElement.has("tooltip")) {
			if (fileTypes.isEmpty() && 0 >= maxFileSize) {
				if (null != inputFormat) {
					StringBuilder sb = new StringBuilder("<p>");
					// True marks a regular expression, false an input mask.
					if (inputFormat.getFirst()) {
						sb.append("Regular Expression");
					} else {
						sb.append("Inputmask Pattern");
					}
					sb.append(":<br>").append(inputFormat.getSecond()).append("</p>");
					surveyElement.put("tooltip", sb.toString());
				}
			} else {
				StringBuilder sb = new StringBuilder();
				if (!fileTypes.isEmpty()) {
					sb.append("<p>Accepted Files:<br>");
					for (String fileType : fileTypes) {
						sb.append(fileType).append("<br>");
					}
					sb.append("</p>");
				}
				if (0 < maxFileSize) {
					sb.append("<p>Maximum File Size: ").append(maxFileSize).append(" Bytes");
					sb.append("</p>");
				}
				surveyElement.put("tooltip", sb.toString());
			}
		}
	}

	/**
	 * Escapes both quote kinds and markup characters, e.g. a"b&c becomes a&quot;b&amp;c. A null
	 * value becomes "null".
	 */
	private static String escapeHtmlAttribute(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected JSONObject doAdaptSurvey(JSONObject survey) {
		// first update all placeholders
		varRepl.updateExpressionsValues(survey);
		// check every element for needed fixtures
		Consumer<Triple<JSONArray, Integer, SurveyJsHierTrackVisitor.PathInformation>> fixer = (t) -> {
			applySurveyFixturesToQuestion(t.getFirst(), t.getSecond(), t.getThird());
		};
		SurveyJsHierTrackVisitor.SiblingVisitor visitor = new SurveyJsHierTrackVisitor.SiblingVisitor(fixer);
		SurveyJsVisiting.visitSurveyElements(survey, visitor);
		// replace the question fields in the whole model
		JsonObjectVisiting.visitJsonObject(survey, JsonObjectVisiting.JsonObjectVisitor.visitAll(varRepl::replaceQuestionFields));
		survey.put("BelleRoSurveyTemplateVersion", "15.0.0");

		return survey;
	}

	public static void adaptSurvey(SurveyJsActData actData, JSONObject survey) {
		// Changes the given survey in place; doAdaptSurvey returns that same object.
		new SurveyAdapter(actData).doAdaptSurvey(survey);
	}
}
