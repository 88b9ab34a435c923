/*
 * Conjunction of the operand filters, evaluated in operand order with short-circuit and printed in
 * infix form.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

/**
 * Matches if all operands match.
 */
public class AndFilter extends AbstractMultipleFilter {

  private static final long serialVersionUID = 1L;

  public AndFilter(Filter... operands) {
    super(operands);
  }

  @Override
  public boolean matches(Object obj) {
    // Stops at the first operand not matching. With no operands it always matches.
    for (Filter f : this.operands) {
      if (!f.matches(obj)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each operand is wrapped in parentheses and joined by AND, e.g. operands a and b give (a) AND
   * (b); no operands give an empty string.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < this.operands.length; i++) {
      result.append('(').append(this.operands[i]).append(')');
      if (i < this.operands.length - 1) {
        result.append(" AND ");
      }
    }
    return result.toString();
  }
}
