package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Holds the keys of the global message bundle and gives access to the Messages for a locale. Each
 * constant's string value, not its Java name, is the key that is looked up. Renaming a constant
 * therefore leaves lookups intact, while editing its string detaches it from the bundle entries.
 */
public final class GlobalMessagesLoader {
    
    public static final String GLOBAL_COMPANY_NAME = "CompanyName";
    
    /**
     * Optional identifier which specifies which UI theme(s) to load.
     */
    public static final String UI_THEME = "UI.Theme";
    /**
     * The main background colours of the gradient are defined here:
     */
    public static final String UI_COLOUR_GRAD_START_R = "UI.Colour.GradStart.R";
    /**
     * Each colour is split into one key per channel. The nine UI colours (GradStart, GradEnd,
     * KeyLine, Tbbg, Font, Foreground, Hover, Background, Highlight) therefore take 9 × 3 = 27
     * keys, and a colour needs its R, G and B keys read together.
     */
    public static final String UI_COLOUR_GRAD_START_G = "UI.Colour.GradStart.G";
    public static final String UI_COLOUR_GRAD_START_B = "UI.Colour.GradStart.B";
    public static final String UI_COLOUR_GRAD_END_R = "UI.Colour.GradEnd.R";
    public static final String UI_COLOUR_GRAD_END_G = "UI.Colour.GradEnd.G";
    public static final String UI_COLOUR_GRAD_END_B = "UI.Colour.GradEnd.B";
    /**
     * The colour of the separation lines
     */
    public static final String UI_COLOUR_KEY_LINE_R = "UI.Colour.KeyLine.R";
    /**
     * Green and blue channel keys of the separation line colour, paired with UI_COLOUR_KEY_LINE_R
     * above.
     */
    public static final String UI_COLOUR_KEY_LINE_G = "UI.Colour.KeyLine.G";
    public static final String UI_COLOUR_KEY_LINE_B = "UI.Colour.KeyLine.B";
    /**
     * The background colour for table headers
     */
    public static final String UI_COLOUR_TBBG_R = "UI.Colour.Tbbg.R";
    /**
     * Green and blue channel keys of the table header background, paired with UI_COLOUR_TBBG_R
     * above.
     */
    public static final String UI_COLOUR_TBBG_G = "UI.Colour.Tbbg.G";
    public static final String UI_COLOUR_TBBG_B = "UI.Colour.Tbbg.B";
    /**
     * The colour to use for the main font.
     */
    public static final String UI_COLOUR_FONT_R = "UI.Colour.Font.R";
    /**
     * Green and blue channel keys of the main font colour, paired with UI_COLOUR_FONT_R above.
     */
    public static final String UI_COLOUR_FONT_G = "UI.Colour.Font.G";
    public static final String UI_COLOUR_FONT_B = "UI.Colour.Font.B";
    /**
     * The preferred foreground colour. This effectively takes over the role of "black"
     * in order to keep up with custom gradients/themes.
     */
    public static final String UI_COLOUR_FOREGROUND_R = "UI.Colour.Foreground.R";
    /**
     * Green and blue channel keys of the preferred foreground colour, paired with
     * UI_COLOUR_FOREGROUND_R above.
     */
    public static final String UI_COLOUR_FOREGROUND_G = "UI.Colour.Foreground.G";
    public static final String UI_COLOUR_FOREGROUND_B = "UI.Colour.Foreground.B";
    /**
     * The background color mostly used properties when hovering over an object.
     */
    public static final String UI_COLOUR_HOVER_R = "UI.Colour.Hover.R";
    /**
     * Green and blue channel keys of the hover background, paired with UI_COLOUR_HOVER_R above.
     */
    public static final String UI_COLOUR_HOVER_G = "UI.Colour.Hover.G";
    public static final String UI_COLOUR_HOVER_B = "UI.Colour.Hover.B";
    /**
     * The background color for components and menus. If this property is set, menu items and
     * components will not show up UI themes colours but appear in this background colour instead.
     */
    public static final String UI_COLOUR_BACKGROUND_R = "UI.Colour.Background.R";
    /**
     * Green and blue channel keys of the component and menu background, paired with
     * UI_COLOUR_BACKGROUND_R above.
     */
    public static final String UI_COLOUR_BACKGROUND_G = "UI.Colour.Background.G";
    public static final String UI_COLOUR_BACKGROUND_B = "UI.Colour.Background.B";
    /**
     * Optional background color for highlighting text. If this property is not set,
     * the default highlighting colour is determined from the {@link #UI_COLOUR_GRAD_START_R} and
     * its related colour properties. In general you should set either this or no
     * highlighting background colour at all but not just one of the {@link #UI_COLOUR_HIGHLIGHT_R},
     * {@link #UI_COLOUR_HIGHLIGHT_G} and {@link #UI_COLOUR_HIGHLIGHT_B}.
     */
    public static final String UI_COLOUR_HIGHLIGHT_R = "UI.Colour.Highlight.R";
    /**
     * Green and blue channel keys of the highlight colour. As the comment above says, these should
     * be set together with UI_COLOUR_HIGHLIGHT_R or not at all.
     */
    public static final String UI_COLOUR_HIGHLIGHT_G = "UI.Colour.Highlight.G";
    public static final String UI_COLOUR_HIGHLIGHT_B = "UI.Colour.Highlight.B";
    
    public static final String PRE_RELEASE_WARNING = "PreReleaseWarning";
    
    /**
     * Generic button captions. BUTTON_OK and BUTTON_CANCEL carry the same key strings as
     * NEW_NAME_DIALOGUE_BTN_OK and NEW_NAME_DIALOGUE_BTN_CANCEL further down.
     */
    public static final String BUTTON_OK = "Button.OK";
    public static final String BUTTON_CANCEL = "Button.Cancel";
    public static final String BUTTON_FINISH = "Button.Finish";
    public static final String BUTTON_CLOSE = "Button.Close";
    
    /**
     * Texts of the documentation dialogue. All seven keys share the "DocumentationDialogue."
     * prefix.
     */
    public static final String DOCUMENTATION_DIALOGUE_TITLE = "DocumentationDialogue.Title";
    public static final String DOCUMENTATION_DIALOGUE_LOADING = "DocumentationDialogue.Loading";
    public static final String DOCUMENTATION_DIALOGUE_DOCUMENTATION = "DocumentationDialogue.Documentation";
    public static final String DOCUMENTATION_DIALOGUE_NO_DESCRIPTION = "DocumentationDialogue.NoDescription";
    public static final String DOCUMENTATION_DIALOGUE_DESCRIPTION = "DocumentationDialogue.Description";
    public static final String DOCUMENTATION_DIALOGUE_JOB_TITLE = "DocumentationDialogue.JobTitle";
    public static final String DOCUMENTATION_DIALOGUE_UNDOCUMENTED = "DocumentationDialogue.Undocumented";
    
    /**
     * Prefix for agent choice dialogues.
     */
    public static final String AGENT_SELECTION_PREFIX = "AgentSelection.";
    /**
     * The title of an agent dialogue.
     */
    public static final String AGENT_DIALOGUE_TITLE = "Dia.Title";
    /**
     * The label of an agent dialogue.
     */
    public static final String AGENT_DIALOGUE_LABEL = "Dia.Lbl";
    /**
     * A modified label message for agent dialogues (plural form).
     */
    public static final String AGENT_DIALOGUE_LABEL_MULTISEL = "Dia.Lbl.MultiSel";
    /**
     * A label for agent comment dialogues.
     */
    public static final String AGENT_DIALOGUE_COMMENT_LABEL = "Dia.Lbl.Comment";
    /**
     * The column header for the agent username.
     */
    public static final String AGENT_DIALOGUE_COLUMN_AGENT_USERNAME = "Col.AgentName";
    /**
     * Further agent dialogue column headers, for the agent ID and the "OrgPosName" column.
     */
    public static final String AGENT_DIALOGUE_COLUMN_AGENT_ID = "Col.AgentID";
    public static final String AGENT_DIALOGUE_COLUMN_ORGPOS_NAME = "Col.OrgPosName";
    
    /**
     * This key string is the same as AGENT_DIALOGUE_TITLE ("Dia.Title"), so both constants resolve
     * to one bundle entry. Giving the new-name dialogue a different title needs a different key
     * string, not a different bundle value.
     */
    public static final String NEW_NAME_DIALOGUE_TITLE = "Dia.Title";
    /**
     * Shares "Dia.Lbl" with AGENT_DIALOGUE_LABEL, so both dialogues show the same label text for
     * as long as the strings stay equal.
     */
    public static final String NEW_NAME_DIALOGUE_LABEL = "Dia.Lbl";
    /**
     * Same key string as BUTTON_OK, so the two constants are interchangeable at lookup time.
     */
    public static final String NEW_NAME_DIALOGUE_BTN_OK = "Button.OK";
    /**
     * Same key string as BUTTON_CANCEL; changing either string alone splits the two captions into
     * separate bundle entries.
     */
    public static final String NEW_NAME_DIALOGUE_BTN_CANCEL = "Button.Cancel";
    
    /**
     * Texts for copying cell text and handling columns in the list component, all under the
     * "ListUIComponent." prefix.
     */
    public static final String LIST_UI_COMPONENT_COPY_CELL_TEXT = "ListUIComponent.CopyCellText";
    public static final String LIST_UI_COMPONENT_COPY_CELL_TEXT_NO_VALUE = "ListUIComponent.CopyCellTextNoValue";
    public static final String LIST_UI_COMPONENT_COLUMNS = "ListUIComponent.Columns";
    public static final String LIST_UI_COMPONENT_SHOW_ALL_COLUMNS = "ListUIComponent.ShowAllColumns";
    public static final String LIST_UI_COMPONENT_RESTORE_DEFAULT_COLUMN_ORDER = "ListUIComponent.RestoreDefaultColumnOrder";
    public static final String LIST_UI_COMPONENT_RESTORE_DEFAULT_COLUMN_WIDTHS = "ListUIComponent.RestoreDefaultColumnWidths";
    public static final String LIST_UI_COMPONENT_HIDE_COLUMN = "ListUIComponent.HideColumn";
    public static final String LIST_UI_COMPONENT_HIDE_COLUMN_NAME = "ListUIComponent.HideColumnName";
    /**
     * The filtered list uses its own "FilteredListUIComponent." prefix, so its keys do not collide
     * with the plain list keys above.
     */
    public static final String FILTERED_LIST_UI_COMPONENT_QUICK_SEARCH = "FilteredListUIComponent.QuickSearch";
    public static final String FILTERED_LIST_UI_COMPONENT_FILTERS = "FilteredListUIComponent.Filters";
    public static final String FILTERED_LIST_UI_COMPONENT_CLEAR_FILTERS = "FilteredListUIComponent.ClearFilters";
    public static final String FILTERED_LIST_UI_COMPONENT_NO_FILTERS_AVAILABLE = "FilteredListUIComponent.NoFiltersAvailable";
    public static final String FILTERED_LIST_UI_COMPONENT_SINGLE_FILTER_MODE = "FilteredListUIComponent.SingleFilterMode";
    public static final String FILTERED_LIST_UI_COMPONENT_MATCH_ANY_FILTER = "FilteredListUIComponent.MatchAnyFilter";
    public static final String FILTERED_LIST_UI_COMPONENT_MATCH_ALL_FILTERS = "FilteredListUIComponent.MatchAllFilters";
    
