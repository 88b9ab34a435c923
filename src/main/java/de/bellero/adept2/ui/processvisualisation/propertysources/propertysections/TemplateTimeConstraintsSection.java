/*
 * Edits a whole template's time constraints in a tabbed property page through three subsections
 * and saves them into the template's own temporal plugin data. createControls builds the form and
 * must come first. setInput commits pending edits for the previously shown template edit part
 * before taking the new one, and disables the form for an unchangeable template or instance.
 * refresh feeds the subsections the template. commitChanges runs from modifyText, setInput and
 * aboutToBeHidden, and a failing subsection is only logged; dispose clears the subsections so
 * later commits and setInput calls return early.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.TemplateDurationPropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.TemplateScheduleRestrictedPropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.TemplateValidityPeriodPropertySection;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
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

public class TemplateTimeConstraintsSection extends AbstractPropertySection implements ModifyListener
{
  protected final Logger      logger = LoggerTools.getLogger(this);

  /**
   * Set in setInput: with an instance shown, instance holds it and template is that instance's
   * template; otherwise instance is null.
   */
  Template                    template;
  Instance                    instance;
  /**
   * Edit part last passed to setInput; null until then, and getTemplate reads the model through
   * it.
   */
  TemplateEditPart            templateEditPart;
  AbstractPropertySource      properties;

  private Form                form;
  /**
   * Null before createControls and after dispose; setInput, commitChanges and isModified check
   * this first.
   */
  private AbstractTemplatePropertySection[] sections;

  @Override
  public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(aParent, aTabbedPropertySheetPage);

    TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();
    form = getWidgetFactory().createForm(aParent);
    form.setText("Time Constraints");

    toolkit.decorateFormHeading(form);

    form.getBody().setLayout(new TableWrapLayout());

    // The array order fixes the layout, query and commit order of the subsections.
    sections = new AbstractTemplatePropertySection[] { new TemplateDurationPropertySection(this), new TemplateScheduleRestrictedPropertySection(this),
        new TemplateValidityPeriodPropertySection(this) };

    for (AbstractTemplatePropertySection section : sections)
    {
      section.createControls(form.getBody());
      // Subsection text changes arrive in modifyText below.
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
    // Returns without touching the form when the controls were never built or are disposed.
    if (this.sections == null || form.isDisposed())
    {
      return;
    }

    // Committing must come before templateEditPart is replaced, since commitChanges reads the
    // template through it; done later, the edits would land on the newly selected template.
    if (isModified() && templateEditPart != null)
    {
      if (isValidEditPart(templateEditPart))
      {
        commitChanges();
      }
    }

    // The asserted EditPart is used as a TemplateEditPart from here on.
    templateEditPart = (TemplateEditPart) input;
    if (templateEditPart.getInstance() != null)
    {
      instance = templateEditPart.getInstance();
      template = instance.getTemplate();
    }
    else
    {
      template = templateEditPart.getTemplate();
      instance = null;
    }

    // The form is disabled when the write target is not changeable: a template shown without an
    // instance that is not a ChangeableTemplate, or an instance that is not a ChangeableInstance.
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
   * Null gives false; a TemplateEditPart that is not also a DataElementEditPart passes through the
   * final alternative.
   */
  private boolean isValidEditPart(EditPart editPart)
  {
    TemplateEditPart templatePart = null;
    if (editPart instanceof TemplateEditPart)
    {
      templatePart = (TemplateEditPart) editPart;
    }
    if (editPart != null && !(editPart instanceof DataElementEditPart) && (editPart instanceof DefaultNodeEditPart && templatePart != null && !(editPart instanceof BranchEditPart)
        && templatePart.getTemplate().getStartNode().getID() != ((Node) templatePart.getModel()).getID()
        && templatePart.getTemplate().getEndNode().getID() != ((Node) templatePart.getModel()).getID()
        && !ProcessModelTools.isNullNode(templatePart.getTemplate().getNodeType(((Node) templatePart.getModel()).getID()))
        || editPart instanceof TemplateEditPart))
    {
      return true;
    }
    return false;
  }

  private boolean isModified()
  {
    if (this.sections == null)
    {
      return false;
    }
    // Stops at the first subsection reporting a modification.
    for (AbstractTemplatePropertySection section : sections)
    {
      if (section.isModified())
      {
        return true;
      }
    }
    // no section is flagged as modified
    return false;
  }

  @Override
  public void refresh()
  {
    if (form.isDisposed())
    {
      return;
    }

    // A null templateEditPart, as before any input, fails the check, so the subsections are hidden
    // and the message is shown.
    if (!isValidEditPart(templateEditPart))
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

    for (AbstractTemplatePropertySection section : sections)
    {
      // Subsections get only the template; the instance is not passed on.
      section.setInput(template);
    }
  }

  /**
   * Merges the modified subsections into a copy of the template's temporal plugin data. The copy is
   * written back in one transaction, to a changeable template when no instance is shown, or through
   * a changeable instance.
   */
  protected synchronized void commitChanges()
  {
    if (this.sections == null)
    {
      return;
    }
    // An unmodified call still continues, and the unchanged copy goes through the write-back
    // below.
    if (!isModified())
    {
      logger.warning("calling commit without beeing modified");
    }

    // Shadows the field: this template comes from templateEditPart's model and, without an instance,
    // is written only when it is a ChangeableTemplate.
    final Template template = getTemplate();

    UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();
    final String transactionLabel = String.format("Changing duration of Template %s", template.getName());

    HashMap<String, String> temporalInformation;
    // Copying keeps subsection writes off the template's current plugin data until the update;
    // missing plugin data starts an empty map.
    if (getTemplate().getPluginData("TimeData.TemplateTemporalInformation") != null)
    {
      temporalInformation = new HashMap<String, String>(getTemplate().getPluginData("TimeData.TemplateTemporalInformation").getPluginData());
    }
    else
    {
      temporalInformation = new HashMap<String, String>();
    }
    // Subsections commit into this view, and the map under it is what gets wrapped as plugin data.
    TemplateTemporalInformation templateTemporalInformation = ModelViewer.createView(temporalInformation,
        TemplateTemporalInformation.class);

    for (AbstractTemplatePropertySection section : sections)
    {
      if (section.isModified())
      {
        try
        {
          // On failure the exception is logged and the method returns before any transaction, so
          // nothing is written and no dialog is shown.
          section.commit(templateTemporalInformation);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE, "Exception occurred while commiting changes!", e);
          return;
        }
      }
    }

    // Without an instance the copy is written to a changeable template, for a changeable instance
    // through the instance; otherwise the subsections commit into the local map only.
    if (instance == null && template instanceof ChangeableTemplate)
    {
      // The transaction is ended in finally, so it is closed even when the update throws; if
      // isPossible refuses, it is opened and closed with nothing written.
      StartTransaction.performOperation((ChangeableTemplate) template, updateManager);
      try
      {
        PluginData templateTemporalInformationPluginData = new DefaultPluginData("TimeData.TemplateTemporalInformation", temporalInformation);
        // The template is both the change target and the plugin data container being updated.
        if (UpdatePluginDataContainer.isPossible(getTemplate(), getTemplate(), "TimeData.TemplateTemporalInformation", "TimeData.TemplateTemporalInformation", templateTemporalInformationPluginData))
        {
          UpdatePluginDataContainer.performOperation((ChangeableTemplate) getTemplate(), getTemplate(), "TimeData.TemplateTemporalInformation", "TimeData.TemplateTemporalInformation",
              templateTemporalInformationPluginData, updateManager);
        }
      }
      finally
      {
        EndTransaction.performOperation((ChangeableTemplate) template, updateManager, transactionLabel);
      }
    }
    else if (instance instanceof ChangeableInstance)
    {
      // Here the instance is the change target, and the template from the edit part's model is the
      // container.
      StartTransaction.performOperation((ChangeableInstance) instance, updateManager);
      try
      {
        PluginData templateTemporalInformationPluginData = new DefaultPluginData("TimeData.TemplateTemporalInformation", temporalInformation);
        if (UpdatePluginDataContainer.isPossible((ChangeableInstance) instance, getTemplate(), "TimeData.TemplateTemporalInformation", "TimeData.TemplateTemporalInformation", templateTemporalInformationPluginData))
        {
          UpdatePluginDataContainer.performOperation((ChangeableInstance) instance, getTemplate(), "TimeData.TemplateTemporalInformation", "TimeData.TemplateTemporalInformation",
              templateTemporalInformationPluginData, updateManager);
        }
      }
      finally
      {
        EndTransaction.performOperation((ChangeableInstance) instance, updateManager, transactionLabel);
      }
    }
  }

  private Template getTemplate()
  {
    // Casts the edit part's model to Template; templateEditPart must have been set by setInput.
    final Template template = (Template) templateEditPart.getModel();
    return template;
  }

  private void setSectionsVisible(boolean visible)
  {
    for (AbstractTemplatePropertySection section : sections)
    {
      section.setVisible(visible);
    }
  }

  @Override
  public void aboutToBeHidden()
  {
    super.aboutToBeHidden();
    // Hiding the tab commits pending edits of a valid part.
    if (isValidEditPart(templateEditPart))
    {
      if (isModified())
      {
        commitChanges();
      }
    }
  }

  @Override
  public void dispose()
  {
    super.dispose();
    if (this.sections != null)
    {
      // clear the sections first so that no commit happens while disposing them
      AbstractTemplatePropertySection[] temp = this.sections;
      // With sections null, isModified is false and commitChanges returns at once, so callbacks
      // during disposal commit nothing.
      this.sections = null;
      for (AbstractTemplatePropertySection section : temp)
      {
        // Each subsection is detached from this listener before it is disposed.
        section.removeModifyListener(this);
        section.dispose();
      }
    }
  }

  @Override
  public void modifyText(ModifyEvent e)
  {
    // A text change in a valid part runs a commit transaction only when a section is modified.
    if (isValidEditPart(templateEditPart))
    {
      if (isModified())
      {
        commitChanges();
      }
    }
  }
}
