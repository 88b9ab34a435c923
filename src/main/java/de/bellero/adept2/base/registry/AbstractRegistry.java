package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.IllegalConfigurationDescriptionException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.MethodWrapper;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Abstract superclass for registry implementations. It reads the component types and instances declared in the
 * configuration, instantiates the components and makes them available.
 */
@ConfigurationDescription(properties = {
    @Property(name = "Components.<ComponentTypeName>",
        description = "The value is the name of an interface or class that represents a component type. "
            + "Such a configuration entry declares a component type having this interface and the designated "
            + "component type name, e.g. \"Components." + "C = InterfaceClass1\" declares a component type "
            + "\"C\" having the interface \"InterfaceClass1\".", documentationOnly = true),
    @Property(name = "Instances.<ComponentTypeName>",
        description = "A comma-separated list of arbitrary names, declaring each name as name of an instance of the "
            + "corresponding component type, e.g. \"Instances." + "C = I1, I2, I3\" declares the instances"
            + "\"I1\", \"I2\" and \"I3\" of the component type \"C\".",
        documentationOnly = true),
    @Property(name = "<InstanceName>.Implementation",
        description = "The value is the name of a class that implements or extends the interface of the component "
            + "type and will be available under the designated instance name, " + " e.g. "
            + "\"I1.Implementation = ImplementationClass1\" declares the instance " + "\"I1\" as being an instance of "
            + "\"ImplementationClass1\" which implements \"InterfaceClass1\". The implementation class needs to have "
            + "an appropriate constructor.\n"
            + "This can also be an object instance which allows for injecting instances into the configuration. "
            + "In this case the InstantiationMode has to be \"SINGLETON\". "
            + "Instead of calling the constructor, the registry tries to find and call the optional method \""
            + AbstractRegistry.INIT_INSTANTIATED_OBJECT_METHOD + "\" with the same parameters as the constructor would have.",
        documentationOnly = true),
    @Property(name = "<InstanceOrComponentTypeName>.InstantiationMode", restrictions = "oneof: SINGLETON, MULTIPLE, OFF",
        description = "Specifies how to instantiate the implementation of a component" + "instance. "
            + "This can be either a singleton, several instances or no instance at all, " + "i. e. " + "the component "
            + "instance is disabled. For instance \"I1.InstantiationMode = MULTIPLE\" " + "will create "
            + "several object instances of \"ImplementationClass1\".", documentationOnly = true, defaultValue = "SINGLETON"),
    @Property(name = "<InstanceName>.ConfigFile",
        description = "The value specifies a file that contains the configuration for the designated instance. "
            + "This does only contain the configuration provided to the instance but not the meta configuration that "
            + "is used by the registry to create and manage the instance. The instance configuration can also be part "
            + "of the configuration file of the registry. In this case all configuration values for the instance need "
            + "the corresponding name as prefix.", documentationOnly = true),
    @Property(name = "<InstanceName>..RuntimeConfiguration.File",
        description = "The file (path) of a configuration file that stores and provides the runtime configuration of "
            + "the designated instance.", documentationOnly = true),
    @Property(name = "<InstanceName>..RuntimeConfiguration.JDBCDataSource",
        description = "The simple name of an instance of a JDBC data source. This instance will be used to store and "
            + "provide the runtime configuration of the designated instance. This is used instead of a runtime "
            + "configuration file(File).", documentationOnly = true)
})
public abstract class AbstractRegistry extends AbstractAuthenticatedService implements ConfMgrRegistry, NameResolution {

  // This is the optional method called on provided objects instead of a constructor, with the
  // arguments a constructor would receive.
  public static final String INIT_INSTANTIATED_OBJECT_METHOD = "initPlatform";

  /**
   * States how to organise instances of components.
   */
  public static enum InstantiationMode {
    /**
     * Only one instance of the component is created and returned for any request.
     */
    SINGLETON,
    /**
     * A new instance of the component is created for every request.
     */
    MULTIPLE,
    /**
     * No instance is created or returned, if a request for the instance is made an exception is thrown.
     */
    OFF;
  }

  /**
   * Container for the meta information about one instance of a component.
   */
  public static class InstanceInformation {

    protected final String componentType;

    protected final InstantiationMode instantiationMode;

    protected final String implementationClass;

    /**
     * Non-null only for objects provided in the configuration. Objects created by the registry are
     * never stored here.
     */
    protected final Object implementation;

    /**
     * Stays false until the provided object's init method has been called.
     */
    protected boolean implInitialised;

    /**
     * Creates a new instance of this class.
     *
     * @param componentType
     *                        the type of the component that is implemented by the instantiated object.
     * @param instantiationMode
     *                        the mode used for instantiation
     * @param implementationClass
     *                        the name of a class as implementation
     */
    protected InstanceInformation(String componentType, InstantiationMode instantiationMode, String implementationClass) {
      this.componentType = componentType;
      this.instantiationMode = instantiationMode;
      this.implementationClass = implementationClass;
      this.implementation = null;
      this.implInitialised = false;
    }

    /**
     * Creates a new instance of this class.
     *
     * @param componentType
     *                        the type of the component that is implemented by the instantiated object.
     * @param implementation
     *                        the instantiated object
     */
    protected InstanceInformation(String componentType, Object implementation) {
      this.componentType = componentType;
      // A provided object is always SINGLETON, and there is no class name to load.
      this.instantiationMode = InstantiationMode.SINGLETON;
      this.implementationClass = null;
      this.implementation = implementation;
      this.implInitialised = false;
    }

    /**
     * Returns whether the instance is already instantiated.
     *
     * @return <code>true</code>, if the object is already instantiated, <code>false</code> if not
     */
    public boolean isInstantiated() {
      // True only for configuration-provided objects.
      if (this.implementation != null) {
        return true;
      }
      return false;
    }

    /**
     * Returns the name of the implementing class.
     *
     * @return the name of the implementing class
     */
    public String getImplementationClass() {
      return this.implementationClass;
    }

    /**
     * Returns whether the already instantiated object still has to be initialised.
     *
     * @return <code>true</code>, if the object had been created but still has to be initialised, <code>false</code> if
     *         not
     */
    public boolean instantiatedInitRequired() {

      // True only for a provided object whose init method has not run yet.
      if (this.implementation != null && !this.implInitialised) {
        return true;
      }
      return false;
    }

    /**
     * Sets the object to be initialised.
     */
    public void instantiatedInitialised() {
      this.implInitialised = true;
    }
  }

  /**
   * Component for converting instance names to other formats. It will use simple default conversions.
   */
  public static class DefaultNameResolution implements NameResolution {

    @Override
    public String getHierarchicalInstanceName(String componentType, String simpleName) {
      // The capacity covers the two slashes, for example "/C/I" for type C and name I.
      StringBuilder ret = new StringBuilder(2 + componentType.length() + simpleName.length());
      ret.append('/');
      ret.append(componentType);
      ret.append('/');
      ret.append(simpleName);
      // The string is interned through StringTools.intern, the same call every hierarchical name
      // from this class goes through.
      return StringTools.intern(ret.toString());
    }

    @Override
    public String getSimpleInstanceName(String instanceName) {
      return this.getNames(instanceName).getSecond();
    }

    @Override
    public String getComponentType(String instanceName) {
      return this.getNames(instanceName).getFirst();
    }

