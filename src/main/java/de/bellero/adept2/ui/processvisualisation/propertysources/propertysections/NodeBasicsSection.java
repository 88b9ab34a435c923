/*
 * Builds and runs the "Basics" tab of a tabbed property sheet for a selected process graph
 * element, which is either an ordinary node or a data element. setInput stores the selected edit
 * part in the shared part field, and refresh then reads its property source and fills the widgets.
 * For nodes, refresh shows name, description, staff assignment rule and visibility. For data
 * elements, it shows data type, user-defined type, identifier and public flag in the same rows.
 * Edits in text fields go back to the property source on Enter or on focus loss through the shared
 * modified flag; buttons, combos and dialogues write their values straight away.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.ui.dialogues.SelectIdentifierDialogue;
import de.bellero.adept2.ui.i18n.TranslateAction;
import de.bellero.adept2.ui.i18n.TranslateActionCallback;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.ConsumerString;
import de.bellero.adept2.ui.processvisualisation.propertysources.DataElementPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.IdentifierLabelProvider;
import de.bellero.adept2.ui.processvisualisation.propertysources.NodePropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.SystemDataConsumerDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class NodeBasicsSection extends AbstractPropertySection
{
	/**
	 * Pixel offset from the left edge where every value widget starts; each label spans from the
	 * left edge up to 5 px before its widget.
	 */
	private static final int BASIC_LABEL_WIDTH= 125;
	
	/**
	 * Each text field carries its property ID in its widget data, set in refresh, and
	 * storeValueOfTextField reads that ID to decide which property to write.
	 */
	Text name, description, staffAssignmentRule;
	private CLabel staffAssignmentLabel;
	private Button staffAssignmentButton;
	private CLabel visibilityLabel;
	private Button visibilityChechbox;
	
	// data field type label, combo, and ordinary text field
	CCombo dataTypeCombo;
	private Text dataTypeText;
	private CLabel dataTypeLabel;

	// user defined type label and text field
	Text userdefinedText;
	private CLabel userdefinedLabel;
	
	// identifier label, text field and selection button
	Text identifierText;
	private CLabel identifierLabel;
	Button identifierButton;
	
	// public field combo box and ordinary text field
	CCombo publicCombo;
	private Text publicText;
	private CLabel publicLabel;
	
	/**
	 * One flag shared by all text fields: any modification sets it, and a commit through Enter or
	 * focus loss clears it, so unchanged fields are never written back.
	 */
	boolean modified = false;

	private Form form;
	
	/**
	 * Edit part of the current selection, set in setInput; every listener and refresh reads it, so
	 * setInput must run before any of them.
	 */
	DefaultNodeEditPart part;
	/**
	 * Only marks the section as dirty; the actual write happens in the key or focus listener.
	 */
	private ModifyListener listener = new ModifyListener(){
		public void modifyText(ModifyEvent arg0)
		{
			modified= true;
		}
	};
	
	/**
	 * Enter commits the text field that fired the event, but only if something was typed since the
	 * last commit.
	 */
	private KeyListener keyListener = new KeyListener(){
		public void keyPressed(KeyEvent e)
		{
			if(e.keyCode == SWT.CR && modified){
				Text textField = (Text) e.getSource();
				storeValueOfTextField(textField);
				modified = false;
			}
		}

		public void keyReleased(KeyEvent e) {}
		
	};
	
	/**
	 * Leaving a modified text field commits it the same way Enter does, so a value is not lost
	 * when the user clicks elsewhere.
	 */
	private FocusListener focusListener = new FocusListener(){
		public void focusGained(FocusEvent e) {}

		public void focusLost(FocusEvent e) {
			if(modified){
				Text textField = (Text) e.getSource();
				storeValueOfTextField(textField);
				modified = false;
			}
		}
	};

	private Button descriptionButton;

	private Button nameButton;

	/**
	 * Toolbar action for translating the element's texts; refresh enables it only when the user
	 * attributes property can be changed.
	 */
	private IAction translateAction;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		
		// The form gets its heading text here, and refresh later replaces it with "Node Basics" or
		// "Data Element Basics".
		form = getWidgetFactory().createForm(parent);
		form.setText("Basics");
		getWidgetFactory().decorateFormHeading(form);
		
		// The callback reads the template and model from the part field whenever the action runs,
		// so it always follows the current selection.
		translateAction = new TranslateAction(form.getShell(), Activator.getDefault().getFullService(),
				new TranslateActionCallback()
				{
					@Override
					public ChangeableTemplate getTemplate()
					{
						return (ChangeableTemplate) part.getTemplate();
					}

					@Override
					public Set<Locale> getDefaultLocales()
					{
						// Stays null when the template has no "ProcessLocalisation" plugin data;
						// otherwise it holds the locales already used by the template's
						// translations.
						Set<Locale> ret= null;
						PluginData pluginData= part.getTemplate().getPluginData("ProcessLocalisation");
						if (pluginData != null)
						{
							TranslationDataAdapter tda= new TranslationDataAdapter("ProcessLocalisation",
									Template.class, pluginData.getPluginData());
							ret= tda.getUsedLocales();
						}
						return ret;
					}

					@Override
					public Class<?> getLocalisedProcessModelClass()
					{
						return Node.class;
					}

					@Override
					public PluginDataContainer getPluginDataContainer()
					{
						return (PluginDataContainer) part.getModel();
					}

					@Override
					public Collection<PluginData> getPluginData()
					{
						return ((PluginDataContainer) part.getModel()).getPluginDatas().values();
					}
				}, Activator.getDefault().getFullService().getUpdateManager());
		form.getToolBarManager().add(translateAction);
		// Updates the toolbar so the newly added translate action is shown in the form heading.
		form.getToolBarManager().update(false);
		
		Composite body= form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		
		body.setLayout(new FillLayout());
		
		Composite composite= getWidgetFactory().createFlatFormComposite(body);

		// Order matters: later rows attach their FormData to controls created earlier (description
		// to name, staff assignment and data type to description, visibility to the staff
		// assignment field), so those controls must already exist.
		createNameControls(composite);
		createDescriptionControls(composite);
		createStaffAssignmentControls(composite);
		createVisibilityControls(composite);
		createDataTypeControls(composite);
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		// Only structured selections whose first element is a DefaultNodeEditPart are accepted;
		// anything else fails the assertion before part is changed.
		Assert.isTrue(selection instanceof IStructuredSelection); 
		Object input = ((IStructuredSelection)selection).getFirstElement();
		Assert.isTrue(input instanceof DefaultNodeEditPart);
		this.part = (DefaultNodeEditPart) input;
	}

	/**
	 * Returns false once the node or data element behind the part has been removed from its
	 * template, which lets refresh skip a part that no longer has a model.
	 */
	public static boolean elementStillExists(DefaultNodeEditPart part)
	{
		Instance instance = part.getInstance();
		Template template;
		// For a running instance, the instance's own template is checked, because an instance
		// change can remove elements that still exist in the part's template.
		if(instance != null)
			template = instance.getTemplate();
		else
			template = part.getTemplate();
		// Data elements and nodes are looked up in separate tables of the template, each by the
		// model's ID.
		if(part instanceof DataElementEditPart){
			DataElement model = (DataElement)((DataElementEditPart) part).getModel();
			if(template.getDataElement(model.getID()) == null)
				return false;
			
		} else {
			Node model = (Node)part.getModel();
			if(template.getNode(model.getID()) == null)
				return false;
		}
		return true;
	}

	@Override
	public void refresh()
	{
		// Leaves the widgets showing their old values when the element was deleted, because the
		// property source can no longer supply values for it.
		if (!elementStillExists(part)) return;

		String title;
		if (part instanceof DataElementEditPart)
			title = "Data Element Basics";
		else
			title = "Node Basics";
		form.setText(title); 

		// Listeners are taken off before the setText calls below so that filling the fields from
		// the model does not mark them as modified and trigger a write-back.
		name.removeModifyListener(listener);
		name.removeFocusListener(focusListener);
		name.removeKeyListener(keyListener);
		description.removeModifyListener(listener);
		description.removeFocusListener(focusListener);
		description.removeKeyListener(keyListener);
		
		// The property source decides both the values and which fields may be changed; each
		// arePropertiesChangeable call below sets editability from it.
		AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);
		
		translateAction.setEnabled(properties.arePropertiesChangeable(NodePropertySource.PROPERTY_USER_ATTRIBUTES));
		
		String nameID, descID;
		if (part instanceof DataElementEditPart)
		{
			nameID = DataElementPropertySource.PROPERTY_NAME;
			descID = DataElementPropertySource.PROPERTY_DESCRIPTION;
		}
		else
		{
			nameID = NodePropertySource.PROPERTY_NAME;
			descID = NodePropertySource.PROPERTY_DESCRIPTION;
		}

		// A Node value is read through its getter; any other value is cast to String and shown as
		// it is.
		Object nameValue= properties.getPropertyValue(nameID);
		if (nameValue instanceof Node)
			name.setText(((Node)nameValue).getName());
		else
			name.setText((String) nameValue);
		
		// Stores the property ID that storeValueOfTextField will use when this field is committed.
		name.setData(nameID);
		name.addFocusListener(focusListener);
		name.addModifyListener(listener);
		name.addKeyListener(keyListener);
		name.setEditable(properties.arePropertiesChangeable(nameID));
		nameButton.setEnabled(properties.arePropertiesChangeable(nameID));
		
		Object descriptionValue= properties.getPropertyValue(descID);
		if (descriptionValue instanceof Node)
			description.setText(((Node)descriptionValue).getDescription());
		else
			description.setText((String) descriptionValue);
		
		description.setData(descID);
		description.addFocusListener(focusListener);
		description.addModifyListener(listener);
		description.setEditable(properties.arePropertiesChangeable(descID));
		descriptionButton.setEnabled(properties.arePropertiesChangeable(descID));
		
		
		// Data elements hide the staff assignment and visibility rows and show the data type rows,
		// which occupy the same vertical slots.
		if(part instanceof DataElementEditPart) {
			makeSARVisible(false);
			makeVisibilityCheckboxVisible(false);
			makeDataTypeVisible(true);
			
			String userdefinedID = DataElementPropertySource.PROPERTY_USER_DEFINED_TYPE;
			String userdefinedType = (String) properties.getPropertyValue(userdefinedID);
			// A missing user-defined type is shown as an empty field instead of passing null to
			// setText.
			userdefinedText.setText(userdefinedType == null ? "" : userdefinedType);
			userdefinedText.setData(userdefinedID);
			userdefinedText.addFocusListener(focusListener);
			userdefinedText.addModifyListener(listener);
			userdefinedText.addKeyListener(keyListener);
			
			UUID identifierID = ((DataElement)part.getModel()).getIdentifierID();
			// Shows the identifier as text produced by the label provider from its UUID; the field
			// stays read-only, and the Select button changes it.
			identifierText.setText(new IdentifierLabelProvider().getText(identifierID));
			identifierText.setData(DataElementPropertySource.PROPERTY_IDENTIFIER);
			
			Object publicValue = properties.getPropertyValue(DataElementPropertySource.PROPERTY_PUBLIC);
			// An Integer selects a combo entry: index 0 is "true" and index 1 is "false", as added
			// in createDataTypeControls. Any other value is cast to Boolean and shown in the
			// read-only text field.
			if(publicValue instanceof Integer) {
				publicText.setVisible(false);
				publicCombo.setVisible(true);
				publicCombo.select((Integer)properties.getPropertyValue(DataElementPropertySource.PROPERTY_PUBLIC));
			} else {
				publicCombo.setVisible(false);
				publicText.setVisible(true);
				publicText.setText(((Boolean)properties.getPropertyValue(DataElementPropertySource.PROPERTY_PUBLIC)).toString());
			}
			
			Object dataType = properties.getPropertyValue(DataElementPropertySource.PROPERTY_TYPE);
			// An Integer is an index into the combo, whose entries follow AdeptDataType order. The
			// user-defined type field is editable only when that index equals the USERDEFINED
			// ordinal, and the identifier button is enabled.
			if(dataType instanceof Integer) {
				dataTypeText.setVisible(false);
				dataTypeCombo.setVisible(true);
				dataTypeCombo.select((Integer)dataType);
				userdefinedText.setEditable(((Integer)dataType) == AdeptDataType.USERDEFINED.ordinal());
				identifierButton.setEnabled(true);
			} else {
				// Otherwise the value is cast to AdeptDataType and shown read-only, with the
				// user-defined type and identifier selection locked.
				dataTypeCombo.setVisible(false);
				dataTypeText.setVisible(true);
				dataTypeText.setText(((AdeptDataType)(properties.getPropertyValue(DataElementPropertySource.PROPERTY_TYPE))).toString());
				dataTypeCombo.setData(DataElementPropertySource.PROPERTY_TYPE);
				userdefinedText.setEditable(false);
				identifierButton.setEnabled(false);
			}
			
		} else { // Node
			makeDataTypeVisible(false);
			makeSARVisible(true);
			makeVisibilityCheckboxVisible(true);
			
			Object staffAssignment= properties.getPropertyValue(NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE);
			// A Node value enables the Edit button and displays the node's rule; any other value
			// is shown as a plain string with editing disabled.
			if (staffAssignment instanceof Node) {
				staffAssignmentButton.setEnabled(true);
				staffAssignmentRule.setText(((Node)staffAssignment).getStaffAssignmentRule());
			} else {
				staffAssignmentButton.setEnabled(false);
				staffAssignmentRule.setText((String) staffAssignment);
			}
			
			staffAssignmentRule.setData(NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE);
          
			Object visibilityValue= properties.getPropertyValue(NodePropertySource.PROPERTY_NODE_VISIBILITY);
			// An Integer value makes the checkbox editable, and 1 means checked, which hides the
			// node. Otherwise the checkbox is disabled and checked only when the value is the
			// string "invisible".
			if (visibilityValue instanceof Integer)
			{
				visibilityChechbox.setEnabled(true);
				visibilityChechbox.setSelection(((Integer)visibilityValue).intValue() == 1);
			}
			else
			{
				visibilityChechbox.setEnabled(false);
				visibilityChechbox.setSelection("invisible".equals(visibilityValue)); // FIXME localisation
			}
		}
	}
	/**
	 * Also toggles the name and description Edit buttons, so those consumer dialogues are offered
	 * only for nodes.
	 */
	private void makeSARVisible(boolean visible) {
		staffAssignmentButton.setVisible(visible);
		staffAssignmentLabel.setVisible(visible);
		staffAssignmentRule.setVisible(visible);
		
		nameButton.setVisible(visible);
		descriptionButton.setVisible(visible);
		// Redraws the shared parent so that hidden widgets in the overlapping rows are cleared
		// from the screen.
		staffAssignmentRule.getParent().redraw();
	}
	
	private void makeVisibilityCheckboxVisible(boolean visible) {
		visibilityLabel.setVisible(visible);
		visibilityChechbox.setVisible(visible);
		
		visibilityChechbox.getParent().redraw();
	}
	
	/**
	 * The data type text field is always hidden here; refresh then decides for each element
	 * whether the combo or the text field is shown.
	 */
	private void makeDataTypeVisible(boolean visible){
		dataTypeLabel.setVisible(visible);
		dataTypeCombo.setVisible(visible);
		dataTypeText.setVisible(false);
		
		userdefinedLabel.setVisible(visible);
		userdefinedText.setVisible(visible);
		
		identifierLabel.setVisible(visible);
		identifierText.setVisible(visible);
		identifierButton.setVisible(visible);
		
		publicLabel.setVisible(visible);
		publicCombo.setVisible(visible);
		publicText.setVisible(visible);
		dataTypeCombo.getParent().redraw();
	}
	
	/**
	 * Writes the field's text to the property named by its widget data, using the part's current
	 * property source.
	 */
	void storeValueOfTextField(Text textField){
		String propertyID = (String) textField.getData();
		String value = textField.getText();
		AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);
		// The IDs are compared by reference (==) with the NodePropertySource constants. A match
		// wraps the text in a ConsumerString with the node's parameter bindings, and any other ID
		// gets the raw string.
		if (propertyID == NodePropertySource.PROPERTY_NAME || propertyID == NodePropertySource.PROPERTY_DESCRIPTION
				|| propertyID == NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE || propertyID == NodePropertySource.PROPERTY_GROUP_NAME)
		{
			// Builds the dependency provider from the template and node ID to supply the bindings
			// that the ConsumerString carries.
			NodeDependencyProvider provider= new NodeDependencyProvider(part.getTemplate(), ((Node)part.getModel()).getID());
			properties.setPropertyValue(propertyID, new ConsumerString(value, provider.getParameterBindings()));
		}
		else
			properties.setPropertyValue(propertyID, value);
	}

	private void createNameControls(Composite composite)
	{
		// A temporary shell measures the default font's line height. The button height is that
		// height plus 5, so a 15 px font gives 20 px buttons; the GC and shell are disposed right
		// after.
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point= gc.textExtent("");
		int buttonHeight= point.y + 5;
		gc.dispose();
		shell.dispose();

		CLabel nameLabel = getWidgetFactory().createCLabel(composite, "Name:");
		name = getWidgetFactory().createText(composite, "");
		nameButton = getWidgetFactory().createButton(composite, "Edit...", SWT.PUSH);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(name, -5);
		// Each label is centred vertically on its value widget and ends 5 px to the left of it.
		data.top = new FormAttachment(name, 0, SWT.CENTER);
		nameLabel.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(nameButton, -5);
		// The name row is the top anchor of the layout, 14 px below the composite's top edge;
		// every other row chains below it.
		data.top = new FormAttachment(0, 14);
		data.width = 200;
		name.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(name, 0, SWT.CENTER);
		data.height = buttonHeight;
		nameButton.setLayoutData(data);

		name.addModifyListener(listener);
		name.addFocusListener(focusListener);
		name.addKeyListener(keyListener); 
		
		nameButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// Opens the system data consumer dialogue for the node name and copies the
				// confirmed text back into the name field.
				editSystemConsumer("Node Name", NodePropertySource.PROPERTY_NAME, n -> n.getName(), s -> name.setText(s));
			}
		});
	}
	
	private void createDescriptionControls(Composite composite)
	{
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point= gc.textExtent("");
		int buttonHeight= point.y + 5;
		gc.dispose();
		shell.dispose();
		
		CLabel descriptionLabel = getWidgetFactory().createCLabel(composite, "Description:");
		// Wrapping multi-line field with a vertical scrollbar and a fixed height of 50 px, set
		// below.
		description = getWidgetFactory().createText(composite, "", SWT.WRAP | SWT.V_SCROLL);
		descriptionButton = getWidgetFactory().createButton(composite, "Edit...", SWT.PUSH);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(description, -5);
		// The label is top-aligned here instead of centred, because the description field is
		// taller than one line.
		data.top = new FormAttachment(description, 0, SWT.TOP);
		descriptionLabel.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(descriptionButton, -5);
		data.top = new FormAttachment(name, 4);
		data.height = 50;
		data.width = 200;
		description.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(description, 0, SWT.TOP);
		data.height= buttonHeight;
		descriptionButton.setLayoutData(data);

		description.addModifyListener(listener);
		description.addFocusListener(focusListener);
		description.addKeyListener(keyListener);	
		
		descriptionButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				editSystemConsumer("Node Description", NodePropertySource.PROPERTY_DESCRIPTION, n -> n.getDescription(), s -> description.setText(s));
			}
			
		});
	}
	
	private void createStaffAssignmentControls(Composite composite)
	{
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point= gc.textExtent("");
		int buttonHeight= point.y + 5;
		gc.dispose();
		shell.dispose();
		
		staffAssignmentLabel= getWidgetFactory().createCLabel(composite, "Staff Assignment:");
		
		staffAssignmentRule= getWidgetFactory().createText(composite, "");
		// The rule cannot be typed into; it changes only through the Edit button's dialogue.
		staffAssignmentRule.setEditable(false);
		staffAssignmentButton= getWidgetFactory().createButton(composite, "Edit...", SWT.PUSH);
		staffAssignmentButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// Only the first registered provider is used; with no providers, the click ends in
				// the RuntimeException below.
				StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
				if(providers.length > 0) {
					StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(
											PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							                Activator.getDefault().getFullService().getOrgModelManager());
				
					// Casts to NodePropertySource, because the button is visible only while a node
					// is selected.
					NodePropertySource properties= (NodePropertySource)part.getAdapter(IPropertySource.class);
					Object staffAssignment= properties.getPropertyValue(NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE);
					assert(staffAssignment instanceof Node);
					Node node= (Node)staffAssignment;
					if (node != null)
					{
						Template template= part.getTemplate();
						NodeDependencyProvider provider= new NodeDependencyProvider(template, node.getID());
						
						// The dialogue receives the current rule and the node's dependency
						// provider so it can offer and record parameter bindings.
						dialogue.open(node.getStaffAssignmentRule(), provider);
						
						Map<String, Dependency> bindings= provider.getParameterBindings();
						// The dialogue's bindings are merged into the provider's, and on duplicate
						// keys the dialogue's entries replace the existing ones.
						bindings.putAll(dialogue.getParameterBindings());
						properties.setPropertyValue(NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE, new ConsumerString(dialogue.getStaffAssignmentRule(), bindings));
						// The field is refilled from the template node after the write, so it
						// shows the rule as stored in the model and not the raw dialogue text.
						staffAssignmentRule.setText(template.getNode(node.getID()).getStaffAssignmentRule());
					}
				}
				else
					throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
              	
			}
			
		});
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(staffAssignmentRule, -5);
		data.top = new FormAttachment(staffAssignmentRule, 0, SWT.CENTER);
		staffAssignmentLabel.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(staffAssignmentButton, -5);
		// Shares its vertical slot below the description with the data type combo; makeSARVisible
		// and makeDataTypeVisible keep only one of them shown.
		data.top = new FormAttachment(description, 4);
		data.width = 200;
		staffAssignmentRule.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(staffAssignmentRule, 0, SWT.CENTER);
		data.height = buttonHeight;
		staffAssignmentButton.setLayoutData(data);
	}
	
	private void createVisibilityControls(Composite composite)
	{
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point= gc.textExtent("");
		int buttonHeight= point.y + 5;
		gc.dispose();
		shell.dispose();
		
		visibilityLabel = getWidgetFactory().createCLabel(composite, "Visibility:");
		visibilityChechbox = getWidgetFactory().createButton(composite, "Hide the node in the process template?", SWT.CHECK /* FIXME localisation */);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(visibilityChechbox, -5);
		data.top = new FormAttachment(visibilityChechbox, 0, SWT.TOP);
		visibilityLabel.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		// Placed 14 px below the staff assignment row.
		data.top = new FormAttachment(staffAssignmentRule, 14);
		data.height= buttonHeight;
		visibilityChechbox.setLayoutData(data);
		
		visibilityChechbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				NodePropertySource properties= (NodePropertySource)part.getAdapter(IPropertySource.class);
				// Checked, meaning hide the node, is stored as 1 and unchecked as 0, the same
				// encoding refresh reads back.
				int checked = ((Button)event.getSource()).getSelection() ? 1 : 0;
				properties.setPropertyValue(NodePropertySource.PROPERTY_NODE_VISIBILITY, checked);
			}
		});
	}
	

	private void createDataTypeControls(Composite composite){
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point= gc.textExtent("");
		int buttonHeight= point.y + 5;
		gc.dispose();
		shell.dispose();

		dataTypeLabel = getWidgetFactory().createCLabel(composite, "Data Type:");
		// Combo entries are added in AdeptDataType.values() order, so a selection index equals the
		// enum ordinal that refresh and the focus listener compare against.
		dataTypeCombo = getWidgetFactory().createCCombo(composite, SWT.PUSH);
		
		for(AdeptDataType dataElementType : AdeptDataType.values())
		{
			dataTypeCombo.add(dataElementType.toString());
		}
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(description, 4);
		dataTypeCombo.setLayoutData(data);
		
		// The type is written when the combo loses focus, not on each selection change.
		dataTypeCombo.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				DataElementPropertySource properties = (DataElementPropertySource) part.getAdapter(IPropertySource.class);
				properties.setPropertyValue(DataElementPropertySource.PROPERTY_TYPE, dataTypeCombo.getSelectionIndex());
				// Choosing USERDEFINED unlocks the user-defined type field only while it is empty.
				// Choosing any other type clears the user-defined type in both the model and the
				// field, and locks the field.
				if(dataTypeCombo.getSelectionIndex() == (ProcessConstants.AdeptDataType.USERDEFINED.ordinal())) {
					if(userdefinedText.getText().equals(""))
						userdefinedText.setEditable(true);
				} else {
					properties.setPropertyValue(DataElementPropertySource.PROPERTY_USER_DEFINED_TYPE, "");
					userdefinedText.setText("");
					userdefinedText.setEditable(false);
				}
			}
		});
		
		dataTypeText = getWidgetFactory().createText(composite,"");
		dataTypeText.setEditable(false);
		// Reuses the combo's FormData object, so the read-only text field sits exactly where the
		// combo is and only one of the two is made visible.
		dataTypeText.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(dataTypeCombo, -5);
		data.top = new FormAttachment(dataTypeCombo, 0, SWT.CENTER);
		dataTypeLabel.setLayoutData(data);
		
		userdefinedText = getWidgetFactory().createText(composite,"");
		userdefinedText.setEditable(false);
		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		// The data element rows chain downwards: user-defined type below the type combo,
		// identifier below that, and public flag below the identifier.
		data.top = new FormAttachment(dataTypeCombo, 4);
		userdefinedText.setLayoutData(data);
		
		userdefinedLabel = getWidgetFactory().createCLabel(composite, "User Defined Type:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(userdefinedText, -5);
		data.top = new FormAttachment(userdefinedText, 0, SWT.CENTER);
		userdefinedLabel.setLayoutData(data);
		
		identifierLabel = getWidgetFactory().createCLabel(composite, "Identifier:");
		identifierText = getWidgetFactory().createText(composite,"");
		identifierText.setEditable(false);
		identifierButton = getWidgetFactory().createButton(composite, "Select", SWT.PUSH);
		identifierButton.addSelectionListener(new SelectionAdapter() {
			@Override 
			public void widgetSelected(SelectionEvent e){
				ADEPT2ClientService service = Activator.getDefault().getFullService();
				SessionToken session = service.getSessionToken();
				Shell parent = identifierButton.getShell();
				String pluginID = Activator.getDefault().getPluginID();
				DataElement dataElement = (DataElement)((DataElementEditPart)part).getModel();
				try {
					// Loads the latest identifiers from the activity repository to populate the
					// selection dialogue; a service failure here ends in the catch block.
					Collection<Identifier> identifiers = service.getActivityRepository().getIdentifierManager().getLatestIdentifiers(session, false);
					UUID identifierID = dataElement.getIdentifierID();
					dataElement.getName();
					
					// The dialogue is opened with the data element's current identifier ID as its
					// preset.
					SelectIdentifierDialogue dialogue = new SelectIdentifierDialogue(
							session,
							parent,
							pluginID,
							identifiers,
							service.getFilterFactory(),
							identifierID,
							true,
							null);
					int response = dialogue.open();
					// Only OK changes anything, and cancelling leaves both the model and the field
					// untouched.
					if(response == Dialog.OK){
						// new identifier selected
						Identifier newIdentifier = dialogue.getIdentifier();
						// A null choice stores IDENTIFIER_NOT_SET and shows "<not set>".
						if (newIdentifier == null) {
							// not set
							DataElementPropertySource properties = (DataElementPropertySource) part.getAdapter(IPropertySource.class);
							properties.setPropertyValue(DataElementPropertySource.PROPERTY_IDENTIFIER, ProcessConstants.IDENTIFIER_NOT_SET);
							identifierText.setText("<not set>"); 
						} else {
							// Choosing the identifier that is already set skips the write, so the
							// model is not changed needlessly.
							if(!newIdentifier.getID().equals(identifierID)){
								DataElementPropertySource properties = (DataElementPropertySource) part.getAdapter(IPropertySource.class);
								properties.setPropertyValue(DataElementPropertySource.PROPERTY_IDENTIFIER, newIdentifier.getID());							
								identifierText.setText(newIdentifier.getName());
							}
						}
					}
	                
				} catch(ADEPT2ServiceException ex) {
					String msg = "Could not create identifier selection dialogue. A problem occurred while getting the available identifiers from the activity repository.";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				}
			}
		});
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(identifierText, -5);
		data.top = new FormAttachment(identifierText, 0, SWT.CENTER);
		identifierLabel.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(identifierButton, -5);
		data.top = new FormAttachment(userdefinedText, 4);
		data.width = 200;
		identifierText.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(identifierText, 0, SWT.CENTER);
		data.height = buttonHeight;
		identifierButton.setLayoutData(data);
		
		publicCombo = getWidgetFactory().createCCombo(composite,SWT.PUSH);
		publicCombo.add("true");
		// Index 0 is "true" and index 1 is "false"; refresh selects by this index, and the focus
		// listener stores it.
		publicCombo.add("false");
		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(identifierText, 4);
		publicCombo.setLayoutData(data);
		
		publicCombo.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				DataElementPropertySource properties = (DataElementPropertySource) part.getAdapter(IPropertySource.class);
				// Stores the selected index, so "true" is written as 0 and "false" as 1.
				properties.setPropertyValue(DataElementPropertySource.PROPERTY_PUBLIC, publicCombo.getSelectionIndex());
			}
		});

		publicText = getWidgetFactory().createText(composite, "");
		publicText.setEditable(false);
		// Shares the combo's FormData, so the read-only text field overlays the combo and refresh
		// shows one or the other.
		publicText.setLayoutData(data);
		publicLabel = getWidgetFactory().createCLabel(composite, "Is Public:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(publicCombo, -5);
		data.top = new FormAttachment(publicCombo, 0, SWT.CENTER);
		publicLabel.setLayoutData(data);
	}

	/**
	 * Generic editor for a node text property that may contain system data consumers.
	 * valueProvider extracts the current text from a Node value, and setter updates the section's
	 * widget after a confirmed change.
	 */
	protected void editSystemConsumer(String title, String nodeProp, Function<Node, String> valueProvider, Consumer<String> setter)
	{
		SystemDataConsumerDialogue dialogue= new SystemDataConsumerDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title);
		AbstractPropertySource properties= (AbstractPropertySource)part.getAdapter(IPropertySource.class);
		// The property may come back as the Node itself or as a plain String, so both forms are
		// turned into the dialogue's starting text.
		Object valueObject= properties.getPropertyValue(nodeProp);
		final String oldValue;
		if (valueObject instanceof Node)
			oldValue= valueProvider.apply((Node)valueObject);
		else
			oldValue= (String) valueObject;
		
		Node node= (Node) part.getModel();
		if (node != null)
		{
			Template template= part.getTemplate();
			// Lets the dialogue check a candidate value and its bindings with the property
			// source's aboutToChange before it accepts them.
			BiFunction<String, Map<String, Dependency>, String> isPossible= (s, pb) -> properties.aboutToChange(nodeProp, new ConsumerString(s, pb));
			// The dialogue gets the node's dependency provider; a false result from open leaves
			// the property and the widget unchanged.
			if(dialogue.open(oldValue, false, new NodeDependencyProvider(template, node.getID()), isPossible))
			{
				// Writes the confirmed text with the dialogue's parameter bindings, then mirrors
				// the text into the section's field.
				properties.setPropertyValue(nodeProp, new ConsumerString(dialogue.getConsumerString(), dialogue.getParameterBindings()));
				setter.accept(dialogue.getConsumerString());
			}
		}
	}
}
