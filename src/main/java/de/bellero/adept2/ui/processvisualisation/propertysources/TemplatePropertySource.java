/*
 * Shows the properties of a Template, or of an Instance, in the property view: name, description,
 * instance name template, supervisor, user attributes, process type and version, input and output
 * parameters, and template ID. createDescriptor registers editable descriptors only when the model
 * is a ChangeableTemplate, and read-only ones otherwise. getPropertyValue reads each value from
 * the model; for parameters and user attributes it creates a nested property source on first use,
 * caches it, and hands it the current model on every read. changePropertyValue drops those cached
 * sources for nested properties. For any other property it writes to the ChangeableTemplate inside
 * a change transaction and fires the matching UpdateManager property change.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Extends {@link AbstractPropertySource} with properties for {@link Template}s and their {@link Instance}s.
 *
 * @see AbstractPropertySource
 */
public class TemplatePropertySource extends AbstractPropertySource {

  /** The id of this property source. */
  public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.TemplatePropertySource";
  /** The property name of the name. */
  public static final String PROPERTY_NAME = ID + "/Name";
  /** The property name of the description. */
  public static final String PROPERTY_DESCRIPTION = ID + "/Description";

  /** The property name of the instance name template. */
  public static final String PROPERTY_INSTANCE_NAME_TEMPLATE = ID + "/InstanceNameTemplate";

  /**
   * Both parameter properties are added in either branch of createDescriptor with no cell editor,
   * so here they are only displayed through their nested property sources.
   */
  private static final String PROPERTY_INPUT_PARAMETERS = ID + "/InputParameters";
  private static final String PROPERTY_OUTPUT_PARAMETERS = ID + "/OutputParameters";

  /** The property name of the supervisor. */
  public static final String PROPERTY_SUPERVISOR_AGENT = ID + "/SupervisorAgent";
  private static final String PROPERTY_PROCESS_TYPE = ID + "/ProcessType";

  private static final String PROPERTY_PROCESS_VERSION = ID + "/ProcessVersion";

  /**
   * The template ID descriptor is always added with addDescriptor, never with a cell editor, so it
   * stays read-only even for a ChangeableTemplate.
   */
  private static final String PROPERTY_TEMPLATEID = ID + "/TemplateID";
  /** The property name of the user attributes. */
  public static final String PROPERTY_USER_ATTRIBUTES = ID + "/UserAttributes";

  /**
   * Created lazily in getPropertyValue and set back to null in changePropertyValue, so the next
   * read after a change builds a fresh source.
   */
  InputParametersPropertySource inputParametersPropertySource;
  OutputParametersPropertySource outputParametersPropertySource;

  private UserAttributesPropertySource userAttributesPropertySource;

  /**
   * Creates a new {@link TemplatePropertySource} object.
   *
   * @param template
   *        the {@link Template} to represent
   */
  public TemplatePropertySource(Template template) {
    super(template);
  }

  /**
   * Creates a new {@link TemplatePropertySource} object.
   *
   * @param instance
   *        the {@link Instance} to represent
   */
  public TemplatePropertySource(Instance instance) {
    super(instance);
  }

  @Override
  protected boolean isChangeableTemplate() {
    // Every editable descriptor depends on this check; a plain Template, or the template behind an
    // Instance that is not a ChangeableTemplate, gets only read-only descriptors.
    return getCastedModel() instanceof ChangeableTemplate;
  }