    @Override
    public Pair<String, String> getNames(String instanceName) {
      // "/C/I" splits into "", "C" and "I", so the leading empty element is skipped. Extra
      // segments, as in "/C/I/x", are ignored.
      String[] names = instanceName.split("/");

      // Names without both segments, such as "C/I" or "/C", are rejected.
      if (names.length < 3) {
        String msg = String.format(
            "The string '%s' is not a valid hierarchical instance name, check your configuration.",
            instanceName);
        throw new IllegalArgumentException(msg);
      }
      return new Pair<String, String>(names[1], names[2]);
    }

    /**
     * Returns the signature of a method, specified through the classes of the parameters, in a formatted way (like
     * '(String,int,File)' for a method with those parameter types). That format is used in all error message in this
     * class.
     *
     * @param parameterTypes
     *                         an array with the classes of the parameters of a method
     * @return the signature as formatted string in __complete form__ (with "(" and ")")
     */
    @Override
    public String getFormattedSignature(Class<?>[] parameterTypes) {
      StringBuilder signature;
      signature = new StringBuilder("(");

      // For example, String and int give "(String,int)", and no parameters give "()".
      for (Class<?> parameterType : parameterTypes) {
        signature.append(parameterType.getSimpleName());
        signature.append(",");
      }
      // remove the trailing separator, if any
      if (parameterTypes.length > 0) {
        // This removes the trailing comma after the last type.
        signature.delete(signature.length() - 1, signature.length());
      }
      signature.append(")");

      return signature.toString();
    }
  }

  /**
   * Default name resolution used by this registry.
   */
  protected final NameResolution nameResolution;

  /**
   * Configuration manager used by this registry.
   */
  protected UrlConfigurationManager configurationManager;

  /**
   * Definitions of the component types. Component type names are mapped to (super class or implemented interface)
   * classes. It is a hash map, should only be manipulated before calling the init method, and probably not at all. An
   * {@link Collections#synchronizedMap(Map) Collections.synchronizedMap()} encoding is recommended but not implemented
   * to avoid unnecessary overhead.
   *
   */
  protected Map<String, Class<?>> componentInterfaces;

  /**
   * The declared instances. This map contains the instances, that have been declared in the configuration, mapped to
   * their meta information. Instances are mapped using the full instance name ("/ComponentType/SimpleTypeName"). A
   * synchronized map surrounds this map to ensure thread safety and a programmable locking mechanism ensures that for
   * certain instances only one thread instantiates the component.
   *
   * @see #getInstantiationMode(String, String, Configuration)
   */
  protected Map<String, InstanceInformation> declaredInstances;

  /**
   * The already created singletons. This map contains the service components using the full instance name
   * ("/ComponentType/SimpleTypeName") as key, mapped to the object. This will map a ClassLoader to a map of the already
   * loaded singletons.
   */
  protected Map<ClassLoader, Map<String, Object>> singletonInstances;

  /**
   * Map used for locking instantiation of singletons.
   */
  private Map<String, Lock> creationLock;

  /**
   * Constructor of this class. Remember that this constructor will be called by subclasses constructors with same
   * signature.
   *
   * @param confMgr
   *                      the config manager used by this registry. It may contain a base directory relative to
   *                      which the paths in the configuration of this registry are evaluated. The configuration
   *                      manager will create an own child of this configuration manager and supply the child to the
   *                      instances.
   * @param configuration
   *                      the configuration of this registry
   *
   * @see AbstractAuthenticatedService#AbstractAuthenticatedService AbstractAuthenticatedService
   */
  protected AbstractRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
      throws ConfigurationException {
    super(configuration, registry, AbstractRegistry.class);
    this.configurationManager = confMgr;
    this.nameResolution = new DefaultNameResolution();

    if (logger.isLoggable(Level.FINEST)) {
      StringBuilder dump;

      dump = new StringBuilder("Complete root configuration of registry '");

      // Without a parent registry, this one is labelled as the bootstrap registry in the dump.
      if (registry != null) {
        dump.append(registry.getInstanceName());
      } else {
        dump.append("BootstrapRegistry");
      }

      dump.append("':\n");
      dump.append(ConfigurationTools.getConfigurationDump(configuration));
      logger.finer(dump.toString());
    }
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
    super.init(localExportedUris, globalExportedUris);
    // The registry's own configuration is read only after the base service is initialised.
    renewConfiguration(this.configuration);
  }

  @Override
  public void shutdown(boolean emergency) {
    // Shutdown is signalled before the base shutdown runs.
    super.signalShutdown(emergency);
    super.shutdown(emergency);
  }

  /**
   * Renews the configuration and re-reads all component declarations. Note: This is not exactly thread-safe: Related
   * methods are not synchronised!
   *
   * @param conf
   *               the new configuration
   * @throws ConfigurationException
   *                                  if the configuration or a (fatal) change of the configuration was invalid
   */
  protected void renewConfiguration(Configuration conf) throws ConfigurationException {

    // create new objects for management.
    this.componentInterfaces = new HashMap<String, Class<?>>();
    // Every renewal starts with fresh maps, so earlier declarations and cached singletons are
    // dropped.
    this.declaredInstances = Collections.synchronizedMap(new HashMap<String, InstanceInformation>());
    this.singletonInstances = Collections.synchronizedMap(new HashMap<ClassLoader, Map<String, Object>>());
    this.creationLock = new HashMap<String, Lock>();
    // The wrapper makes single calls atomic. Get-or-create sequences additionally synchronise on
    // this map.
    this.creationLock = Collections.synchronizedMap(this.creationLock);

    // create own configuration manager first
    String compTypeName = null;
    String simpleInstName = null;

    // Without a parent registry, both names stay null when the child configuration manager is
    // created.
    if (registry != null) {
      Pair<String, String> namePair = getNames(registry.getInstanceName());
      compTypeName = namePair.getFirst();
      simpleInstName = namePair.getSecond();
    }
    // The field is replaced by the child. This child is what instances and ConfMgrRegistry
    // constructors receive.
    this.configurationManager = configurationManager.createChild(simpleInstName, compTypeName);

    // Types must be read first, because both instance readers look up or iterate
    // componentInterfaces.
    this.readComponentTypes(conf);

    this.readAnonymousInstances(conf);

    this.readNamedInstanceInformation(conf);
  }

