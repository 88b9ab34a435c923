/*
 * Reads three CSTNU editor display options from a JFace preference store and turns each stored
 * string into an enum constant. Each option has a key built from a shared prefix. Its allowed
 * values are the names of its enum's constants, and the initializer, the preference page and the
 * getters all use these same strings. Each getter falls back to a fixed default when the stored
 * string does not parse.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class CSTNUEditorPreferences implements IPropertyChangeListener {
	/**
	 * Prefix of all configuration keys for this category
	 */
	private static final String		CONF_PREFIX						= "CSTNUEditorPreferences.";
	/**
	 * Store key for the option that the MultiArrowLabel getter reads; the preference page and the
	 * initializer use the same key.
	 */
	public static final String		CONF_MULTI_ARROW_LABEL			= CONF_PREFIX + "MultiArrowLabel";
	/**
	 * @ConfValue DEFAULT (Mixed)
	 */
	public static final String		CONF_MULTI_ARROW_LABEL_DEFAULT	= MultiArrowLabel.DEFAULT.toString();
	/**
	 * @ConfValue MORRIS (Separate)
	 */
	public static final String		CONF_MULTI_ARROW_LABEL_MORRIS	= MultiArrowLabel.MORRIS.toString();
	public static final String		CONF_SINGLE_ARROW_TYPE			= CONF_PREFIX + "SingleArrowType";
	/**
	 * @ConfValue MIXED
	 */
	public static final String		CONF_SINGLE_ARROW_TYPE_MIXED	= SingleArrowType.MIXED.toString();
	/**
	 * @ConfValue SEPERATE_CONTINGENT
	 */
	public static final String		CONF_SINGLE_ARROW_TYPE_SEPERATE_CONTINGENT	= SingleArrowType.SEPERATE_CONTINGENT.toString();
	/**
	 * @ConfValue GUARDED
	 */
	public static final String		CONF_SINGLE_ARROW_TYPE_SEPERATE_GUARDED		= SingleArrowType.GUARDED.toString();
	public static final String		CONF_VALUE_REPRESENTATION			= CONF_PREFIX + "";
	/**
	 * @ConfValue TIMESTAMP
	 */
	public static final String		CONF_VALUE_REPRESENTATION_TIMESTAMP	= ValueRepresentation.TIMESTAMP.toString();
	/**
	 * @ConfValue SECONDS
	 */
	public static final String		CONF_VALUE_REPRESENTATION_SECONDS	= ValueRepresentation.SECONDS.toString();

	/**
	 * The stored value strings are these constant names, because enum toString returns the name
	 * and valueOf parses it back; renaming a constant makes older stored values fall back to the
	 * getter's default.
	 */
	public enum MultiArrowLabel {
		DEFAULT, MORRIS
	}
	
	public enum SingleArrowType {
		MIXED,
		SEPERATE_CONTINGENT,
		GUARDED
	}
	
	
	public enum ValueRepresentation {
		TIMESTAMP, SECONDS
	}

	/**
	 * The same store is passed to the constructor and read by each getter on every call, so a
	 * getter always returns the value saved at that moment.
	 */
	private IPreferenceStore store;

	/**
	 * Registers this object as a property change listener on the given store, so the store must
	 * not be null.
	 */
	public CSTNUEditorPreferences(IPreferenceStore store) {
		this.store = store;

		this.store.addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
	}

	public MultiArrowLabel getMultiArrowLabel() {
		String value = store.getString(CONF_MULTI_ARROW_LABEL);
		try {
			// valueOf throws on a string that matches no constant and on null; the catch below
			// turns both into the default, so a mistyped stored value such as "MORRIS " with a
			// trailing space yields DEFAULT.
			MultiArrowLabel arrowLabel = MultiArrowLabel.valueOf(value);
			return arrowLabel != null ? arrowLabel : CSTNUEditorPreferences.MultiArrowLabel.DEFAULT;
		} catch (Exception e) {
		}
		return MultiArrowLabel.DEFAULT;
	}

	public SingleArrowType getSingleArrowType() {
		// Same parse-or-default scheme as getMultiArrowLabel, with MIXED as the fallback.
		String value = store.getString(CONF_SINGLE_ARROW_TYPE);
		try {
			SingleArrowType arrowType = SingleArrowType.valueOf(value);
			return arrowType != null ? arrowType : CSTNUEditorPreferences.SingleArrowType.MIXED;
		} catch (Exception e) {
		}
		return SingleArrowType.MIXED;
	}
	
	public ValueRepresentation getValueRepresentation() {
		// Same parse-or-default scheme, with TIMESTAMP as the fallback.
		String value = store.getString(CONF_VALUE_REPRESENTATION);
		try {
			ValueRepresentation valueRepresentation = ValueRepresentation.valueOf(value);
			return valueRepresentation != null ? valueRepresentation : ValueRepresentation.TIMESTAMP;
		} catch (Exception e) {
		}
		return ValueRepresentation.TIMESTAMP;
	}
}
