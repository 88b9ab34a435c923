/*
 * Shows read-only basic details of the selected edge in a tabbed property sheet, with one layout
 * for plain edges and another for data edges. createControls builds both sets of widgets in the
 * same composite, setInput stores the selected EdgeEditPart, and refresh shows the set that
 * matches the part's type and fills it from the part's property source. The data edge's optional
 * flag is shown either as a combo bound to the model or as read-only text. The combo writes its
 * choice back to the property source when it loses focus.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.DataEdgePropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.EdgePropertySource;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * A property section to display basic information about a selected edge.
 * 
 */
public class EdgeBasicsSection extends AbstractPropertySection {

	/**
	 * Pixel offset from the left edge where every value field starts; each label spans from the
	 * left edge to 5 pixels before its field.
	 */
	private static final int BASIC_LABEL_WIDTH = 105;

	private CLabel edgeTypeLabel;
	private Text edgeTypeText;

	private CLabel edgeCodeLabel;
	private Text edgeCodeText;

	private CLabel accessTypeLabel;
	private Text accessTypeText;

	private CLabel optionalLabel;
	/**
	 * Items are added as "true" at index 0 and "false" at index 1, so the selection index is the
	 * value exchanged with PROPERTY_OPTIONAL.
	 */
	CCombo optionalCombo;
	Text optionalText;

	private Form form;

	/**
	 * Set by setInput and read by refresh and by the combo's focus listener, so setInput must run
	 * before either of them.
	 */
	EdgeEditPart part;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		//create form and set title
		form = getWidgetFactory().createForm(parent);
		form.setText("Basics");
		getWidgetFactory().decorateFormHeading(form);

		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(new FillLayout());

		//create main composite
		Composite composite = getWidgetFactory().createFlatFormComposite(body);

