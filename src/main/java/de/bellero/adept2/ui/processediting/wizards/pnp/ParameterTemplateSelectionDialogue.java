/*
 * A resizable JFace title-area dialog that lets the user pick one parameter template from a
 * non-empty collection and shows that template's attributes in read-only fields. The constructor
 * checks its arguments and copies the template collection and the identifier map. createDialogArea
 * builds a combo sorted by template name with the supplied collator. It registers a listener that
 * refills every detail field on each selection change, then selects a first template so the fields
 * start filled. okPressed captures the combo's current choice, which getSelectedTemplate returns
 * afterwards.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.ArgChecks;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialogue for selecting a parameter template
 * 
 * 
 */
public class ParameterTemplateSelectionDialogue extends TitleAreaDialog {

	/**
	 * Holds at least one template, as the constructor requires; it is the combo's input and also
	 * supplies the initially selected entry.
	 */
	private Collection<ATParameterTemplate> parameterTemplates;
	/**
	 * Used only to turn a template's identifier UUID into readable text; IDs missing from this map
	 * are shown as the bare UUID.
	 */
	Map<UUID, Identifier> identifiers;
	/**
	 * Stays null until okPressed runs, so after Cancel getSelectedTemplate returns null.
	 */
	private ATParameterTemplate selectedTemplate = null;
	private ComboViewer cmTemplates;
	/**
	 * Decides the order of combo entries by template name, so locale-specific sorting follows
	 * whatever collator the caller passes.
	 */
	protected final Collator collator;

	public ParameterTemplateSelectionDialogue(Shell parentShell, Collection<ATParameterTemplate> parameterTemplates, Map<UUID, Identifier> identifiers, Collator collator) {
		super(parentShell);
		ArgChecks.noNulls(parameterTemplates, "parameterTemplates");
		// At least one template is required because createDialogArea calls iterator().next() to
		// make the initial selection, which would throw on an empty collection.
		ArgChecks.minSize(parameterTemplates, 1, "parameterTemplates");
		ArgChecks.noNulls(identifiers, "identifiers");
		ArgChecks.notNull(collator, "collator");
		this.parameterTemplates = new ArrayList<ATParameterTemplate>(parameterTemplates);
		this.identifiers = new HashMap<UUID, Identifier>(identifiers);
		// Adds resizing to the inherited style bits; the style is read when the shell is created,
		// so it has to be set here rather than later.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.collator = collator;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Parameter Template");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Choose a Parameter Template");
		setMessage("Choose the parameter template which will be the base for the new process parameter.");

		Composite container = (Composite) super.createDialogArea(parent);

		Composite dialogArea = new Composite(container, SWT.NONE);
		// The preferred width is 400 horizontal dialog units converted to pixels, so it scales
		// with the dialog font; extra width is grabbed, extra height is not.
		GridDataFactory.fillDefaults().hint(convertHorizontalDLUsToPixels(400), SWT.DEFAULT).grab(true, false).applyTo(dialogArea);
		// Two columns put each label to the left of its control; controls that span 2 take a whole
		// row.
		GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getMargins()).applyTo(dialogArea);

		// Template Selection

		Label lbTemplates = new Label(dialogArea, SWT.NONE);
		lbTemplates.setText("Parameter Template:");
		GridDataFactory.swtDefaults().applyTo(lbTemplates);

