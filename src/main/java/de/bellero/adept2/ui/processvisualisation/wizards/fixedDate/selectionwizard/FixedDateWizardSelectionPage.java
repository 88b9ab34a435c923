/*
 * Lets the user pick one of the registered fixed-date wizards from a filterable list, shows the
 * picked entry's description, and turns the pick into a delegate wizard whose starting page
 * becomes the next page. createControl fills the list from FixedDateWizardRegistry; the first
 * canFlipToNextPage call then preselects the first entry that supports the existing fixed date's
 * update procedure. getNextPage creates the delegate lazily and replaces it when the selection
 * changes, and FixedDateWizard reads it through getSelectedWizard to finish. The page is complete
 * once any entry is selected.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.selectionwizard;

import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.FixedDateWizardRegistry;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.FixedDateWizardRegistry.FixedDateWizardConfigurationElement;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.IFixedDateWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;

public class FixedDateWizardSelectionPage extends WizardPage {
	private FixedDateWizard parentWizard;
	/**
	 * Entry currently selected in the list; drives isPageComplete and getNextPage.
	 */
	private FixedDateWizardConfigurationElement selectedWizardElement;
	private FilteredList filterList;
	private FixedDateWizardConfigurationElement[] wizards;
	private boolean initialized = false;
	/**
	 * Delegate created for currentWizardElement; null until Next is pressed with an entry
	 * selected.
	 */
	private IFixedDateWizard selectedWizard;
	private Text descriptionText;
	/**
	 * Entry from which selectedWizard was created, compared with selectedWizardElement to tell
	 * when the delegate no longer matches.
	 */
	private FixedDateWizardConfigurationElement currentWizardElement;

	public FixedDateWizardSelectionPage(String name, FixedDateWizard wizard) {
		super(name);
		setTitle("Select a wizard for configuring the Fixed Date");
		setDescription("Select the Wizard you want to use for configuring the fixed date.");
		// init and getNextPage read the fixed date, template, node and reference point through
		// this reference.
		parentWizard = wizard;
	}

	/**
	 * Create the wizard page without a parent wizard.
	 */
	protected FixedDateWizardSelectionPage(String pageName) {
		this(pageName, null);
	}

	public void stop() {
	}

	/**
	 * Create contents of the wizard page.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		setControl(composite);

		filterList = new FilteredList(composite, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER,
				new FixedDateWizardLabelProvider(), true, true, true);
		filterList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Kept in a field because init searches the same array for the preselection.
		wizards = FixedDateWizardRegistry.getExtensions();
		filterList.setElements(wizards);
		filterList.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChanged(filterList.getSelection());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Double-click or Enter is handled like a plain selection.
				widgetSelected(e);
			}
		});

		Group grpDescription = new Group(composite, SWT.NONE);
		grpDescription.setLayout(new GridLayout(1, false));
		grpDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpDescription.setText("Description");

		descriptionText = new Text(grpDescription, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_text.minimumWidth = 45;
		gd_text.heightHint = 45;
		descriptionText.setLayoutData(gd_text);

	}

	protected void selectionChanged(Object[] selection) {
		if (selection != null && selection.length > 0) {
			// The list is single-select, so only the first element counts.
			setSelectedWizardElement((FixedDateWizardConfigurationElement) selection[0]);
		} else {
			setSelectedWizardElement(null);
		}
		// Refreshes Next and Finish, which depend on isPageComplete and the parent's canFinish.
		getContainer().updateButtons();
	}

	@Override
	public void setVisible(boolean visible) {

		super.setVisible(visible);
	}

	/**
	 * Needs createControl to have run, since it uses wizards and filterList. Unlike
	 * FixedDateWizard.getStartingPage, the first supporting entry wins even when several match.
	 */
	protected void init() {
		FixedDate fixedDate = parentWizard.getFixedDate();
		if (fixedDate != null) {
			FixedDateUpdateProcedureData updateProcedure = fixedDate.getFixedDateUpdateProcedure();
			if (updateProcedure != null) {
				String procedureID = updateProcedure.getProcedureID();

				for (FixedDateWizardConfigurationElement wizard : wizards) {
					if (contains(wizard.getUpdateProcedureIDs(), procedureID)) {
						filterList.setSelection(new Object[]{wizard});
						setSelectedWizardElement(wizard);
						getContainer().updateButtons();
						break;
					}
				}
			}
		}
	}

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

	public IWizardPage getNextPage() {
		if (selectedWizardElement != null) {
			// Switching entries disposes the old delegate, while Next with the same entry reuses
			// it. Example: pick A, Next, Back, pick B, Next disposes A's delegate and creates B's.
			if (currentWizardElement != selectedWizardElement) {
				if (selectedWizard != null) {
					selectedWizard.dispose();
					selectedWizard = null;
				}
			}
			if (selectedWizard == null) {
				try {
					selectedWizard = selectedWizardElement.createWizard();
					currentWizardElement = selectedWizardElement;
				} catch (CoreException e) {
					throw new RuntimeException(e);
				}
			}
			// A delegate that already reports a fixed date is not initialized again, so repeated
			// Next keeps its state.
			if (selectedWizard.getFixedDate() == null) {
				selectedWizard.init(parentWizard.getTemplate(), parentWizard.getNode(), parentWizard.getFixedDate(),
						parentWizard.getReferencePoint());
			}
			return selectedWizard.getStartingPage();
		}

		return null;
	}

	@Override
	public boolean canFlipToNextPage() {

		// Preselection waits for the first button update, after the controls exist; the flag
		// limits it to one run.
		if (!initialized) {
			initialized = true;
			init();
		}

		return super.canFlipToNextPage();
	}

	@Override
	public boolean isPageComplete() {
		if (selectedWizardElement != null) {
			return true;
		}

		return false;
	}

	public IFixedDateWizard getSelectedWizard() {
		return selectedWizard;
	}

	private void setSelectedWizardElement(FixedDateWizardConfigurationElement selectedWizardElement) {
		// Compared by reference, so selecting the same entry again leaves the description as it
		// is.
		if (this.selectedWizardElement != selectedWizardElement) {
			this.selectedWizardElement = selectedWizardElement;
			if (selectedWizardElement != null) {
				descriptionText.setText(selectedWizardElement.getDescription());
			} else {
				descriptionText.setText("");
			}
		}

	}
}