    /**
     * Used if access type is unknown for a parameter of a node/data-element
     */
    public static final String MODEL_UNKNOWN_ACCESS_TYPE = "Model.UnknownAccessType";
    /**
     * Placeholders: 1 - Process id, 2 - Message
     */
    public static final String PROC_MODEL_CHECKS_EXCEPTION_OCCURRED = "ProcModelChecks.ExceptionOccurred";
    /**
     * Reported for embedded content that carries its own messages. The
     * PROC_MODEL_CHECKS_EXCEPTION_OCCURRED key above takes a process id and a message.
     */
    public static final String PROC_MODEL_CHECKS_EMBEDDED_CONTAINS_MESSAGES = "ProcModelChecks.EmbeddedContainsMessages";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name
     */
    public static final String PROC_MODEL_CHECKS_MISSING_INPUT_PARAMETER = "ProcModelChecks.MissingInputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name
     */
    public static final String PROC_MODEL_CHECKS_MISSING_OUTPUT_PARAMETER = "ProcModelChecks.MissingOutputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Configuration entry
     */
    public static final String PROC_MODEL_CHECKS_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.OptionalInputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Configuration entry
     */
    public static final String PROC_MODEL_CHECKS_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.OptionalOutputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Configuration entry
     */
    public static final String PROC_MODEL_CHECKS_NO_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.NoOptionalInputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Configuration entry
     */
    public static final String PROC_MODEL_CHECKS_NO_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.NoOptionalOutputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Expected data type, 4 Actual data type
     */
    public static final String PROC_MODEL_CHECKS_TYPE_OF_INPUT_PARAMETER = "ProcModelChecks.TypeOfInputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Expected data type, 4 Actual data type
     */
    public static final String PROC_MODEL_CHECKS_TYPE_OF_OUTPUT_PARAMETER = "ProcModelChecks.TypeOfOutputParameter";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, data type
     */
    public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_DATA_TYPE = "ProcModelChecks.InputParameterDataType";
    /**
     * Two configuration entry checks: one for an entry that must be set, one for a field that is
     * not required.
     */
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_MUST_BE_SET = "ProcModelChecks.ConfigurationEntryMustBeSet";
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_FIELD_IS_NOT_REQUIRED = "ProcModelChecks.ConfigurationFieldIsNotRequired";
    /**
     * The annotation only raises compiler warnings where the constant is used. The constant keeps
     * its key string and resolves like any other.
     */
    @Deprecated
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_CANNOT_BE_PARSED = "ProcModelChecks.ConfigurationEntryCannotBeParsed";
    /**
     * The key ends in "ConfigurationEntryTypeWrong", not "ConfigurationTypeWrong" as the constant
     * name reads. Bundle files must carry the key string exactly as written here.
     */
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_TYPE_WRONG = "ProcModelChecks.ConfigurationEntryTypeWrong";
    /**
     * Placeholders: 1 Parameter Name checked for
     */
    public static final String PROC_MODEL_CHECKS_MISSING_IP_AND_CE = "ProcModelChecks.MissingIPAndCE";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_ONE_OF_CONFIGURATION_ENTRIES_MAY_BE_PRESENT = "ProcModelChecks.OneOfConfigurationEntriesMayBePresent";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_ONE_OF_CONFIGURATION_ENTRIES_MUST_BE_PRESENT = "ProcModelChecks.OneOfConfigurationEntriesMustBePresent";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_INPUT_PARAM = "ProcModelChecks.MissingConfigurationValueInputParam";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_OUTPUT_PARAM = "ProcModelChecks.MissingConfigurationValueOutputParam";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_FROM_ACTIVITY = "ProcModelChecks.MissingConfigurationValueFromActivity";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_ENTRY_INPUT = "ProcModelChecks.MissingConfigurationEntryInput";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_ENTRY_OUTPUT = "ProcModelChecks.MissingConfigurationEntryOutput";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_VALUE_FROM_ACTIVITY_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromActivityIsNotAvailable";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_VALUE_FROM_INPUT_PARAMETER_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromInputParameterIsNotAvailable";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_VALUE_FROM_OUTPUT_PARAMETER_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromOutputParameterIsNotAvailable";
    /**
     * Placeholders: 1 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_ACTIVITY_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryActivityUnexpectedDataType";
    /**
     * Placeholders: 1 Node/Data Name, 2 Param Name, 3 Value we checked
     */
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_INPUT_PARAMETER_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryInputParameterUnexpectedDataType";
    /**
     * Placeholders: 1 Configuration Entry Name, 2 Node/Data ID, 3 Template ID,
     * 4 Node/Data Value
     */
    public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_OUTPUT_PARAMETER_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryOutputParameterUnexpectedDataType";
    /**
     * Placeholders: 1 Name of input or output parameter to be found, 2 Name of template to be found, 3 Error printout, 4 Identifier
     */
    public static final String PROC_MODEL_CHECKS_OUTPUT_PARAMETERS_NOT_USERDEFINED = "ProcModelChecks.OutputParametersNotUserdefined";
    /**
     * Placeholders: 1 Name of input or output parameter to be found, 2 Name of template to be found, 3 Identifier
     */
    public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_NOT_DECLARED = "ProcModelChecks.InputParameterNotDeclared";
    /**
     * Placeholders: 1 Value A (from…), 2 Value B (…to), 3 Identifier
     */
    public static final String PROC_MODEL_CHECKS_VALUES_NOT_MATCH = "ProcModelChecks.ValuesNotMatch";
    /**
     * Placeholders: 1 splitNodeId, 2 branch edge
     */
    public static final String PROC_MODEL_CHECKS_BRANCH_ALREADY_USED = "ProcModelChecks.BranchAlreadyUsed";
    /**
     * Placeholders: 1 splitNodeId, 2 AND split id
     */
    public static final String PROC_MODEL_CHECKS_BRANCHES_NOT_MATCH = "ProcModelChecks.BranchesNotMatch";
    /**
     * Placeholders: 1 AND split id
     */
    public static final String PROC_MODEL_CHECKS_JOIN_NOT_FOUND = "ProcModelChecks.JoinNotFound";
    /**
     * Placeholders: 1 nt.name, 1 node.id
     */
    public static final String PROC_MODEL_CHECKS_BLOCK_NODE_NOT_FOUND = "ProcModelChecks.BlockNodeNotFound";
    /**
     * Placeholders: 1 Some other node's name, 1 node.id
     */
    public static final String PROC_MODEL_CHECKS_BLOCK_NODE_NOT_CORRECT = "ProcModelChecks.BlockNodeNotCorrect";
    /**
     * Placeholders: 1 Parameter datatype, 2 Activity datatype
     */
    public static final String PROC_MODEL_CHECKS_DATA_TYPES_NOT_MATCH = "ProcModelChecks.DataTypesNotMatch";
    /**
     * Placeholders: 1 Parameter datatype, 2 Parameter of type, 3 Activity type
     */
    public static final String PROC_MODEL_CHECKS_USER_DEFINED_DATA_TYPES_NOT_MATCH = "ProcModelChecks.UserDefinedDataTypesNotMatch";
    /**
     * Placeholders: 1 Parameter name
     */
    public static final String PROC_MODEL_CHECKS_PARAMETER_WRITES_OR_READS_DATA_ELEMENT = "ProcModelChecks.ParameterWritesOrReadsDataElement";
    /**
     * Placeholders: 1 Node activity name, 2 Node id, 3 Activity type, 4 Activity category
     */
    public static final String PROC_MODEL_CHECKS_NO_DECISION_ACTIVITY = "ProcModelChecks.NoDecisionActivity";
    /**
     * Placeholders: 1 Parameter name, 2 Parameter type, 3 Decision edge code, 4 Decision edge label
     */
    public static final String PROC_MODEL_CHECKS_NO_VALID_DECISION_PARAMETER = "ProcModelChecks.NoValidDecisionParameter";
    /**
     * Placeholders: 1 Decision edge code, 2 Decision edge label
     */
    public static final String PROC_MODEL_CHECKS_NULL_DECISION_PARAMETER = "ProcModelChecks.NullDecisionParameter";
    /**
     * Placeholders: 1 Parameter name, 2 Param type, 3 Decision edge code, 4 Decision edge label
     */
    public static final String PROC_MODEL_CHECKS_NOT_IN_THE_SET = "ProcModelChecks.NotInTheSet";
    /**
     * Placeholders: 1 Parameter name, 2 Parameter type, 3 Decision edge code, 4 Decision edge label
     */
    public static final String PROC_MODEL_CHECKS_NO_TYPE_INTEGER = "ProcModelChecks.NoTypeInteger";
    /**
     * Placeholders: 1 Parameter datatype, 2 Activity datatype
     */
    public static final String PROC_MODEL_CHECKS_DECISION_PARAMETER_NOT_VIRTUAL = "ProcModelChecks.DecisionParameterNotVirtual";
    /**
     * Placeholders: 1 Parameter datatype, 2 Activity datatype
     */
    public static final String PROC_MODEL_CHECKS_MANDATORY_DECISION_PARAMETER = "ProcModelChecks.MandatoryDecisionParameter";
    /**
     * Placeholders: 1 Parameter datatype, 2 Activity datatype
     */
    public static final String PROC_MODEL_CHECKS_DECISION_PARAMETER_DISABLED = "ProcModelChecks.DecisionParameterDisabled";
    /**
     * Placeholders: 1 Node name, 2 Decision code, 3 Decision Label
     */
    public static final String PROC_MODEL_CHECKS_REMOVE_SPLIT_NODE = "ProcModelChecks.RemoveSplitNode";
    /**
     * Placeholders: 1 Parameter name, 2 Node name, 3 Decision code, 4 Decision label
     */
    public static final String PROC_MODEL_CHECKS_REMOVE_READ_DATA_ACCESS = "ProcModelChecks.RemoveReadDataAccess";
    /**
     * Placeholders: 1 Parameter name, 2 Node name, 3 Decision code, 4 Decision label
     */
    public static final String PROC_MODEL_CHECKS_REMOVE_WRITE_DATA_ACCESS = "ProcModelChecks.RemoveWriteDataAccess";
    /**
     * Placeholders: 1 Node, 2 Edge
     */
    public static final String PROC_MODEL_CHECKS_EMPTY_BRANCH = "ProcModelChecks.EmptyBranch";
    /**
     * Placeholders: 1 Node
     */
    public static final String PROC_MODEL_CHECKS_NODE_WITH_ACTIVITY = "ProcModelChecks.NodeWithActivity";
    /**
     * Placeholders: User Activity
     */
    public static final String PROC_MODEL_CHECKS_USER_ACTIVITY_INFO = "ProcModelChecks.UserActivityInfo";
    /**
     * Placeholders: 1: ID, 2: Error Message
     */
    public static final String PROC_MODEL_CHECKS_GENERAL_ERROR = "ProcModelChecks.GeneralError";
    /**
     * Placeholders: 1: Decision node, 2: Successor node without edge
     */
    public static final String PROC_MODEL_CHECKS_NO_EDGE = "ProcModelChecks.NoEdge";
    /**
     * Decision id keys. PROC_MODEL_CHECKS_UNKNOWN_DECISION_ID further down covers an id that is
     * present but not recognised.
     */
    public static final String PROC_MODEL_CHECKS_NO_DECISION_ID = "ProcModelChecks.NoDecisionID";
    /**
     * Placeholders: 1: Decision node
     */
    public static final String PROC_MODEL_CHECKS_MULTIPLE_EDGES = "ProcModelChecks.MultipleEdges";
    /**
     * Covers a decision id that is present but unknown, as opposed to
     * PROC_MODEL_CHECKS_NO_DECISION_ID where none is given.
     */
    public static final String PROC_MODEL_CHECKS_UNKNOWN_DECISION_ID = "ProcModelChecks.UnknownDecisionID";
    // 1: Missing edge
    public static final String PROC_MODEL_CHECKS_MISSING_EDGE = "ProcModelChecks.MissingEdge";
    /**
     * Sits next to PROC_MODEL_CHECKS_MISSING_EDGE and covers an edge reference that is null rather
     * than absent.
     */
    public static final String PROC_MODEL_CHECKS_NULL_EDGE = "ProcModelChecks.NullEdge";
    /**
     * Placeholders: 1: Edge, 2: Referenced edge
     */
    public static final String PROC_MODEL_CHECKS_EDGE_DIFFERENT_REFERENCE = "ProcModelChecks.EdgeDifferentReference";
    /**
     * Placeholders: 1: Object name, 2: Error text
     */
    public static final String PROC_MODEL_CHECKS_NAMING_NOT_UNIQUE = "ProcModelChecks.NamingNotUnique";
    /**
     * Three checks come in four variants each, for input, output, system input and system output
     * parameters: duplicate entries, unequal types and a missing connector id. That gives 3 × 4 =
     * 12 keys in this run, which should stay in step when one variant is added or renamed.
     */
    public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_INPUT_PARAM = "ProcModelChecks.DuplicateEntriesInputParam";
    public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_OUTPUT_PARAM = "ProcModelChecks.DuplicateEntriesOutputParam";
    public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_SYSTEM_INPUT_PARAM = "ProcModelChecks.DuplicateEntriesSystemInputParam";
    public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.DuplicateEntriesSystemOutputParam";
    /**
     * Unequal-type variants, in the same input, output, system input, system output order as the
     * duplicate-entry keys above.
     */
    public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_INPUT_PARAM = "ProcModelChecks.UnequalTypesInputParam";
    public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_OUTPUT_PARAM = "ProcModelChecks.UnequalTypesOutputParam";
    public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_SYSTEM_INPUT_PARAM = "ProcModelChecks.UnequalTypesSystemInputParam";
    public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.UnequalTypesSystemOutputParam";
    /**
     * Missing-connector-id variants, in the same four-way order as the two groups above.
     */
    public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_INPUT_PARAM = "ProcModelChecks.NoConnectorIdInputParam";
    public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_OUTPUT_PARAM = "ProcModelChecks.NoConnectorIdOutputParam";
    public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_SYSTEM_INPUT_PARAM = "ProcModelChecks.NoConnectorIdSystemInputParam";
    public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.NoConnectorIdSystemOutputParam";
    /**
     * Placeholders: 1: Start node
     */
    public static final String PROC_MODEL_CHECKS_START_NODE_FALSE_TYPE = "ProcModelChecks.StartNodeFalseType";
    /**
     * Placeholders: 1: End node
     */
    public static final String PROC_MODEL_CHECKS_END_NODE_FALSE_TYPE = "ProcModelChecks.EndNodeFalseType";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_INCOMING_EDGES = "ProcModelChecks.IncomingEdges";
    /**
     * Counterpart of PROC_MODEL_CHECKS_INCOMING_EDGES for a node's outgoing edges.
     */
    public static final String PROC_MODEL_CHECKS_OUTGOING_EDGES = "ProcModelChecks.OutgoingEdges";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_NODE_WITH_AT_LEAST_ONE_PREDECESSOR = "ProcModelChecks.NodeWithAtLeastOnePredecessor";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_NODE_WITH_EXACTLY_ONE_PREDECESSOR = "ProcModelChecks.NodeWithExactlyOnePredecessor";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_NODE_WITH_AT_LEAST_ONE_SUCCESSOR = "ProcModelChecks.NodeWithAtLeastOneSuccessor";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_NODE_WITH_EXACTLY_ONE_SUCCESSOR = "ProcModelChecks.NodeWithExactlyOneSuccessor";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_SPLIT_NODE_NOT_CORRECT = "ProcModelChecks.SplitNodeNotCorrect";
    /**
     * Paired with PROC_MODEL_CHECKS_END_NODE_IS_NULL. The DIFFERENT_START_NODE_IDS key below
     * covers the case where a start node exists but its ids disagree.
     */
    public static final String PROC_MODEL_CHECKS_START_NODE_IS_NULL = "ProcModelChecks.StartNodeIsNull";
    /**
     * Placeholders: 1: ID 1, 2: ID 2
     */
    public static final String PROC_MODEL_CHECKS_DIFFERENT_START_NODE_IDS = "ProcModelChecks.DifferentStartNodeIDs";
    /**
     * End-node counterpart of PROC_MODEL_CHECKS_START_NODE_IS_NULL. The different-ids case for end
     * nodes has its own key below.
     */
    public static final String PROC_MODEL_CHECKS_END_NODE_IS_NULL = "ProcModelChecks.EndNodeIsNull";
    /**
     * Placeholders: 1: Node 1, 2: Node 2
     */
    public static final String PROC_MODEL_CHECKS_DIFFERENT_END_NODE_IDS = "ProcModelChecks.DifferentEndNodeIDs";
    /**
     * Placeholders: 1: Node ID, 2: Param name
     */
    public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_IS_NOT_WRITTEN = "ProcModelChecks.InputParameterIsNotWritten";
    /**
     * Sits with PROC_MODEL_CHECKS_INPUT_PARAMETER_IS_NOT_WRITTEN and concerns template input
     * parameters rather than node input parameters.
     */
    public static final String PROC_MODEL_CHECKS_NO_TEMPLATE_INPUT_PARAMETER = "ProcModelChecks.NoTemplateInputParameter";
    /**
     * Placeholders: 1: Connector ID
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_CONNECTOR_ID = "ProcModelChecks.DisabledConnectorID";
    /**
     * Placeholders: 1: Connector IDs
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_CONNECTOR_IDS = "ProcModelChecks.DisabledConnectorIDs";
    /**
     * The key is matched character for character, so the bundle entry must use exactly the
     * spelling "DuplicateConnecterID".
     */
    public static final String PROC_MODEL_CHECKS_DUPLICATE_CONNECTER_ID = "ProcModelChecks.DuplicateConnecterID";
    /**
     * Placeholders: 1: Connector ID, 2: Node ID, 3: Parameter, 4: Pair connector ID, 5: Node ID
     */
    public static final String PROC_MODEL_CHECKS_CONNECTED_NON_EXISTENT_CONNECTOR = "ProcModelChecks.ConnectedNonExistentConnector";
    /**
     * Placeholders: 1: Connector ID, 2: Node ID, 3: Parameter
     */
    public static final String PROC_MODEL_CHECKS_CONNECTED_DISABLED_CONNECTOR = "ProcModelChecks.ConnectedDisabledConnector";
    /**
     * Placeholders: 1: Name
     */
    public static final String PROC_MODEL_CHECKS_TOPOLOGICAL_NODE_ID_IS_NOT_NULL = "ProcModelChecks.TopologicalNodeIDIsNotNull";
    /**
     * Both keys belong to the topological node id checks started by
     * PROC_MODEL_CHECKS_TOPOLOGICAL_NODE_ID_IS_NOT_NULL above.
     */
    public static final String PROC_MODEL_CHECKS_DIFFERENT_AMOUNTS = "ProcModelChecks.DifferentAmounts";
    public static final String PROC_MODEL_CHECKS_WRONG_TOPOLOGICAL_ID = "ProcModelChecks.WrongTopologicalID";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_UNCONNECTED_INPUT_PARAMETERS = "ProcModelChecks.UnconnectedInputParameters";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_UNCONNECTED_OUTPUT_PARAMETERS = "ProcModelChecks.UnconnectedOutputParameters";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_UNCONNECTED_SYSTEM_INPUT_PARAMETERS = "ProcModelChecks.UnconnectedSystemInputParameters";
    /**
     * Placeholders: 1: Node
     */
    public static final String PROC_MODEL_CHECKS_UNCONNECTED_SYSTEM_OUTPUT_PARAMETERS = "ProcModelChecks.UnconnectedSystemOutputParameters";
    /**
     * Placeholders: 1: ID, 2: Node ID, 3: Param, 4: Connector ID
     */
    public static final String PROC_MODEL_CHECKS_ORPHAN_INPUT_CONN = "ProcModelChecks.OrphanInputConnector";
    /**
     * Placeholders: 1: ID, 2: Node ID, 3: Param, 4: Connector ID
     */
    public static final String PROC_MODEL_CHECKS_ORPHAN_OUTPUT_CONN = "ProcModelChecks.OrphanOutputConnector";
    /**
     * Placeholders: 1: ID, 2: Node ID, 3: Param, 4: Connector ID
     */
    public static final String PROC_MODEL_CHECKS_ORPHAN_SYSTEM_INPUT_CONN = "ProcModelChecks.OrphanSystemInputConnector";
    /**
     * Placeholders: 1: ID, 2: Node ID, 3: Param, 4: Connector ID
     */
    public static final String PROC_MODEL_CHECKS_ORPHAN_SYSTEM_OUTPUT_CONN = "ProcModelChecks.OrphanSystemOutputConnector";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_NO_EXISTING_PARAMETER = "ProcModelChecks.NoExistingParameter";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_PARAMETER_FOR_LOCALISATION_MISSING = "ProcModelChecks.ParameterForLocalisationMissing";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalInputParameter";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_SYSTEM_INPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalSystemInputParameter";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalOutputParameter";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_SYSTEM_OUTPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalSystemOutputParameter";
    /**
     * Placeholders: 1: Node ID, 2: Param
     */
    public static final String PROC_MODEL_CHECKS_DISABLED_PARAMETER_UNKNOWN_ACCESS_TYPE = "ProcModelChecks.DisabledParameterUnknownAccessType";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String PROC_MODEL_CHECKS_NO_PARALLEL_WRITTEN = "ProcModelChecks.NoParallelWritten";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String PROC_MODEL_CHECKS_PUBLIC_DATA_ELEMENT = "ProcModelChecks.PublicDataElement";
    /**
     * Key name kept in its short form; its bundle entry is "ProcModelChecks.NoPIPAndSDP".
     */
    public static final String PROC_MODEL_CHECKS_NO_PIP_AND_SDP = "ProcModelChecks.NoPIPAndSDP";
    /**
     * Placeholders: 1: Node-ID, 2: Parameter Name, 3: Parameter Access type, 4: Node Name
     */
    public static final String PROC_MODEL_CHECKS_SDP_PARAMETER_NO_SDP = "ProcModelChecks.SDPParameterNoSDP";
    /**
     * Params: 1: Node ID, 2: Name, 3: Start node, 4: Access type
     */
    public static final String PROC_MODEL_CHECKS_SOP_NO_SDP = "ProcModelChecks.SOPNoSDP";
    /**
     * Params: 1: Node ID, 2: Name, 3: Start node, 4: Access type, 5: End node
     */
    public static final String PROC_MODEL_CHECKS_SOP_NO_SDP_OF_NODE = "ProcModelChecks.SOPNoSDPOfNode";
    /**
     * Params: 1: Parameter Name, 2: Node Name, 3: NodeID, 4: User Defined Type, 5: User Defined Type Name, 6: AccessType
     */
    public static final String PROC_MODEL_CHECKS_PARAMETER_NO_UDT_NAME = "ProcModelChecks.ParameterNoUDTName";
    /**
     * Params: 1: Data Element Name , 2: NodeID , 3: User Defined Type , 4: User Defined Type Name
     */
    public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NO_UDT_NAME = "ProcModelChecks.DataElementNoUDTName";
    /**
     * Params: 1: Data Element Name , 2: NodeID Reading , 3: User Defined Type , 4: User Defined Type Name
     */
    public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NOT_SUPPLIED_READ_ACCESS = "ProcModelChecks.DataElementNotSuppliedReadAccess";
    /**
     * Params: 1: Data Element Name, 2: NodeID Reading, 3: DataElement Writing, 4: NodeID writing, 5: User Defined Type Name
     */
    public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NOT_SUPPLIED_READ_ACCESS_NODE_ID = "ProcModelChecks.DataElementNotSuppliedReadAccessNodeID";
    /**
     * Parameter: 1: Edge code.
     */
    public static final String PROC_MODEL_CHECKS_EDGE_CODE_NOT_UNIQUE = "ProcModelChecks.EdgeCodeNotUnique";
    /**
     * Escalation, due date and node-state checks. The relative and absolute due date keys come in
     * pairs, one key for each kind of due date.
     */
    public static final String PROC_MODEL_CHECKS_FINISH_WITH_DEFAULT_MEASURE_ESCALATION = "ProcModelChecks.FinishWithDefaultMeasureEscalation";
    public static final String PROC_MODEL_CHECKS_ENABLED_NODE = "ProcModelChecks.EnabledNode";
    public static final String PROC_MODEL_CHECKS_NODE_NOT_SUSPENSIBLE = "ProcModelChecks.NodeNotSuspensible";
    public static final String PROC_MODEL_CHECKS_INVALID_SETTING = "ProcModelChecks.InvalidSetting";
    public static final String PROC_MODEL_CHECKS_TEMPLATE_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.TemplateParameterEmptyConfigurationKey";
    public static final String PROC_MODEL_CHECKS_NODE_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.NodeParameterEmptyConfigurationKey";
    public static final String PROC_MODEL_CHECKS_EBP_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.EBPParameterEmptyConfigurationKey";
    public static final String PROC_MODEL_CHECKS_EXCEED_RELATIVE_DUE_DATE = "ProcModelChecks.ExceedRelativeDueDate";
    public static final String PROC_MODEL_CHECKS_EXCEED_ABSOLUTE_DUE_DATE = "ProcModelChecks.ExceedAbsoluteDueDate";
    public static final String PROC_MODEL_CHECKS_DATES_MIXED_REFERENCE_POINTS = "ProcModelChecks.DatesMixedReferencePoints";
    /**
     * This message is displayed if the first escalation is calculated based on relative due date while the second escalation is calculated based on absolute due date. For escalation calculation to be valid, stick to one kind of due time calculation for all escalations.
    */
    public static final String PROC_MODEL_CHECKS_FIRST_ESCALATION_RELATIVE = "ProcModelChecks.FirstEscalationRelative";
    /**
     * This message is displayed if the first escalation is calculated based on absolute due date while the second escalation is calculated based on relative due date. For escalation calculation to be valid, stick to one kind of due time calculation for all escalations.
    */
    public static final String PROC_MODEL_CHECKS_FIRST_ESCALATION_ABSOLUTE = "ProcModelChecks.FirstEscalationAbsolute";
    /**
     * Checks on start nodes, edges and node neighbours. These keys carry no placeholder notes, so
     * the number of arguments is fixed by the bundle text.
     */
    public static final String PROC_MODEL_CHECKS_NO_ESCALATION_SPECIFIED = "ProcModelChecks.NoEscalationSpecified";
    public static final String PROC_MODEL_CHECKS_ARISTA_FLOW_CLIENT_NOT_START = "ProcModelChecks.BelleRoClientNotStart";
    public static final String PROC_MODEL_CHECKS_NO_INPUT_PARAMETERS = "ProcModelChecks.NoInputParameters";
    public static final String PROC_MODEL_CHECKS_NO_INPUT_PARAMETERS_ON_NODE = "ProcModelChecks.NoInputParametersOnNode";
    public static final String PROC_MODEL_CHECKS_NO_START_NODE = "ProcModelChecks.NoStartNode";
    public static final String PROC_MODEL_CHECKS_START_NODE_WITH_INCOMING_EDGE = "ProcModelChecks.StartNodeWithIncomingEdge";
    public static final String PROC_MODEL_CHECKS_MULTIPLE_OUTGOING_EDGES = "ProcModelChecks.MultipleOutgoingEdges";
    public static final String PROC_MODEL_CHECKS_OUTGOING_NON_CONTROL_EDGE = "ProcModelChecks.OutgoingNonControlEdge";
    public static final String PROC_MODEL_CHECKS_NO_OUTGOING_CONTROL_EDGE = "ProcModelChecks.NoOutgoingControlEdge";
    public static final String PROC_MODEL_CHECKS_NO_PREDECESSORS = "ProcModelChecks.NoPredecessors";
    public static final String PROC_MODEL_CHECKS_NO_SUCCESSORS = "ProcModelChecks.NoSuccessors";
    /**
     * Four numbered condition keys, One to Four. Each stands for its own bundle entry, and they
     * are not built from a shared pattern.
     */
    public static final String PROC_MODEL_CHECKS_CONDITION_ONE_NOT_MET = "ProcModelChecks.ConditionOneNotMet";
    public static final String PROC_MODEL_CHECKS_CONDITION_TWO_NOT_MET = "ProcModelChecks.ConditionTwoNotMet";
    public static final String PROC_MODEL_CHECKS_CONDITION_THREE_NOT_MET = "ProcModelChecks.ConditionThreeNotMet";
    public static final String PROC_MODEL_CHECKS_CONDITION_FOUR_NOT_MET = "ProcModelChecks.ConditionFourNotMet";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NODE_OWN_TRANSITIVE_SUCCESSORS = "ProcModelChecks.NodeOwnTransitiveSuccessors";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NODE_OWN_TRANSITIVE_PREDECESSORS = "ProcModelChecks.NodeOwnTransitivePredecessors";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NODE_SYNC_EDGES_OWN_TRANSITIVE_SUCCESSORS = "ProcModelChecks.NodeSyncEdgesOwnTransitiveSuccessors";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NODE_SYNC_EDGES_OWN_TRANSITIVE_PREDECESSORS = "ProcModelChecks.NodeSyncEdgesOwnTransitivePredecessors";
    /**
     * Grouped with the transitive predecessor and successor checks; the AND split and join keys
     * that follow take three node placeholders.
     */
    public static final String PROC_MODEL_CHECKS_NO_BRANCH_NODES = "ProcModelChecks.NoBranchNodes";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NO_AND_SPLIT = "ProcModelChecks.NoAndSplit";
    /**
     * Placeholders: 1: Node 1, 2: Node 2, 3: Node 3
     */
    public static final String PROC_MODEL_CHECKS_NO_AND_JOIN = "ProcModelChecks.NoAndJoin";
    /**
     * Placeholders: 1: Node, 2: nt, 3: parameter name and data
     */
    public static final String PROC_MODEL_CHECKS_ENDLOOP_NO_TRANSITIVE_SUCCESSOR = "ProcModelChecks.EndloopNoTransitiveSuccessor";
    /**
     * Placeholders: 1: First node name, 2: Second node name
     */
    public static final String PROC_MODEL_CHECKS_FOUND_PAIR_BLOCK_NODES = "ProcModelChecks.FoundPairBlockNodes";
    /**
     * Placeholders: 1: Loop start node name, 2: Loop end node name
     */
    public static final String PROC_MODEL_CHECKS_FOUND_PAIR_LOOP_NODES = "ProcModelChecks.FoundPairLoopNodes";
    /**
     * Placeholders: 1: Node name, 2: DataElement
     */
    public static final String PROC_MODEL_CHECKS_SOURCE_OR_DESTINATION_NODE = "ProcModelChecks.SourceOrDestinationNode";
    /**
     * Placeholders: 1: Node name, 2: DataElement
     */
    public static final String PROC_MODEL_CHECKS_SOURCE_OR_DESTINATION_NODE_NOT_IN_LOOP_BLOCK = "ProcModelChecks.SourceOrDestinationNodeNotInLoopBlock";
    /**
     * Placeholders: 1: Data element name
     */
    public static final String PROC_MODEL_CHECKS_UNUSED_DATA_ELEMENT = "ProcModelChecks.UnusedDataElement";
    /**
     * Placeholders: 1: Data element
     */
    public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NEVER_WRITTEN = "ProcModelChecks.DataElementNeverWritten";
    /**
     * Placeholders: 1: Data element
     */
    public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NEVER_READ = "ProcModelChecks.DataElementNeverRead";
    /**
     * Placeholders: 1: nt node name, 2: nt node id
     */
    public static final String PROC_MODEL_CHECKS_DECISION_ACTIVITY_ATTACHED = "ProcModelChecks.DecisionActivityAttached";
    /**
     * Placeholders: 1: nt node name, 2: nt node id
     */
    public static final String PROC_MODEL_CHECKS_LWP_REFERENCE_INTERNAL_SERVICE_EXCEPTION = "ProcModelChecks.LWPReferenceInternalServiceException";
    /**
     * Placeholders: 1: nt node name, 2: nt node id
     */
    public static final String PROC_MODEL_CHECKS_LWP_REFERENCE_ILLEGAL_ARGUMENT_EXCEPTION = "ProcModelChecks.LWPReferenceIllegalArgumentException";
    /**
     * Placeholders: 1: Activity, 2: Node/Data Element, 3: TemplateID, 4: Value of Parameter 1
     */
    public static final String PROC_MODEL_CHECKS_NO_EBP_ASSIGNED = "ProcModelChecks.NoEBPAssigned";
    /**
     * Placeholders: 1: Activity, 2: Node id where the data element is attached
     */
    public static final String PROC_MODEL_CHECKS_READ_NODE_MISSING_EBP_ATTACHED = "ProcModelChecks.ReadNodeMissingEBPAttached";
    /**
     * Placeholders: 1: Activity, 2: Node id where the data element is attached
     */
    public static final String PROC_MODEL_CHECKS_WRITTEN_NODE_MISSING_EBP_ATTACHED = "ProcModelChecks.WrittenNodeMissingEBPAttached";
    
