package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/**
 * Takes services and information about the service dependencies that is provided with these services and builds a
 * topological ordering of them. The ordering is chosen such that used services come before the services using them.
 * Uses Kahn's algorithm.
 *
 */
class ServiceLoadGraph {

  /**
   * Becomes true only after dependency discovery has finished; from then on addService throws and
   * build() returns at once.
   */
  private boolean isBuilt = false;
  protected Map<String, ServiceInfo> services;
  /**
   * Empty until build() runs. Afterwards it is null exactly when Kahn's algorithm could not place
   * every service, which is what containsCycle() tests.
   */
  protected List<String> totalOrder = new ArrayList<>();
  /**
   * build() sets this to false after the ordering loop, because that loop counts tempInDegree down
   * to zero and leaves it unusable.
   */
  protected boolean inOutDegreesValid = false;
  protected ServiceNameResolution registry;

  /**
   * inEdges holds the names of the services this one uses, and outEdges holds the services using
   * it. Each edge is stored on both ends. The temp degrees start as the set sizes and are consumed
   * by build().
   */
  private static class ServiceInfo {

    final String serviceName;
    final ADEPT2Service service;
    boolean isLoaded = false;
    Set<String> inEdges;
    Set<String> outEdges;
    int tempInDegree;
    int tempOutDegree;

    public ServiceInfo(String serviceName, ADEPT2Service service) {
      this.serviceName = serviceName;
      this.service = service;
      inEdges = new HashSet<>();
      outEdges = new HashSet<>();
    }

  }

  /**
   * Creates a new empty {@linkplain ServiceLoadGraph}.
   *
   * @param registry
   */
  public ServiceLoadGraph(ServiceNameResolution registry) {
    if (registry == null) {
      throw new NullArgumentException("The parameter 'registry' must not be null!");
    }
    this.registry = registry;
    services = new HashMap<>();
  }

  /**
   * Adds a service from which the dependency information can be extracted. The service name is supposed to be unique
   * and therefore used as unique identifier.
   *
   * @param serviceName
   * @param service
   */
  public void addService(String serviceName, ADEPT2Service service) {
    if (serviceName == null) {
      throw new NullArgumentException("The parameter 'serviceName' must not be null!");
    }
    if (service == null) {
      throw new NullArgumentException("The parameter 'service' must not be null!");
    }
    if (isBuilt()) {
      throw new IllegalStateException("The graph is already built. No more services can be added!");
    }
    // On a duplicate name, the first service object stays and later ones are ignored. build()
    // relies on this when it re-adds a service it has already discovered.
    if (!services.containsKey(serviceName)) {
      services.put(serviceName, new ServiceInfo(serviceName, service));
    }
  }

  /**
   * Adds a bunch of services, see {@link #addService(String, ADEPT2Service)}.
   *
   * @param services
   */
  public void addServices(Map<String, ADEPT2Service> services) {
    if (services == null) {
      throw new NullArgumentException("The parameter 'services' must not be null!");
    }
    if (isBuilt()) {
      throw new IllegalStateException("The graph is already built. No more services can be added!");
    }
    for (Entry<String, ADEPT2Service> entry : services.entrySet()) {
      addService(entry.getKey(), entry.getValue());
    }
  }

  private boolean isBuilt() {
    return isBuilt;
  }