		cmTemplates = new ComboViewer(dialogArea);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(cmTemplates.getControl());
		cmTemplates.setContentProvider(new ArrayContentProvider());
		// Sorting happens in the viewer, so the displayed order can differ from the collection's
		// iteration order.
		cmTemplates.setComparator(new ViewerComparator() {

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				ATParameterTemplate tpl1 = (ATParameterTemplate) e1;
				ATParameterTemplate tpl2 = (ATParameterTemplate) e2;
				return collator.compare(tpl1.getTemplateName(), tpl2.getTemplateName());
			}
		});

		cmTemplates.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				ATParameterTemplate tpl = (ATParameterTemplate) element;
				return tpl.getTemplateName();
			}
		});
		cmTemplates.setInput(parameterTemplates);

		// The separator spans both columns so it runs across the whole dialog width.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(new Label(dialogArea, SWT.SEPARATOR | SWT.HORIZONTAL));

		// Template Details
		Composite details = new Composite(dialogArea, SWT.NONE);
		// The small width hint keeps long detail text from setting the preferred width, so the
		// composite widens only by grabbing the space the dialog already has.
		GridDataFactory.fillDefaults().span(2, 1).hint(25, SWT.DEFAULT).grab(true, false).applyTo(details);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(details);

		Label lbDetailsHeader = new Label(details, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(lbDetailsHeader);
		lbDetailsHeader.setText("Template Details");
		FontTools.changeFont(lbDetailsHeader, SWT.NORMAL, 1);

		Label lbTemplateName = new Label(details, SWT.NONE);
		lbTemplateName.setText("Template Name:");

		final Text txTemplateName = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().hint(25, SWT.DEFAULT).grab(true, false).applyTo(txTemplateName);

		Label lbTemplateDescription = new Label(details, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(lbTemplateDescription);
		lbTemplateDescription.setText("Template Description:");

		final Text txTemplateDescription = new Text(details, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// The multi-line field has a 50-pixel height hint, so long descriptions scroll instead of
		// growing the dialog.
		GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 50).grab(true, false).applyTo(txTemplateDescription);

		Label lbAccessType = new Label(details, SWT.NONE);
		lbAccessType.setText("Access Type:");

		final Text txAccessType = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txAccessType);

		Label lbName = new Label(details, SWT.NONE);
		lbName.setText("Name:");

		final Text txName = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(txName);

		Label lbDescription = new Label(details, SWT.NONE);
		lbDescription.setText("Description:");

		final Text txDescription = new Text(details, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 50).grab(true, false).applyTo(txDescription);

		Label lbDataType = new Label(details, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(lbDataType);
		lbDataType.setText("Data Type:");

		final Text txDataType = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txDataType);

		Label lbUDTName = new Label(details, SWT.NONE);
		lbUDTName.setText("UDT Name:");

		final Text txUDTName = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txUDTName);

		Label lbIdentifier = new Label(details, SWT.NONE);
		lbIdentifier.setText("Identifier:");

		final Text txIdentifier = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txIdentifier);

		Label lbDefaultValue = new Label(details, SWT.NONE);
		lbDefaultValue.setText("Default Value:");

		final Text txDefaultValue = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txDefaultValue);

		Label lbOptional = new Label(details, SWT.NONE);
		lbOptional.setText("Is Optional:");

		final Text txOptional = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txOptional);

		Label lbVirtual = new Label(details, SWT.NONE);
		lbVirtual.setText("Is Virtual:");

		final Text txVirtual = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txVirtual);

		Label lbFailure = new Label(details, SWT.NONE);
		lbFailure.setText("Is Failure:");

		final Text txFailure = new Text(details, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().applyTo(txFailure);

		// Every optional attribute follows one rule: if it is null, its field is disabled and
		// shows "<not specified>"; otherwise the field is enabled and shows the value. Template
		// name and description are written without this check.
		cmTemplates.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ATParameterTemplate template = (ATParameterTemplate) ((IStructuredSelection) event.getSelection()).getFirstElement();
				txTemplateName.setText(template.getTemplateName());

				txTemplateDescription.setText(template.getTemplateDescription());

				if (template.getName() != null) {
					txName.setEnabled(true);
					txName.setText(template.getName());
				} else {
					txName.setEnabled(false);
					txName.setText("<not specified>");
				}

				if (template.getAccessType() != null) {
					txAccessType.setEnabled(true);
					// Any non-null access type other than READ is shown as Output (WRITE).
					if (template.getAccessType() == ActivityConstants.AccessType.READ) {
						txAccessType.setText("Input (READ)");
					} else {
						txAccessType.setText("Output (WRITE)");
					}
				} else {
					txAccessType.setEnabled(false);
					txAccessType.setText("<not specified>");
				}

				if (template.getDescription() != null) {
					txDescription.setEnabled(true);
					txDescription.setText(template.getDescription());
				} else {
					txDescription.setEnabled(false);
					txDescription.setText("<not specified>");
				}

				if (template.getDataType() != null) {
					txDataType.setEnabled(true);
					txDataType.setText(template.getDataType().toString());
				} else {
					txDataType.setEnabled(false);
					txDataType.setText("<not specified>");
				}

				if (template.getUDTName() != null) {
					txUDTName.setEnabled(true);
					txUDTName.setText(template.getUDTName());
				} else {
					txUDTName.setEnabled(false);
					txUDTName.setText("<not specified>");
				}

				if (template.getIdentifierID() != null) {
					txIdentifier.setEnabled(true);
					UUID id = template.getIdentifierID();
					// For example, an ID found in the map whose identifier is named "Customer"
					// shows as "Customer (<uuid>)", while an unknown ID shows only the UUID
					// string.
					if (identifiers.containsKey(id)) {
						String identifierText = "%s (%s)";
						identifierText = String.format(identifierText, identifiers.get(id).getName(), id);

						txIdentifier.setText(identifierText);
					} else {
						txIdentifier.setText(id.toString());
					}
				} else {
					txIdentifier.setEnabled(false);
					txIdentifier.setText("<not specified>");
				}

				if (template.getDefaultValue() != null) {
					txDefaultValue.setEnabled(true);
					txDefaultValue.setText(template.getDefaultValue());
				} else {
					txDefaultValue.setEnabled(false);
					txDefaultValue.setText("<not specified>");
				}

				// The flag is a Boolean that can be null, so the null check has to come before the
				// unboxing in the inner if, or that unboxing would throw.
				if (template.isOptional() != null) {
					txOptional.setEnabled(true);
					if (template.isOptional()) {
						txOptional.setText("yes");
					} else {
						txOptional.setText("no");
					}
				} else {
					txOptional.setEnabled(false);
					txOptional.setText("<not specified>");
				}

				if (template.isVirtual() != null) {
					txVirtual.setEnabled(true);
					if (template.isVirtual()) {
						txVirtual.setText("yes");
					} else {
						txVirtual.setText("no");
					}
				} else {
					txVirtual.setEnabled(false);
					txVirtual.setText("<not specified>");
				}

				if (template.isFailure() != null) {
					txFailure.setEnabled(true);
					if (template.isFailure()) {
						txFailure.setText("yes");
					} else {
						txFailure.setText("no");
					}
				} else {
					txFailure.setEnabled(false);
					txFailure.setText("<not specified>");
				}

			}
		});
		// Setting the selection in code fires the listener above, so this call must come after the
		// listener is registered. It picks the collection's first element in iteration order,
		// which need not be the first entry after sorting.
		cmTemplates.setSelection(new StructuredSelection(parameterTemplates.iterator().next()));

		return container;
	}

	@Override
	protected void okPressed() {
		// The selection is read before super.okPressed closes the dialog and disposes the combo;
		// afterwards it can no longer be queried.
		selectedTemplate = (ATParameterTemplate) ((IStructuredSelection) cmTemplates.getSelection()).getFirstElement();
		super.okPressed();
	}

	public ATParameterTemplate getSelectedTemplate() {
		return selectedTemplate;
	}
}
