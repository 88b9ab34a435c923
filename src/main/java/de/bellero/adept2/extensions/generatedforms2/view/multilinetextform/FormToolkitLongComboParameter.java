/*
 * Long-valued combo whose Select entries are parsed with Long.valueOf. Entries with no value part,
 * and entries whose text is not a number, both map to Long.MIN_VALUE; only the second case is
 * logged as severe.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import java.util.logging.Logger;

import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitLongComboParameter extends FormToolkitComboParameter<Long> {

	protected final Logger logger;

	protected FormToolkitLongComboParameter(Long initialValue, FormToolkit formToolkit, final Logger logger) {
		super(initialValue, formToolkit);
		this.logger = logger;
	}

	@Override
	protected Class<Long> getValueType() {
		return Long.class;
	}

	@Override
	protected Long parseValue(String value) {
		return sParseValue(value, logger);
	}

	/**
	 * Static, so it works without an instance: "12" gives 12, while "x" is logged and gives
	 * Long.MIN_VALUE.
	 */
	public static Long sParseValue(String value, final Logger logger) {
		Long longValue;

		try {
			longValue = Long.valueOf(value);
		} catch (NumberFormatException e) {
			String message = String.format("Illegal Select value in form! %s is not a valid long value.", value);
			logger.severe(message);
			longValue = Long.MIN_VALUE; // use constant for illegal input
		}

		return longValue;
	}

	@Override
	protected Long defaultValue(String entry) {
		return Long.MIN_VALUE;
	}

	@Override
	protected int getIndexOf(Long value) {
		// Returns the first position whose value equals the argument, so several MIN_VALUE entries
		// all resolve to the first of them; null gives -1.
		for (int i = 0; i < getValues().length; i++) {
			if (getValues()[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
