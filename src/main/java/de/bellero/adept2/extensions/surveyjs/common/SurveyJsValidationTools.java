/*
 * Builds one entry of the validation report, a JSON object that holds only the message under
 * KEY_MESSAGE.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import org.json.JSONObject;

/**
 * Builds the entries of the validation report that is sent back to the survey page, keyed by
 * question name.
 */
public class SurveyJsValidationTools {

	/** Key of the message in a report entry. */
	public static final String KEY_MESSAGE = "message";

	/**
	 * Creates the report entry for one invalid value.
	 *
	 * @param message The message to show for the value.
	 * @return The entry, e.g. <code>{"message": "A value is required"}</code>.
	 */
	public static JSONObject createReportEntry(String message) {
		// JSONObject.put returns the object itself, so the entry is built and returned in one
		// expression; org.json drops a key that is put with null.
		return new JSONObject().put(KEY_MESSAGE, message);
	}
}
