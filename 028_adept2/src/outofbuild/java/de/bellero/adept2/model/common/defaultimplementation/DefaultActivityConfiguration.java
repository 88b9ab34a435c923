package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of an {@link ActivityConfiguration}.
 *
 * @see ActivityConfiguration
 * @see DefaultConfiguration
 */
public class DefaultActivityConfiguration extends DefaultConfiguration implements ActivityConfiguration
{
  /***/
  private static final long serialVersionUID = 4902390492887650109L;

  /**
   * The map that associates entry names with the names of the input parameters from which they derive. The keys must not also be contained in
   * {@link #values} or {@link #fromConfigurations}.
   */
  protected HashMap<String, String> fromParameters;

  /**
   * The map that associates entry names with the names of the configuration entries from which they derive. The keys must not also be contained in
   * {@link #values} or {@link #fromParameters}.
   */
  protected HashMap<String, String> fromConfigurations;

  /**
   * Creates a new empty configuration.
   */
  public DefaultActivityConfiguration()
  {
    // Delegates with a null template, which yields an empty configuration.
    this(null);
  }

  /**
   * Creates a new instance with the given values, derived-from-entries information and fixed entries. An entry name must not occur in more than one of the
   * given maps.
   *
   * @param values
   *          {@link DefaultConfiguration#values}. May be <code>null</code>. May not contain <code>null</code> values.
   * @param fromParameters
   *          {@link #fromParameters}. May be <code>null</code>.
   * @param fromConfigurations
   *          {@link #fromConfigurations}. May be <code>null</code>.
   * @param fixed
   *          {@link DefaultConfiguration#fixed}. May be <code>null</code>.
   */
  public DefaultActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixed)
  {
    Set<String> entryNames;

    // Collects entry names across the maps to reject a name that appears in more than one. For
    // example, values with key "a" and fromParameters with key "a" throws "duplicate entry name:
    // a".
    entryNames = new HashSet<String>();
    if (values != null)
      entryNames.addAll(values.keySet());

    if (fromParameters != null)
    {
      for (String entryName : fromParameters.keySet())
      {
        if (entryNames.contains(entryName))
        {
          StringBuilder msg = new StringBuilder();
          msg.append("duplicate entry name: ");
          msg.append(entryName);
          throw new IllegalArgumentException(msg.toString());
        }
        entryNames.add(entryName);
      }
    }

    if (fromConfigurations != null)
    {
      // Names derived from the process configuration are checked against both plain values and
      // parameter-derived names.
      for (String entryName : fromConfigurations.keySet())
      {
        if (entryNames.contains(entryName))
        {
          StringBuilder msg = new StringBuilder();
          msg.append("duplicate entry name: ");
          msg.append(entryName);
          throw new IllegalArgumentException(msg.toString());
        }
        entryNames.add(entryName);
      }
    }

    // Fields are assigned only after all duplicate checks have passed, so a rejected call leaves
    // nothing half set.
    setValues(values);
    setFromInputParameters(fromParameters);
    setFromProcessConfiguration(fromConfigurations);
    // Fixed names are not checked against the entry names above.
    setFixed(fixed);
  }

  /**
   * Creates a new instance with the given values, derive-from-entries information, fixed entries and configuration origins. An entry name must not occur in
   * more than one of the given value maps.
   *
   * @param values
   *          {@link DefaultConfiguration#values}. May be <code>null</code>. May not contain <code>null</code> values.
   * @param fromParameters
   *          {@link #fromParameters}. May be <code>null</code>.
   * @param fromConfigurations
   *          {@link #fromConfigurations}. May be <code>null</code>.
   * @param fixed
   *          {@link DefaultConfiguration#fixed}. May be <code>null</code>.
   * @param configurationIDs
   *          {@link DefaultConfiguration#configurationIDs}. May be <code>null</code>.
   */
  public DefaultActivityConfiguration(
      Map<String, String> values,
      Map<String, String> fromParameters,
      Map<String, String> fromConfigurations,
      Set<String> fixed,
      Map<String, String> configurationIDs)
  {
    this(values, fromParameters, fromConfigurations, fixed);
    // The configuration IDs are set only after the four-argument constructor has validated and
    // stored everything else.
    setConfigurationIDs(configurationIDs);
  }

  /**
   * Creates a new instance with entries and other properties taken from the given configuration. The information on derive-from-parameter and
   * derive-from-configuration will be empty, though.
   *
   * @param template
   *          The configuration from which the values and properties are to be taken.
   */
  public DefaultActivityConfiguration(Configuration template)
  {
    super(template);
    // A plain Configuration carries no derivation information, so both derivation maps start
    // empty.
    setFromInputParameters(null);
    setFromProcessConfiguration(null);
  }

  /**
   * Creates a new instance with entries and other properties taken from the given activity configuration.
   *
   * @param template
   *          The activity configuration from which the values and properties are to be taken. May be <code>null</code>.
   */
  public DefaultActivityConfiguration(ActivityConfiguration template)
  {
    String value;
    String fromParameter;
    String fromConfiguration;
    Map<String, String> values;
    Set<String> fixed;
    Map<String, String> fromParameters;
    Map<String, String> fromConfigurations;

    // A null template yields empty maps and an empty fixed set.
    if (template == null)
    {
      setValues(null);
      setFromInputParameters(null);
      setFromProcessConfiguration(null);
      setFixed(null);
    }
    else
    {
      values = new HashMap<String, String>();
      fixed = new HashSet<String>();
      fromParameters = new HashMap<String, String>();
      fromConfigurations = new HashMap<String, String>();
      for (String entryName : template.getAllEntries())
      {
        value = template.getString(entryName);
        fromParameter = template.fromInputParameter(entryName);
        fromConfiguration = template.fromProcessConfiguration(entryName);

        // Each entry goes into exactly one map. Process configuration takes precedence over an
        // input parameter, which takes precedence over a plain value, so the result meets the
        // disjointness rule. An entry with none of the three is dropped from the maps.
        if (fromConfiguration != null)
          fromConfigurations.put(entryName, fromConfiguration);
        else if (fromParameter != null)
          fromParameters.put(entryName, fromParameter);
        else if (value != null)
          values.put(entryName, value);

        // Fixedness is copied independently of which map the entry went into, even for a dropped
        // entry.
        if (template.isFixed(entryName))
          fixed.add(entryName);
      }

      setValues(values);
      setFromInputParameters(fromParameters);
      setFromProcessConfiguration(fromConfigurations);
      setFixed(fixed);
    }
  }

  @Override
  public Set<String> getAllEntries()
  {
    Set<String> entryNames;

    // Returns a new set holding the union of all three maps' names, so callers cannot change the
    // configuration through it.
    entryNames = new HashSet<String>();
    entryNames.addAll(values.keySet());
    entryNames.addAll(fromParameters.keySet());
    entryNames.addAll(fromConfigurations.keySet());

    return entryNames;
  }

  @Override
  public String fromInputParameter(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    return fromParameters.get(entryName);
  }

  /**
   * Sets the from-input-parameter map.
   *
   * @param fromParameters
   *          The map of input parameter names for the field value. May be <code>null</code>.
   */
  private void setFromInputParameters(Map<String, String> fromParameters)
  {
    // Null becomes an empty map, so the lookups never see a null map. A given map is copied so
    // later changes to it are not seen.
    if (fromParameters == null)
      this.fromParameters = new HashMap<String, String>();
    else
      this.fromParameters = new HashMap<String, String>(fromParameters);
  }

  @Override
  public String fromProcessConfiguration(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    return fromConfigurations.get(entryName);
  }

  /**
   * Sets the from-configuration map.
   *
   * @param fromConfigurations
   *          The map of configuration names for the field value. May be <code>null</code>.
   */
  private void setFromProcessConfiguration(Map<String, String> fromConfigurations)
  {
    // Null becomes an empty map, so the lookups never see a null map. A given map is copied so
    // later changes to it are not seen.
    if (fromConfigurations == null)
      this.fromConfigurations = new HashMap<String, String>();
    else
      this.fromConfigurations = new HashMap<String, String>(fromConfigurations);
  }

  @Override
  public boolean subEquals(Object obj)
  {
    boolean ret;
    DefaultActivityConfiguration other;

    ret = super.subEquals(obj);
    if (!ret)
      return ret;

    // The cast assumes that a true result from the superclass comparison means obj is a
    // DefaultActivityConfiguration.
    other = (DefaultActivityConfiguration)obj;
    ret &= HashCalc.equals(this.fromParameters, other.fromParameters);
    ret &= HashCalc.equals(this.fromConfigurations, other.fromConfigurations);
    return ret;
  }

  @Override
  public int subHashCode()
  {
    HashCalc hash;

    // Feeds the same two maps that subEquals compares, so equal configurations hash alike.
    hash = new HashCalc(getClass());
    hash.feed(super.subHashCode());
    hash.feed(fromParameters);
    hash.feed(fromConfigurations);
    return hash.hashCode();
  }
}
