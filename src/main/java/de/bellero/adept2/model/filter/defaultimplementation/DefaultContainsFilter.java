/*
 * Applies an inner filter to each element of a multi-valued attribute of the object, and matchAll
 * chooses between requiring every element to match and requiring at least one. The attribute is
 * resolved again for each object in matches, and a value that cannot be resolved gives no match in
 * either mode.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ContainsFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * Default implementation of {@link ContainsFilter}: applies a filter to the elements of the
 * collection or array an attribute returns. It matches if the filter matches any element or, if
 * all elements are required, if it matches every element.
 */
public class DefaultContainsFilter implements ContainsFilter, Serializable {

  private static final long serialVersionUID = 1L;

  protected final Attribute attribute;
  protected final Filter filterOnAttribute;
  /**
   * True for contains-only, false for contains-any; it is also the result when no element decides
   * the outcome.
   */
  protected final boolean matchAll;

  public DefaultContainsFilter(Attribute attribute, Filter filterOnAttribute, boolean matchAll) {
    this.attribute = ContainsFilter.checkCollection(ArgChecks.notNull(attribute, "attribute"), Collection.class);
    this.filterOnAttribute = ArgChecks.notNull(filterOnAttribute, "filterOnAttribute");
    this.matchAll = matchAll;
  }

  @Override
  public Attribute getAttribute() {
    return this.attribute;
  }

  @Override
  public Filter getFilterOnAttribute() {
    return this.filterOnAttribute;
  }

  /**
   * @return whether all elements have to match
   */
  public boolean isMatchAll() {
    return this.matchAll;
  }

  @Override
  public boolean matches(Object obj) {
    Collection<?> elements = ContainsFilter.getArrayValueAsList(this.attribute, obj);
    if (elements == null) {
      return false;
    }
    for (Object element : elements) {
      // An element decides the result once its outcome differs from matchAll: with matchAll true a
      // non-matching element returns false, and with matchAll false a matching element returns
      // true. If no element decides, matchAll is returned, so an empty collection matches in
      // contains-only mode and fails in contains-any mode.
      if (this.filterOnAttribute.matches(element) != this.matchAll) {
        return !this.matchAll;
      }
    }
    return this.matchAll;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof DefaultContainsFilter)) {
      return false;
    }
    DefaultContainsFilter o = (DefaultContainsFilter) other;
    return this.matchAll == o.matchAll && this.attribute.equals(o.attribute) && this.filterOnAttribute.equals(o.filterOnAttribute);
  }

  @Override
  public int hashCode() {
    return Objects.hash(DefaultContainsFilter.class, this.attribute, this.filterOnAttribute, this.matchAll);
  }

  @Override
  public String toString() {
    return this.attribute + (this.matchAll ? " CONTAINS ONLY (" : " CONTAINS ANY (") + this.filterOnAttribute + ")";
  }
}
