/*
 * Keeps the context handed to init (template, node, existing schedule restricted element and
 * reference point) so subclasses can read it while building pages and finishing. The element field
 * is protected so a subclass can replace it in performFinish, after which
 * getScheduleRestrictedElement returns the replacement.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted;

import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;

/**
 * <p>
 * It is responsible for providing information necessary to add/update a schedule restricted element.
 * Also, this wizard registers user interface elements allowing the user to
 * provide this information.
 * </p>
 * 
 */
public abstract class AbstractScheduleRestrictedElementWizard extends Wizard implements IScheduleRestrictedWizard {

	private Template template;
	private Node node;
	protected ScheduleRestrictedElement scheduleRestrictedElement;
	protected TimeModelConstants.ReferencePoint referencePoint;

	@Override
	public void init(Template template, Node node, ScheduleRestrictedElement scheduleRestrictedElement,
			TimeModelConstants.ReferencePoint referencePoint)
	{
		this.template = template;
		this.node = node;
		this.scheduleRestrictedElement = scheduleRestrictedElement;
		this.referencePoint = referencePoint;
	}

	public Template getTemplate() {
		return template;
	}

	public Node getNode() {
		return node;
	}

	@Override
	public ScheduleRestrictedElement getScheduleRestrictedElement() {
		return scheduleRestrictedElement;
	}

	/**
	 * Defaults to an immutable empty map, so callers can read it but any put throws
	 * UnsupportedOperationException; a wizard with bindings must override this.
	 */
	@Override
	public Map<String, Dependency> getParameterBindings() {
		return Collections.emptyMap();
	}
	
}
