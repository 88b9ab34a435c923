/*
 * Builds a one-page JFace wizard that releases the template behind a proxy. It then writes the new
 * template's status, can deploy it to the process manager, and can mark its parent template
 * outdated or uninstantiable. performFinish reads the widgets that createControl builds on the
 * page, so addPages must run and the page controls must exist before finishing. Every status
 * change gets and locks the status, edits it, saves it, then unlocks in a finally block. An
 * InvalidTemplateStateException or LockException during release or status writing makes finish
 * return false; the same failures during deployment or the parent update are reported, and finish
 * still returns true.
 */
package de.bellero.adept2.ui.processrepositorybrowser.wizards;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Wizard used to release a template from the given proxy.
 * 
 */
public class ReleaseTemplateWizard extends Wizard {

	/** The proxy that is to be released. */
	protected final TemplateProxy proxy;
	/**
	 * Template manager source for release, status, locking and deployment; the page also reads the
	 * parent's status through it while building its controls.
	 */
	final ProcessRepository       repository;

	/**
	 * Created in addPages; performFinish reads its widgets directly, so it must be non-null before
	 * finishing.
	 */
	private ReleaseTemplateWizardPage page;

	/**
	 * Only its URIs are used, as the single deployment target.
	 */
	private final ProcessManager      processManager;

	/**
	 * The proxy's name is read at once for the title, so the proxy must be non-null.
	 */
	public ReleaseTemplateWizard(ProcessRepository repository, ProcessManager processManager, TemplateProxy proxy) {
		this.repository = repository;
		this.processManager = processManager;
		this.proxy = proxy;
		setWindowTitle("Release template " + proxy.getName());
	}