  /**
   * Reads the component type declarations from the configuration and places them in {@link #componentInterfaces}.
   *
   * @param conf
   *               the configuration to read from
   * @throws ConfigurationException
   *                                  if a declared class of a component type was null or not in the class path
   */
  private void readComponentTypes(Configuration conf) throws ConfigurationException {
    // collect the keys of all component type declarations first
    String compTypePrefix = "Components";
    // All keys are collected before any value is read.
    Set<String> propertyNames = new HashSet<String>();

    Iterator<String> i = conf.getKeys(compTypePrefix);

    while (i.hasNext()) {
      propertyNames.add(i.next());
    }

    for (String propertyName : propertyNames) {

      // The prefix and dot are cut off, for example "Components.C" yields "C".
      String componentName = propertyName.substring(compTypePrefix.length() + 1);

      if (this.componentInterfaces.containsKey(componentName)) {
        if (logger.isLoggable(Level.WARNING)) {
          String msg = String.format("QA Notice: Component type '%1$s' registered twice.",
              componentName);
          logger.warning(msg);
        }
        continue;
      }

      String componentClassName = conf.getString(propertyName);

      // A missing or empty class name aborts the whole renewal.
      if (!ConfigurationTools.stringValid(componentClassName)) {
        String msg = String.format(
            "(Super) class or interface '%1$s' of component '%2$s' not set in configuration!",
            componentClassName,
            componentName);
        throw new ConfigurationException(msg);
      }
      Class<?> componentClass;

      try {
        // Class.forName uses the loader of this class.
        componentClass = Class.forName(componentClassName);
      } catch (ClassNotFoundException cnfe) {
        String msg = String.format(
            "(Super) class or interface '%1$s' of component '%2$s' not in classpath!",
            componentClassName,
            componentName);
        throw new ConfigurationException(msg, cnfe);
      }
      this.componentInterfaces.put(componentName, componentClass);

      if (logger.isLoggable(Level.FINE)) {
        logger.fine(
            String.format("Added component '%1$s' with (super) class or interface '%2$s'.",
                componentName, componentClassName));
      }
    }
  }

  /**
   * Reads the anonymous component instance definitions and stores that information in fields of this class. Anonymous
   * instances belong to component types without a value for 'Instances.&lt;ComponentType&gt;'. Such an instance has
   * the simple name "&lt;ComponentType&gt;".
   *
   * @param conf
   *               the configuration to read from
   * @throws ConfigurationException
   *                                  if a declared component type is not declared or a component's creation
   *                                  failed.
   */
  private void readAnonymousInstances(Configuration conf) throws ConfigurationException {
    for (String componentTypeName : this.componentInterfaces.keySet()) {

      StringBuilder sb;
      // anonymous singleton: Instances.&lt;ComponentType&gt;. The simple instance name is the
      // same as the component type name
      sb = new StringBuilder(
          1 + componentTypeName.length() + "Instances".length());
      sb.append("Instances");
      sb.append('.');
      sb.append(componentTypeName);

      // Only types without an "Instances.<Type>" value get an anonymous instance. For type C this
      // is "/C/C".
      if (!ConfigurationTools.propertyValuePresent(conf, sb.toString())) {
        this.readMetaConfiguration(conf, componentTypeName, componentTypeName);
      }
    }
  }

  /**
   * Reads the declarations of named component instances and stores that informations in fields of this class. Named
   * instances are declared as 'Instances.&lt;ComponentType&gt; = &lt;SimpleInstanceName1&gt;,
   * &lt;SimpleInstanceName2&gt;'. With that property all instances with the (simple) names of
   * &lt;SimpleInstanceName1&gt; and &lt;SimpleInstanceName2&gt; are declared as instances of component type
   * &lt;ComponentType&gt;.
   *
   * @param conf
   *               the configuration to read from
   * @throws ConfigurationException
   *                                  if a declared component type is not declared or a component's creation
   *                                  failed.
   */
  private void readNamedInstanceInformation(Configuration conf) throws ConfigurationException {
    Set<String> componentTypeNames = this.componentInterfaces.keySet();

    // collect the keys of all instance declarations first
    Set<String> propertyNames = new HashSet<String>();

    Iterator<String> i = conf.getKeys("Instances");

    while (i.hasNext()) {
      propertyNames.add(i.next());
    }

    for (String propertyName : propertyNames) {

      // non-singleton instances: "Instances." + "&lt;ComponentType&gt;"
      String componentTypeName = propertyName.substring(
          "Instances".length() + 1);

      // Instances need a type declared under "Components". The key "Instances.C" yields the type
      // name "C".
      if (!componentTypeNames.contains(componentTypeName)) {
        if (logger.isLoggable(Level.WARNING)) {
          String msg = String.format(
              "QA Notice: Instances declared for '%1$s' but the type itself is not registered.",
              componentTypeName);
          logger.warning(msg);
        }
        continue;
      }

      // The value is read as a list, for example "I1, I2, I3" gives three simple names.
      List<String> simpleNames = ConfigurationTools.getList(conf, propertyName);
      Class<?> componentType = this.componentInterfaces.get(componentTypeName);

      // if the component is itself the registry, there are no "Instances.&lt;ComponentType&gt;"
      // entries allowed and the instance name will be <ComponentType>/<ComponentType>
      if (AbstractRegistry.class.isAssignableFrom(componentType)) {
        if (logger.isLoggable(Level.WARNING)) {
          String msg = String.format(
              "QA Notice: There are instances declared for the registry type '%1$s'. "
                  + "Registries must not have instances and they have to be SINGLETON. "
                  + "The instance declaration is ignored.",
              componentTypeName);
          logger.warning(msg);
        }
        this.readMetaConfiguration(conf, componentTypeName, componentTypeName);
        continue;
      }

      for (String simpleName : simpleNames) {
        // "*" leaves the choice of instances to the subclass.
        if ("*".equals(simpleName)) {
          this.readMetaConfiguration(conf, componentTypeName);
          continue;
        }

        // Null list entries are skipped.
        if (simpleName != null) {
          this.readMetaConfiguration(conf, componentTypeName, simpleName);
        }
      }
    }
  }

  /**
   * Reads all instances declared as '*' for the given component type.
   *
   * @param registryConfiguration
   *                                the configuration of the registry
   * @param componentType
   *                                the name of the component type
   * @throws ConfigurationException
   *                                  if the meta configuration of an instance is invalid
   */
  protected abstract void readMetaConfiguration(Configuration registryConfiguration, String componentType)
      throws ConfigurationException;

  /**
   * Reads the meta configuration for a single instance with the given simple name.
   *
   * @param registryConfiguration
   *                                the configuration of the registry
   * @param componentType
   *                                the name of the component type
   * @param simpleInstanceName
   *                                the simple instance name
   * @throws ConfigurationException
   *                                  if the implementation of an instance is not declared in the
   *                                  configuration (missing property).
   */
  protected void readMetaConfiguration(Configuration registryConfiguration, String componentType,
      String simpleInstanceName)
      throws ConfigurationException {
    String instanceName = getHierarchicalInstanceName(componentType, simpleInstanceName);
    InstantiationMode instantiationMode = getInstantiationMode(componentType, simpleInstanceName,
        registryConfiguration);

    String msg;
    StringBuilder sb;
    Object value;
    InstanceInformation instanceInformation;

    // "&lt;SimpleInstanceName&gt;.Implementation"
    // even if the implementation is a string, Object must be used to eventually get the value
    // as object
    sb = new StringBuilder(1 + simpleInstanceName.length() + "Implementation".length());
    sb.append(simpleInstanceName);
    sb.append('.');
    sb.append("Implementation");

    // The key is built from the simple name alone, for example "I1.Implementation". Instances with
    // the same simple name in different component types therefore read the same key.
    if (!ConfigurationTools.propertyPresent(registryConfiguration, sb.toString())) {
      msg = "No implementation for instance '%1$s' in configuration!";
      throw new ConfigurationException(String.format(msg, simpleInstanceName));
    }

    // The value is read as Object, so an object injected into the configuration arrives unchanged.
    // Only a String is treated as a class name.
    value = registryConfiguration.get(Object.class, sb.toString());

    if (value instanceof String) {
      // An implementation class that cannot be found here is only logged, so the declaration is
      // still accepted.
      checkImplementingClass(instanceName, (String) value);
      // implementing class
      instanceInformation = new InstanceInformation(componentType, instantiationMode, (String) value);

      msg = String.format("Instance '%1$s' declared with mode '%2$s'.",
          instanceName, instantiationMode.name());
    } else {
      // A provided object can only be shared, so any mode other than SINGLETON is rejected.
      if (instantiationMode != InstantiationMode.SINGLETON) {
        msg = "There is an object for instance '%1$s' in the configuration"
            + " but it is not declared SINGLETON, but it has to!";
        throw new ConfigurationException(String.format(msg, simpleInstanceName));
      }
      // object already loaded
      instanceInformation = new InstanceInformation(componentType, value);
      // The provided object is cached right away under the registry's class loader.
      checkAndStoreProvidedObject(instanceName, instanceInformation);

      msg = String.format("Instance '%1$s' declared with object of class '%2$s'.",
          instanceName, value.getClass());
    }

    // put replaces an earlier declaration with the same hierarchical name.
    this.declaredInstances.put(instanceName, instanceInformation);

    if (logger.isLoggable(Level.FINE)) {
      logger.fine(msg);
    }
  }

