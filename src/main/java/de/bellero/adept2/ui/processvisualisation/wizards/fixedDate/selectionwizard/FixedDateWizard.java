/*
 * Hosts one of the fixed-date wizards registered in FixedDateWizardRegistry and passes paging and
 * finishing on to it. A delegate is chosen in one of three ways: the only registered extension in
 * addPages, the one extension that supports the existing fixed date's update procedure in
 * getStartingPage, or the user's pick on FixedDateWizardSelectionPage. The field wizard holds a
 * delegate from the first two ways; while it is null, control goes through the selection page.
 * Call init before addPages, because delegates are initialized from its values; after a successful
 * finish, getFixedDate and getParameterBindings return the delegate's results.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.selectionwizard;

import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.globals.TimeModelConstants.ReferencePoint;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.FixedDateWizardRegistry;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.FixedDateWizardRegistry.FixedDateWizardConfigurationElement;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.IFixedDateWizard;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class FixedDateWizard extends Wizard implements IFixedDateWizard {

	private FixedDateWizardSelectionPage selectionPage;
	private Template template;
	private Node node;
	private FixedDate fixedDate;
	private ReferencePoint referencePoint;
	private Map<String, Dependency> parameterBindings;
	/**
	 * Delegate chosen without the selection page; null means the user picks one on the selection
	 * page.
	 */
	private IFixedDateWizard wizard;

	public FixedDateWizard() {
		this.setWindowTitle("Fixed Date Element");
		// Keeps Back and Next visible even when this wizard owns only the selection page, since
		// later pages come from the delegate through getNextPage.
		this.setForcePreviousAndNextButtons(true);
	}

	@Override
	public void init(Template template, Node node, FixedDate fixedDate, ReferencePoint referencePoint) {
		this.template = template;
		this.node = node;
		this.fixedDate = fixedDate;
		this.referencePoint = referencePoint;
	}

	@Override
	public void addPages() {
		super.addPages();
		FixedDateWizardConfigurationElement[] wizards = FixedDateWizardRegistry.getExtensions();
		// Only a single registered extension is embedded directly; with zero or several, the user
		// has to choose.
		if (wizards.length == 1) {
			FixedDateWizardConfigurationElement wizardConfigurationElement = wizards[0];
			try {
				wizard = wizardConfigurationElement.createWizard();
			} catch (CoreException e) {
				throw new RuntimeException(e);
			}
			wizard.init(template, node, fixedDate, referencePoint);
			wizard.addPages();
			if (wizard.getPageCount() > 0) {
				// The delegate's pages are added to this wizard, so the delegate is given this
				// wizard's container.
				wizard.setContainer(getContainer());
				IWizardPage[] pages = wizard.getPages();
				for (int i = 0; i < pages.length; i++) {
					addPage(pages[i]);
				}
				return;
			}
		}
		// Reached with zero or several extensions; with one extension that has no pages, wizard is
		// already set and no selection page is added.
		if (wizard == null) {
			selectionPage = new FixedDateWizardSelectionPage("PageOne", this);
			addPage(selectionPage);
		}
	}

	@Override
	public boolean performFinish() {
		IFixedDateWizard selectedWizard;
		if (wizard != null) {
			selectedWizard = wizard;
		} else {
			selectedWizard = selectionPage.getSelectedWizard();
		}

		// When the delegate's finish fails, or it yields no fixed date, false keeps the dialog
		// open and the previous fixedDate and bindings stay.
		if (!selectedWizard.performFinish()) {
			return false;
		}
		if (selectedWizard.getFixedDate() != null) {
			fixedDate = selectedWizard.getFixedDate();
			parameterBindings = selectedWizard.getParameterBindings();
			return true;
		}
		return false;
	}

	@Override
	public IWizardPage getStartingPage() {
		if (fixedDate != null) {
			FixedDateWizardConfigurationElement[] wizards = FixedDateWizardRegistry.getExtensions();
			FixedDateUpdateProcedureData updateProcedure = fixedDate.getFixedDateUpdateProcedure();
			if (updateProcedure != null) {
				String procedureID = updateProcedure.getProcedureID();

				// only skip the selection if exactly one wizard supports the procedure
				FixedDateWizardConfigurationElement selectedWizard = null;
				for (FixedDateWizardConfigurationElement wizard : wizards) {
					if (contains(wizard.getUpdateProcedureIDs(), procedureID)) {
						// A second match clears the choice, so two supporting extensions fall back
						// to the normal starting page.
						if (selectedWizard != null) {
							selectedWizard = null;
							break;
						}
						selectedWizard = wizard;
					}

				}

				if (selectedWizard != null) {
					FixedDateWizardConfigurationElement wizardConfigurationElement = selectedWizard;
					try {
						// Replaces any delegate set in addPages, so paging and finishing go to the
						// wizard that matches the procedure.
						this.wizard = wizardConfigurationElement.createWizard();
					} catch (CoreException e) {
						throw new RuntimeException(e);
					}
					this.wizard.init(template, node, fixedDate, referencePoint);
					getContainer().getShell().setText(this.wizard.getWindowTitle());

					return this.wizard.getStartingPage();
				}

			}

		}
		// Without a fixed date, an update procedure or a unique match, the first added page is
		// used.
		return super.getStartingPage();
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		IWizardPage previousPage = super.getPreviousPage(page);
		// A delegate's first page has no predecessor among this wizard's own pages, so Back leads
		// to the selection page when one was created.
		if (previousPage == null && wizard != null && selectionPage != null) {
			return selectionPage;
		}
		return previousPage;

	}

	/**
	 * Exact match of procedureID in the list; a null list or a null ID gives false.
	 */
	private boolean contains(String[] supportedUpdateProcedureIDs, String procedureID) {
		if (supportedUpdateProcedureIDs == null || procedureID == null) {
			return false;
		}
		for (String supportedProcedure : supportedUpdateProcedureIDs) {
			if (procedureID.equals(supportedProcedure)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (wizard != null) {
			return wizard.getNextPage(page);
		} else {
			// The page argument is ignored: the selection page answers with its delegate's
			// starting page, or null when nothing is selected.
			return selectionPage.getNextPage();
		}
	}

	@Override
	public boolean canFinish() {
		// On the selection page with a delegate already created, Finish needs both this wizard's
		// pages and the delegate to be ready.
		if (getContainer().getCurrentPage() == selectionPage) {
			IFixedDateWizard selectedWizard = selectionPage.getSelectedWizard();
			if (selectedWizard != null) {
				return super.canFinish() && selectedWizard.canFinish();
			}
		}
		if (wizard != null) {
			return wizard.canFinish();
		} else {
			return super.canFinish();
		}
	}

	public FixedDateWizardSelectionPage getSelectionPage() {
		return selectionPage;
	}

	public Template getTemplate() {
		return template;
	}

	public Node getNode() {
		return node;
	}

	@Override
	public FixedDate getFixedDate() {
		return fixedDate;
	}

	@Override
	public String getName() {
		return "Fixed Date Element";
	}

	@Override
	public Map<String, Dependency> getParameterBindings() {
		return parameterBindings;
	}

	public ReferencePoint getReferencePoint() {
		return referencePoint;
	}

	/**
	 * This host supports no update procedure IDs itself.
	 */
	public String[] getSupportedUpdateProcedureIDs() {
		return new String[0];
	}

}
