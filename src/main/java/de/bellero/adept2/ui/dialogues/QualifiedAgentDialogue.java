package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Base class for all dialogue used to select a {@link QualifiedAgent} from a given list of choices.
 */
public class QualifiedAgentDialogue extends Dialog {

  private String title;
  private String message;

  private String commentLabelText;

  Collection<QualifiedAgent> potentialRecipients;
  Set<QualifiedAgent> selectedRecipients = new HashSet<>();

  FilteredListUIComponent list;
  protected String textValue = null; // Entered text value
  protected Text commentText; // Text area for the users comment

  /**
   * Multiselection is possible.
   */
  protected boolean multiSelection;

  /**
   * Comment text field is used.
   */
  protected boolean textField;

  /**
   * Comment is mandatory field.
   */
  protected boolean commentMandatory;

  /** Preselected agent */
  private QualifiedAgent agent;

  /** The language-specific messages. */
  private final Messages messages;

  /**
   * Constructor
   *
   * @param parentShell
   *          Parent Shell.
   * @param potentialRecipients
   *          Agents.
   * @param bundle
   *          Language bundle
   * @param bundlePrefix
   *          prefix to search in bundle.
   * @param multiSelection
   *          If multiSelection is possible.
   * @param textField
   *          If the comment text field is used.
   * @param commentMandatory
   *          If comment is mandatory.
   * @param preselectedAgent
   *          Agent, which is preselected in the dialogue. May be <code>null</code>.
   * 
   * @deprecated Use {@code AgentSelection} resource bundle. (Use
   *             {@link #QualifiedAgentDialogue(Shell, Locale, Set, boolean, boolean, boolean, QualifiedAgent) other}
   *             constructor).
   */
  @Deprecated
  public QualifiedAgentDialogue(Shell parentShell, Set<QualifiedAgent> potentialRecipients, ResourceBundle bundle,
      String bundlePrefix, boolean multiSelection, boolean textField, boolean commentMandatory,
      QualifiedAgent preselectedAgent) {
    // The locale passed on is null, so the labels loaded by the delegated constructor are replaced
    // right below with keys from the given bundle.
    this(parentShell, (Locale) null, potentialRecipients, multiSelection, textField, commentMandatory,
        preselectedAgent);

    // A null prefix leaves the keys as ".DlgTitle", ".DlgLbl" and ".TextLbl". A prefix "X" gives
    // "X.DlgTitle" and so on.
    if (bundlePrefix == null)
      bundlePrefix = "";
    this.title = bundle.getString(bundlePrefix + ".DlgTitle");
    this.message = bundle.getString(bundlePrefix + ".DlgLbl");
    if (textField) {
      // Only read when the comment field is shown, so a bundle without ".TextLbl" works when
      // textField is false.
      this.commentLabelText = bundle.getString(bundlePrefix + ".TextLbl");
    }
  }
  
  /**
   * Constructor
   *
   * @param parentShell
   *          Parent Shell.
   * @param uiLocale
   *          The locale of the UI.
   * @param potentialRecipients
   *          Agents.
   * @param multiSelection
   *          If multiSelection is possible.
   * @param textField
   *          If the comment text field is used.
   * @param commentMandatory
   *          If comment is mandatory.
   * @param preselectedAgent
   *          Agent, which is preselected in the dialogue. May be <code>null</code>.
   * 
   * @deprecated Use the proper {@link #QualifiedAgentDialogue(Shell, Locale, Collection, boolean, boolean, boolean, QualifiedAgent) constructor}.
   */
  @Deprecated
  public QualifiedAgentDialogue(Shell parentShell, Locale uiLocale, Set<QualifiedAgent> potentialRecipients,
      boolean multiSelection, boolean textField, boolean commentMandatory, QualifiedAgent preselectedAgent) {
    this(parentShell, GlobalMessagesLoader.forLocale(uiLocale).subMessages("AgentSelection."), potentialRecipients, multiSelection, textField,
        commentMandatory, preselectedAgent);
  }
  
  /**
   * Constructor
   *
   * @param parentShell
   *          Parent Shell.
   * @param uiLocale
   *          The locale of the UI.
   * @param potentialRecipients
   *          Agents.
   * @param multiSelection
   *          If multiSelection is possible.
   * @param textField
   *          If the comment text field is used.
   * @param commentMandatory
   *          If comment is mandatory.
   * @param preselectedAgent
   *          Agent, which is preselected in the dialogue. May be <code>null</code>.
   */
  public QualifiedAgentDialogue(Shell parentShell, Locale uiLocale, Collection<QualifiedAgent> potentialRecipients,
      boolean multiSelection, boolean textField, boolean commentMandatory, QualifiedAgent preselectedAgent) {
    this(parentShell, GlobalMessagesLoader.forLocale(uiLocale).subMessages("AgentSelection."), potentialRecipients, multiSelection, textField,
        commentMandatory, preselectedAgent);
  }
  