    /**
     * Three staff assignment rule keys for a missing rule, an exception and an error.
     * PROC_MODEL_CHECKS_NODE_STAFFASSIGNMENT_RULE below takes the node name and id.
     */
    public static final String PROC_MODEL_CHECKS_MISSING_STAFFASSIGNMENT_RULE = "ProcModelChecks.MissingStaffassignmentRule";
    public static final String PROC_MODEL_CHECKS_EXCEPTION_STAFFASSIGNMENT_RULE = "ProcModelChecks.ExceptionStaffassignmentRule";
    public static final String PROC_MODEL_CHECKS_ERROR_STAFFASSIGNMENT_RULE = "ProcModelChecks.ErrorStaffassignmentRule";
    /**
     * Placeholders: 1: nt node name, 2: nt node id
     */
    public static final String PROC_MODEL_CHECKS_NODE_STAFFASSIGNMENT_RULE = "ProcModelChecks.NodeStaffassignmentRule";
    
    
    
    
    
    /**
     * Generic base message for activity type checker.
     */
    public static final String ACT_CHECKS_ACTIVITY_DEPRECATED = "ActTypeChecks.ActivityDeprecated";
    /**
     * Placeholders: 1: Node Id, 2: Name of Activity Type
     */
    public static final String ACT_CHECKS_BSH_SCRIPT_PARAMETER_MUST_BE_SET = "ActTypeChecks.BSH.ScriptParameterMustBeSet";
    /**
     * Placeholders: 1: Activity Error
     */
    public static final String ACT_CHECKS_BSH_SCRIPT_HAS_SYNTAX_ERRORS = "ActTypeChecks.BSH.ScriptHasSyntaxErrors";
    /**
     * Placeholders: 1: Id, 2: Script
     */
    public static final String ACT_CHECKS_BSH_SCRIPT_LEADS_TO_AN_ERROR = "ActTypeChecks.BSH.ScriptLeadsToAnError";
    /**
     * Placeholders: 1: Node Name, 2: Node Id, 3: Parameter-Name
     */
    public static final String ACT_CHECKS_BSH_PARAMETER_NAME_IS_NOT_VALID = "ActTypeChecks.BSH.ParameterNameIsNotValid";
    /**
     * Placeholders: 1: Node Name, 2: Node Id, 3: Activity Name, 4: Configuration Entry
     */
    public static final String ACT_CHECKS_BSH_CONFIGURATION_FIELD_MUST_BE_SET = "ActTypeChecks.BSH.ConfigurationFieldMustBeSet";
    /**
     * Placeholders: 1: Node Name, 2: Node Id, 3: Activity Name, 4: Configuration Entry, 5: Field Value
     */
    public static final String ACT_CHECKS_BSH_CONFIGURATION_FIELD_UNKNOWN_VALUE = "ActTypeChecks.BSH.ConfigurationFieldUnknownValue";
    /**
     * Placeholders: 1: Environment, 2: Id
     */
    public static final String ACT_CHECKS_BSH_NAME_IS_RESERVED = "ActTypeChecks.BSH.NameIsReserved";
    /**
     * Placeholders: 1: Node
     */
    public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_SWT_CONTEXT = "ActTypeChecks.EXE.ActivityRequiresSWTContext";
    /**
     * Placeholders: 1: Node
     */
    public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_COMMAND_URI = "ActTypeChecks.EXE.ActivityRequiresCommandUri";
    /**
     * Placeholders: 1: Node, 2: Current URI
     */
    public static final String ACT_CHECKS_EXE_IS_NOT_A_FILE_URI = "ActTypeChecks.EXE.IsNotAFileUri";
    /**
     * Placeholders: 1: Node, 2: Current URI
     */
    public static final String ACT_CHECKS_EXE_FILE_URI_NOT_VALID = "ActTypeChecks.EXE.FileUriNotValid";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String ACT_CHECKS_EXE_PARAMETER_NOT_APPEAR_IN_CLA = "ActTypeChecks.EXE.ParameterNotAppearInCLA";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String ACT_CHECKS_EXE_UDT_PARAMETERS_FORBIDDEN = "ActTypeChecks.EXE.UDTParametersForbidden";
    /**
     * Placeholders: 1: Node
     */
    public static final String ACT_CHECKS_EXE_ONLY_ONE_RETURN_PARAMETER = "ActTypeChecks.EXE.OnlyOneReturnParameter";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String ACT_CHECKS_EXE_POSITION_MUST_BE_NULL = "ActTypeChecks.EXE.PositionMustBeNull";
    /**
     * Placeholders: 1: Node, 2: Parameter, 3: Current data type
     */
    public static final String ACT_CHECKS_EXE_DATA_TYPE_MUST_BE_INTEGER = "ActTypeChecks.EXE.DataTypeMustBeInteger";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String ACT_CHECKS_EXE_PARAMETER_POSITIONS_NOT_CONNECTED = "ActTypeChecks.EXE.ParameterPositionsNotConnected";
    /**
     * Placeholders: 1: Node
     */
    public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_NULL_GUICONTEXT = "ActTypeChecks.EXE.ActivityRequiresNullGUIContext";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_MISSING_POSITION = "ActTypeChecks.EXE.InputParameterMissingPosition";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_MISSING_POSITION = "ActTypeChecks.EXE.OutputParameterMissingPosition";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_HAS_INVALID_POSITION_VALUE = "ActTypeChecks.EXE.InputParameterHasInvalidPositionValue";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_HAS_INVALID_POSITION_VALUE = "ActTypeChecks.EXE.OutputParameterHasInvalidPositionValue";
    /**
     * Placeholders: 1: Parameter, 2: Position
     */
    public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.EXE.InputParameterPositionAlreadyUsed";
    /**
     * Placeholders: 1: Parameter, 2: Position
     */
    public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.EXE.OutputParameterPositionAlreadyUsed";
    /**
     * Placeholders: 1: Node, 2: Activity
     */
    public static final String ACT_CHECKS_GEN_FORM_ANOTHER_FORM_ENVIRONMENT_FOUND = "ActTypeChecks.GenForm.AnotherFormEnvironmentFound";
    /**
     * Placeholders: 1: Node, 2: Parameter
     */
    public static final String ACT_CHECKS_JAVA_PARAMETER_POSITIONS_NOT_CONNECTED = "ActTypeChecks.Java.ParameterPositionsNotConnected";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_OUTPUT_PARAM_NOT_OF_TYPE_USERDEFINED = "ActTypeChecks.Java.OutputParamNotOfTypeUserdefined";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_INPUT_PARAM_NOT_OF_TYPE_USERDEFINED = "ActTypeChecks.Java.InputParamNotOfTypeUserdefined";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_UDTS_FROM_OUTPUT_AND_INPUT_PARAMETERS_NOT_MATCH = "ActTypeChecks.Java.UDTsFromOutputAndInputParametersNotMatch";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_NDTS_FROM_OUTPUT_AND_INPUT_PARAMETERS_NOT_MATCH = "ActTypeChecks.Java.NDTsFromOutputAndInputParametersNotMatch";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_INPUT_PARAMETER_POSITION_IS_MISSING = "ActTypeChecks.Java.InputParameterPositionIsMissing";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_OUTPUT_PARAMETER_POSITION_IS_MISSING = "ActTypeChecks.Java.OutputParameterPositionIsMissing";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_INVALID_INPUT_PARAMETER_POSITION_VALUE = "ActTypeChecks.Java.InvalidInputParameterPositionValue";
    /**
     * Placeholders: 1: Parameter
     */
    public static final String ACT_CHECKS_JAVA_INVALID_OUTPUT_PARAMETER_POSITION_VALUE = "ActTypeChecks.Java.InvalidOutputParameterPositionValue";
    /**
     * Placeholders: 1: Input parameter, 2: Position
     */
    public static final String ACT_CHECKS_JAVA_INPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.Java.InputParameterPositionAlreadyUsed";
    /**
     * Placeholders: 1: Output parameter, 2: Position
     */
    public static final String ACT_CHECKS_JAVA_OUTPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.Java.OutputParameterPositionAlreadyUsed";
    /**
     * Placeholders: 1: Activity class name
     */
    public static final String ACT_CHECKS_JAVA_NO_CLASS_NAME = "ActTypeChecks.Java.NoClassName";
    /**
     * Placeholders: 1: Activity class name
     */
    public static final String ACT_CHECKS_JAVA_NO_VALID_QUALIFIED_CLASS_NAME = "ActTypeChecks.Java.NoValidQualifiedClassName";
    /**
     * Placeholders: 1: Input parameter
     */
    public static final String ACT_CHECKS_JAVA_NO_NATIVE_DATA_TYPE_INPUT = "ActTypeChecks.Java.NoNativeDataTypeInput";
    /**
     * Placeholders: 1: Output parameter
     */
    public static final String ACT_CHECKS_JAVA_NO_NATIVE_DATA_TYPE_OUTPUT = "ActTypeChecks.Java.NoNativeDataTypeOutput";
    /**
     * Placeholders: 1: Input parameter
     */
    public static final String ACT_CHECKS_JAVA_NO_VALID_PARAMETER_TYPE_INPUT = "ActTypeChecks.Java.NoValidParameterTypeInput";
    /**
     * Placeholders: 1: Output parameter
     */
    public static final String ACT_CHECKS_JAVA_NO_VALID_PARAMETER_TYPE_OUTPUT = "ActTypeChecks.Java.NoValidParameterTypeOutput";
    /**
     * Placeholders: 1: Input parameter
     */
    public static final String ACT_CHECKS_JAVA_NATIVE_DATA_TYPE_INPUT_NOT_COMPATIBLE = "ActTypeChecks.Java.NativeDataTypeInputNotCompatible";
    /**
     * Placeholders: 1: Output parameter
     */
    public static final String ACT_CHECKS_JAVA_NATIVE_DATA_TYPE_OUTPUT_NOT_COMPATIBLE = "ActTypeChecks.Java.NativeDataTypeOutputNotCompatible";
    /**
     * Placeholders: 1: Context 2: Correct context
     */
    public static final String ACT_CHECKS_JAVA_WRONG_CONTEXT_USED = "ActTypeChecks.Java.WrongContextUsed";
    /**
     * Placeholders: 1: Operation
     */
    public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_OPERATION_ENCOUNTERED = "ActTypeChecks.OmAccess.UnknownOperationEncountered";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_ENTITY_TYPE = "ActTypeChecks.OmAccess.UnknownEntityType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_OM_ACCESS_PARAM_IDENTIFIER_NOT_INDENTIFY_ENTITY_TYPE = "ActTypeChecks.OmAccess.ParamIdentifierNotIndentifyEntityType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_OM_ACCESS_USAGE_OF_ENTITY_TYPE = "ActTypeChecks.OmAccess.UsageOfEntityType";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_PROBLEM_WITH_ORG_POLICY = "ActTypeChecks.OmAccess.ProblemWithOrgPolicy";
    /**
     * Placeholders: 1: Param Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_ENTITY_TYPES_NOT_MATCH = "ActTypeChecks.OmAccess.EntityTypesNotMatch";
    /**
     * Placeholders: 1: Param Name, 2: Fixed Parameter Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_REFERENCED_INPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.OmAccess.ReferencedInputParameterNotExist";
    /**
     * Placeholders: 1: Param Value Name, 2: Fixed Param Value Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_REFERENCED_INPUT_PARAM_NOT_HAVE_EXPECTED_DT = "ActTypeChecks.OmAccess.ReferencedInputParamNotHaveExpectedDT";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value, 4: Parameter
     */
    public static final String ACT_CHECKS_OM_ACCESS_MISSING_ENTRY = "ActTypeChecks.OmAccess.MissingEntry";
    /**
     * Placeholders: 1: Param Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_RELATION_TYPE = "ActTypeChecks.OmAccess.UnknownRelationType";
    /**
     * Placeholders: 1: Param Name
     */
    public static final String ACT_CHECKS_OM_ACCESS_INCLUDE_DISABLED_NOT_SET = "ActTypeChecks.OmAccess.IncludeDisabledNotSet";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value, 4: Param Error Details
     */
    public static final String ACT_CHECKS_SCRIPTING_VALUE_CANNOT_BE_CHECKED = "ActTypeChecks.Scripting.ValueCannotBeChecked";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SCRIPTING_SCRIPT_IS_EMPTY = "ActTypeChecks.Scripting.ScriptIsEmpty";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SCRIPTING_CONFIGURATION_ENTRY_IS_MISSING = "ActTypeChecks.Scripting.ConfigurationEntryIsMissing";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value, 4: Param Error Details
     */
    public static final String ACT_CHECKS_SCRIPTING_CONFIGURATION_ENTRY_COULD_NOT_BE_PARSED = "ActTypeChecks.Scripting.ConfigurationEntryCouldNotBeParsed";
    /**
     * Two deprecated cache usages are reported separately, one for use in a URL and one for use as
     * a driver.
     */
    public static final String ACT_CHECKS_SCRIPTING_DEPRECATED_CACHE_USAGE_IN_URL = "ActTypeChecks.Scripting.DeprecatedCacheUsageInURL";
    public static final String ACT_CHECKS_SCRIPTING_DEPRECATED_CACHE_USAGE_AS_DRIVER = "ActTypeChecks.Scripting.DeprecatedCacheUsageAsDriver";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_SQL_ATPCF_HAS_INVALID_INTEGER_VALUE = "ActTypeChecks.SQL.ATPCFHasInvalidIntegerValue";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_SQL_ATPCF_HAS_NEGATIVE_VALUE = "ActTypeChecks.SQL.ATPCFHasNegativeValue";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Entry Name
     */
    public static final String ACT_CHECKS_SQL_ENTRY_IS_MISSING_OR_HAS_NO_VALUE = "ActTypeChecks.SQL.EntryIsMissingOrHasNoValue";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_INPUT_PARAMETER_NEVER_USED = "ActTypeChecks.SQL.InputParameterNeverUsed";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_SQL_INPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.SQL.InputParameterNotExist";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_JDBC_TYPE_NOT_RECOGNISED = "ActTypeChecks.SQL.JdbcTypeNotRecognised";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_MUST_HAVE_ELEMENTS = "ActTypeChecks.SQL.MustHaveElements";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_NO_ACTIVITY_TYPE_PARAM_CONFIGURATION = "ActTypeChecks.SQL.NoActivityTypeParamConfiguration";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_NO_VALUE_IS_SUPPLIED = "ActTypeChecks.SQL.NoValueIsSupplied";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Field Name 1, 4: Field Name 2
     */
    public static final String ACT_CHECKS_SQL_ONLY_ONE_OF_ACT_TYPE_PARAM_CONFIG_FIELDS = "ActTypeChecks.SQL.OnlyOneofActTypeParamConfigFields";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_OPTIONAL_OUTPUT_PARAM_NEVER_WRITTEN = "ActTypeChecks.SQL.OptionalOutputParamNeverWritten";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_OUTPUT_PARAMETER_IS_WRITTEN_TWICE = "ActTypeChecks.SQL.OutputParameterIsWrittenTwice";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_SQL_OUTPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.SQL.OutputParameterNotExist";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name 1, 3: Param Name 2, 4: Param Value 1, 5: Param Value 2
     */
    public static final String ACT_CHECKS_SQL_REFERENCE_INPUT_PARAM_DIFFERENT_DATA_TYPE = "ActTypeChecks.SQL.ReferenceInputParamDifferentDataType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name 1, 3: Param Name 2, 4: Param Value 1, 5: Param Value 2
     */
    public static final String ACT_CHECKS_SQL_REFERENCE_OUTPUT_PARAM_DIFFERENT_DATA_TYPE = "ActTypeChecks.SQL.ReferenceOutputParamDifferentDataType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_SQL_STATEMENT_IS_EMPTY_OR_BLANK_STRING = "ActTypeChecks.SQL.SqlStatementIsEmptyOrBlankString";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value 1
     */
    public static final String ACT_CHECKS_SQL_TABLE_NAME_NOT_BLANK_OR_CONTAINS_NO_SPACES = "ActTypeChecks.SQL.TableNameNotBlankOrContainsNoSpaces";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_UNKNOWN_OPERATION_ENCOUNTERED = "ActTypeChecks.SQL.UnknownOperationEncountered";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name
     */
    public static final String ACT_CHECKS_SQL_VALUE_OF_OUTPUT_PARAM_IS_WRITTEN_TWICE = "ActTypeChecks.SQL.ValueOfOutputParamIsWrittenTwice";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_WRONG_GUI_CONTEXT = "ActTypeChecks.SurveyJS.WrongGuiContext";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter Name, 3: Data Type
     */
    public static final String ACT_CHECKS_SURVEY_JS_SURVEY_DATA_PARAM_WRONG_TYPE = "ActTypeChecks.SurveyJS.SurveyDataParamWrongType";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_TWO_SURVEY_DEFINITIONS_FOUND = "ActTypeChecks.SurveyJS.TwoSurveyDefinitionsFound";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_NO_GOOGLE_API_KEY_FOUND = "ActTypeChecks.SurveyJS.NoGoogleApiKeyFound";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_PRE12_PARAMETER_WITHOUT_QUESTION_PATH = "ActTypeChecks.SurveyJS.Pre12ParameterWithoutQuestionPath";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_WITH_PRE_AND_POST12_PARAMETERS = "ActTypeChecks.SurveyJS.WithPreAndPost12Parameters";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_NO_SURVEY_DEFINITION_FOUND = "ActTypeChecks.SurveyJS.NoSurveyDefinitionFound";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_UNMAPPED_INPUT_PARAMETER = "ActTypeChecks.SurveyJS.UnmappedInputParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_UNMAPPED_OUTPUT_PARAMETER = "ActTypeChecks.SurveyJS.UnmappedOutputParameter";
    /**
     * Reported when the survey definition cannot be parsed, separate from the not-found and
     * duplicate-definition keys above.
     */
    public static final String ACT_CHECKS_SURVEY_JS_ERROR_PARSING_SURVEY = "ActTypeChecks.SurveyJS.ErrorParsingSurvey";
    /**
     * Placeholders: 1: Node/Data Name, 2: Question type, 3: Parameter name.
     */
    public static final String ACT_CHECKS_SURVEY_JS_FILE_QUESTION_NEEDS_UDT_PARAMETER = "ActTypeChecks.SurveyJS.FileQuestionNeedsUdtParameter";
    /**
     * Covers a required survey question mapped to an optional output parameter.
     */
    public static final String ACT_CHECKS_SURVEY_JS_REQUIRED_QUESTION_OPTIONAL_OUTPUT_PARAMETER = "ActTypeChecks.SurveyJS.RequiredQuestionOptionalOutputParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Question Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_QUESTION_WITHOUT_PARAMETER = "ActTypeChecks.SurveyJS.QuestionWithoutParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Number of values/list items given as Output-Param, 3: Dimension of matrix/list/dropdown
     */
    public static final String ACT_CHECKS_SURVEY_JS_QUESTION_DEPTH_DOES_NOT_MATCH_LIST_DEPTH = "ActTypeChecks.SurveyJS.QuestionDepthDoesNotMatchListDepth";
    /**
     * Placeholders: 1: Node/Data Name, 2: Type of expected datatype 3: Type of expected datatype 
     */
    public static final String ACT_CHECKS_SURVEY_JS_WRONG_PARAMETER_TYPE_FOR_QUESTION_TYPE = "ActTypeChecks.SurveyJS.WrongParamTypeForQuestionType";
    /**
     * Placeholders: 1: Node/Data Name 
     */
    public static final String ACT_CHECKS_SURVEY_JS_IMAGEPICKER_QUESTION_PARAMETER_TYPE_WARNING = "ActTypeChecks.SurveyJS.ImagepickerQuestionParamTypeWarning";
    /**
     * Placeholders: 1: Node/Data Name, 2: Question Name with Comment
     */
    public static final String ACT_CHECKS_SURVEY_JS_QUESTION_HAS_COMMENT_WITHOUT_PARAMETER = "ActTypeChecks.SurveyJS.QuestionHasCommentWithoutParameter";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_QUESTION_VALUENAME_IN_SURVEY_DATA_DISABLED = "ActTypeChecks.SurveyJS.QuestionWithValuenameInSurveyDataDisabled";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_QUESTION_VALUENAME_OUT_SURVEY_DATA_DISABLED = "ActTypeChecks.SurveyJS.QuestionWithValuenameOutSurveyDataDisabled";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_MAND_QUESTION_VALUENAME_SURVEY_DATA_UNUSED = "ActTypeChecks.SurveyJS.MandatoryQuestionWithValuenameSurveyDataUnused";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_DEPRECATED_PROCESS_VARIABLES = "ActTypeChecks.SurveyJS.DeprecatedProcessVariables";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_OPT_INPARAM_VALUENAME = "ActTypeChecks.SurveyJS.OptionalInputParameterWithValuename";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_OPT_OUTPARAM_VALUENAME = "ActTypeChecks.SurveyJS.OptionalOutputParameterWithValuename";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_MAND_INPARAM_VALUENAME = "ActTypeChecks.SurveyJS.MandatoryInputParameterWithValuename";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_SURVEY_JS_MAND_OUTPARAM_VALUENAME = "ActTypeChecks.SurveyJS.MandatoryOutputParameterWithValuename";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_WEBFORM_DEPRECATED_CACHE_DB_DATASET_TYPE = "ActTypeChecks.Webform.DeprecatedCacheDBDataSetType";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_NO_OUTPUT = "ActTypeChecks.JasperReports.NoOutput";
    /**
     * Placeholders: 1: Node/Data Name, 2: Output filename extension
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_BAD_OUTPUT_FILE_EXTENSION = "ActTypeChecks.JasperReports.BadOutputFileExtension";
    /**
     * Placeholders: 1: Node/Data Name, 2: Export format
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_REQUIRE_OUTPUT_FILE_EXTENSION = "ActTypeChecks.JasperReports.RequireOutputFileExtension";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_NO_OUTPUT_FORMAT = "ActTypeChecks.JasperReports.NoOutputFormat";
    /**
     * Placeholders: 1: Node/Data Name, 2: Report parameter
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_NO_PARAMETER_FOR_REPORT_PARAMETER = "ActTypeChecks.JasperReports.NoParameterForReportParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Report parameter
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_OPTIONAL_PARAMETER_FOR_REPORT_PARAMETER = "ActTypeChecks.JasperReports.OptionalParameterForReportParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Report parameter
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_BAD_EMBEDDED_REPORT_INPUT = "ActTypeChecks.JasperReports.BadEmbeddedReportInput";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_BAD_REPORT_URI = "ActTypeChecks.JasperReports.BadReportUri";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_NO_REPORT_URI_YET = "ActTypeChecks.JasperReports.NoReportUriYet";
    /**
     * Placeholders: 1: Node/Data Name, 2: Report parameter
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_BAD_REPORT_URI_INPUT = "ActTypeChecks.JasperReports.BadReportUriInput";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_NO_REPORT_INPUT = "ActTypeChecks.JasperReports.NoReportInput";
    /**
     * Placeholders: 1: Node/Data Name, 2: Report parameter
     */
    public static final String ACT_CHECKS_JASPER_REPORTS_BAD_REPORT_PARAMETER = "ActTypeChecks.JasperReports.BadReportParameter";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_DEF_VAL_CONTEXT_IS_USED = "ActTypeChecks.DefValue.ContextIsUsed";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_DEF_VAL_NO_DEFAULT_VALUE = "ActTypeChecks.DefValue.NoDefaultValue";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_FOR_INPUT_NOT_EXISTS = "ActTypeChecks.FileIO.InputParameterForInputNotExists";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_FOR_OUTPUT_NOT_EXISTS = "ActTypeChecks.FileIO.InputParameterForOutputNotExists";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_NEVER_USED = "ActTypeChecks.FileIO.InputParameterNeverUsed";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INPUT_PARAM_FOR_INPUT_NOT_HAS_REQUIRED_DATA_TYPE_URI = "ActTypeChecks.FileIO.InputParamForInputNotHasRequiredDataTypeUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INPUT_PARAM_FOR_OUTPUT_NOT_HAS_REQUIRED_DATA_TYPE_URI = "ActTypeChecks.FileIO.InputParamForOutputNotHasRequiredDataTypeUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INVALID_INPUT_FILE_URI = "ActTypeChecks.FileIO.InvalidInputFileUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INVALID_INPUT_URI = "ActTypeChecks.FileIO.InvalidInputUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INVALID_OUTPUT_FILE_URI = "ActTypeChecks.FileIO.InvalidOutputFileUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INVALID_OUTPUT_URI = "ActTypeChecks.FileIO.InvalidOutputUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_INVALID_FILE_URI = "ActTypeChecks.FileIO.InvalidFileUri";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_NO_READING_FILES_INTO_OUTPUT_PARAM = "ActTypeChecks.FileIO.NoReadingFilesIntoOutputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_NO_WRITING_FILES_FROM_INPUT_PARAM = "ActTypeChecks.FileIO.NoWritingFilesFromInputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_ONE_OF_BOTH_MUST_BE_SPECIFIED_FOR_INPUT_PARAM = "ActTypeChecks.FileIO.OneOfBothMustBeSpecifiedForInputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_ONE_OF_BOTH_MUST_BE_SPECIFIED_FOR_OUTPUT_PARAM = "ActTypeChecks.FileIO.OneOfBothMustBeSpecifiedForOutputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_ONLY_ONE_MAY_BE_SPECIFIED_FOR_INPUT_PARAM = "ActTypeChecks.FileIO.OnlyOneMayBeSpecifiedForInputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_ONLY_ONE_MAY_BE_SPECIFIED_FOR_OUTPUT_PARAM = "ActTypeChecks.FileIO.OnlyOneMayBeSpecifiedForOutputParam";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name
     */
    public static final String ACT_CHECKS_FILE_IO_OPERATION_NOT_SUPPORTED = "ActTypeChecks.FileIO.OperationNotSupported";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_STRING_INPUT_PARAM_UNKWNOWN_ENCODING = "ActTypeChecks.FileIO.StringInputParamUnkwnownEncoding";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity name, 3: Parameter name
     */
    public static final String ACT_CHECKS_FILE_IO_STRING_OUTPUT_PARAM_UNKWNOWN_ENCODING = "ActTypeChecks.FileIO.StringOutputParamUnkwnownEncoding";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Configuration Entry
     */
    public static final String ACT_CHECKS_FILE_TRANSFER_PORT_MUST_BE_A_NUMBER = "ActTypeChecks.FileTransfer.PortMustBeANumber";
    /**
     * Placeholders: 1: Node/Data Name, 2: Param Name, 3: Configuration Entry
     */
    public static final String ACT_CHECKS_FILE_TRANSFER_POSITIVE_NUMBER = "ActTypeChecks.FileTransfer.PositiveNumber";
    /**
     * Placeholders:
     * 1: Node name,
     * 2: Node ID,
     * 3: Parameter name,
     * 4: Optional (yes/no),
     * 5: Param name,
     * 6: Param value
     */
    public static final String ACT_CHECKS_MAIL_CONTENT_TYPE_DEPRECATED = "ActTypeChecks.Mail.ContentTypeDeprecated";
    /**
     * Placeholders:
     * 1: Node/Data Name,
     * 2: Parameter name,
     * 3: Configuration entry,
     * 4: Parameter value
     */
    public static final String ACT_CHECKS_FORMAT_MAIL_FORMAT_STYLE_NOT_ALLOWED = "ActTypeChecks.FormatMail.FormatStyleNotAllowed";
    /**
     * Placeholders:
     * 1: Node/Data Name,
     * 2: Parameter name,
     * 3: Configuration entry
     */
    public static final String ACT_CHECKS_FORMAT_MAIL_INVALID_FORMAT_LOCALE = "ActTypeChecks.FormatMail.InvalidFormatLocale";
    /**
     * Placeholders::
     * 1: Node label,
     * 2: Node name,
     * 3: Parameter name,
     * 4: Optional,
     * 5: Content type,
     * 6: Body content type
     */
    public static final String ACT_CHECKS_FORMAT_MAIL_UNFORMATTED_EMAIL_BODY = "ActTypeChecks.FormatMail.UnformattedEmailBody";
    /**
     * Placeholders:
     * 1: Node label,
     * 2: Node name,
     * 3: Parameter name,
     * 4: Optional,
     * 5: Content type,
     * 6: Subject content type
     */
    public static final String ACT_CHECKS_FORMAT_MAIL_UNFORMATTED_EMAIL_SUBJECT = "ActTypeChecks.FormatMail.UnformattedEmailSubject";
    /**
     * Placeholders:
     * 1: Node label,
     * 2: Node name,
     * 3: Parameter name,
     * 4: Optional,
     * 5: Parameter name,
     * 6: Whitelisted content types
     */
    public static final String ACT_CHECKS_FORMAT_MAIL_INVALID_PARAM_EMAIL_CONTENT_TYPE = "ActTypeChecks.FormatMail.InvalidParamEmailContentType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter name
     */
    public static final String ACT_CHECKS_HTTP_INPUT_PARAM_FALSE_DATA_TYPE = "ActTypeChecks.HTTP.InputParamFalseDataType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter name
     */
    public static final String ACT_CHECKS_HTTP_INVALID_SPECIFIED_URL = "ActTypeChecks.HTTP.InvalidSpecifiedUrl";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity Name, 3: Parameter Value
     */
    public static final String ACT_CHECKS_HTTP_NUMBER_OF_ATTEMPTS_MUST_BE_POSITIVE = "ActTypeChecks.HTTP.NumberOfAttemptsMustBePositive";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity Name
     */
    public static final String ACT_CHECKS_HTTP_OUTPUT_PARAM_FALSE_DATA_TYPE = "ActTypeChecks.HTTP.OutputParamFalseDataType";
    /**
     * Placeholders: 1: Activity Name, 2: Node ID, 3: Operation
     */
    public static final String ACT_CHECKS_HTTP_UNKNOWN_OPERATION_ENCOUNTERD = "ActTypeChecks.HTTP.UnknownOperationEncounterd";
    /**
     * Placeholders: 1: Activity Name, 2: Node ID, 3: Parameter Data Type
     */
    public static final String ACT_CHECKS_STRING_FORMAT_DATA_TYPE_NOT_SUPPORTED = "ActTypeChecks.StringFormat.DataTypeNotSupported";
    /**
     * Placeholders: 1: Activity Node label, 2:Activity Node ID, 3:Incorrect Invalid Locale
     */
    public static final String ACT_CHECKS_STRING_FORMAT_INVALID_SPECIFIED_LOCALE = "ActTypeChecks.StringFormat.InvalidSpecifiedLocale";
    /**
     * Placeholders: 1: Activity Node label, 2:Activity Node ID
     */
    public static final String ACT_CHECKS_STRING_FORMAT_NO_SPECIFIED_FORMAT_STRING = "ActTypeChecks.StringFormat.NoSpecifiedFormatString";
    /**
     * Placeholders: 1: Activity Node label, 2: Activity Node ID, 3: Actual number of param bindings, 4: Expected number of param bindings, 5: Activity Name
     */
    public static final String ACT_CHECKS_STRING_FORMAT_NUMBER_FORMAT_ARGUMENTS = "ActTypeChecks.StringFormat.NumberFormatArguments";
    /**
     * Placeholders: 1: Activity Node label, 2: Activity Node ID, 3: Name of a Parameter, 4: Position of the first parameter which was used to 
     * read the parameter's value, 5: Position of the second parameter which was used to
     * read the parameter's value
     */
    public static final String ACT_CHECKS_STRING_FORMAT_SAME_ARGUMENT_INDEX = "ActTypeChecks.StringFormat.SameArgumentIndex";
    /**
     * Placeholders: 1: Activity Node label, 2: Activity Node ID
     */
    public static final String ACT_CHECKS_STRING_FORMAT_UNFORMATTED_FORMAT_STRING = "ActTypeChecks.StringFormat.UnformattedFormatString";
    /**
     * Placeholders: 1: Activity Node label, 2: Activity Node ID
     */
    public static final String ACT_CHECKS_STRING_FORMAT_UNRECOGNIZED_SPECIFIED_FORMAT_STYLE = "ActTypeChecks.StringFormat.UnrecognizedSpecifiedFormatStyle";
    /**
     * Placeholders: 1: Node, 2: Activity Name, 3: Parameter Name
     */
    public static final String ACT_CHECKS_WAIT_DURATION_NOT_NEGATIVE = "ActTypeChecks.Wait.DurationNotNegative";
    /**
     * Placeholders: 1: Node, 2: Activity Name, 3: Parameter Name
     */
    public static final String ACT_CHECKS_WAIT_OUTPUT_PARAMS_NOT_SUPPORTED = "ActTypeChecks.Wait.OutputParamsNotSupported";
    /**
     * Placeholders: 1: Node, 2: Activity Name, 3: Parameter Name (Amount of seconds, Time-Date, Time Of Day)
     */
    public static final String ACT_CHECKS_WAIT_UNSPECIFIED_TIME = "ActTypeChecks.Wait.UnspecifiedTime";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity Name, 3: Parameter Name
     */
    public static final String ACT_CHECKS_XSLT_INPUT_PARAM_FALSE_TYPE = "ActTypeChecks.XSLT.InputParamFalseType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter name in next step, 3 URL TP must be non-null and well-formed
     */
    public static final String ACT_CHECKS_XSLT_INVALID_PROVIDED_URL = "ActTypeChecks.XSLT.InvalidProvidedUrl";
    /**
     * Placeholders: 1: Node/Data Name, 2: Activity Name, 3: Parameter Name
     */
    public static final String ACT_CHECKS_XSLT_OUTPUT_PARAM_FALSE_TYPE = "ActTypeChecks.XSLT.OutputParamFalseType";
    /**
     * Placeholders: 1: Node/Data Name, 2: Process variable with invalid XML data, 3: NodeId
     */
    public static final String ACT_CHECKS_XOR_XML_CONFIGURATION_NOT_READING = "ActTypeChecks.XOR.XMLConfigurationNotReading";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XOR_SYNTAX_ERROR = "ActTypeChecks.XOR.SyntaxError";
    /**
     * Placeholders: 1: Node/Data Name, 2: NodeId
     */
    public static final String ACT_CHECKS_XOR_UNKNOWN_VARIABLE_DATA_TYPE = "ActTypeChecks.XOR.UnknownVariableDataType";
    /**
     * Placeholders: 1: Node/Data Name, 2: NodeId
     */
    public static final String ACT_CHECKS_XOR_COVERAGE_ERROR = "ActTypeChecks.XOR.CoverageError";
    /**
     * Placeholders: 1: Node/Data Name, 2: NodeId
     */
    public static final String ACT_CHECKS_XOR_UNASSIGNED_DECISION_PATH = "ActTypeChecks.XOR.UnassignedDecisionPath";
    /**
     * Placeholders: 1: Node/Data Name, 2: NodeId, 3: Number of missing paths
     */
    public static final String ACT_CHECKS_XOR_UNASSIGNED_DECISION_PATHS = "ActTypeChecks.XOR.UnassignedDecisionPaths";
    /**
     * Placeholders: 1: Node/Data Name, 2: Number of paths with missing predicate, 3: NodeId
     */
    public static final String ACT_CHECKS_XOR_DECISION_IDS_WITHOUT_PREDICATE = "ActTypeChecks.XOR.DecisionIDsWithoutPredicate";
    /**
     * Placeholders: 1: Node/Data Name, 2: NodeId
     */
    public static final String ACT_CHECKS_XOR_DECISION_ID_WITHOUT_PREDICATE = "ActTypeChecks.XOR.DecisionIDWithoutPredicate";
    /**
     * The only XOR key here with no placeholder note; the other XOR keys around it take the node
     * name and often the node id.
     */
    public static final String ACT_CHECKS_XOR_UNUSED_INPUT_PARAMETER = "ActTypeChecks.XOR.UnusedInputParameter";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XPATH_NO_LOCALE = "ActTypeChecks.XPath.NoLocale";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XPATH_NO_DATA_FORMAT = "ActTypeChecks.XPath.NoDataFormat";
    /**
     * Placeholders: 1: Node/Data Name, 2: Invalid expression
     */
    public static final String ACT_CHECKS_XPATH_INVALID_DATA_FORMAT_PATTERN = "ActTypeChecks.XPath.InvalidDataFormatPattern";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XPATH_UNSPECIFIED_DATA_FORMAT_PATTERN = "ActTypeChecks.XPath.UnspecifiedDataFormatPattern";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter name, 3: Name of uncompiled apth
     */
    public static final String ACT_CHECKS_XPATH_UNCOMPILED_XPATH_EXPRESSION = "ActTypeChecks.XPath.UncompiledXpathExpression";
    /**
     * Placeholders: 1: Node/Data Name, 2: Parameter Name
     */
    public static final String ACT_CHECKS_XPATH_NO_ASSIGNED_EXPRESSION = "ActTypeChecks.XPath.NoAssignedExpression";
    /**
     * Placeholders: 1: : Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_XPATH_INVALID_INPUT_PARAM_TYPE = "ActTypeChecks.XPath.InvalidInputParamType";
    /**
     * Placeholders: 1: : Node/Data Name, 2: Param Name, 3: Param Value
     */
    public static final String ACT_CHECKS_XPATH_ONLY_ONE_INPUT_PARAM = "ActTypeChecks.XPath.OnlyOneInputParam";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XPATH_NO_NAMESPACE = "ActTypeChecks.XPath.NoNamespace";
    /**
     * Placeholders: 1: Node/Data Name
     */
    public static final String ACT_CHECKS_XPATH_FALSE_CONTEXT = "ActTypeChecks.XPath.FalseContext";
    
