/*
 * Decides whether a question, or a question together with all its enclosing containers, must be
 * answered.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.model.Question;

import org.json.JSONObject;

public class SurveyJsModelTools {

	public static boolean isRequired(Question q) {
		return (q.isVisible() && !q.isReadOnly() && q.isRequired()) || q.isSingleCheckbox();
	}

	/**
	 * An empty path gives true; the loop stops at the first container that is not required.
	 */
	public static boolean isRequired(SurveyJsHierTrackVisitor.PathInformation path) {
		boolean ret = true;
		for (JSONObject curr : path) {
			ret &= isRequired(new Question(curr));
			if (!ret) {
				break;
			}
		}
		return ret;
	}

}
