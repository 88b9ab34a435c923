package de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted;

import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;

import java.util.Map;

import org.eclipse.jface.wizard.IWizard;

/**
 * <p>
 * It is responsible for providing information necessary to add/update a schedule restricted element.
 * Also, this wizard registers user interface elements allowing the user to
 * provide this information.
 * </p>
 * 
 */
public interface IScheduleRestrictedWizard extends IWizard {

	/**
	 * The registry looks up contributed wizards by this extension point ID. Changing it hides
	 * every existing contribution.
	 */
	public static final String PLUGIN_ID = "de.bellero.adept2.ui.processvisualisation.timeconstraints.ScheduleRestrictedWizard";
	
	/**
	 * Returns the schedule restricted element to add/update.
	 */
	public ScheduleRestrictedElement getScheduleRestrictedElement();

	/**
	 * Called before the wizard opens. The element is null when adding a new one. The default
	 * wizard copies the reference point into the element it creates.
	 */
	public void init(Template template, Node node, ScheduleRestrictedElement scheduleRestrictedElement,
			TimeModelConstants.ReferencePoint referencePoint);

	/**
	 * Bindings contributed together with the element. They are never null in the base class.
	 */
	public Map<String, Dependency> getParameterBindings();

}