  /**
   * Determines the dependencies of the services added to this graph and creates a topological ordering of the services
   * if possible.
   *
   * @throws ConfigurationException
   *           if a reference to a service name cannot be resolved.
   */
  private void build() throws ConfigurationException {
    if (isBuilt()) {
      return;
    }

    // just add all required directly accessible services transitively and extract their dependencies
    List<String> queue = new ArrayList<>();
    // The queue holds the initially added services plus every local unstarted service they pull
    // in, so the graph is closed under startup requirements.
    queue.addAll(services.keySet());
    // index-based loop since the queue grows while iterating

    for (int nextElementIndex = 0; nextElementIndex < queue.size(); nextElementIndex++) {
      // used services that are not in this load graph yet are added to the graph and the queue
      String serviceName = queue.get(nextElementIndex);
      // Every queued name was added through addService before it was queued, so the lookup never
      // returns null here.
      ADEPT2Service service = services.get(serviceName).service;
      // find all services needed by this service at startup time
      String[] startupRequiredServices = service.getStartupRequiredServices();
      for (String usedServiceType : startupRequiredServices) {
        // get the specific name of the service configured for the using service and the required service type
        String usedServiceName = registry.getUsedServiceNameFor(serviceName, usedServiceType);
        // get the actual used service only if it is local and not started yet
        ADEPT2Service usedService = registry.getUnstartedLocalServiceObject(usedServiceName);
        // A null result means the used service is not local or has already started. No edge is
        // recorded, so it does not constrain the order.
        if (usedService != null) {
          // add as transitively required service
          addService(usedServiceName, usedService);
          // This keeps each service from being expanded twice. Initial names are already in the
          // queue.
          if (!queue.contains(usedServiceName)) {
            queue.add(usedServiceName);
          }

          ServiceInfo usedServiceDepInfo = services.get(usedServiceName);
          // The set check keeps the degrees equal to the edge-set sizes. For example, two required
          // types that both resolve to "db" give one edge and an in-degree of 1. A service that
          // resolves to itself gets a self-edge, which Kahn's algorithm reports as a cycle.
          if (!usedServiceDepInfo.outEdges.contains(serviceName)) {
            usedServiceDepInfo.outEdges.add(serviceName);
            usedServiceDepInfo.tempOutDegree++;

            ServiceInfo usingServiceDepInfo = services.get(serviceName);
            usingServiceDepInfo.inEdges.add(usedServiceName);
            usingServiceDepInfo.tempInDegree++;
          }

        }

      }

    }

    // This is set only after discovery, because addService throws once the graph is built. If the
    // registry throws during discovery, this stays false. A later call then rediscovers, and the
    // edge-set checks prevent duplicate edges.
    isBuilt = true;

    // build topological order:

    List<String> result = new ArrayList<>(services.size());
    Queue<ServiceInfo> nullQueue = new LinkedList<>();
    Collection<ServiceInfo> values = services.values();
    // Kahn's algorithm

    if (!inOutDegreesValid) {
      // Degrees are recomputed from the edge sets, so a build that failed part-way does not leave
      // stale counts.
      fixInOutDegrees();
    }
    inOutDegreesValid = false;

    // The start nodes are services that use no service in this graph.
    for (ServiceInfo el : values) {
      // start nodes: services not using any other service, i.e. no incoming edges
      if (el.tempInDegree == 0) {
        nullQueue.add(el);
      }
    }

    while (!nullQueue.isEmpty()) {
      ServiceInfo fromNode = nullQueue.poll();
      result.add(fromNode.serviceName);

      for (String edge : fromNode.outEdges) {
        ServiceInfo toNode = services.get(edge);

        // a dependency is satisfied
        toNode.tempInDegree--;

        // all dependencies of this node are satisfied
        if (toNode.tempInDegree == 0) {
          nullQueue.add(toNode);
        }
      }
    }
    // Services on a cycle never reach in-degree 0. For example, with A and B using each other plus
    // an independent C, the result is [C], size 1 against 3, so the order is null. Among
    // independent services, the order follows HashMap iteration.
    totalOrder = (result.size() == services.size()) ? result : null;
  }

  private void fixInOutDegrees() {
    if (inOutDegreesValid) {
      return;
    }
    for (Entry<String, ServiceInfo> entry : services.entrySet()) {
      ServiceInfo serviceInfo = entry.getValue();
      serviceInfo.tempInDegree = serviceInfo.inEdges.size();
      serviceInfo.tempOutDegree = serviceInfo.outEdges.size();
    }
    inOutDegreesValid = true;
  }

