/*
 * Shows and edits which process template serves as the error handling process of a selected
 * template or node in a tabbed property sheet. setInput resolves the selected edit part, copies
 * the container's "ErrorHandlingProcessData" plugin data into pluginDataMap, works out the
 * template and instance, and wraps the map in the data view. refresh reads that view to show the
 * template name or hides the controls for elements that do not support error handling. The Select
 * button opens a template dialogue, stores the chosen ID in data, then writes a new plugin data
 * entry built from pluginDataMap back to the template or instance inside a transaction. The fields
 * set by setInput are shared state, so setInput has to run before refresh or a button press.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.checks.processmodel.other.ErrorHandlingFilters;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.dialogues.SelectTemplateDialogue;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This section handles the error handling process property of templates and nodes.
 */
public class ErrorHandlingSection extends AbstractPropertySection {

  Button          btnSelectErrorHandlingProcess;


  Text            txtErrorHandlingProcess;
  private Form    form;
  /**
   * Model of the resolved edit part; it is both the source of the existing plugin data and the
   * container the update operation writes to.
   */
  PluginDataContainer handlingDataContainer = null;
  /**
   * View over pluginDataMap created in setInput; refresh reads the template ID from it and the
   * Select listener sets a new one.
   */
  ErrorHandlingProcessData    data = null;

  /**
   * Edit part being edited; when a branch is selected, this is its template's edit part, not the
   * branch.
   */
  EditPart        part;

  private Label   label;
  Template        template = null;
  /**
   * Non-null only when the model is a running instance; the Select listener then changes the
   * instance instead of the template.
   */
  Instance        instance = null;

  /**
   * A fresh HashMap copy of the stored plugin data, or empty if none exists, so edits stay local
   * until the update operation runs.
   */
  Map<String, String> pluginDataMap;

  private static final String NOT_SET = "<not set>";


