/*
 * Shows a selected labeled time point in a tabbed property sheet: its own text, the text of its
 * label and, for an observation time point only, its choice variable. createControls builds a
 * caption column and value labels, setInput stores the selected point, and refresh writes the
 * texts and shows or hides the observation row depending on the point's type.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.propertysections;

import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section showing a labeled time point, its label and, for observation
 * time points, the observed choice variable.
 */
public class LabeledTimePointPropertySection extends AbstractPropertySection {

	/**
	 * Set by setInput and read by refresh, which must therefore run after it.
	 */
	private LabeledTimePoint value;

	private Label				label;
	private Label			labelViewer;
	/**
	 * Shown together with lblObservation, and only while the current point is an
	 * ObservationTimePoint.
	 */
	private Label			observationViewer;
	private Label				lblObservation;
	@Override
	public void createControls(Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite composite = getWidgetFactory().createFlatFormComposite(parent);

		Label lbl = getWidgetFactory().createLabel(composite, "Time Point:");

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		// The caption column is 85 pixels wide and every value starts at that offset.
		data.right = new FormAttachment(0, 85);
		data.top = new FormAttachment(0, 4);
		lbl.setLayoutData(data);

		label = getWidgetFactory().createLabel(composite, "");

		data = new FormData();
		data.left = new FormAttachment(0, 85);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 4);
		label.setLayoutData(data);

		Label lblLabel = getWidgetFactory().createLabel(composite, "Label:");

		data = new FormData();
		data.left = new FormAttachment(0, 85);
		// Each row is attached below the row above it, so the order is time point, label, then
		// observation.
		data.top = new FormAttachment(label, 4);
		lblLabel.setLayoutData(data);

		labelViewer = getWidgetFactory().createLabel(composite, "");

		data = new FormData();
		data.left = new FormAttachment(lblLabel, 4);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(label, 4);
		labelViewer.setLayoutData(data);
		
		lblObservation = getWidgetFactory().createLabel(composite, "Observation:");

		data = new FormData();
		data.left = new FormAttachment(0, 85);
		data.top = new FormAttachment(lblLabel, 4);
		lblObservation.setLayoutData(data);

		observationViewer = getWidgetFactory().createLabel(composite, "");

		data = new FormData();
		data.left = new FormAttachment(lblObservation, 4);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(lblLabel, 4);
		observationViewer.setLayoutData(data);
		
		// The observation row starts hidden, and refresh shows it when needed.
		observationViewer.setVisible(false);
		lblObservation.setVisible(false);


	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		Assert.isTrue(input instanceof LabeledTimePoint);
		
		this.value = (LabeledTimePoint) input;
	}

	public void refresh() {
		// The time point's own text fills the header, and its label's text fills the Label row.
		label.setText(value.toString());
		labelViewer.setText(value.getLabel().toString());
		// Only an ObservationTimePoint has a choice variable, so the cast below is guarded by this
		// check.
		if (value instanceof ObservationTimePoint) {
			observationViewer.setVisible(true);
			lblObservation.setVisible(true);
			observationViewer.setText(((ObservationTimePoint) value).getChoiceVariable().toString());

		} else {
			// Since setInput can give this section a different point, this branch hides the row
			// that an earlier observation point made visible.
			observationViewer.setVisible(false);
			lblObservation.setVisible(false);
		}
	}

}
