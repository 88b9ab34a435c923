/*
 * Shows and edits the delegation and enquiry recipient rules of the process node selected in a
 * tabbed property sheet. createControls builds a form with two collapsible sections, each holding
 * a read-only rule text and a "Change..." button, followed by a separator and a read-only hint
 * about rule variables. setInput stores the selected edit part in a shared field. refresh then
 * loads both rules through the node's property source and hides the content for elements that have
 * no routing. Each button opens the first registered staff assignment rule dialogue, stores the
 * returned rule through the property source and reloads its text.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.NodePropertySource;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class RoutingSection extends AbstractPropertySection {

	private Section delegationSection;
	/**
	 * Package-private and written only from the property source, by refresh and by the delegation
	 * button listener; the user cannot type into it.
	 */
	Text delegationRule;
	private Button delegationButton;

	private Section enquirySection;
	Text enquiryRule;
	private Button enquiryButton;

	private Form form;

	/**
	 * Set by setInput and read by refresh, isValidEditPart and both button listeners, so setInput
	 * must run before any of them; until then it is null.
	 */
	DefaultNodeEditPart part;
	
	private Label hintSeparator;
	private Text hintLabel;

	/**
	 * Creates the contents of this property section.
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		form = getWidgetFactory().createForm(parent);
		form.setText("Routing");
		getWidgetFactory().decorateFormHeading(form);

		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 10;

		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(layout);

		// EXPANDED shows the section open at first, and TWISTIE lets the user collapse it.
		delegationSection = getWidgetFactory().createSection(body, Section.TITLE_BAR | Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		TableWrapData td = new TableWrapData(256);
		delegationSection.setLayoutData(td);
		delegationSection.setText("Possible delegation recipients");
		delegationSection.setDescription("Specify the possible delegation recipients for the activity assigned to this node.");

		Composite delegationClient = getWidgetFactory().createComposite(delegationSection);
		delegationClient.setLayout(new FormLayout());

		createDelegationControls(delegationClient);

		// The client composite was created with the section as its parent, which setClient
		// requires; after this the section shows and hides it on expand and collapse.
		delegationSection.setClient(delegationClient);

		enquirySection = getWidgetFactory().createSection(body, Section.TITLE_BAR | Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		td = new TableWrapData(256);
		enquirySection.setLayoutData(td);
		enquirySection.setText("Possible enquiry recipients");
		enquirySection.setDescription("Specify the possible enquiry recipients for the activity assigned to this node.");

		Composite enquiryClient = getWidgetFactory().createComposite(enquirySection);
		enquiryClient.setLayout(new FormLayout());

		createEnquiryControls(enquiryClient);

		enquirySection.setClient(enquiryClient);
		
		// separator
		hintSeparator = new Label(body, SWT.SEPARATOR | SWT.HORIZONTAL);
		hintSeparator.setLayoutData(new TableWrapData(256));

		String hintLabelText = "The following variables can be used in the OrgPolicies for delegations and enquiries: "
			+ "${Originator.agentID}, "
			+ "${Originator.agentUserName}, "
			+ "${Originator.orgPositionID}, "
			+ "${Originator.orgPositionName}";
		// label containing hint about the variables usable in the rules
		hintLabel = new Text(body, SWT.READ_ONLY | SWT.WRAP);
		td = new TableWrapData(256);
		// Caps the preferred width so the long variable list wraps instead of widening the whole
		// form.
		td.maxWidth = 200;
		hintLabel.setLayoutData(td);
		// Copies the body background so the read-only Text looks like a plain label.
		hintLabel.setBackground(body.getBackground());
		hintLabel.setText( hintLabelText );
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Fails with an assertion error for any other selection type; if several elements are
		// selected, only the first is used.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();

		// Rejects any element that is not a node edit part; data elements and start, end and null
		// nodes pass this check and are filtered later in refresh.
		Assert.isTrue(input instanceof DefaultNodeEditPart);
		this.part = (DefaultNodeEditPart) input;
	}

	/**
	 * Is invoked to display the properties of the currently selected node.
	 */
	@Override
	public void refresh() {
		// Make sure underlying model object still exists
		if (!NodeBasicsSection.elementStillExists(part))
			return;

		// Only the title changes and the widgets are hidden; the rule texts keep the values of the
		// last valid node.
		if (!isValidEditPart(part)) {
			form.setText("Routing not available for this element.");
			setVisible(false);
		} else {
			form.setText("Routing");
			setVisible(true);

			// The same adapter is read through AbstractPropertySource here and cast to
			// NodePropertySource below for the changeability check.
			AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);

			delegationRule.setText((String) properties.getPropertyValue(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS));
			// Because the text is never editable, a disabled button leaves the delegation rule
			// read-only in this section.
			delegationButton.setEnabled(((NodePropertySource) part.getAdapter(IPropertySource.class)).arePropertiesChangeable(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS));
			// Tags the widget with its property id; nothing in this class reads that tag back.
			delegationRule.setData(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS);

			enquiryRule.setText((String) properties.getPropertyValue(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS));
			enquiryButton.setEnabled(((NodePropertySource) part.getAdapter(IPropertySource.class)).arePropertiesChangeable(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS));
			enquiryRule.setData(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS);

		}
	}
	
	/**
	 * Sets the (in)visibility of the section.
	 */
	private void setVisible(boolean visible) {
		// Hides each child separately rather than the form, so the form heading stays visible with
		// its "not available" message.
		delegationSection.setVisible(visible);
		enquirySection.setVisible(visible);
		hintSeparator.setVisible(visible);
		hintLabel.setVisible(visible);
	}

	private void createDelegationControls(Composite composite) {
		// get button height
		Shell s = new Shell();
		GC gc = new GC(s);
		gc.setFont(s.getFont());
		Point p = gc.textExtent("");
		int h = p.y;
		h = h + 5;
		gc.dispose();
		s.dispose();

		// V_SCROLL and WRAP let a long rule wrap and scroll inside the fixed 50-pixel-high box.
		this.delegationRule = getWidgetFactory().createText(composite, "", SWT.V_SCROLL | SWT.WRAP);
		this.delegationRule.setEditable(false);

		this.delegationButton = getWidgetFactory().createButton(composite, "Change...", SWT.PUSH);
		delegationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
				// With no providers the click ends in a RuntimeException thrown from the listener.
				// With several providers, only the first is used.
				if (providers.length == 0) {
					throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
				}
				// The dialogue is parented to the active workbench window's shell.
				StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Activator
						.getDefault().getFullService().getOrgModelManager());

				NodePropertySource nodePropertySource = (NodePropertySource) part.getAdapter(IPropertySource.class);
				String delegationRecipient = (String) nodePropertySource.getPropertyValue(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS);

				// The current rule is passed in as the dialogue's starting value.
				dialogue.open(delegationRecipient);
				// No result of open is checked here, so whatever getStaffAssignmentRule returns
				// afterwards is stored as the new rule.
				nodePropertySource.setPropertyValue(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS, dialogue.getStaffAssignmentRule());
				// The text is reloaded from the property source rather than from the dialogue, so
				// it shows the value the source actually kept.
				delegationRule.setText((String) nodePropertySource.getPropertyValue(NodePropertySource.PROPERTY_DELEGATION_RECIPIENTS));
			}
		});

		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 1);
		// The text's right edge sits 12 pixels left of the button, and 400 is its preferred width,
		// which the attachments can stretch or shrink.
		fd.right = new FormAttachment(delegationButton, -12);
		fd.top = new FormAttachment(0, 4);
		fd.height = 50;
		fd.width = 400;
		this.delegationRule.setLayoutData(fd);

		fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		// Aligns the button's top edge with the top of the rule text.
		fd.top = new FormAttachment(delegationRule, 0, SWT.TOP);
		fd.height = h;
		delegationButton.setLayoutData(fd);
	}

	/**
	 * Mirrors createDelegationControls, using the enquiry property and widgets; the two methods
	 * must be changed together to keep both sections alike.
	 */
	private void createEnquiryControls(Composite composite) {
		// get button height
		Shell s = new Shell();
		GC gc = new GC(s);
		gc.setFont(s.getFont());
		Point p = gc.textExtent("");
		int h = p.y;
		h = h + 5;
		gc.dispose();
		s.dispose();

		this.enquiryRule = getWidgetFactory().createText(composite, "", SWT.V_SCROLL | SWT.WRAP);
		this.enquiryRule.setEditable(false);

		this.enquiryButton = getWidgetFactory().createButton(composite, "Change...", SWT.PUSH);
		enquiryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
				if (providers.length == 0) {
					throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
				}
				StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Activator
						.getDefault().getFullService().getOrgModelManager());

				NodePropertySource nodePropertySource = (NodePropertySource) part.getAdapter(IPropertySource.class);
				String enquiryRecipient = (String) nodePropertySource.getPropertyValue(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS);

				dialogue.open(enquiryRecipient);
				nodePropertySource.setPropertyValue(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS, dialogue.getStaffAssignmentRule());
				enquiryRule.setText((String) nodePropertySource.getPropertyValue(NodePropertySource.PROPERTY_ENQUIRY_RECIPIENTS));
			}
		});

		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 1);
		fd.right = new FormAttachment(enquiryButton, -12);
		fd.top = new FormAttachment(0, 4);
		fd.height = 50;
		fd.width = 400;
		this.enquiryRule.setLayoutData(fd);

		fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.top = new FormAttachment(enquiryRule, 0, SWT.TOP);
		fd.height = h;
		enquiryButton.setLayoutData(fd);

	}

	/**
	 * Check whether nodeEditPart is valid
	 * 
	 * @param nodePart
	 *            The edited node part
	 * @return True if nodePart is no DataElementEditPart, a default node is selected, which is neither the
	 *         start-, end-, or nullnode
	 */
	private boolean isValidEditPart(DefaultNodeEditPart nodePart) {
		// The null check comes first so that no method is called on a null part, and
		// DataElementEditPart is excluded before the model is cast to Node. Start and end nodes
		// are matched by comparing IDs with the template's start and end nodes, and null nodes by
		// the template's node type for that ID.
		if (nodePart == null || nodePart instanceof DataElementEditPart || (nodePart.getTemplate().getStartNode().getID() == ((Node) nodePart.getModel()).getID())
				|| (nodePart.getTemplate().getEndNode().getID() == ((Node) nodePart.getModel()).getID())
				|| ProcessModelTools.isNullNode(nodePart.getTemplate().getNodeType(((Node) nodePart.getModel()).getID()))) {
			return false;
		} else
			return true;
	}
}
