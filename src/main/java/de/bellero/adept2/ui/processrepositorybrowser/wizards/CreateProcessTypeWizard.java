package de.bellero.adept2.ui.processrepositorybrowser.wizards;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateEditor;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateInput;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for creating new process types.
 *
 */
public class CreateProcessTypeWizard extends Wizard {

	private final ProcessRepository repository;
	private CreateProcessTypeWizardPage page;
	/**
	 * Set of existing type names from which the user cannot choose.
	 */
	protected final Set<String> typeNames = new HashSet<String>();
	private final ProcessRepositoryBrowserView view;
	private String newTypeName;

	/**
	 * Constructor
	 * 
	 * @param repository
	 *            The process repository instance to interact with
	 * @param view
	 *            The view from which this wizard was opened.
	 */
	public CreateProcessTypeWizard(ProcessRepository repository,
			ProcessRepositoryBrowserView view) {
		this.repository = repository;
		this.view = view;
		// get existing process types and save their names in a set
		final SessionToken sessionToken = Activator.getDefault()
				.getAdministrationService().getSessionToken();
		// The names are read once, when the wizard is constructed. The page's duplicate check only
		// sees this set, so a type created elsewhere while the wizard is open is not detected
		// here.
		final Set<ProcessType> types = repository
				.getAllProcessTypes(sessionToken);
		for (ProcessType type : types) {
			typeNames.add(type.getName());
		}
		setWindowTitle("Create a new Process Type...");
	}

	@Override
	public void addPages() {
		super.addPages();
		// The page is an inner class because its modify listener reads typeNames from this wizard.
		page = new CreateProcessTypeWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		newTypeName = page.txtTypeName.getText();
		// create new process type with root template
		SessionToken session = Activator.getDefault()
				.getAdministrationService().getSessionToken();
		try {
			// InvalidLicenceException from this call goes to the outer catch. No type exists then,
			// so no editor is opened.
			ProcessType type = repository.createProcessType(session, newTypeName);
			// open template proxy editor
			if (view != null) {
				// When opened from a browser view, the root template is shown in that view's proxy
				// editor. Otherwise a repository editor is opened in the active workbench page.
				view.openTemplateProxyEditor(type.getRootTemplate(), false);
				return true ;
			} else {
				// open new editor for the new process type
				final RepositoryTemplateInput input = new RepositoryTemplateInput(
						repository, type.getRootTemplate().getID(), false, null);
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage()
							.openEditor(input, RepositoryTemplateEditor.ID);
					return true;
				} catch (PartInitException e) {
					// cannot open editor
					final String message = 
							"The process type has been created but could not be opened for editing.";
					LoggerTools.getLogger(this).log(Level.INFO, message, e);
					final IStatus status = new Status(IStatus.WARNING, Activator
							.getDefault().getPluginID(), message);
					final ErrorDialog dialogue = new ErrorDialog(getShell(),
							"Failed to open editor", message, status,
							IStatus.WARNING);
					dialogue.open();
				}
				// This returns true even when the editor could not be opened. The type already
				// exists, so the wizard must close; only a warning dialog is shown.
				return true;
			}
		} catch (InvalidLicenceException ile) {
			final String message = 
					"The process type cannot be created due to licence restrictions.";
			LoggerTools.getLogger(this).log(Level.INFO, message, ile);
			final IStatus status = new Status(IStatus.WARNING, Activator
					.getDefault().getPluginID(), message);
			final ErrorDialog dialogue = new ErrorDialog(getShell(),
					"Failed to create process type", message, status,
					IStatus.WARNING);
			dialogue.open();
			// Returning false keeps the wizard open, so the user can cancel or try again.
			return false;
		}
	}

	/**
	 * Get the name of the newly created process type, or null, if wizard was no
	 * finished orderly.
	 * 
	 * @return name of the newly created process type, null if wizard was
	 *         canceled.
	 */
	public String getNewProcessTypeName() {
		return newTypeName;
	}

	/**
	 * Wizard Page to enter the name of the new process type.
	 */
	protected class CreateProcessTypeWizardPage extends WizardPage {

		/** Hold a reference to the text control in memory  */
		protected Text txtTypeName;

		protected CreateProcessTypeWizardPage() {
			super("Create Process Type");
			setTitle("Create a new Process Type...");
			setDescription("Enter a process type name which does not exist.");
			// Finish stays disabled until the modify listener below accepts a name. Nothing else
			// enables it.
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			parent.setLayout(new FillLayout());
			final Composite container = new Composite(parent, SWT.NONE);
			// Two columns: the label keeps its size and the text field stretches horizontally.
			container.setLayout(new GridLayout(2, false));
			// add one description label and one text field
			Label lblDescription = new Label(container, SWT.NONE);
			lblDescription.setText("Enter the name of the new type:");
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
					false);
			lblDescription.setLayoutData(gridData);
			txtTypeName = new Text(container, SWT.BORDER);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			txtTypeName.setLayoutData(gridData);
			txtTypeName.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					/*
					 * check the entered name against a list of existing type
					 * names and check if it is empty
					 */
					final String newTypeName = txtTypeName.getText();
					boolean canFinish = false;
					// Only the exact empty string is rejected, with no trimming. A whitespace-only
					// name passes, and the duplicate check is an exact, case-sensitive set lookup.
					if (newTypeName.equals("")) {
						setMessage("The type name must not be empty.",
								WizardPage.ERROR);
						canFinish = false;
					} else if (typeNames.contains(newTypeName)) {
						setMessage(
								"A type with the given name exists already.",
								WizardPage.ERROR);
						canFinish = false;
					} else {
						setMessage(null);
						canFinish = true;
					}
					setPageComplete(canFinish);
				}
			});
			setControl(container);
		}
	}
}
