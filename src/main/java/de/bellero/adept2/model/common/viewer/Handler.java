/*
 * Backs a dynamic proxy for a viewer interface with a flat String-to-String map, so each annotated
 * getter reads a key and each setter writes one. The constructor validates the viewer class,
 * records each method's attribute name and whether it is a setter, then creates the proxy. invoke
 * sends Object methods to a DummyObject, getters through fromString and setters through toString.
 * Keys are built by concat from the prefix and attribute name: arrays add name[i] and name.length
 * keys, plugin data adds name.ID and sub keys, and inner views recurse with a longer prefix. The
 * caller's map is shared and changed in place by every setter.
 */
package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.ReflectionTools;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal class to handle dynamic invocation for {@link ModelViewer model viewers}.
 * 
 * @param <V> type of the view to create.
 */
class Handler<V> implements InvocationHandler {

  /**
   * Dummy class for the viewer dynamic handler to handle methods inherited from {@link Object}.
   */
  protected class DummyObject {

    /**
     * Equality is true only for the proxy itself, so proxy.equals(proxy) holds, while two proxies
     * over the same map are never equal.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == Handler.this.proxy) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // Uses the identity hash of this DummyObject, so one proxy keeps a stable hash code for its
      // lifetime.
      return super.hashCode();
    }
  }

  /**
   * Receives the calls that invoke identifies as methods declared on Object.
   */
  protected final DummyObject object;
  /**
   * The caller's map, shared with inner views and array handlers; setters write into it directly.
   */
  protected final Map<String, String>   attributes;
  /**
   * Maps each view method to its attribute name without the prefix; a getter and its setter map to
   * the same name.
   */
  protected final Map<Method, String>   attributeNames;
  protected final Set<Method>           setters;
  protected final Class<V>              view;
  protected final V                     proxy;
  /**
   * May be null or empty; concat skips it, so the keys are then the bare attribute names.
   */
  protected final String                prefix;
  protected final Map<String, Attribute> annotations;
  private final Locale locale;

  /**
   * A null locale makes String getters read only the plain key and skip the locale fallback
   * search.
   */
  protected Handler(Map<String, String> attributes, Class<V> view, String prefix) {
    this(attributes, view, prefix, null);
  }

  /**
   * Creates a new dynamic handler using the specified {@link Map} to read/write the view data. The prefix parameter
   * allows to specify a prefix for attribute names. See {@link ModelViewer} for details.
   * 
   * @param attributes the {@link Map} containing the view's attributes.
   *          <b>This map will be modified!</b>
   * @param view the type of the view.
   * @param prefix the prefix to be used for attribute names.
   * @param locale the user's locale, specifying the preferred language for localised attributes or {@code null} to
   *          retrieve data in a locale neutral way.
   */
  public Handler(Map<String, String> attributes, Class<V> view, String prefix, Locale locale) {
    this.object = new DummyObject();
    this.prefix = prefix;
    this.attributes = attributes;
    this.attributeNames = new HashMap<>();
    this.setters = new HashSet<>();
    this.view = view;
    this.annotations = new HashMap<>();
    this.locale = locale;
    // The view class is checked before anything is recorded; any violation aborts construction
    // with the report summary.
    CheckReport report = new CheckReport(URI.create("class:/"));
    boolean check = ViewCheck.checkClass(report, view);
    if (! check) { throw new IllegalArgumentException("Viewer class is invalid:\n" + report.getReportSummary()); }
    // Atomic types such as String have no attribute methods to scan, so the maps stay empty.
    if (! ModelViewer.allowedTypes.contains(view)) { // atomic viewers need not to be read
      for (Method method : view.getMethods()) {
        Attribute attribute = method.getAnnotation(Attribute.class);
        AttributeSetter setter = method.getAnnotation(AttributeSetter.class);
        // The name comes from @Attribute.name, or else from @AttributeSetter.value.
        String attributeName = attribute != null ? attribute.name() : setter.value();
        if (attribute != null) {
          this.annotations.put(attributeName, attribute);
        }
        if (setter != null) {
          setters.add(method);
        }
        this.attributeNames.put(method, attributeName);
      }
    }
    // Created last so that every map is filled before the first call can reach invoke. The
    // unchecked cast holds because the proxy implements exactly the view interface.
    this.proxy = (V) Proxy.newProxyInstance(ModelViewer.class.getClassLoader(), new Class<?>[] {view}, this);
  }

