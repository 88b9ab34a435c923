package de.bellero.ilm.model.globals;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;

import java.util.Collection;

/**
 * Transformation between filters of ADEPT and ILM.
 */
public class Transformation {

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param atf
	 *            The access type filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr, AccessTypeFilter atf,
			Collection<Filter> filters) {
		// A null result means the filter cannot be expressed for this attribute, and the
		// collection is left unchanged.
		Filter ret = fromIlm(ff, attr, atf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only AccessTypeComparison instances are transformed. Any other AccessTypeFilter, and null,
	 * yields null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			AccessTypeFilter atf) {
		Filter ret = null;

		if (atf instanceof AccessTypeFilter.AccessTypeComparison) {
			AccessTypeFilter.AccessTypeComparison adtc = (AccessTypeFilter.AccessTypeComparison) atf;
			// Fully qualified because this class shares the simple name Transformation with the
			// class it delegates to. The delegate may itself return null.
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, adtc);
		}

		return ret;
	}

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param adtf
	 *            The adept data type filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr,
			AdeptDataTypeFilter adtf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, attr, adtf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only AdeptDataTypeComparison instances are transformed. Anything else, including null, gives
	 * null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			AdeptDataTypeFilter adtf) {
		Filter ret = null;

		if (adtf instanceof AdeptDataTypeFilter.AdeptDataTypeComparison) {
			AdeptDataTypeFilter.AdeptDataTypeComparison adtc = (AdeptDataTypeFilter.AdeptDataTypeComparison) adtf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, adtc);
		}

		return ret;
	}

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param imsf
	 *            The instance migration status filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr,
			InstanceMigrationStatusFilter imsf, Collection<Filter> filters) {
		// Adds nothing when no corresponding filter exists.
		Filter ret = fromIlm(ff, attr, imsf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only InstanceMigrationStatusComparison, meaning its In or NotIn subclass, is transformed.
	 * Otherwise the result is null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			InstanceMigrationStatusFilter imsf) {
		Filter ret = null;

		if (imsf instanceof InstanceMigrationStatusFilter.InstanceMigrationStatusComparison) {
			InstanceMigrationStatusFilter.InstanceMigrationStatusComparison imsc = (InstanceMigrationStatusFilter.InstanceMigrationStatusComparison) imsf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, imsc);
		}

		return ret;
	}

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param iesf
	 *            The instance execution status filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr,
			InstanceExecutionStatusFilter iesf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, attr, iesf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only InstanceExecutionStatusComparison is transformed. Other filters and null give null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			InstanceExecutionStatusFilter iesf) {
		Filter ret = null;

		if (iesf instanceof InstanceExecutionStatusFilter.InstanceExecutionStatusComparison) {
			InstanceExecutionStatusFilter.InstanceExecutionStatusComparison iesc = (InstanceExecutionStatusFilter.InstanceExecutionStatusComparison) iesf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, iesc);
		}

		return ret;
	}

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param etf
	 *            The EBP type filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr, EbpTypeFilter etf,
			Collection<Filter> filters) {
		Filter ret = fromIlm(ff, attr, etf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only EbpTypeComparison is transformed. Other filters and null give null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			EbpTypeFilter etf) {
		Filter ret = null;

		if (etf instanceof EbpTypeFilter.EbpTypeComparison) {
			EbpTypeFilter.EbpTypeComparison etc = (EbpTypeFilter.EbpTypeComparison) etf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, etc);
		}

		return ret;
	}

	/**
	 * Looks for support of the given filter on the attribute and if available adds
	 * such a corresponding filter to the filter collection that this method is
	 * implemented for.
	 *
	 * @param ff
	 *            The {@link FilterFactory} to instantiate new filters.
	 * @param attr
	 *            The respective attribute of the filter.
	 * @param wisf
	 *            The worklist item state filter to support if possible.
	 * @param filters
	 *            The filter collection.
	 */
	public static void addFilter(FilterFactory ff, Attribute attr,
			WorklistItemStateFilter wisf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, attr, wisf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Only WorklistItemStateComparison, meaning In or NotIn, is transformed. Everything else, null
	 * included, returns null.
	 */
	protected static Filter fromIlm(FilterFactory ff, Attribute attr,
			WorklistItemStateFilter wisf) {
		Filter ret = null;

		if (wisf instanceof WorklistItemStateFilter.WorklistItemStateComparison) {
			WorklistItemStateFilter.WorklistItemStateComparison wisc = (WorklistItemStateFilter.WorklistItemStateComparison) wisf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, wisc);
		}

		return ret;
	}

}
