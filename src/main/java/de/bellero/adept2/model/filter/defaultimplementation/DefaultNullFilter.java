/*
 * Null test on one attribute of an object. A value that cannot be resolved never matches, and a
 * null met while following the attribute's path counts as a null value.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.NullFilter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Objects;

/**
 * Default implementation of {@link NullFilter}. A <code>null</code> on the path of the attribute
 * counts as <code>null</code> value, a value of the wrong type never matches.
 */
public class DefaultNullFilter implements NullFilter, Serializable {

  private static final long serialVersionUID = 1L;

  protected final boolean isNull;
  protected final Attribute attribute;

  public DefaultNullFilter(boolean isNull, Attribute attribute) {
    this.isNull = isNull;
    this.attribute = ArgChecks.notNull(attribute, "attribute");
  }

  @Override
  public Attribute getAttribute() {
    return this.attribute;
  }

  @Override
  public boolean isNull() {
    return this.isNull;
  }

  @Override
  public boolean matches(Object obj) {
    Object value = this.attribute.getValue(obj);
    // The sentinel is compared by identity and is checked before the null test, so a value of the
    // wrong type fails both IS NULL and IS NOT NULL.
    if (Attribute.INVALID_VALUE == value) {
      return false;
    }
    boolean valueIsNull = value == null || Attribute.NULL_ON_PATH == value;
    // E.g. with isNull false and NULL_ON_PATH as the value, valueIsNull is true and the filter
    // does not match.
    return valueIsNull == this.isNull;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DefaultNullFilter && this.isNull == ((DefaultNullFilter) other).isNull
        && this.attribute.equals(((DefaultNullFilter) other).attribute);
  }

  @Override
  public int hashCode() {
    return Objects.hash(DefaultNullFilter.class, this.isNull, this.attribute);
  }

  @Override
  public String toString() {
    return this.attribute + (this.isNull ? " IS NULL" : " IS NOT NULL");
  }
}