  /**
   * Returns the generated proxy object.
   * 
   * @return the proxy object.
   */
  protected V getProxy() {
    return proxy;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Methods not declared on the view itself are compared with Object's public methods. A match
    // runs on the DummyObject; anything else falls through to the attribute lookup below.
    if (method.getDeclaringClass() != this.view) {
      for (Method m : Object.class.getMethods()) {
        if (m.equals(method)) {
          try {
            return m.invoke(this.object, args);
          } catch (InvocationTargetException ite) {
            // Rethrows the exception the Object method itself threw instead of the reflective
            // wrapper.
            throw ReflectionTools.unwrapIte(ite, m, null, true);
          }
        }
      }
    }
    // Any method not registered as a setter is treated as a getter.
    String attributeName = this.attributeNames.get(method);
    if (! this.setters.contains(method)) { // getter?

      String name = concat(this.prefix, attributeName);
      String value = this.attributes.get(name);
      Attribute attribute = this.annotations.get(attributeName);
      // A missing key takes the annotation's default unless the default is the sentinel
      // "ATTRIBUTE_NO_DEFAULT_VALUE", in which case the value stays null.
      if (value == null && ! attribute.defaultValue().equals("ATTRIBUTE_NO_DEFAULT_VALUE")) {
        value = attribute.defaultValue();
      }

      // Always passes DEFAULT as the specialisation. For arrays, plugin data and inner views,
      // fromString reads the map itself and ignores the value passed in.
      return fromString(prefix, attributeName, method.getReturnType(), Attribute.Type.DEFAULT, value);

    } else { // setter

      // Writes the single argument using the declared parameter type; returning null satisfies the
      // void signature.
      toString(prefix, attributeName, method.getParameterTypes()[0], Attribute.Type.DEFAULT, args[0]);
      return null;
    }
  }

  /**
   * Concatenates the specified names using a dot ({@code .}) as separator. Null names and empty strings are ignored. The
   * resulting string will <b>not</b> end in a dot.
   * 
   * @param names the names to concatenate. Null names and empty strings will be ignored.
   * @return the concatened names.
   */
  private static String concat(String... names) {
    // Example: concat("p", "tags", "length") gives "p.tags.length", and concat("p.", "x") gives
    // "p.x" because a trailing dot is not doubled.
    StringBuilder ret = new StringBuilder();
    for (String name : names) {
      if (name != null && name.length() > 0) {
        ret.append(name);
        if (! name.endsWith(".")) {
          ret.append(".");
        }
      }
    }
    // Drops the final separator. With "." as the last name the result keeps one trailing dot:
    // concat("p", "cfg", ".") builds "p.cfg.." and returns "p.cfg.". If every name is null or
    // empty the builder is empty and deleteCharAt throws StringIndexOutOfBoundsException.
    ret.deleteCharAt(ret.length() - 1);
    return ret.toString();
  }

