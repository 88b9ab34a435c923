package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods to access a {@link ModelViewer model viewer's} properties and available languages. Note that one instance of this
 * class does not necessarily represent only one Viewer defined by its prefix, but all Viewers sharing the same prefix.
 * 
 * @param <V> type of the viewer.
 */
public class ModelViewerTools<V> {

  private final Map<String, String> attributes;
  private final Class<V>                         viewer;
  private final String                           prefix;
  private final Map<String, SystemDataConsumer>  systemDataConsumers       = new HashMap<>();
  private final Map<String, Method>              systemDataConsumerMethods = new HashMap<>();
  private final Map<String, Attribute>           localisedAttributes       = new HashMap<>();
  private final Map<String, Method>              localisedAttributeMethods = new HashMap<>();
  private Map<String, Attribute>                 annotations               = new HashMap<>();
  private Map<String, Method>                    complexAttributeGetters   = new HashMap<>();
  private Map<String, Method>                    attributeGetters          = new HashMap<>();

  /**
   * Creates a new instance for the specified viewer based on the specified map. Note that if the viewer contains inner viewers, the
   * prefix doesn't need to be specified (in fact it doesn't even exist when no inner viewers exist).
   * 
   * @param viewer the viewer class to analyze.
   * @param attributes the map the viewer holds its attributes in. <b>The instance intentionally does <i>not</i> create a copy of the
   *          map.</b>
   */
  public ModelViewerTools(Class<V> viewer, Map<String, String> attributes) {
    this(viewer, "", attributes);
  }

  /**
   * Creates a new instance for the specified viewer based on the specified map. Note that if the viewer contains inner viewers, the
   * prefix don't need to be specified (in fact it doesn't even exist when no inner viewers exist).
   * 
   * @param viewer the viewer class to analyze.
   * @param prefix the Viewer's prefix. <b>This may not end in a dot.</b>
   * @param attributes the map the viewer holds its attributes in. <b>The instance intentionally does <i>not</i> create a copy of the
   *          map.</b>
   */
  protected ModelViewerTools(Class<V> viewer, String prefix, Map<String, String> attributes) {
    this.viewer = viewer;
    this.prefix = prefix;
    this.attributes = attributes;
    // The empty prefix and any prefix not ending in a dot pass. A prefix ending in a dot throws
    // below, and null throws NullPointerException.
    if (prefix.equals("") || !prefix.endsWith(".")) {
      ModelViewer.createNew(viewer);
      // Every non-void public method must carry @Attribute, else attribute.name() throws
      // NullPointerException.
      for (Method method : viewer.getMethods()) {
        Class<?> returnType = method.getReturnType();
        if (returnType != Void.TYPE) {
          Attribute attribute = method.getAnnotation(Attribute.class);
          if (method.isAnnotationPresent(SystemDataConsumer.class)) {
            this.systemDataConsumers.put(attribute.name(), method.getAnnotation(SystemDataConsumer.class));
            this.systemDataConsumerMethods.put(attribute.name(), method);
          }
          this.attributeGetters.put(attribute.name(), method);
          // Complex getters are also kept in the general getter map.
          if (isComplexAttribute(returnType)) {
            this.complexAttributeGetters.put(attribute.name(), method);
          }
        }
      }
      // iterate again to also find methods with setters (which don't have a return type)
      for (Method method : viewer.getMethods()) {
        // This second pass also covers setters. A getter and setter sharing a name overwrite each
        // other here, in getMethods order, which Java leaves unspecified.
        Attribute attribute = method.getAnnotation(Attribute.class);
        if (attribute != null) {
          annotations.put(attribute.name(), attribute);
          if (attribute.localised()) {
            this.localisedAttributes.put(attribute.name(), attribute);
            this.localisedAttributeMethods.put(attribute.name(), method);
          }
        }
      }

    } else {
      throw new IllegalArgumentException(String.format("Illegal prefix '%s'", prefix));
    }
  }

  /**
   * Returns the names of this Viewer's localised attributes.
   * 
   * @return the set of localised attributes.
   */
  public Set<String> getLocalisedAttributes() {
    // This is a read-only view; callers can't change which attributes are localised.
    return Collections.unmodifiableSet(this.localisedAttributes.keySet());
  }

  /**
   * Sets a translation map for the specified attribute.
   * 
   * @param attribute the attribute to add the translation map for.
   * @param translations the translation map.
   */
  public void setTranslation(String attribute, Map<String, String> translations) {

    // check if attribute is localised
    if (! this.localisedAttributes.containsKey(attribute)) { throw new IllegalArgumentException(
        String.format("Attribute '%s' is not localised.", attribute)); }

    // add one property for each translation to the Viewer's data map
    for (Map.Entry<String, String> entry : translations.entrySet()) {
      // Keys are "<prefix><attribute>.<language key>", e.g. "title.de" with the empty prefix. This
      // matches the handler's locale lookup. Writes go to the shared map, and languages absent
      // from translations keep their entries.
      attributes.put(this.prefix + attribute + "." + entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns the attributes with system data consumers.
   * 
   * @return a map with attribute names as keys and their corresponding consumers as values.
   */
  public Map<String, SystemDataConsumer> getSystemDataConsumerAttributes() {
    return Collections.unmodifiableMap(this.systemDataConsumers);
  }

  /**
   * Returns the viewer's Attributes.
   * 
   * @return a map with attribute names as keys and their corresponding mappings as values.
   */
  public Map<String, Attribute> getAttributes() {
    // Includes attributes annotated only on setters.
    return Collections.unmodifiableMap(this.annotations);
  }

  /**
   * Returns the viewer's getter methods.
   * 
   * @return a map with attribute names as keys and their corresponding getter methods as values.
   */
  public Map<String, Method> getAttributeGetters() {
    return Collections.unmodifiableMap(this.attributeGetters);
  }

  /**
   * Returns the viewer's local complex attributes' getter methods.
   * 
   * @return a map with attribute names as keys and their corresponding getter methods as values.
   */
  public Map<String, Method> getComplexMethods() {
    return Collections.unmodifiableMap(this.complexAttributeGetters);
  }

  /**
   * Returns true if the type is {@link Object complex}, false if it is atomic.
   * 
   * @param clazz the class to check.
   * @return true if complex, false if atomic.
   */
  public static boolean isComplexAttribute(Class<?> clazz) {
    // Array dimensions are stripped, so int[][] counts as atomic like int, and an array of views
    // counts as complex.
    while (clazz.isArray()) {
      clazz = clazz.getComponentType();
    }
    if (clazz.isEnum() || ModelViewer.allowedTypes.contains(clazz)) { return false; }
    return true;
  }
}