  /**
   * Checks whether the specified super type is a super type of the specified sub type. This can be used to check that
   * the given type <b>is an</b> instance of the super type.
   *
   * @param instanceName
   *                       the name of the instance
   * @param superType
   *                       the class / interface that should be interface of subtype
   * @param subType
   *                       the sub type that is checked
   * @throws ConfigurationException
   *                                  if the specified interface is not a super interface of the specified
   *                                  sub type; the exception message contains the names of the classes
   *                                  and the instance name
   */
  protected void checkSupertype(String instanceName, Class<?> superType, Class<?> subType)
      throws ConfigurationException {
    if (!superType.isAssignableFrom(subType)) {
      String msg = String.format(
          "The sub type ('%1$s') of instance '%3$s' does not have the required interface "
              + "/ does not extend the required class '%2$s'!",
          subType.getName(),
          superType.getSimpleName(),
          instanceName);
      throw new ConfigurationException(msg);
    }
  }

  /**
   * Checks that the configuration complies to the configuration description of an implementing class.
   *
   * @param instanceName
   *                                the name of the instance to which the configuration belongs
   * @param implementationClass
   *                                the implementation class of the instance. If the class is missing the
   *                                configuration is not checked, that is the check is passed
   * @param configuration
   *                                the configuration to check
   * @return the checked configuration
   * @throws ConfigurationException
   *                                  if the configuration is not valid
   */
  protected static Configuration checkConfiguration(Configuration configuration,
      String instanceName,
      Class<?> implementationClass) throws ConfigurationException {

    // do this check only if the class for this implementation can be found
    if (implementationClass != null) {
      // Make sure that the configuration contains only the allowed properties.
      ConfigurationDescriptionTools.validateConfigurationDescription(implementationClass);
      ConfigurationDescriptionTools.validateConfiguration(configuration, implementationClass,
          instanceName);
    }
    return configuration;
  }

  /**
   * Checks whether the specified class has the registered interface meaning that any instance object of the specified
   * class would be subtype of the registered interface.
   *
   * @param instanceName
   *                              the name of the instance
   * @param implementingClassName
   *                                the class to check
   * @throws ConfigurationException
   *                                  if the specified class is not a sub type of the registered interface
   */
  protected void checkImplementingClass(String instanceName, String implementingClassName)
      throws ConfigurationException {

    // get the type from the instance name
    String componentType = getComponentType(instanceName);

    // check whether the class has the required super type, if the class is found, otherwise
    // log a message
    try {
      Class<?> cls = Class.forName(implementingClassName);
      checkSupertype(instanceName, getInterfaceForComponentType(componentType), cls);
    } catch (ClassNotFoundException cnfe) {
      String msg;
      msg = "Could not find the specified implementation '%s' "
          + "(for interface '%s') with the registry classloader. This is just for information "
          + "purpose. It may be found later using the right classloader.";
      msg = String.format(msg, implementingClassName, instanceName);
      logger.log(Level.FINE, msg, cnfe);
    } catch (NoClassDefFoundError ncdfe) {
      String msg;
      msg = "Could not load all classes for the specified implementation '%s' "
          + "(for interface '%s') with the registry classloader. This is just for information "
          + "purpose. The classes may be found later using the right classloader.";
      msg = String.format(msg, implementingClassName, instanceName);
      logger.log(Level.FINE, msg, ncdfe);
    }
  }

  /**
   * Checks whether the interface of the type of the provided object declared for the specified component type complies
   * to the declared component type. This can be used to check that the given type <b>is an</b> instance of component
   * "&lt;type&gt;".
   *
   * @param instanceName
   *                       the name of the instance
   * @param instInf
   *                       meta information about the instance, having a pre-instantiated object
   * @throws ConfigurationException
   *                                  if any of the registered interfaces of the supported component types
   *                                  is not a super interface of the class of the provided singleton
   */
  protected void checkAndStoreProvidedObject(String instanceName, InstanceInformation instInf)
      throws ConfigurationException {
    // Only configuration-provided objects are cached here. A class-name declaration has no object
    // yet.
    if (instInf.isInstantiated() == false) {
      return;
    }

    Class<?> registeredCompType = getInterfaceForComponentType(instInf.componentType);

    if (registeredCompType == null) {
      String msg = String.format(
          "Component type '%1$s' is not defined. Check configuration file.",
          instInf.componentType);
      throw new ConfigurationException(msg);
    }

    // The provided object's runtime class must implement or extend the registered interface before
    // it is cached.
    checkSupertype(instanceName, registeredCompType, instInf.implementation.getClass());

    Lock singletonLock = null;

    // single instance, may be more sync, an outer synchronised block could
    // avoid putting into the map
    synchronized (this.creationLock) {
      // The lock is fetched or created under the map's monitor, as in getArbitrarilyNamedObject,
      // so both paths share one lock per instance name.
      singletonLock = this.creationLock.get(instanceName);

      if (singletonLock == null) {
        singletonLock = new ReentrantLock();
        this.creationLock.put(instanceName, singletonLock);
      }
    }

    singletonLock.lock();

    try {
      // Stored under the registry's own class loader. getArbitrarilyNamedObject switches to the
      // same loader for provided objects, so it finds this entry.
      ClassLoader classLoader = this.getClass().getClassLoader();
      Map<String, Object> loadedSingletons;

      synchronized (singletonInstances) {
        if (singletonInstances.containsKey(classLoader)) {
          loadedSingletons = singletonInstances.get(classLoader);
        } else {
          loadedSingletons = Collections.synchronizedMap(new HashMap<String, Object>());
          singletonInstances.put(classLoader, loadedSingletons);
        }
      }
      loadedSingletons.put(instanceName, instInf.implementation);
    } finally {
      singletonLock.unlock();
      // The lock entry is dropped after each store, so the map only holds locks that are in use.
      creationLock.remove(instanceName);
    }
  }

