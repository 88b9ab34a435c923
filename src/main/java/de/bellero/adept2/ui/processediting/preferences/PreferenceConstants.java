/*
 * Holds the keys under which the preference pages store their values; renaming a string leaves
 * values saved under the old key unread.
 */
package de.bellero.adept2.ui.processediting.preferences;

/**
 * Constants used to store preference values.
 * 
 */
public class PreferenceConstants
{
	public static final String P_EDITOR_GENERIC_ACTIVITY_CONFIGURATION = "EditorGenericActivityConfiguration";

	public static final String P_CHECKS_RUNCONSISTENCY = "ChecksRunConsistencyPreference";

	public static final String P_CHECKS_RUNSTRUCTURE = "ChecksRunStructurePreference";

	public static final String P_CHECKS_CHECK_SET = "ChecksRunCheckSet";

}
