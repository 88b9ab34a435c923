/*
 * A JFace dialogue that lists the agents a WorklistUpdateManager reports as possible absentees,
 * shows each one's current absence, and lets the user edit one agent at a time. open stores the
 * manager and then opens AbsenceDialogueImpl, whose createDialogArea builds the table and the edit
 * group and loads data through updateAbsenceList. Selecting a row copies that agent's
 * AbsenceInformation into the fromDate, toDate and substitution rule editors; edits mark the
 * dialogue dirty through dataChanged, and Save sends dropAbsence, setPresent or setAbsent before
 * reloading everything. Dates are picked in SelectDateDialogue, and the static helpers convert
 * between DateTime widgets and epoch milliseconds in the active agent's locale, with 0 meaning an
 * open start or end.
 */
package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager.AbsenceInformation;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.time.CalendarTools;

import java.text.Collator;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.miginfocom.swt.MigLayout;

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
 * The Change Absence Dialogue allows to declare any possible absentees in the
 * worklist as absent within a certain time span and by declaring a
 * substitution mechanism in the case of absence.
 *
 */
public class ChangeAbsenceDialogue {

	/** Used to access all translated messages */
	final Messages messages;


	/**
	 * Manager used for all reads and writes; it is null until open assigns it, and both
	 * updateAbsenceList and saveAbsenceInformation read it.
	 */
	WorklistUpdateManager wum;

	/** The absence dialogue encapsulating all functionality */
	private AbsenceDialogueImpl absenceDialogueImpl;


	/**
	 * Instantiates a new {@link ChangeAbsenceDialogue}.
	 *
	 * @param parentShell
	 *        the parent shell, must be != null
	 */
	public ChangeAbsenceDialogue(Shell parentShell) {
		// The locale is read once, so the messages fixed here stay in use for the lifetime of this
		// object.
		final Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		this.messages = ClientMessagesLoader.forLocale(locale);
		// Only the dialogue object is created here; its widgets are built when open shows it.
		this.absenceDialogueImpl = new AbsenceDialogueImpl(parentShell);
	}

	/**
	 * Shows the dialogue for the given manager; wum must be assigned before the inner dialogue
	 * opens, because building its area calls updateAbsenceList, which reads this field.
	 */
	public void open(WorklistUpdateManager wum) {
		ArgChecks.notNull(wum, "wum");

		this.wum = wum;
		this.absenceDialogueImpl.open();
	}


	/**
	 * The AbsenceDialog encapsulates all the UI logic required to set absence
	 * information.
	 *
	 */
	private class AbsenceDialogueImpl extends TitleAreaDialog {


		/**
		 * Table of possible absentees; its input is the Set returned by getPossibleAbsentees.
		 */
		private TableViewer possibleAbsenteesTableViewer;

		/**
		 * Absence data per listed agent, rebuilt by updateAbsenceList; a null value (or no entry)
		 * is treated as present by the absence column and by selectAgent.
		 */
		Map<QualifiedAgent, AbsenceInformation> absenceInfo = new HashMap<>();
		/**
		 * Agent whose data is loaded into the edit group; null until a row has been selected.
		 */
		QualifiedAgent selectedAgent;

		/**
		 * Dirty flag: set by dataChanged, cleared by resetDataChanged, and checked by selectAgent
		 * before switching rows.
		 */
		private boolean changed = false;

		/**
		 * Epoch milliseconds of the edited absence; 0 in either field means an open start or an
		 * open end.
		 */
		long fromDate = 0;
		long toDate = 0;

		/**
		 * Holds all editors; it is disabled after each reload and enabled once an agent is
		 * selected.
		 */
		private Group group;

		/**
		 * Radio pair for present and absent; setAbsent always sets both so exactly one is
		 * selected.
		 */
		Button agentPresentButton;
		Button agentAbsentButton;

		private Text fromDateText;
		private Text toDateText;
		/**
		 * Read-only; it changes only when an agent is loaded or the rule dialogue reports a
		 * change.
		 */
		Text substitutionRuleText;

