/*
 * Wraps a name in a one-entry JSON object and hands it to Question, for subclasses to build on.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.model.Question;

import org.json.JSONObject;

/**
 * A question that only has a name set.
 */
public class NameOnlyQuestion extends Question {

	/**
	 * @param name The given name.
	 */
	protected NameOnlyQuestion(String name) {
		// Each call builds a new JSONObject, whose only key is "name".
		super(new JSONObject().put("name", name));
	}
}
