package de.bellero.adept2.extensions.wssupport;

import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for the web service support.
 * 
 */
class ServiceDefinition {

  protected final String serviceName;
  /**
   * Maps each port type to the (name, uri) pairs of that type; a type appears only once a port of
   * it has been added.
   */
  protected final Map<String, Set<Pair<String, String>>> ports;

  /**
   * Creates a new instance.
   * 
   * @param serviceName The name of the service.
   */
  public ServiceDefinition(String serviceName) {
    this.serviceName = serviceName;
    this.ports = new HashMap<>();
  }

  /**
   * Adds information about a new port.
   * 
   * @param type The type of the port.
   * @param name The name of the port.
   * @param uri The uri of the port.
   */
  public void addPort(String type, String name, String uri) {
    // The set for a type is created on its first port, so getPorts returns null, not an empty set,
    // for a type never added.
    Set<Pair<String, String>> set = ports.get(type);
    if (set == null) {
      set = new HashSet<>(5);
      ports.put(type, set);
    }
    set.add(new Pair<>(name, uri));
  }

  /**
   * Returns the name of the service.
   * 
   * @return The name of the service.
   */
  public String getName() {
    return serviceName;
  }

  /**
   * Returns an unmodifiable collection of the port types.
   * 
   * @return An unmodifiable collection of the port types.
   */
  public Collection<String> getPortTypes() {
    // This is a read-only view, so types added later still show up in it.
    return Collections.unmodifiableSet(ports.keySet());
  }

  /**
   * Returns the ports of a specified type.
   * 
   * @param type The type of the ports.
   * @return The ports of a specified type or <code>null</code> if the type is unknown.
   */
  public Set<Pair<String, String>> getPorts(String type) {
    // Returns the internal set itself, so changes made by the caller change this definition.
    return ports.get(type);
  }
}
