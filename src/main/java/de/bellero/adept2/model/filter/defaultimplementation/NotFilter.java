/*
 * Negates a single operand filter. matches inverts the operand's result, and equality and hashing
 * depend on the operand alone.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.UnaryFilter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;

/**
 * The negation of the operand filter.
 * The NOT-filter will match iff its operand filter does not match.
 */
public class NotFilter implements UnaryFilter, Serializable {

  private static final long serialVersionUID = -8006316738502665738L;

  protected final Filter operand;

  public NotFilter(Filter operand) {
    super();
    this.operand = ArgChecks.notNull(operand, "operand");
  }

  @Override
  public Filter getOperand() {
    return this.operand;
  }

  @Override
  public boolean matches(Object obj) {
    return !this.operand.matches(obj);
  }

  @Override
  public String toString() {
    // The parentheses keep nested operands readable; an OrFilter operand prints as NOT ((a) OR
    // (b)).
    return new StringBuilder().append("NOT (").append(this.operand).append(")").toString();
  }

  @Override
  public boolean equals(Object other) {
    // This uses instanceof, so a subclass instance with an equal operand also compares equal.
    // hashCode feeds only the NotFilter class and the operand, which keeps the hashes of equal
    // filters equal.
    if ((other instanceof NotFilter) && (this.operand.equals(((NotFilter) other).getOperand()))) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(NotFilter.class);
    hash.feed(this.operand);
    return hash.hashCode();
  }
}