    /* ActTypeChecks END */
    
    public static final String TEMPL_REF_LIST_ID = "TemplRefList.Id";
    /**
     * Table texts for the template reference list. TEMPL_REF_LIST_YES and TEMPL_REF_LIST_NO supply
     * the yes and no values shown under the boolean columns such as Outdated and Instantiable.
     */
    public static final String TEMPL_REF_LIST_NAME = "TemplRefList.Name";
    public static final String TEMPL_REF_LIST_DESCRIPTION = "TemplRefList.Description";
    public static final String TEMPL_REF_LIST_PROCESSTYPE = "TemplRefList.ProcessType";
    public static final String TEMPL_REF_LIST_VERSION = "TemplRefList.Version";
    public static final String TEMPL_REF_LIST_OUTDATED = "TemplRefList.Outdated";
    public static final String TEMPL_REF_LIST_INSTANTIABLE = "TemplRefList.Instantiable";
    public static final String TEMPL_REF_LIST_SUPERVISOR = "TemplRefList.Supervisor";
    /**
     * Values rather than headers, used for the yes/no columns above.
     */
    public static final String TEMPL_REF_LIST_YES = "TemplRefList.Yes";
    public static final String TEMPL_REF_LIST_NO = "TemplRefList.No";
    
    /**
     * Labels of the licence information dialogue, all under the "LicInfDial." prefix, ending with
     * its close button caption.
     */
    public static final String LIC_INF_DIAL_LICENCE_FILE = "LicInfDial.LicenceFile";
    public static final String LIC_INF_DIAL_TITLE = "LicInfDial.Title";
    public static final String LIC_INF_DIAL_LICENSEE = "LicInfDial.Licensee";
    public static final String LIC_INF_DIAL_DISTRIBUTOR = "LicInfDial.Distributor";
    public static final String LIC_INF_DIAL_LICENCE_ID = "LicInfDial.LicenceId";
    public static final String LIC_INF_DIAL_LICENSED_RELEASE = "LicInfDial.LicensedRelease";
    public static final String LIC_INF_DIAL_LICENCE_TYPE = "LicInfDial.LicenceType";
    public static final String LIC_INF_DIAL_EXPIRY_DATE = "LicInfDial.ExpiryDate";
    public static final String LIC_INF_DIAL_SW_VERSION = "LicInfDial.SWVersion";
    public static final String LIC_INF_DIAL_SERVER_RELEASE = "LicInfDial.ServerRelease";
    public static final String LIC_INF_DIAL_CLOSE_BTN = "LicInfDial.CloseBtn";
    
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_CS = "ActRep.Origin_CS";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_ECD = "ActRep.Origin_ECD";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_OP = "ActRep.Origin_OP";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_ATD = "ActRep.Origin_ATD";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_PARAM_TEMPL = "ActRep.Origin_Param_Templ";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_PARAM = "ActRep.Origin_Param";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_CONF = "ActRep.Origin_Conf";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_CONF_DESC = "ActRep.Origin_Conf_Desc";
    /** Modification action for {@link ActivityReplacer} */
    public static final String ACT_REP_ORIGIN_TEST_CONF = "ActRep.Origin_Test_Conf";
    
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ECPS_NOT_WIDEN_SUSP = "ActRep.ECPsNotWidenSusp";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ECPS_NOT_WIDEN_RESET = "ActRep.ECPsNotWidenReset";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ECPS_NOT_WIDEN_CLOSE = "ActRep.ECPsNotWidenClose";
    
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SUPPORT_NOT_ACTIVATED_FOR_VIEW_ONLY = "ActRep.SupportNotActivatedForViewOnly";

    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SUPPORT_NOT_ACTIVATED_FOR_TEST_EXECUTION = "ActRep.SupportNotActivatedForTestExecution";

    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_PCP_NOT_WIDEN = "ActRep.PCPNotWiden";
    
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_PARAM_CANNOT_REMOVED = "ActRep.ParamCannotRemoved";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MANDATORY_PARAM_CANNOT_REMOVED = "ActRep.MandatoryParamCannotRemoved";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_DESC = "ActRep.MissingAttributeDesc";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_DEV_DESC = "ActRep.MissingAttributeDevDesc";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_DT = "ActRep.MissingAttributeDT";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_ID = "ActRep.MissingAttributeID";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_OPT = "ActRep.MissingAttributeOpt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_VIRT = "ActRep.MissingAttributeVirt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MISSING_ATTRIBUTE_FAIL = "ActRep.MissingAttributeFail";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ARG_NOT_OVERRIDEN_DT = "ActRep.ArgNotOverridenDT";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ARG_NOT_OVERRIDEN_ID = "ActRep.ArgNotOverridenID";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ARG_NOT_OVERRIDEN_VIRT = "ActRep.ArgNotOverridenVirt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ARG_NOT_OVERRIDEN_FAIL = "ActRep.ArgNotOverridenFail";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MANDATORY_PARAM_CANNOT_OVERRIDDEN = "ActRep.MandatoryParamCannotOverridden";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_TEMP_DESC = "ActRep.SetAttributesCannotOverriddenTempDesc";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_ACC_TYPE = "ActRep.SetAttributesCannotOverriddenAccType";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_NAME = "ActRep.SetAttributesCannotOverriddenName";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DESC = "ActRep.SetAttributesCannotOverriddenDesc";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DT = "ActRep.SetAttributesCannotOverriddenDT";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_UDT = "ActRep.SetAttributesCannotOverriddenUDT";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_ID = "ActRep.SetAttributesCannotOverriddenID";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_OPT = "ActRep.SetAttributesCannotOverriddenOpt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_VIRT = "ActRep.SetAttributesCannotOverriddenVirt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_FAIL = "ActRep.SetAttributesCannotOverriddenFail";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DEF = "ActRep.SetAttributesCannotOverriddenDef";
    
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_CONFIGURATION_ENTRIES_CANNOT_OVERRIDDEN = "ActRep.ConfigurationEntriesCannotOverridden";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MANDATORY_CONFIG_ENTRIES_CANNOT_REMOVED = "ActRep.MandatoryConfigEntriesCannotRemoved";
    
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_DATA_TYPE_CANNOT_OVERRIDDEN = "ActRep.DataTypeCannotOverridden";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MANDATORY_CONFIG_ENTRIES_CANNOT_REMOVED_TO_OPT = "ActRep.MandatoryConfigEntriesCannotRemovedToOpt";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_MORE_THAN_ONE_SOURCE = "ActRep.MoreThanOneSource";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ENTRY_CANNOT_OVERRIDDEN = "ActRep.EntryCannotOverridden";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_ENTRY_IS_FIXED = "ActRep.EntryIsFixed";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_LATEST_REVISION = "ActRep.LatestRevision";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_VCC_NOT_IMPLEMENTED = "ActRep.VCCNotImplemented";
    /** Modification failed for {@link ActivityReplacer} */
    public static final String ACT_REP_RESULTS_NOT_EXACT = "ActRep.ResultsNotExact";
    /**
     * Unlike the failure keys above it, this one reports that no problem was detected. It carries
     * no ActivityReplacer failure note.
     */
    public static final String ACT_REP_NO_PROBLEMS_DETECTED = "ActRep.NoProblemsDetected";
    