  @Override
  protected List<IPropertyDescriptor> createDescriptor() {
    ArrayList<IPropertyDescriptor> desc = new ArrayList<>(8);

    if (isChangeableTemplate()) {
      addTextDescriptor(desc, PROPERTY_NAME, "Name", "Info");
      addTextDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");
      addTextDescriptor(desc, PROPERTY_INSTANCE_NAME_TEMPLATE, "InstanceNameTemplate", "Info");

      // The kind of descriptor registered here decides what getPropertyValue returns for the
      // supervisor: the agent object for the cell editor, or its string form when it is read-only.
      addExtendedDescriptor(desc, PROPERTY_SUPERVISOR_AGENT, "SupervisorAgent", "Info", QualifiedAgentCellEditor.class, new QualifiedAgentLabelProvider());

      addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", UserAttributesCellEditor.class, new UserAttributesLabelProvider());

      addTextDescriptor(desc, PROPERTY_PROCESS_TYPE, "Process Type", "Template");
      addTextDescriptor(desc, PROPERTY_PROCESS_VERSION, "Process Version", "Template");
    } else {
      addDescriptor(desc, PROPERTY_NAME, "Name", "Info");
      addDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");
      addDescriptor(desc, PROPERTY_INSTANCE_NAME_TEMPLATE, "InstanceNameTemplate", "Info");

      addDescriptor(desc, PROPERTY_SUPERVISOR_AGENT, "SupervisorAgent", "Info");

      // User attributes keep an extended descriptor even when read-only, but with no cell editor,
      // so the label provider can still render the container.
      addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", null, new UserAttributesLabelProvider());

      addDescriptor(desc, PROPERTY_PROCESS_TYPE, "Process Type", "Template");
      addDescriptor(desc, PROPERTY_PROCESS_VERSION, "Process Version", "Template");
    }

    // The parameter and template ID descriptors below are shared by both branches and are appended
    // after the branch-specific ones.
    addExtendedDescriptor(desc, PROPERTY_INPUT_PARAMETERS, "Input Parameters", "Parameters", null, new CollectionLabelProvider());
    addExtendedDescriptor(desc, PROPERTY_OUTPUT_PARAMETERS, "Output Parameters", "Parameters", null, new CollectionLabelProvider());

    addDescriptor(desc, PROPERTY_TEMPLATEID, "Template ID", "Template");

    return desc;
  }

  @Override
  public Object getEditableValue() {
    return model;
  }

  @Override
  public Object getPropertyValue(Object id) {
    // The id is matched by equals against each constant in turn; an id that matches none falls
    // through to the null return at the end.
    if (id.equals(PROPERTY_NAME)) {
      return getCastedModel().getName();
    } else
      if (id.equals(PROPERTY_DESCRIPTION)) {
      return getCastedModel().getDescription();
    } else
        if (id.equals(PROPERTY_INSTANCE_NAME_TEMPLATE)) {
      String instanceNameTemplate = getCastedModel().getInstanceNameTemplate();
      // A missing instance name template is shown as an empty string; changePropertyValue turns an
      // empty string back into null, so "unset" survives an edit round trip.
      return instanceNameTemplate != null ? instanceNameTemplate : "";
    } else
          if (id.equals(PROPERTY_INPUT_PARAMETERS)) {
      // The cached source is reused, but setModel is called with the current READ parameters on
      // every call, so it never shows a stale list.
      if (inputParametersPropertySource == null) {
        inputParametersPropertySource = new InputParametersPropertySource(getTemplate());
      }
      inputParametersPropertySource.setModel(getCastedModel().getParameters(ActivityConstants.AccessType.READ));
      return inputParametersPropertySource;
    } else
            if (id.equals(PROPERTY_OUTPUT_PARAMETERS)) {
      if (outputParametersPropertySource == null) {
        outputParametersPropertySource = new OutputParametersPropertySource(getTemplate());
      }
      // Output parameters are the ones with WRITE access, mirroring the READ access used for input
      // parameters.
      outputParametersPropertySource.setModel(getCastedModel().getParameters(ActivityConstants.AccessType.WRITE));
      return outputParametersPropertySource;
    } else
              if (id.equals(PROPERTY_SUPERVISOR_AGENT)) {
      // Scans the registered descriptors for this id: an ExtendedPropertyDescriptor (editable
      // branch) gets the QualifiedAgent object itself, and anything else gets its toString text.
      for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
        if (descriptor.getId().equals(id)) {
          if (descriptor instanceof ExtendedPropertyDescriptor) {
            return getCastedModel().getSupervisorAgent();
          }
        }
      }
      return getCastedModel().getSupervisorAgent().toString();
    } else
              if (id.equals(PROPERTY_PROCESS_TYPE)) {
      return ((Template) model).getProcessType();
    } else
                if (id.equals(PROPERTY_PROCESS_VERSION)) {
      return ((Template) model).getVersion();
    } else
                  if (id.equals(PROPERTY_TEMPLATEID)) {
      return ((Template) model).getID();
    } else
                    if (id.equals(PROPERTY_USER_ATTRIBUTES)) {
      // The source is bound to the instance when there is one, otherwise to the template, but it
      // is refreshed with the current model on every read.
      if (userAttributesPropertySource == null) {
        if (instance != null) {
          userAttributesPropertySource = new UserAttributesPropertySource(instance);
        } else {
          userAttributesPropertySource = new UserAttributesPropertySource(getTemplate());
        }
      }
      userAttributesPropertySource.setModel(model);
      return userAttributesPropertySource;
    }