  /**
   * Constructor
   *
   * @param parentShell
   *          Parent Shell.
   * @param messages
   *          The language-specific messages.
   * @param potentialRecipients
   *          Agents.
   * @param multiSelection
   *          If multiSelection is possible.
   * @param textField
   *          If the comment text field is used.
   * @param commentMandatory
   *          If comment is mandatory.
   * @param preselectedAgent
   *          Agent, which is preselected in the dialogue. May be <code>null</code>.
   */
  public QualifiedAgentDialogue(Shell parentShell, Messages messages, Collection<QualifiedAgent> potentialRecipients,
      boolean multiSelection, boolean textField, boolean commentMandatory, QualifiedAgent preselectedAgent) {
    super(parentShell);
    
    ArgChecks.noNulls(potentialRecipients, "potentialRecipients");
    ArgChecks.notNull(messages, "messages");

    this.potentialRecipients = potentialRecipients;
    this.multiSelection = multiSelection;
    this.textField = textField;
    this.commentMandatory = commentMandatory;
    this.agent = preselectedAgent;
    
    this.messages = messages;

    // These labels are only read in createDialogArea, so the setters below have to be called
    // before the dialogue is opened to take effect.
    title = messages.getString("Dia.Title");
    if (multiSelection)
      message = messages.getString("Dia.Lbl.MultiSel");
    else
      message = messages.getString("Dia.Lbl");

    if (textField)
      commentLabelText = messages.getString("Dia.Lbl.Comment");
  }
  
  /**
   * Obtains a string for a specific key, if available.
   * 
   * @param key
   *          The message's key.
   * @param first
   *          The first message to query.
   * @param fallback
   *          The fallback messages.
   * 
   * @return The translation.
   */
  protected String getMessage(String key, Messages first, Messages fallback) {
    String ret;
    
    // first may be null or lack the key. fallback must then hold it, because nothing else is
    // tried.
    if (first != null && first.containsKey(key)) {
      ret = first.getString(key); 
    } else {
      ret = fallback.getString(key);
    }
    
    return ret;
  }

  /**
   * Set title.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Set message.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Set message for comment text field.
   */
  public void setCommentLabel(String commentLabel) {
    this.commentLabelText = commentLabel;
  }

