/*
 * Shared state and value semantics for filters built from an array of operands. The constructor
 * rejects a null array or null elements and keeps its own copy, and getOperands returns a fresh
 * copy, so the stored operands cannot change after construction.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.MultipleFilterFilter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base class of filters combining several filters.
 */
public abstract class AbstractMultipleFilter implements MultipleFilterFilter, Serializable {

  private static final long serialVersionUID = 1L;

  protected final Filter[] operands;

  protected AbstractMultipleFilter(Filter... operands) {
    ArgChecks.notNull(operands, "operands");
    ArgChecks.noNulls(operands, "operands");
    this.operands = operands.clone();
  }

  @Override
  public Filter[] getOperands() {
    return this.operands.clone();
  }

  /**
   * Equal only for the exact same class with the same operands in the same order, so AND(a,b)
   * differs from OR(a,b) and from AND(b,a).
   */
  @Override
  public boolean equals(Object other) {
    return other != null && getClass().equals(other.getClass())
        && Arrays.equals(this.operands, ((AbstractMultipleFilter) other).operands);
  }

  @Override
  public int hashCode() {
    return 31 * getClass().hashCode() + Arrays.hashCode(this.operands);
  }
}
