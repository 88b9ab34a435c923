/*
 * Builds and runs a one-page JFace wizard that either creates a new init tab entry or replaces an
 * existing one. The constructor used sets the mode: entry stays null for creation, otherwise the
 * existing entry supplies the type and starting level. addPages creates the page and its title,
 * and createControl fills in the widgets and keeps the Finish state current through
 * updatePageComplete. performFinish reads the page's public widgets back and registers a fresh
 * entry through the administration service's init tab manager. The chosen template travels as a
 * UUID in txtTemplate's data slot, never through its text.
 */
package de.bellero.adept2.ui.inittab;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.inittab.defaultimplementation.InitTabProcessFilters;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.dialogues.SelectTemplateDialogue;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class InitTabEntryWizard extends Wizard {

	/**
	 * The entry being edited, or null in creation mode; every mode check in the wizard and its
	 * page tests this field.
	 */
	protected final InitTabEntry entry;

	protected final InitType type;

	/**
	 * Value first shown in the level field; in update mode it is the existing entry's level.
	 */
	protected final int initialLevel;

	private InitTabEntryWizardPage page;

	/**
	 * Creation mode: the caller supplies the type and a suggested level, and entry stays null.
	 */
	public InitTabEntryWizard(InitType type, int initialLevel) {
		this.type = type;
		this.initialLevel = initialLevel;
		this.entry = null;
		setWindowTitle("Create a new tab entry");
	}

	/**
	 * Update mode: type and level are copied from the given entry, so entry must not be null here.
	 */
	public InitTabEntryWizard(InitTabEntry entry) {
		this.entry = entry;
		this.initialLevel = entry.getLevel();
		this.type = entry.getInitType();
		setWindowTitle("Update init tab entry");
	}

	@Override
	public void addPages() {
		super.addPages();

		page = new InitTabEntryWizardPage();
		if (entry != null) {
			AdministrationService admService = Activator.getDefault().getAdministrationService();
			TemplateManager templateManager = admService.getProcessManager().getTemplateManager();
			String templateName = null;
			// A lookup that throws IllegalArgumentException is treated as a deleted template, so
			// the page title still appears, with a placeholder name instead of an error.
			try {
				TemplateReference template = templateManager.getTemplateReference(admService.getSessionToken(),
						entry.getTemplateID());
				templateName = template.getName();
			} catch (IllegalArgumentException iae) {
				templateName = "<Template does not exist!!!>";
			}

			page.setTitle(
					String.format("Update %s entry at level %s (%s).", entry.getInitType(), entry.getLevel(), templateName));
		} else {
			page.setTitle("Add a new init tab entry for " + type + ".");
		}

		addPage(page);
	}

	/**
	 * An update is done as remove-then-register: the old entry is removed first, then a new one is
	 * registered. If registering fails, the old entry is registered again so it is not lost, the
	 * error is shown on the page, and false keeps the wizard open. Example: moving an entry from
	 * level 3 to level 5 removes level 3 and registers level 5; if that throws, level 3 is put
	 * back.
	 */
	@Override
	public boolean performFinish() {
		AdministrationService service = Activator.getDefault().getAdministrationService();

		boolean oldEntryRemoved = false;
		if (entry != null) {
			try {
				// btnStop exists only in update mode, which is the only path that reaches this
				// call; its state decides whether an active instance is stopped along with the
				// removal.
				service.getInitTabManager().removeInitTabEntry(service.getSessionToken(), type, entry.getLevel(),
						page.btnStop.getSelection());
				oldEntryRemoved = true;
			} catch (IllegalArgumentException iae) {
				// failing to remove the old entry is ignored
			}
		}

		DataContainer inputData = null;
		// Finish is only enabled once updatePageComplete has parsed this text as an integer, so
		// the parse is expected to succeed here.
		int level = Integer.valueOf(page.txtLevel.getText());
		// Non-null whenever Finish is enabled, because updatePageComplete marks the page
		// incomplete while the data is null.
		UUID templateID = (UUID) page.txtTemplate.getData();
		// btnFork is created only for BOOT entries, so every other init type registers as
		// non-forking.
		boolean forking = page.btnFork != null ? page.btnFork.getSelection() : false;
		String comment = page.txtComment.getText();
		boolean enabled = page.btnEnabled.getSelection();

		InitTabFactory itf = service.getInitTabFactory();
		// The form values build a new entry (first argument 0) even in update mode, instead of
		// changing the old entry.
		InitTabEntry newEntry = itf.createInitTabEntry(0, type, level, templateID, forking, comment, enabled);
		try {
			service.getInitTabManager().registerNewEntry(service.getSessionToken(), newEntry, inputData);
			return true;
		} catch (IllegalArgumentException iae) {
			// The old entry is restored only if its removal succeeded; if restoring it fails too,
			// that failure is dropped silently.
			if (oldEntryRemoved) {
				try {
					// put the removed entry back so that it is kept if the update is abandoned
					service.getInitTabManager().registerNewEntry(service.getSessionToken(), entry, inputData);
				} catch (IllegalArgumentException restoreFailure) {
					// the old entry could not be registered again
				}
			}
			page.setMessage(iae.getMessage(), IMessageProvider.ERROR);
			// Disables Finish until the user edits the level or reselects a template, since both
			// of those actions call updatePageComplete again.
			page.setPageComplete(false);
			return false;
		}
	}

	/**
	 * A non-static inner class, so it reads the wizard's type, entry and initialLevel. Its widgets
	 * are public fields that performFinish reads directly.
	 */
	public class InitTabEntryWizardPage extends WizardPage {

		public Text txtLevel;

		public Text txtComment;

		public Button btnFork;

		public Button btnEnabled;

		/**
		 * Created only in update mode; stays null when a new entry is created.
		 */
		public Button btnStop;

		/**
		 * Its data holds the selected template's UUID, or null while no usable template is chosen.
		 */
		public Label txtTemplate;

		public InitTabEntryWizardPage() {
			super("InitTabEntry");
		}

		@Override
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);

			GridLayout layout = new GridLayout(2, false);
			layout.marginRight = 10;
			layout.horizontalSpacing = 10;
			container.setLayout(layout);
			// Applied only to the comment field.
			GridData leftData = new GridData(SWT.FILL, -1, false, false);

			Label lblType = new Label(container, SWT.NONE);
			lblType.setText("Init Type");

			Label lblTypeLabel = new Label(container, SWT.NONE);
			lblTypeLabel.setText(type.name());

			Label lblLevel = new Label(container, SWT.NONE);
			lblLevel.setText("Init level");

			txtLevel = new Text(container, SWT.BORDER);
			txtLevel.setText("" + initialLevel);
			txtLevel.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					updatePageComplete();
				}
			});

			Label lblTemplate = new Label(container, SWT.NONE);
			lblTemplate.setText("Process Template");

			AdministrationService service = Activator.getDefault().getAdministrationService();

			Composite templateComposite = new Composite(container, SWT.NONE);
			GridLayout templateLayout = new GridLayout(2, false);
			templateComposite.setLayout(templateLayout);
			templateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			txtTemplate = new Label(templateComposite, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			txtTemplate.setLayoutData(gridData);

			Button button = new Button(templateComposite, SWT.PUSH);
			button.setText("Select");
			gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			button.setLayoutData(gridData);

			// The dialog lists templates that pass both init tab filters, with the current
			// template preselected. After OK, the chosen template must also have no input
			// parameters, and the user "system" must be a member of its starter rule. Any failed
			// check shows an error and returns early, which keeps the previous selection and skips
			// updatePageComplete.
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					SessionToken session = service.getSessionToken();
					TemplateManager templateManager = service.getProcessManager().getTemplateManager();

					String diaTitle = "Select the template for the init tab entry.";
					String diaDescription = "Select a template from the list for the init tab entry. "
							+ "The template must not have any parameters, its status needs to allow for "
							+ "top-level execution, and the starter rule must allow for instantiation by the system user.";

					UUID oldTemplateID = (UUID) txtTemplate.getData();

					FilterFactory filterFactory = service.getFilterFactory();
					Filter filter = InitTabProcessFilters.getTemplateFilter(filterFactory);
					Filter statusFilter = InitTabProcessFilters.getTemplateStatusFilter(filterFactory);
					SelectTemplateDialogue dialogue = new SelectTemplateDialogue(session, getShell(),
							Activator.getDefault().getPluginID(), templateManager, diaTitle, diaDescription, oldTemplateID,
							false, filter, statusFilter);

					// On cancel the selection is left as it was, but completeness is still checked
					// below.
					if (dialogue.open() == Window.OK) {
						TemplateReference templateReference = dialogue.getTemplateReference();

						if (templateReference.getInputParameters().size() > 0) {
							MessageDialog.openError(getShell(), "Template not usable for init tab",
									"The selected template has input parameters and therefore can't be used in the init tab.");
							return;
						}

						// the system user must be allowed to start the template
						TemplateStatus status = service.getProcessManager().getTemplateManager().getTemplateStatus(session,
								templateReference.getID());
						String starterRule = status.getStarterRule();
						boolean isMember;
						// Either resolution exception counts as a refusal, so a starter rule that
						// cannot be checked is never accepted.
						try {
							isMember = service.getOrgModelManager().getPolicyResolution().isMember(service.getSessionToken(),
									"system", starterRule);
						} catch (PolicyResolutionException e1) {
							MessageDialog.openError(getShell(), "Template not usable for init tab",
									"The starter rule of the template could not be checked, refusing to use it in the init tab.");
							return;
						} catch (DataSourceException e1) {
							MessageDialog.openError(getShell(), "Template not usable for init tab",
									"The starter rule of the template could not be checked, refusing to use it in the init tab.");
							return;
						}
						if (!isMember) {
							MessageDialog.openError(getShell(), "Template not usable for init tab",
									"The selected template is not instantiable by the system user "
											+ "and therefore can't be used in the init tab.");
							return;
						}

						updateTxtTemplate(templateReference);
					}

					updatePageComplete();
				};

			});

			// The data stays null with this placeholder, so a new entry starts incomplete until a
			// template is selected.
			txtTemplate.setText("<please select a template>");

			if (entry != null) {
				UUID templateID = entry.getTemplateID();
				TemplateReference reference = null;
				// If the stored template no longer exists, reference stays null, and
				// updateTxtTemplate clears the selection so the user has to pick another template
				// before finishing.
				try {
					reference = service.getProcessManager().getTemplateManager()
							.getTemplateReference(service.getSessionToken(), templateID);
				} catch (IllegalArgumentException iae) {
					// the template no longer exists; another one has to be selected
				}

				updateTxtTemplate(reference);
			}

			Label lblComment = new Label(container, SWT.NONE);
			lblComment.setText("Comment");

			txtComment = new Text(container, SWT.BORDER);
			String initialComment = entry != null ? entry.getComment() : "";
			txtComment.setText(initialComment);
			txtComment.setLayoutData(leftData);

			if (type == InitType.BOOT) {
				Label lblForking = new Label(container, SWT.NONE);
				lblForking.setText("Fork");
				btnFork = new Button(container, SWT.CHECK);
				btnFork.setText("Fork the execution, do not wait for completion.");
				// Only relevant for BOOT entries; a new entry starts non-forking.
				boolean forking = entry != null ? entry.isForking() : false;
				btnFork.setSelection(forking);
			}

			Label lblEnabled = new Label(container, SWT.NONE);
			lblEnabled.setText("Enabled");
			btnEnabled = new Button(container, SWT.CHECK);
			btnEnabled.setText("The entry is active and shall be executed.");
			// A new entry starts disabled unless the user ticks the box.
			boolean enabled = entry != null ? entry.isEnabled() : false;
			btnEnabled.setSelection(enabled);

			if (entry != null) {
				Label lblStop = new Label(container, SWT.NONE);
				lblStop.setText("Stop active instance");
				btnStop = new Button(container, SWT.CHECK);
				btnStop.setText("Stop and abort any active instance.");
				// Stopping the active instance is off each time the dialog opens and must be
				// chosen for each update.
				btnStop.setSelection(false);
			}

			// Sets the initial Finish state from the loaded values; for example, an edited entry
			// whose template is gone starts incomplete.
			updatePageComplete();

			setControl(container);
		}

		/**
		 * A null reference clears both the stored UUID and the shown text; otherwise it stores the
		 * UUID and shows the name, process type and version.
		 */
		protected void updateTxtTemplate(TemplateReference reference) {
			if (reference == null) {
				txtTemplate.setData(null);
				txtTemplate.setText("<none selected>");
			} else {
				txtTemplate.setData(reference.getID());
				txtTemplate.setText(String.format("%s (Type: '%s', Version: %s)", reference.getName(),
						reference.getProcessType(), reference.getVersion()));
			}
		}

		/**
		 * Both checks always run, and each one overwrites the message. When the level is "abc" and
		 * no template is chosen, only "Select a process template." is shown, because it is set
		 * last, and Finish stays disabled. Clearing the message first removes errors left over
		 * from earlier checks.
		 */
		protected void updatePageComplete() {
			boolean complete = true;
			setMessage(null);

			try {
				Integer.valueOf(txtLevel.getText());
			} catch (NumberFormatException nfe) {
				String message = "The level must be a number.";
				setMessage(message, IMessageProvider.ERROR);
				complete = false;
			}

			if (txtTemplate.getData() == null) {
				String message = "Select a process template.";
				setMessage(message, IMessageProvider.ERROR);
				complete = false;
			}

			setPageComplete(complete);
		}

	}

}
