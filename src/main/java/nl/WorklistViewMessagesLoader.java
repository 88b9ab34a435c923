/*
 * Holds the string keys for the localised texts of the worklist view and hands out the messages
 * for a locale. Each public constant is a compile-time String, and its value, not its name, is the
 * key that must exist in the resource bundles. A static initializer loads the class named by
 * LOADER_CLASS by reflection and wraps it in one MessagesProvider that every caller shares.
 * forLocale and getProvider both reach that single provider, so the reflective load has to succeed
 * before either can be used. The constants need no setup, because reading a compile-time constant
 * from another class does not run the static block.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Message keys of the worklist view and access to the localised messages.
 */
public class WorklistViewMessagesLoader
{
    /**
     * Keys for the titles of the view's actions. Each title from ABORT_TITLE to EXPORT_TITLE has a
     * matching tooltip key in the block that follows, while TITLE has no tooltip.
     */
    public static final String TITLE = "Title";
    public static final String ABORT_TITLE = "AbortTitle";
    public static final String DELEGATE_TITLE = "DelegateTitle";
    public static final String DELEGATE_BACK_TITLE = "DelegateBackTitle";
    public static final String ENQUIRY_TITLE = "EnquiryTitle";
    public static final String ENQUIRY_REPLY_TITLE = "EnquiryReplyTitle";
    public static final String FINISH_TITLE = "FinishTitle";
    public static final String KILL_TITLE = "KillTitle";
    public static final String REFRESH_TITLE = "RefreshTitle";
    public static final String SELECT_TITLE = "SelectTitle";
    public static final String SHOW_INSTANCE_TITLE = "ShowInstanceTitle";
    public static final String START_TITLE = "StartTitle";
    public static final String RESET_TITLE = "ResetTitle";
    public static final String SUSPEND_TITLE = "SuspendTitle";
    public static final String AUTO_TITLE = "AutoTitle";
    public static final String RESUBMISSION_TITLE = "ResubmissionTitle";
    public static final String SHOW_HIDE_RESUBMISSION_TITLE = "ShowHideResubmissionTitle";
    public static final String TOGGLE_AGGREGATE_GROUPS_TITLE = "ToggleAggregateGroupsTitle";
    public static final String DOCUMENTATION_TITLE = "DocumentationTitle";
    public static final String EXPORT_TITLE = "ExportTitle";
    public static final String ABORT_TOOLTIP = "AbortTooltip";
    public static final String DELEGATE_TOOLTIP = "DelegateTooltip";
    public static final String DELEGATE_BACK_TOOLTIP = "DelegateBackTooltip";
    public static final String ENQUIRY_TOOLTIP = "EnquiryTooltip";
    public static final String ENQUIRY_REPLY_TOOLTIP = "EnquiryReplyTooltip";
    public static final String FINISH_TOOLTIP = "FinishTooltip";
    public static final String KILL_TOOLTIP = "KillTooltip";
    public static final String REFRESH_TOOLTIP = "RefreshTooltip";
    public static final String SELECT_TOOLTIP = "SelectTooltip";
    public static final String SHOW_INSTANCE_TOOLTIP = "ShowInstanceTooltip";
    /**
     * A second show-instance tooltip key beside SHOW_INSTANCE_TOOLTIP, with no title key of its
     * own, so the tooltip block has one more entry than the action titles.
     */
    public static final String SHOW_INSTANCE_TOOLTIP_PIR = "ShowInstanceTooltipPIR";
    public static final String START_TOOLTIP = "StartTooltip";
    public static final String RESET_TOOLTIP = "ResetTooltip";
    public static final String SUSPEND_TOOLTIP = "SuspendTooltip";
    public static final String AUTO_TOOLTIP = "AutoTooltip";
    public static final String RESUBMISSION_TOOLTIP = "ResubmissionTooltip";
    public static final String SHOW_HIDE_RESUBMISSION_TOOLTIP = "ShowHideResubmissionTooltip";
    public static final String TOGGLE_AGGREGATE_GROUPS_TOOLTIP = "ToggleAggregateGroupsTooltip";
    public static final String DOCUMENTATION_TOOLTIP = "DocumentationTooltip";
    public static final String EXPORT_TOOLTIP = "ExportTooltip";
    public static final String START_WAIT_FOR_START = "StartWaitForStart";
    /**
     * Constant names and values use the same abbreviations with different casing and separators.
     * For example, AWA_ASK_USER_YES maps to "AWAAskUserYes", so bundle entries must match the
     * value exactly as written.
     */
    public static final String AWA_ASK_USER_YES = "AWAAskUserYes";
    public static final String AWA_ASK_USER_NO = "AWAAskUserNo";
    public static final String ABSTRACT_ABORT_IAE_MSG = "AbstractAbortIAEMsg";
    public static final String ABSTRACT_ABORT_FAIL_TITLE = "AbstractAbortFailTitle";
    public static final String ABSTRACT_ABORT_FAIL_MSG = "AbstractAbortFailMsg";
    public static final String ABORT_MD_TITLE = "AbortMDTitle";
    public static final String ABORT_MD_MESSAGE = "AbortMDMessage";
    public static final String KILL_MD_TITLE = "KillMDTitle";
    public static final String KILL_MD_MESSAGE = "KillMDMessage";
    public static final String DEL_FAIL_TITLE = "DelFailTitle";
    public static final String DEL_FAIL_MSG = "DelFailMsg";
    public static final String DEL_IWISE_MSG = "DelIWISEMsg";
    /**
     * Named as prefixes, and unlike the other values these end in a dot. Text appended to one
     * gives a dotted key: "Delegation." plus a suffix "X" yields "Delegation.X".
     */
    public static final String DIALOGUE_DELEGATION_QA_SELECTION_PREFIX = "Delegation.";
    public static final String DIALOGUE_ENQUIRY_QA_SELECTION_PREFIX = "Enquiry.";
    /**
     * Keys for the delegate-back dialogue: a title, three labels, delegate and cancel buttons, and
     * a failure title with two messages.
     */
    public static final String DEL_BACK_DLG_TITLE = "DelBackDlgTitle";
    public static final String DEL_BACK_DLG_LBL = "DelBackDlgLbl";
    public static final String DEL_BACK_COMMENT_LBL = "DelBackCommentLbl";
    public static final String DEL_BACK_REPLY_LBL = "DelBackReplyLbl";
    public static final String DEL_BACK_DELEGATE_BTN = "DelBackDelegateBtn";
    public static final String DEL_BACK_CANCEL_BTN = "DelBackCancelBtn";
    public static final String DEL_BACK_FAIL_TITLE = "DelBackFailTitle";
    public static final String DEL_BACK_FAIL_MSG = "DelBackFailMsg";
    public static final String DEL_BACK_IWISE_MSG = "DelBackIWISEMsg";
    /**
     * The reply keys come in pairs. Each REPLY_ key except REPLY_CANCEL_BTN has a REPLY_READ_ twin
     * for the same element, and only the cancel button has no read variant.
     */
    public static final String REPLY_DLG_TITLE = "ReplyDlgTitle";
    public static final String REPLY_READ_DLG_TITLE = "ReplyReadDlgTitle";
    public static final String REPLY_DLG_LBL = "ReplyDlgLbl";
    public static final String REPLY_READ_DLG_LBL = "ReplyReadDlgLbl";
    public static final String REPLY_QUESTION_LBL = "ReplyQuestionLbl";
    public static final String REPLY_READ_QUESTION_LBL = "ReplyReadQuestionLbl";
    public static final String REPLY_REPLY_LBL = "ReplyReplyLbl";
    public static final String REPLY_READ_REPLY_LBL = "ReplyReadReplyLbl";
    public static final String REPLY_REPLY_BTN = "ReplyReplyBtn";
    public static final String REPLY_READ_REPLY_BTN = "ReplyReadReplyBtn";
    public static final String REPLY_CANCEL_BTN = "ReplyCancelBtn";
    /**
     * Keys for the time units from minutes up to years, followed by date and time labels and OK
     * and cancel button keys.
     */
    public static final String RES_UNIT_MINUTES = "ResUnitMinutes";
    public static final String RES_UNIT_HOURS = "ResUnitHours";
    public static final String RES_UNIT_DAYS = "ResUnitDays";
    public static final String RES_UNIT_MONTHS = "ResUnitMonths";
    public static final String RES_UNIT_YEARS = "ResUnitYears";
    public static final String RES_DATE_LBL = "ResDateLbl";
    public static final String RES_TIME_LBL = "ResTimeLbl";
    public static final String RES_OK_BTN = "ResOKBtn";
    public static final String RES_CANCEL_BTN = "ResCancelBtn";
    public static final String MD_SELECT_TITLE = "MDSelectTitle";
    public static final String MD_SELECT_MSG = "MDSelectMsg";
    /**
     * Select and deselect each have exactly three keys, one for each of the prefixes IASE, IISE
     * and WAE, in the same order.
     */
    public static final String IASE_SELECT = "IASEselect";
    public static final String IISE_SELECT = "IISEselect";
    public static final String WAE_SELECT = "WAEselect";
    public static final String IASE_DESELECT = "IASEdeselect";
    public static final String IISE_DESELECT = "IISEdeselect";
    public static final String WAE_DESELECT = "WAEdeselect";
    public static final String START_FAIL_TITLE = "StartFailTitle";
    public static final String START_FAIL_MSG = "StartFailMsg";
    /**
     * Eleven start keys. Each has a resume counterpart in the next block with "start" replaced by
     * "resume", for example "IISEstartSuspended" and "IISEresumeSuspended", so a change to one set
     * usually needs the same change in the other.
     */
    public static final String IASE_START = "IASEstart";
    public static final String IASE_START_RUNNING = "IASEstartRunning";
    public static final String IISE_START = "IISEstart";
    public static final String WAE_START = "WAEstart";
    public static final String IISE_START_SUSPENDED = "IISEstartSuspended";
    public static final String IISE_START_FINISHED = "IISEstartFinished";
    public static final String IISE_START_ABORTED = "IISEstartAborted";
    public static final String AUE_START = "AUEstart";
    public static final String WRME_START = "WRMEstart";
    public static final String GCUE_START = "GCUEstart";
    public static final String ASL_NOT_KNOWN_START = "ASLnotKnownStart";
    public static final String IASE_RESUME = "IASEresume";
    public static final String IASE_RESUME_RUNNING = "IASEresumeRunning";
    public static final String IISE_RESUME = "IISEresume";
    public static final String WAE_RESUME = "WAEresume";
    public static final String IISE_RESUME_SUSPENDED = "IISEresumeSuspended";
    public static final String IISE_RESUME_FINISHED = "IISEresumeFinished";
    public static final String IISE_RESUME_ABORTED = "IISEresumeAborted";
    public static final String AUE_RESUME = "AUEresume";
    public static final String WRME_RESUME = "WRMEresume";
    public static final String GCUE_RESUME = "GCUEresume";
    public static final String ASL_NOT_KNOWN_RESUME = "ASLnotKnownResume";
    /**
     * Reset, suspend and finish each have three failure keys: a title, a message and one IAE key.
     * The suspend value "SuspendIAE" has no Msg suffix, unlike "ResetIAEMsg" and "FinishIAEMsg".
     */
    public static final String RESET_FAIL_TITLE = "ResetFailTitle";
    public static final String RESET_FAIL_MSG = "ResetFailMsg";
    public static final String RESET_IAE_MSG = "ResetIAEMsg";
    public static final String SUSPEND_FAIL_TITLE = "SuspendFailTitle";
    public static final String SUSPEND_FAIL_MSG = "SuspendFailMsg";
    public static final String SUSPEND_IAE = "SuspendIAE";
    public static final String FINISH_FAIL_TITLE = "FinishFailTitle";
    public static final String FINISH_FAIL_MSG = "FinishFailMsg";
    public static final String FINISH_IAE_MSG = "FinishIAEMsg";
    /**
     * EE keys: a success and a failure title and message, a date-format key, and column keys.
     */
    public static final String EE_SUCCESS_TITLE = "EEsuccessTitle";
    public static final String EE_SUCCESS_MSG = "EEsuccessMsg";
    public static final String EE_FAIL_TITLE = "EEfailTitle";
    public static final String EE_FAIL_MSG = "EEfailMsg";
    public static final String EE_DATE_FORMAT = "EEdateFormat";
    /**
     * The EE_COL_ constants drop the COL part in their values. For example, EE_COL_ITEM_ID_HI maps
     * to "EEworklistItemIdHi".
     */
    public static final String EE_COL_ITEM_ID_HI = "EEworklistItemIdHi";
    public static final String EE_COL_ITEM_ID_LO = "EEworklistItemIdLo";
    public static final String EE_COL_ITEM_NAME = "EEitemName";
    public static final String EE_COL_DESCRIPTION = "EEdescription";
    public static final String EE_COL_INSTANCE_ID = "EEinstanceId";
    public static final String EE_COL_PROCESS_TYPE = "EEprocessType";
    public static final String EE_COL_PROCESS_VERSION = "EEprocessVersion";
    public static final String EE_COL_RESUBMISSION_DATE = "EEresubmissionDate";
    public static final String ABJ_SUCCESS_TITLE = "ABJsuccessTitle";
    public static final String ABJ_SUCCESS_MSG = "ABJsuccessMsg";
    public static final String ABJ_ITEM_TEMPLATE = "ABJitemTemplate";
    /**
     * The resubmission and due-date keys share one shape: a title key, a "none" key, and an "In"
     * and an "At" key.
     */
    public static final String RESUBMISSION_DIALOG_TITLE = "ResubmissionDialogTitle";
    public static final String NO_RESUBMISSION = "NoResubmission";
    public static final String RESUBMISSION_IN = "ResubmissionIn";
    public static final String RESUBMISSION_AT = "ResubmissionAt";
    public static final String DUE_DATE_TITLE = "DueDateTitle";
    public static final String NO_DUE_DATE = "NoDueDate";
    public static final String DUE_DATE_IN = "DueDateIn";
    public static final String DUE_DATE_AT = "DueDateAt";
    public static final String DTD_TITLE = "DTDTitle";
    public static final String DTD_TOOLTIP_RELATIVE_TIME = "DTDTooltipRelativeTime";
    /**
     * The WL_COL_ constants do not share their names' prefix in their values. Most values start
     * with "WTWP", but the two delegator keys start with "WTW" alone ("WTWDelegator"), so bundle
     * entries must follow the values.
     */
    public static final String WL_COL_INSTANCE_NAME = "WTWPInstanceName";
    public static final String WL_COL_DUE_DATE = "WTWPDueDate";
    public static final String WL_COL_ORIGINAL_DUE_DATE = "WTWPOriginalDueDate";
    public static final String WL_COL_INDIVIDUAL_DUE_DATE = "WTWPIndividualDueDate";
    public static final String WL_COL_PRIORITY = "WTWPPriority";
    public static final String WL_COL_ORIGINAL_PRIORITY = "WTWPOriginalPriority";
    public static final String WL_COL_INDIVIDUAL_PRIORITY = "WTWPIndividualPriority";
    public static final String WL_COL_ACTIVATION_DATE = "WTWPActivationDate";
    public static final String WL_COL_ASSIGNMENT_DATE = "WTWPAssignmentDate";
    public static final String WL_COL_NAME_OF_THE_ORG_POS = "WTWPNameOfTheOrgPos";
    public static final String WL_COL_ITEM_NAME = "WTWPItemName";
    public static final String WL_COL_PROCESS_TEMPLATE_NAME = "WTWPProcessTemplateName";
    public static final String WL_COL_DELEGATOR = "WTWDelegator";
    public static final String WL_COL_DELEGATOR_COMMENT = "WTWDelegatorComment";
    public static final String WL_COL_SUBSTITUTION_ORIGINATORS = "WTWPSubstitutionOriginators";
    /**
     * Keys for two filters, for a column lookup miss and an unset value, and for the column menu
     * entries: show/hide, add and remove a parameter column, and copying cell text with or without
     * a value.
     */
    public static final String WWSFA_FILTER = "WWSFAFilter";
    public static final String TWF_FILTER = "TWFFilter";
    public static final String WTWP_COLUMN_NOT_FOUND = "WTWPColumnNotFound";
    public static final String WTWP_NOT_SET = "WTWPNotSet";
    public static final String SHOW_HIDE_COLUMNS = "ShowHideColumns";
    public static final String ADD_PARAMETER_COLUMN = "AddParameterColumn";
    public static final String REMOVE_PARAMETER_COLUMN = "RemoveParameterColumn";
    public static final String COPY_CELL_TEXT = "CopyCellText";
    public static final String COPY_CELL_TEXT_NO_VALUE = "CopyCellTextNoValue";
    /**
     * AS keys for attribute labels and a select button, ending with ASNone.
     */
    public static final String AS_ATTRIBUTES = "ASAttributes";
    public static final String AS_TITLE = "ASTitle";
    public static final String AS_INDIVIDUAL_TITLE = "ASIndividualTitle";
    public static final String AS_DESCRIPTION = "ASDescription";
    public static final String AS_INDIVIDUAL_DUE_DATE = "ASIndividualDueDate";
    public static final String AS_SELECT_BTN = "ASSelectBtn";
    public static final String AS_INDIVIDUAL_PRIORITY = "ASIndividualPriority";
    public static final String AS_INDIVIDUAL_ESCALATION = "ASIndividualEscalation";
    public static final String AS_ACTIVATION_DATE = "ASActivationDate";
    public static final String AS_NONE = "ASNone";
    /**
     * PDS keys: a heading, an error-context key, a value-not-set key and an error key.
     */
    public static final String PDS_PROCESS_DATA = "PDSProcessData";
    public static final String PDS_ERROR_DATA_CONTEXT = "PDSErrorDataContext";
    public static final String PDS_VALUE_NOT_SET = "PDSValueNotSet";
    public static final String PDS_ERROR = "PDSError";
    /**
     * Delegation keys (DS) and enquiry keys (ES). The enquiry block adds a reply button key that
     * the delegation block does not have.
     */
    public static final String DS_DELEGATION = "DSDelegation";
    public static final String DS_DELEGATED_BY = "DSDelegatedBy";
    public static final String DS_COMMENT = "DSComment";
    public static final String ES_ENQUIRY = "ESEnquiry";
    public static final String ES_REPLIED_ENQUIRY = "ESRepliedEnquiry";
    public static final String ES_ORIGINATOR = "ESOriginator";
    public static final String ES_QUESTION = "ESQuestion";
    public static final String ES_REPLY = "ESReply";
    public static final String ES_REPLY_BTN = "ESReplyBtn";
    /**
     * These values use dot-separated segments instead of the single-word style above. Both
     * "Dia.Title.AddParamCol" and "Shell.Title.AddParamCol" belong to the add-parameter-column
     * dialogue.
     */
    public static final String ADD_PARAM_TITLE = "Dia.Title.AddParamCol";
    public static final String ADD_PARAM_SHELL_TITLE = "Shell.Title.AddParamCol";
    public static final String ADD_PARAM_LBL_NAME = "Dia.Lbl.AddParam.Name";
    public static final String ADD_PARA_ERR_MSG_NAME_NOT_SET = "Dia.Err.Msg.NameNotSet";