  /**
   * Retrieves the instantiation mode for a single component instance.
   *
   * @param componentType
   *                                the name of the component type
   * @param simpleInstanceName
   *                                the name of the instance
   * @param registryConfiguration
   *                                the configuration of the registry that contains the component
   *                                instance.
   * @return the {@link InstantiationMode} of the instance
   */
  protected InstantiationMode getInstantiationMode(String componentType, String simpleInstanceName,
      Configuration registryConfiguration) {
    // SINGLETON is the result whenever no usable value is configured.
    InstantiationMode ret = InstantiationMode.SINGLETON;
    try {
      StringBuilder sb;
      String propertyValue;

      // component instances default to singleton, the instance configuration (name)
      // takes precedence over the component type configuration
      sb = new StringBuilder(1 + simpleInstanceName.length() + "InstantiationMode".length());
      sb.append(simpleInstanceName);
      sb.append('.');
      sb.append("InstantiationMode");
      propertyValue = registryConfiguration.getString(sb.toString());

      // The instance-level setting wins, and the type-level one is read only when that value is
      // missing or not valid. For anonymous instances both keys are the same, for example
      // "C.InstantiationMode".
      if (!ConfigurationTools.stringValid(propertyValue)) {
        // component instance configuration (type)
        sb = new StringBuilder(1 + componentType.length() + "InstantiationMode".length());
        sb.append(componentType);
        sb.append('.');
        sb.append("InstantiationMode");
        propertyValue = registryConfiguration.getString(sb.toString());
      }

      if (propertyValue != null) {
        // Matching ignores case, for example "multiple" selects MULTIPLE. The fixed ENGLISH locale
        // keeps the upper-casing independent of the default locale.
        ret = InstantiationMode.valueOf(propertyValue.toUpperCase(Locale.ENGLISH));
      } else {
        if (logger.isLoggable(Level.FINER)) {
          String msg = String.format(
              "Instantiation mode of '%1$s' ('%2$s') not set, using SINGLETON mode instead.",
              simpleInstanceName,
              componentType);
          logger.finer(msg);
        }
      }
    } catch (IllegalArgumentException iae) {
      String msg = String.format(
          "Instantiation mode of '%1$s' ('%2$s') set to an illegal value, using SINGLETON mode instead.",
          simpleInstanceName,
          componentType);
      logger.log(Level.INFO, msg, iae);
    }
    return ret;
  }

  @Override
  public String getHierarchicalInstanceName(String componentType, String simpleName) {
    return nameResolution.getHierarchicalInstanceName(componentType, simpleName);
  }

  @Override
  public String getSimpleInstanceName(String instanceName) {
    return nameResolution.getSimpleInstanceName(instanceName);
  }

  @Override
  public String getComponentType(String instanceName) {
    return nameResolution.getComponentType(instanceName);
  }

  @Override
  public Pair<String, String> getNames(String instanceName) {
    return nameResolution.getNames(instanceName);
  }

  @Override
  public String getFormattedSignature(Class<?>[] parameterTypes) {
    return nameResolution.getFormattedSignature(parameterTypes);
  }

  /**
   * Retrieves the information for a component instance. This information includes the declared component type name,
   * how it should be managed (instantiated, available) and both, the declared implementation class or a
   * singleton if it is provided in the configuration. The configuration for this instance is not part of the returned
   * object and needs to be retrieved by other means.
   *
   * @param instanceName
   *                       the hierarchical name of the instance to retrieve
   * @return the instance information, never <code>null</code>
   * @throws ConfigurationException
   *                                  if the information for a declared instance is missing
   */
  protected InstanceInformation getInstanceInformation(String instanceName)
      throws ConfigurationException {
    InstanceInformation instanceInformation;

    // declaredInstances is a synchronized map, so this single get is atomic.
    instanceInformation = this.declaredInstances.get(instanceName);

    if (instanceInformation == null) {
      String msg = String.format(
          String.format("Instance '%s' not declared properly. Check configuration file.",
              instanceName));
      throw new ConfigurationException(msg);
    }
    return instanceInformation;
  }

  /**
   * Returns a registered instance of a certain type and a given hierarchical name.
   *
   * @param instanceName
   *                         the name of the instance to get
   * @param type
   *                         the required type of the instance
   * @param <T>
   *                         the type that is checked against
   * @return the object instance that implements the specified type
   * @throws ConfigurationException
   *                                  if the instance is disabled or does not exist or the instantiation of
   *                                  the instance failed
   */
  protected <T> T getObjectForInstanceName(String instanceName, Class<T> type)
      throws ConfigurationException {
    // With no extra arguments, the constructor or init method takes only the Configuration,
    // preceded by the manager for ConfMgrRegistry types.
    return this.getObjectForInstanceName(instanceName, type, new Class<?>[0], new Object[0]);
  }

  /**
   * Returns a registered instance of a certain type and a given hierarchical name.
   *
   * @param instanceName
   *                           the name of the instance to get
   * @param type
   *                           the required type of the instance
   * @param <T>
   *                           the type that is checked against
   * @param addParameterTypes
   *                           classes of any required arguments for constructor/init other than
   *                           Configuration, may be zero-length
   * @param addParameterValues
   *                           parameters for the constructor/init other than Configuration, may be
   *                           zero-length
   * @return the object instance that implements the specified type
   * @throws ConfigurationException
   *                                  if the instance is disabled or does not exist or the instantiation of
   *                                  the instance failed
   */
  protected <T> T getObjectForInstanceName(String instanceName, Class<T> type,
      Class<?>[] addParameterTypes,
      Object[] addParameterValues) throws ConfigurationException {
    InstanceInformation instInformation;

    instInformation = getInstanceInformation(instanceName);

    // The mode declared for the instance is used.
    return this.getObjectForInstanceName(instanceName, type, addParameterTypes, addParameterValues,
        instInformation.instantiationMode);
  }

  /**
   * Returns a registered instance of a certain type and a given hierarchical name.
   *
   * @param instanceName
   *                           the name of the instance to get
   * @param type
   *                           the required type of the instance
   * @param <T>
   *                           the type that is checked against
   * @param addParameterTypes
   *                           classes of any required arguments for constructor/init other than
   *                           Configuration, may be zero-length
   * @param addParameterValues
   *                           parameters for the constructor/init other than Configuration, may be
   *                           zero-length
   * @param instantiationMode
   *                           the instantiation mode for the instance
   * @return the object instance that implements the specified type
   * @throws ConfigurationException
   *                                  if the instance is disabled or does not exist or the instantiation of
   *                                  the instance failed
   */
  protected <T> T getObjectForInstanceName(String instanceName, Class<T> type,
      Class<?>[] addParameterTypes,
      Object[] addParameterValues, InstantiationMode instantiationMode)
      throws ConfigurationException {
    InstanceInformation instInformation;
    Configuration instConf;
    Class[] parameterTypes;
    Object[] parameterValues;

    instInformation = getInstanceInformation(instanceName);

    // implementation instantiation

    instConf = this.configurationManager.getConfiguration(
        getSimpleInstanceName(instanceName),
        instInformation.componentType);

    // Configuration always comes first. For example, extra types {Registry.class} give
    // {Configuration.class, Registry.class}, and zero-length arrays give just
    // {Configuration.class}.
    parameterTypes = new Class[addParameterTypes.length + 1];
    parameterTypes[0] = Configuration.class;
    System.arraycopy(addParameterTypes, 0, parameterTypes, 1, addParameterTypes.length);
    // the parameter values for the constructor have to contain the configuration if the
    // constructor has a configuration parameter.
    parameterValues = new Object[addParameterTypes.length + 1];
    parameterValues[0] = instConf;
    System.arraycopy(addParameterValues, 0, parameterValues, 1, addParameterValues.length);

    return this.getArbitrarilyNamedObject(instanceName, instConf, type, this.getClass()
        .getClassLoader(),
        parameterTypes, parameterValues, instantiationMode);
  }

