/*
 * Lets the user pick either a read-only revision or a writeable branch of the activity repository,
 * and passes that choice to the repository browser. run opens a modal wizard with a single page.
 * When the page's controls are built, it asks the repository, through the plugin's
 * ActivityManagerService, for the latest revision and all branches, and it validates the revision
 * the user types. On Finish, the wizard copies the page's answers into its own fields. run then
 * reads those fields and sets either the working revision with its "latest" flag, or the working
 * branch, on the controller.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.Images;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetWorkingRevisionBranchAction extends Action {

	/**
	 * Receives the chosen revision or branch when the dialog is closed with Finish.
	 */
	final RepositoryBrowser controller;

	public SetWorkingRevisionBranchAction(RepositoryBrowser controller) {
		super("Select Revision/Branch", Images.getDescriptor("/images/repository.gif"));
		this.controller = controller;
	}

	@Override
	public void run() {
		// A new wizard is built on each run, so the page always reloads the latest revision and
		// the branch list from the repository.
		RevisionBranchWizard wizard = new RevisionBranchWizard();
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
		dialog.create();
		// Blocking makes open() return only after the dialog closes, so the result code and the
		// wizard fields can be read right after it.
		dialog.setBlockOnOpen(true);
		if (dialog.open() == Window.OK) {
			// A non-null revision means the revision radio button was selected; otherwise the
			// branch picked in the combo is applied.
			if (wizard.getRevision() != null) {
				controller.setWorkingRevision(wizard.getRevision());
				controller.setLatestRevisionSelected(wizard.latestRevisionSelected());
			} else {
				controller.setWorkingBranch(wizard.getBranch());
			}
		}
	}

	/**
	 * Wizard page for setting the working branch/working revision that should be shown.
	 */
	private class RevisionBranchPage extends WizardPage implements SelectionListener, ModifyListener {

		private Button radioSelectRevision;
		private Button radioSelectBranch;
		private Combo comboBranch;
		private Text textRevision;
		private Button checkRevisionLatest;

		/**
		 * Kept index-aligned with the combo items, so a combo selection index maps straight to its
		 * Branch.
		 */
		private java.util.List<Branch> branchValues;
		/**
		 * True once at least one branch was loaded; it gates the branch radio button, the comment
		 * label and the initial branch mode in showData.
		 */
		private boolean branchAvailable;
		/**
		 * Latest revision read when the page was built; it is the upper bound for typed revisions
		 * and the value returned while "latest" is ticked.
		 */
		private long maxRevision;
		private Label lblBranchComment;

		/**
		 * @wbp.parser.constructor
		 */
		protected RevisionBranchPage(String pageName) {
			super(pageName);
			setTitle("Select revision/branch");
			setDescription("Specify the revision/branch to work on");
		}

		@Override
		public void createControl(Composite parent) {
			Composite client = new Composite(parent, SWT.NONE);
			GridLayout clientLayout = new GridLayout();
			// Three columns: "Revision:" label, "latest" checkbox and text field in one row;
			// "Branch:" label and a combo spanning two columns in the next.
			clientLayout.numColumns = 3;
			client.setLayout(clientLayout);

			ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
			ActivityRepository repository = amService.getActivityRepository();
			SessionToken session = amService.getSessionToken();

			// Queried only once, so a revision committed while the dialog is open is not accepted
			// as valid.
			maxRevision = repository.getRevisionManager().getLatestRevision(session).getRevision();

			radioSelectRevision = new Button(client, SWT.RADIO);
			radioSelectRevision.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
			radioSelectRevision.addSelectionListener(this);
			radioSelectRevision.setText("Select revision (read only mode)");

			Label lblRevision = new Label(client, SWT.NONE);
			lblRevision.setText("Revision:");

			checkRevisionLatest = new Button(client, SWT.CHECK);
			checkRevisionLatest.setText("latest");
			checkRevisionLatest.addSelectionListener(this);

			textRevision = new Text(client, SWT.BORDER);
			textRevision.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			// The text is filled before the modify listener is attached, so this initial value
			// does not run validation.
			textRevision.setText(Long.toString(maxRevision));
			textRevision.addModifyListener(this);

			radioSelectBranch = new Button(client, SWT.RADIO);
			radioSelectBranch.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
			radioSelectBranch.addSelectionListener(this);
			radioSelectBranch.setText("Select branch (writeable)");

			Label lblBranch = new Label(client, SWT.NONE);
			lblBranch.setText("Branch:");

			comboBranch = new Combo(client, SWT.DROP_DOWN | SWT.READ_ONLY);
			comboBranch.select(0);
			comboBranch.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

			branchAvailable = false;
			branchValues = new ArrayList<Branch>();

			// Each branch becomes one combo line and one list entry in the same order, e.g.
			// "Branch 3 (Base Revision 17), <user>, <date>".
			for (Branch branch : repository.getRevisionManager().getAllBranches(session)) {
				branchAvailable = true;
				String s = String.format("Branch %s (Base Revision %s), %s, %s",
						branch.getBranch(),
						branch.getBaseRevision().getRevision(),
						branch.getCreationAgent().getAgentUserName(),
						getDateString(branch.getCreationTime()));
				comboBranch.add(s);
				branchValues.add(branch);
			}
			// Selects the first entry so that, when branches exist, the selection index is 0
			// rather than -1 before refreshBranchComment reads it.
			comboBranch.select(0);

			// Without branches, the comment label is never created and the combo gets no listener,
			// so refreshBranchComment is never reached.
			if (!branchAvailable) {
				radioSelectBranch.setEnabled(false);
			} else {
				// Empty filler in the first column pushes the comment label under the combo.
				new Label(client, SWT.NONE);

				lblBranchComment = new Label(client, SWT.WRAP);
				lblBranchComment.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

				refreshBranchComment();

				comboBranch.addSelectionListener(this);
			}

			// Defaults are revision mode with "latest" ticked; showData may then override them
			// from the controller's current state.
			radioSelectRevision.setSelection(true);
			checkRevisionLatest.setSelection(true);
			textRevision.setEnabled(false);
			comboBranch.setEnabled(false);

			setControl(client);

			showData();
		}

		/**
		 * Restores the controller's current choice. A working revision selects revision mode, and
		 * "latest" is ticked only when that revision equals the repository's current latest.
		 * Otherwise, if branches exist, it selects branch mode and the matching combo entry. If
		 * neither holds, the defaults from createControl stay.
		 */
		private void showData() {
			// determine the initial values
			if (controller.getWorkingRevision() != null) {
				radioSelectRevision.setSelection(true);
				checkRevisionLatest.setEnabled(true);
				radioSelectBranch.setSelection(false);
				comboBranch.setEnabled(false);

				// Unlike the initial fill, this setText fires modifyText and validates the
				// restored revision against maxRevision.
				textRevision.setText(Long.toString(controller.getWorkingRevision()));
				ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
				RevisionManager revMan = amService.getActivityRepository().getRevisionManager();
				SessionToken session = amService.getSessionToken();

				if (revMan.getLatestRevision(session).getRevision() == controller.getWorkingRevision()) {
					checkRevisionLatest.setSelection(true);
					textRevision.setEnabled(false);
				} else {
					checkRevisionLatest.setSelection(false);
					textRevision.setEnabled(true);
				}
			} else if (branchAvailable) {
				radioSelectRevision.setSelection(false);
				checkRevisionLatest.setEnabled(false);
				textRevision.setEnabled(false);
				radioSelectBranch.setSelection(true);
				comboBranch.setEnabled(true);

				// Linear search for the working branch; if nothing matches, the combo keeps index
				// 0.
				for (int i = 0; i < branchValues.size(); i++) {
					if (branchValues.get(i).getBranch() == controller.getWorkingBranch()) {
						comboBranch.select(i);
						break;
					}
				}
			}
		}

		/**
		 * Formats a creation time as medium date and short time in the active agent's locale; zero
		 * or negative times show "Not set".
		 */
		private String getDateString(long date) {
			ActivityManagerService amService = Activator.getDefault().getActivityManagerService();

			DateFormat formatter = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT, amService.getActiveAgent().getLocale());
			return (date <= 0) ? "Not set" : formatter.format(new Date(date));
		}

		// SelectionListener
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Default selection, such as Enter on the combo, is handled like a normal selection.
			widgetSelected(e);
		}

		// SelectionListener
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.widget == radioSelectBranch) {
				textRevision.setEnabled(false);
				checkRevisionLatest.setEnabled(false);
				comboBranch.setEnabled(true);
			}
			if (e.widget == radioSelectRevision) {
				// The revision text is editable only while "latest" is unticked, since a ticked
				// box means maxRevision is used.
				textRevision.setEnabled(!checkRevisionLatest.getSelection());
				checkRevisionLatest.setEnabled(true);
				comboBranch.setEnabled(false);
			}
			if (e.widget == checkRevisionLatest) {
				textRevision.setEnabled(!checkRevisionLatest.getSelection());
			}
			if (e.widget == comboBranch) {
				refreshBranchComment();
			}
		}

		private void refreshBranchComment() {
			// Reads the comment of the branch at the combo's current index from the parallel
			// branchValues list.
			String comment = branchValues.get(comboBranch.getSelectionIndex()).getComment();
			lblBranchComment.setText(comment);
		}

		// ModifyListener
		@Override
		public void modifyText(ModifyEvent e) {
			// Validates the typed revision and drives the Finish button through the error message.
			// With maxRevision 42, "17" clears the error, "50" or "-1" gives the range message,
			// and "abc" gives the number message.
			if (e.widget == textRevision) {
				try {
					long revision = Long.parseLong(textRevision.getText());
					if (revision <= maxRevision && revision >= 0) {
						setErrorMessage(null);
					} else {
						String s = String.format("The specified revision does not exist! Maximum revision is %s.", maxRevision);
						setErrorMessage(s);
					}
				} catch (NumberFormatException e1) {
					setErrorMessage("Revision needs to be a number");
				}
			}
		}

		/**
		 * 
		 * @see WizardPage#canFlipToNextPage()
		 */
		@Override
		public boolean canFlipToNextPage() {
			// A pending error message disables Finish, because the wizard's canFinish delegates
			// here.
			if (getErrorMessage() == null) {
				return true;
			}
			return false;
		}

		/**
		 * 
		 * @see WizardPage#setErrorMessage(String)
		 */
		@Override
		public void setErrorMessage(String newMessage) {
			super.setErrorMessage(newMessage);
			// The container is asked to re-check its buttons on every error change, so Finish is
			// enabled or disabled as soon as the text is validated.
			getContainer().updateButtons();
		}

		/**
		 * Returns null in branch mode. With "latest" ticked it returns maxRevision; otherwise it
		 * parses the text, which Finish only allows while modifyText has reported no error.
		 */
		public Long getRevision() {
			if (radioSelectRevision.getSelection()) {
				if (checkRevisionLatest.getSelection()) {
					return maxRevision;
				} else {
					return Long.parseLong(textRevision.getText());
				}
			} else {
				return null;
			}
		}

		public boolean latestRevisionSelected() {
			// Reads the checkbox whatever the mode; run uses it only when a revision was returned.
			return checkRevisionLatest.getSelection();
		}

		public Long getBranch() {
			if (radioSelectBranch.getSelection()) {
				// Maps the combo index to the branch through branchValues.
				return branchValues.get(comboBranch.getSelectionIndex()).getBranch();
			} else {
				return null;
			}
		}

	}

	/**
	 * Wizard dialog to set the revision / branch to be shown.
	 */
	private class RevisionBranchWizard extends Wizard {
		/**
		 * Created in addPages and read in performFinish.
		 */
		private RevisionBranchPage page;

		/**
		 * Copies of the page's answers, taken in performFinish so run can read them after the
		 * dialog and its page controls are gone.
		 */
		private Long revision;
		private boolean latestRevisionSelected;
		private Long branch;

		/**
		 * 
		 * @see Wizard#performFinish()
		 */
		@Override
		public boolean performFinish() {
			// Reads the page while its widgets still exist; returning true lets the dialog close
			// with OK.
			revision = page.getRevision();
			latestRevisionSelected = page.latestRevisionSelected();
			branch = page.getBranch();
			return true;
		}

		/**
		 * 
		 * @see Wizard#addPages()
		 */
		@Override
		public void addPages() {
			page = new RevisionBranchPage("RevisionBranch");
			addPage(page);
		}

		/**
		 * 
		 * @see Wizard#createPageControls(Composite)
		 */
		@Override
		public void createPageControls(Composite pageContainer) {
			super.createPageControls(pageContainer);
			// Sets the dialog title once the page controls are built.
			setWindowTitle("Activity Repository");
		}

		/**
		 * 
		 * @see Wizard#performCancel()
		 */
		@Override
		public boolean performCancel() {
			return true;
		}

		/**
		 * 
		 * @see Wizard#canFinish()
		 */
		@Override
		public boolean canFinish() {
			// Finish is allowed exactly when the single page has no error message.
			return page.canFlipToNextPage();
		}

		public Long getRevision() {
			return revision;
		}

		public boolean latestRevisionSelected() {
			return latestRevisionSelected;
		}

		public Long getBranch() {
			return branch;
		}

	}
}
