package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate;

import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;

/**
 * Abstract class for fixed date wizards.
 */
public abstract class AbstractFixedDateWizard extends Wizard implements
		IFixedDateWizard {

	private Template template;
	private Node node;
	/**
	 * Subclasses assign the finished result here; until they do, getFixedDate returns whatever
	 * init was given.
	 */
	protected FixedDate fixedDate;
	protected TimeModelConstants.ReferencePoint referencePoint;

	@Override
	public void init(Template template, Node node, FixedDate resFixedDate,
			TimeModelConstants.ReferencePoint referencePoint) {
		this.template = template;
		this.node = node;
		this.fixedDate = resFixedDate;
		this.referencePoint = referencePoint;

	}

	/**
	 * Gives access to the template this wizard was initialised with.
	 * 
	 * @return template
	 */
	public Template getTemplate() {
		return template;
	}

	/**
	 * Gives access to the node this wizard was initialised with.
	 * 
	 * @return node
	 */
	public Node getNode() {
		return node;
	}

	@Override
	public FixedDate getFixedDate() {
		return fixedDate;
	}

	@Override
	public Map<String, Dependency> getParameterBindings() {
		// By default there are no dependencies to attach. A subclass whose FixedDate reads
		// parameters has to override this method.
		return Collections.emptyMap();
	}
}
