/*
 * Builds a tree of conditions over org model entities for ModelExplorer.getEntities and
 * getEntitiesIterator. Each node holds comparisons (Selection) and child Filters, all joined by
 * the node's single AND/OR flag. Parts are only appended, never removed, and the flag is fixed at
 * construction, so mixing AND and OR needs a nested Filter per group.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.model.orgmodel.CmpOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A filter on the entities of the org model: selections (attribute, comparison operator, value)
 * and nested filters, combined by AND (conjunction) or OR (disjunction).
 */
public class Filter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Whether the parts are combined by AND (true) or OR (false). */
	private final boolean conjunction;

	/**
	 * Kept apart from filters, so toString and readers of the getters see all selections before
	 * all nested filters, whatever order the add calls came in.
	 */
	private final List<Selection> selections = new ArrayList<>();

	private final List<Filter> filters = new ArrayList<>();

	/** Creates an empty conjunction. */
	public Filter()
	{
		this(true);
	}

	/** Creates an empty filter combining its parts by AND (true) or OR (false). */
	public Filter(boolean conjunction)
	{
		this.conjunction = conjunction;
	}

	/** Creates a conjunction with the given selection. */
	public Filter(String attributeName, CmpOperator operator, Object value)
	{
		this(true);
		addSelection(attributeName, operator, value);
	}

	/** Creates a filter combining the given filters. */
	public Filter(boolean conjunction, Filter... filters)
	{
		this(conjunction);
		for (Filter f : filters)
			addFilter(f);
	}

	/** Adds the selection "attribute operator value"; a null value compares with NULL. */
	public void addSelection(String attributeName, CmpOperator operator, Object value)
	{
		this.selections.add(new Selection(attributeName, operator, value));
	}

	public void addFilter(Filter filter)
	{
		this.filters.add(filter);
	}

	public boolean isConjunction()
	{
		return this.conjunction;
	}

	public List<Selection> getSelections()
	{
		// A read-only view, not a copy: selections added later show through it.
		return Collections.unmodifiableList(this.selections);
	}

	public List<Filter> getFilters()
	{
		return Collections.unmodifiableList(this.filters);
	}

	@Override
	public String toString()
	{
		// Example: an AND filter with selections a and b and one nested OR filter of c and d
		// prints as (a AND b AND (c OR d)); an empty filter prints as ().
		List<Object> parts = new ArrayList<>(this.selections);
		parts.addAll(this.filters);
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < parts.size(); i++)
		{
			if (i > 0)
				sb.append(this.conjunction ? " AND " : " OR ");
			sb.append(parts.get(i));
		}
		return sb.append(')').toString();
	}

	/**
	 * One comparison of an attribute with a value.
	 */
	public static class Selection implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String attributeName;
		private final CmpOperator operator;
		/**
		 * Typed Object, so serialising a Filter succeeds only if every value is serialisable
		 * itself.
		 */
		private final Object value;

		public Selection(String attributeName, CmpOperator operator, Object value)
		{
			this.attributeName = attributeName;
			this.operator = operator;
			this.value = value;
		}

		public String getAttributeName()
		{
			return this.attributeName;
		}

		public CmpOperator getOperator()
		{
			return this.operator;
		}

		public Object getValue()
		{
			return this.value;
		}

		@Override
		public String toString()
		{
			return this.attributeName + " " + this.operator + " " + this.value;
		}
	}
}
