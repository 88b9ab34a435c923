/*
 * Builds an SWT/JFace dialogue for the agents the current session may set absent. The table lists
 * each agent's name, org position and absence state, and a group below edits the absence of the
 * agent selected there. open() fetches the WorklistUpdateManager and then opens the inner
 * TitleAreaDialog. Its createDialogArea builds the widgets and calls updateAbsenceList, which
 * fills the absenceInfo and defSubstRules maps and the table. Selecting a row runs selectAgent,
 * edits run dataChanged to validate, and Save writes through the update manager and reloads.
 * SelectDateDialogue and the static helpers turn DateTime widgets into millisecond timestamps,
 * where 0 means an open bound.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager.AbsenceInformation;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.time.CalendarTools;

import java.text.Collator;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Provides a dialogue for managing the absence status of the agents that may be set absent by the current user. For
 * each of them the time interval of the absence and a substitution rule (either none, a specific rule or the default
 * substitution of the org position) can be defined, and absent agents can be set present again.
 * </p>
 */
public class ChangeAbsenceDialogue {
	
	/**
	 * Used only by updateAbsenceList, to log failures while loading the default substitution rules
	 * of org positions.
	 */
	protected final Logger logger;
	
	/**
	 * Stays null until open() runs, and the inner dialogue reads it while building its area, so it
	 * must be set before that dialogue opens.
	 */
	WorklistUpdateManager wum;
	
	private AbsenceDialogueImpl absenceDialogueImpl;
	final Messages messages;
	
	/**
	 * Takes the message bundle from the active agent's locale and creates the inner dialogue
	 * without opening it; no widgets exist until open() is called.
	 */
	public ChangeAbsenceDialogue(Shell parentShell) {
		Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		this.messages = ClientMessagesLoader.forLocale(locale);
		
		this.absenceDialogueImpl = new AbsenceDialogueImpl(parentShell);
		this.logger = LoggerTools.getLogger(ChangeAbsenceDialogue.class);
	}
	
	public void open() {
		// The update manager must be assigned first, because absenceDialogueImpl.open() builds the
		// dialogue area and updateAbsenceList calls wum at once.
		this.wum = Activator.getDefault().getWorklistClientService().getWorklistManager().getWorklistUpdateManager();
		this.absenceDialogueImpl.open();
	}
	
	private class AbsenceDialogueImpl extends TitleAreaDialog {
		/**
		 * Name of the org position attribute that holds the default substitution rule; it is both
		 * requested from the model explorer and read back from each returned entity.
		 */
		private static final String DEFAULT_SUBSTITUTION = "defaultSubstitution";
		
		/**
		 * Read-only text fields look the same whether or not they are in use, so these two system
		 * colours are swapped in to show which fields currently apply.
		 */
		protected final Color ENABLED_BACKGROUND;
		protected final Color DISABLED_BACKGROUND;
		
		private TableViewer possibleAbsenteesTableViewer;
		
		/**
		 * Holds one entry for every possible absentee, with the value returned by
		 * getAbsenceInformation; a null value is read as "present" by both the absence column and
		 * selectAgent.
		 */
		final Map<QualifiedAgent, AbsenceInformation> absenceInfo = new HashMap<QualifiedAgent, AbsenceInformation>();
		/**
		 * Maps an org position ID to its default substitution rule; positions with ID 0 or an
		 * empty rule get no entry, so a missing key means no default.
		 */
		protected final Map<Long, String> defSubstRules = new HashMap<Long, String>();
		
		/**
		 * Null until the first row is selected, which is also when the edit group is first
		 * enabled.
		 */
		QualifiedAgent selectedAgent;
		
		/**
		 * Set by dataChanged and cleared by resetDataChanged; selectAgent offers to save pending
		 * edits only while this is true.
		 */
		private boolean changed = false;
		
		/**
		 * The interval being edited, in epoch milliseconds; 0 in fromDate means from now on and 0
		 * in toDate means open-ended, matching the labels shown for these values.
		 */
		long fromDate = 0L;
		long toDate = 0L;
		
		private Group group;
		
		Button agentPresentButton;
		Button agentAbsentButton;
		
		private Text fromDateText;
		private Text toDateText;
		
		Button noSubstitutionButton;
		Text substitutionRuleText;
		
		private Button toDateSelectButton;
		private Button fromDateSelectButton;
		private Button substitutionRuleSelect;
		private Button cancelButton;
		private Button saveButton;
		
