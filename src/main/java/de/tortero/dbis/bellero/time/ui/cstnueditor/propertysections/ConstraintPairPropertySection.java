/*
 * Shows a selected constraint pair in a tabbed property sheet. The pair links two nodes by an
 * optional forward edge and an optional backward edge. The framework first calls createControls to
 * build a header and two labeled-value panes, then setInput to store the pair, then refresh to
 * fill the panes. A missing direction still gets a pane, with the pair's endpoints and an empty
 * value list. editorPreferences also decides which label provider getLabelProvider returns.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.propertysections;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs.LabeledValuesControl;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.ContingentLabelProvider;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.SingleArrowCSTNUContentProvider;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.SingleArrowCSTNULabelProvider;
import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ConstraintPairPropertySection extends AbstractPropertySection {

	/**
	 * Set only by setInput; refresh dereferences it, so it must not run before setInput.
	 */
	private SingleArrowCSTNUContentProvider.ConstraintPair value;

	private LabeledValuesControl				forwardValueControl;
	private Label								label;
	private LabeledValuesControl				backwardValueControl;
	/**
	 * Created when the section is constructed and bound to the plug-in's preference store.
	 */
	private CSTNUEditorPreferences				editorPreferences	= new CSTNUEditorPreferences(CSTNUEditorActivator.getDefault().getPreferenceStore());
	private Text								overallLabel;

	/**
	 * Reads the single-arrow type fresh on each call, so a change on the preference page applies
	 * to the next provider: SEPERATE_CONTINGENT gets ContingentLabelProvider, while MIXED, GUARDED
	 * and a fallback value all get SingleArrowCSTNULabelProvider.
	 */
	public LabelProvider getLabelProvider() {
		switch(editorPreferences.getSingleArrowType()) {
		case SEPERATE_CONTINGENT:
			return new ContingentLabelProvider(editorPreferences);
		default:
			return new SingleArrowCSTNULabelProvider(editorPreferences);
		}
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite composite = getWidgetFactory().createFlatFormComposite(parent);

		Label lbl = getWidgetFactory().createLabel(composite, "Edge:");

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		// Captions take the first 85 pixels and all values start at that offset.
		data.right = new FormAttachment(0, 85);
		data.top = new FormAttachment(0, 4);
		lbl.setLayoutData(data);

		label = getWidgetFactory().createLabel(composite, "");

		data = new FormData();
		data.left = new FormAttachment(0, 85);
		data.right = new FormAttachment(100, -6);
		data.top = new FormAttachment(0, 4);
		label.setLayoutData(data);

		Label forwardLabel = getWidgetFactory().createLabel(composite, "Forward");

		data = new FormData();
		data.left = new FormAttachment(0, 85);
		data.right = new FormAttachment(50, 42);
		data.top = new FormAttachment(label, 4);
		forwardLabel.setLayoutData(data);

		forwardValueControl = new LabeledValuesControl(composite, 8);
		getWidgetFactory().adapt(forwardValueControl);

		// -1 keeps the default width while 100 asks for a height of 100 pixels; the bottom
		// attachment lets the pane stretch with the composite.
		data = new FormData(-1, 100);
		data.left = new FormAttachment(0, 85);
		// The forward pane ends 42 pixels past the middle, and the backward pane starts 6 pixels
		// to the right of it.
		data.right = new FormAttachment(50, 42);
		data.top = new FormAttachment(forwardLabel, 0);
		data.bottom = new FormAttachment(100, -4);
		forwardValueControl.setLayoutData(data);

		Label backwardLabel = getWidgetFactory().createLabel(composite, "Backward");

		data = new FormData();
		data.left = new FormAttachment(forwardValueControl, 6);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(label, 4);
		backwardLabel.setLayoutData(data);

		backwardValueControl = new LabeledValuesControl(composite, 8);
		getWidgetFactory().adapt(backwardValueControl);

		data = new FormData(-1, 100);
		data.left = new FormAttachment(forwardValueControl, 6);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(backwardLabel, 0);
		data.bottom = new FormAttachment(100, -4);
		backwardValueControl.setLayoutData(data);

	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);

		// Only the first element of the selection is shown; any other selection type fails the
		// assertion.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		Assert.isTrue(input instanceof SingleArrowCSTNUContentProvider.ConstraintPair);

		this.value = (SingleArrowCSTNUContentProvider.ConstraintPair) input;
	}

	public void refresh() {

		// Each pane is given its edge's own endpoints and labeled values when the edge exists.
		if(value.getForward() != null) {
			LabeledEdge forward = value.getForward();
			forwardValueControl.init(null, forward.getSourceNode(),
					forward.getTargetNode(), forward.getValue().getLabeledValues());
		} else {
			// With no forward edge the pane still shows the pair's source and target, with no
			// values.
			forwardValueControl.init(null, value.getSourceNode(), value.getTargetNode(), new ArrayList<>());
		}
		
		if(value.getBackward() != null) {
			LabeledEdge backward = value.getBackward();
			backwardValueControl.init(null, backward.getSourceNode(),
					backward.getTargetNode(), backward.getValue().getLabeledValues());
		} else {
			// Endpoints are swapped here because the backward direction runs from target to
			// source: for a pair A, B with only a forward edge, the forward pane shows A to B with
			// that edge's values, the backward pane shows B to A with none, and the header reads
			// "A -> B".
			backwardValueControl.init(null, value.getTargetNode(), value.getSourceNode(), new ArrayList<>());			
		}

		label.setText(value.getSourceNode() + " -> " + value.getTargetNode());
	}

}
