package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an "application"-specific configuration. It inherits from a parent on
 * one hand, and allows for own values on the other hand.
 * </p>
 * It also stores for each entry if it is "fixed", i.e., the inherited value cannot be
 * overwritten by an own value.
 * </p>
 * Note: This configuration does not support inheritance to input parameters or process
 * configurations! For this, use {@link DefaultInheritedActivityConfiguration}.
 * 
 */
public class DefaultInheritedConfiguration implements InheritedConfiguration, Serializable {

  private static final long serialVersionUID = 1067848403820006530L;

  /** The parent configuration to inherit from. */
  protected InheritedConfiguration parent;

  /** The origin ID. */
  protected String originID;

  /** Stores the values of this configuration. */
  protected HashMap<String, String> values;

  /** Stores whether a configuration parameter is always fixed for children. */
  protected HashSet<String> fixedForChildren;

  /**
   * Creates a DefaultInheritedConfiguration instance.
   */
  public DefaultInheritedConfiguration()
  {
  }

  /**
   * Creates a DefaultInheritedConfiguration instance.
   * 
   * @param parent
   *          the parent configuration to inherit from. May be <code>null</code>.
   * @param values
   *          initial configuration entries. May be <code>null</code>, in which case an
   *          empty configuration entry list will be created. Without a parent, the values
   *          are checked for <code>null</code>s.
   * @param fixedForChildren
   *          names of the configuration entries which will be fixed. May be
   *          <code>null</code>, in which case no entries are set fixed for children.
   */
  public DefaultInheritedConfiguration(InheritedConfiguration parent, Map<String, String> values, Set<String> fixedForChildren)
  {
    // A null value only has meaning as an override of an inherited value, so nulls are rejected
    // when there is no parent. originID stays null in this constructor.
    if (parent == null) {
      // without a parent, the values are checked for nulls
      ArgChecks.noNulls(values, "values");
    }
    else {
      this.parent = parent;
    }

    if (fixedForChildren != null) {
      ArgChecks.noNulls(fixedForChildren, "fixedForChildren");
    }

    setValues(values);
    setFixedForChildren(fixedForChildren);
  }

  /**
   * Creates a DefaultInheritedConfiguration instance. The constructor copies the
   * configuration entries from the template, but NOT from the template's parent!
   * 
   * @param parent
   *          the parent configuration to which this configuration inherits from.
   * @param originID
   *          the originID of this configuration.
   * @param template
   *          a template configuration from where to get the configuration entries from. May
   *          be <code>null</code>, in which case an empty configuration will be created,
   *          but the parent and originID will be set.
   */
  public DefaultInheritedConfiguration(InheritedConfiguration parent, String originID, InheritedConfiguration template)
  {
    this.parent = parent;
    this.originID = originID;

    Map<String, String> values = null;
    Set<String> fixed = null;
    if (template != null) {
      values = new HashMap<>();
      fixed = new HashSet<>();
      for (String entryName : template.getAllEntries()) {
        //
        // get 'own' values
        //
        if (template.hasOwnValue(entryName)) {
          // An own null override is copied as null.
          values.put(entryName, template.getString(entryName));
        }

        //
        // get 'own' fixedForChildren flags
        //
        if (template.isFixedForChildren(entryName) && !template.isFixedForChildrenInherited(entryName)) {
          // fixed was explicitly set in template
          fixed.add(entryName);
        }
      }
    }

    setValues(values);
    setFixedForChildren(fixed);
  }

  @Override
  public String getConfigurationID(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // An own entry, even a null override, reports this originID. Without a parent, this originID
    // is returned even for unknown names.
    if (hasOwnValue(entryName) == false && parent != null) {
      // the value is inherited and not changed locally
      // -> delegate to parent
      return parent.getConfigurationID(entryName);
    }

    return originID;
  }

  @Override
  public Boolean getBoolean(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    Boolean value = null;
    // An own entry, even a null one, hides the parent. Otherwise the parent's typed getter is
    // used, so the parent converts its own string.
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseBoolean(valueString);
    }
    else if (parent != null) {
      value = parent.getBoolean(entryName);
    }