	@Override
	public void addPages() {
		super.addPages();
		// Only page of the wizard; the field keeps it so performFinish can reach its controls.
		page = new ReleaseTemplateWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final UUID id = proxy.getID();
		try {
			// One token is held for get-and-lock, set and unlock, so the unlock runs with the same
			// session that took the lock.
			SessionToken session = getToken();
			repository.getTemplateManager().release(getToken(), id);

			// set status
			TemplateStatus status = repository.getTemplateManager().getAndLockTemplateStatus(session, id);
			// The finally below releases the lock even when a setter or the save throws.
			try {
				boolean useAsTopLevel = page.btnTopLevel.getSelection();
				status.setTopLevelUsage(useAsTopLevel);
				// The combo items come from TemplateUsage.values() in the same order and index 0
				// is always preselected, so the selection index maps back to its constant.
				TemplateUsage usage = TemplateUsage.values()[page.cmbSubProcessUsage.getSelectionIndex()];
				status.setSubprocessUsage(usage);
				status.setStarterRule(page.txtStarterRule.getText());
				boolean instantiable = page.btnInstantiable.getSelection();
				String topLovelComment = page.txtTopLevelComment.getText();
				// The boolean argument picks the scope: false for top-level, true for sub-process.
				// A scope that is not in use is left unchanged; for example, with top-level
				// unticked and NO_SUBPROCESS chosen, neither call runs and only derivability is
				// set.
				if (useAsTopLevel)
					status.setInstantiable(instantiable, false, topLovelComment);
				if (usage != TemplateUsage.NO_SUBPROCESS) {
					status.setInstantiable(instantiable, true, topLovelComment);
				}

				// Always set, whatever the page says.
				status.setDerivable(true, "Initial derivable state");
				repository.getTemplateManager().setTemplateStatus(session, status);
			} finally {
				repository.getTemplateManager().unlockTemplateStatus(session, id);
			}
		} catch (InvalidTemplateStateException e) {
			String message = "InvalidTemplateStateException while uploading template status!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			return false;
		} catch (LockException e) {
			String message = "LockException while uploading template status!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			return false;
		}

		// deploy for execution
		if (page.btnDeploy.getSelection()) {
			try {
				// Holds one entry, the whole URI array of this wizard's process manager.
				Set<URI[]> processManagerURIs = new HashSet<URI[]>(1);
				processManagerURIs.add(processManager.getURIs());
				// Same check as the enclosing if, so it always holds here.
				if (page.btnDeploy.getSelection())
					repository.getTemplateManager().deployProcessTemplate(getToken(), id, processManagerURIs,
							page.btnDeployReferenced.getSelection(), new Locale[0]);
			} catch (InvalidTemplateStateException e) {
				String message = "InvalidTemplateStateException while deploying the template, releasing the template may have failed!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			} catch (LockException e) {
				String message = "LockException while deploying the template, you will need to deploy it later!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			}
		}

		// set parent state
		if (page.chkOutdateParent.getSelection() && proxy.getParentTemplateID() != null) {
			UUID parentID = proxy.getParentTemplateID();
			try {
				SessionToken session = getToken();
				TemplateStatus status = repository.getTemplateManager().getAndLockTemplateStatus(session, parentID);
				try {
					String comment = page.txtParentComment.getText();
					// The checkbox is inverted: ticked means instantiable false. Both the
					// top-level (false) and sub-process (true) scopes are written with the same
					// comment.
					status.setInstantiable(!page.btnUninst.getSelection(), false, comment);
					status.setInstantiable(!page.btnUninst.getSelection(), true, comment);
					// Outdated is written for both scopes from the single checkbox.
					status.setOutdated(page.btnOutdate.getSelection(), true, comment);
					status.setOutdated(page.btnOutdate.getSelection(), false, comment);
					repository.getTemplateManager().setTemplateStatus(session, status);
				} finally {
					repository.getTemplateManager().unlockTemplateStatus(session, parentID);
				}
			} catch (IllegalArgumentException ex) {
				String message = "The parent template '%s' no longer exists in the process manager. No need to update its status.";
				message = String.format(message, parentID);
				IStatus status = new Status(IStatus.INFO, Activator.getDefault().getPluginID(), message, ex);
				StatusManager.getManager().handle(status, StatusManager.LOG);
			} catch (InvalidTemplateStateException e) {
				String message = "InvalidTemplateStateException while uploading template status of parent!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			} catch (LockException e) {
				String message = "LockException while uploading template status of parent!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			}
		}
		// Reached after release and status succeeded, even if deployment or the parent update
		// failed.
		return true;
	}

	/**
	 * A fresh lookup through the administration service on every call.
	 */
	SessionToken getToken() {
		return Activator.getDefault().getAdministrationService().getSessionToken();
	}

	/**
	 * The wizard page.
	 * 
	 */
	protected class ReleaseTemplateWizardPage extends WizardPage implements SelectionListener {

		/**
		 * Read by performFinish of the outer wizard, which is why they are not private.
		 */
		protected Button btnTopLevel;
		protected Combo  cmbSubProcessUsage;
		protected Button btnInstantiable;
		protected Button btnDeploy;
		protected Button btnDeployReferenced;
		protected Button chkOutdateParent;
		protected Group  grpOutDated;
		protected Button btnOutdate;
		protected Button btnUninst;
		protected Text   txtParentComment;
		protected Text   txtTopLevelComment;
		protected Text   txtStarterRule;

		/**
		 * Page name and title both use the outer wizard's proxy, so the page is created only
		 * inside addPages after construction.
		 */
		protected ReleaseTemplateWizardPage() {
			super("Release template " + proxy.getName(), "Release template " + proxy.getName(), null);
			setDescription("Specify release settings");
		}

		@Override
		public void createControl(Composite parent) {
			// Applied to the parent composite handed in by the wizard dialog, so the single
			// container fills it.
			parent.setLayout(new FillLayout());
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout(1, false));

			Label lblDescription = new Label(container, SWT.NONE);
			lblDescription.setText(String.format("You are going to release the template '%s'", proxy.getName()));
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			lblDescription.setLayoutData(gridData);

			this.btnTopLevel = new Button(container, SWT.CHECK);
			// Defaults to top-level usage.
			this.btnTopLevel.setSelection(true);
			this.btnTopLevel.setText("Make the template usable as top-level process.");

			Label lbl = new Label(container, SWT.NONE);
			lbl.setText("Comment:");

			this.txtTopLevelComment = new Text(container, SWT.BORDER);
			this.txtTopLevelComment.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

			Composite cmpSubProc = new Composite(container, SWT.NONE);
			cmpSubProc.setLayout(new GridLayout(2, false));
			Label lblSubProc = new Label(cmpSubProc, SWT.NONE);
			lblSubProc.setText("Select the usage as sub-process: ");
			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			lblSubProc.setLayoutData(gridData);
			this.cmbSubProcessUsage = new Combo(cmpSubProc, SWT.READ_ONLY);

			// Items use each constant's toString in declaration order, which performFinish and the
			// parent lookup below depend on.
			String[] usage = new String[TemplateUsage.values().length];
			for (int i = 0; i < usage.length; i++) {
				usage[i] = TemplateUsage.values()[i].toString();
			}
			cmbSubProcessUsage.setItems(usage);
			// Default for templates without a parent; a parent's usage replaces it below.
			cmbSubProcessUsage.select(0);

			this.btnInstantiable = new Button(container, SWT.CHECK);
			this.btnInstantiable.setText("Make the template instantiable in above scopes");
			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			this.btnInstantiable.setLayoutData(gridData);
			this.btnInstantiable.setSelection(true);

			Composite starterRuleContainer = new Composite(container, SWT.NONE);
			starterRuleContainer.setLayout(new GridLayout(3, false));
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			starterRuleContainer.setLayoutData(gridData);

			{
				Label lblStarterRule = new Label(starterRuleContainer, SWT.NONE);
				gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
				lblStarterRule.setLayoutData(gridData);
				lblStarterRule.setText("Starter Rule");
			}

			txtStarterRule = new Text(starterRuleContainer, SWT.BORDER);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			txtStarterRule.setLayoutData(gridData);
			// Default rule; a parent's rule replaces it below.
			txtStarterRule.setText("Agent(username='supervisor')");

			// a derived template takes over the starter rule and sub-process usage of its parent
			boolean hasParent = proxy.getParentTemplateID() != null;
			// The parent's status is only read here, without locking, so nothing needs unlocking.
			if (hasParent) {
				UUID parentID = proxy.getParentTemplateID();
				TemplateStatus parentStatus = repository.getTemplateManager().getTemplateStatus(getToken(), parentID);
				txtStarterRule.setText(parentStatus.getStarterRule());
				// The ordinal equals the combo index because the items were filled in enum order.
				cmbSubProcessUsage.select(parentStatus.getUsageAsSubprocess().ordinal());
			}

			final Button btnStarterRule = new Button(starterRuleContainer, SWT.PUSH);
			gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			btnStarterRule.setLayoutData(gridData);
			btnStarterRule.setText("...");

			// With no providers the button is disabled, so the listener's access to providers[0]
			// only runs when at least one exists; the first registered provider is always used.
			final StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
			if (providers.length == 0)
				btnStarterRule.setEnabled(false);

			btnStarterRule.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					OrgModelManager orgModelManager = Activator.getDefault().getAdministrationService().getOrgModelManager();
					StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(btnStarterRule.getShell(), orgModelManager);
					// The text is replaced only when open returns true; otherwise the current rule
					// stays.
					if (dialogue.open(txtStarterRule.getText()))
						txtStarterRule.setText(dialogue.getStaffAssignmentRule());
				}
			});