  @Override
  public void createControls(final Composite parent,
                             final TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    form = getWidgetFactory().createForm(parent);
    form.setText("Error handling");
    getWidgetFactory().decorateFormHeading(form);

    TableWrapLayout layout = new TableWrapLayout();
    // Three columns: label, read-only text, Select button; the description label spans all three.
    layout.numColumns = 3;
    layout.makeColumnsEqualWidth = false;

    // Add a margin from borders
    layout.bottomMargin += 10;
    layout.topMargin += 10;
    layout.leftMargin += 10;
    layout.rightMargin += 10;

    // Add space between neighbor elements
    layout.verticalSpacing += 5;

    Composite body = form.getBody();

    body.setFont(JFaceResources.getDefaultFont());
    body.setLayout(layout);

    String description = "The error handling section allows you to define a process template which will "
                         + "be instantiated when the node fails. You can specify a default value for all nodes"
                         + " of this process in the template, and additional set a specific error handling template"
                         + " for each node.";

    Label lblDescription = getWidgetFactory().createLabel(body, description, SWT.WRAP);
    // Row span 1 and column span 3, so the description takes a whole row above the controls.
    TableWrapData tww = new TableWrapData(128, 32, 1, 3);
    // Caps the width so the long description wraps instead of widening the form.
    tww.maxWidth = 100;
    lblDescription.setLayoutData(tww);

    label = getWidgetFactory().createLabel(body, "Error handling process");
    TableWrapData tsw = new TableWrapData(128, 32);
    label.setLayoutData(tsw);

    txtErrorHandlingProcess = getWidgetFactory().createText(body, "", SWT.BORDER);
    // Not editable, so the dialogue is the only way to change the value.
    txtErrorHandlingProcess.setEditable(false);
    tsw = new TableWrapData(256, 32);
    txtErrorHandlingProcess.setLayoutData(tsw);

    btnSelectErrorHandlingProcess = getWidgetFactory().createButton(body, "Select", SWT.PUSH);
    tsw = new TableWrapData(128, 32);
    btnSelectErrorHandlingProcess.setLayoutData(tsw);
    btnSelectErrorHandlingProcess.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        final ADEPT2ClientService service = Activator.getDefault().getFullService();
        SessionToken session = service.getSessionToken();
        Shell parentShell = btnSelectErrorHandlingProcess.getShell();
        String pluginID = Activator.getDefault().getPluginID();
        TemplateManager templateManager = service.getProcessManager().getTemplateManager();
        // Preselects the current template in the dialogue; relies on setInput having set data
        // first.
        UUID templateID = data.getTemplateID();
        String dialogueDescription = lblDescription.getText();
        boolean showSingleSelection = true;
        
        SelectTemplateDialogue dialogue = new SelectTemplateDialogue(
                                                                     session,
                                                                     parentShell,
                                                                     pluginID,
                                                                     templateManager,
                                                                     null,
                                                                     dialogueDescription,
                                                                     templateID,
                                                                     showSingleSelection,
                                                                     ErrorHandlingFilters.getTemplateFilter(service.getFilterFactory()),
                                                                     ErrorHandlingFilters.getTemplateStatusFilter(service.getFilterFactory())
                                                                     );
        int returnCode = dialogue.open();

        // 0 means the dialogue was confirmed
        if (returnCode == 0) {
          // A confirmed dialogue with no reference clears the setting: the ID becomes null and the
          // text shows NOT_SET.
          if (dialogue.getTemplateReference() == null) {
            data.setTemplateID(null);
            txtErrorHandlingProcess.setText(getTemplateString((UUID) null));
          } else {
            TemplateReference templateReference = dialogue.getTemplateReference();

            data.setTemplateID(templateReference.getID());
            txtErrorHandlingProcess.setText(getTemplateString(templateReference));
          }

          // Built from the whole copied map under the same key, so any other entries from the
          // stored data are carried into the replacement.
          PluginData pluginData = new DefaultPluginData("ErrorHandlingProcessData", pluginDataMap);

          UpdateManager updateManager = service.getUpdateManager();
          // Update model
          if (instance == null) {
            // The update runs only if isPossible accepts it; otherwise nothing is written to the
            // model.
            if (UpdatePluginDataContainer.isPossible(template, handlingDataContainer, "ErrorHandlingProcessData", "ErrorHandlingProcessData",
                                             pluginData)
                ) {
              // Start, update and end run in this order so the plugin data change is applied as
              // one transaction through the update manager.
              StartTransaction.performOperation((ChangeableTemplate)template, updateManager);
              UpdatePluginDataContainer.performOperation((ChangeableTemplate)template, handlingDataContainer, "ErrorHandlingProcessData",
                                                 "ErrorHandlingProcessData", pluginData, updateManager);
              EndTransaction.performOperation((ChangeableTemplate)template, updateManager);
            }
          } else {
            if (UpdatePluginDataContainer.isPossible((ChangeableInstance)instance, handlingDataContainer, "ErrorHandlingProcessData",
                                             "ErrorHandlingProcessData", pluginData)) {
              StartTransaction.performOperation((ChangeableInstance)instance, updateManager);
              UpdatePluginDataContainer.performOperation((ChangeableInstance)instance, handlingDataContainer, "ErrorHandlingProcessData",
                                                 "ErrorHandlingProcessData", pluginData, updateManager);
              EndTransaction.performOperation((ChangeableInstance)instance, updateManager);
            }
          }

        }
      }
    });
  }


  @Override
  public void setInput(final IWorkbenchPart part, final ISelection selection) {
    super.setInput(part, selection);
    // The section expects a structured selection whose first element is a GEF edit part; the
    // asserts fail fast otherwise.
    Assert.isTrue(selection instanceof IStructuredSelection);
    Object input = ((IStructuredSelection)selection).getFirstElement();
    Assert.isTrue(input instanceof EditPart);
    // A branch has no error handling of its own: its template is taken from its property source
    // and the matching TemplateEditPart is looked up in the viewer's registry.
    if (input instanceof BranchEditPart) {
      Template template2 = ((AbstractPropertySource)((BranchEditPart)input).getAdapter(IPropertySource.class)).getTemplate();
      this.part = (TemplateEditPart)((BranchEditPart)input).getViewer().getEditPartRegistry().get(template2);
    } else {
      this.part = (EditPart)input;
    }

    // Every resolved part's model is cast to PluginDataContainer, so this section must only be
    // attached to such parts.
    handlingDataContainer = (PluginDataContainer)this.part.getModel();
    if (handlingDataContainer.getPluginDatas().containsKey("ErrorHandlingProcessData"))
      pluginDataMap = new HashMap<String, String>(handlingDataContainer.getPluginData("ErrorHandlingProcessData").getPluginData());
    else
      pluginDataMap = new HashMap<String, String>();


    // For a template part the model itself may be an Instance, so one part type serves both
    // templates and instances.
    if (this.part instanceof TemplateEditPart) {
      template = ((TemplateEditPart)this.part).getTemplate();
      instance = (((TemplateEditPart)this.part).getModel() instanceof Instance) ? (Instance)(((TemplateEditPart)this.part).getModel())
                                                                               : null;
    } else if (this.part instanceof DefaultNodeEditPart) {
      template = ((DefaultNodeEditPart)this.part).getTemplate();
      instance = ((DefaultNodeEditPart)this.part).getInstance();
    } else {
      template = null;
      instance = null;
    }
    data = ModelViewer.createView(pluginDataMap, ErrorHandlingProcessData.class);
  }


  @Override
  public void refresh() {
    // A node that was deleted from the model is skipped, leaving the controls unchanged.
    if (part instanceof DefaultNodeEditPart) {
      if (!NodeBasicsSection.elementStillExists((DefaultNodeEditPart)part)) {
        return;
      }
    }

    // See if the selected element allows error handling.
    if (!isValidEditPart(part)) {
      form.setText("Error handling not available for this element.");
      setVisible(false);
    } else {
      form.setText("Error handling");

      setVisible(true);

      // A null ID shows NOT_SET instead of looking up a name.
      if (data.getTemplateID() != null)
        txtErrorHandlingProcess.setText(getTemplateString(data.getTemplateID()));
      else
        txtErrorHandlingProcess.setText(NOT_SET);
    }
  }


  /**
   * Hides only the label, text and button; the header text set by refresh stays visible.
   */
  private void setVisible(boolean visible) {
    txtErrorHandlingProcess.setVisible(visible);
    btnSelectErrorHandlingProcess.setVisible(visible);
    label.setVisible(visible);
  }


  /**
   * Error handling is available for templates and for nodes other than the start node, the end
   * node and null nodes.
   */
  private boolean isValidEditPart(final EditPart part) {
    // Cast once here so the chained checks below can read the node's template and model.
    DefaultNodeEditPart nodePart = null;
    if (part instanceof DefaultNodeEditPart) {
      nodePart = (DefaultNodeEditPart)part;
    }

    // True for any TemplateEditPart, or for a DefaultNodeEditPart whose node ID differs from the
    // start and end node IDs and whose node type is not a null node; false for null and for data
    // element parts.
    return part != null
                         && !(part instanceof DataElementEditPart)
                         && ((part instanceof DefaultNodeEditPart
                              && nodePart != null
                              && nodePart.getTemplate().getStartNode().getID() != ((Node)nodePart.getModel()).getID()
                              && nodePart.getTemplate().getEndNode().getID() != ((Node)nodePart.getModel()).getID()
                              && !ProcessModelTools.isNullNode(nodePart.getTemplate().getNodeType(((Node)nodePart.getModel()).getID())))
                             || part instanceof TemplateEditPart);
  }


  /**
   * Resolves an ID to a display name by asking the template manager for the reference with the
   * client's session token; null maps straight to NOT_SET without a lookup.
   */
  String getTemplateString(UUID templateID) {
    if (templateID == null)
      return NOT_SET;

    ADEPT2ClientService service = Activator.getDefault().getFullService();
    TemplateManager tm = service.getProcessManager().getTemplateManager();
    TemplateReference reference = tm.getTemplateReference(service.getSessionToken(), templateID);
    return getTemplateString(reference);

  }


  /**
   * Display text is just the reference's name.
   */
  String getTemplateString(TemplateReference reference) {
    return reference.getName();
  }

}
