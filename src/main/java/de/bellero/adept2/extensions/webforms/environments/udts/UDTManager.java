/*
 * Keeps the user-defined values of one form in two maps keyed by parameter name, one for
 * containers and one for subtables. Each kind is made either new from its definition element in
 * the form or from serialised bytes of an input parameter. Every create method registers its
 * result and replaces any earlier entry under the same name.
 */
package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds the user defined values of a form, containers and subtables, by the name of the process
 * parameter they belong to. They are either read from the input parameters or created empty from
 * their definition in the form.
 */
public class UDTManager {

  private final RuntimeContext rc;
  /**
   * The two maps are independent, so a name may hold a container and a subtable at once.
   */
  private final Map<String, Container> containers = new HashMap<String, Container>();
  private final Map<String, Subtable> subtables = new HashMap<String, Subtable>();

  public UDTManager(RuntimeContext rc) {
    this.rc = rc;
  }

  /**
   * @return <code>true</code> if a container or a subtable exists for the parameter
   */
  public boolean containerExists(String parameterName) {
    // Both maps are checked, so a name taken by either kind counts as existing.
    return containers.containsKey(parameterName) || subtables.containsKey(parameterName);
  }

  /**
   * @return the container of the parameter, <code>null</code> if there is none
   */
  public Container getContainer(String parameterName) {
    return containers.get(parameterName);
  }

  /**
   * @return the subtable of the parameter, <code>null</code> if there is none
   */
  public Subtable getSubtable(String parameterName) {
    return subtables.get(parameterName);
  }

  /**
   * Creates the container of the parameter from its definition in the form. The definition is
   * copied, so the form keeps it unchanged.
   */
  public Container createNewContainer(String parameterName, Element containerDefinition) {
    // The definition is deep-cloned, so later changes to the container never reach the form's own
    // element.
    Container container = new Container(parameterName, (Element) containerDefinition.cloneNode(true));
    containers.put(parameterName, container);
    return container;
  }

  /**
   * Creates the container of the parameter from its serialised value.
   */
  public Container createExistingContainer(String parameterName, byte[] serialisedContainer) {
    // The bytes are turned into a DOM element by Helper, which logs through the runtime context's
    // logger.
    Container container = new Container(parameterName, Helper.byteArrayToElement(serialisedContainer, rc.getLogger()));
    containers.put(parameterName, container);
    return container;
  }

  /**
   * Creates an empty subtable of the parameter with the columns of its definition in the form.
   */
  public Subtable createNewSubtable(String parameterName, Element subtableDefinition) {
    // The definition element is handed over as it is, without the clone that createNewContainer
    // makes.
    Subtable subtable = new Subtable(parameterName, subtableDefinition, rc.getLogger());
    subtables.put(parameterName, subtable);
    return subtable;
  }

  /**
   * Creates the subtable of the parameter from its serialised value.
   */
  public Subtable createExistingSubtable(String parameterName, byte[] serialisedSubtable) {
    Subtable subtable = new Subtable(parameterName, serialisedSubtable, rc.getLogger());
    subtables.put(parameterName, subtable);
    return subtable;
  }
}
