/*
 * Provides the "Grouping" tab of a tabbed property sheet, where a user edits the group name and
 * group execution context of the selected process node. setInput remembers the selected
 * DefaultNodeEditPart, and refresh reads both properties from the part's property source into two
 * text fields, tagging each field with its property ID through setData. One shared modified flag
 * is set by typing in either field; Enter or losing focus then writes the field back through
 * storeValueOfTextField. The "Edit..." button writes the group name through a dialogue instead.
 * For parts rejected by isValidEditPart, refresh hides the input rows and shows a notice in the
 * form heading.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.ConsumerString;
import de.bellero.adept2.ui.processvisualisation.propertysources.NodePropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.SystemDataConsumerDialogue;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class GroupingSection extends AbstractPropertySection
{

    /**
     * Left offset in pixels at which both text fields start, leaving room for their labels on the
     * left.
     */
    private static final int LABEL_WIDTH = 185;

    Text descriptionName;

    Text groupNameText;

    Text groupExecutionContextText;
    
    private Button groupNameButton;

    private Form form;

    /**
     * One flag shared by both text fields, so it only says that some field changed since the last
     * store. The field that fires the key or focus event is the one whose value is written.
     */
    boolean modified = false;

    // A modifyListener allowing the system to notice when a field is modified
    private ModifyListener listener = new ModifyListener()
    {

        public void modifyText(ModifyEvent arg0)
        {
            modified = true;
        }
    };

    // This listener detects an enter key pressed by the user
    private KeyListener keyListener = new KeyListener()
    {

        public void keyPressed(KeyEvent e)
        {
            // Enter writes the field only when there was an edit. Clearing the flag afterwards
            // keeps the following focus loss from writing the same value a second time.
            if((e.keyCode == SWT.CR) && modified)
            {
                Text textField = (Text) e.getSource();
                storeValueOfTextField(textField);
                modified = false;
            }

        }

        public void keyReleased(KeyEvent e)
        {
        }
    };

    // A listener that detects a focus lost on a textfield, it stores the data that
    // has been modified
    private FocusListener focusListener = new FocusListener()
    {

        public void focusGained(FocusEvent e)
        {
            // do nothing

        }

        public void focusLost(FocusEvent e)
        {

            // Leaving an unchanged field stores nothing. This also covers text set by refresh,
            // because refresh detaches the modify listener while it sets the text.
            if(modified)
            {
                Text textField = (Text) e.getSource();
                storeValueOfTextField(textField);
                modified = false;
            }
        }
    };

    /**
     * Set by setInput and read by refresh, storeValueOfTextField, isValidEditPart and the button
     * handler, so createControls and these handlers need a prior setInput.
     */
    DefaultNodeEditPart part;

    private Text descriptionExecutionContext;
    /**
     * Creates the field highlighting the input of grouping information:
     * first the group name (virtual multi-instance) and then the group execution
     * context is of interest.
     */
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);

        // The form heading is reused by refresh to show whether grouping is available for the
        // selected element.
        form = getWidgetFactory().createForm(parent);
        form.setText("Grouping");
        getWidgetFactory().decorateFormHeading(form);

        TableWrapLayout layout = new TableWrapLayout();
        layout.verticalSpacing = 10;

        Composite body = form.getBody();
        body.setFont(JFaceResources.getDefaultFont());
        body.setLayout(layout);

        String desc = "Grouping allows an aggregated presentation of worklist items. "
                + "All worklist items belonging to the group with the same name, are aggregated "
                + "to a single worklist item. The table displaying the worklist may expand or "
                + "aggregate the worklist items which are grouped. The group name can be "
                + "formatted using process data, to allow for more fine grained grouping.";
        // The explanations are read-only wrapped text boxes given the body's background, so they
        // look like labels.
        descriptionName = new Text(body, SWT.WRAP | SWT.READ_ONLY);
        descriptionName.setText(desc);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
        // Caps the width the wrapped text asks for, so long explanations wrap rather than widening
        // the section.
        td.maxWidth = 200;
        descriptionName.setLayoutData(td);
        descriptionName.setBackground(body.getBackground());

        // The composites must exist before their create methods run, because setVisible later
        // hides these same composites.
        groupNameComposite = getWidgetFactory().createFlatFormComposite(body);
        groupNameComposite.setLayout(new FormLayout());
        groupNameComposite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        createGroupNameControls(groupNameComposite);

        descriptionExecutionContext = new Text(body, SWT.WRAP | SWT.READ_ONLY);
        desc = "Setting the Group Execution Context to a value, " +
                " indicates that the client application should allow for starting a user interface for batch processing these activtivies. " +
                "The Group Execution Context identifies the user interface to be displayed.";
        descriptionExecutionContext.setText(desc);
        td = new TableWrapData(TableWrapData.FILL_GRAB);
        td.maxWidth = 200;
        descriptionExecutionContext.setLayoutData(td);
        descriptionExecutionContext.setBackground(body.getBackground());

        groupExecutionContextComposite = getWidgetFactory().createFlatFormComposite(body);
        groupExecutionContextComposite.setLayout(new FormLayout());
        groupExecutionContextComposite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        createGroupExecutionContextControls(groupExecutionContextComposite);

    }

    /**
     * Sets the input part data and sets the applicable DefaultNodeEditPart which is part of
     * a dialog to input the grouping information.
     */
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);

        // Only structured selections whose first element is a DefaultNodeEditPart are accepted;
        // any other input fails the assertion instead of leaving part unset.
        Assert.isTrue(selection instanceof IStructuredSelection);
        Object input = ((IStructuredSelection) selection).getFirstElement();
        Assert.isTrue(input instanceof DefaultNodeEditPart);

        this.part = (DefaultNodeEditPart) input;
    }

    @Override
    public void refresh()
    {
        // Stops early when the edited element no longer exists, before any listener or widget is
        // touched.
        if(!NodeBasicsSection.elementStillExists(part))
        {
            return;
        }

        // The listeners are detached before the fields are filled so that setText does not fire
        // the modify listener and set modified. They are attached again once the new values are in
        // place.
        groupNameText.removeModifyListener(listener);
        groupNameText.removeFocusListener(focusListener);
        groupNameText.removeKeyListener(keyListener);
        groupExecutionContextText.removeModifyListener(listener);
        groupExecutionContextText.removeFocusListener(focusListener);
        groupExecutionContextText.removeKeyListener(keyListener);

        // Listeners stay detached for invalid parts, so the hidden fields can neither mark
        // themselves modified nor store values.
        if(!isValidEditPart(part))
        {
            form.setText("Grouping not available for this element.");
            // Only the input rows and the second explanation are hidden; the first explanation
            // stays under the notice heading.
            setVisible(false);
            return;
        }

        form.setText("Grouping");
        setVisible(true);
        //obtain property information
        AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);
        String groupNameID = NodePropertySource.PROPERTY_GROUP_NAME;
        String groupExecutionContextID = NodePropertySource.PROPERTY_GROUP_EXECUTION_CONTEXT;

        //Obtain group name information
        Object groupNameValue = properties.getPropertyValue(groupNameID);
        //normalise group name value, it is usually supposed to be a string
        //Some exceptional care should be taken with respect to nodes with a non string groupname=
        // fairly rare case
        if(groupNameValue instanceof Node)
        {
            // When the property holds a Node rather than a string, the text shown is that node's
            // own group name.
            groupNameText.setText(((Node) groupNameValue).getGroupName());
        }
        else
        {
            groupNameText.setText((String) groupNameValue);
        }
        // The property ID stored on the widget tells storeValueOfTextField which property the
        // field writes.
        groupNameText.setData(groupNameID);
        //the listeners allow the storage of the values of the group name
        groupNameText.addFocusListener(focusListener);
        groupNameText.addModifyListener(listener);
        groupNameText.addKeyListener(keyListener);
        //an indication for the user as to whether this field can be edited
        groupNameText.setEditable(properties.arePropertiesChangeable(groupNameID));
        //narrow the input to pre-defined list of elements
        groupNameButton.setEnabled(properties.arePropertiesChangeable(groupNameID));

        //Obtain group execution context information
        Object descriptionValue = properties.getPropertyValue(groupExecutionContextID);
        // The execution context value is expected to be a String; a null value reaches setText
        // unchanged.
        groupExecutionContextText.setText((String) descriptionValue);
        groupExecutionContextText.setData(groupExecutionContextID);
        groupExecutionContextText.addFocusListener(focusListener);
        groupExecutionContextText.addModifyListener(listener);
        groupExecutionContextText.addKeyListener(keyListener);
        groupExecutionContextText.setEditable(properties.arePropertiesChangeable(groupExecutionContextID));
    }

    /**
     * Shows or hides both input rows together with the execution context explanation.
     */
    private void setVisible(boolean visible)
    {
        groupNameComposite.setVisible(visible);
        descriptionExecutionContext.setVisible(visible);
        groupExecutionContextComposite.setVisible(visible);
    }

    private void createGroupNameControls(Composite composite)
    {
        // A throwaway shell and GC are used only to measure the height of a line of text in the
        // default font. Both are disposed right after measuring.
        Shell shell = new Shell();
        GC gc = new GC(shell);
        gc.setFont(shell.getFont());
        Point point = gc.textExtent("");
        // The button is given the text line height plus 5 pixels, so its height follows the font.
        int buttonHeight = point.y + 5;
        gc.dispose();
        shell.dispose();

        CLabel nameLabel = getWidgetFactory().createCLabel(composite, "Group Name:");
        groupNameText = getWidgetFactory().createText(composite, "");
        groupNameButton = getWidgetFactory().createButton(composite, "Edit...", SWT.PUSH);

        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        // The label spans from the left edge to 5 pixels before the text field, and is centred
        // vertically on the field.
        data.right = new FormAttachment(groupNameText, -5);
        data.top = new FormAttachment(groupNameText, 0, SWT.CENTER);
        nameLabel.setLayoutData(data);

        data = new FormData();
        // The text field starts at LABEL_WIDTH and ends 5 pixels before the button, which is
        // pinned to the right edge.
        data.left = new FormAttachment(0, LABEL_WIDTH);
        data.right = new FormAttachment(groupNameButton, -5);
        data.top = new FormAttachment(descriptionName, 0, SWT.CENTER);
        data.width = 200;
        groupNameText.setLayoutData(data);

        data = new FormData();
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(descriptionName, 0, SWT.CENTER);
        data.height = buttonHeight;
        groupNameButton.setLayoutData(data);
        
        // These registrations are made once here; refresh removes and re-adds them around each
        // update of the field text.
        groupNameText.addModifyListener(listener);
        groupNameText.addFocusListener(focusListener);
        groupNameText.addKeyListener(keyListener);
        
        // Lets the group name be edited through a dialogue bound to the node's dependencies,
        // bypassing the shared modified flag.
        groupNameButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                SystemDataConsumerDialogue dialogue = new SystemDataConsumerDialogue(shell,
                                                                    "Group Name");
                // The current group name is normalised the same way as in refresh, where a Node
                // value yields its getGroupName, so the dialogue starts from the stored value.
                NodePropertySource properties = (NodePropertySource)part.getAdapter(IPropertySource.class);

                String oldGroupName;
                Object groupNameValue = properties.getPropertyValue(NodePropertySource.PROPERTY_GROUP_NAME);
                if(groupNameValue instanceof Node)
                {
                    oldGroupName = ((Node) groupNameValue).getGroupName();
                }
                else
                {
                    oldGroupName = (String) groupNameValue;
                }

                // When the part has no model node, the dialogue is not opened at all.
                Node node = (Node) part.getModel();
                if(node != null)
                {
                    Template template = part.getTemplate();
                    // The dialogue opens with the old name and a dependency provider built from
                    // the template and node ID. A true result means the user confirmed the entry.
                    if(dialogue.open(oldGroupName, false, new NodeDependencyProvider(template,
                                                                                     node.getID()),
                                     null))
                    {
                        // The dialogue result is stored together with its parameter bindings as a
                        // ConsumerString, not as plain text.
                        properties.setPropertyValue(NodePropertySource.PROPERTY_GROUP_NAME,
                                                    new ConsumerString(dialogue.getConsumerString(),
                                                                       dialogue.getParameterBindings()));
                        groupNameText.setText(dialogue.getConsumerString());
                        // setText above fires the modify listener. Clearing the flag stops the
                        // next focus loss from storing the text again with freshly computed
                        // bindings.
                        modified = false;
                    }
                }
            }
        });
    }

    private Composite groupNameComposite;
    private Composite groupExecutionContextComposite;

    private void createGroupExecutionContextControls(Composite composite)
    {
        CLabel groupExecutionContextLabel = getWidgetFactory().createCLabel(composite, "Group Execution Context:");
        groupExecutionContextText = getWidgetFactory().createText(composite, "");

        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(groupExecutionContextText, -5);
        data.top = new FormAttachment(groupExecutionContextText, 0, SWT.CENTER);
        groupExecutionContextLabel.setLayoutData(data);

        data = new FormData();
        data.left = new FormAttachment(0, LABEL_WIDTH);
        data.top = new FormAttachment(descriptionExecutionContext, 4);
        data.right = new FormAttachment(100, 0);
        groupExecutionContextText.setLayoutData(data);
        groupExecutionContextText.addModifyListener(listener);
        groupExecutionContextText.addFocusListener(focusListener);
        groupExecutionContextText.addKeyListener(keyListener);
    }

    /**
     * Helper method to store the value in the text field textField.
     * This helper method contains a casting of the the data field.
     * The location in the text field from which additional information
     * is collected sometimes resides at several different locations.
     * Hence, with this solution it is possible to contain all runtime
     * errors due to casting in one single location.
     *
     * @param textField A field in the GUI that contains a string
     * to be stored.
     */
    void storeValueOfTextField(Text textField)
    {
        // The property ID comes from the widget data set in refresh; a field that was never
        // refreshed has no ID attached.
        String propertyID = (String) textField.getData();
        String value = textField.getText();
        AbstractPropertySource properties = (AbstractPropertySource) part.getAdapter(IPropertySource.class);

        // The ID is compared by reference with the constant refresh put into the widget data.
        if(propertyID == NodePropertySource.PROPERTY_GROUP_NAME)
        {
            //provide the parameter bindings which can be determined from in-parameters
            //(to explain treatment of general syntax)
            Node node = (Node)part.getModel();
            // For a group name, the parameter bindings come from a NodeDependencyProvider for this
            // node, so the typed string is stored as a ConsumerString with those bindings.
            NodeDependencyProvider provider =
                    new NodeDependencyProvider(part.getTemplate(), node.getID());
            properties.setPropertyValue(propertyID, new ConsumerString(value,provider.getParameterBindings()));
        }
        else
        {
            // Any other property, such as the execution context, is stored as the plain string.
            properties.setPropertyValue(propertyID, value);
        }

    }

    private boolean isValidEditPart(DefaultNodeEditPart nodePart)
    {
        // Null parts and data element parts are rejected before the template is read, so nodePart
        // is non-null below.
        boolean ret = !(nodePart == null || nodePart instanceof DataElementEditPart);
        if(ret)
        {
            Template templ = nodePart.getTemplate();
            Node node = (Node) nodePart.getModel();

            // Also excludes the template's start and end nodes, matched by ID, and nodes whose
            // type ProcessModelTools treats as a null node.
            ret = templ.getStartNode().getID() != node.getID()
                    && templ.getEndNode().getID() != node.getID()
                    && !ProcessModelTools.isNullNode(templ.getNodeType(node.getID()));
        }
        return ret;
    }
}
