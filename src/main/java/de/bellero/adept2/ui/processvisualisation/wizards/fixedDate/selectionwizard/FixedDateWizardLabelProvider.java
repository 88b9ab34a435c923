/*
 * Labels registry entries in the selection list with their name and, when an image key is set, the
 * image stored under that key in the plug-in's image registry.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.selectionwizard;

import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.FixedDateWizardRegistry.FixedDateWizardConfigurationElement;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FixedDateWizardLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof FixedDateWizardConfigurationElement) {
			return ((FixedDateWizardConfigurationElement) element).getName();
		}
		// Other elements get the default text, while getImage returns no image for them.
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof FixedDateWizardConfigurationElement) {
			FixedDateWizardConfigurationElement config = (FixedDateWizardConfigurationElement) element;
			if (config.getImageKey() != null) {
				return Activator.getDefault().getImageRegistry().get(config.getImageKey());
			}
		}
		return null;
	}

}
