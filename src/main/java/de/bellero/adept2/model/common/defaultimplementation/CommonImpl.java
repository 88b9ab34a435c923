package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Utility methods for proper model implementation.
 */
public final class CommonImpl {

  /**
   * Check that for every parameter contained in 'parameters' a different name is used.
   *
   * @param parameters
   *            the parameters
   */
  public static void checkParameterCollection(Collection<? extends Parameter> parameters) {
    // Names are compared with equals, so two parameters whose names are both null also count as
    // duplicates.
    Set<String> names = new HashSet<>();

    for (Parameter param : parameters) {
      if (names.contains(param.getName())) {
        String msg = "the collections contains parameters with duplicate names!";
        throw new IllegalArgumentException(msg);
      }
      names.add(param.getName());
    }
  }

  /**
   * Check that every key in 'parameters' matches the name of its (non-null) parameter.
   *
   * @param parameters
   *            the parameters
   */
  public static void checkParameterMap(Map<String, ? extends Parameter> parameters) {

    // Only the key and name must match. The first mismatch stops the check with an exception.
    for (Entry<String, ? extends Parameter> entry : parameters.entrySet()) {
      Parameter parameter = entry.getValue();

      // Null values are tolerated. A null key with a non-null parameter always fails the check,
      // because equals(null) is false.
      if (parameter != null && !parameter.getName().equals(entry.getKey())) {
        String msg = "keys in the map must match the parameters' names!";
        throw new IllegalArgumentException(msg);
      }
    }
  }

  /**
   * Set the input/output {@link Parameter}s for the activity depending on 'accessType'.
   *
   * @param <P>
   *            the concrete {@link Parameter} type
   * @param allParameters
   *            all parameters
   * @param accessType
   *            the access type for the parameters
   * @param parameters
   *            the parameters to set
   */
  public static <P extends Parameter & Serializable> void setParameters(
      Map<AccessType, HashMap<String, P>> allParameters, AccessType accessType, Collection<P> parameters) {

    ArgChecks.noNulls(allParameters, "allParameters");
    ArgChecks.notNull(accessType, "accessType");
    HashMap<String, P> paramCol;

    // A null collection becomes an empty map, so every access type that was set maps to a non-null
    // map and later lookups need no null check.
    if (parameters != null) {
      ArgChecks.noNulls(parameters, "parameters");
      checkParameterCollection(parameters);
      // Duplicate names are rejected before this point, so put() never silently replaces an
      // earlier parameter.
      paramCol = new HashMap<>(parameters.size());

      for (P param : parameters) {
        paramCol.put(param.getName(), param);
      }
    } else {
      paramCol = new HashMap<>(0);
    }
    // This replaces any map previously stored for this access type.
    allParameters.put(accessType, paramCol);
  }

  /**
   * Check that every key in 'entries' matches the name of its (non-null) configuration entry.
   *
   * @param entries
   *            the configuration entries
   */
  public static void checkConfigurationEntryMap(Map<String, ConfigurationEntry> entries) {

    for (Entry<String, ConfigurationEntry> entry : entries.entrySet()) {
      ConfigurationEntry confEntry = entry.getValue();

      if (confEntry != null && !confEntry.getName().equals(entry.getKey())) {
        String msg = "keys in the map must match the configuration entry's name!";
        throw new IllegalArgumentException(msg);
      }
    }
  }

  private CommonImpl() {
    // not called
  }
}