  /**
   * Returns the number of services in this graph.
   */
  public int getServiceCount() throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    // The count includes services added transitively during build().
    return services.size();
  }

  /**
   * Checks whether this graph contains any cycles. In this case, a topological order for the graph does not exist.
   *
   * @return true if and only if a cycle exists in the graph
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   */
  public boolean containsCycle() throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    if (totalOrder == null) {
      return true;
    }
    return false;
  }

  /**
   * Searches a cycle in the graph and returns it.
   *
   * @return <code>null</code> if no cycle exists, otherwise, the returned List contains the name of the services
   *         forming a cycle such that the first name comes back as last one. The names are in reverse path order.
   *         <p>
   *         The following services: A->B->C->A are represented as [A, C, B, A]
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   */
  public List<String> getAnyCycle() throws ConfigurationException {

    if (!containsCycle()) {
      return null;
    }

    List<String> cycle = new ArrayList<>();

    // cycle exists, try to find one!
    Stack<String> currentPath = new Stack<String>();
    // iterate over every service and check if there is a cycle going from this service
    for (String serviceName : services.keySet()) {
      boolean cycleFound = findCycle(serviceName, currentPath);
      if (!cycleFound) {
        continue;
      }
      // The top of the stack is the repeated name that closes the cycle. Popping down to its
      // earlier occurrence drops the lead-in path. For example, stack [X, A, B, C, A] gives [A, C,
      // B, A], and X stays unused.
      String pivot = currentPath.peek();
      String element = currentPath.pop();
      do {
        cycle.add(element);
        element = currentPath.pop();
      } while (!element.equals(pivot));
      cycle.add(pivot);
      // containsCycle() was true, so a start on the cycle is reached at the latest and this break
      // always happens.
      break;
    }

    return cycle;
  }

  /**
   * Pushes every element found on the currently walked path onto the <code>currentPath</code>-stack. If a cycle is
   * found, the service closing the cycle is pushed a second time and remains on top of the stack.
   *
   * @param serviceName
   *          Start service from where the cycle detection begins
   * @param currentPath
   *          path currently walked by the search algorithm
   * @return <code>true</code> if the current path leads to a cycle, <code>false</code> otherwise. The backtracking is
   *         stopped as soon as a cycle is found.
   */
  private boolean findCycle(String serviceName, Stack<String> currentPath) {

    /*
     * a cycle exists if either:
     *
     * 1. serviceName is already on the current path.
     *
     * or
     *
     * 2. a cycle is reachable from one of the services using serviceName.
     */
    if (currentPath.contains(serviceName)) {
      // The closing name is pushed a second time so getAnyCycle can find where the cycle begins.
      currentPath.push(serviceName);
      return true;
    } else {
      currentPath.push(serviceName);
      ServiceInfo serviceInfo = services.get(serviceName);
      for (String usingServiceName : serviceInfo.outEdges) {
        boolean cycleFound = findCycle(usingServiceName, currentPath);
        if (cycleFound) {
          return true;
        }
      }
    }

    // Backtracking keeps the stack equal to the current path.
    currentPath.pop();
    return false;
  }

  /**
   * Returns the list of service names in the order such that used services come before the services using them.
   *
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   * @throws IllegalStateException
   *           if the graph contains a cycle such that a topological ordering of the services is not possible
   */
  public List<String> getTotalOrder() throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    // This guarantees that a non-null totalOrder is returned.
    if (containsCycle()) {
      throw new IllegalStateException("This graph contains at least one cycle!");
    }
    return totalOrder;
  }

  /**
   * Returns the names of the top-level services, i.e. the services that are not used by another service.
   *
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   * @throws IllegalStateException
   *           if the graph contains a cycle. Cycle containing services should be sorted out using the getter
   *           {@link #getAnyCycle()}
   */
  public List<String> getTopLevelServices() throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    if (containsCycle()) {
      throw new IllegalStateException("This graph contains at least one cycle!");
    }
    List<String> result = new ArrayList<>();
    for (Entry<String, ServiceInfo> entry : services.entrySet()) {
      ServiceInfo serviceInfo = entry.getValue();
      // Only users inside this graph count. A service used solely by remote or already started
      // services is still top-level.
      if (serviceInfo.outEdges.size() == 0) {
        result.add(serviceInfo.serviceName);
      }
    }
    return result;
  }

  /**
   * Returns the names of the bottom-level services, i.e. the services that do not use any other services
   *
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   */
  public List<String> getBottomLevelServices() throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    if (containsCycle()) {
      throw new IllegalStateException("This graph contains at least one cycle!");
    }

    List<String> result = new ArrayList<>();

    for (Entry<String, ServiceInfo> entry : services.entrySet()) {
      ServiceInfo serviceInfo = entry.getValue();
      if (serviceInfo.inEdges.size() == 0) {
        result.add(serviceInfo.serviceName);
      }
    }
    return result;
  }

  /**
   * Returns a list of names of the services used by a given service in this graph.
   *
   * @param usingServiceName
   *          The name of the service for which the used services are searched
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   * @throws IllegalStateException
   *           if the graph contains a cycle. Cycle containing services should be sorted out using the getter
   *           {@link #getAnyCycle()}
   * @throws IllegalArgumentException
   *           if serviceName is not one of the services used in this graph
   */
  public List<String> getUsedServicesFor(String usingServiceName) throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    if (containsCycle()) {
      throw new IllegalStateException("This graph contains at least one cycle!");
    }
    ServiceInfo serviceInfo = services.get(usingServiceName);
    if (serviceInfo == null) {
      throw new IllegalArgumentException(
          String.format("The service with the name '%s' is not part of this graph!", usingServiceName));
    }
    List<String> result = new ArrayList<>();

    // The list is a copy, so callers cannot change the edge set. Its order follows the HashSet.
    for (String usedServiceName : serviceInfo.inEdges) {
      result.add(usedServiceName);
    }
    return result;
  }

  /**
   * This method is meant to be called when a service has been started successfully. It marks the service as loaded and
   * returns a list of all services which are now startable.
   *
   * @param startedServiceName
   *          the name of the service that has been started successfully. If <code>null</code> is passed, only the
   *          initially startable service names are returned.
   * @return A list of all services which are startable or an empty list
   *         if no services could be started as side-effect.
   * @throws ConfigurationException
   *           if a configuration value of a service name is erroneous.
   * @throws IllegalStateException
   *           if the graph contains a cycle. Cycle containing services should be sorted out using the getter
   *           {@link #getAnyCycle()}
   * @throws IllegalArgumentException
   *           if serviceName is not one of the services used in this graph
   */
  public synchronized List<String> serviceStarted(String startedServiceName) throws ConfigurationException {
    if (!isBuilt()) {
      build();
    }
    if (containsCycle()) {
      throw new IllegalStateException("This graph contains at least one cycle!");
    }
    List<String> loadableServices = new ArrayList<>();
    if (startedServiceName != null) {
      ServiceInfo serviceInfo = services.get(startedServiceName);
      if (serviceInfo == null) {
        throw new IllegalArgumentException(
            String.format("The service with the name '%s' is not part of this graph!", startedServiceName));
      }
      // The service must be marked before its dependents are checked below. Each dependent's
      // inEdges contains this service, so otherwise none would be reported.
      serviceInfo.isLoaded = true;
      for (String usingServiceName : serviceInfo.outEdges) {
        ServiceInfo usingServiceDepInfo = services.get(usingServiceName);
        // A dependent should not be loaded before all the services it uses. The assert flags this
        // when assertions are enabled; otherwise the dependent is skipped.
        if (usingServiceDepInfo.isLoaded) {
          assert false;
          continue;
        }
        // A dependent is returned only by the call for the last of its used services to finish.
        // For example, if C uses A and B, serviceStarted(A) then serviceStarted(B) returns C only
        // on the second call.
        boolean allUsedServicesLoaded = true;
        for (String usedServiceName : usingServiceDepInfo.inEdges) {
          if (!services.get(usedServiceName).isLoaded) {
            allUsedServicesLoaded = false;
            break;
          }
        }
        if (allUsedServicesLoaded) {
          loadableServices.add(usingServiceName);
        }
      }
    } else {
      // return all bottom-level services
      for (Entry<String, ServiceInfo> entry : services.entrySet()) {
        // Nothing is marked as loaded here. The result is the same set as
        // getBottomLevelServices().
        if (entry.getValue().inEdges.size() == 0) {
          loadableServices.add(entry.getKey());
        }
      }
    }
    return loadableServices;
  }

  /**
   * getUsedServiceNameFor maps a using service and a required type to a concrete service name. A
   * null result from getUnstartedLocalServiceObject keeps that service out of the graph.
   */
  interface ServiceNameResolution {

    String getUsedServiceNameFor(String usingServiceName, String usedTypeName) throws ConfigurationException;
    ADEPT2Service getUnstartedLocalServiceObject(String usedServiceName) throws ConfigurationException;

  }

}