  @Override
  protected void setShellStyle(int newShellStyle) {
    super.setShellStyle(newShellStyle | SWT.RESIZE);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // The title is applied once here, so setTitle after the shell is built no longer changes it.
    getShell().setText(title);

    Composite dialogueArea = (Composite) super.createDialogArea(parent);

    GridLayout layout = (GridLayout) dialogueArea.getLayout();
    layout.marginWidth = 20;
    layout.marginHeight = 10;

    Label label = new Label(dialogueArea, SWT.WRAP);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
    label.setLayoutData(layoutData);
    label.setText(message);

    Label label_spacer = new Label(dialogueArea, SWT.SEPARATOR | SWT.HORIZONTAL);
    layoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    layoutData.heightHint = 10;
    label_spacer.setLayoutData(layoutData);

    int style;
    // SWT.CHECK is only set in multi-selection mode. Every cast to CheckboxTableViewer below sits
    // behind the same flag.
    if (multiSelection) {
      style = SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION;
    } else {
      style = SWT.BORDER | SWT.FULL_SELECTION;
    }
    list = new FilteredListUIComponent(dialogueArea, style, new FilterProvider() {

      @Override
      public ViewerFilter getFilter(final String filterString, String searchKey) {
        return new ViewerFilter() {
          // Correct elements
          @Override
          public boolean select(Viewer viewer, Object parentElement, Object element) {
            QualifiedAgent agent = (QualifiedAgent) element;
            // Name and org position match as a case-insensitive substring, so an empty filter
            // keeps every agent.
            if (agent.getAgentUserName().toLowerCase().contains(filterString.toLowerCase())) {
              return true;
            }
            if (agent.getOrgPositionName().toLowerCase().contains(filterString.toLowerCase())) {
              return true;
            }

            // The ID must match exactly as written. "7" matches agent 7, but "07" does not, and
            // "12" does not match 123.
            if (Long.toString(agent.getAgentID()).equals(filterString)) {
              return true;
            }
            return false;
          }
        };
      }
    });

    // The fallback messages.
    final Messages fallback = GlobalMessagesLoader.forLocale(messages.getLocale()).subMessages("AgentSelection.");
    
    // Setup Table
    final TableViewer viewer = (TableViewer) list.getColumnViewer();
    
    // Each registered column below brings its own ColumnLabelProvider.
    list.getColumnViewer().setLabelProvider(new QualifiedAgentLabelProvider());
    list.setInput(potentialRecipients);
    list.registerColumn("userName", getMessage("Col.AgentName", messages, fallback), SWT.LEFT, new ColumnData(),
        new ColumnLabelProvider() {
          @Override
          public String getText(Object element) {
            QualifiedAgent agent = (QualifiedAgent) element;
            return agent.getAgentUserName();
          }
        }, new QualifiedAgent_agentUserNameComparator());
    list.registerColumn("agentID", getMessage("Col.AgentId", messages, fallback), SWT.RIGHT, new ColumnData(),
        new ColumnLabelProvider() {
          @Override
          public String getText(Object element) {
            QualifiedAgent agent = (QualifiedAgent) element;
            return Long.toString(agent.getAgentID());
          }
        }, new QualifiedAgent_agentIDComparator());
    list.registerColumn("orgPosName", getMessage("Col.OrgPosName", messages, fallback), SWT.LEFT, new ColumnData(),
        new ColumnLabelProvider() {
          @Override
          public String getText(Object element) {
            QualifiedAgent agent = (QualifiedAgent) element;
            return agent.getOrgPositionName();
          }
        }, new QualifiedAgent_agentOrgPositionNameComparator());

    layoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
    // Sizes the list to show about 20 rows, whatever the font's row height.
    layoutData.heightHint = 20 * ((Table) list.getColumnControl()).getItemHeight();
    list.getControl().setLayoutData(layoutData);
    list.initColumns(null, null, "userName", true);

    // Preselection happens before the listeners below are attached. Together with the OK button
    // only being made later in createButtonsForButtonBar, this keeps getButton(OK) from being used
    // before it exists.
    if (agent != null) {
      ISelection sel = new StructuredSelection(agent);
      list.getColumnViewer().setSelection(sel);
      // In multi-selection mode the preselected agent is checked as well, so okPressed, which
      // reads check marks, includes it.
      if (multiSelection) {
        ((CheckboxTableViewer) viewer).setChecked(agent, true);
      }
    }

    if (multiSelection) {
      ((CheckboxTableViewer) list.getColumnViewer()).addCheckStateListener(new ICheckStateListener() {
        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
          // OK is enabled only when at least one agent is checked and either no comment is
          // required or the comment is non-empty. commentText exists only when textField is set,
          // so commentMandatory requires textField.
          if (((CheckboxTableViewer) viewer).getCheckedElements().length > 0) {
            if (commentMandatory) {
              if (commentText.getText().length() > 0)
                getButton(OK).setEnabled(true);
              else
                getButton(OK).setEnabled(false);
            } else
              getButton(OK).setEnabled(true);

          } else
            getButton(OK).setEnabled(false);
        }
      });
    } else {
      viewer.addSelectionChangedListener(new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
          // Same rule as the check listener, with the plain selection in place of check marks.
          if (!viewer.getSelection().isEmpty()) {
            if (commentMandatory) {
              if (commentText.getText().length() > 0)
                getButton(OK).setEnabled(true);
              else
                getButton(OK).setEnabled(false);
            } else
              getButton(OK).setEnabled(true);

          } else
            getButton(OK).setEnabled(false);
        }
      });

      viewer.addDoubleClickListener(new IDoubleClickListener() {
        @Override
        public void doubleClick(DoubleClickEvent event) {
          // This reads as a selection, and either comment not mandatory or a non-empty comment.
          if (!viewer.getSelection().isEmpty()
              && (!commentMandatory || commentText.getText().length() > 0)) {
            okPressed();
          }
        }
      });
    }

    if (textField) {
      Label commentLabel = new Label(dialogueArea, SWT.NONE);
      layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
      commentLabel.setLayoutData(layoutData);
      commentLabel.setText(commentLabelText);
      commentText = new Text(dialogueArea, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
      layoutData = new GridData(GridData.FILL, GridData.FILL, false, true);
      layoutData.heightHint = 60;
      commentText.setLayoutData(layoutData);

      if (commentMandatory) {
        // The listener is only needed when a comment is required. It applies the same enable rule
        // from the text side, so typing or clearing the comment updates OK.
        commentText.addModifyListener(new ModifyListener() {
          @Override
          public void modifyText(ModifyEvent e) {
            if (e.getSource() instanceof Text) {
              Text text = (Text) e.getSource();
              if (text.getText().length() > 0) {
                if (multiSelection) {
                  if (((CheckboxTableViewer) viewer).getCheckedElements().length != 0) {
                    getButton(OK).setEnabled(true);
                  } else {
                    getButton(OK).setEnabled(false);
                  }
                } else {
                  if (!viewer.getSelection().isEmpty()) {
                    getButton(OK).setEnabled(true);
                  } else {
                    getButton(OK).setEnabled(false);
                  }
                }
              } else
                getButton(OK).setEnabled(false);
            }
          }
        });
      }
    }

    return dialogueArea;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The fallback messages.
    Messages fallback = GlobalMessagesLoader.forLocale(messages.getLocale());
    
    // The fallback here is the unprefixed global messages, unlike the column headers, which fall
    // back to the "AgentSelection." sub messages.
    Button okBtn = createButton(parent, OK, getMessage("Button.OK", messages, fallback), true);
    // The initial state only counts a selection, such as a preselected agent. With a mandatory
    // comment, OK always starts disabled until the listeners enable it.
    if (!list.getColumnViewer().getSelection().isEmpty() && !commentMandatory) {
      okBtn.setEnabled(true);
    } else {
      okBtn.setEnabled(false);
    }
    createButton(parent, CANCEL, getMessage("Button.Cancel", messages, fallback), false);
  }

  @Override
  protected void okPressed() {

    // Cleared so that pressing OK again after the dialogue stayed open does not keep agents from
    // the earlier attempt.
    selectedRecipients.clear();
    if (multiSelection) {
      CheckboxTableViewer viewer = (CheckboxTableViewer) list.getColumnViewer();
      Object[] elements = viewer.getCheckedElements();
      for (Object element : elements) {
        selectedRecipients.add((QualifiedAgent) element);
      }
    } else {
      // Only the first selected element is taken. The table has no SWT.MULTI style here.
      StructuredSelection selection = (StructuredSelection) list.getColumnViewer().getSelection();
      selectedRecipients.add((QualifiedAgent) selection.getFirstElement());
    }
    if (textField) {
      // The comment is stored even if the dialogue then stays open below.
      textValue = commentText.getText();
    }
    // With nothing chosen the dialogue stays open, and no return code is set.
    if (selectedRecipients.size() > 0) {
      super.okPressed();
    }
  }

  /**
   * Get the choosen agents.
   *
   * @return choosen agents
   */
  public Set<QualifiedAgent> getSelectedAgents() {
    // This is the field itself, empty until OK was pressed. It is refilled on every OK.
    return selectedRecipients;
  }

  /**
   * Get text of the text field
   *
   * @return text of the text field.
   */
  public String getUserText() {
    // Stays null unless the comment field is shown and OK was pressed.
    return textValue;
  }

  static class QualifiedAgentLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

    @Override
    public String getColumnText(Object element, int columnIndex) {
      QualifiedAgent agent = (QualifiedAgent) element;
      // Index 3 gives the org position ID, which has no registered column. Any other index gives
      // null.
      switch (columnIndex) {
      case 0:
        return agent.getAgentUserName();
      case 1:
        return Long.toString(agent.getAgentID());
      case 2:
        return agent.getOrgPositionName();
      case 3:
        return Long.toString(agent.getOrgPositionID());
      default:
        return null;
      }
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }
  }

  static class QualifiedAgent_agentUserNameComparator extends ColumnComparator {

    @Override
    protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      QualifiedAgent agent1 = (QualifiedAgent) e1;
      QualifiedAgent agent2 = (QualifiedAgent) e2;
      // String.compareTo is case-sensitive and orders by character code, so "Zoe" sorts before
      // "adam".
      return agent1.getAgentUserName().compareTo(agent2.getAgentUserName());
    }
  }

  static class QualifiedAgent_agentIDComparator extends ColumnComparator {

    @Override
    protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      QualifiedAgent agent1 = (QualifiedAgent) e1;
      QualifiedAgent agent2 = (QualifiedAgent) e2;
      // Reduces the ID difference to -1, 0 or 1.
      return Long.signum(agent1.getAgentID() - agent2.getAgentID());
    }
  }

  static class QualifiedAgent_agentOrgPositionNameComparator extends ColumnComparator {

    @Override
    protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      QualifiedAgent agent1 = (QualifiedAgent) e1;
      QualifiedAgent agent2 = (QualifiedAgent) e2;
      return agent1.getOrgPositionName().compareTo(agent2.getOrgPositionName());
    }
  }
}
