/*
 * Creates the default in-memory filters and the attribute factory, with each factory method mapped
 * onto one constructor. The contains-any and contains-only methods differ only in the matchAll
 * flag, and combineFilters folds a group of filters into one conjunction or disjunction.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.ContainsFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.filter.NullFilter;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of {@link FilterFactory}.
 */
public class DefaultFilterFactory implements FilterFactory {

  public DefaultFilterFactory() {
  }

  /**
   * Constructor for the model factory registry; this factory has no settings.
   */
  public DefaultFilterFactory(Configuration configuration) {
    this();
  }

  @Override
  public AttributeFactory createAttributeFactory(Type rootType) {
    return new DefaultAttributeFactory(rootType);
  }

  @Override
  public ComparisonFilter createComparisonFilter(Attribute leftHandSide, ComparisonOperator operator, Comparable<?> rightHandSide) {
    // The interface passes the left-hand side first, while the constructor takes the operator
    // first.
    return new DefaultComparisonFilter(operator, leftHandSide, rightHandSide);
  }

  @Override
  public Filter createAndFilter(Filter... operands) {
    return new AndFilter(operands);
  }

  @Override
  public Filter createOrFilter(Filter... operands) {
    return new OrFilter(operands);
  }

  @Override
  public Filter createNotFilter(Filter operand) {
    return new NotFilter(operand);
  }

  @Override
  public NullFilter createNullFilter(boolean isNull, Attribute attribute) {
    return new DefaultNullFilter(isNull, attribute);
  }

  @Override
  public ContainsFilter createContainsAnyFilter(Attribute attribute, Filter filterOnAttribute) {
    return new DefaultContainsFilter(attribute, filterOnAttribute, false);
  }

  @Override
  public ContainsFilter createContainsOnlyFilter(Attribute attribute, Filter filterOnAttribute) {
    return new DefaultContainsFilter(attribute, filterOnAttribute, true);
  }

  @Override
  public Filter combineFilters(boolean and, Collection<Filter> filters) {
    Filter ret = null;
    // A null or empty collection gives null rather than a filter, so callers must handle the
    // missing filter.
    if (filters != null && !filters.isEmpty()) {
      Filter[] operands = filters.toArray(new Filter[filters.size()]);
      // A single filter is returned as is, without wrapping, so combining [f] gives f itself; two
      // or more give an AndFilter or OrFilter over all of them in iteration order.
      if (operands.length == 1) {
        ret = operands[0];
      } else {
        ret = and ? createAndFilter(operands) : createOrFilter(operands);
      }
    }
    return ret;
  }

  @Override
  public Filter combineFilters(boolean and, Filter... filters) {
    // A null array becomes a null collection and therefore a null result; otherwise the array is
    // viewed as a list and follows the same rules.
    return combineFilters(and, filters == null ? null : Arrays.asList(filters));
  }
}