    return value;
  }

  @Override
  public void setBoolean(String entryName, boolean value)
  {
    ArgChecks.notNull(entryName, "entryName");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public Long getInteger(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    Long value = null;
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseInteger(valueString);
    }
    else if (parent != null) {
      value = parent.getInteger(entryName);
    }

    return value;
  }

  @Override
  public void setInteger(String entryName, long value)
  {
    ArgChecks.notNull(entryName, "entryName");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public Double getFloat(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    Double value = null;
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseFloat(valueString);
    }
    else if (parent != null) {
      value = parent.getFloat(entryName);
    }

    return value;
  }

  @Override
  public void setFloat(String entryName, double value)
  {
    ArgChecks.notNull(entryName, "entryName");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public String getString(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    String value = null;
    if (values.containsKey(entryName)) {
      value = values.get(entryName);
    }
    else if (parent != null) {
      value = parent.getString(entryName);
    }

    return value;
  }

  @Override
  public void setString(String entryName, String value)
  {
    ArgChecks.notNull(entryName, "entryName");
    ArgChecks.notNull(value, "value");

    if (isFixed(entryName)) {
      String msg = "The configuration entry '%s' is fixed!";
      msg = String.format(msg, entryName);
      throw new IllegalStateException(msg); // not allowed to change
    }

    // Null values are rejected here; a null override is stored only by removeInheritedValue.
    values.put(entryName, value);
  }

  @Override
  public URI getURI(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    URI value = null;
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseURI(valueString);
    }
    else if (parent != null) {
      value = parent.getURI(entryName);
    }

    return value;
  }

  @Override
  public void setURI(String entryName, URI value)
  {
    ArgChecks.notNull(entryName, "entryName");
    ArgChecks.notNull(value, "value");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public Date getDate(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    Date value = null;
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseDate(valueString);
    }
    else if (parent != null) {
      value = parent.getDate(entryName);
    }

    return value;
  }

  @Override
  public void setDate(String entryName, Date value)
  {
    ArgChecks.notNull(entryName, "entryName");
    ArgChecks.notNull(value, "value");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public byte[] getUDT(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    byte[] value = null;
    if (values.containsKey(entryName)) {
      String valueString = values.get(entryName);
      value = ConfigurationTools.parseUDT(valueString);
    }
    else if (parent != null) {
      value = parent.getUDT(entryName);
    }

    return value;
  }

  @Override
  public void setUDT(String entryName, byte[] value)
  {
    ArgChecks.notNull(entryName, "entryName");
    ArgChecks.notNull(value, "value");
    setString(entryName, ConfigurationTools.toString(value));
  }

  @Override
  public void remove(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    // Dropping the own entry, including a null override, makes the inherited value visible again.
    values.remove(entryName);
  }

  @Override
  public Set<String> getAllEntries()
  {
    if (parent != null) {
      Set<String> entryNames = new HashSet<>(parent.getAllEntries());
      entryNames.addAll(values.keySet());
      return entryNames;
    }
    else {
      return new HashSet<>(values.keySet());
    }
  }

  @Override
  public boolean hasOwnValue(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    return values.containsKey(entryName);
  }

  @Override
  public boolean isOverriding(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    if (parent != null && hasOwnValue(entryName) && parent.getString(entryName) != null) {
      // there is an own value for entryName AND the value to be overridden is not null
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public void removeInheritedValue(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // This check comes before the fixed check, so hiding a missing inherited value never throws,
    // even for fixed entries.
    if (parent == null || parent.getString(entryName) == null) {
      // no parent configuration to inherit from OR no inherited value to remove ->
      // ignore
      return;
    }

    // If not fixed, the entry is stored below as an own null value, which hides the parent's
    // value.
    if (isFixed(entryName)) {
      String msg = "The configuration entry '%s' is fixed!";
      msg = String.format(msg, entryName);
      throw new IllegalStateException(msg); // not allowed to change
    }

    // there is an inherited 'value' and no fixed value -> overwrite
    values.put(entryName, null);
  }

  @Override
  public boolean isFixed(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // The parent's isFixedForChildren includes its own isFixed result, so fixing an entry reaches
    // every level below it.
    if (parent != null && parent.isFixedForChildren(entryName)) {
      // only the parent configuration can decide, say yes
      return true;
    }

    return false;
  }

  @Override
  public boolean isFixedForChildren(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    if (isFixed(entryName) || fixedForChildren.contains(entryName)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean isFixedForChildrenInherited(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // Returns true also when the entry is not flagged anywhere. Combined with isFixedForChildren,
    // it finds flags set explicitly here.
    if (isFixed(entryName)) {
      // fixed since parent configuration is "fixed for children"
      return true;
    }
    else {
      // explicitly set inheritance flag since value is not inherited here
      return !fixedForChildren.contains(entryName);
    }
  }

  @Override
  public void setFixedForChildren(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // A flag here would be redundant while the parent fixes the entry, so nothing is stored.
    if (parent != null && parent.isFixedForChildren(entryName)) {
      // only the parent configuration can decide, so ignore
      return;
    }

    fixedForChildren.add(entryName);
  }

  @Override
  public void removeFixedForChildren(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");

    // Removing the own flag does not unfix an entry the parent fixes.
    fixedForChildren.remove(entryName);
  }

  /**
   * Initializes the values entries
   * 
   * @param values
   *          all initial values of the configuration.
   */
  protected void setValues(Map<String, String> values)
  {
    if (values == null) {
      this.values = new HashMap<>();
    }
    else {
      // Only null keys are rejected; null values are kept as overrides.
      ArgChecks.noNullKey(values, "values");
      this.values = new HashMap<>(values);
    }
  }

  /**
   * Initializes the fixed_for_children list
   * 
   * @param fixed
   *          names of all configuration entries which are fixed for children.
   */
  protected void setFixedForChildren(Set<String> fixed)
  {
    if (fixed == null) {
      fixedForChildren = new HashSet<>();
    }
    else {
      ArgChecks.noNulls(fixed, "fixed");
      fixedForChildren = new HashSet<>(fixed);
    }
  }
}