    /**
     * First of the "ChangeOp." keys, reported when an instance is not a changeable instance.
     */
    public static final String CHANGE_OP_INSTANCE_NOT_OF_TYPE_CHANGEABLE_INSTANCE = "ChangeOp.InstanceNotOfTypeChangeableInstance";
    /** Model check.
     * <div class="note"><b>Msg.:</b>
     * 1: identification of node/data element<br/>
     * 2: name of parameter
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NOT_REFERENCED = "ChangeOp.ParameterNotReferenced";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: identification of node/data element<br/>
     * </div>*/
    public static final String CHANGE_OP_NODE_OPERATION = "ChangeOp.NodeOperation";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node/EBP label<br/>
     * 2: node id<br/>
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODE = "ChangeOp.TemplateNotContainNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: parameter name
     * </div>*/
    public static final String CHANGE_OP_NODE_CONTAINS_SYSTEM_PARAMETER = "ChangeOp.NodeContainsSystemParameter";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: supervised parameter name<br/>
     * 2: subprocess label<br/>
     * 3: subprocess id
     * </div>*/
    public static final String CHANGE_OP_ACCESS_TYPE = "ChangeOp.AccessType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node/EBP label <br/>
     * 2: node id
     * </div>*/
    public static final String CHANGE_OP_NODES_MUST_BE_DIFFERENT = "ChangeOp.NodesMustBeDifferent";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: node id
     * </div>*/
    public static final String CHANGE_OP_PRODUCER_NODE_INFO = "ChangeOp.ProducerNodeInfo";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: system parameter
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NOT_MATCHES_SYSTEM_DATA_PRODUCER = "ChangeOp.ParameterNotMatchesSystemDataProducer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_CONSUMER_NODE_OPERATION = "ChangeOp.ConsumerNodeOperation";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node/EBP label <br/>
     * 2: node/EBP id
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_INSTANCE_NOT_CONTAIN = "ChangeOp.TemplateInstanceNotContain";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_SYSTEM_DATA_TYPE_NOT_NULL = "ChangeOp.SystemDataTypeNotNull";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_WITH_GIVEN_NAME = "ChangeOp.ParameterWithGivenName";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_NORMAL_PROCESS_NODE = "ChangeOp.NormalProcessNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_NODE_WITH_EBP = "ChangeOp.NodeWithEBP";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: label <br/>
     * 2: id
     * </div>*/
    public static final String CHANGE_OP_SUBPROCESS_ASSIGNMENT_TYPE = "ChangeOp.SubprocessAssignmentType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: template name
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_INSTANCE_NOT_CONTAIN_GIVEN_NODE = "ChangeOp.TemplateInstanceNotContainGivenNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: attribute name
     * </div>*/
    public static final String CHANGE_OP_ACCESS_TYPE_NOT_SUITABLE = "ChangeOp.AccessTypeNotSuitable";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: attribute name
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NOT_OPTIONAL = "ChangeOp.ParameterNotOptional";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: attribute name
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NOT_COMPATIBLE = "ChangeOp.ParameterNotCompatible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: attribute name
     * </div>*/
    public static final String CHANGE_OP_DIFFERENT_USER_DEFINED_TYPE = "ChangeOp.DifferentUserDefinedType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: parameter name
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_ALREADY_USED = "ChangeOp.ParameterAlreadyUsed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: EBP template name
     * 2: EBP template id
     * </div>*/
    public static final String CHANGE_OP_EBP_ASSIGNMENT_TYPE = "ChangeOp.EBPAssignmentType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS = "ChangeOp.NotEnoughSelectedElements";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node label
     * 2: node id
     * 3: ebp label
     * 4: ebp id
     * </div>*/
    public static final String CHANGE_OP_NOT_CONTAIN_NODE_OR_EBP = "ChangeOp.NotContainNodeOrEBP";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node label
     * 2: node id
     * </div>*/
    public static final String CHANGE_OP_NOT_CHANGEABLE_TEMPLATE = "ChangeOp.NotChangeableTemplate";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node label
     * 2: node id
     * </div>*/
    public static final String CHANGE_OP_COPYING_NODE_FALSE_TYPE = "ChangeOp.CopyingNodeFalseType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: node label
     * 2: node id
     * </div>*/
    public static final String CHANGE_OP_INSERTION_NOT_ALLOWED = "ChangeOp.InsertionNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_STATES_OF_NODE = "ChangeOp.StatesOfNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SOURCE_TEMPLATE_NOT_CONTAIN_NODE = "ChangeOp.SourceTemplateNotContainNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES = "ChangeOp.TemplateNotContainNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SELECTED_NODE_FALSE_TYPE = "ChangeOp.SelectedNodeFalseType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_START_ELEMENT_MUST_BE_A_PREDECESSOR = "ChangeOp.StartElementMustBeAPredecessor";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SELECTED_NODES_SAME_BRANCH = "ChangeOp.SelectedNodesSameBranch";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SURROUNDING_BLOCK_FALSE_TYPE = "ChangeOp.SurroundingBlockFalseType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_VIOLATION_OF_ADEPT_META_MODEL = "ChangeOp.ViolationOfAdeptMetaModel";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SUCC_NODE_FALSE_STATE = "ChangeOp.SuccNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FIRST_NODE_FALSE_STATE = "ChangeOp.FirstNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES = "ChangeOp.NotEnoughSelectedNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_FIRST_AND_LAST_NODE = "ChangeOp.TemplateNotContainsFirstAndLastNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_TYPE_LOOP_START = "ChangeOp.NodeNotTypeLoopStart";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_TYPE_LOOP_END = "ChangeOp.NodeNotTypeLoopEnd";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DELEGATION_NOT_POSSIBLE = "ChangeOp.DelegationNotPossible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_JOIN_NODE_FALSE_STATE = "ChangeOp.JoinNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_START_AND_END_LOOP_IS_NEEDED = "ChangeOp.StartAndEndLoopIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_BORDER_NODES = "ChangeOp.TemplateNotContainsBorderNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NO_READING_SYSTEM_DATA_EDGE = "ChangeOp.NoReadingSystemDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NO_READING_DATA_EDGE = "ChangeOp.NoReadingDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NO_WRITING_SYSTEM_DATA_EDGE = "ChangeOp.NoWritingSystemDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NO_WRITING_DATA_EDGE = "ChangeOp.NoWritingDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_FALSE_STATE = "ChangeOp.NodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SINGLE_NODE_AND_DATA_ELEMENT_ARE_NEEDED = "ChangeOp.SingleNodeAndDataElementAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_DATA_ELEMENT_AND_NODE = "ChangeOp.TemplateNotContainsDataElementAndNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_ELEMENT_IS_NULL = "ChangeOp.DataElementIsNull";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_WRITING_NODE_FALSE_STATE = "ChangeOp.WritingNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SINGLE_DATA_ELEMENT_IS_NEEDED = "ChangeOp.SingleDataElementIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_DATA_ELEMENT = "ChangeOp.TemplateNotContainsDataElement";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_OF_TYPE_SPLIT = "ChangeOp.NodeNotOfTypeSplit";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SPLIT_AND_JOIN_NODE_ARE_NOT_CORRESPONDING = "ChangeOp.SplitAndJoinNodeAreNotCorresponding";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_OF_TYPE_LOOP = "ChangeOp.NodeNotOfTypeLoop";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EDGE_BETWEEN_LOOP_START_AND_END_NODE_CAN_NOT_DELETED = "ChangeOp.EdgeBetweenLoopStartAndEndNodeCanNotDeleted";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EDGE_BETWEEN_SPLIT_AND_JOIN_NODE_CAN_NOT_DELETED = "ChangeOp.EdgeBetweenSplitAndJoinNodeCanNotDeleted";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SPLIT_AND_JOIN_NODE_ARE_NOT_CONNECTED = "ChangeOp.SplitAndJoinNodeAreNotConnected";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_AS_TARGET_OF_BRANCH_FALSE_STATE = "ChangeOp.NodeAsTargetOfBranchFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SPLIT_AND_JOIN_ARE_NEEDED = "ChangeOp.NotEnoughSelectedNodesSplitAndJoinAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_SPLIT_AND_JOIN_NODE = "ChangeOp.TemplateNotContainsSplitAndJoinNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_OF_TYPE_NT_NORMAL = "ChangeOp.NodeNotOfTypeNTNormal";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DELETED_NODE_FALSE_STATE = "ChangeOp.DeletedNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SINGLE_NODE_IS_NEEDED = "ChangeOp.NotEnoughSelectedNodesSingleNodeIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DELETED_NODE = "ChangeOp.TemplateNotContainDeletedNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SUCC_NODE_AS_START_OR_END_NODE_IS_NOT_ALLOWED = "ChangeOp.SuccNodeAsStartOrEndNodeIsNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PRED_NODE_AS_START_OR_END_NODE_IS_NOT_ALLOWED = "ChangeOp.PredNodeAsStartOrEndNodeIsNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PRED_NODE_AS_SUCCESSOR_NODE_IS_NOT_ALLOWED = "ChangeOp.PredNodeAsSuccessorNodeIsNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PRED_OR_SUCC_NODE_IN_A_LOOP_IS_NOT_ALLOWED = "ChangeOp.PredOrSuccNodeInALoopIsNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SUCCESSORS_NODE_FALSE_STATE = "ChangeOp.SuccessorsNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_PRED_AND_SUCC_NODES_ARE_NEEDED = "ChangeOp.NotEnoughSelectedNodesPredAndSuccNodesAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_PRED_NODE = "ChangeOp.TemplateNotContainPredNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_SUCC_NODE = "ChangeOp.TemplateNotContainSuccNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_CAN_NOT_HAVE_IN_OR_OUTGOING_DATA_EDGES = "ChangeOp.NodeCanNotHaveInOrOutgoingDataEdges";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TYPE_OF_DATA_EDGE_BETW_DATA_ELEMENT_AND_NODE_ALREADY_EXISTS = "ChangeOp.TypeOfDataEdgeBetwDataElementAndNodeAlreadyExists";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_START_NODE_CAN_NOT_READ_DATA_ELEMENTS = "ChangeOp.StartNodeCanNotReadDataElements";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TYPE_OF_DATA_EDGE_BETW_NODE_AND_DATA_ELEMENT_ALREADY_EXISTS = "ChangeOp.TypeOfDataEdgeBetwNodeAndDataElementAlreadyExists";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_START_NODE_CAN_NOT_WRITE_DATA_ELEMENTS = "ChangeOp.StartNodeCanNotWriteDataElements";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EBP_NOT_HAVE_INPUT_AND_OUTPUT_PARAMETERS = "ChangeOp.EBPNotHaveInputAndOutputParameters";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EBP_HAS_MORE_THAN_A_SINGLE_FREE_INPUT_OUTPUT_PARAMETERS = "ChangeOp.EBPHasMoreThanASingleFreeInputOutputParameters";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_COMPATIBLE_SYSTEM_PARAMETER_NOT_EXISTS_OR_ALREADY_EXISTS = "ChangeOp.CompatibleSystemParameterNotExistsOrAlreadyExists";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description, 2: id for description (parameter1, parameter2, nDT, dataType, nCT, configurationType, nM, minValue, maxValue, nX, maxValue, regEx)
     * </div>*/
    public static final String CHANGE_OP_NO_VALID_ELEMENTS_SELECTED = "ChangeOp.NoValidElementsSelected";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description, 2: id for description (nodes, ebps, amount, parameters, nC, dataType)
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_COMPLIANT_UNCONNECTED_PARAMETERS = "ChangeOp.NotEnoughCompliantUnconnectedParameters";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_DOES_NOT_EXIST = "ChangeOp.ParameterDoesNotExist";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EBP_NOT_HAVE_PARAMETER = "ChangeOp.EBPNotHaveParameter";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_CONTAIN_SYSTEM_PARAMETER = "ChangeOp.NodeNotContainSystemParameter";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_IS_ALREADY_CONNECTED = "ChangeOp.ParameterIsAlreadyConnected";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NOT_COMPATIBLE_WITH_DATA_ELEMENT = "ChangeOp.ParameterNotCompatibleWithDataElement";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_CONNECTED_TO_DATA_EDGE = "ChangeOp.FalseStateOfNodeConnectedToDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_INSERTION_BETW_SUCC_AND_PRED_NODE_NOT_ALLOWED = "ChangeOp.InsertionBetwSuccAndPredNodeNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SUCC_NODE_OF_NEW_EMPTY_BLOCK_FALSE_STATE = "ChangeOp.SuccNodeOfNewEmptyBlockFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PRED_AND_SUCC_NODE_OF_EMPTY_BLOCK_ARE_NEEDED = "ChangeOp.PredAndSuccNodeOfEmptyBlockAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_PRED_AND_SUCC_NODE = "ChangeOp.TemplateNotContainsPredAndSuccNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_OF_TYPE_JOIN = "ChangeOp.NodeNotOfTypeJoin";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_EMPTY_BRANCH_BETW_SPLIT_AND_JOIN_NODE = "ChangeOp.EmptyBranchBetwSplitAndJoinNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SPLIT_NODE_FALSE_STATE = "ChangeOp.SplitNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_JOIN_NODE_AS_TARGET_OF_NEW_BRANCH = "ChangeOp.FalseStateOfJoinNodeAsTargetOfNewBranch";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_ON_SKIPPED_BRANCH = "ChangeOp.OnSkippedBranch";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SUCCESSOR_NODE_FALSE_STATE = "ChangeOp.SuccessorNodeFalseState";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_NODES_PRED_AND_SUCC_NODES_ARE_NEEDED = "ChangeOp.NotEnoughNodesPredAndSuccNodesAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_PRED_SUCC_NODES = "ChangeOp.TemplateNotContainPredSuccNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_TYPE_OF_MOVE_NODES = "ChangeOp.FalseTypeOfMoveNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_MOVEMENT_BETW_NODES_IS_NOT_ALLOWED = "ChangeOp.MovementBetwNodesIsNotAllowed";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FIRST_NODE_MUST_BE_A_PRED_OF_THE_LAST_NODE = "ChangeOp.FirstNodeMustBeAPredOfTheLastNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FIRST_LAST_NODES_MUST_BE_ON_THE_SAME_BLOCK_LEVEL = "ChangeOp.FirstLastNodesMustBeOnTheSameBlockLevel";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PRED_AND_SUCC_MUST_NOT_INCLUDED_IN_MOVE_BLOCK = "ChangeOp.PredAndSuccMustNotIncludedInMoveBlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FIRST_AND_LAST_NODE_MUST_NOT_BE_A_START_AND_END_SPLIT_NODE = "ChangeOp.FirstAndLastNodeMustNotBeAStartAndEndSplitNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_START_END_FLOW_NODES_NOT_PART_OF_VALID_MOVE_BLOCK = "ChangeOp.StartEndFlowNodesNotPartOfValidMoveBlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FIRST_NODE_MUST_BE_A_PRED_CONTROL_EDGES = "ChangeOp.FirstNodeMustBeAPredControlEdges";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_BLOCK_IS_INVALID = "ChangeOp.BlockIsInvalid";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_FIRST_OR_SUCC_NODE = "ChangeOp.FalseStateOfFirstOrSuccNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_FIRST_NODE = "ChangeOp.FalseStateOfFirstNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_THE_BLOCK_IS_NEEDED = "ChangeOp.NotEnoughSelectedNodesTheBlockIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES_FOR_MOVE_OPERATION = "ChangeOp.TemplateNotContainNodesForMoveOperation";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_FIRST_LAST_NODES_ARE_NEEDED = "ChangeOp.NotEnoughSelectedNodesFirstLastNodesAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES_FOR_VALID_MOVE_BLOCK = "ChangeOp.TemplateNotContainNodesForValidMoveBlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_HAVE_ASSIGNED_EBP = "ChangeOp.NodeNotHaveAssignedEBP";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TYPE_PARAMETER_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE = "ChangeOp.TypeParameterOfDataElementIsNotCompatible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE = "ChangeOp.IsVirtualAttributeOfDataElementIsNotCompatible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IDENTIFIER_ATTRIBUTE_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE = "ChangeOp.IdentifierAttributeOfDataElementIsNotCompatible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_INVOLVED_NODE = "ChangeOp.FalseStateOfInvolvedNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_EDGE_PARAMETER_NODE_DATA_ELEMENT_ARE_NEEDED = "ChangeOp.DataEdgeParameterNodeDataElementAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_AND_DATA_ELEMENT_NOT_EXIST_IN_THE_GRAPH = "ChangeOp.NodeAndDataElementNotExistInTheGraph";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_NODE_NOT_HAVE_ASSIGNED_EBP = "ChangeOp.GivenNodeNotHaveAssignedEBP";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_REMOVED_EBP_IN_NODE = "ChangeOp.FalseStateOfRemovedEBPInNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_SINGLE_NODE_IS_NEEDED = "ChangeOp.NotEnoughElementsSingleNodeIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_NODE = "ChangeOp.GivenTemplateNotContainGivenNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_CANNOT_BE_REMOVED = "ChangeOp.ParameterCannotBeRemoved";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_REMOVED_SYSTEM_PARAMETER = "ChangeOp.FalseStateOfNodeWithRemovedSystemParameter";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_NODE = "ChangeOp.GivenTemplateNotContainNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_SYSTEM_PARAMETER_NOT_EXIST = "ChangeOp.GivenSystemParameterNotExist";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SYSTEM_DATA_FLOW_CAN_NOT_REMOVED = "ChangeOp.SystemDataFlowCanNotRemoved";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_PARAMETER = "ChangeOp.FalseStateOfNodeWithParameter";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_ID_NODE = "ChangeOp.GivenTemplateNotContainGivenIDNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_MUST_HAVE_PARAMETER_WITH_GIVEN_NAME = "ChangeOp.NodeMustHaveParameterWithGivenName";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_DATA_EDGES_TWO_DATA_EDGES_ARE_NEEDED = "ChangeOp.NotEnoughDataEdgesTwoDataEdgesAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_ELEMENTS_ARE_NOT_IN_THE_GIVEN_TEMPLATE = "ChangeOp.DataElementsAreNotInTheGivenTemplate";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_DATA_EDGES_MUST_HAVE_SAME_ACCESS_TYPE = "ChangeOp.GivenDataEdgesMustHaveSameAccessType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TYPE_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM = "ChangeOp.TypeAttributeNotCompatibleToSecondParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM = "ChangeOp.IsVirtualAttributeNotCompatibleToSecondParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IDENTIFIER_ID_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM = "ChangeOp.IdentifierIdAttributeNotCompatibleToSecondParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TYPE_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM = "ChangeOp.TypeAttributeNotCompatibleToFirstParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM = "ChangeOp.IsVirtualAttributeNotCompatibleToFirstParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_IDENTIFIER_ID_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM = "ChangeOp.IdentifierIdAttributeNotCompatibleToFirstParam";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_CHANGED_DATA_ELEMENT_MAPPING = "ChangeOp.FalseStateOfNodeWithChangedDataElementMapping";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_NOT_EXIST_IN_THE_GIVEN_TEMPLATE = "ChangeOp.NodeNotExistInTheGivenTemplate";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_IS_PROC_START_OR_PROC_END_OR_BLOCK_END_NODE = "ChangeOp.NodeIsProcStartOrProcEndOrBlockEndNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_IS_LOCATED_IN_A_HIDDEN_BLOCK = "ChangeOp.NodeIsLocatedInAHiddenBlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPL_MUST_NOT_BE_NULL_AND_NODE_HAS_TO_BE_CONTAINED_TEMPL = "ChangeOp.TemplMustNotBeNullAndNodeHasToBeContainedTempl";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_NODES_ARE_EQUAL = "ChangeOp.GivenNodesAreEqual";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_NODES_SAME_BRANCH = "ChangeOp.GivenNodesSameBranch";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_NODES_ILLEGAL_TYPE = "ChangeOp.GivenNodesIllegalType";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_LEADS_TO_A_CYCLE = "ChangeOp.SyncEdgeBetwGivenNodesLeadsToACycle";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_CROSSES_BOUNDARIES_OF_LOOP_BLOCK = "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_IS_PRED_OF_SUCC_NODE = "ChangeOp.NodeIsPredOfSuccNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_IS_SUCC_OF_SUCC_NODE = "ChangeOp.NodeIsSuccOfSuccNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SPLIT_NODE_MUST_BE_OF_TYPE_AND_SPLIT = "ChangeOp.SplitNodeMustBeOfTypeAndSplit";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODES_NOT_HAVE_AND_SPLIT_NODE = "ChangeOp.NodesNotHaveAndSplitNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_LEADS_TO_A_DEADLOCK = "ChangeOp.SyncEdgeBetwGivenNodesLeadsToADeadlock";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_TARGET_FOR_SYNC_EDGE = "ChangeOp.FalseStateOfNodeTargetForSyncEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SYNC_EDGE_START_AND_END_ARE_NEEDED = "ChangeOp.NotEnoughSelectedNodesSyncEdgeStartAndEndAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_SOURCE_NODES = "ChangeOp.TemplateNotContainSourceNodes";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FORBIDDEN_CHANGE_TYPE_OF_DATA_EDGE = "ChangeOp.ForbiddenChangeTypeOfDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NODE_HAS_ALREADY_ASSIGNED_ACTIVITY = "ChangeOp.NodeHasAlreadyAssignedActivity";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_SOURCE_NODE_OF_DATA_EDGE = "ChangeOp.FalseStateOfSourceNodeOfDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODE_WITH_GIVEN_ID = "ChangeOp.TemplateNotContainNodeWithGivenId";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DATA_ELEMENT_WITH_GIVEN_ID = "ChangeOp.TemplateNotContainDataElementWithGivenId";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DATA_EDGE = "ChangeOp.TemplateNotContainDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_ELEMENT_CONNECTED_TO_NODE_VIA_SYSTEM_DATA_EDGE = "ChangeOp.DataElementConnectedToNodeViaSystemDataEdge";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_ELEMENT_CONNECTED_TO_NODE_WITH_EBP = "ChangeOp.DataElementConnectedToNodeWithEBP";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_WRITING_NODE = "ChangeOp.FalseStateOfWritingNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS_SINGLE_DATA_ELEMENT_IS_NEEDED = "ChangeOp.NotEnoughSelectedElementsSingleDataElementIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_EBP_PROPERTIES = "ChangeOp.FalseStateOfNodeWithEBPProperties";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_EBP_IS_NEEDED = "ChangeOp.NotEnoughElementsEBPIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_NODE_WITH_ID = "ChangeOp.GivenTemplateNotContainGivenNodeWithId";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_START_NODE_WITH_INPUT_PARAMETERS = "ChangeOp.FalseStateOfStartNodeWithInputParameters";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PROPERTIES_OF_PROCESS_START_AND_END_NODE_CANNOT_BE_CHANGED = "ChangeOp.PropertiesOfProcessStartAndEndNodeCannotBeChanged";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FORBIDDEN_TO_CHANGE_NODE_ID = "ChangeOp.ForbiddenToChangeNodeId";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_UPDATE_PROPERTY_OF_A_NODE = "ChangeOp.UpdatePropertyOfANode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PROPERTY_CONTAINS_PARAMETER_REFERENCES = "ChangeOp.PropertyContainsParameterReferences";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_PROPERTIES = "ChangeOp.FalseStateOfNodeWithProperties";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS_SINGLE_NODE_IS_NEEDED = "ChangeOp.NotEnoughSelectedElementsSingleNodeIsNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_INSTANCE_NOT_CONTAIN_NODE = "ChangeOp.GivenInstanceNotContainNode";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_GIVEN_PROPERTY_CAN_NOT_BE_CHANGED = "ChangeOp.GivenPropertyCanNotBeChanged";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_STAFF_ASSIGNMENT_RULE_CAN_NOT_BE_CHANGED = "ChangeOp.StaffAssignmentRuleCanNotBeChanged";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DUPLICATE_DEPENDENCY = "ChangeOp.DuplicateDependency";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAM_NOT_CONTAINED_IN_PARAM_BINDING_MAP = "ChangeOp.ParamNotContainedInParamBindingMap";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAM_UNSUPPLIED_SYSTEM_DATA_PROVIDER = "ChangeOp.ParamWithUnsuppliedSystemDataProvider";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAM_UNSUPPLIED_SYSTEM_DATA_PRODUCER = "ChangeOp.ParamWithUnsuppliedSystemDataProducer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_TYPES_OF_PARAMETER_AND_BINDING_DIFFER = "ChangeOp.DataTypesOfParameterAndBindingDiffer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_DATA_TYPES_OF_PARAMETERS_NOT_MATCH = "ChangeOp.DataTypesOfParametersNotMatch";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_NAME_ALREADY_EXISTS = "ChangeOp.ParameterNameAlreadyExists";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_TEMP_NODE_WITH_PROPERTIES = "ChangeOp.FalseStateOfTempNodeWithProperties";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_PARAMETER_BINDING_IS_NULL = "ChangeOp.ParameterBindingIsNull";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_INSERT_DATA_EDGE_NOT_POSSIBLE = "ChangeOp.InsertDataEdgeNotPossible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NO_SYSTEM_DATA_PRODUCER = "ChangeOp.NoSystemDataProducer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_SYSTEM_DATA_PRODUCER_FLOW_POSSIBLE = "ChangeOp.SystemDataProducerFlowNotPossible";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_CHANGED_PLUG_IN_DATA_CONTAINER = "ChangeOp.FalseStateOfNodeWithChangedPlugInDataContainer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_MORE_ELEMENTS_ARE_NEEDED = "ChangeOp.NotEnoughElementsMoreElementsAreNeeded";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_INCORRECT_ELEMENT_COMBINATION = "ChangeOp.IncorrectElementCombination";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_USER_ATTRIBUTE_CONTAINER = "ChangeOp.FalseStateOfNodeWithUserAttributeContainer";
    /**
     * <div class="note"><b>Msg.:</b>
     * 1: description
     * </div>*/
    public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_UAC_AND_ATTR_ARE_NEEDED = "ChangeOp.NotEnoughElementsUACAndAttrAreNeeded";
    
    
    