  /**
   * Returns a registered instance of a certain type and a given hierarchical name. The signature of this method is
   * more relaxed than {@link #getObjectForInstanceName(String, Class, Class[], Object[], InstantiationMode)} which
   * would be safer to use.
   *
   * @param instName
   *                            the hierarchical instance name to get
   * @param instConf
   *                            the Configuration for the instance
   * @param componentType
   *                            the required component type (interface) of the instance
   * @param <T>
   *                            the type that is checked against
   * @param classLoader
   *                            the class loader to use to load the implementing class if it is not
   *                            already instantiated
   * @param parameterTypes
   *                            classes of the arguments for constructor/init
   * @param parameterValues
   *                            parameters for the constructor/init
   * @param instantiationMode
   *                            the instantiation mode for the instance
   * @return the object instance that implements the specified type
   * @throws ConfigurationException
   *                                  if the instance is disabled or does not exist or the instantiation of
   *                                  the instance failed
   */
  protected <T> T getArbitrarilyNamedObject(String instName, Configuration instConf,
      Class<T> componentType,
      ClassLoader classLoader, Class<?>[] parameterTypes, Object[] parameterValues,
      InstantiationMode instantiationMode) throws ConfigurationException {

    Lock singletonLock;
    InstanceInformation instInformation = getInstanceInformation(instName);
    singletonLock = null;

    Class<?> registeredCompType = this.componentInterfaces.get(instInformation.componentType);

    if (registeredCompType == null) {
      String msg = String.format(
          "Component type '%1$s' is not defined. Check configuration file.",
          instInformation.componentType);
      throw new ConfigurationException(msg);
    }

    // The requested type must be the registered interface itself or one of its supertypes. For
    // example, requesting Object always passes, while requesting a subinterface of the registered
    // one fails.
    checkSupertype(instName, componentType, registeredCompType);

    // if single instance, get an exclusive lock, prefer the creating class loader instance
    // over a class loader given "accidentally" (e.g. class loader of caller).
    if (instantiationMode == InstantiationMode.OFF) {
      // Instances in mode OFF are declared but never created, so any request fails here before a
      // lock is taken.
      String msg = "The instance '%1$s' has been requested but the instantiation "
          + "but the instantiation mode is set to OFF!";
      throw new ConfigurationException(String.format(msg, instName));
    }

    if (instantiationMode == InstantiationMode.SINGLETON) {

      // safely update the class loader
      if (instInformation.isInstantiated()) {
        // Provided objects were cached under the registry's own class loader in
        // checkAndStoreProvidedObject, so the lookup must use that loader, whatever loader the
        // caller passed.
        classLoader = this.getClass().getClassLoader();
      }

      // The per-instance lock is fetched or created under the map's monitor. The synchronized
      // wrapper only makes single get and put calls atomic, so without this block two threads
      // could install different locks for the same name.
      synchronized (this.creationLock) {
        singletonLock = this.creationLock.get(instName);

        if (singletonLock == null) {
          singletonLock = new ReentrantLock();
          this.creationLock.put(instName, singletonLock);
        }
      }
      singletonLock.lock();

      // Starts true so that both a return from the cache and any exception thrown during the
      // lookup release and forget the lock in the finally block. Only a cache miss sets it to
      // false.
      boolean singletonFound = true;

      try {
        if (singletonInstances.containsKey(classLoader)) {
          Map<String, Object> loadedSingletons;

          loadedSingletons = singletonInstances.get(classLoader);
          // A provided object is put in the cache when the configuration is read, but it must
          // still run its init method once. It is therefore not returned from here until
          // instantiatedInitRequired() turns false.
          if (loadedSingletons.containsKey(instName)
              && !instInformation.instantiatedInitRequired()) {
            // singleton already instantiated
            return componentType.cast(loadedSingletons.get(instName));
          }
        }
        // On a cache miss the lock stays held on purpose, so that only this thread creates the
        // singleton. It is released in the finally block at the end of the method.
        singletonFound = false;
      } finally {
        if (singletonFound) {
          this.creationLock.remove(instName);
          singletonLock.unlock();
          singletonLock = null;
        }
      }
    }

    // a singleton lock still held here is released on exit
    T instance;

    try {
      Class<? extends T> implClass;

      // Provided objects are never loaded by name. Their runtime class is used for the
      // configuration check and for the ConfMgrRegistry test below.
      if (instInformation.isInstantiated()) {
        implClass = (Class<? extends T>) instInformation.implementation.getClass();
      } else {
        try {
          // The implementation is loaded through the given loader, so the same class name can
          // yield different classes in different loaders.
          implClass = (Class<? extends T>) classLoader.loadClass(instInformation
              .getImplementationClass());
        } catch (ClassNotFoundException cnfe) {
          String msg = "Could not find the specified implementation '%1$s' "
              + "(for registered interface '%2$s').";
          msg = String.format(msg, instInformation.implementationClass,
              componentType.getSimpleName());
          throw new ConfigurationException(msg, cnfe);
        }
      }

      // Make sure that the configuration contains only the allowed properties.
      checkConfiguration(instConf, instName, implClass);

      Class[] addParamTypes;
      Object[] addParamValues;

      // Registries receive the configuration manager as an extra first argument. For example
      // (Configuration, X) becomes (UrlConfigurationManager, Configuration, X), and the
      // constructor or init method must accept that order.
      if (ConfMgrRegistry.class.isAssignableFrom(implClass)) {
        addParamTypes = new Class[parameterTypes.length + 1];
        addParamValues = new Object[parameterTypes.length + 1];

        addParamTypes[0] = UrlConfigurationManager.class;
        addParamValues[0] = this.configurationManager;
        System.arraycopy(parameterTypes, 0, addParamTypes, 1, parameterTypes.length);
        System.arraycopy(parameterValues, 0, addParamValues, 1, parameterValues.length);
      } else {
        addParamTypes = parameterTypes;
        addParamValues = parameterValues;
      }

      // Only provided objects that still await their init method take this path. Once initialised,
      // later requests are served from the cache above.
      if (instInformation.instantiatedInitRequired()) {
        // instantiated singleton does still have to be initialised
        instance = componentType.cast(instInformation.implementation);
        initialiseInstantiatedObject(instance, componentType.getSimpleName(), addParamTypes,
            addParamValues);
        // The object is marked only after the init method returned normally. If initialisation
        // throws, the object stays uninitialised and the next request tries again.
        instInformation.instantiatedInitialised();
      } else {
        instance = this.createInstanceForInterface(implClass, componentType, addParamTypes,
            addParamValues);

        // MULTIPLE instances are not cached, so each request constructs a new object.
        if (instantiationMode.equals(InstantiationMode.SINGLETON)) {

          Map<String, Object> loadedSingletons;

          synchronized (singletonInstances) {
            if (singletonInstances.containsKey(classLoader)) {
              loadedSingletons = singletonInstances.get(classLoader);
            } else {
              loadedSingletons = Collections.synchronizedMap(new HashMap<String, Object>());
              singletonInstances.put(classLoader, loadedSingletons);
            }
          }
          // Singletons are kept per class loader, so one instance name can map to one object for
          // each loader that was used.
          loadedSingletons.put(instName, instance);
        }
      }
    } finally {
      // Only the singleton miss path still holds a lock here. The lock is removed from the map
      // before unlocking, so later threads create a fresh lock; the cache entry stored above is
      // what stops them from creating a second object.
      if (singletonLock != null) {
        // unlock singleton lock

        this.creationLock.remove(instName);
        singletonLock.unlock();
      }
    }
    return instance;
  }