    return null;
  }

  private Template getCastedModel() {
    return (Template) model;
  }

  @Override
  protected void changePropertyValue(Object id, Object value) {
    // Nested properties are changed inside their own sources; here only the cache is cleared and
    // no transaction is opened or fired.
    if (id.equals(PROPERTY_USER_ATTRIBUTES)) {
      userAttributesPropertySource = null;
      return;
    }

    if (id.equals(PROPERTY_INPUT_PARAMETERS)) {
      inputParametersPropertySource = null;
      return;
    }

    if (id.equals(PROPERTY_OUTPUT_PARAMETERS)) {
      outputParametersPropertySource = null;
      return;
    }

    // The casts to ChangeableTemplate below rely on editable descriptors being registered only for
    // a ChangeableTemplate model (see createDescriptor).
    startChangeTransaction();
    // Each setter is followed by a firePropertyChange for the matching process property, so that
    // listeners of the update manager see the change.
    UpdateManager updMgr = Activator.getDefault().getFullService().getUpdateManager();

    if (id.equals(PROPERTY_NAME)) {
      ((ChangeableTemplate) getCastedModel()).setName((String) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_NAME);
    } else
      if (id.equals(PROPERTY_DESCRIPTION)) {
      ((ChangeableTemplate) getCastedModel()).setDescription((String) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_DESCRIPTION);
    } else
        if (id.equals(PROPERTY_INSTANCE_NAME_TEMPLATE)) {
      // An empty entry clears the template: for example, "" is stored as null, matching the empty
      // string that getPropertyValue shows for null.
      if (((String) value).length() <= 0) {
        value = null;
      }
      ((ChangeableTemplate) getCastedModel()).setInstanceNameTemplate((String) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_INSTANCE_NAME_TEMPLATE);
    } else
          if (id.equals(PROPERTY_SUPERVISOR_AGENT)) {
      ((ChangeableTemplate) getCastedModel()).setSupervisorAgent((QualifiedAgent) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_SUPERVISOR_AGENT);
    } else
            if (id.equals(PROPERTY_PROCESS_TYPE)) {
      ((ChangeableTemplate) getCastedModel()).setProcessType((String) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_TYPE);
    } else
              if (id.equals(PROPERTY_PROCESS_VERSION)) {
      ((ChangeableTemplate) getCastedModel()).setVersion((String) value);

      updMgr.firePropertyChange(model, UpdateManager.ProcessProperties.PROCESS_VERSION);
    }

    // The transaction is ended for every id that gets this far, including ids that match none of
    // the branches above.
    String transactionLabel = "Changing template property";
    endChangeTransaction(transactionLabel);
  }

  @Override
  protected boolean hasValueChanged(Object id, Object value) {
    // Name, description and supervisor are compared with equals on the current value; nested
    // properties always report a change, so changePropertyValue runs and clears their caches.
    Template template = getCastedModel();
    if (id.equals(PROPERTY_NAME)) {
      return !template.getName().equals(value);
    } else
      if (id.equals(PROPERTY_DESCRIPTION)) {
      return !template.getDescription().equals(value);
    } else
        if (id.equals(PROPERTY_INSTANCE_NAME_TEMPLATE)) {
      // The instance name template may be null (see getPropertyValue), so it is compared through
      // StringTools.equal rather than by calling equals on it.
      return !StringTools.equal(template.getInstanceNameTemplate(), value);
    } else
          if (id.equals(PROPERTY_SUPERVISOR_AGENT)) {
      return !template.getSupervisorAgent().equals(value);
    } else
            if (id.equals(PROPERTY_INPUT_PARAMETERS)) {
      return true;
    } else
              if (id.equals(PROPERTY_OUTPUT_PARAMETERS)) {
      return true;
    } else
                if (id.equals(PROPERTY_USER_ATTRIBUTES)) {
      return true;
    }
    // Any other id, such as process type or version, is always treated as changed.
    return true;
  }

  @Override
  protected void refreshModel(Template newTemplate) {
    // Replaces the represented model with the given template through setModel.
    Template newModel = newTemplate;
    setModel(newModel);
  }

}