    /**
     * Placeholders: 1: Name of the template, 2: Instantiable (true | false), 3: Name of the process type
     */
    public static final String TEMPL_MGR_TEMPLATE_ALREADY_EXISTS = "TemplMgr.TemplateAlreadyExist";
    /**
     * Placeholders: 1: Build time state of the template, 2: Name of the template
     */
    public static final String TEMPL_MGR_BUILDTIME_STATE_NOT_RELEASED = "TemplMgr.BuildtimeStateNotReleased";
    
    /**
     * Placeholders: 1: Id of a template
     */
    public static final String TEMPL_MGR_TEMPLATE_NOT_INSTANTIABLE = "TemplMgr.TemplateNotInstantiable";
    /**
     * Placeholders: 1: Id of a template
     */
    public static final String TEMPL_MGR_TEMPLATE_NOT_TOP_LEVEL = "TemplMgr.TemplateNotTopLevel";
    /**
     * Placeholders: 1: Id of a child template, 2: Name of template that references the child template
     */
    public static final String TEMPL_MGR_UNKNOWN_CHILD_TEMPLATE = "TemplMgr.UnknownChildTemplate";
    /**
     * Placeholders: 1: Forked subprocess template, example 2: Name of subprocess that forks
     */
    public static final String TEMPL_MGR_FORKED_SUBPROCESS_NO_TOP_LEVEL = "TemplMgr.ForkedSubprocessNoTopLevel";
    /**
     * Placeholders: 1: Process id, 2: Subprocess id
     */
    public static final String TEMPL_MGR_NO_REFERENCED_SUBPROCESS = "TemplMgr.NoReferencedSubprocess";
    /**
     * Placeholders: 1: Id of a subprocess, 2: Name of the corresponding subprocess
     */
    public static final String TEMPL_MGR_NO_TOP_LEVEL_PROCESS = "TemplMgr.NoTopLevelProcess";
    /**
     * Placeholders: 1: Name of the subprocess
     */
    public static final String TEMPL_MGR_NO_SUB_PROCESS = "TemplMgr.NoSubProcess";
    