  /**
   * Turns stored text back into a value of the requested type, choosing a branch by type. The
   * array, plugin data and inner view branches read their keys from the map themselves.
   */
  private Object fromString(String prefix, String name, Class<?> type, Attribute.Type specialisation, String value) {

    if (type.isArray()) {
      // A missing or non-numeric length key becomes 0, giving an empty array instead of null.
      String lengthS = this.attributes.get(concat(prefix, name, "length"));
      int length;
      try {
        length = Integer.parseInt(lengthS);
      } catch (NumberFormatException e) {
        // not important, will avoid returning null from here
        length = 0;
      }
      Object array = Array.newInstance(type.getComponentType(), length);
      for (int i = 0; i < length; i += 1) {
        // Element i of attribute "tags" under prefix "p" is read from key "p.tags[2]" when i is 2.
        String nameI = name + "[" + i + "]";
        String prefixedName = concat(prefix, nameI);
        String hierarchicalNameI = null; // see below
        String atomicValueS = this.attributes.get(prefixedName);

        // Only when that key is absent is the dot-named key "p.tags[2]." tried. A key present with
        // a null value keeps its null.
        if (atomicValueS == null && // atomic null array content must not be overwritten
            ! this.attributes.containsKey(prefixedName)) {
          // try dot-named access if the id of this array element is not defined
          hierarchicalNameI = concat(prefix, nameI, ".");
          atomicValueS = this.attributes.get(hierarchicalNameI);
        }
        // Recurses with the indexed name, so complex component types read their keys under
        // "p.tags[2]".
        Object atomicValue = fromString(prefix, nameI, type.getComponentType(), specialisation, atomicValueS);
        Array.set(array, i, atomicValue);
      }
      return array;

    } else if (PluginData.class.isAssignableFrom(type)) {

      // Without a non-empty "p.cfg.ID" key the plugin attribute is null, whatever sub keys exist.
      String pluginID = this.attributes.get(concat(prefix, name, "ID"));
      if (pluginID == null || pluginID.equals("")) { return null; }
      Map<String, String> subAttributes = new HashMap<>();
      for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
        String key = entry.getKey();
        // Collects every key under "p.cfg." except the ID key.
        if (key.startsWith(concat(prefix, name, ".")) && // is it a sub attribute?
            ! key.equals(concat(prefix, name, "ID"))) { // sub attributes don't need the "ID" postfix
          // Strips "p.cfg." so that "p.cfg.host" becomes sub key "host", which toString restores
          // when writing.
          String subKey = key.substring(concat(prefix, name).length() + 1, key.length());
          String subValue = this.attributes.get(key);
          subAttributes.put(subKey, subValue);
        }
      }
      return new DefaultPluginData(pluginID, subAttributes);

    } else if (QualifiedAgent.class.isAssignableFrom(type)) {

      if (value == null) { return null; }
      // Expects text of the form Agent[id='7', userName='u1', orgPositionID='3',
      // orgPositionName='Lead']. find matches anywhere in the value, and text that does not match
      // yields null.
      Pattern p = Pattern.compile(
          "Agent\\[id='(.*?)', userName='(.*?)', orgPositionID='(.*?)', orgPositionName='(.*?)'\\]");
      Matcher m = p.matcher(value);
      if (m.find()) {
        // A non-numeric id or orgPositionID makes parseLong throw NumberFormatException, which is
        // not caught here.
        long agentID = Long.parseLong(m.group(1));
        String agentUserName = m.group(2);
        long orgPositionID = Long.parseLong(m.group(3));
        String orgPositionName = m.group(4);
        return QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName);
      } else {
        return null;
      }

    } else if (URL.class.isAssignableFrom(type)) {

      if (value == null) { return null; }
      try {
        // Malformed text is rethrown as an unchecked RuntimeException.
        return new URL(value);
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }

    } else if (type.isEnum() || ModelViewer.allowedTypes.contains(type)) {

      // For a String with a locale, each fallback key from LocaleTools is tried in order under
      // "prefix.name.<key>", and the first key present wins.
      if (type == String.class && this.locale != null) {

        List<String> keys = LocaleTools.getFallbackSequenceStrings(this.locale);
        for (String key : keys) {
          if (this.attributes.containsKey(concat(prefix, name, key))) {
            value = this.attributes.get(concat(prefix, name, key));
            break;
          }
        }
        // If no localised key exists, the plain or default value passed in is returned.
        return value;
      } else {
        return atomicValueFromString(type, specialisation, value, prefix, name);
      }

    } else { // inner view

      String newPrefix = concat(prefix, name);
      // The inner view is null unless the exact prefix key or some key starting with it is
      // present.
      if (! this.attributes.containsKey(newPrefix) && // is this inner view relevant for the viewer?
          ! hasPrefix(this.attributes, newPrefix)) {
        return null;
      } else {
        // The nested view shares this map and locale, so its setters write into the same data
        // under the longer prefix.
        return ModelViewer.createView(this.attributes, type, newPrefix, this.locale);
      }
    }
  }

  /**
   * Scans every key; the test is a plain string prefix with no dot boundary.
   */
  private boolean hasPrefix(Map<String, String> attributes, String prefix) {
    for (String keys : attributes.keySet()) {
      if (keys.startsWith(prefix)) { return true; }
    }
    return false;
  }

  /**
   * Converts one atomic string to a boxed value; the prefix and name are used only in error
   * messages.
   */
  protected Object atomicValueFromString(Class<?> type, Attribute.Type specialisation, String value, String prefix, String name) {

    // Strings are returned as stored, with no parameter reference check.
    if (type == String.class) { return value; } // primitives need not to be reflected

    // The listed primitives cannot be null, so a missing value fails with the attribute's full
    // name.
    if (value == null && (type == int.class || // can't return null for primitives, check action!
        type == long.class || type == short.class || type == double.class || type == byte.class ||
        type == char.class)) {
      String msg = "The value for attribute %s%s is null, but null can't be returned";
      msg = String.format(msg, prefix, name);
      throw new RuntimeException(msg);
    }
    // Null reaches here only for boxed types and the remaining types, which then return null.
    if (value == null) { return null; }

    // int and long values that contain parameter references throw
    // UnresolvedParameterReferenceException carrying the raw text, instead of a parse error.
    ParameterRef[] paramRefs = ParameterRefTools.findParameterReferences(value, null);
    try {
      if (type == int.class || type == Integer.class) {
        if (paramRefs.length > 0) { throw new UnresolvedParameterReferenceException(paramRefs, value); }
        return Integer.valueOf(value);

      } else if (type == long.class || type == Long.class) {
        if (paramRefs.length > 0) { throw new UnresolvedParameterReferenceException(paramRefs, value); }
        Long l = Long.valueOf(value);
        // Negative timestamps are rejected only when the caller passes DATE or TIME.
        if ((specialisation == Attribute.Type.DATE || specialisation == Attribute.Type.TIME) && l < 0) {
          throw new RuntimeException("Invalid time stamp.");
        }
        return l;

      } else if (type == short.class || type == Short.class) {
        return Short.valueOf(value);

      } else if (type == double.class || type == Double.class) {
        return Double.valueOf(value);

      } else if (type == byte.class || type == Byte.class) {
        return Byte.valueOf(value);
      }
    } catch (NumberFormatException e) {
      // Example: "abc" for an Integer attribute reports that the content does not match type
      // Integer.
      String msg = "The content for attribute '%s'.'%s' does not match the type %s.";
      msg = String.format(msg, prefix, name, type.getSimpleName());
      throw new RuntimeException(msg, e);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);

    } else if (type == char.class || type == Character.class) {
      // Keeps only the first character; an empty string has no first character and the array
      // access throws.
      return value.toCharArray()[0];

    } else if (type == UUID.class) {
      // Text that StringTools.hasValue rejects maps to null before UUID parsing.
      if (! StringTools.hasValue(value)) { return null; }
      return UUID.fromString(value);

    } else if (type.isEnum()) {
      try {
        // Matches the constant name exactly; an unknown name fails with a list of the allowed
        // constants.
        return Enum.valueOf(type.asSubclass(Enum.class), value);
      } catch (IllegalArgumentException e) {
        String msg = "Only the values %s are allowed.";
        msg = String.format(msg, Arrays.toString(type.getEnumConstants()));
        throw new RuntimeException(msg, e);
      }
    }

    // Reached by any remaining type, including allowed types not handled above.
    throw new RuntimeException("Error - can't handle return type " + type.getCanonicalName());
  }

  /**
   * Writes a value into the map under keys derived from the prefix and name, mirroring the
   * branches of fromString.
   */
  protected void toString(String prefix, String name, Class<?> type, Attribute.Type specialisationType, Object object) {

    if (type.isArray()) {
      // The length key is written first, so fromString can size the array.
      int length = Array.getLength(object);
      this.attributes.put(concat(prefix, name, "length"), length + "");
      // Elements are written into a copy by a separate Handler. The copy then finds old keys
      // beyond the new length, and both maps are cleaned.
      Map<String, String> cloneAttr = new HashMap<>(this.attributes);
      for (int i = 0; i < length; i += 1) {
        String nameI = name + "[" + i + "]";
        Object objectI = Array.get(object, i);
        cloneViewerObject(this.view, type.getComponentType(), prefix, nameI, objectI, cloneAttr);
      }
      // Matches keys beginning "p.tags[N]", with or without the prefix part, capturing N. The
      // "p.tags.length" key has no bracket and is never matched.
      Pattern pattern;
      if (prefix != null && prefix.length() > 0) {
        pattern = Pattern.compile("^" + Pattern.quote(prefix) + "\\." + Pattern.quote(name) + "\\[(\\d+)\\]");
      } else {
        pattern = Pattern.compile("^" + Pattern.quote(name) + "\\[(\\d+)\\]");
      }
      Iterator<String> it = cloneAttr.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        Matcher matcher = pattern.matcher(key);
        if (matcher.lookingAt()) {
          int i = Integer.parseInt(matcher.group(1));
          // Example: an old length of 5 and a new length of 3 remove every key under tags[3] and
          // tags[4], nested ones included.
          if (i >= length) {
            it.remove();
            this.attributes.remove(key);
          }
        }
      }
      // Copies the written elements, and every other key carried in the copy, back into the shared
      // map.
      this.attributes.putAll(cloneAttr);
      return;

    } else if (PluginData.class.isAssignableFrom(type)) {

      // The key "p.cfg" and every key starting with "p.cfg.", including its ID, are cleared
      // first, so old sub entries never survive. A null object just clears.
      Iterator<Map.Entry<String, String>> iterator = this.attributes.entrySet().iterator();
      String newPrefix = concat(prefix, name);
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        if (entry.getKey().equals(newPrefix) || entry.getKey().startsWith(newPrefix + ".")) {
          iterator.remove();
        }
      }
      if (object != null) {
        PluginData pluginData = (PluginData) object;
        // Writes the ID, then each plugin entry under the same prefix, for example "host" as
        // "p.cfg.host".
        this.attributes.put(concat(prefix, name, "ID"), pluginData.getPluginID());
        for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet()) {
          String key = concat(prefix, name, entry.getKey());
          this.attributes.put(key, entry.getValue());
        }
      }
      return;

    } else if (QualifiedAgent.class.isAssignableFrom(type)) {

      // Stores the agent's toString; fromString reads it back only if it matches the Agent[...]
      // pattern. A null agent leaves any existing key untouched.
      if (object != null) {
        String s = object.toString();
        this.attributes.put(concat(prefix, name), s);
      }

    } else if (URL.class.isAssignableFrom(type)) {

      if (object != null) {
        String s = ((URL) object).toExternalForm();
        this.attributes.put(concat(prefix, name), s);
      }

    } else if (UUID.class.isAssignableFrom(type)) {

      // Unlike the agent and URL branches, null here keeps the key present with a null value.
      UUID uuid = (UUID) object;
      if (uuid != null) {
        this.attributes.put(concat(prefix, name), uuid.toString());
      } else {
        this.attributes.put(concat(prefix, name), null);
      }

    } else if (type.isEnum() || ModelViewer.allowedTypes.contains(type)) {

      // Enums and allowed types go through atomicToString; null is stored as a null value.
      this.attributes.put(concat(prefix, name), atomicToString(type, specialisationType, object));

    } else { // inner view

      String newPrefix = concat(prefix, name);
      if (object != null) {
        Object innerView = object;

        // Copies an arbitrary implementation of the inner view by calling each non-void method and
        // writing its result under the longer prefix, using that attribute's own type.
        for (Method method : type.getMethods()) {
          if (method.getReturnType() != Void.TYPE) {
            Attribute attribute = method.getAnnotation(Attribute.class);
            Object res;
            try {
              res = method.invoke(innerView);
            } catch (IllegalArgumentException e) {
              throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
              throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
              // A getter that throws UnresolvedParameterReferenceException has its raw text
              // written instead, so parameter references survive the copy.
              Throwable cause = e.getCause();
              if (! (cause instanceof UnresolvedParameterReferenceException)) {
                throw new RuntimeException(e);
              }
              UnresolvedParameterReferenceException pre = (UnresolvedParameterReferenceException) cause;
              res = pre.getValue();
            }
            toString(newPrefix, attribute.name(), method.getReturnType(), attribute.type(), res);
          }
        }
      } else { // if object is null the inner view's properties are removed from the view map
        // A null inner view removes the prefix key and every key under "prefix.".
        Iterator<Map.Entry<String, String>> iterator = this.attributes.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, String> entry = iterator.next();
          if (entry.getKey().equals(newPrefix) || entry.getKey().startsWith(newPrefix + ".")) {
            iterator.remove();
          }
        }
      }
    }
  }

  /**
   * The type and specialisation are not used here; the stored text is the value's toString, or
   * null.
   */
  protected String atomicToString(Class<?> type, Attribute.Type specialisationType, Object object) {
    if (object == null) { return null; }
    return object.toString();
  }

  /**
   * Writes the specified object (an element of an array attribute) into the specified attribute map.
   * 
   * @param parentViewer the viewer containing the array attribute.
   * @param clazz the type of the object.
   * @param prefix the prefix of the attribute names.
   * @param name the name of the attribute.
   * @param object the object to write.
   * @param targetAttributes the map to write the attributes to.
   */
  private static <V, T> void cloneViewerObject(Class<V> parentViewer, Class<T> clazz, String prefix, String name, Object object, Map<String, String> targetAttributes) {

    // Complex elements are written attribute by attribute through a Handler for the element type.
    // Creating that Handler validates the element class even when the element is null.
    if (ModelViewerTools.isComplexAttribute(clazz)) {
      Handler<T> handler = new Handler<T>(targetAttributes, clazz, prefix, null);
      String newPrefix = concat(prefix, name);
      // A null element writes no keys, so reading it back finds none.
      if (object == null) { return; }
      for (Method method : clazz.getMethods()) {
        if (method.getReturnType() != Void.TYPE) {
          Attribute attribute = method.getAnnotation(Attribute.class);
          Object res;
          try {
            res = method.invoke(object);
          } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (! (cause instanceof UnresolvedParameterReferenceException)) {
              throw new RuntimeException(e);
            }
            UnresolvedParameterReferenceException pre = (UnresolvedParameterReferenceException) cause;
            res = pre.getValue();
          }
          handler.toString(newPrefix, attribute.name(), method.getReturnType(), attribute.type(), res);
        }
      }
    } else {
      // Atomic elements are written directly at "prefix.name[i]" through a Handler for the parent
      // viewer over the target map.
      Handler<V> handler = new Handler<>(targetAttributes, parentViewer, prefix, null);
      handler.toString(prefix, name, clazz, null, object);
    }
  }
}
