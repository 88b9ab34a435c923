/*
 * Constant filter that accepts every object.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

import java.io.Serializable;

/**
 * Matches every object.
 */
public class TrueFilter implements Filter, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean matches(Object obj) {
    return true;
  }

  /**
   * All instances are equal and share the class hash, so any two TrueFilters act as one value in
   * sets and maps.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof TrueFilter;
  }

  @Override
  public int hashCode() {
    return TrueFilter.class.hashCode();
  }

  @Override
  public String toString() {
    return "TRUE";
  }
}
