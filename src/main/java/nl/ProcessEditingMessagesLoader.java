/*
 * Provides one shared source of localised text for process editing. The string constants are fixed
 * message keys, and a static initializer builds a single MessagesProvider from a class looked up
 * by name. Both public methods hand out that same provider, either as a direct per-locale lookup
 * or as a Function. The provider is created once, when this class is first initialised, and every
 * later call shares it. If the named class cannot be loaded, initialisation fails and no member of
 * this class can be used. The key constants are not read here; they only give callers fixed names
 * for message entries.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Final and with only static members, so it is used purely through its static fields and methods,
 * never as an instance.
 */
public final class ProcessEditingMessagesLoader {

	/**
	 * Keys are dotted strings whose first segment groups them (AG, Sel, Action, Report, TMV).
	 * Callers look entries up by the value, not by the constant name, so changing a value changes
	 * which entry is found.
	 */
	public static final String AG_CHANGEOPERATIONS = "AG.Changeoperations";
	/**
	 * Sel keys come in pairs, a label key and a matching key ending in Tooltip, for example
	 * Sel.Preselection and Sel.PreselectionTooltip.
	 */
	public static final String SEL_PRESELECTION = "Sel.Preselection";
	public static final String SEL_PRESELECTION_TOOLTIP = "Sel.PreselectionTooltip";
	public static final String SEL_POSTSELECTION = "Sel.Postselection";
	public static final String SEL_POSTSELECTION_TOOLTIP = "Sel.PostselectionTooltip";
	public static final String SEL_SECOND_PRESELECTION = "Sel.SecondPreselection";
	public static final String SEL_SECOND_PRESELECTION_TOOLTIP = "Sel.SecondPreselectionTooltip";
	public static final String SEL_SECOND_POSTSELECTION = "Sel.SecondPostselection";
	public static final String SEL_SECOND_POSTSELECTION_TOOLTIP = "Sel.SecondPostselectionTooltip";
	public static final String AG_INSERT_ELEMENTS = "AG.InsertElements";
	public static final String AG_INSERT_SURROUNDING_BLOCK = "AG.InsertSurroundingBlock";
	public static final String AG_DELETE_ELEMENTS = "AG.DeleteElements";
	public static final String AG_MOVE_NODES = "AG.MoveNodes";
	public static final String AG_DATA_MANIPULATION = "AG.DataManipulation";
	public static final String AG_MISCELLANEOUS = "AG.Miscellaneous";
	public static final String ACTION_ASSIGN_EMPTY_SUBPROCESS = "Action.AssignEmptySubprocess";
	public static final String ACTION_COPY_NODE = "Action.CopyNode";
	public static final String ACTION_PASTE_NODE = "Action.PasteNode";
	public static final String ACTION_SURROUNDING_AND_BLOCK = "Action.SurroundingAndBlock";
	public static final String ACTION_SURROUNDING_DEFERRED_XOR_BLOCK = "Action.SurroundingDeferredXorBlock";
	public static final String ACTION_SURROUNDING_LOOP_BLOCK = "Action.SurroundingLoopBlock";
	public static final String ACTION_SURROUNDING_XOR_BLOCK = "Action.SurroundingXorBlock";
	public static final String ACTION_DELETE_BORDER_NODES = "Action.DeleteBorderNodes";
	public static final String ACTION_DELETE_BRANCH = "Action.DeleteBranch";
	public static final String ACTION_DELETE_DATA_ELEMENT = "Action.DeleteDataElement";
	public static final String ACTION_DELETE_NODE = "Action.DeleteNode";
	public static final String ACTION_INSERT_AND_BLOCK = "Action.InsertAndBlock";
	public static final String ACTION_INSERT_BETWEEN_NODE_SETS = "Action.InsertBetweenNodeSets";
	public static final String ACTION_INSERT_BRANCH = "Action.InsertBranch";
	public static final String ACTION_READ_DATA_ELEMENT = "Action.ReadDataElement";
	public static final String ACTION_WRITE_DATA_ELEMENT = "Action.WriteDataElement";
	public static final String ACTION_SYSTEM_READ_DATAELEMENT = "Action.SystemReadDataElement";
	public static final String ACTION_SYSTEM_WRITE_DATAELEMENT = "Action.SystemWriteDataElement";
	public static final String ACTION_INSERT_DATA_ELEMENT = "Action.InsertDataElement";
	public static final String ACTION_INSERT_DEFERRED_XOR_BLOCK = "Action.InsertDeferredXorBlock";
	public static final String ACTION_INSERT_LOOP_BLOCK = "Action.InsertLoopBlock";
	public static final String ACTION_INSERT_NODE = "Action.InsertNode";
	public static final String ACTION_INSERT_XOR_BLOCK = "Action.InsertXorBlock";
	public static final String ACTION_MOVE_NODES = "Action.MoveNodes";
	public static final String ACTION_SELECT_NODES_TO_MOVE = "Action.SelectNodesToMove";
	public static final String ACTION_REMOVE_DATA_ACCESS = "Action.RemoveDataAccess";
	public static final String ACTION_REMOVE_SYSTEM_DATA_ACCESS = "Action.RemoveSystemDataAccess";
	public static final String ACTION_REMOVE_EBP = "Action.RemoveEbp";
	public static final String ACTION_TOGGLE_DATA_EDGE_OPTIONAL_ATTRIBUTE = "Action.ToggleDataEdgeOptionalAttribute";
	public static final String ACTION_TOGGLE_SYNC_EDGE = "Action.ToggleSyncEdge";
	public static final String ACTION_DELETE = "Action.Delete";
	/**
	 * Report keys name conditions about the current selection or model, such as too few selected
	 * elements or a missing model.
	 */
	public static final String REPORT_NOT_ENOUGH_ELEMENTS_SELECTED = "Report.NotEnoughElementsSelected";
	public static final String REPORT_MODEL_NOT_EXIST = "Report.ModelNotExist";
	public static final String REPORT_INVALID_SELECTED_ELEMENTS = "Report.InvalidSelectedElements";
	public static final String REPORT_DIFFERENT_TYPES = "Report.DifferentTypes";
	public static final String REPORT_START_END_ELEMENTS_ARE_NEEDED = "Report.StartEndElementsAreNeeded";
	public static final String REPORT_SINGLE_NODE_IS_NEEDED = "Report.SingleNodeIsNeeded";
	public static final String REPORT_INVALID_ELEMENTS_NODE_OR_ELEMENTS_MUST_SELECTED = "Report.InvalidElementsSNodeOrElementsMustSelected";
	public static final String REPORT_INADEQUATE_ELEMENTS_NODE_OR_ELEMENTS_MUST_SELECTED = "Report.InadequateElementsSNodeOrElementsMustSelected";
	public static final String REPORT_SPLIT_JOIN_NODES_MUST_SELECTED = "Report.SplitJoinNodesMustSelected";
	public static final String REPORT_SINGLE_DATA_ELEMENT_MUST_SELECTED = "Report.SingleDataElementMustSelected";
	public static final String REPORT_SINGLE_NODE_MUST_SELECTED = "Report.SingleNodeMustSelected";
	public static final String REPORT_PRE_POST_SELECTION_MUST_HAVE_SINGLE_ELEMENT = "Report.PrePostSelectionMustHaveSingleElement";
	public static final String REPORT_FOLLOWING_NODES_MUST_SELECTED = "Report.FollowingNodesMustSelected";
	public static final String REPORT_SPLIT_END_NODE_MUST_SELECTED = "Report.SplitEndNodeMustSelected";
	public static final String REPORT_DATA_ELEMENT_AS_POST_NODE_AS_PRE_MUST_SELECTED = "Report.DataElementAsPostNodeAsPreMustSelected";
	public static final String REPORT_DATA_ELEMENT_AS_PRE_NODE_AS_POST_MUST_SELECTED = "Report.DataElementAsPreNodeAsPostMustSelected";
	public static final String REPORT_START_END_ELEMENTS_MUST_SELECTED = "Report.StartEndElementsMustSelected";
	public static final String REPORT_METHOD_AND_START_END_ELEMENTS_ARE_NEEDED = "Report.MethodAndStartEndElementsAreNeeded";
	public static final String REPORT_SINGLE_START_END_NODES_ARE_NEEDED = "Report.SingleStartEndNodesAreNeeded";
	public static final String REPORT_NODE_DATA_ELEMENT_MUST_SELECTED = "Report.NodeDataElementMustSelected";
	public static final String REPORT_SINGLE_NODE_WITH_EBP_MUST_SELECTED = "Report.SingleNodeWithEbpMustSelected";
	public static final String REPORT_NOT_EXECUTABLE_WITHOUT_MODEL = "Report.NotExecutableWithoutModel";
	public static final String REPORT_EDGE_IS_OF_TYPE_SYSTEM_WRITE = "Report.EdgeIsOfTypeSystemWrite";
	public static final String REPORT_EDGE_IS_OF_TYPE_SYSTEM_READ = "Report.EdgeIsOfTypeSystemRead";
	/**
	 * TMV keys use three segments under TMV.Msg, unlike the two-segment keys above.
	 */
	public static final String TMV_MSG_ONLY_TEMPLATE_UPLOAD = "TMV.Msg.OnlyTemplateUpload";
	public static final String TMV_MSG_EXCEPTION = "TMV.Msg.Exception";
	public static final String TMV_MSG_ERRORS_IN_TEMPLATE = "TMV.Msg.ErrorsInTemplate";
	public static final String TMV_MSG_UPLOAD_SUCCESS = "TMV.Msg.UploadSuccess";