    /**
     * A fully qualified class name kept as a string, so this class does not link to it at compile
     * time. It is resolved only when the static block runs, and a missing class surfaces at
     * runtime instead.
     */
    private static final String LOADER_CLASS = "nl.WorklistViewMessages";
    /**
     * The one provider shared by every caller. It is assigned exactly once, in the static block,
     * which either sets it or throws, so it is never observed unset.
     */
    private static final MessagesProvider msgProvider;

    static {
        // Class.forName both loads and initializes the named class. Its Class object is the only
        // input the MessagesProvider receives here.
        try {
            msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
        } catch (ClassNotFoundException cnfe) {
            // The %s placeholder is filled on the next step. The message points to the classpath,
            // because that is where Class.forName looks.
            String msg = "Unable to find class '%s' for loading resource bundles."
                + " Are the corresponding localisation/branding libraries/fragments in the classpath?";
            // For example, this yields "Unable to find class 'nl.WorklistViewMessages' for loading
            // resource bundles. Are the corresponding ...", with the loader name substituted.
            msg = String.format(msg, LOADER_CLASS);
            // The ClassNotFoundException is kept as the cause. Thrown from a static initializer,
            // this turns into an ExceptionInInitializerError on the first access that runs the
            // block. Any later use of the class then fails with NoClassDefFoundError, so the class
            // stays unusable until the classpath is corrected.
            throw new RuntimeException(msg, cnfe);
        }
    }

    /**
     * The first call to this method (or to getProvider) runs the static block, so the reflective
     * load happens lazily here. The lookup itself is delegated entirely to the shared provider.
     */
    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    /**
     * Returns the shared provider itself, typed as a Function, which compiles only because
     * MessagesProvider is a Function<Locale, Messages>. Callers can pass it wherever such a
     * function is expected, and every call returns the same instance.
     */
    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
}
