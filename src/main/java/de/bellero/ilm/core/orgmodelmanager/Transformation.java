/*
 * Static conversions between ILM org-model types and the adept2 org-model manager types, with no
 * shared state. Entity filter trees enter through fromIlm(EntityFilter), which recurses into AND
 * and OR nodes. At each leaf it turns the entries of an EntitySelection into Filter selections,
 * mapping operators, wildcards and instants on the way. Attribute metadata and extension mappings
 * are converted in both directions.
 */
package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.FlatAttributeSelection;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Conversions between the ILM org-model types and those of package de.bellero.adept2.core.orgmodelmanager.
 * 
 */
public class Transformation
{

    /**
     * Maps an operator from any of the three ComparisonOperator enums to the matching CmpOperator.
     * Any other enum type throws IllegalArgumentException naming both the constant and its class,
     * and a null operator reaches that final branch and fails at operator.name().
     */
    private static CmpOperator fromIlm( Enum<?> operator )
    {
        CmpOperator ret = null;
        if ( operator instanceof ComparisonOperator.Equality )
        {
            switch ( (ComparisonOperator.Equality) operator )
            {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;

                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;

                default:
                    String msg = "The operator %1$s of ComparisonOperator.Equality is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }
        }
        else if ( operator instanceof ComparisonOperator.Number )
        {
            // Numbers add the four ordering operators to equality, for example LE becomes
            // LESS_THAN_OR_EQUAL.
            switch ( (ComparisonOperator.Number) operator )
            {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;

                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;

                case LT:
                    ret = CmpOperator.LESS_THAN;
                    break;

                case LE:
                    ret = CmpOperator.LESS_THAN_OR_EQUAL;
                    break;

                case GE:
                    ret = CmpOperator.GREATER_THAN_OR_EQUAL;
                    break;

                case GT:
                    ret = CmpOperator.GREATER_THAN;
                    break;

                default:
                    String msg = "The operator %1$s of ComparisonOperator.Number is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }
        }
        else if ( operator instanceof ComparisonOperator.String )
        {
            // The i-prefixed constants are the case-insensitive forms, for example iUNLIKE becomes
            // NOT_LIKE_IGNORECASE.
            switch ( (ComparisonOperator.String) operator )
            {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;

                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;

                case iEQ:
                    ret = CmpOperator.EQUAL_IGNORECASE;
                    break;

                case iNE:
                    ret = CmpOperator.NOT_EQUAL_IGNORECASE;
                    break;

                case LIKE:
                    ret = CmpOperator.LIKE;
                    break;

                case UNLIKE:
                    ret = CmpOperator.NOT_LIKE;
                    break;

                case iLIKE:
                    ret = CmpOperator.LIKE_IGNORECASE;
                    break;

                case iUNLIKE:
                    ret = CmpOperator.NOT_LIKE_IGNORECASE;
                    break;

                default:
                    String msg = "The operator %1$s of ComparisonOperator.String is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }
        }
        else
        {
            String msg = "The operator %1$s of '%2$s' is not supported.";
            msg = String.format(msg, operator.name(), operator.getClass().getName());
            throw new IllegalArgumentException(msg);
        }
        return ret;
    }

    /**
     * Transformation of a MultipleFilter of EntityFilters to a Filter of the orgmodelmanager.
     * 
     * @param mFilter
     *        Filter to be converted.
     * @param innerFilter
     *        Function for converting the elements of mFilter.
     * @return Converted filter.
     */
    public static Filter fromIlm( MultipleFilter<Entity, EntityFilter> mFilter, Function<EntityFilter, Filter> innerFilter )
    {
        // A null filter or a null child collection yields null, not an empty Filter. An empty
        // collection yields a Filter with no children. Children that convert to null are skipped,
        // so an AND of a valid selection and an empty selection becomes an AND with one child.
        Filter ret = null;
        if ( mFilter != null )
        {
            Collection<EntityFilter> fs = mFilter.getFiltersAbstract();
            if ( fs != null )
            {
                ret = new Filter(mFilter.isConjunction());
                for ( EntityFilter f : fs )
                {
                    Filter res = innerFilter.apply(f);
                    if ( res != null )
                        ret.addFilter(res);
                }
            }
        }
        return ret;
    }

    public static Filter fromIlm( EntityFilter filter )
    {
        Filter ret = null;
        // Dispatches on the runtime type. Anything that is neither a MultipleFilter nor an
        // EntitySelection, including null, converts to null, which an enclosing AND or OR then
        // drops.
        if ( filter instanceof MultipleFilter )
        {
            @SuppressWarnings("unchecked")
            MultipleFilter<Entity, EntityFilter> mf = (MultipleFilter<Entity, EntityFilter>) filter;
            // The lambda recurses through this same dispatch, so nested AND and OR nodes of any
            // depth are converted.
            ret = fromIlm(mf, ief -> fromIlm(ief));
        }
        else if ( filter instanceof EntityFilter.EntitySelection )
        {
            ret = fromIlm((EntityFilter.EntitySelection) filter);
        }
        return ret;
    }

    protected static Filter fromIlm( EntityFilter.EntitySelection es )
    {
        Filter ret = null;
        // A missing or empty selection map gives null instead of a Filter without selections.
        if ( es != null && es.sel != null && !es.sel.isEmpty() )
        {
            ret = new Filter();
            for ( Map.Entry<String, FlatAttributeSelection<?, ?>> entry : es.sel.entrySet() )
            {
                FlatAttributeSelection<?, ?> ac = entry.getValue();
                Serializable value = ac.getValueAbstract();
                if ( ac instanceof StringFilter.StringComparison )
                {
                    ComparisonOperator.String op = ( (StringFilter.StringComparison) ac ).getOperatorAbstract();
                    // Only the four pattern operators get their wildcards converted to SQL syntax.
                    // EQ, NE, iEQ and iNE keep the raw string.
                    if ( ComparisonOperator.String.LIKE == op || ComparisonOperator.String.UNLIKE == op
                            || ComparisonOperator.String.iLIKE == op || ComparisonOperator.String.iUNLIKE == op )
                    {
                        value = de.bellero.ilm.util.Transformation.convertWildcardsToSql((String) value);
                    }
                }
                else if ( ac instanceof InstantFilter.InstantComparison )
                {
                    // The Instant is turned into a java.util.Date with the same epoch
                    // milliseconds, for example an Instant at 1000 ms becomes new Date(1000).
                    long longValue = ( (Instant) value ).toEpochMilli();
                    value = new Date(longValue);
                }
                // The operator is mapped per entry, so one unsupported operator throws and aborts
                // the whole conversion. Selections are added in the map's iteration order.
                ret.addSelection(entry.getKey(), fromIlm(ac.getOperatorAbstract()), value);
            }
        }
        return ret;
    }

    public static List<AttributeMetaData> toIlm( de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd )
    {
        // Each element is converted by the MetaDataElement overload below and collected into a
        // list by CollectionTools.transformList.
        return CollectionTools.transformList(amd, Transformation::toIlm);
    }

    public static Map<String, Pair<String, Boolean>> fromIlm( Collection<OmExtMapping> omExtMapping )
    {
        // Null input gives null. The LinkedHashMap keeps the input order, a repeated omExtension
        // name keeps only its last mapping, and a null writeBack is kept as null in the pair.
        Map<String, Pair<String, Boolean>> ret = null;
        if ( omExtMapping != null )
        {
            ret = new LinkedHashMap<>(omExtMapping.size());
            for ( OmExtMapping oem : omExtMapping )
                ret.put(oem.omExtension, new Pair<>(oem.extAttr, oem.writeBack));
        }
        return ret;
    }

    public static Pair<Map<String, String>, Collection<String>> fromIlmToColls( Collection<OmExtMapping> omExtMapping )
    {
        // Both collections stay null for null input, but the returned Pair itself is never null.
        Map<String, String> mapping = null;
        Collection<String> writeBacks = null;

        if ( omExtMapping != null )
        {
            mapping = new LinkedHashMap<>(omExtMapping.size());
            writeBacks = new HashSet<>(omExtMapping.size());

            for ( OmExtMapping oem : omExtMapping )
            {
                mapping.put(oem.omExtension, oem.extAttr);
                Boolean writeBack = oem.writeBack;
                // A null writeBack counts as false. For example, mappings a→x with true and b→y
                // with null give the mapping {a=x, b=y} and the write-backs {a}.
                if ( writeBack != null && writeBack.booleanValue() )
                    writeBacks.add(oem.omExtension);
            }
        }

        return new Pair<>(mapping, writeBacks);
    }

    public static AttributeMetaData toIlm( de.bellero.adept2.core.orgmodelmanager.AttributeMetaData.MetaDataElement mde )
    {
        AttributeMetaData ret = new AttributeMetaData();
        ret.type = de.bellero.ilm.model.orgmodel.Transformation.toIlm(mde.getEntityType());
        ret.name = mde.getName();
        ret.dataType = mde.getDataType();
        ret.sizeHint = mde.getSizeHint();
        // getAttrMappings must not return null here. An empty map leaves ret.mappings null rather
        // than an empty list.
        Map<String, String> mappings = mde.getAttrMappings();
        if ( !mappings.isEmpty() )
        {
            // writeBackTo is asked once for each org-model attribute name to fill that mapping's
            // write-back flag.
            ret.mappings = toIlmOemMappings(mappings, mde::writeBackTo);
        }
        ret.isMandatory = mde.isMandatory();
        ret.isReadOnly = mde.isReadOnly();
        return ret;
    }

    public static List<OmExtMapping> toIlmOemMappings( Map<String, String> map, Function<String, Boolean> writeBack )
    {
        // Builds one OmExtMapping for each map entry, in the map's iteration order. The key
        // becomes omExtension and is also the argument passed to the writeBack function.
        List<OmExtMapping> ret = new ArrayList<>(map.size());
        for ( Map.Entry<String, String> mapping : map.entrySet() )
        {
            OmExtMapping oem = new OmExtMapping();
            oem.omExtension = mapping.getKey();
            oem.extAttr = mapping.getValue();
            oem.writeBack = writeBack.apply(mapping.getKey());
            ret.add(oem);
        }
        return ret;
    }

    public static EntityEnabled toIlmEntEnabled( Pair<Boolean, Boolean> pair )
    {
        // The first element of the pair becomes exists and the second becomes enabled. Null
        // components are copied as they are.
        EntityEnabled ret = new EntityEnabled();
        ret.exists = pair.getFirst();
        ret.enabled = pair.getSecond();
        return ret;
    }
}
