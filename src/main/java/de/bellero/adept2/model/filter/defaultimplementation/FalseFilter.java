/*
 * Constant filter that rejects every object.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

import java.io.Serializable;

/**
 * Matches no object.
 */
public class FalseFilter implements Filter, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean matches(Object obj) {
    return false;
  }

  /**
   * All instances are equal and share the class hash, so any two FalseFilters act as one value in
   * sets and maps.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof FalseFilter;
  }

  @Override
  public int hashCode() {
    return FalseFilter.class.hashCode();
  }

  @Override
  public String toString() {
    return "FALSE";
  }
}
