/*
 * Names the preference store keys for the process editor's display options, such as which data
 * edges, data elements, sync edges and hidden nodes are shown, graph orientation, spacing,
 * scrolling to changes and the figure provider. The keys are the stored identifiers, so renaming a
 * value loses settings already saved under the old key.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

/**
 * Preference constants used for dialogs and preferencestore
 * 
 */
public class PreferenceConstants
{

	public static final String P_EDITOR_DATA_EDGES_VISIBLE = "EditorDataEdgesVisiblePreference";

	public static final String P_EDITOR_DATA_ELEMENTS_VISIBLE = "EditorDataElementsVisiblePreference";

	public static final String P_EDITOR_SYSTEM_DATA_EDGES_VISIBLE = "EditorSystemDataEdgesVisiblePreference";

	public static final String P_EDITOR_DECISION_DATA_EDGES_VISIBLE = "EditorDecisionDataEdgesVisiblePreference";

	public static final String P_EDITOR_SYSTEM_DATA_ELEMENTS_VISIBLE = "EditorSystemDataElementsVisiblePreference";

	public static final String P_EDITOR_SYNC_EDGE_VISIBLE = "EdiorSyncEdgeVisiblePreference";

	public static final String P_EDITOR_DECISION_DATA_ELEMENTS_VISIBLE = "EditorDecisionDataElementVisiblePreference";

	public static final String P_EDITOR_DEPENDENCY_VISIBILITY_MODE = "EditorDependencyVisibilityModePreference";

	public static final String P_EDITOR_HIDDEN_NODES_VISIBLE = "EditorHiddenNodesVisiblePreference";

	/**
	 * Its value is compared with "h" when layouts pick horizontal or vertical direction.
	 */
	public static final String P_EDITOR_GRAPH_ORIENTATION = "GraphOrientationPreference";

	public static final String P_EDITOR_HORIZONTAL_SPACING = "EditorHorizontalSpacingPreference";

	public static final String P_EDITOR_VERTICAL_SPACING = "EditorVerticalSpacingPreference";

	public static final String P_SCROLL_TO_CHANGES = "EditorScrollToChanges";

	public static final String P_FIGURE_PROVIDER = "FigureProvider";

}