  /**
   * Creates an instance of certain class for a given interface making all checks. If there is no public constructor
   * with exactly the given parameter types, it looks for the most appropriate public constructor and throws a
   * ConfigurationException if none exists or the instantiation failed.
   *
   * @param implClass
   *                     the class of the instance to create
   * @param compIface
   *                     the interface or class of the object to return. It must implement along all additional super
   *                     types that are not <code>Object</code>
   * @param paramTypes
   *                     the types of the parameters of the constructor
   * @param paramValues
   *                     the values of the parameters of the constructor
   * @param <T>
   *                     the type that will be checked against
   * @return the object that has been instantiated, implements all required types and is initialised
   * @throws ConfigurationException
   *                                  if any exception occurred when trying to instantiate the correct
   *                                  implementation class
   */
  protected final <T> T createInstanceForInterface(Class<? extends T> implClass, Class<T> compIface,
      Class<?>[] paramTypes, Object[] paramValues) throws ConfigurationException {

    // This assertion is only checked when assertions are enabled. Values are passed by position to
    // the matching types.
    assert paramTypes.length == paramValues.length;
    String msg;
    Object instance;
    String msgTmpl;
    Constructor<?> constructor;

    // now we are getting tricky, requires knowledge of Reflection API
    msg = " while trying to get the required constructor '%1$s' for class '%2$s'.";
    msgTmpl = String.format(msg, this.getFormattedSignature(paramTypes), implClass.getName());

    try {
      // An exact public match is tried first. getConstructor only finds public constructors.
      constructor = implClass.getConstructor(paramTypes);
    } catch (SecurityException se) {
      throw new ConfigurationException(new StringBuilder("SecurityException")
          .append(msgTmpl).toString(), se);
    } catch (NoSuchMethodException nsme) {
      msg = new StringBuilder("NoSuchMethodException").append(msgTmpl)
          .append(" Looking for an appropriate ").append("constructor.").toString();
      logger.log(Level.FINE, msg, nsme);
      Constructor<?>[] constructors;
      MethodWrapper chosen;
      // The fallback also considers only public constructors and picks the closest one by
      // parameter distance. If none fits, constructor stays null and the 'not found' exception
      // below is thrown.
      constructors = implClass.getConstructors();
      MethodWrapper[] methods = new MethodWrapper[constructors.length];
      for (int i = 0; i < constructors.length; i++) {
        methods[i] = new MethodWrapper(constructors[i]);
      }

      chosen = getAppropriateMethod(methods, paramTypes);

      constructor = (chosen != null) ? chosen.getConstructor() : null;
    }

    if (constructor != null) {
      try {
        instance = constructor.newInstance(paramValues);
      } catch (IllegalAccessException iae) {
        msg = "An IllegalAccessException occurred while trying to instantiate implementation "
            + "'%1$s' for interface '%2$s'!\nThe constructor '%1$s%3$s' needs public access.";
        msg = String.format(msg, implClass.getName(), compIface.getSimpleName(),
            this.getFormattedSignature(paramTypes));
        throw new ConfigurationException(msg, iae);
      } catch (IllegalArgumentException iae) {
        msg = "An IllegalArgumentException occurred while calling the constructor '%1$s%3$s' for "
            + "interface '%2$s'!\nPlease refer to http://java.sun.com/j2se/1.5.0/docs/"
            + "api/java/lang/reflect/Constructor.html#newInstance(java.lang.Object...) "
            + "for further information.";
        msg = String.format(msg, implClass.getName(), compIface.getSimpleName(),
            this.getFormattedSignature(paramTypes));
        throw new ConfigurationException(msg, iae);
      } catch (InstantiationException ie) {
        msg = "InstantiationException while trying to instantiate implementation "
            + "'%1$s' for interface '%2$s'!\nConfigured interface or abstract class? "
            + "Compile errors? No usable constructor?";
        msg = String.format(msg, implClass.getName(), compIface.getSimpleName());
        throw new ConfigurationException(msg, ie);
      } catch (InvocationTargetException ite) {
        Throwable wrappedException;

        wrappedException = ite.getCause();

        // A ConfigurationException thrown by the constructor passes through unwrapped, so its own
        // message reaches the caller.
        if (wrappedException instanceof ConfigurationException) {
          throw (ConfigurationException) wrappedException;
        }

        if (wrappedException instanceof IllegalConfigurationDescriptionException) {
          // problem found during check of configuration description, the exception message
          // is excellent.
          throw (IllegalConfigurationDescriptionException) wrappedException;
        }
        // Any other cause is wrapped. The signature in the message is the requested one, even when
        // a fallback constructor with other parameter types was called.
        msg = "An exception occurred while calling the constructor '%1$s%3$s' for interface '%2$s'.";
        msg = String.format(msg, implClass.getName(), compIface.getSimpleName(),
            this.getFormattedSignature(paramTypes));
        throw new ConfigurationException(msg, wrappedException);
      }
      return compIface.cast(instance);
    }
    msg = "Public constructor '%1$s%2$s' not found.";
    msg = String.format(msg, implClass.getName(), this.getFormattedSignature(paramTypes));
    throw new ConfigurationException(msg);
  }