		//create widgets for edge and data edge (visibility decided later)
		createEdgeControls(composite);
		// Both sets are attached from the same top offset and therefore overlap; refresh makes
		// exactly one set visible.
		createDataEdgeControls(composite);
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);

		// Any selection that is not structured, or whose first element is not an EdgeEditPart,
		// fails these assertions instead of being ignored.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		Assert.isTrue(input instanceof EdgeEditPart);

		this.part = (EdgeEditPart) input;
	}

	@Override
	public void refresh() {
		String title;
		if (part instanceof DataEdgeEditPart) {
			title = "Data Edge Basics";
		} else {
			title = "Edge Basics";
		}
		form.setText(title);

		// The part's IPropertySource adapter is cast to AbstractPropertySource so the typed
		// property keys below can be read from it.
		AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);
		if (part instanceof DataEdgeEditPart) {
			// The other set is hidden first so both sets are never visible at once in the shared
			// space.
			makeEdgeVisible(false);
			makeDataEdgeVisible(true);

			accessTypeText.setText(((ActivityConstants.AccessType) properties.getPropertyValue(DataEdgePropertySource.PROPERTY_ACCESS_TYPE)).toString());

			// The property's runtime type decides the widget: an Integer is a model state index
			// for the combo, and anything else is cast to Boolean and shown as text.
			Object optionalValue = properties.getPropertyValue(DataEdgePropertySource.PROPERTY_OPTIONAL);
			//integer indicates state from model
			if (optionalValue instanceof Integer) {
				optionalText.setVisible(false);
				optionalCombo.setVisible(true);
				//set index from property
				optionalCombo.select((Integer) properties.getPropertyValue(DataEdgePropertySource.PROPERTY_OPTIONAL));
			}
			//boolean indicates original value
			else {
				optionalCombo.setVisible(false);
				optionalText.setVisible(true);
				optionalText.setText(((Boolean) properties.getPropertyValue(DataEdgePropertySource.PROPERTY_OPTIONAL)).toString());
			}
		} else {
			makeDataEdgeVisible(false);
			makeEdgeVisible(true);

			edgeTypeText.setText(((ProcessConstants.EdgeType) properties.getPropertyValue(EdgePropertySource.EDGE_TYPE)).toString());

			Long edgeCode = (Long) properties.getPropertyValue(EdgePropertySource.EDGE_CODE);
			// The Long is compared with the widened Integer.MIN_VALUE, so a stored code of
			// -2147483648 shows the placeholder text instead of a number.
			if (edgeCode.longValue() == Integer.MIN_VALUE) {
				edgeCodeText.setText("<edge code not set / not needed here>");
			} else {
				edgeCodeText.setText(edgeCode.toString());
			}
		}

	}

	private void makeEdgeVisible(boolean visible) {
		edgeCodeLabel.setVisible(visible);
		edgeCodeText.setVisible(visible);
		edgeTypeLabel.setVisible(visible);
		edgeTypeText.setVisible(visible);

		// Redrawing the parent repaints the area left by widgets that were just hidden.
		edgeCodeText.getParent().redraw();
	}

	private void makeDataEdgeVisible(boolean visible) {
		accessTypeLabel.setVisible(visible);
		accessTypeText.setVisible(visible);
		optionalLabel.setVisible(visible);
		//optional widgets: by default state overwritten in refresh-method
		optionalCombo.setVisible(visible);
		// The text is always hidden here; refresh then chooses between combo and text based on the
		// property's type.
		optionalText.setVisible(false);

		optionalCombo.getParent().redraw();

	}

	private void createEdgeControls(Composite composite) {
		//////////////////////////////
		//edge code

		//edge code edit text
		edgeCodeText = getWidgetFactory().createText(composite, "");
		edgeCodeText.setEditable(false);

		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		// The first row starts 14 pixels below the top of the composite, and the edge type row is
		// attached 4 pixels below it.
		data.top = new FormAttachment(0, 14);
		edgeCodeText.setLayoutData(data);

		//edge code label
		edgeCodeLabel = getWidgetFactory().createCLabel(composite, "Edge Code:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(edgeCodeText, -5);
		// Centring on the text field keeps the label aligned with its value row whatever the
		// field's height.
		data.top = new FormAttachment(edgeCodeText, 0, SWT.CENTER);
		edgeCodeLabel.setLayoutData(data);

		//////////////////////////////
		//edge type

		//edge type edit text
		edgeTypeText = getWidgetFactory().createText(composite, "");
		edgeTypeText.setEditable(false);

		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(edgeCodeText, 4);
		edgeTypeText.setLayoutData(data);

		//edge type label
		edgeTypeLabel = getWidgetFactory().createCLabel(composite, "Edge Type:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(edgeTypeText, -5);
		data.top = new FormAttachment(edgeTypeText, 0, SWT.CENTER);
		edgeTypeLabel.setLayoutData(data);
	}

	private void createDataEdgeControls(Composite composite) {
		//////////////////////////////
		//access type

		//access type edit text
		accessTypeText = getWidgetFactory().createText(composite, "");
		accessTypeText.setEditable(false);

		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 14);
		// Same top offset as the edge code field, so this row sits in the same place as the edge
		// rows it replaces.
		accessTypeText.setLayoutData(data);

		//access type label
		accessTypeLabel = getWidgetFactory().createCLabel(composite, "Access Type:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(accessTypeText, -5);
		data.top = new FormAttachment(accessTypeText, 0, SWT.CENTER);
		accessTypeLabel.setLayoutData(data);

		//////////////////////////////
		//optional flag: available after init to model

		//optional combo indicating model state
		optionalCombo = getWidgetFactory().createCCombo(composite, SWT.READ_ONLY);
		optionalCombo.add("true");
		optionalCombo.add("false");

		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		// Placed 4 pixels below the access type field, forming the second data edge row.
		data.top = new FormAttachment(accessTypeText, 4);
		optionalCombo.setLayoutData(data);
		optionalCombo.addFocusListener(new FocusListener()
		{

			@Override
			public void focusGained(FocusEvent event)
			{
				//nothing to do
			}

			@Override
			public void focusLost(FocusEvent event)
			{
				//overwrite property
				DataEdgePropertySource properties = (DataEdgePropertySource) part.getAdapter(IPropertySource.class);
				// Writes the selection index back to the model: 0 for true, 1 for false, and -1 if
				// nothing is selected. The cast assumes the current part is a data edge.
				properties.setPropertyValue(DataEdgePropertySource.PROPERTY_OPTIONAL, optionalCombo.getSelectionIndex());
			}
		});

		//////////////////////////////
		//optional flag: boolean before init for model

		//optional edit text
		optionalText = getWidgetFactory().createText(composite, "");
		optionalText.setEditable(false);
		// Reuses the combo's FormData, so the text occupies exactly the combo's slot and only one
		// of the two is shown at a time.
		optionalText.setLayoutData(data);

		//optional label
		optionalLabel = getWidgetFactory().createCLabel(composite, "Optional:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		// Attaching to the combo also lines the label up with optionalText, since both share the
		// same position.
		data.right = new FormAttachment(optionalCombo, -5);
		data.top = new FormAttachment(optionalCombo, 0, SWT.CENTER);
		optionalLabel.setLayoutData(data);
	}

}
