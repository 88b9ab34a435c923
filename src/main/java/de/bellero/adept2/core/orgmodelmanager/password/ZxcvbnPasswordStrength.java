/*
 * Keeps a serialisable snapshot of a zxcvbn Strength result. The constructor copies score and
 * guesses and resolves the feedback warning and suggestions into the given locale once, so the
 * getters need no locale and return stored values.
 */
package de.bellero.adept2.core.orgmodelmanager.password;

import com.nulabinc.zxcvbn.Feedback;
import com.nulabinc.zxcvbn.Strength;

import de.bellero.adept2.model.orgmodel.PasswordStrength;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ZxcvbnPasswordStrength implements PasswordStrength, Serializable {

	/** explicit versionUID for serialisable class */
	private static final long serialVersionUID = 1L;

	private final int score;
	private final double guesses;
	private final String problem;
	private final List<String> suggestions;


	protected ZxcvbnPasswordStrength(Strength strength, Locale locale) {

		this.score = strength.getScore();
		this.guesses = strength.getGuesses();

		Feedback feedback = strength.getFeedback();
		this.problem = feedback.getWarning(locale);
		// Wrapped read-only so callers of getSuggestions cannot add or remove entries through it.
		this.suggestions = Collections.unmodifiableList(feedback.getSuggestions(locale));
	}


	@Override
	public int getScore() {
		return score;
	}

	@Override
	public double getGuesses() {
		return guesses;
	}


	@Override
	public String getProblem() {
		return problem;
	}


	@Override
	public List<String> getSuggestions() {
		return suggestions;
	}
}