  /**
   * Initialises an instantiated object. This is applicable for singletons that have been instantiated not by the
   * registry but are provided in the configuration. This is achieved by looking for the init method
   * <code>{@value #INIT_INSTANTIATED_OBJECT_METHOD}</code>, i.e. the most suitable public method with this name, and
   * calling it with the same parameters as the call to a constructor would have been.
   *
   * @param instance
   *                       the instantiated object that has to be initialised
   * @param compIface
   *                       the interface or class of the object to return. It must implement along all additional
   *                       super types that are not <code>Object</code>
   * @param paramTypes
   *                       the types of the parameters of the constructor
   * @param paramValues
   *                       the values of the parameters of the constructor
   * @throws ConfigurationException
   *                                  if any exception occurred when trying to initialise the object
   */
  protected final void initialiseInstantiatedObject(Object instance, String compIface,
      Class<?>[] paramTypes, Object[] paramValues)
      throws ConfigurationException {

    assert paramTypes.length == paramValues.length;
    String msg;
    String msgTmpl;
    Class<?> implClass;
    Method init;

    // now we are getting tricky, requires knowledge of Reflection API
    implClass = instance.getClass();
    msg = " while trying to get the initialisation method '%1$s%2$s' for instantiated "
        + "object of class '%3$s'. Skipping initialisation of object.";
    msgTmpl = String.format(msg, INIT_INSTANTIATED_OBJECT_METHOD,
        this.getFormattedSignature(paramTypes),
        implClass.getName());

    init = null;

    try {
      // getMethod finds only public methods, inherited ones included.
      init = implClass.getMethod(INIT_INSTANTIATED_OBJECT_METHOD, paramTypes);
    } catch (SecurityException se) {
      msg = String.format("SecurityException%s", msgTmpl);
      // A SecurityException is only logged. init stays null, so the object is left uninitialised
      // with an info message, and the caller still marks it initialised afterwards.
      logger.log(Level.WARNING, msg, se);
    } catch (NoSuchMethodException nsme) {
      if (logger.isLoggable(Level.FINE)) {
        msg = new StringBuilder("NoSuchMethodException").append(msgTmpl)
            .append(" Looking for an appropriate ")
            .append("initialisation method.")
            .toString();
        logger.log(Level.FINE, msg, nsme);
      }

      Method[] allMethods;
      List<MethodWrapper> methodList;
      MethodWrapper[] methodArray;
      MethodWrapper chosen;
      // getMethods includes inherited public methods. Only those with the init method's name are
      // kept as candidates.
      allMethods = implClass.getMethods();
      methodList = new ArrayList<MethodWrapper>(allMethods.length);

      for (int i = 0; i < allMethods.length; i++) {

        if (INIT_INSTANTIATED_OBJECT_METHOD.equals(allMethods[i].getName())) {
          methodList.add(new MethodWrapper(allMethods[i]));
        }
      }

      methodArray = new MethodWrapper[methodList.size()];
      methodArray = methodList.toArray(methodArray);

      chosen = getAppropriateMethod(methodArray, paramTypes);

      init = (chosen != null) ? chosen.getMethod() : null;
    }

    if (init != null) {
      try {
        init.invoke(instance, paramValues);
      } catch (IllegalAccessException iae) {
        msg = "An IllegalAccessException occurred while trying to initialise instantiated "
            + "object of class '%1$s' for interface '%2$s'!\nThe method '%1$s.%3$s%4$s' needs "
            + "public access.";
        msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD,
            this.getFormattedSignature(paramTypes));
        throw new ConfigurationException(msg, iae);
      } catch (IllegalArgumentException iae) {
        msg = "An IllegalArgumentException occurred while calling the method "
            + "'%1$s.%3$s%4$s' for interface '%2$s'!\nPlease refer to "
            + "http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/"
            + "Method.html#invoke(java.lang.Object, java.lang.Object...) "
            + "for further information.";
        msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD,
            this.getFormattedSignature(paramTypes));
        throw new ConfigurationException(msg, iae);
      } catch (InvocationTargetException ite) {
        msg = "An exception occurred while calling the initialisation method "
            + "'%1$s.%3$s%4$s' for interface '%2$s'.";
        msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD,
            this.getFormattedSignature(paramTypes));
        // The cause thrown by the init method is extracted through ReflectionTools.unwrapIte
        // before it is wrapped.
        throw new ConfigurationException(msg, ReflectionTools.unwrapIte(ite, init, instance, true));
      }
    } else {
      // A missing init method is not an error. The object is used as it is.
      msg = "Public initialisation method '%1$s.%2$s%3$s' not found.";
      msg = String.format(msg, implClass.getName(), INIT_INSTANTIATED_OBJECT_METHOD,
          this.getFormattedSignature(paramTypes));
      logger.info(msg);
    }
  }

  /**
   * Returns the interface in use for <var>componentType</var> as given by the configuration.
   *
   * @param componentType
   *                        the component type
   * @return the component type's interface that is used by the given object
   * @throws ConfigurationException
   *                                  if the component type is not declared for the registry
   */
  public Class<?> getInterfaceForComponentType(String componentType)
      throws ConfigurationException {
    // An undeclared type throws instead of returning null.
    if (!this.componentInterfaces.containsKey(componentType)) {
      String msg = String.format("Component type '%s' not declared! Check configuration!",
          componentType);
      throw new ConfigurationException(msg);
    }
    return this.componentInterfaces.get(componentType);
  }

  /**
   * Returns the method in the array with the most appropriate parameter types, if such a method can be found. It is
   * searched for a method that has the closest matching parameters, that is less supertypes of the parameters of the
   * method to select (e.g. the one with the closest parameter class in the parameter's class hierarchy). If no such
   * method can be found, <code>null</code> is returned.
   *
   * @param methods
   *                       the methods to select from
   * @param parameterTypes
   *                       the parameter classes to search for
   * @return the method or <code>null</code> if no appropriate method exists (has less parameters, different name or
   *         parameter are not parent types)
   */
  protected MethodWrapper getAppropriateMethod(MethodWrapper[] methods, Class<?>[] parameterTypes) {
    int index;
    int twice;
    int smallest;
    int[] distance;

    // calculate the distances for all methods
    distance = new int[methods.length];

    for (int i = 0; i < methods.length; i++) {

      // Only candidates with exactly as many parameters as requested are scored. Any other count
      // gets MAX_VALUE and can never be chosen.
      if (methods[i].getParameterTypes().length == parameterTypes.length) {
        distance[i] = 0;

        for (int j = 0; j < parameterTypes.length; j++) {

          int currrentDistance;
          currrentDistance = ReflectionTools.distance(methods[i].getParameterTypes()[j],
              parameterTypes[j]);

          // MAX_VALUE marks a parameter that cannot take the argument type. The loop stops here
          // without adding anything, so the whole candidate is ruled out.
          if (currrentDistance == Integer.MAX_VALUE) {
            distance[i] = Integer.MAX_VALUE;
            break;
          }
          // The score is the sum of the per-parameter distances. For example, distances 0 and 2
          // give 2, which beats a candidate with 0 and 3.
          distance[i] += currrentDistance;
        }
      } else {
        distance[i] = Integer.MAX_VALUE;
      }
    }

    // find smallest
    smallest = Integer.MAX_VALUE;
    // index -1 means no candidate chosen so far. twice remembers the smallest distance seen at the
    // moment a tie occurred.
    index = -1;
    twice = -1;

    for (int i = 0; i < methods.length; i++) {

      // Strict less-than keeps the first of several equal minima, so ties go to the earliest
      // wrapper in the array, in the order the reflection call returned them.
      if (distance[i] < smallest) {
        smallest = distance[i];
        index = i;
        continue;
      }

      if (distance[i] == smallest) {
        twice = smallest;
      }
    }

    // This warns only when an entry tied the final smallest distance. Distances {3, 1, 3} give
    // smallest 1 and twice 3, so there is no warning. Distances {2, 2} give index 0 and twice 2,
    // so the warning fires and the first one wins.
    if (twice == smallest && index > -1) {
      logger.warning(
          String.format(
              "Found ambiguous methods, that is two methods having the same distance from "
                  + "the parameter types '%s'! Choosing arbitrarily the method '%s'.",
              Arrays.toString(parameterTypes), methods[index]));
    }

    // The result is null for an empty array or when every candidate scored MAX_VALUE, because
    // smallest starts at MAX_VALUE and strict less-than then never matches.
    return index > -1 ? methods[index] : null;
  }
}