    /**
     * Placeholders: 1: Name of the template, 2: Exception message
     */
    public static final String TEMPL_MGR_STORING_TEMPLATE_FAILED = "TemplMgr.StoringTemplateFailed";
    
    /**
     * Placeholders: 1: Referenced id, 2: Template name
     */
    public static final String PROC_REP_REFERENCED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedTemplateNotFound";
    /**
     * Placeholders: 1: Referenced subprocess id, 2: Template name
     */
    public static final String PROC_REP_REFERENCED_NON_FORKED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedNonForkedTemplateNotFound";
    /**
     * Placeholders: 1: Referenced forked subprocess id, 2: Template name
     */
    public static final String PROC_REP_REFERENCED_FORKED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedForkedTemplateNotFound";
    
    /**
     * Tab or section captions of the UDT value cell editor, one for each kind of content: value,
     * file, JSON, localisation, text and list.
     */
    public static final String UDTVAL_CED_VALUE = "UdtValCEd.Value";
    public static final String UDTVAL_CED_FILE = "UdtValCEd.File";
    public static final String UDTVAL_CED_JSON = "UdtValCEd.JSON";
    public static final String UDTVAL_CED_LOCALISATION = "UdtValCEd.Localisation";
    public static final String UDTVAL_CED_TEXT = "UdtValCEd.Text";
    public static final String UDTVAL_CED_LIST = "UdtValCEd.List";
    /** The "fileWrapper" attribute does not specify a valid UDT! */
    public static final String UDTVAL_CED_INV_FILEUDT = "UdtValCEd.InvFileUDT";
    /**
     * Reported when the UDT or its inner type is not valid. The file wrapper case has its own key
     * just above.
     */
    public static final String UDTVAL_CED_INV_UDT = "UdtValCEd.InvUDT";
    public static final String UDTVAL_CED_INV_INNER_TYPE = "UdtValCEd.InvInnerType";
    /** An {@link IOException} while loading the file/URL occurred (Tooltip). */
    public static final String UDTVAL_CED_FILE_IOEXCEPTION = "UdtValCEd.FileIOException";
    /** The file name, together with its data type */
    public static final String UDTVAL_CED_FILE_NAME = "UdtValCEd.FileName";
    /** The formatted file size in kilobytes (1: file size)*/
    public static final String UDTVAL_CED_FILE_SIZE = "UdtValCEd.FileSize";
    /** Button caption to load external files from the local file system */
    public static final String UDTVAL_CED_LOAD_FILE = "UdtValCEd.LoadFile";
    /** Button text used to attach files to be used for testing external values. */
    public static final String UDTVAL_CED_PROVIDE_FILE = "UdtValCEd.ProvideFile";
    /** Not set yet. Represents external file providers if none is specified. */
    public static final String UDTVAL_CED_NOT_SET = "UdtValCEd.NotSet";
    /**
     * Error texts for converting between UDT values and strings in both directions, and for saving
     * and reading files.
     */
    public static final String UDTVAL_CED_UDT_STRING_CONVERSION_ERROR = "UdtValCEd.UdtStringConversionError";
    public static final String UDTVAL_CED_STRING_UDT_CONVERSION_ERROR = "UdtValCEd.StringUdtConversionError";
    public static final String UDTVAL_CED_SAVE_FILE_ERROR = "UdtValCEd.SaveFileError";
    public static final String UDTVAL_CED_READ_FILE_ERROR = "UdtValCEd.ReadFileError";
    /**
     * JSON entry prompt and JSON error text, followed by the localisation document and
     * localisation error keys.
     */
    public static final String UDTVAL_CED_ENTER_JSON = "UdtValCEd.EnterJSON";
    public static final String UDTVAL_CED_JSON_ERROR = "UdtValCEd.JSONError";
    public static final String UDTVAL_CED_LOC_DOC = "UdtValCEd.LocDoc";
    public static final String UDTVAL_CED_LOC_ERROR = "UdtValCEd.LocError";
    /**
     * List editor caption. The list entry key below numbers entries from 1, so the first entry
     * shows index 1, not 0.
     */
    public static final String UDTVAL_CED_LIST_EDITOR = "UdtValCEd.ListEditor";
    /** Placeholder: 1: 1-based index, 2: Name of the inner UDT */
    public static final String UDTVAL_CED_LIST_ENTRY = "UdtValCEd.ListEntry";
    /**
     * Error text for the list editor and the caption shown for read-only content.
     */
    public static final String UDTVAL_CED_LIST_ERROR = "UdtValCEd.ListError";
    public static final String UDTVAL_CED_READONLY_CONTENT = "UdtValCEd.ReadOnlyContent";
    /** OK button caption */
    public static final String UDTVAL_CED_SAVE = "UdtValCEd.Save";
    /** Caption used for a button saving a UDT value which has already been verified to be invalid. */
    public static final String UDTVAL_CED_SAVE_ANYWAY = "UdtValCEd.SaveAnyway";
    /** Close button caption */
    public static final String UDTVAL_CED_CLOSE = "UdtValCEd.Close";
    /** "Add" button name */
    public static final String UDTVAL_CED_ADD = "UdtValCEd.Add";
    /** "Remove" button name */
    public static final String UDTVAL_CED_REMOVE = "UdtValCEd.Remove";
    /** "Move up" button name */
    public static final String UDTVAL_CED_MOVE_UP = "UdtValCEd.MoveUp";
    /** "Move down" button name */
    public static final String UDTVAL_CED_MOVE_DOWN = "UdtValCEd.MoveDown";
    /** Unset value, used in lists to mark beginning of list */
    public static final String UDTVAL_CED_UNSET_VALUE = "UdtValCEd.UnsetValue";
    /** Creation of default list values failed. 1: UDT name, 2: List entry index */
    public static final String UDTVAL_CED_LIST_FAILED = "UdtValCEd.ListFailed.";
    