		public AbsenceDialogueImpl(Shell parentShell) {
			super(parentShell);
			ENABLED_BACKGROUND = parentShell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			DISABLED_BACKGROUND = parentShell.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// The button bar holds only a close button with the OK ID; saving is done by the Save
			// button inside the group, not by this button.
			createButton(parent, IDialogConstants.OK_ID, messages.getString("Dia.Button.AbsenceClose"), true);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);

			Composite area_dialogue = new Composite(container, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Width is given in dialogue units, so the table area scales with the dialogue font
			// and not with a fixed pixel count.
			layoutData.widthHint = convertHorizontalDLUsToPixels(450);
			area_dialogue.setLayoutData(layoutData);
			
			area_dialogue.setLayout(new GridLayout(1, false));
			possibleAbsenteesTableViewer = new TableViewer(area_dialogue, SWT.BORDER | SWT.FULL_SELECTION);

			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.heightHint = 150;
			possibleAbsenteesTableViewer.getTable().setLayoutData(layoutData);

			possibleAbsenteesTableViewer.getTable().setHeaderVisible(true);
			
			final WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			
			Locale locale = wcs.getActiveAgent().getLocale();
			final Collator collator = Collator.getInstance(locale);
			
			// Puts the active agent's rows first (category 0) and all other agents after them
			// (category 1). Within a category it sorts by user name and then by org position name,
			// using a collator for the agent's locale. For example, the active agent "zoe" comes
			// before "anna", and two rows for the same other user are ordered by their positions.
			possibleAbsenteesTableViewer.setComparator(new ViewerComparator() {
				@Override
				public int category(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					final QualifiedAgent activeAgent = wcs.getActiveAgent().getQualifiedAgent();
					return (agent.getAgentID() == activeAgent.getAgentID()) ? 0 : 1;
				}
				
				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					final int cat1 = category(e1);
					final int cat2 = category(e2);
					
					if (cat1 != cat2) {
						// Categories are only 0 or 1, so the difference is -1 or 1 and cannot
						// overflow.
						return cat1 - cat2;
					}
					
					final QualifiedAgent a1 = (QualifiedAgent) e1;
					final QualifiedAgent a2 = (QualifiedAgent) e2;
					int res = collator.compare(a1.getAgentUserName(), a2.getAgentUserName());
					if (res == 0) {
						res = collator.compare(a1.getOrgPositionName(), a2.getOrgPositionName());
					}
					
					return res;
				}
			});
			

			possibleAbsenteesTableViewer.setContentProvider(new ArrayContentProvider());
			TableViewerColumn agentNameColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			agentNameColumn.setLabelProvider(new ColumnLabelProvider() {
				// Derived lazily from the row's font the first time an active agent's row is
				// drawn, then reused for later rows and disposed with the label provider.
				private Font boldFont;

				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					return agent.getAgentUserName();
				}
				
				@Override
				public void update(ViewerCell cell) {
					super.update(cell);
					final QualifiedAgent agent = (QualifiedAgent) cell.getElement();
					// Matching is by agent ID alone, so every row of the active agent is bold,
					// whatever its org position.
					if (agent.getAgentID() == wcs.getActiveAgent().getQualifiedAgent().getAgentID()) {
						if (boldFont == null) {
							boldFont = FontTools.deriveFontStyle(cell.getViewerRow().getFont(cell.getColumnIndex()), SWT.BOLD);
						}
						cell.setFont(boldFont);
					}
				}
				
				@Override
				public void dispose() {
					super.dispose();
					if (boldFont != null && !boldFont.isDisposed()) {
						boldFont.dispose();
					}
				}
			});
			agentNameColumn.getColumn().setText(messages.getString("Dia.Col.AbsenceName"));

