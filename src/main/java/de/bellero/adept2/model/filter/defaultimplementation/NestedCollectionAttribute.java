/*
 * Represents the element of a nested collection or array as a filter attribute whose value is the
 * owner object itself. The owner is checked against a fixed value type. Equality and hashing both
 * rest on that type and on getAttributePath, which NestedInnerCollAttribute extends.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Arrays;

public class NestedCollectionAttribute implements Attribute {

  private static final long serialVersionUID = 8928758544145238170L;

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static final String NAME = "item";

  protected final Class<?> valueType;

  public NestedCollectionAttribute(
      Class<?> valueType) {
    super();
    this.valueType = ArgChecks.notNull(valueType, "valueType");
  }

  @Override
  public Object getValue(Object owner) {
    Object ret = Attribute.INVALID_VALUE;
    // A null owner is passed through as null. For example, with valueType List an ArrayList owner
    // is returned unchanged, while a String owner yields INVALID_VALUE.
    if (this.valueType.isInstance(owner) || owner == null) {
      ret = owner;
    }
    return ret;
  }

  @Override
  public Class<?> getValueType() {
    return this.valueType;
  }

  @Override
  public String toString() {
    return NAME;
  }

  @Override
  public String[] getAttributePath() {
    return new String[] { NAME };
  }

  @Override
  public boolean equals(Object other) {
    // The runtime classes must be exactly the same, so a plain instance never equals a
    // NestedInnerCollAttribute. getAttributePath is virtual, so a subclass's longer path is
    // compared too.
    if ((other != null) && (other.getClass() == this.getClass()) && this.valueType.equals(((NestedCollectionAttribute) other).getValueType())
        && Arrays.equals(this.getAttributePath(), ((NestedCollectionAttribute) other).getAttributePath())) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(NestedCollectionAttribute.class);
    hash.feed(this.valueType);
    hash.feed(this.getAttributePath());
    return hash.hashCode();
  }
}
