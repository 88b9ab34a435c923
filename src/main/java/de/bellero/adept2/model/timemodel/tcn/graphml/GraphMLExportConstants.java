package de.bellero.adept2.model.timemodel.tcn.graphml;

public class GraphMLExportConstants {

	/**
	 * Represents the empty label
	 */
	public static final String EMPTY_LABEL = "\u22A1";

	/**
	 * Represents a negation of an observation
	 */
	public static final String NEG = "\u00AC";

	/**
	 * The binding value 1 (FALSE_OBSERVATION) is exported with NEG before the node letter.
	 */
	public static final int TRUE_OBSERVATION = 0;

	public static final int FALSE_OBSERVATION = 1;

	/**
	 * The PluginData-ID of the CSTNU Editor.
	 */
	public static final String LAYOUTING_PLUGIN_ID = "de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting";
}