    /**
     * Tooltip to CellEditor indicating that this wrapped data type does not represent
     * an error but only that the value is invalid in this context.
     */
    public static final String CED_INVALID = "CEd.Invalid";
    
    /** 1: Name of the process, 1: Name of the model */
    public static final String SIW_START_PROCESS_INSTANCE = "SIW.StartProcessInstance";
    /**
     * Heading for entering input values when starting an instance. SIW_VERIFY_INPUT_VALUES below
     * is the heading for checking them before the start.
     */
    public static final String SIW_INPUT_VALUES = "SIW.InputValues";
    
    /**
     * The heading of the wizard page that displays entered and pre-defined
     * input value to verify them before starting the process instance.
     */
    public static final String SIW_VERIFY_INPUT_VALUES = "SIW.VerifyInputValues";
    
    /** "Overview" page name */
    public static final String WD_OVERVIEW = "WD.Overview";
    /** The parameter's name and its respective description */
    public static final String PV_NAME = "PV.Name";
    /** Indicates the data type that is used */
    public static final String PV_DATA_TYPE = "PV.DataType";
    /** Marks optional and mandatory parameters */
    public static final String PV_OPTIONAL = "PV.Optional";
    /** Marks mandatory parameters: No */
    public static final String PV_NO = "PV.No";
    /**
     * Texts for a parameter's value and for a parameter that cannot be found, next to the name,
     * data type and optional markers above.
     */
    public static final String PV_VALUE = "PV.Value";
    public static final String PV_PARAM_NOT_FOUND = "PV.ParamNotFound";
    /**
    * Indicates that given value is not of the expected data type.
    * Placeholders: 1 paramName, 2 expectedDataType, 3 actualDataType
    */
    public static final String PV_UNEXPECTED_DATA_TYPE = "PV.UnexpectedDataType";
    /**
     * Represents the message used to indicate the password strength below a password field.
     * Placeholders: 1: Password Strength (rating)
     */
    public static final String PSE_PW_STRENGTH = "PSE.PwStrength";
    /**
     * Represents the message used to indicate the warning below a password field.
     * Placeholders: 1: Warning 
     */
    public static final String PSE_PW_WARNING = "PSE.PwWarning";
    /**
     * Represents the message used to indicate the suggestions below a password field.
     * Placeholders: 1: Suggestions 
     */
    public static final String PSE_PW_SUGGESTIONS = "PSE.PwSuggestions";
    /** Represents a placeholder/fallback value when an unknown password strength rating is encountered */
    public static final String PSE_UNKNOWN = "PSE.Unknown";
    /** Represents the unparameterised message '0/4' in relation to the password strength indicator */
    public static final String PSE_WEAK = "PSE.Weak";
    /** Represents the unparameterised message '1/4' in relation to the password strength indicator */
    public static final String PSE_FAIR = "PSE.Fair";
    /** Represents the unparameterised message '2/4' in relation to the password strength indicator */
    public static final String PSE_GOOD = "PSE.Good";
    /** Represents the unparameterised message '3/4' in relation to the password strength indicator */
    public static final String PSE_STRONG = "PSE.Strong";
    /** Represents the unparameterised message '4/4' in relation to the password strength indicator */
    public static final String PSE_VERY_STRONG = "PSE.VeryStrong";
    /** Represents the colour for an unknown rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_UNKNOWN_R = "PSE.Colour.Password.Unknown.R";
    /**
     * Each of the six password strength ratings, Unknown plus Weak to VeryStrong (0/4 to 4/4), has
     * its own R, G and B keys, 6 × 3 = 18 keys in all. These two are the green and blue channels
     * for the unknown rating.
     */
    public static final String PSE_COLOUR_PASSWORD_UNKNOWN_G = "PSE.Colour.Password.Unknown.G";
    public static final String PSE_COLOUR_PASSWORD_UNKNOWN_B = "PSE.Colour.Password.Unknown.B";
    /** Represents the colour for a weak rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_WEAK_R = "PSE.Colour.Password.Weak.R";
    /**
     * Green and blue channels for the weak (0/4) rating, paired with PSE_COLOUR_PASSWORD_WEAK_R.
     */
    public static final String PSE_COLOUR_PASSWORD_WEAK_G = "PSE.Colour.Password.Weak.G";
    public static final String PSE_COLOUR_PASSWORD_WEAK_B = "PSE.Colour.Password.Weak.B";
    /** Represents the colour for a fair rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_FAIR_R = "PSE.Colour.Password.Fair.R";
    /**
     * Green and blue channels for the fair (1/4) rating, paired with PSE_COLOUR_PASSWORD_FAIR_R.
     */
    public static final String PSE_COLOUR_PASSWORD_FAIR_G = "PSE.Colour.Password.Fair.G";
    public static final String PSE_COLOUR_PASSWORD_FAIR_B = "PSE.Colour.Password.Fair.B";
    /** Represents the colour for a good rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_GOOD_R = "PSE.Colour.Password.Good.R";
    /**
     * Green and blue channels for the good (2/4) rating, paired with PSE_COLOUR_PASSWORD_GOOD_R.
     */
    public static final String PSE_COLOUR_PASSWORD_GOOD_G = "PSE.Colour.Password.Good.G";
    public static final String PSE_COLOUR_PASSWORD_GOOD_B = "PSE.Colour.Password.Good.B";
    /** Represents the colour for a strong rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_STRONG_R = "PSE.Colour.Password.Strong.R";
    /**
     * Green and blue channels for the strong (3/4) rating, paired with
     * PSE_COLOUR_PASSWORD_STRONG_R.
     */
    public static final String PSE_COLOUR_PASSWORD_STRONG_G = "PSE.Colour.Password.Strong.G";
    public static final String PSE_COLOUR_PASSWORD_STRONG_B = "PSE.Colour.Password.Strong.B";
    /** Represents the colour for a very strong rating in relation to the strength indicator */
    public static final String PSE_COLOUR_PASSWORD_VERY_STRONG_R = "PSE.Colour.Password.VeryStrong.R";
    /**
     * Green and blue channels for the very strong (4/4) rating, paired with
     * PSE_COLOUR_PASSWORD_VERY_STRONG_R.
     */
    public static final String PSE_COLOUR_PASSWORD_VERY_STRONG_G = "PSE.Colour.Password.VeryStrong.G";
    public static final String PSE_COLOUR_PASSWORD_VERY_STRONG_B = "PSE.Colour.Password.VeryStrong.B";
    
    /**
     * Fully qualified name of the class to use for loading {@link ResourceBundle} resources.
     */
    private static final String LOADER_CLASS = "nl.GlobalMessages";
    
    /**
     * Reference to the provider of {@link Messages} objects.
     * @see #forLocale(Locale)
     */
    private static final MessagesProvider msgProvider;
    
    static {
        // This block runs once, when the class is first initialised, and the JVM makes the
        // assigned msgProvider visible to every thread afterwards. All the String constants above
        // are compile-time constants, so code that only reads them gets them inlined and never
        // triggers this block. Only a call to forLocale or getProvider does.
        try {
            // The bundle class is looked up by name rather than referenced directly, so this file
            // compiles without that class on the classpath. The single-argument Class.forName
            // resolves it through the class loader of GlobalMessagesLoader and also initialises
            // the found class.
            Class<?> cls = Class.forName(LOADER_CLASS);
            // A single provider is created for the whole JVM and handed out by both public
            // methods, so every caller shares this one instance.
            msgProvider = new MessagesProvider(cls);
        } catch (ClassNotFoundException cnfe) {
            // With LOADER_CLASS as it stands, the formatted text reads "Unable to find class
            // 'nl.GlobalMessages' for loading resource bundles. ..." The %s is the only format
            // specifier, so exactly one argument is passed to String.format.
            String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
            msg = String.format(msg, LOADER_CLASS);
            // Throwing here keeps msgProvider definitely assigned, since every path either sets
            // the final field or leaves by an exception. An exception from a static initialiser
            // makes the first use of this class fail with an ExceptionInInitializerError wrapping
            // this RuntimeException. Every later use fails with NoClassDefFoundError, so the
            // ClassNotFoundException kept as cause is visible only on that first failure.
            throw new RuntimeException(msg, cnfe);
        }
    }
    
    
    /**
     * Delegates to the shared provider. What is returned for a locale without its own bundle, or
     * for a null locale, is decided by MessagesProvider and not here. Being a static method call,
     * this is what triggers class initialisation, so a missing bundle class surfaces on the first
     * call.
     */
    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }
    
    
    /**
     * Returns the shared provider itself, typed as a Function from Locale to Messages, so it can
     * be passed wherever such a mapping is expected. Every call returns the same instance, not a
     * wrapper or a new object.
     */
    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
    
}
