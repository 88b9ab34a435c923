package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * This class is the controller of <b>Insert DataElement</b> operation.<br>
 * <br>
 * To check whether this operation is applicable, use one of the <code>isPossible()</code> functions.<br>
 * <br>
 * To actually execute the operation, use one of the <code>performOperation()</code> functions.<br>
 * <br>
 * This is an API class, which provides a high-level interface for its functionality.
 * For more low-level operations, regarding this operation, see <code>ChangeOperationTools</code>.<br>
 * <br>
 */
public class InsertDataElement {
  /**
   * Name given to getProcessModelFactory when fetching the factory used for the rename.
   */
  private static final String MY_INSTANCE_NAME = "InsertDataElement";

  /* The logger of this class */
  protected static final Logger logger = LoggerTools.getLogger(InsertDataElement.class);

  /**
   * Checks whether the operation can be applied on the given <code>Template</code>.
   * The preconditions for applying the operation are:
   * <ol>
   * <li>
   * No preconditions specified.
   * </ol>
   * 
   * @param template
   *          The {@link Template} the operation is to be applied to
   * @return <b>true</b>, if <code>InsertDataElement</code> can be applied on the given <code>template</code>.
   */
  public static boolean isPossible(Template template) {
    return isPossible(template, (CheckReport) null);
  }

  /**
   * Checks that no constraints are violated and possibly updates the report correspondingly
   * 
   * @param template
   *          The template to be checked
   * @param checkReport
   *          The report used to add possible error messages; may be <code>null</code>
   * @return <tt>true</tt> (always; no restrictions apply)
   */
  public static boolean isPossible(Template template, CheckReport checkReport) {
    return true;
  }

  /**
   * Checks whether the operation can be applied on the given <code>Template</code>.
   * The preconditions for applying the operation are:
   * <ol>
   * <li>
   * No preconditions specified.
   * </ol>
   * 
   * @param template
   *          The {@link Template} to apply the operation on.
   * @param dataElement
   *          inserted data element.
   * @return <b>true</b>, if <code>InsertDataElement</code> can be applied on the given <code>template</code>.
   */
  public static boolean isPossible(Template template, DataElement dataElement) {
    return isPossible(template, dataElement, null);
  }

  /**
   * Checks that no constraints are violated and possibly updates the report correspondingly
   * 
   * @param template
   *          The template to be checked
   * @param dataElement
   *          inserted data element.
   * @param checkReport
   *          The report used to add possible error messages; may be <code>null</code>
   * @return <tt>true</tt> (always; no restrictions apply)
   */
  public static boolean isPossible(Template template, DataElement dataElement, CheckReport checkReport) {
    return true;
  }

  /**
   * Checks whether the operation can be applied on the given <code>Instance</code>.
   * The preconditions for applying the operation are:
   * <ol>
   * <li>
   * No preconditions specified.
   * </ol>
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * 
   * @return <b>true</b>, if <code>InsertDataElement</code> can be applied on the given <code>instance</code>.
   */
  public static boolean isPossible(ChangeableInstance instance) {
    return isPossible(instance, (CheckReport) null);
  }

  /**
   * Checks that no constraints are violated and possibly updates the report correspondingly
   * 
   * @param instance
   *          The process instance to be checked
   * @param checkReport
   *          The report used to add possible error messages; may be <code>null</code>
   * @return <tt>true</tt> (always; no restrictions apply)
   */
  public static boolean isPossible(ChangeableInstance instance, CheckReport checkReport) {
    return true;
  }

  /**
   * Checks whether the operation can be applied on the given <code>Instance</code>.
   * The preconditions for applying the operation are:
   * <ol>
   * <li>
   * No preconditions specified.
   * </ol>
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * @param dataElement
   *          inserted data element.
   * @return <b>true</b>, if <code>InsertDataElement</code> can be applied on the given <code>instance</code>.
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement) {
    return isPossible(instance, dataElement, null);
  }

  /**
   * Checks that no constraints are violated and possibly updates the report correspondingly
   * 
   * @param instance
   *          The process instance to be checked
   * @param dataElement
   *          inserted data element.
   * @param checkReport
   *          The report used to add possible error messages; may be <code>null</code>
   * @return <tt>true</tt> (always; no restrictions apply)
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, CheckReport checkReport) {
    return true;
  }

  /**
   * Performs the insert data element operation on the given <code>Template</code>.
   * 
   * @param template
   *          The {@link ChangeableTemplate} to apply the operation on.
   * 
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template) {
    return performOperation(session, template, (UpdateManager) null);
  }

  /**
   * Performs the insert data element operation on the given <code>Template</code>.
   * 
   * @param template
   *          The {@link ChangeableTemplate} to apply the operation on.
   * @param updateManager
   *          manager to process the status change
   * 
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template, UpdateManager updateManager) {
    return performOperation(session, (ChangePrimitives) template, updateManager);
  }

  /**
   * Performs the insert data element operation on the given <code>Template</code>.
   * 
   * @param template
   *          The {@link ChangeableTemplate} to apply the operation on.
   * @param dataElement
   *          inserted data element.
   * 
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement) {
    return performOperation(session, template, dataElement, null);
  }

  /**
   * Performs the insert data element operation on the given <code>Template</code>.
   * 
   * @param template
   *          The {@link ChangeableTemplate} to apply the operation on.
   * @param dataElement
   *          inserted data element.
   * @param updateManager
   *          manager to process the status change
   * 
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement, UpdateManager updateManager) {
    return performOperation(session, (ChangePrimitives) template, dataElement, updateManager);
  }

  /**
   * Performs the insert data element operation on the given <code>Instance</code>.
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance) {
    return performOperation(session, instance, (UpdateManager) null);
  }

  /**
   * Performs the insert data element operation on the given <code>Instance</code>.
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * @param updateManager
   *          manager to process the status change
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance, UpdateManager updateManager) {
    return performOperation(session, (ChangePrimitives) instance, updateManager);
  }

  /**
   * Performs the insert data element operation on the given <code>Instance</code>.
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * @param dataElement
   *          The data element to be inserted.
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement) {
    return performOperation(session, instance, dataElement, null);
  }

  /**
   * Performs the insert data element operation on the given <code>Instance</code>.
   * 
   * @param instance
   *          The {@link ChangeableInstance} to apply the operation on.
   * @param dataElement
   *          The data element to be inserted.
   * @param updateManager
   *          The UpdateManager to be used to process the status change.
   * @return The new inserted data element.
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement, UpdateManager updateManager) {
    /* insert a data element */
    DataElement newDataElement = performOperation(session, (ChangePrimitives) instance, dataElement, updateManager);

