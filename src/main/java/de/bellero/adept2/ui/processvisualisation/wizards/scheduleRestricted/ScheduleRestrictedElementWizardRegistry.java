/*
 * Reads every contribution to the extension point named by IScheduleRestrictedWizard.PLUGIN_ID and
 * turns each usable one into a descriptor holding its id, name, description, icon key and
 * supported update procedure IDs. getExtensions walks the contributions and
 * createConfigurationElement converts each one, dropping any contribution that lacks an id or a
 * name. Wizards are only instantiated later, when createWizard is called on a descriptor, so
 * listing extensions creates no wizard objects.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted;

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

/**
 * <p>
 * Registration for available {@link IScheduleRestrictedWizard}s.
 * </p>
 *
 */
public class ScheduleRestrictedElementWizardRegistry {

  /**
   * Descriptor of one contributed wizard, with all fields final and set once in the constructor.
   */
  public static class ScheduleRestrictedElementWizardConfigurationElement {

    public ScheduleRestrictedElementWizardConfigurationElement(
        String id,
        String name,
        String description,
        String image,
        IConfigurationElement element,
        String[] restrictedUpdateProcedureIDs)
    {
      this.id = id;
      this.name = name;
      this.description = description;
      this.imageKey = image;
      this.configurationElement = element;
      this.updateProcedureIDs = restrictedUpdateProcedureIDs;
    }

    public final String id;

    private final String name;

    private final String description;

    private final IConfigurationElement configurationElement;

    private final String[] updateProcedureIDs;

    private final String imageKey;

    /**
     * Instantiates the class named in the contribution's class attribute, giving a new instance on
     * each call; a class that does not implement IScheduleRestrictedWizard fails here with
     * ClassCastException.
     */
    public IScheduleRestrictedWizard createWizard() throws CoreException {
      IScheduleRestrictedWizard wizard = (IScheduleRestrictedWizard) configurationElement
          .createExecutableExtension("class");
      return wizard;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Returns the update procedure IDs supported by the {@link IScheduleRestrictedWizard} associated with this.
     */
    public String[] getUpdateProcedureIDs() {
      // The array returned is the field itself, so changes made by one caller are seen by every
      // later caller.
      return updateProcedureIDs;
    }

    public String getImageKey() {
      return imageKey;
    }

  }

  public static ScheduleRestrictedElementWizardConfigurationElement[] getExtensions() {
    List<ScheduleRestrictedElementWizardConfigurationElement> wizards = new ArrayList<ScheduleRestrictedElementWizardConfigurationElement>();

    IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(
        IScheduleRestrictedWizard.PLUGIN_ID);
    for (IConfigurationElement e : config) {
      ScheduleRestrictedElementWizardConfigurationElement configurationElement = createConfigurationElement(e);
      if (configurationElement != null) {
        wizards.add(configurationElement);
      }
    }

    // The result is empty, never null, when nothing is contributed or every contribution is
    // skipped.
    return wizards.toArray(new ScheduleRestrictedElementWizardConfigurationElement[wizards.size()]);
  }

  private static ScheduleRestrictedElementWizardConfigurationElement createConfigurationElement(
      IConfigurationElement e)
  {

    // getAttribute yields null when the attribute is absent, and returning null makes
    // getExtensions skip this contribution.
    String id = e.getAttribute("id");
    if (id == null) {
      return null;
    }

    String name = e.getAttribute("name");
    if (name == null) {
      return null;
    }

    // The icon is first looked up in the plug-in's image registry. On a miss it is resolved as a
    // path inside the Activator's bundle and, if found, registered under the same key, so a later
    // lookup by the getImageKey value hits the registry.
    ImageDescriptor descriptor = null;
    String icon = e.getAttribute("icon");
    if (icon != null) {
      descriptor = Activator.getDefault().getImageRegistry().getDescriptor(icon);

      if (descriptor == null) {
        URL imageURL = FileLocator.find(Activator.getDefault().getBundle(), new Path(icon), null);
        if (imageURL != null) {
          descriptor = ImageDescriptor.createFromURL(imageURL);
          Activator.getDefault().getImageRegistry().put(icon, descriptor);
        }
      }
    }

    String description = e.getAttribute("description");

    // Each updateProcedure child adds one ID in document order; no children give an empty array,
    // and a child without the attribute leaves a null entry.
    IConfigurationElement[] updateProceduresElements = e.getChildren("updateProcedure");
    String[] updateProcedurIDs = new String[updateProceduresElements.length];
    for (int i = 0; i < updateProceduresElements.length; i++) {
      IConfigurationElement procedure = updateProceduresElements[i];
      updateProcedurIDs[i] = procedure.getAttribute("updateProcedureID");
    }

    return new ScheduleRestrictedElementWizardConfigurationElement(id, name, description, icon, e,
        updateProcedurIDs);
  }

}