			this.btnDeploy = new Button(container, SWT.CHECK);
			this.btnDeploy.setText("Deploy the template for execution");
			this.btnDeploy.setSelection(true);
			// This page's widgetSelected toggles the referenced-deploy checkbox with this one.
			this.btnDeploy.addSelectionListener(this);

			this.btnDeployReferenced = new Button(container, SWT.CHECK);
			this.btnDeployReferenced.setText("Also deploy referenced templates for execution");
			this.btnDeployReferenced.setSelection(true);

			// Parent options default to ticked and enabled exactly when a parent exists, and stay
			// unticked and disabled otherwise.
			this.chkOutdateParent = new Button(container, SWT.CHECK);
			this.chkOutdateParent.setSelection(hasParent);
			this.chkOutdateParent.setEnabled(hasParent);
			this.chkOutdateParent.addSelectionListener(this);
			this.chkOutdateParent.setText("Do you also want to outdate the parent template?");

			this.grpOutDated = new Group(container, SWT.CHECK);
			this.grpOutDated.setLayout(new GridLayout(1, false));
			this.grpOutDated.setText("Options for the parent template.");
			this.grpOutDated.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
			// Disabled for parentless templates, matching the checkbox above.
			this.grpOutDated.setEnabled(hasParent);

			this.btnOutdate = new Button(this.grpOutDated, SWT.CHECK);
			this.btnOutdate.setText("Outdate template for top level and subprocess scope.");
			this.btnOutdate.setSelection(hasParent);
			this.btnOutdate.setEnabled(hasParent);

			this.btnUninst = new Button(this.grpOutDated, SWT.CHECK);
			this.btnUninst.setText("Set template to uninstantiable for top level and subprocess scope.");
			this.btnUninst.setSelection(hasParent);
			this.btnUninst.setEnabled(hasParent);

			lbl = new Label(grpOutDated, SWT.NONE);
			lbl.setText("Comment:");

			this.txtParentComment = new Text(grpOutDated, SWT.BORDER);
			this.txtParentComment.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			// The container, not the parent, is registered as the page's control.
			setControl(container);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Changes only enablement, not selection; performFinish checks this checkbox itself
			// before using the group's values.
			if (e.widget == this.chkOutdateParent) {
				final boolean enabled = this.chkOutdateParent.getSelection();
				this.grpOutDated.setEnabled(enabled);
				this.btnOutdate.setEnabled(enabled);
				this.btnUninst.setEnabled(enabled);
			} else if (e.widget == this.btnDeploy) {
				// performFinish reads the referenced-deploy option only while deploy is ticked, so
				// disabling it here matches that.
				final boolean enabled = this.btnDeploy.getSelection();
				this.btnDeployReferenced.setEnabled(enabled);
			}
		}
	}
}
