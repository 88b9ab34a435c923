/*
 * Edits the validity periods for a node's start and completion inside the node's time-constraints
 * properties. createControls builds a collapsed form section whose client holds a
 * ValidityPeriodControl, and edits in that control mark this section modified. setInput copies the
 * node's two periods into the control's fields and refreshes its widgets; commit copies the same
 * fields back into the given NodeTemporalInformation. createControls must run first, since
 * setInput and commit both use the control it creates.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.NodeTimeConstraintsSection;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The property <code>Section</code> for the node validity periods.
 * Provides the possibility to edit a <code>ValidityPeriod</code> for the
 * start and completion of the selected <code>Node</code>
 * 
 *
 */
public class NodeValidityPeriodPropertySection extends AbstractNodePropertySection {
	
	private Section section;
	/**
	 * Its startValidityPeriod and completionValidityPeriod fields are the state shared by
	 * setInput, the widgets and commit.
	 */
	private ValidityPeriodControl validityPeriodControl;
	
	/**
	 * Standard constructor
	 * 
	 * @param propertySection The NodeTimeConstraints PropertySection into which this section
	 * should be inserted
	 */
	public NodeValidityPeriodPropertySection(NodeTimeConstraintsSection propertySection) {
		super(propertySection);
	}
	
	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection#createControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControls(Composite parent) {
		String description = "In this Section you can specifie a Validity Period for this Activity";

		this.section = createSection(parent, "Validity Period", description);
		setComposite(this.section);
		this.section.setExpanded(false);

		Composite validitySectionClient = toolkit.createComposite(this.section);
		section.setClient(validitySectionClient);
		// The two-column grid is the layout the validity-period control lays its widgets into.
		validitySectionClient.setLayout(new GridLayout(2, false));
		
		validityPeriodControl = new ValidityPeriodControl(toolkit, validitySectionClient);
		// Every modification reported by the control flags this section as modified until the next
		// commit or setInput.
		validityPeriodControl.setModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				setModified();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection#setInput(de.bellero.adept2.model.processmodel.Template, de.bellero.adept2.model.processmodel.Node)
	 */
	@Override
	public void setInput(Template template, Node node) {
		super.setInput(template, node);

		if (node != null) {
			validityPeriodControl.startValidityPeriod = TimeModelTools.getStartValidityPeriod(node);
			validityPeriodControl.completionValidityPeriod = TimeModelTools.getCompletionValidityPeriod(node);
		}
		
		// Clearing modified after the widgets are filled means a freshly loaded node starts out
		// unmodified.
		validityPeriodControl.setDataToWidgets();
		modified = false;
	}

	@Override
	protected void commit(NodeTemporalInformation nodeTemporalInformation) {
		// Both periods are written together, so the target receives whatever the control currently
		// holds for each reference point.
		nodeTemporalInformation.setStartValidityPeriod(validityPeriodControl.startValidityPeriod);
		nodeTemporalInformation.setCompletionValidityPeriod(validityPeriodControl.completionValidityPeriod);
		modified = false;
	}

}
