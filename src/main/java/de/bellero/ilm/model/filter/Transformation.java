/*
 * Converts ilm filter descriptions into adept2 filter objects built through a FilterFactory. Small
 * switch methods map the operator enums. Typed filters (boolean, instant, integer, long, string)
 * go through a generic method that takes an operator mapping and a value mapping. That method
 * recurses into multiple filters, combines the children with the factory, and ends in a private
 * builder that turns comparisons with a missing value into null checks. The addFilter helpers
 * append a result to a caller-supplied collection only when it is not null, and the class keeps no
 * state.
 */
package de.bellero.ilm.model.filter;

import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.FilterFactory;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Holds only static conversion methods, so callers pass the FilterFactory and, where needed, the
 * attribute or AttributeFactory on every call.
 */
public class Transformation {

	/**
	 * Maps EQ to EQUALS and NE to NOTEQUALS, and any other constant to null, which later makes the
	 * private builder produce no filter. A null argument fails in the switch with a
	 * NullPointerException.
	 */
	public static de.bellero.adept2.model.filter.ComparisonOperator fromIlm(ComparisonOperator.Equality co) {
		de.bellero.adept2.model.filter.ComparisonOperator ret = null;
		switch (co) {
			case EQ:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.EQUALS;
				break;
			case NE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.NOTEQUALS;
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Maps the six numeric operators one to one, for example LE to LESSEQUAL and GT to GREATER,
	 * and returns null for any other constant instead of failing.
	 */
	protected static de.bellero.adept2.model.filter.ComparisonOperator fromIlm(ComparisonOperator.Number co) {
		de.bellero.adept2.model.filter.ComparisonOperator ret = null;
		switch (co) {
			case EQ:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.EQUALS;
				break;
			case NE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.NOTEQUALS;
				break;
			case LT:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.LESS;
				break;
			case LE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.LESSEQUAL;
				break;
			case GE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.GREATEREQUAL;
				break;
			case GT:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.GREATER;
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Maps EQ, NE, REG_EXP and LIKE, but unlike the other operator mappings an unmapped string
	 * operator throws IllegalArgumentException naming the constant.
	 */
	protected static de.bellero.adept2.model.filter.ComparisonOperator fromIlm(ComparisonOperator.String co) {
		de.bellero.adept2.model.filter.ComparisonOperator ret = null;
		switch (co) {
			case EQ:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.EQUALS;
				break;
			case NE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.NOTEQUALS;
				break;
			case REG_EXP:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.MATCHES;
				break;
			case LIKE:
				ret = de.bellero.adept2.model.filter.ComparisonOperator.LIKE;
				break;
			default:
				String msg = "The operator %1$s of ComparisonOperator.String is not yet supported.";
				msg = String.format(msg, co.name());
				throw new IllegalArgumentException(msg);
		}
		return ret;
	}

	/**
	 * Converts the element filter with the inner function, then wraps it as contains-only when all
	 * elements must match, else as contains-any. A null contains filter or a null attribute
	 * returns null without calling the inner function.
	 */
	public static <T, AF extends AtomicAttributeFilter<T>> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, ContainsFilter<T, AF> cFilter,
			Function<AF, de.bellero.adept2.model.filter.Filter> innerFilter) {

		de.bellero.adept2.model.filter.Filter ret = null;
		if (cFilter != null) {
			AF fa = cFilter.getFilterAbstract();
			if (attr != null) {
				ret = innerFilter.apply(fa);
				if (cFilter.isMatchAll()) {
					ret = ff.createContainsOnlyFilter(attr, ret);
				} else {
					ret = ff.createContainsAnyFilter(attr, ret);
				}
			}
		}
		return ret;
	}

	/**
	 * Converts each collection filter of the group with the inner function and hands the results
	 * to combineFilters with the group's conjunction flag. Null inner results are added as they
	 * are, unlike the MultipleFilter overload below. A null group or a null list gives null.
	 */
	public static <T, CF extends CollectionFilter<T>> de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff,
			MultipleCollFilter<T, CF> mFilter, Function<CF, de.bellero.adept2.model.filter.Filter> innerFilter) {

		de.bellero.adept2.model.filter.Filter ret = null;
		if (mFilter != null) {
			List<CF> cfs = mFilter.getFiltersAbstract();
			if (cfs != null) {
				Collection<de.bellero.adept2.model.filter.Filter> mFilters = new ArrayList<>(cfs.size());
				for (CF cf : cfs) {
					mFilters.add(innerFilter.apply(cf));
				}
				ret = ff.combineFilters(mFilter.isConjunction, mFilters);
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Handles only the size variant: the attribute is looked up by name, and the size filter's own
	 * attribute filter is converted by the overload matching its type. Every other variant returns
	 * null.
	 */
	public static <T> de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, AttributeFactory af,
			CollectionAttributeFilter<T, ?> caf) {
		de.bellero.adept2.model.filter.Filter ret = null;
		if (caf instanceof CollectionAttributeFilter.CollectionSizeFilter) {
			CollectionAttributeFilter.CollectionSizeFilter<T> csf = (CollectionAttributeFilter.CollectionSizeFilter<T>) caf;
			ret = fromIlm(ff, af.selectAttribute(caf.getAttributeName()), csf.getAttributeFilterAbstract());
		}
		return ret;
	}

	/**
	 * Combines like the collection overload, but drops null inner results first, so a child whose
	 * operator maps to null simply vanishes from the group.
	 */
	public static <T, F extends AtomicAttributeFilter<T>> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, MultipleFilter<T, F> mFilter,
			Function<F, de.bellero.adept2.model.filter.Filter> innerFilter) {

		de.bellero.adept2.model.filter.Filter ret = null;
		if (mFilter != null) {
			Collection<F> fs = mFilter.getFiltersAbstract();
			if (fs != null) {
				Collection<de.bellero.adept2.model.filter.Filter> mFilters = new ArrayList<>(fs.size());
				for (F f : fs) {
					de.bellero.adept2.model.filter.Filter res = innerFilter.apply(f);
					// With all children dropped, combineFilters still receives an empty
					// collection.
					if (res != null) {
						mFilters.add(res);
					}
				}
				ret = ff.combineFilters(mFilter.isConjunction, mFilters);
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Appends the converted boolean filter only when one was produced, so this call never adds
	 * null to the target collection.
	 */
	public static void addFilter(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, BooleanFilter bf,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		de.bellero.adept2.model.filter.Filter ret = fromIlm(ff, attr, bf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Boolean filters use the equality operator mapping and keep their values unchanged.
	 */
	protected static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			BooleanFilter bf) {

		Function<ComparisonOperator.Equality, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = op -> fromIlm(
				op);
		return fromIlm(ff, attr, opTrans, bf);
	}

	public static void addFilter(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, InstantFilter insF,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		// Instant is serializable and comparable
		addFilter(ff, attr, insF, Function.identity(), filters);
	}

	/**
	 * Lets the caller convert each Instant before it reaches the factory, for example
	 * Instant::toEpochMilli would pass Long values, and the target type must be serializable and
	 * comparable.
	 */
	public static <V extends Serializable & Comparable<V>> void addFilter(FilterFactory ff,
			de.bellero.adept2.model.filter.Attribute attr, InstantFilter insF, Function<Instant, V> valueTrans,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		de.bellero.adept2.model.filter.Filter ret = fromIlm(ff, attr, insF, valueTrans);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Instant filters use the numeric operator mapping, so LT, GE and the rest apply to time
	 * values.
	 */
	protected static <V extends Serializable & Comparable<V>> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, InstantFilter insF,
			Function<Instant, V> valueTrans) {
		Function<ComparisonOperator.Number, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = op -> fromIlm(
				op);
		return fromIlm(ff, attr, opTrans, valueTrans, insF);
	}

	/**
	 * Integer filters use the numeric operator mapping with unchanged values, and only non-null
	 * results are appended.
	 */
	public static void addFilter(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, IntegerFilter intF,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		de.bellero.adept2.model.filter.Filter ret = fromIlm(ff, attr, intF);
		if (ret != null) {
			filters.add(ret);
		}
	}

	protected static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			IntegerFilter intF) {
		Function<ComparisonOperator.Number, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = op -> fromIlm(
				op);
		return fromIlm(ff, attr, opTrans, intF);
	}

	/**
	 * Long filters follow the same path as integer filters.
	 */
	public static void addFilter(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, LongFilter lf,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		de.bellero.adept2.model.filter.Filter ret = fromIlm(ff, attr, lf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	protected static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			LongFilter lf) {
		Function<ComparisonOperator.Number, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = op -> fromIlm(
				op);
		return fromIlm(ff, attr, opTrans, lf);
	}

	/**
	 * String filters go through the string operator mapping, so an unsupported string operator
	 * throws here instead of being skipped.
	 */
	public static void addFilter(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, StringFilter sf,
			Collection<de.bellero.adept2.model.filter.Filter> filters) {
		de.bellero.adept2.model.filter.Filter ret = fromIlm(ff, attr, sf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	protected static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			StringFilter sf) {
		Function<ComparisonOperator.String, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = op -> fromIlm(
				op);
		return fromIlm(ff, attr, opTrans, sf);
	}

	/**
	 * Uses the enum constants themselves as comparison values.
	 */
	public static <T extends Enum<T>> de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff,
			de.bellero.adept2.model.filter.Attribute attr, AtomicAttributeFilter.EnumComparison<T> ec) {

		return fromIlm(ff, attr, ec, Function.identity());
	}

	/**
	 * Expands a set-membership test into one comparison per value. IN builds EQUALS comparisons
	 * combined with false as the conjunction flag, and NOT_IN builds NOTEQUALS comparisons
	 * combined with true. For values {A, B}, IN yields attr = A or attr = B, and NOT_IN yields
	 * attr != A and attr != B. enumConv turns each constant into the stored value, for example its
	 * name.
	 */
	public static <E extends Enum<E>, C extends Comparable> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr, AtomicAttributeFilter.EnumComparison<E> ec,
			Function<E, C> enumConv) {

		Collection<E> source = ec.getValuesAbstract();
		Collection<de.bellero.adept2.model.filter.Filter> target = new ArrayList<>(source.size());

		Function<Collection<de.bellero.adept2.model.filter.Filter>, de.bellero.adept2.model.filter.Filter> combiner;
		de.bellero.adept2.model.filter.ComparisonOperator op;
		ComparisonOperator.Collection collOp = ec.getOperatorAbstract();
		// A null operator fails here with a NullPointerException, and any other unmapped operator
		// throws IllegalArgumentException before any comparison is built.
		switch (collOp) {
			case IN:
				op = de.bellero.adept2.model.filter.ComparisonOperator.EQUALS;
				combiner = fs -> ff.combineFilters(false, fs);
				break;
			case NOT_IN:
				op = de.bellero.adept2.model.filter.ComparisonOperator.NOTEQUALS;
				combiner = fs -> ff.combineFilters(true, fs);
				break;
			default:
				String msg = "No transformation for enum comparison operator '%s' defined.";
				throw new IllegalArgumentException(String.format(msg, collOp));
		}
		// Each value gets its own comparison filter, and an empty value collection hands an empty
		// list to the combiner.
		for (E src : source) {
			target.add(ff.createComparisonFilter(attr, op, enumConv.apply(src)));
		}

		return combiner.apply(target);
	}

	/**
	 * Passes values through unchanged, which is why T itself must be serializable and comparable
	 * in this form.
	 */
	public static <T extends Serializable & Comparable<T>, O extends Enum<O>, F extends AtomicAttributeFilter<T>> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			Function<O, de.bellero.adept2.model.filter.ComparisonOperator> opTrans, F filter) {
		return fromIlm(ff, attr, opTrans, Function.identity(), filter);
	}

	/**
	 * Central dispatch for atomic filters. A multiple filter is converted by recursing into each
	 * child with the same operator and value mappings. A plain comparison maps its operator and
	 * value and goes to the private builder. Any other filter type returns null, and the
	 * MultipleFilter check runs first.
	 */
	public static <T extends Serializable, V extends Serializable & Comparable<V>, O extends Enum<O>, F extends AtomicAttributeFilter<T>> de.bellero.adept2.model.filter.Filter fromIlm(
			FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			Function<O, de.bellero.adept2.model.filter.ComparisonOperator> opTrans, Function<T, V> valueTrans, F filter) {

		de.bellero.adept2.model.filter.Filter ret = null;
		if (filter instanceof MultipleFilter) {
			ret = fromIlm(ff, (MultipleFilter<T, F>) filter, inner -> fromIlm(ff, attr, opTrans, valueTrans, inner));
		} else if (filter instanceof AtomicAttributeFilter.Comparison) {
			AtomicAttributeFilter.Comparison<O, T> sc = (AtomicAttributeFilter.Comparison<O, T>) filter;

			T valueAbstract = sc.getValueAbstract();
			// The value is converted before building, and an operator that maps to null makes the
			// builder return null.
			ret = fromIlm(ff, attr, opTrans.apply(sc.getOperatorAbstract()), valueTrans.apply(valueAbstract));
		}
		return ret;
	}

	/**
	 * A null check is an EQUALS or NOTEQUALS comparison with no value, which the private builder
	 * turns into a null filter. Without an attribute name, the attribute named item is selected.
	 */
	public static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName,
			AtomicAttributeFilter.NullComparison<?> nc) {
		if (attrName == null) {
			attrName = "item";
		}
		return fromIlm(ff, af.selectAttribute(attrName), fromIlm(nc.getOperatorAbstract()), null);
	}

	/**
	 * Same null check, against an attribute the caller has already selected.
	 */
	public static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			AtomicAttributeFilter.NullComparison<?> nc) {
		return fromIlm(ff, attr, fromIlm(nc.getOperatorAbstract()), null);
	}

	/**
	 * Collection null checks reuse the same path, with the operator mapped by the overload
	 * matching its operator type.
	 */
	public static de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			CollectionFilter.NullCollectionComparison<?> nc) {
		return fromIlm(ff, attr, fromIlm(nc.getOperatorAbstract()), null);
	}

	/**
	 * Final step for every comparison: it returns null when no operator was mapped, else a null
	 * filter or a comparison filter from the factory.
	 */
	private static <T extends Serializable> de.bellero.adept2.model.filter.Filter fromIlm(FilterFactory ff, de.bellero.adept2.model.filter.Attribute attr,
			de.bellero.adept2.model.filter.ComparisonOperator op, Comparable<T> value) {

		de.bellero.adept2.model.filter.Filter ret = null;
		if (op != null) {
			// a missing value with (in)equality is a null check
			if ((value == null) && ((de.bellero.adept2.model.filter.ComparisonOperator.EQUALS == op) || (de.bellero.adept2.model.filter.ComparisonOperator.NOTEQUALS == op))) {
					// The first argument is true only for EQUALS, which separates the is-null test
					// from its negation.
					ret = ff.createNullFilter(de.bellero.adept2.model.filter.ComparisonOperator.EQUALS == op, attr);
			} else {
				// Other operators reach the factory even with a null value, for example LESS with
				// no value.
				ret = ff.createComparisonFilter(attr, op, value);
			}
		}
		return ret;
	}
}
