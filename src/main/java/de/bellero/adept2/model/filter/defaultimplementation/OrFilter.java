package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

/**
 * The disjunction of the operand filters.
 * The OR-filter will match iff at least one of its operand filters match.
 */
public class OrFilter extends AbstractMultipleFilter {

  private static final long serialVersionUID = -7487357907512551344L;

  public OrFilter(Filter... operands) {
    super(operands);
  }

  @Override
  public boolean matches(Object obj) {
    // Stops at the first matching operand, so later operands are not evaluated. With no operands
    // it never matches.
    for (Filter f : this.operands) {
      if (f.matches(obj)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Each operand is wrapped in parentheses, for example "(A) OR (B)". No operands give an empty
    // string.
    for (int i = 0; i < this.operands.length; i++) {
      result.append('(').append(this.operands[i]).append(')');
      if (i < this.operands.length - 1) {
        result.append(" OR ");
      }
    }
    return result.toString();
  }
}