			TableViewerColumn orgposNameColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			orgposNameColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					return agent.getOrgPositionName();
				}
			});
			orgposNameColumn.getColumn().setText(messages.getString("Dia.Col.AbsenceOrgPos"));

			TableViewerColumn absenceColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			absenceColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					AbsenceInformation ai = absenceInfo.get(agent);
					if (ai != null) {
						// Builds "absent" plus a from part and an until part; a zero bound uses
						// the open label, otherwise the localised from/until message gets the
						// formatted date in its %s. With fromDate 0 and toDate set, the cell reads
						// the absent label, the "from now on" label, and the until message holding
						// that date.
						DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, wcs.getActiveAgent().getLocale());
						String fromString;
						if (ai.getFromDate() == 0L) {
							fromString = messages.getString("Dia.Lbl.AbsenceDateNowOn");
						} else {
							fromString = messages.getString("Dia.Lbl.AbsenceDateFrom");
							fromString = String.format(fromString, df.format(new Date(ai.getFromDate())));
						}
						
						String toString;
						if (ai.getToDate() == 0L) {
							toString = messages.getString("Dia.Lbl.AbsenceDateFurther");
						} else {
							toString = messages.getString("Dia.Lbl.AbsenceDateUntil");
							toString = String.format(toString, df.format(new Date(ai.getToDate())));
						}
						
						return new StringBuilder(messages.getString("Dia.Lbl.AbsenceAbsent"))
							.append(" ").append(fromString)
							.append(" ").append(toString)
							.toString();
					} else {
						return messages.getString("Dia.Lbl.AbsencePresent");
					}
				}
			});
			absenceColumn.getColumn().setText(messages.getString("Dia.Col.Absence"));
			
			possibleAbsenteesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// Returns early for any selection other than a structured one holding an
					// agent; an empty selection has a null first element and fails the instanceof
					// check.
					if (!(event.getSelection() instanceof StructuredSelection)) {
						return;
					}
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					if (!(selection.getFirstElement() instanceof QualifiedAgent)) {
						return;
					}
					QualifiedAgent agent = (QualifiedAgent) selection.getFirstElement();
					// promptToSave is true so that switching rows offers to save valid pending
					// edits of the previous agent first.
					selectAgent(agent, true);
				}
			});
			
			// Until an agent is chosen, the group carries a general title and is disabled by
			// updateAbsenceList.
			group = new Group(area_dialogue, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			group.setText(messages.getString("Dia.Lbl.AbsenceGeneralDefault"));
			group.setLayout(new GridLayout());
			
			
			Composite presenceRadioButtonsArea = new Composite(group, SWT.NONE);
			presenceRadioButtonsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			RowLayout layout = new RowLayout(SWT.HORIZONTAL);
			
			presenceRadioButtonsArea.setLayout(layout);
			
			agentPresentButton = new Button(presenceRadioButtonsArea, SWT.RADIO);
			agentPresentButton.setText(messages.getString("Dia.Button.AbsencePresent"));
			// Each radio handler works out the absent state from its own button, so whichever of
			// the two buttons fires the event, setAbsent gets the same value.
			agentPresentButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setAbsent(!agentPresentButton.getSelection());
					dataChanged();
				}
			});
			
			agentAbsentButton = new Button(presenceRadioButtonsArea, SWT.RADIO);
			agentAbsentButton.setText(messages.getString("Dia.Button.AbsenceAbsent"));
			agentAbsentButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setAbsent(agentAbsentButton.getSelection());
					dataChanged();
				}
			});
			
			Label separator1 = new Label(group, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Composite absenceDataArea = new Composite(group, SWT.NONE);
			absenceDataArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			absenceDataArea.setLayout(new GridLayout(3, false));
			
			Label fromDateLabel = new Label(absenceDataArea, SWT.NONE);
			fromDateLabel.setText(messages.getString("Dia.Lbl.AbsenceFrom"));
			
			// Read-only: the date is changed only through the "..." button and SelectDateDialogue,
			// which keeps fromDate and the text in step.
			fromDateText = new Text(absenceDataArea, SWT.BORDER | SWT.READ_ONLY);
			fromDateText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			fromDateSelectButton = new Button(absenceDataArea, SWT.FLAT);
			fromDateSelectButton.setText("...");
			fromDateSelectButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The current fromDate is passed in so the picker opens on it. Only a
					// confirmed, different timestamp is stored, so confirming the same date does
					// not mark the data as changed.
					SelectDateDialogue selDate = new SelectDateDialogue(getShell(), Type.FROM_DATE, fromDate, messages);
					if ((selDate.open() == Window.OK) && (selDate.getTimestamp() != fromDate)) {
						fromDate = selDate.getTimestamp();
						updateDateTextFields();
						dataChanged();
					}
				}
			});
			
			
			Label toDateLabel = new Label(absenceDataArea, SWT.NONE);
			toDateLabel.setText(messages.getString("Dia.Lbl.AbsenceUntil"));
			
			toDateText = new Text(absenceDataArea, SWT.BORDER | SWT.READ_ONLY);
			toDateText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			toDateSelectButton = new Button(absenceDataArea, SWT.FLAT);
			toDateSelectButton.setText("...");
			toDateSelectButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same flow as the from-date picker, working on toDate.
					SelectDateDialogue selDate = new SelectDateDialogue(getShell(), Type.TO_DATE, toDate, messages);
					if ((selDate.open() == Window.OK) && (selDate.getTimestamp() != toDate)) {
						toDate = selDate.getTimestamp();
						updateDateTextFields();
						dataChanged();
					}
				}
			});

			
			Label substitutionRuleLabel = new Label(absenceDataArea, SWT.NONE);
			substitutionRuleLabel.setText(messages.getString("Dia.Lbl.AbsenceSubstRule"));
			
			substitutionRuleText = new Text(absenceDataArea, SWT.BORDER|SWT.READ_ONLY);
			substitutionRuleText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			substitutionRuleSelect = new Button(absenceDataArea, SWT.FLAT);
			substitutionRuleSelect.setText("...");
			substitutionRuleSelect.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only the first registered provider is used; with no provider, clicking the
					// button throws instead of opening a dialogue.
					StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
					if (providers.length == 0) {
						throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
					}
					StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(getShell(), wcs.getOrgModelManager());
					// The dialogue starts from the rule in the text field, and its result is
					// copied back only when it reports a change, so cancelling leaves the field
					// and the changed flag as they were.
					dialogue.open(substitutionRuleText.getText());
					if (dialogue.wasStaffAssignmentRuleChanged()) {
						substitutionRuleText.setText(dialogue.getStaffAssignmentRule());
						dataChanged();
					}
				}
			});
			// Empty placeholder for the first column of the three-column grid, so the checkbox
			// lines up under the text fields and spans the two remaining columns.
			new Label(absenceDataArea, SWT.NONE);
			noSubstitutionButton = new Button(absenceDataArea, SWT.CHECK);
			noSubstitutionButton.setText(messages.getString("Dia.Lbl.AbsenceNoSubst"));
			noSubstitutionButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			noSubstitutionButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Ticking or clearing "no substitution" changes whether the rule field and its
					// selector apply, so enablement is recomputed before validation.
					setSubstRuleEnablement();
					dataChanged();
				}
			});
			
			Label separator = new Label(group, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Composite buttonRow = new Composite(group, SWT.NONE);
			buttonRow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			buttonRow.setLayout(new GridLayout(2, false));
			
			this.saveButton = new Button(buttonRow, SWT.NONE);
			this.saveButton.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
			this.saveButton.setText(messages.getString("Dia.Button.AbsenceSave"));
			this.saveButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					saveAbsenceInformation();
				}
			});

			this.cancelButton = new Button(buttonRow, SWT.NONE);
			this.cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
			this.cancelButton.setText(messages.getString("Dia.Button.AbsenceCancel"));
			this.cancelButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reselecting the current agent without a prompt reloads its stored values
					// from absenceInfo and drops all unsaved edits.
					selectAgent(selectedAgent, false);
				}
			});
			
			
			// initWidgetWiring has an empty body; the content is loaded by initWidgetContent.
			initWidgetWiring();
			initWidgetContent();
			
			return container;
		}
		
		
		
		@SuppressWarnings("unused")
		private void initWidgetWiring() {
		}
		
		private void initWidgetContent() {
			updateAbsenceList();
		}
		
		/**
		 * Called when the dialogue area is built and again after every successful save. It reloads
		 * every agent's absence from the server, then asks the model explorer for the org
		 * positions of all listed agents. The filter gets one ID equality selection per agent, and
		 * only the ID and default-substitution attributes are requested.
		 */
		private void updateAbsenceList() {
			final SessionToken session = Activator.getDefault().getWorklistClientService().getSessionToken();
			final Set<QualifiedAgent> possibleAbsentees = wum.getPossibleAbsentees(session);
			
			this.absenceInfo.clear();
			this.defSubstRules.clear();
			
			for (QualifiedAgent absentee: possibleAbsentees) {
				AbsenceInformation ai = wum.getAbsenceInformation(session, absentee);
				this.absenceInfo.put(absentee, ai);
			}
			
			ModelExplorer modExpl = Activator.getDefault().getWorklistClientService().getOrgModelManager().getModelExplorer();
			Filter filter = new Filter(false);
			for (QualifiedAgent qa: possibleAbsentees) {
				filter.addSelection("id", CmpOperator.EQUAL, qa.getOrgPositionID());
			}
			try {
				List<Entity> substs = modExpl.getEntities(session, EntityType.ORG_POSITION, filter, true, new String[] {"id", DEFAULT_SUBSTITUTION});
				for (Entity subst: substs) {
					// An entity is kept only if it has a non-zero ID and a non-empty default rule,
					// which is why defSubstRules lookups may miss.
					if ((subst.getInteger("id") != 0L) && (StringTools.hasValue(subst.getString(DEFAULT_SUBSTITUTION)))) {
						defSubstRules.put(subst.getInteger("id"), subst.getString(DEFAULT_SUBSTITUTION));
					}
				}
			} catch (OrgModelException ome) {
				final String msg = "The org model does not provide a default substitution for organisational positions. Ignoring them.";
				logger.log(Level.INFO, msg, ome);
			} catch (DataSourceException dse) {
				final String msg = "There have been problems accessing the default substitution for organisational positions. Ignoring them.";
				logger.log(Level.INFO, msg, dse);
			} catch (RuntimeException re) {
				final String msg = "There have been problems accessing the default substitution for organisational positions. Ignoring them.";
				logger.log(Level.INFO, msg, re);
			}
			
			// ArrayContentProvider accepts the set directly; the columns are then packed to fit
			// the loaded texts.
			possibleAbsenteesTableViewer.setInput(possibleAbsentees);
			
			for (TableColumn column: possibleAbsenteesTableViewer.getTable().getColumns()) {
				column.pack();
			}
			
			// Resets the edit fields to present-state defaults and disables the group, because the
			// reload clears any current selection in the editor.
			this.fromDate = 0L;
			this.toDate = 0L;
			updateDateTextFields();
			this.substitutionRuleText.setText("");
			this.noSubstitutionButton.setSelection(false);
			setSubstRuleEnablement();
			resetDataChanged();

			this.group.setEnabled(false);
			
			getShell().setText(messages.getString("Shell.Title.Absence"));
			setTitle(messages.getString("Dia.Title.Absence"));
			setMessage(messages.getString("Dia.Msg.Absence"), IMessageProvider.INFORMATION);
		}
		
		/**
		 * The rule field is shown as editable and its selector enabled only for an absent agent
		 * without "no substitution". The checkbox itself is usable only while the agent is absent.
		 */
		void setSubstRuleEnablement() {
			final boolean agentAbsent = agentAbsentButton.getSelection();
			if (agentAbsent && !noSubstitutionButton.getSelection()) {
				substitutionRuleText.setBackground(ENABLED_BACKGROUND);
			} else {
				substitutionRuleText.setBackground(DISABLED_BACKGROUND);
			}
			noSubstitutionButton.setEnabled(agentAbsent);
			substitutionRuleSelect.setEnabled(agentAbsent && !noSubstitutionButton.getSelection());
		}
		
		/**
		 * Before switching, it asks to save only when there are edits, prompting is wanted and the
		 * Save button is enabled, so invalid edits are dropped without a question. It then loads
		 * the agent's stored state. A present agent gets empty dates and its position's default
		 * rule, so switching to absent has a rule ready. An absent agent gets its stored dates,
		 * and a null rule ticks "no substitution".
		 */
		void selectAgent(QualifiedAgent agent, boolean promptToSave) {
			if (changed && promptToSave && saveButton.getEnabled()) {
				final String msg = messages.getString("Dia.Msg.AbsenceConfirm");
				final boolean ok = MessageDialog.openConfirm(getShell(), messages.getString("Dia.Title.AbsenceConfirm"), msg);
				if (ok) {
					saveAbsenceInformation();
				}
			}
			
			this.selectedAgent = agent;
			resetDataChanged();
			this.group.setEnabled(true);
			// The localised general label is followed by " name (position):", filled with
			// String.format.
			this.group.setText(String.format(new StringBuilder(messages.getString("Dia.Lbl.AbsenceGeneral")).append(" %s (%s):").toString(), agent.getAgentUserName(), agent.getOrgPositionName()));
			

			final AbsenceInformation ai = this.absenceInfo.get(agent);
			if (ai == null) {
				setAbsent(false);
				this.fromDate = 0L;
				this.toDate = 0L;
				updateDateTextFields();
				
				String substRule = "";
				if (this.defSubstRules.containsKey(agent.getOrgPositionID())) {
					substRule = this.defSubstRules.get(agent.getOrgPositionID());
				}
				
				this.substitutionRuleText.setText(substRule);
				this.noSubstitutionButton.setSelection(false);
				setSubstRuleEnablement();
				
			} else {
				// A stored rule of null is shown as an empty field with "no substitution" ticked,
				// which saveAbsenceInformation turns back into null.
				setAbsent(true);
				this.fromDate = ai.getFromDate();
				this.toDate = ai.getToDate();
				updateDateTextFields();
				
				String substRule = ai.getSubstitutionRule(); 
				this.noSubstitutionButton.setSelection(substRule == null);
				if (substRule == null) {
					substRule = "";
				}
				this.substitutionRuleText.setText(substRule);
				setSubstRuleEnablement();
			}
		}
		
		/**
		 * Only sets the radio buttons and which fields are usable; it does not mark data as
		 * changed, so the radio handlers call dataChanged themselves. The dates keep their values
		 * while the agent is shown present.
		 */
		void setAbsent(boolean absent) {
			agentPresentButton.setSelection(!absent);
			agentAbsentButton.setSelection(absent);

			if (absent) {
				fromDateText.setBackground(ENABLED_BACKGROUND);
				fromDateSelectButton.setEnabled(true);
				toDateText.setBackground(ENABLED_BACKGROUND);
				toDateSelectButton.setEnabled(true);
				noSubstitutionButton.setEnabled(true);
			} else {
				fromDateText.setBackground(DISABLED_BACKGROUND);
				fromDateSelectButton.setEnabled(false);
				toDateText.setBackground(DISABLED_BACKGROUND);
				toDateSelectButton.setEnabled(false);
				noSubstitutionButton.setEnabled(false);
			}
			setSubstRuleEnablement();
		}
		
		/**
		 * Marks the edits as pending and enables Cancel. Save is enabled for a present agent, or
		 * for an absent one with a rule or "no substitution" and an interval that has an open
		 * bound or ends after it starts. With fromDate 1000 and toDate 500, save is disabled and
		 * the date error is shown; with equal non-zero bounds, save is also disabled.
		 */
		void dataChanged() {
			this.changed = true;
			this.cancelButton.setEnabled(true);
			
			// saving is possible when present, or when absent with a substitution decision and a valid interval
			final boolean saveEnabled = agentPresentButton.getSelection() || (((substitutionRuleText.getText().length() > 0) || noSubstitutionButton.getSelection()) && ((fromDate < toDate) || (fromDate == 0L) || (toDate == 0L)));
			this.saveButton.setEnabled(saveEnabled);
			
			setSubstRuleEnablement();
			
			if (!saveEnabled) {
				// The missing-rule error is checked first, so when both the rule and the dates are
				// wrong, only the rule message is shown.
				if (agentAbsentButton.getSelection() && !noSubstitutionButton.getSelection() && (substitutionRuleText.getText().length() <= 0)) {
					setErrorMessage(messages.getString("Dia.Err.Msg.AbsentSubstRule"));
				} else if ((fromDate != 0L) && (toDate != 0L) && (fromDate > toDate)) {
					setErrorMessage(messages.getString("Dia.Err.Msg.AbsentDate"));
				}
			} else {
				setErrorMessage(null);
			}
			setMessage(messages.getString("Dia.Msg.AbsenceModified"), IMessageProvider.INFORMATION);
		}
		
		/**
		 * Puts the editor back to "no pending edits": Save and Cancel are disabled and both the
		 * error and info messages are cleared.
		 */
		private void resetDataChanged() {
			this.changed = false;
			this.cancelButton.setEnabled(false);
			this.saveButton.setEnabled(false);
			setErrorMessage(null);
			setMessage(null);
		}
		
		/**
		 * Writes the edited state of selectedAgent through the update manager and then refreshes
		 * everything.
		 */
		@SuppressWarnings("resource")
		void saveAbsenceInformation() {
			try {
				final SessionToken session = Activator.getDefault().getWorklistClientService().getSessionToken();
				
				// For "present", a fromDate still in the future means the absence has not begun,
				// so it is dropped; otherwise setPresent is called. fromDate 0 is never later than
				// now, so it always leads to setPresent.
				if (agentPresentButton.getSelection()) {
					if (System.currentTimeMillis() < fromDate) {
						wum.dropAbsence(session, selectedAgent);
					} else {
						wum.setPresent(session, selectedAgent);
					}
				} else {
					final String substRule;
					if (noSubstitutionButton.getSelection()) {
						substRule = null;
					} else {
						substRule = substitutionRuleText.getText();
					}
					// The dates are passed as they are, so 0 still stands for an open bound on the
					// server side; the rule is null when "no substitution" is ticked, and
					// otherwise the field text, which may be a position default.
					wum.setAbsent(session, selectedAgent, fromDate, toDate, substRule);
				}
				
				resetDataChanged();
				setMessage(messages.getString("Dia.Msg.AbsenceSucc"), IMessageProvider.INFORMATION);
				
				// Reloads the list to show the saved state, then selects the agent again. The
				// selection event calls selectAgent, which does not prompt because changed is
				// already false, and refills the re-enabled group.
				updateAbsenceList();
				possibleAbsenteesTableViewer.setSelection(new StructuredSelection(selectedAgent));
			} catch (Exception ex) {
				String title = messages.getString("Dia.Err.Title.AbsenceSave");
				String msg = messages.getString("Dia.Msg.AbsenceUnsucc");
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), title, msg, ex);
			}
		}
		
		/**
		 * Uses a long date and short time in the agent's locale, the same format as the absence
		 * column, and shows the open labels for zero bounds.
		 */
		void updateDateTextFields() {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, 
					Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale());
			String text;
			if (fromDate == 0L) {
				text = messages.getString("Dia.Lbl.AbsenceDateNowOn");
			} else {
				text = format.format(new Date(fromDate));
			}
			fromDateText.setText(text);
			
			if (toDate == 0L) {
				text = messages.getString("Dia.Lbl.AbsenceDateFurther");
			} else {
				text = format.format(new Date(toDate));
			}
			toDateText.setText(text);
		}
		
		@Override
		protected void okPressed() {
			super.okPressed();
		}
	}
	
	/**
	 * Chooses the window title and the label of the open option in SelectDateDialogue.
	 */
	private enum Type {
		FROM_DATE,
		
		TO_DATE;
	}
	
	/**
	 * A modal picker that returns one timestamp, where 0 means the open bound named by its Type.
	 * An "undetermined" radio stands for 0 and a "determined" radio for the date and time in the
	 * widgets. The date and calendar widgets mirror each other, and giving any of the three
	 * widgets focus switches to "determined".
	 */
	static class SelectDateDialogue extends Dialog {

		private final Type type;
		private long timestamp;
		private final Messages messages;
		Button undeterminedCheckbox;
		Button determinedCheckbox;
		DateTime date;
		/**
		 * Only shows the date field's value for a second way to choose; okPressed reads the date
		 * field and the time field, so a calendar click reaches the result through its copy into
		 * the date field.
		 */
		DateTime calendar;
		private DateTime time;

		public SelectDateDialogue(Shell parentShell, Type type, long timestamp, Messages messages) {
			super(parentShell);
			this.type = type;
			this.timestamp = timestamp;
			this.messages = messages;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			
			String title;
			switch (type) {
			case FROM_DATE:
				title = messages.getString("Dia.Title.AbsenceDateFrom");
				break;
			case TO_DATE:
				title = messages.getString("Dia.Title.AbsenceDateUntil");
				break;
			default:
				throw new AssertionError();
			}
			newShell.setText(title);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite dialogArea = new Composite(parent, SWT.NONE);
			dialogArea.setLayout(new GridLayout(2, false));
			
			this.undeterminedCheckbox = new Button(dialogArea, SWT.RADIO);
			this.undeterminedCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			
			String text;
			switch (type) {
			case FROM_DATE:
				text = messages.getString("Dia.Lbl.AbsenceDateNowOn");
				break;
			case TO_DATE:
				text = messages.getString("Dia.Lbl.AbsenceDateFurther");
				break;
			default:
				throw new AssertionError();
			}
			undeterminedCheckbox.setText(text);
			
			Label separator = new Label(dialogArea, SWT.HORIZONTAL|SWT.SEPARATOR);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			
			this.determinedCheckbox = new Button(dialogArea, SWT.RADIO);
			this.determinedCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			this.determinedCheckbox.setText(messages.getString("Dia.Cb.AbsenceDetermined"));
			
			
			Composite dateWidgetsArea = new Composite(dialogArea, SWT.NONE);
			dateWidgetsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			dateWidgetsArea.setLayout(new GridLayout(2, false));
			
			this.date = new DateTime(dateWidgetsArea, SWT.DATE | SWT.BORDER);
			this.date.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			this.date.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Copies the day picked in the date field into the calendar so both show the
					// same day.
					final long timestamp = getTimestampFrom(date);
					setTimestampTo(calendar, timestamp);
				}
			});
			this.date.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					determinedCheckbox.setSelection(true);
					undeterminedCheckbox.setSelection(false);
				}
			});
			
			this.calendar = new DateTime(dateWidgetsArea, SWT.CALENDAR | SWT.BORDER);
			this.calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
			this.calendar.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final long timestamp = getTimestampFrom(calendar);
					// A click on a day both syncs the date field and selects "determined", in case
					// focus alone did not already do so.
					setTimestampTo(date, timestamp);
					determinedCheckbox.setSelection(true);
					undeterminedCheckbox.setSelection(false);
				}
			});
			this.calendar.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					determinedCheckbox.setSelection(true);
					undeterminedCheckbox.setSelection(false);
				}
			});
			
			this.time = new DateTime(dateWidgetsArea, SWT.TIME | SWT.SHORT | SWT.BORDER);
			this.time.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			this.time.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					determinedCheckbox.setSelection(true);
					undeterminedCheckbox.setSelection(false);
				}
			});
			
			// An initial 0 selects the open option and leaves the widgets at their defaults;
			// otherwise all three widgets show the given time and "determined" is selected.
			if (this.timestamp == 0L) {
				undeterminedCheckbox.setSelection(true);
			} else {
				setTimestampTo(date, this.timestamp);
				setTimestampTo(calendar, this.timestamp);
				setTimestampTo(time, this.timestamp);
				this.determinedCheckbox.setSelection(true);
			}
			
			return super.createDialogArea(parent);
		}
		
		@Override
		protected void okPressed() {
			// The result must be read before super.okPressed, which closes the dialogue and
			// disposes the widgets.
			if (undeterminedCheckbox.getSelection()) {
				this.timestamp = 0L;
			} else {
				this.timestamp = getTimestampFrom(date, time);
			}
			super.okPressed();
		}

		/**
		 * Holds the confirmed result only after OK; if the dialogue was cancelled it still holds
		 * the value passed to the constructor.
		 */
		public long getTimestamp() {
			return timestamp;
		}
	}
	
	@SuppressWarnings("deprecation")
	static long getTimestampFrom(DateTime date, DateTime time) {
		long ret = 0L;
		
		final Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		
		ret = CalendarTools.setDateInMillis(ret, date.getYear(), date.getMonth(), date.getDay(), locale);
		ret = CalendarTools.setTimeInMillis(ret, time.getHours(), time.getMinutes(), 0, locale);
		
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	static long getTimestampFrom(DateTime dateTime) {
		final Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		
		long ret;
		
		if ((dateTime.getStyle() & SWT.TIME) != 0) {
			ret = CalendarTools.setTimeInMillis(0, dateTime.getHours(), dateTime.getMinutes(), dateTime.getSeconds(), locale);
		} else {
			ret = CalendarTools.setDateInMillis(0, dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), locale);
		}
		
		return ret;
	}
	
	static void setTimestampTo(DateTime dateTime, long timestamp) {
		// The Calendar is created for the active agent's locale, so the timestamp is split into
		// local year, month, day and time before being copied into the widget.
		final Calendar cal = Calendar.getInstance(Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale());
		
		cal.setTimeInMillis(timestamp);
		
		// All fields are set whatever the widget's style, so the same method serves the date,
		// calendar and time widgets.
		// Both SWT DateTime months and Calendar.MONTH count from 0, so March is 2 in both and
		// needs no shifting.
		dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		dateTime.setHours(cal.get(Calendar.HOUR_OF_DAY));
		dateTime.setMinutes(cal.get(Calendar.MINUTE));
		dateTime.setSeconds(cal.get(Calendar.SECOND));
	}
}
