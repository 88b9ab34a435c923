package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate;

import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;

import java.util.Map;

import org.eclipse.jface.wizard.IWizard;

/**
 * Interface which needs to be implemented for contributing a {@link FixedDate}
 * wizard via an extension of the extension point {@link #PLUGIN_ID}. When
 * finished the wizard needs to give access to the created {@link FixedDate}
 * and the {@link Dependency}s it requires.
 */
public interface IFixedDateWizard extends IWizard {

	/**
	 * The extension point id that FixedDateWizardRegistry queries for contributions. Changing it
	 * disconnects every contributed wizard.
	 */
	String PLUGIN_ID = "de.bellero.adept2.ui.processvisualisation.timeconstraints.FixedDateWizard";

	/**
	 * @return name of this wizard which is displayed in the context menu of a
	 *         node
	 */
	String getName();

	/**
	 * Stores everything that is necessary for running the wizard.
	 * 
	 * @param template
	 *            {@link Template}
	 * @param node
	 *            {@link Node}
	 * @param resFixedDate
	 *            the initial {@link FixedDate}
	 * @param referencePoint
	 *            the {@link TimeModelConstants.ReferencePoint} which should be
	 *            used.
	 */
	void init(Template template, Node node, FixedDate resFixedDate,
			TimeModelConstants.ReferencePoint referencePoint);

	/**
	 * Gives access to the created {@link FixedDate} which can then be attached
	 * to a node or edge plus additional {@link Dependency}s If the complete
	 * {@link FixedDate} can't be build from the wizard, this method shall
	 * return <code>null</code>.
	 * 
	 * @return FixedDate
	 */
	FixedDate getFixedDate();

	/**
	 * Gives access to an map of {@link Dependency}s which need to be attached
	 * to the {@link Template} in order to make the {@link FixedDate} work. The
	 * keys of the map must match the Parameter bindings of the
	 * {@link FixedDate}. If the map does not contain all necessary entries or
	 * is null, the {@link FixedDate} will not work!
	 * 
	 * @return the map of the dependencies to add.
	 */
	Map<String, Dependency> getParameterBindings();
}