		private Button toDateSelectButton;
		private Button fromDateSelectButton;
		private Button substitutionRuleSelect;

		private Button cancelButton;
		private Button saveButton;


		/**
		 * Instantiates a new {@link AbsenceDialogueImpl}.
		 *
		 * @param parentShell
		 *        the parent shell, must be != null
		 */
		public AbsenceDialogueImpl(Shell parentShell) {
			super(parentShell);
		}


		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Only one button is created, with the OK id and a close label, so no JFace cancel
			// button exists; pressing it does not save pending edits in the group.
			createButton(parent, IDialogConstants.OK_ID, ChangeAbsenceDialogue.this.messages.getString("Dia.Button.AbsenceClose"), true);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			Composite area = container;

			// Setup the main composite for the dialogue:
			// We take over layout control, user of <area> can no longer edit
			// the
			// layout, otherwise undefined behavior will occur
			Composite area_dialogue = new Composite(area, SWT.NONE);
			// Fills the dialogue area and asks for a width of 450 horizontal dialog units.
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.widthHint = convertHorizontalDLUsToPixels(450);
			area_dialogue.setLayoutData(layoutData);
			// Single-column MigLayout whose column grows, so the table and the group stack
			// vertically at full width.
			area_dialogue.setLayout(new MigLayout("wrap 1", "[grow]", ""));

			possibleAbsenteesTableViewer = new TableViewer(area_dialogue, SWT.BORDER | SWT.FULL_SELECTION);
			// With MigLayout the layout data is a constraint string: full width and a height of
			// 150 logical pixels.
			possibleAbsenteesTableViewer.getTable().setLayoutData("growx, height 150lp");
			possibleAbsenteesTableViewer.getTable().setHeaderVisible(true);
			final WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			final Locale locale = wcs.getActiveAgent().getLocale();
			final Collator collator = Collator.getInstance(locale);
			// Sorts the active agent first, then the rest by user name and, on a tie, by org
			// position name, both through a locale-aware Collator; for example the active agent
			// "zoe" comes before "anna", and two rows named "max" are ordered by their positions.
			possibleAbsenteesTableViewer.setComparator(new ViewerComparator() {

				@Override
				public int category(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					// Category 0 marks the row whose agent ID matches the active agent; all other
					// rows get 1.
					if (agent.getAgentID() == wcs.getActiveAgent().getQualifiedAgent().getAgentID()) {
						return 0;
					}
					return 1;
				}


				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					int cat1 = category(e1);
					int cat2 = category(e2);
					if (cat1 != cat2) {
						// Categories are only 0 or 1, so this difference is -1, 0 or 1 and cannot
						// overflow.
						return cat1 - cat2;
					}


					QualifiedAgent a1 = (QualifiedAgent) e1;
					QualifiedAgent a2 = (QualifiedAgent) e2;

					int res = collator.compare(a1.getAgentUserName(), a2.getAgentUserName());
					if (res == 0) {
						res = collator.compare(a1.getOrgPositionName(), a2.getOrgPositionName());
					}
					return res;
				}

			});
			// ArrayContentProvider accepts a Collection, which lets the Set from the manager be
			// passed straight to setInput.
			possibleAbsenteesTableViewer.setContentProvider(new ArrayContentProvider());

