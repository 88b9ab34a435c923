/*
 * Wizard for generated forms that adds one image-selection page and refreshes it whenever the
 * wizard data's configuration changes, so the preview follows the stored image.
 */
package de.bellero.adept2.extensions.generatedforms2.ui;

import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;

public class GeneratedFormsWizard extends ExecutableComponentWizard {

	/** Wizard page to select the form image */
	FormImageWizardPage readFromFilePage = null;

	/** Standard constructor */
	public GeneratedFormsWizard() {
		// The page keeps this wizard to read and write the image entry in
		// getData().getConfiguration().
		readFromFilePage = new FormImageWizardPage(this);
		addPage(readFromFilePage);
	}

	/** {@inheritDoc} */
	@Override
	public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
		// Only configuration changes matter here: reloadData rereads the Base64 image and redraws
		// the preview.
		if (type == PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED) {
			if ((readFromFilePage != null)) {
				readFromFilePage.reloadData();
			}
		}
	}

	@Override
	public void init(ActivityPnPWizardData data) {
		super.init(data);
	}
}// class