    return newDataElement;
  }

  /**
   * Performs the operation of inserting a data element on the process graph.
   * 
   * @param session
   *          The session token of the user requesting this operation.
   * @param processGraph
   *          the changeable process template or instance
   * @param dataElement
   *          The inserted data element.
   * @param updateManager
   *          manager to process the status change
   * @return The newly created {@link DataElement}
   */
  protected static DataElement performOperation(SessionToken session, ChangePrimitives processGraph, DataElement dataElement, UpdateManager updateManager) {
    // Existing data elements are looked up in the template, also when the change is made on an
    // instance.
    Template template;

    if (processGraph instanceof ChangeableInstance) {
      template = ((ChangeableInstance) processGraph).getTemplate();
    } else {
      template = (ChangeableTemplate) processGraph;
    }

    // The name clash test must run before addDataElement, or it would find the added element
    // itself. The comparison is exact and case-sensitive.
    boolean changeName = false;

    /* checks whether a data element with the same name already exists */
    for (DataElement existentDataElement : template.getDataElements())
      if (existentDataElement.getName().equals(dataElement.getName())) {
        changeName = true;
        break;
      }

    DataElement newDataElement = null;

    logger.info("calling ChangePrimitive addDataElement");
    // The ID used for the suffix below exists only on the returned element, so the rename has to
    // follow the add.
    newDataElement = processGraph.addDataElement(dataElement);

    // A clashing name gets the new ID appended, e.g. "amount" with ID 7 becomes "amount7". Without
    // a clash the name is kept as given.
    if (changeName) {

      ProcessModelFactory pmf = null;
      // The checked lookup failure is rethrown unchecked. By then the element has already been
      // added under its unsuffixed name.
      try {
        pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
      } catch (ServiceNotKnownException snke) {
        throw new RTServiceNotKnownException(snke);
      }

      /* makes the name unique by appending the ID of the new data element */
      newDataElement = pmf.createDataElement(newDataElement.getID(), newDataElement.getName() + newDataElement.getID(), newDataElement.getDataType(), "", null,
          newDataElement.getIconID(), newDataElement.getIdentifierID(), newDataElement.isPublic(), newDataElement.isVirtual(), newDataElement.getSupportedPlugins(),
          newDataElement.getPluginDatas(), newDataElement.getUserAttributes());

      // Only NAME is passed as the changed property. The element returned by updateDataElement
      // replaces the local copy.
      newDataElement = processGraph.updateDataElement(newDataElement, ProcessConstants.DataElementProperty.NAME);
    }

    // Listeners are told once, after any rename, and always about the template. A null manager
    // skips this.
    if (updateManager != null) {
      updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT);
    }

    return newDataElement;
  }

  /**
   * Performs the operation of inserting a new string data element on the process graph.
   * 
   * @param session
   *          The session token of the user requesting this operation.
   * @param processGraph
   *          the changeable process template or instance
   * @param updateManager
   *          manager to process the status change
   * @return The newly created {@link DataElement}
   */
  protected static DataElement performOperation(SessionToken session, ChangePrimitives processGraph, UpdateManager updateManager) {
    Template template;

    if (processGraph instanceof ChangeableInstance) {
      template = ((ChangeableInstance) processGraph).getTemplate();
    } else {
      template = (ChangeableTemplate) processGraph;
    }

    // Every element created here starts as a STRING named "name". No name clash test is made.
    DataElement dataElement = ChangeOperationTools.createSimpleDataElementObject(session, "name", ProcessConstants.AdeptDataType.STRING);

    logger.info("calling ChangePrimitive addDataElement");
    // The ID used for the suffix comes from this call, so the rename can only follow it.
    DataElement newDataElement = processGraph.addDataElement(dataElement);
    ProcessModelFactory pmf = null;
    // The checked lookup failure is rethrown unchecked. By then the element has already been added
    // as "name".
    try {
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    } catch (ServiceNotKnownException snke) {
      throw new RTServiceNotKnownException(snke);
    }

    /* appends the ID of the new data element to its name */
    newDataElement = pmf.createDataElement(newDataElement.getID(), newDataElement.getName() + newDataElement.getID(), newDataElement.getDataType(), "", null,
        newDataElement.getIconID(), newDataElement.getIdentifierID(), newDataElement.isPublic(), newDataElement.isVirtual(), newDataElement.getSupportedPlugins(),
        newDataElement.getPluginDatas(), newDataElement.getUserAttributes());

    // The ID suffix is always applied, e.g. ID 3 gives "name3", so elements created here differ in
    // name whenever their IDs differ.
    newDataElement = processGraph.updateDataElement(newDataElement, ProcessConstants.DataElementProperty.NAME);

    // Listeners are told once, after the rename, and always about the template. A null manager
    // skips this.
    if (updateManager != null) {
      updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT);
    }

    return newDataElement;
  }
}
