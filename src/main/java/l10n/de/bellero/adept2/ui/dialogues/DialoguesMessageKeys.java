package l10n.de.bellero.adept2.ui.dialogues;

/**
 * Lookups use the string values, not the constant names. For example,
 * AGENT_SELECTION_COLUMN_AGENTUSERNAME reads "AgentSelection.Column.AgentName", so renaming a
 * constant leaves its bundle entry untouched. Changing a value, however, needs the same change in
 * every locale's properties file of DialoguesMessages, or that lookup fails.
 */
public interface DialoguesMessageKeys
{
  /** button the confirm an action (short caption) */
  String BUTTON_OK = "Button.OK";

  /** button to cancel an action (short caption) */
  String BUTTON_CANCEL = "Button.Cancel";

  /** dialog title */
  String DOCUMENTATION_DIALOG_TITLE = "DocumentationDialog.Title";

  /** shown while the documentation is loading */
  String DOCUMENTATION_DIALOG_LOADING = "DocumentationDialog.Loading";

  /** title of the documentation for the action */
  String DOCUMENTATION_DIALOG_DOCUMENTATION = "DocumentationDialog.Documentation";

  /** action is not described */
  String DOCUMENTATION_DIALOG_NO_DESCRIPTION = "DocumentationDialog.NoDescription";

  /** text of the document */
  String DOCUMENTATION_DIALOG_DESCRIPTION = "DocumentationDialog.Description";

  /** short panel title for the job with name */
  String DOCUMENTATION_DIALOG_JOB_TITLE = "DocumentationDialog.JobTitle";

  /** shown for undocumented actions */
  String DOCUMENTATION_DIALOG_UNDOCUMENTED = "DocumentationDialog.Undocumented";

  /** Dialog title */
  String AGENT_SELECTION_TITLE = "AgentSelection.Title";

  /** dialog message */
  String AGENT_SELECTION_MESSAGE = "AgentSelection.Message";

  /** message as we can select multiple participants */
  String AGENT_SELECTION_MESSAGEMULTI = "AgentSelection.MessageMulti";

  /** label for the optional comment */
  String AGENT_SELECTION_COMMENTLABEL = "AgentSelection.CommentLabel";

  /** User name column name */
  String AGENT_SELECTION_COLUMN_AGENTUSERNAME = "AgentSelection.Column.AgentName";

  /** Agent id column name */
  String AGENT_SELECTION_COLUMN_AGENTID = "AgentSelection.Column.AgentID";

  /** position name column name */
  String AGENT_SELECTION_COLUMN_ORGPOSNAME = "AgentSelection.Column.OrgPosName";

}
