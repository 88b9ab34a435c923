/*
 * Shows a node's time constraints in a tabbed property page through four subsections and saves
 * their edits into the node's temporal plugin data. createControls builds the form and the
 * subsections, and it must run before setInput and refresh, which use the form. setInput first
 * commits pending edits for the node shown before. It then records the new edit part with its
 * template and optional instance, and disables the form when the write target cannot be changed.
 * refresh hides the subsections for unsupported elements and otherwise hands them the template and
 * node. Edits reach commitChanges from modifyText, setInput and aboutToBeHidden; dispose clears
 * the subsections so later commits and setInput calls return early.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.ActivityDurationPropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.NodeFixedDatePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.NodeScheduleRestrictedPropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.NodeValidityPeriodPropertySection;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property tab for a node's time constraints. It hosts four subsections and stores their values as
 * the node's "TimeData.NodeTemporalInformation" plugin data, inside one transaction on the
 * template or instance.
 */
public class NodeTimeConstraintsSection extends AbstractPropertySection implements ModifyListener
{
  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Edit part last passed to setInput; null until then, and getNode and commitChanges read the
   * node through it.
   */
  DefaultNodeEditPart          nodePart;
  /**
   * Set together in setInput: with an instance shown, instance holds it and template is that
   * instance's template; otherwise instance is null.
   */
  Template                     template;
  Instance                     instance;

  private Form                 form;
  /**
   * Null before createControls and after dispose; setInput, commitChanges and isModified check for
   * null first.
   */
  private AbstractNodePropertySection[] sections;

  @Override
  public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(aParent, aTabbedPropertySheetPage);

    TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();
    form = getWidgetFactory().createForm(aParent);
    form.setText("Time Constraints");

    toolkit.decorateFormHeading(form);

    form.getBody().setLayout(new TableWrapLayout());

    // The array order fixes the order in which subsections are laid out, queried and committed.
    sections = new AbstractNodePropertySection[] { new ActivityDurationPropertySection(this), new NodeFixedDatePropertySection(this),
        new NodeScheduleRestrictedPropertySection(this), new NodeValidityPeriodPropertySection(this)
                                      };

