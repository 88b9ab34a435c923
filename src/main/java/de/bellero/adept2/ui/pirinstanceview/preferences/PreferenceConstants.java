/*
 * Defines the preference store keys for the instance view's display settings.
 * PreferenceInitializer sets defaults for seven of these fourteen keys.
 */
package de.bellero.adept2.ui.pirinstanceview.preferences;

public class PreferenceConstants {
  /**
   * Each value is the literal key in the store, so renaming one leaves values saved under the old
   * key unread.
   */
  public static final String P_EDITOR_DATA_EDGES_VISIBLE = "EditorDataEdgesVisiblePreference";

  public static final String P_EDITOR_DATA_ELEMENTS_VISIBLE =
      "EditorDataElementsVisiblePreference";

  /**
   * No default is registered for this key or for the other keys absent from PreferenceInitializer,
   * so the store's built-in type default applies until a value is saved.
   */
  public static final String P_EDITOR_SYSTEM_DATA_EDGES_VISIBLE =
      "EditorSystemDataEdgesVisiblePreference";

  public static final String P_EDITOR_DECISION_DATA_EDGES_VISIBLE =
      "EditorDecisionDataEdgesVisiblePreference";

  public static final String P_EDITOR_SYSTEM_DATA_ELEMENTS_VISIBLE =
      "EditorSystemDataElementsVisiblePreference";

  public static final String P_EDITOR_SYNC_EDGE_VISIBLE = "EdiorSyncEdgeVisiblePreference";

  public static final String P_EDITOR_DECISION_DATA_ELEMENTS_VISIBLE =
      "EditorDecisionDataElementVisiblePreference";

  public static final String P_EDITOR_DEPENDENCY_VISIBILITY_MODE =
      "EditorDependencyVisibilityModePreference";

  public static final String P_EDITOR_HIDDEN_NODES_VISIBLE = "EditorHiddenNodesVisiblePreference";

  /**
   * Holds a one-letter string whose default is "h".
   */
  public static final String P_EDITOR_GRAPH_ORIENTATION = "GraphOrientationPreference";

  /**
   * Integer spacing values; the defaults are 40 here and 20 for vertical spacing.
   */
  public static final String P_EDITOR_HORIZONTAL_SPACING = "EditorHorizontalSpacingPreference";

  public static final String P_EDITOR_VERTICAL_SPACING = "EditorVerticalSpacingPreference";

  public static final String P_SCROLL_TO_CHANGES = "EditorScrollToChanges";

  public static final String P_FIGURE_PROVIDER = "FigureProvider";
}
