/*
 * Reads every contribution to the extension point named by IFixedDateWizard.PLUGIN_ID and turns
 * each usable one into a FixedDateWizardConfigurationElement. Elements without an id or name are
 * dropped. Icons are resolved against the Activator bundle and cached in the Activator image
 * registry under their path. The wizard class itself is instantiated only when createWizard is
 * called.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate;

import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class FixedDateWizardRegistry {

	/**
	 * Representation of the configuration attributes of a fixed date wizard
	 * configuration element.
	 * 
	 */
	public static class FixedDateWizardConfigurationElement {

		/**
		 * Copied straight from the element's id attribute, which getExtensions guarantees is
		 * non-null.
		 */
		public final String id;

		private final String name;
		private final String description;
		private final IConfigurationElement configurationElement;
		private final String imageKey;
		/**
		 * Holds one entry per updateProcedure child, in child order; an entry is null when that
		 * child lacks the updateProcedureID attribute. The getter returns this same array, so
		 * callers share it.
		 */
		private final String[] updateProcedureIDs;

		public FixedDateWizardConfigurationElement(String id, String name,
				String description, String imageID,
				IConfigurationElement configurationElement,
				String[] updateProcedureIDs) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.imageKey = imageID;
			this.configurationElement = configurationElement;
			this.updateProcedureIDs = updateProcedureIDs;
		}

		/**
		 * Creates an instance of the {@link IFixedDateWizard} referenced by
		 * this configuration element.
		 * 
		 * @return the created {@link IFixedDateWizard}
		 * @throws CoreException
		 *             if no instance could be created
		 */
		public IFixedDateWizard createWizard() throws CoreException {
			// Instantiates the class named by the "class" attribute, giving a new wizard on each
			// call. The cast fails with ClassCastException if that class does not implement
			// IFixedDateWizard.
			IFixedDateWizard wizard = (IFixedDateWizard) configurationElement
					.createExecutableExtension("class");
			return wizard;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String[] getUpdateProcedureIDs() {
			return updateProcedureIDs;
		}

		/**
		 * @return the icon key to get the icon stored in the
		 *         {@link Activator} image registry
		 */
		public String getImageKey() {
			// This is the raw icon path from the extension and may be null. If the file was not
			// found at load time, the image registry holds no descriptor for this key.
			return imageKey;
		}
	}

	/**
	 * Retrieves all fixed date wizard extensions registered in the extension
	 * registry.
	 * 
	 * @return the registered fixed date wizard configuration elements
	 */
	public static FixedDateWizardConfigurationElement[] getExtensions() {
		List<FixedDateWizardConfigurationElement> wizards = new ArrayList<>();
		// Returns an empty array when nothing is contributed, so the method then yields an empty
		// array as well.
		IConfigurationElement[] config = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						IFixedDateWizard.PLUGIN_ID);

		for (IConfigurationElement e : config) {
			// A null result means the element lacked a required attribute; it is skipped silently
			// rather than failing the whole lookup.
			FixedDateWizardConfigurationElement configurationElement = createConfigurationElement(e);
			if (configurationElement != null) {
				wizards.add(configurationElement);
			}
		}
		return wizards
				.toArray(new FixedDateWizardConfigurationElement[wizards.size()]);
	}

	private static FixedDateWizardConfigurationElement createConfigurationElement(
			IConfigurationElement e) {
		// Both id and name are mandatory; missing either discards the contribution.
		String id = e.getAttribute("id");
		if (id == null) {
			return null;
		}

		String name = e.getAttribute("name");
		if (name == null) {
			return null;
		}

		String icon = e.getAttribute("icon");
		// The registry is checked first, so a path shared by several wizards, or read again on a
		// later call, is resolved only once. Otherwise it is looked up relative to the Activator
		// bundle, and nothing is registered if it cannot be found.
		if (icon != null) {
			ImageDescriptor descriptor = Activator.getDefault()
					.getImageRegistry().getDescriptor(icon);
			if (descriptor == null) {
				URL imageURL = FileLocator.find(Activator.getDefault()
						.getBundle(), new Path(icon), null);
				if (imageURL != null) {
					descriptor = ImageDescriptor.createFromURL(imageURL);
					Activator.getDefault().getImageRegistry()
							.put(icon, descriptor);
				}
			}
		}
		// Optional, so this may be null.
		String description = e.getAttribute("description");

		IConfigurationElement[] updateProceduresElements = e
				.getChildren("updateProcedure");

		// The array has the same length as the children; it is empty when there are none.
		String[] updateProcedurIDs = new String[updateProceduresElements.length];

		for (int i = 0; i < updateProceduresElements.length; i++) {
			IConfigurationElement procedure = updateProceduresElements[i];
			updateProcedurIDs[i] = procedure.getAttribute("updateProcedureID");
		}

		FixedDateWizardConfigurationElement configurationElement = new FixedDateWizardConfigurationElement(
				id, name, description, icon, e, updateProcedurIDs);
		return configurationElement;
	}

}