			final TableViewerColumn agentNameColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			agentNameColumn.setLabelProvider(new ColumnLabelProvider() {

				// Bold font derived on the first bold cell and reused; this provider owns it and
				// disposes it in dispose.
				private Font boldFont;


				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					return agent.getAgentUserName();

				}


				@Override
				public void update(ViewerCell cell) {
					super.update(cell);


					QualifiedAgent agent = (QualifiedAgent) cell.getElement();
					if (agent.getAgentID() == wcs.getActiveAgent().getQualifiedAgent().getAgentID()) {
						if (boldFont == null) {
							// Derived from the row's current font for this column, so only the
							// style changes.
							boldFont = FontTools.deriveFontStyle(cell.getViewerRow().getFont(cell.getColumnIndex()), SWT.BOLD);
						}
						cell.setFont(boldFont);
					}
				}


				@Override
				public void dispose() {
					// Runs when the viewer disposes the provider, which releases the derived font.
					super.dispose();

					if (boldFont != null && !boldFont.isDisposed()) {
						boldFont.dispose();
					}
				}
			});
			agentNameColumn.getColumn().setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Col.AbsenceName"));
			final TableViewerColumn orgposNameColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			orgposNameColumn.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					return agent.getOrgPositionName();
				}
			});
			orgposNameColumn.getColumn().setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Col.AbsenceOrgPos"));
			final TableViewerColumn absenceColumn = new TableViewerColumn(possibleAbsenteesTableViewer, SWT.NONE);
			absenceColumn.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					QualifiedAgent agent = (QualifiedAgent) element;
					// The stored absence information decides the cell text: none gives the present
					// label, otherwise the absent label filled with both dates.
					AbsenceInformation ai = absenceInfo.get(agent);

					String msg;
					if (ai == null) {
						msg = ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsencePresent");
					} else {
						// The absent message is used as a String.format pattern that receives the
						// formatted start and end dates, in that order.
						msg = ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceAbsent");
						// Long date with short time in the active agent's locale, the same format
						// updateDateTextFields uses.
						final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, wcs.getActiveAgent().getLocale());
						msg = String.format(msg, df.format(new Date(ai.getFromDate())), df.format(new Date(ai.getToDate())));
					}
					return msg;
				}
			});
			absenceColumn.getColumn().setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Col.Absence"));

			this.possibleAbsenteesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// Ignores anything that is not a structured selection whose first element is
					// an agent, such as an empty selection.
					if (!(event.getSelection() instanceof StructuredSelection)) {
						return;
					}


					StructuredSelection selection = (StructuredSelection) event.getSelection();
					if (!(selection.getFirstElement() instanceof QualifiedAgent)) {
						return;
					}
					QualifiedAgent agent = (QualifiedAgent) selection.getFirstElement();
					// Passing true makes selectAgent offer to save unsaved edits before it loads
					// the newly selected agent.
					selectAgent(agent, true);
				}
			});


			// Starts with a default title; selectAgent replaces it with the selected agent's name
			// and position.
			group = new Group(area_dialogue, SWT.NONE);
			group.setLayoutData("growx");
			group.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceGeneralDefault"));
			// Three columns: label, a growing field, then the "..." button.
			group.setLayout(new MigLayout("wrap", "[] 10lp [grow, fill][]"));
			this.agentPresentButton = new Button(group, SWT.RADIO);
			this.agentPresentButton.setLayoutData("spanx, split 2");
			this.agentPresentButton.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Button.AbsencePresent"));
			this.agentPresentButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends a selection event to the radio being deselected as well as the one
					// being selected, so each listener derives the state from its own button; both
					// calls then pass the same value to setAbsent.
					setAbsent(!agentPresentButton.getSelection());
					dataChanged();
				}
			});
			this.agentAbsentButton = new Button(group, SWT.RADIO);
			this.agentAbsentButton.setLayoutData("growx");
			this.agentAbsentButton.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Button.AbsenceAbsent"));
			this.agentAbsentButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setAbsent(agentAbsentButton.getSelection());
					dataChanged();
				}
			});
			Label separator1 = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator1.setLayoutData("spanx, growx, gapy 5lp 5lp");

			Label fromDateLabel = new Label(group, SWT.NONE);
			fromDateLabel.setLayoutData("aligny center");
			fromDateLabel.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceFrom"));
			this.fromDateText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
			this.fromDateSelectButton = new Button(group, SWT.FLAT);
			this.fromDateSelectButton.setText("...");
			this.fromDateSelectButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The picker starts from the current value, so 0 preselects its open-date
					// option.
					SelectDateDialogue selDate = new SelectDateDialogue(getShell(), Type.FROM_DATE, fromDate, messages);
					int res = selDate.open();
					if (res == Window.OK) {
						// do not accept same date as current
						if (selDate.getTimestamp() != fromDate) {
							// For example, choosing the open option again while fromDate is
							// already 0 changes nothing, so the dialogue is not marked dirty.
							fromDate = selDate.getTimestamp();
							updateDateTextFields();
							dataChanged();
						}
					}
				}
			});
			Label toDateLabel = new Label(group, SWT.NONE);
			toDateLabel.setLayoutData("aligny center");
			toDateLabel.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceUntil"));
			this.toDateText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
			this.toDateText.setLayoutData("");
			this.toDateSelectButton = new Button(group, SWT.FLAT);
			this.toDateSelectButton.setText("...");
			this.toDateSelectButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same flow as the start date, applied to toDate with the open-end wording.
					SelectDateDialogue selDate = new SelectDateDialogue(getShell(), Type.TO_DATE, toDate, messages);
					int res = selDate.open();
					if (res == Window.OK) {
						// do not accept same date as current
						if (selDate.getTimestamp() != toDate) {
							toDate = selDate.getTimestamp();
							updateDateTextFields();
							dataChanged();
						}
					}
				}
			});
			Label substitutionRuleLabel = new Label(group, SWT.NONE);
			substitutionRuleLabel.setLayoutData("center");
			substitutionRuleLabel.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceSubstRule"));
			this.substitutionRuleText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
			this.substitutionRuleText.setLayoutData("");
			this.substitutionRuleSelect = new Button(group, SWT.FLAT);
			this.substitutionRuleSelect.setLayoutData("");
			this.substitutionRuleSelect.setText("...");
			this.substitutionRuleSelect.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only the first registered provider is used; with none, the RuntimeException
					// propagates out of this listener.
					StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
					if (providers.length == 0) {
						throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
					}

					StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(getShell(), wcs.getOrgModelManager());

					// The current rule text is handed over as the starting value for editing.
					dialogue.open(substitutionRuleText.getText());

					// The text field and the dirty state are updated only when the rule dialogue
					// reports a change.
					if (dialogue.wasStaffAssignmentRuleChanged()) {
						substitutionRuleText.setText(dialogue.getStaffAssignmentRule());
						dataChanged();
					}
				}
			});
			Label separator = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData("spanx, growx, gapy 5lp 5lp");
			this.saveButton = new Button(group, SWT.NONE);
			// The apply and cancel tags let MigLayout place these two buttons according to its
			// button-order rules.
			this.saveButton.setLayoutData("spanx, split 2, right, tag apply");
			this.saveButton.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Button.AbsenceSave"));
			this.saveButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					saveAbsenceInformation();
				}
			});
			// Cancel reloads the stored data of the currently selected agent with promptToSave
			// false, which discards the edits without asking.
			this.cancelButton = new Button(group, SWT.NONE);
			this.cancelButton.setLayoutData("tag cancel");
			this.cancelButton.setText(ChangeAbsenceDialogue.this.messages.getString("Dia.Button.AbsenceCancel"));
			this.cancelButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// simulate a click on the previous agent again
					selectAgent(selectedAgent, false);
				}
			});


			// Content is loaded only after every widget exists, because updateAbsenceList writes
			// to the group, the text fields and the buttons.
			initWidgetWiring();
			initWidgetContent();

			return container;
		}


		/**
		 * Has no body; all listeners are attached inline in createDialogArea.
		 */
		private void initWidgetWiring() {
		}


		private void initWidgetContent() {
			updateAbsenceList();
		}


		/**
		 * Reloads the list from the manager with one getAbsenceInformation call per agent, then
		 * resets the editors to a clean, disabled state and sets the titles; it runs on creation
		 * and after every successful save.
		 */
		private void updateAbsenceList() {
			SessionToken session = Activator.getDefault().getWorklistClientService().getSessionToken();
			Set<QualifiedAgent> possibleAbsentees = ChangeAbsenceDialogue.this.wum.getPossibleAbsentees(session);
			// Cleared before refilling so agents that are no longer returned lose their stale
			// entries.
			this.absenceInfo.clear();
			for (QualifiedAgent absentee : possibleAbsentees) {
				AbsenceInformation ai = ChangeAbsenceDialogue.this.wum.getAbsenceInformation(session, absentee);
				this.absenceInfo.put(absentee, ai);
			}
			// The input is set after the map is filled, because the absence column reads the map
			// while labelling rows.
			this.possibleAbsenteesTableViewer.setInput(possibleAbsentees);
			// Packing after the input is set sizes each column to the loaded text.
			for (TableColumn column : this.possibleAbsenteesTableViewer.getTable().getColumns()) {
				column.pack();
			}

			this.fromDate = 0;
			this.toDate = 0;
			updateDateTextFields();
			this.substitutionRuleText.setText("");

			resetDataChanged();

			// The editors stay disabled until a row selection calls selectAgent.
			this.group.setEnabled(false);

			getShell().setText(ChangeAbsenceDialogue.this.messages.getString("Shell.Title.Absence"));
			setTitle(ChangeAbsenceDialogue.this.messages.getString("Dia.Title.Absence"));
			setMessage(ChangeAbsenceDialogue.this.messages.getString("Dia.Msg.Absence"), IMessageProvider.INFORMATION);
		}


		/**
		 * Loads one agent into the editors; when there are unsaved edits that currently pass
		 * validation and promptToSave is true, it asks whether to save them first.
		 */
		void selectAgent(QualifiedAgent agent, boolean promptToSave) {


			if (this.changed && promptToSave && this.saveButton.getEnabled()) {
				String msg = ChangeAbsenceDialogue.this.messages.getString("Dia.Msg.AbsenceConfirm");
				boolean dropPrevious = MessageDialog.openConfirm(getShell(), ChangeAbsenceDialogue.this.messages.getString("Dia.Title.AbsenceConfirm"), msg);
				if (dropPrevious) {
					// selectedAgent still refers to the previous agent here, so the save goes to
					// that agent; the assignment below must stay after this call.
					saveAbsenceInformation();
				}
			}

			this.selectedAgent = agent;
			// Loading the fields below does not call dataChanged, so the agent opens in a clean
			// state with Save and Cancel disabled.
			resetDataChanged();
			this.group.setEnabled(true);
			// The localized label is followed by " %s (%s):", so user "max" in position "Sales"
			// gives the label plus " max (Sales):".
			this.group.setText(String.format(ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceGeneral") + " %s (%s):", agent.getAgentUserName(), agent.getOrgPositionName()));
			AbsenceInformation ai = this.absenceInfo.get(agent);
			// No stored absence means present, with open dates and an empty rule.
			if (ai == null) {
				setAbsent(false);
				this.fromDate = 0;
				this.toDate = 0;
				updateDateTextFields();
				this.substitutionRuleText.setText("");
			} else {
				setAbsent(true);
				this.fromDate = ai.getFromDate();
				this.toDate = ai.getToDate();
				updateDateTextFields();
				this.substitutionRuleText.setText(ai.getSubstitutionRule());
			}

		}


		/**
		 * Syncs both radio buttons and enables the date and rule pickers only while absent, using
		 * white or the widget background colour to show whether the fields apply; system colours
		 * are owned by the display and are not disposed here.
		 */
		void setAbsent(boolean absent) {

			this.agentPresentButton.setSelection(!absent);
			this.agentAbsentButton.setSelection(absent);

			if (absent) {
				final Color white = getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE);
				this.fromDateText.setBackground(white);
				this.fromDateSelectButton.setEnabled(true);
				this.toDateText.setBackground(white);
				this.toDateSelectButton.setEnabled(true);
				this.substitutionRuleText.setBackground(white);
				this.substitutionRuleSelect.setEnabled(true);
			} else {
				final Color gray = getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
				this.fromDateText.setBackground(gray);
				this.fromDateSelectButton.setEnabled(false);
				this.toDateText.setBackground(gray);
				this.toDateSelectButton.setEnabled(false);
				this.substitutionRuleText.setBackground(gray);
				this.substitutionRuleSelect.setEnabled(false);
			}
		}


		void dataChanged() {
			this.changed = true;
			this.cancelButton.setEnabled(true);
			// Saving needs a non-empty substitution rule in every mode, plus either a start before
			// the end or an open end. An open start with a set end passes, since 0 < end. A
			// set start with an open end passes as well.
			boolean enable = (this.substitutionRuleText.getText().length() > 0) && ((this.fromDate < this.toDate || this.toDate == 0));
			// For example, fromDate 2000 and toDate 1000 give false for 2000 < 1000 and toDate is
			// not 0, so Save stays disabled; Cancel is enabled regardless of validity.
			this.saveButton.setEnabled(enable);
			setMessage(ChangeAbsenceDialogue.this.messages.getString("Dia.Msg.AbsenceModified"), IMessageProvider.INFORMATION);
		}


		/**
		 * Returns to the clean state: both action buttons are disabled and the message line is
		 * cleared.
		 */
		private void resetDataChanged() {
			this.changed = false;
			this.cancelButton.setEnabled(false);
			this.saveButton.setEnabled(false);
			setMessage(null);
		}


		/**
		 * Writes the edited state for selectedAgent, then reloads the list and reselects the
		 * agent; on any exception the error is reported through StatusTools and the editors keep
		 * their values so the user can retry.
		 */
		void saveAbsenceInformation() {
			try {
				SessionToken session = Activator.getDefault().getWorklistClientService().getSessionToken();
				if (this.agentPresentButton.getSelection()) {
					// check if dropping absence or setting present
					if (System.currentTimeMillis() < this.fromDate) {
						// drop absence
						ChangeAbsenceDialogue.this.wum.dropAbsence(session, this.selectedAgent);
					} else {
						// set present
						ChangeAbsenceDialogue.this.wum.setPresent(session, this.selectedAgent);
					}
				} else {
					// set absent
					ChangeAbsenceDialogue.this.wum.setAbsent(session, this.selectedAgent, this.fromDate, this.toDate, this.substitutionRuleText.getText());
				}
				resetDataChanged();
				// Set after resetDataChanged, which would otherwise clear this message.
				setMessage(ChangeAbsenceDialogue.this.messages.getString("Dia.Msg.AbsenceSucc"), IMessageProvider.INFORMATION);
				updateAbsenceList();
				// Reselecting fires the selection listener, which reloads the agent's fresh data
				// through selectAgent; changed is already false, so no prompt appears.
				this.possibleAbsenteesTableViewer.setSelection(new StructuredSelection(this.selectedAgent));
			} catch (Exception ex) {
				String title = ChangeAbsenceDialogue.this.messages.getString("Dia.Err.Title.AbsenceSave");
				String msg = ChangeAbsenceDialogue.this.messages.getString("Dia.Msg.AbsenceUnsucc");
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), title, msg, ex);
			}
		}


		/**
		 * Shows each date in long-date, short-time form, or the open-start and open-end labels
		 * when the value is 0.
		 */
		void updateDateTextFields() {
			String text;

			final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale());
			if (this.fromDate == 0) {
				text = ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceDateNowOn");
			} else {
				text = format.format(new Date(this.fromDate));
			}
			this.fromDateText.setText(text);
			if (this.toDate == 0) {
				text = ChangeAbsenceDialogue.this.messages.getString("Dia.Lbl.AbsenceDateUntil");
			} else {
				text = format.format(new Date(this.toDate));
			}
			this.toDateText.setText(text);
		}


		/**
		 * Only delegates, so closing the dialogue does not save edits that are still pending.
		 */
		@Override
		protected void okPressed() {
			super.okPressed();
		}
	}

	/**
	 * Chooses the title and the open-date label used by SelectDateDialogue.
	 */
	private enum Type {
		FROM_DATE, TO_DATE
	}


	/**
	 * Date picker with an open option and a determined option; the date and calendar widgets
	 * mirror each other, focusing any picker selects the determined option, and OK turns the
	 * chosen state into a timestamp.
	 */
	private static class SelectDateDialogue extends Dialog {

		private Messages messages;

		private Type type;

		/**
		 * Holds the starting value from the caller; okPressed replaces it with the result (0 for
		 * the open option), and callers read it only after Window.OK.
		 */
		private long timestamp;


		Button undeterminedCheckbox;


		Button determinedCheckbox;


		DateTime date;

		/**
		 * Mirrors the date widget; okPressed reads only the date and time widgets.
		 */
		DateTime calendar;

		/**
		 * Creates a new Date & Time Selection
		 *
		 * @param parentShell
		 *            the parent shell
		 * @param type
		 *            the type
		 * @param timestamp
		 *            the current timestamp value or 0
		 */
		public SelectDateDialogue(final Shell parentShell, Type type, long timestamp, Messages messages) {
			super(parentShell);
			this.type = type;
			this.timestamp = timestamp;
			this.messages = messages;
		}


		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);

			String title;
			switch (this.type) {
				case FROM_DATE:
					title = this.messages.getString("Dia.Title.AbsenceDateFrom");
					break;
				case TO_DATE:
					title = this.messages.getString("Dia.Title.AbsenceDateUntil");
					break;
				default:
					throw new AssertionError();
			}
			newShell.setText(title);
		}


		private DateTime time;


		@Override
		protected Control createDialogArea(Composite parent) {
			// The widgets are placed in a new two-column composite added to the parent.
			Composite dialogArea = new Composite(parent, SWT.NONE);
			dialogArea.setLayout(new MigLayout("wrap, insets dialog", "[][]"));

			this.undeterminedCheckbox = new Button(dialogArea, SWT.RADIO);
			this.undeterminedCheckbox.setLayoutData("spanx, growx");
			String text;
			switch (this.type) {
				case FROM_DATE:
					text = this.messages.getString("Dia.Lbl.AbsenceDateNowOn");
					break;
				case TO_DATE:
					text = this.messages.getString("Dia.Lbl.AbsenceDateUntil");
					break;
				default:
					throw new AssertionError();
			}
			this.undeterminedCheckbox.setText(text);
			// .. undefined
			// (until the absenteeism is actively changed by the user or
			// system); omits the following fields

			Label separator = new Label(dialogArea, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData("spanx, growx, gap n n 2lp 2lp");
			this.determinedCheckbox = new Button(dialogArea, SWT.RADIO);
			this.determinedCheckbox.setLayoutData("spanx, growx");
			this.determinedCheckbox.setText(this.messages.getString("Dia.Cb.AbsenceDetermined"));

			this.date = new DateTime(dialogArea, SWT.DATE);
			this.date.setLayoutData("");
			this.date.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Because the date widget lacks the SWT.TIME style, getTimestampFrom takes its
					// date-only path; the resulting millis are then written to the calendar.
					long timestamp = ChangeAbsenceDialogue.getTimestampFrom(SelectDateDialogue.this.date);
					ChangeAbsenceDialogue.setTimestampTo(SelectDateDialogue.this.calendar, timestamp);
				}
			});
			// The focus/selection listeners to the other widgets have the
			// purpose of automatically selecting the second radio button:
			this.date.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					SelectDateDialogue.this.determinedCheckbox.setSelection(true);
					SelectDateDialogue.this.undeterminedCheckbox.setSelection(false);
				}
			});
			this.calendar = new DateTime(dialogArea, SWT.CALENDAR | SWT.BORDER);
			this.calendar.setLayoutData("spany 2");
			this.calendar.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Copies the clicked day into the date widget and selects the determined
					// option, since a calendar click counts as choosing a date.
					long timestamp = ChangeAbsenceDialogue.getTimestampFrom(SelectDateDialogue.this.calendar);
					ChangeAbsenceDialogue.setTimestampTo(SelectDateDialogue.this.date, timestamp);
					SelectDateDialogue.this.determinedCheckbox.setSelection(true);
					SelectDateDialogue.this.undeterminedCheckbox.setSelection(false);
				}
			});
			this.calendar.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					SelectDateDialogue.this.determinedCheckbox.setSelection(true);
					SelectDateDialogue.this.undeterminedCheckbox.setSelection(false);
				}
			});
			this.time = new DateTime(dialogArea, SWT.TIME | SWT.SHORT);
			this.time.setLayoutData("aligny top, growx");
			this.time.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					SelectDateDialogue.this.determinedCheckbox.setSelection(true);
					SelectDateDialogue.this.undeterminedCheckbox.setSelection(false);
				}
			});

			// With 0 the open option is selected and the pickers keep their initial values;
			// otherwise all three widgets show the given timestamp.
			if (this.timestamp == 0) {
				this.undeterminedCheckbox.setSelection(true);
			} else {
				ChangeAbsenceDialogue.setTimestampTo(this.date, this.timestamp);
				ChangeAbsenceDialogue.setTimestampTo(this.calendar, this.timestamp);
				ChangeAbsenceDialogue.setTimestampTo(this.time, this.timestamp);
				this.determinedCheckbox.setSelection(true);
			}

			return super.createDialogArea(parent);
		}


		@Override
		protected void okPressed() {
			// The result is computed before super.okPressed, which closes the dialogue and
			// disposes these widgets.
			if (this.undeterminedCheckbox.getSelection()) {
				this.timestamp = 0;
			} else {
				// Combines the date widget's day with the time widget's hours, minutes and
				// seconds.
				this.timestamp = ChangeAbsenceDialogue.getTimestampFrom(this.date, this.time);
			}
			super.okPressed();
		}


		public long getTimestamp() {
			return this.timestamp;
		}
	}

	/**
	 * Starts from 0, passes the date widget's year, month and day to
	 * CalendarTools.setDateInMillis, then passes that result with the time widget's hours, minutes
	 * and seconds to setTimeInMillis, both in the active agent's locale.
	 */
	static long getTimestampFrom(DateTime date, DateTime time) {
		long ret = 0;
		final Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();

		ret = CalendarTools.setDateInMillis(ret, date.getYear(), date.getMonth(), date.getDay(), locale);
		ret = CalendarTools.setTimeInMillis(ret, time.getHours(), time.getMinutes(), time.getSeconds(), locale);
		return ret;
	}


	/**
	 * Reads either the time or the date fields of one widget, chosen by its SWT.TIME style bit,
	 * starting from 0 each time.
	 */
	static long getTimestampFrom(DateTime dateTime) {
		final Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		long ret;
		if ((dateTime.getStyle() & SWT.TIME) != 0) {
			// this DateTime object has only the time
			ret = CalendarTools.setTimeInMillis(0, dateTime.getHours(), dateTime.getMinutes(), dateTime.getSeconds(), locale);
		} else {
			// this DateTime object has only the date
			ret = CalendarTools.setDateInMillis(0, dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), locale);
		}
		return ret;
	}


	/**
	 * Writes a timestamp into a DateTime widget through a Calendar built for the active agent's
	 * locale in the default time zone; SWT's DateTime and Calendar.MONTH both count months from 0,
	 * so the month passes through unchanged.
	 */
	static void setTimestampTo(DateTime dateTime, long timestamp) {
		final Calendar cal = Calendar.getInstance(Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale());
		cal.setTimeInMillis(timestamp);
		dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dateTime.setHours(cal.get(Calendar.HOUR_OF_DAY));
		dateTime.setMinutes(cal.get(Calendar.MINUTE));
		dateTime.setSeconds(cal.get(Calendar.SECOND));
	}
}
