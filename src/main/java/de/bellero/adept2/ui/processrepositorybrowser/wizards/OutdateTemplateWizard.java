/*
 * Lets the user change a template's outdated and instantiable flags for two scopes, top-level
 * process use and subprocess use, together with a comment. The page's check boxes start from the
 * proxy's current flags and show a warning while a scope's two boxes disagree. On finish the
 * wizard locks the template status in the repository, writes all four flags with the comment,
 * saves the status and then releases the lock. performFinish reads the page's controls, so
 * addPages and createControl must have run first.
 */
package de.bellero.adept2.ui.processrepositorybrowser.wizards;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OutdateTemplateWizard extends Wizard {

	protected final TemplateProxy proxy;
	private final ProcessRepository repository;
	private OutdateTemplateWizardPage page;

	/**
	 * Constructor
	 * 
	 * @param proxy
	 *            Template Proxy for which the outdated / instantiable
	 *            properties should be adjusted.
	 */
	public OutdateTemplateWizard(ProcessRepository repository,
			TemplateProxy proxy) {
		this.repository = repository;
		this.proxy = proxy;
		setWindowTitle("Outdate template " + proxy.getName());
	}

	@Override
	public void addPages() {
		super.addPages();
		// Kept in a field because performFinish reads the page's buttons and comment text
		// directly.
		page = new OutdateTemplateWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		SessionToken session = getToken();
		// Stays false unless setTemplateStatus returns, so a lock failure makes performFinish
		// return false.
		boolean ret = false ;
		try {
			try {
				// The status is locked before it is changed; the finally block releases that lock
				// whether saving succeeds or throws.
				TemplateStatus status = repository.getTemplateManager()
						.getAndLockTemplateStatus(session, proxy.getID());
				String comment = page.txtComment.getText();
				// A second argument of true selects the subprocess scope, matching
				// proxy.isOutdated(true) used to preset btnOutdateSub; false selects the top
				// level.
				status.setOutdated(page.btnOutdateSub.getSelection(),
						true, comment);
				status.setOutdated(page.btnOutdateTop.getSelection(), false,
						comment);
				// The page's boxes mean uninstantiable, so they are negated here; e.g. a ticked
				// btnUninstTop writes instantiable=false for the top level.
				status.setInstantiable(!page.btnUninstSub.getSelection(),
						true, comment);
				status.setInstantiable(!page.btnUninstTop.getSelection(),
						false, comment);
				repository.getTemplateManager().setTemplateStatus(session,
						status);
				ret = true ;
			} catch (InvalidTemplateStateException e) {
				// The rejected status is rethrown unchecked after the finally unlock runs, so the
				// LockException handler below does not report it.
				throw new RuntimeException(
						"New template status rejected. Are there templates referencing this one?",
						e);
			} finally {
				repository.getTemplateManager().unlockTemplateStatus(session,
						proxy.getID());
			}
		} catch (LockException e) {
			final String message = "LockException while saving template status!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(),
					message, e);
		}
		return ret;
	}

	private SessionToken getToken() {
		return Activator.getDefault().getAdministrationService()
				.getSessionToken();
	}

	protected class OutdateTemplateWizardPage extends WizardPage implements
			SelectionListener {

		protected Button btnOutdateSub;
		protected Button btnUninstSub;
		protected Button btnUninstTop;
		protected Button btnOutdateTop;
		Text txtComment;

		protected OutdateTemplateWizardPage() {
			super("Outdate Template");
			setTitle("Change the outdated / instantiable settings");
			setDescription("Change the outdated and instantiable settings of template "
					+ proxy.getName());
		}

		@Override
		public void createControl(Composite parent) {
			parent.setLayout(new FillLayout());
			Composite container = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);
			Label lblToplevel = new Label(container, SWT.NONE);
			lblToplevel.setText("Top level process usage");
			btnOutdateTop = new Button(container, SWT.CHECK);
			btnOutdateTop.setText("Outdate template for top level scope.");
			// Each box is preset from the proxy's current flags, with the uninstantiable ones
			// negated, so finishing without changes writes back the same values.
			btnOutdateTop.setSelection(proxy.isOutdated(false));
			btnOutdateTop.addSelectionListener(this);
			btnUninstTop = new Button(container, SWT.CHECK);
			btnUninstTop
					.setText("Set template to uninstantiable for top level scope.");
			btnUninstTop.setSelection(!proxy.isInstantiable(false));
			btnUninstTop.addSelectionListener(this);
			Label lblSublevel = new Label(container, SWT.NONE);
			lblSublevel.setText("Sub process usage");
			btnOutdateSub = new Button(container, SWT.CHECK);
			btnOutdateSub.setText("Outdate template for subprocess scope.");
			btnOutdateSub.setSelection(proxy.isOutdated(true));
			btnOutdateSub.addSelectionListener(this);
			btnUninstSub = new Button(container, SWT.CHECK);
			btnUninstSub
					.setText("Set template to uninstantiable for subprocess scope.");
			btnUninstSub.setSelection(!proxy.isInstantiable(true));
			btnUninstSub.addSelectionListener(this);
			Label lbl = new Label(container, SWT.NONE);
			lbl.setText("Comment:");
			txtComment = new Text(container, SWT.BORDER);
			final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, false,
					false);
			txtComment.setLayoutData(data);
			// Called once with null to show the warning for the initial state; the method never
			// reads the event.
			widgetSelected(null);
			setControl(container);
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Clearing first means no warning is left when each scope's outdated and
			// uninstantiable boxes match; the warning is set whenever they differ in either scope.
			setMessage(null);
			if (btnOutdateTop.getSelection() != btnUninstTop.getSelection()) {
				setMessage("The process will be outdated but still instantiable",
						WizardPage.WARNING);
			}
			if (btnOutdateSub.getSelection() != btnUninstSub.getSelection()) {
				setMessage("The process will be outdated but still instantiable",
						WizardPage.WARNING);
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// do nothing
		}

	}

}