	/**
	 * The fully qualified class name is resolved at runtime with Class.forName instead of a class
	 * literal. This class therefore compiles without nl.ProcessEditingMessages, but that class
	 * must be on the classpath when this one is initialised.
	 */
	private static final String LOADER_CLASS = "nl.ProcessEditingMessages";
	/**
	 * Assigned exactly once, in the static block below. Being final, it is fully set before any
	 * static method can run.
	 */
	private static final MessagesProvider msgProvider;

	static {
		try {
			// Class.forName loads the named class and also initialises it, so any static setup in
			// that class runs here before the provider is built.
			msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
		} catch (
			ClassNotFoundException cnfe) {
			// The %s placeholder is filled in below. With the current constant, the text begins
			// "Unable to find class 'nl.ProcessEditingMessages' for loading resource bundles."
			String msg = "Unable to find class '%s' for loading resource bundles. "
					+ "Are the corresponding localisation/branding libraries/fragments in the classpath?";
			msg = String.format(msg, LOADER_CLASS);
			// The checked ClassNotFoundException is wrapped in an unchecked one, keeping the
			// original as the cause. The throw is also what lets the final field stay unassigned
			// on this path. Because it escapes a static initializer, the JVM reports
			// ExceptionInInitializerError on first use of this class and NoClassDefFoundError on
			// later attempts.
			throw new RuntimeException(msg, cnfe);
		}
	}

	/**
	 * Returns a localised language catalogue, containing messages in the desired
	 * locale.
	 * <p>
	 * Use "{@link java.util.Locale#ROOT Locale.ROOT}" for locale-independent
	 * messages.
	 * </p>
	 * @param locale the locale to use
	 * @return a set of localised messages
	 */
	public static Messages forLocale(final Locale locale) {
		// Delegates to the single shared provider, so all callers get catalogues from the same
		// source. Any choice or fallback between locales happens inside MessagesProvider.
		return msgProvider.forLocale(locale);
	}

	/**
	 * Returns a provider that provides localised messages for a given locale.
	 * @return a provider providing localised messages.
	 */
	public static Function<Locale, Messages> getProvider() {
		// Returns the same instance that forLocale uses, typed as a Function. This compiles only
		// because MessagesProvider is a Function from Locale to Messages, so callers can pass it
		// to code that expects such a function.
		return msgProvider;
	}
}
