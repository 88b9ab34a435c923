/*
 * Shows and edits the name, instance name template, description and supervisor of a process
 * template in one section of a tabbed properties sheet. setInput adapts the selected element to an
 * AbstractPropertySource, refresh copies its property values into the text fields and binds each
 * field to its property ID through setData, and the shared listeners write a field back through
 * storeValueOfTextField when Enter is pressed or focus leaves after an edit. The supervisor is
 * picked in a dialogue built from the org model rather than typed. Fields are editable, and the
 * translate toolbar action enabled, only while the template is a ChangeableTemplate.
 * createControls must run before setInput and refresh, because both use the form and widgets it
 * builds.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.dialogues.QualifiedAgentDialogue;
import de.bellero.adept2.ui.i18n.TranslateAction;
import de.bellero.adept2.ui.i18n.TranslateActionCallback;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.TemplatePropertySource;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import nl.ProcessVisMessagesLoader;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class TemplateBasicsSection extends AbstractPropertySection {

	/**
	 * Pixel offset from the left edge where every input field starts; each label fills the column
	 * to its left and ends 5 pixels before its field, so a label spans roughly 0 to 180 pixels.
	 */
	private static final int BASIC_LABEL_WIDTH = 185;
	
	private IAction translateAction;
	
	private Text name, instanceNameTemplate, description;
	Text supervisor;
	private Button supervisorButton;
	/**
	 * One dirty flag shared by all edited text fields: any edit sets it, and the key or focus
	 * listener clears it after storing, so an unchanged field is not written back.
	 */
	boolean modified = false;
	
	private Form form;
	
	/**
	 * Set by setInput; while it is null, refresh does nothing and every field stays read-only.
	 */
	AbstractPropertySource properties;
	
	private ModifyListener listener = new ModifyListener(){
		@Override
		public void modifyText(ModifyEvent event) {
			modified = true;
		}	
	};
	
	private KeyListener keyListener = new KeyListener(){

		// Enter (key code 13) stores the value of the text field
		@Override
		public void keyPressed(KeyEvent e) {
			if(e.keyCode == SWT.CR && modified) {
				final Text textField = (Text) e.getSource();
				storeValueOfTextField(textField);
				modified = false;
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {			
		}
		
	};
	
	private FocusListener focusListener = new FocusListener(){
		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (modified) {
				Text textField = (Text) e.getSource();
				storeValueOfTextField(textField);
				modified = false;
			}
		}
	};
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		form = getWidgetFactory().createForm(parent);
		form.setText("Template Basics");
		
		getWidgetFactory().decorateFormHeading(form);
		
		// The callback reads the current input each time it is called, so it returns null for the
		// template, plugin data container and plugin data until setInput has supplied a property
		// source.
		translateAction = new TranslateAction(form.getShell(),
				Activator.getDefault().getFullService(), new TranslateActionCallback() {
					@Override
					public ChangeableTemplate getTemplate() {
						// The template is cast to ChangeableTemplate, which only holds for
						// editable inputs.
						return Optional.ofNullable(properties) //
								.map(p -> p.getTemplate()) //
								.map(t -> (ChangeableTemplate) t) //
								.orElse(null);
					}

					@Override
					public Set<Locale> getDefaultLocales() {
						return null;
					}

					@Override
					public Class<?> getLocalisedProcessModelClass() {
						return Template.class;
					}

					@Override
					public PluginDataContainer getPluginDataContainer() {
						return properties == null ? null : properties.getTemplate();
					}

					@Override
					public Collection<PluginData> getPluginData() {
						return Optional.ofNullable(properties) //
								.map(p -> p.getTemplate()) //
								.map(t -> t.getPluginDatas().values()) //
								.orElse(null);
					}

				}, Activator.getDefault().getFullService().getUpdateManager());
		form.getToolBarManager().add(translateAction);
		form.getToolBarManager().update(false);

		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(new FillLayout());
		
		Composite composite = getWidgetFactory().createFlatFormComposite(body);
		// Each later group attaches below the field built by the previous one (instance name under
		// name, description under instance name, supervisor under description), so this order must
		// be kept.
		createNameControls(composite);
		createInstanceNameControls(composite);
		createDescriptionControls(composite);
		createSupervisorControls(composite);
		
		// No input exists yet, so this leaves every field read-only and the supervisor button
		// disabled until refresh runs with a changeable template.
		setEditableStateOfFields();
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Only the first selected element is used; input that cannot be adapted ends in a
		// RuntimeException, while an adaptable one whose adapter is not an AbstractPropertySource
		// returns without change.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		if (input instanceof IAdaptable) {
			Object adapter =  ((IAdaptable) input).getAdapter(IPropertySource.class);
			if(adapter instanceof AbstractPropertySource){
				properties = (AbstractPropertySource)adapter;
				// A non-changeable template only changes the heading here; refresh and
				// setEditableStateOfFields lock the fields.
				if(!(properties.getTemplate() instanceof ChangeableTemplate)){
					form.setText("Template Basics (read only)");
				}
			}
			return;
		}
		throw new RuntimeException("TemplateBasicsSection.setInput was called with an unexpected edit part: "+input);
	}
	
	public void refresh() {
		if (properties == null) {
			// no input has been set yet
			return;
		}

		// remove listeners
		name.removeModifyListener(listener);
		name.removeFocusListener(focusListener);
		name.removeKeyListener(keyListener);
		
		instanceNameTemplate.removeModifyListener(listener);
		instanceNameTemplate.removeFocusListener(focusListener);
		instanceNameTemplate.removeKeyListener(keyListener);
		
		description.removeModifyListener(listener);
		description.removeFocusListener(focusListener);
		description.removeKeyListener(keyListener);
		
		translateAction.setEnabled(properties.getTemplate() instanceof ChangeableTemplate);
		
		String nameID = TemplatePropertySource.PROPERTY_NAME;
		name.setText((String) properties.getPropertyValue(nameID));
		// The property ID stored as widget data is what storeValueOfTextField later reads to know
		// which property to set.
		name.setData(nameID);
		name.addFocusListener(focusListener);
		name.addModifyListener(listener);
		name.addKeyListener(keyListener);
		
		String instanceNameID = TemplatePropertySource.PROPERTY_INSTANCE_NAME_TEMPLATE;
		String instanceNameTemplateString = (String) properties.getPropertyValue(instanceNameID);
		if (instanceNameTemplateString == null) {
			// SWT Text rejects a null string, so a missing instance name template is shown as an
			// empty field.
			instanceNameTemplateString = "";
		}
		instanceNameTemplate.setText(instanceNameTemplateString);
		instanceNameTemplate.setData(instanceNameID);
		instanceNameTemplate.addFocusListener(focusListener);
		instanceNameTemplate.addModifyListener(listener);
		instanceNameTemplate.addKeyListener(keyListener);
	
		
		String descID = TemplatePropertySource.PROPERTY_DESCRIPTION;
		description.setText((String) properties.getPropertyValue(descID));
		description.setData(descID);
		description.addFocusListener(focusListener);
		description.addModifyListener(listener);
		
		Object agent = properties.getPropertyValue(TemplatePropertySource.PROPERTY_SUPERVISOR_AGENT);
		if(agent != null){
			supervisor.setText(agent.toString());
		} else {
			// The supervisor field is display-only text; a null agent is shown as a placeholder
			// instead of a value.
			supervisor.setText("<not set>");
		}
		
		setEditableStateOfFields();		
	}
	
	/**
	 * Makes text fields editable if corresponding template is changeable and disables text fields otherwise.
	 */
	private void setEditableStateOfFields(){
		// Both the null check and the type check are needed: the method also runs from
		// createControls before any input exists.
		if(properties != null && properties.getTemplate() instanceof ChangeableTemplate){
			name.setEditable(true);
			instanceNameTemplate.setEditable(true);
			description.setEditable(true);
			supervisor.setEditable(true);
			supervisorButton.setEnabled(true);
		} else {
			name.setEditable(false);
			instanceNameTemplate.setEditable(false);
			description.setEditable(false);
			supervisor.setEditable(false);
			supervisorButton.setEnabled(false);
		}
	}


	/**
	 * Stores the text of the given text field as the value of the property it is bound to.
	 */
	void storeValueOfTextField(Text textField) {
		// Relies on refresh having stored the property ID as the field's data and on properties
		// being set; the text is passed unchanged, so an empty field stores an empty string.
		String propertyID = (String)textField.getData();
		String value = textField.getText();
		properties.setPropertyValue(propertyID, value);
	}

	private void createNameControls(Composite composite) {
		name = getWidgetFactory().createText(composite, "");
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);		
		data.right = new FormAttachment(100, 0);
		// The name field sits 14 pixels below the top and stretches from the label column to the
		// right edge.
		data.top = new FormAttachment(0, 14);
		data.width = 200;
		name.setLayoutData(data);

		name.addModifyListener(listener);
		name.addFocusListener(focusListener);
		name.addKeyListener(keyListener);
		
		CLabel nameLabel = getWidgetFactory().createCLabel(composite, "Name:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(name, -5);
		// Centring on the field keeps the label aligned with the single-line text.
		data.top = new FormAttachment(name, 0, SWT.CENTER);
		nameLabel.setLayoutData(data);
	}
	
	private void createInstanceNameControls(Composite composite) {
		instanceNameTemplate = getWidgetFactory().createText(composite, "");
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);		
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(name, 4);
		data.width = 200;
		instanceNameTemplate.setLayoutData(data);

		instanceNameTemplate.addModifyListener(listener);
		instanceNameTemplate.addFocusListener(focusListener);
		instanceNameTemplate.addKeyListener(keyListener);
		
		CLabel nameLabel = getWidgetFactory().createCLabel(composite, "Instance Name Template:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(instanceNameTemplate, -5);
		data.top = new FormAttachment(instanceNameTemplate, 0, SWT.CENTER);
		nameLabel.setLayoutData(data);
	}

	private void createDescriptionControls(Composite composite) {
		// Multi-line field with wrapping and a vertical scroll bar, given a fixed height of 50
		// pixels below.
		description = getWidgetFactory().createText(composite, "", SWT.V_SCROLL | SWT.WRAP);
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);		
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(instanceNameTemplate, 4);
		data.height = 50;
		data.width = 200;
		description.setLayoutData(data);

		description.addModifyListener(listener);
		description.addFocusListener(focusListener);
		description.addKeyListener(keyListener);
		
		CLabel descriptionLabel = getWidgetFactory().createCLabel(composite, "Description:");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(description, -5);
		// Aligned with the field's top rather than its centre because the description box is
		// taller than one line.
		data.top = new FormAttachment(description, 0, SWT.TOP);
		descriptionLabel.setLayoutData(data);
	}

	private void createSupervisorControls(Composite composite) {
		// measure the font height to size the button
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		Point point = gc.textExtent("");
		int buttonHeight = point.y + 5;
		gc.dispose();
		shell.dispose();
		
		CLabel label = getWidgetFactory().createCLabel(composite, "Template Supervisor:");
		supervisor = getWidgetFactory().createText(composite, "");
		// Read-only at creation; setEditableStateOfFields later sets its state from the template,
		// and the value only changes through the button.
		supervisor.setEditable(false);
		
		supervisorButton = getWidgetFactory().createButton(composite, "Change...", SWT.PUSH);
		supervisorButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event) {
				ADEPT2ClientService clientService = Activator.getDefault().getFullService();

				Locale locale = clientService.getActiveAgent().getLocale();
				Messages messages = ProcessVisMessagesLoader.forLocale(locale);
				
				// A set, so a pair of agent and org position found more than once appears only
				// once in the dialogue.
				Set<QualifiedAgent> possibleAgents = new HashSet<>();
				
				try {
					SessionToken session = clientService.getSessionToken();
					ModelExplorer modelExplorer = clientService.getOrgModelManager().getModelExplorer();
					// For every agent entity, each org position it occupies becomes one
					// QualifiedAgent pairing the agent's ID and user name with the position's ID
					// and name.
					for (Entity entity : modelExplorer.getEntities(session, EntityType.AGENT, true)) {
						List<Entity> orgPositionEntities = modelExplorer.getRelatedEntities(session, //
								EntityType.AGENT, entity.getInteger("id"),
								RelationType.ORG_POSITION_OCCUPATION, false, true);

						for (Entity orgPosition : orgPositionEntities) {
							QualifiedAgent qa = QualifiedAgent.create(entity.getInteger("id"), entity.getString("userName"),
									orgPosition.getInteger("id"), orgPosition.getString("name"));
							possibleAgents.add(qa);
						}
					}

				} catch (DataSourceException e) {
					String message = "Error in the data source. Data source not available";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
				}
				
				// The active agent's own qualified agent is always offered, and it is also passed
				// as the dialogue's initial agent.
				QualifiedAgent qa = clientService.getActiveAgent().getQualifiedAgent();
				possibleAgents.add(qa);
				QualifiedAgentDialogue dia = new QualifiedAgentDialogue(composite.getShell(), 
						messages.subMessages("SupervisorQA."), possibleAgents, false, false, false, qa);

				if(dia.open() == Window.OK) {
					// Only the first agent of the returned selection is used.
					QualifiedAgent agent = (QualifiedAgent) dia.getSelectedAgents().toArray()[0];
					properties.setPropertyValue(TemplatePropertySource.PROPERTY_SUPERVISOR_AGENT, agent);
					// The shown text is read back from the template after the change, so it
					// reflects what the property source actually stored.
					supervisor.setText(properties.getTemplate().getSupervisorAgent().toString());
				}				
			}
		});		
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(supervisor, -5);
		data.top = new FormAttachment(supervisor, 0, SWT.CENTER);
		label.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0, BASIC_LABEL_WIDTH);		
		// The supervisor field ends 5 pixels before the button, which is pinned to the right edge,
		// so the field takes all remaining width.
		data.right = new FormAttachment(supervisorButton, -5);
		data.top = new FormAttachment(description, 4);
		data.width = 200;
		supervisor.setLayoutData(data);
					
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(supervisor, 0, SWT.CENTER);
		// Uses the measured line height so the button matches the text size rather than the
		// toolkit's default button height.
		data.height = buttonHeight;
		supervisorButton.setLayoutData(data);
	}

}