    for (AbstractNodePropertySection section : sections)
    {
      section.createControls(form.getBody());
      // Each subsection reports its text changes to modifyText below.
      section.addModifyListener(this);
    }
  }

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection)
  {
    super.setInput(part, selection);
    Assert.isTrue(selection instanceof IStructuredSelection);
    Object input = ((IStructuredSelection) selection).getFirstElement();
    Assert.isTrue(input instanceof EditPart);
    // Nothing more is done when the controls were never built or the form is gone, though
    // super.setInput and the assertions have already run.
    if (this.sections == null || form.isDisposed())
    {
      return;
    }

    // Pending edits belong to the node still held in nodePart, so they are committed before
    // nodePart is replaced; committing afterwards would merge them into the newly selected node's
    // data.
    if (isModified() && nodePart != null)
    {
      if (isValidEditPart(nodePart))
      {
        commitChanges();
      }
    }

    // The asserted EditPart is used as a DefaultNodeEditPart from here on.
    nodePart = (DefaultNodeEditPart) input;
    if (nodePart.getInstance() != null)
    {
      instance = nodePart.getInstance();
      template = instance.getTemplate();
    }
    else
    {
      template = nodePart.getTemplate();
      instance = null;
    }

    // Read-only whenever the object that would receive the write is not changeable; for example,
    // an instance that is not a ChangeableInstance disables the form even if its template is a
    // ChangeableTemplate.
    if ((instance == null) && !(template instanceof ChangeableTemplate) || (instance != null) && !(instance instanceof ChangeableInstance))
    {
      form.setMessage("Read-only mode: Attributes of Template / Instance not changeable!");
      form.setEnabled(false);
    }
    else
    {
      form.setMessage(null);
      form.setEnabled(true);
    }
  }

  /**
   * Merges the modified subsections into a copy of the node's temporal plugin data. The copy is
   * written back inside one transaction, to a ChangeableTemplate when no instance is shown, or
   * through a ChangeableInstance.
   */
  protected synchronized void commitChanges()
  {
    if (this.sections == null)
    {
      return;
    }
    // Without modifications the method still goes on: no subsection writes, so an unchanged copy
    // of the plugin data goes through the write-back below.
    if (!isModified())
    {
      logger.warning("calling commit without beeing modified");
    }

    final Node node = getNode();

    UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();
    final String transactionLabel = String.format("Changing duration of Node %s", node.getName());

    HashMap<String, String> temporalInformation;
    // The node's plugin data is copied so subsections edit a separate map; with no such plugin
    // data they start from an empty map.
    if (getNode().getPluginData("TimeData.NodeTemporalInformation") != null)
    {
      temporalInformation = new HashMap<String, String>(getNode().getPluginData("TimeData.NodeTemporalInformation").getPluginData());
    }
    else
    {
      temporalInformation = new HashMap<String, String>();
    }
    // Subsections commit into this view over the copied map, and that same map is wrapped as
    // plugin data below.
    NodeTemporalInformation nodeTemporalInformation = ModelViewer.createView(temporalInformation, NodeTemporalInformation.class);

    for (AbstractNodePropertySection section : sections)
    {
      if (section.isModified())
      {
        try
        {
          // A failing subsection ends the commit before any transaction starts: the error is
          // logged and shown in a dialog, and values that earlier subsections put into the local
          // map are not written.
          section.commit(nodeTemporalInformation);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE, "Exception occurred while committing changes!", e);
          ErrorDialog ed = new ErrorDialog(getPart().getSite().getShell(), "Error committing changes!", "Exception occurred while committing changes!", new Status(IStatus.ERROR,
              "de.bellero.adept2.ui.processvisualisation.timeconstraints", e.getMessage(), e), IStatus.WARNING);
          ed.open();
          return;
        }
      }
    }

    // Without an instance the copy is written to a changeable template, for a changeable instance
    // through the instance; otherwise nothing is written back.
    if (instance == null && template instanceof ChangeableTemplate)
    {
      // The transaction is started before the try and ended in finally, so it is closed even when
      // the update throws.
      StartTransaction.performOperation((ChangeableTemplate) template, updateManager);
      try
      {
        PluginData nodeTemporalInformationPluginData = new DefaultPluginData("TimeData.NodeTemporalInformation", temporalInformation);
        // When isPossible refuses the update, the transaction is still opened and closed with
        // nothing written.
        if (UpdatePluginDataContainer.isPossible(getTemplate(), getNode(), "TimeData.NodeTemporalInformation", "TimeData.NodeTemporalInformation", nodeTemporalInformationPluginData))
        {
          UpdatePluginDataContainer.performOperation((ChangeableTemplate) getTemplate(), getNode(), "TimeData.NodeTemporalInformation", "TimeData.NodeTemporalInformation", nodeTemporalInformationPluginData, updateManager);
        }
      }
      finally
      {
        EndTransaction.performOperation((ChangeableTemplate) template, updateManager, transactionLabel);
      }
    }
    else if (instance instanceof ChangeableInstance)
    {
      // Same pairing for an instance: the instance is the change target, and the node stays the
      // plugin data container.
      StartTransaction.performOperation((ChangeableInstance) instance, updateManager);
      try
      {
        PluginData nodeTemporalInformationPluginData = new DefaultPluginData("TimeData.NodeTemporalInformation", temporalInformation);
        if (UpdatePluginDataContainer.isPossible((ChangeableInstance) instance, getNode(), "TimeData.NodeTemporalInformation", "TimeData.NodeTemporalInformation", nodeTemporalInformationPluginData))
        {
          UpdatePluginDataContainer.performOperation((ChangeableInstance) instance, getNode(), "TimeData.NodeTemporalInformation", "TimeData.NodeTemporalInformation", nodeTemporalInformationPluginData, updateManager);
        }
      }
      finally
      {
        EndTransaction.performOperation((ChangeableInstance) instance, updateManager, transactionLabel);
      }
    }
  }

  /**
   * @return the {@link Node} whose properties are shown
   */
  private Node getNode()
  {
    // Casts the edit part's model to Node; nodePart must have been set by setInput.
    final Node node = (Node) nodePart.getModel();
    return node;
  }

  @Override
  public void refresh()
  {
    if (form.isDisposed())
    {
      return;
    }

    // A null nodePart, as before any input, fails the check, so the message is shown and the
    // subsections are hidden.
    if (!isValidEditPart(nodePart))
    {
      form.setText("TimeConstraints are not available for this element.");
      setSectionsVisible(false);
      return;
    }
    else
    {
      form.setText("Time Constraints");
      setSectionsVisible(true);
    }

    final Node node = getNode();
    for (AbstractNodePropertySection section : sections)
    {
      // Subsections receive the template, not the instance, together with the node.
      section.setInput(template, node);
    }
  }

  private void setSectionsVisible(boolean visible)
  {
    for (AbstractNodePropertySection section : sections)
    {
      section.setVisible(visible);
    }
  }

  /**
   * True for a DefaultNodeEditPart that is neither a DataElementEditPart nor a BranchEditPart,
   * whose node is not the template's start or end node, is not a null node and has type NT_NORMAL.
   * The final alternative also accepts a TemplateEditPart that is not a DataElementEditPart, and
   * null gives false. For example, a normal activity node passes, while the end node fails on its
   * ID.
   */
  private boolean isValidEditPart(EditPart editPart)
  {
    DefaultNodeEditPart nodePart = null;
    if (editPart instanceof DefaultNodeEditPart)
    {
      nodePart = (DefaultNodeEditPart) editPart;
    }
    if (editPart != null && !(editPart instanceof DataElementEditPart) && (editPart instanceof DefaultNodeEditPart && nodePart != null && !(editPart instanceof BranchEditPart)
        && nodePart.getTemplate().getStartNode().getID() != ((Node) nodePart.getModel()).getID()
        && nodePart.getTemplate().getEndNode().getID() != ((Node) nodePart.getModel()).getID()
        && !ProcessModelTools.isNullNode(nodePart.getTemplate().getNodeType(((Node) nodePart.getModel()).getID()))
        && !isControlElement(nodePart.getTemplate().getNodeType(((Node) nodePart.getModel()).getID()))
        || editPart instanceof TemplateEditPart))
    {
      return true;
    }
    return false;
  }

  private boolean isControlElement(ProcessConstants.NodeType nodeType)
  {
    // Every node type other than NT_NORMAL counts as a control element, a null type included,
    // since equals on null yields false.
    return !ProcessConstants.NodeType.NT_NORMAL.equals(nodeType);
  }

  private boolean isModified()
  {
    // After dispose this reports no modification, which keeps callers from committing.
    if (this.sections == null)
    {
      return false;
    }
    for (AbstractNodePropertySection section : sections)
    {
      if (section.isModified())
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void aboutToBeHidden()
  {
    super.aboutToBeHidden();
    // Leaving the tab commits pending edits of a valid part.
    if (isValidEditPart(nodePart))
    {
      if (isModified())
      {
        commitChanges();
      }
    }
  }

  public Template getTemplate()
  {
    return this.template;
  }

  public DefaultNodeEditPart getNodePart()
  {
    return this.nodePart;
  }

  @Override
  public void dispose()
  {
    super.dispose();
    if (this.sections != null)
    {
      // clear the sections first so that no commit happens while disposing them
      AbstractNodePropertySection[] temp = this.sections;
      this.sections = null;
      for (AbstractNodePropertySection section : temp)
      {
        // The listener is detached before each subsection is disposed; with sections already null,
        // any callback that still arrives finds isModified false.
        section.removeModifyListener(this);
        section.dispose();
      }
    }
  }

  @Override
  public void modifyText(ModifyEvent e)
  {
    // Every text change in a valid part with a modified subsection runs a full commit transaction.
    if (isValidEditPart(nodePart))
    {
      if (isModified())
      {
        commitChanges();
      }
    }
  }
}
