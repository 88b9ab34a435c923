package de.bellero.ilm.model.common;

import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.MultipleCollFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Methods to transform (ADEPT2 &lt;=&gt; ILM) some common model classes.
 *
 */
public class Transformation {

    /**
     * @param  cmf previously retrieved {@link CommonModelFactory}
     * @param  confEntries {@link Map} from entry name to {@link ConfigurationDescEntry} object
     * @return {@link ConfigurationDescription} object containing the given entries or <code>null</code> if there are no
     *         entries
     */
    public static ConfigurationDescription fromIlm(CommonModelFactory cmf, Map<String, ConfigurationDescEntry> confEntries) {
        // confEntries must not be null. An empty map yields null instead of an empty description.
        ConfigurationDescription ret = null;
        if (!confEntries.isEmpty()) {
            // Keys are kept as they are; only the values are converted per entry.
            Map<String, ConfigurationDescription.ConfigurationEntry> entries = CollectionTools.transformMap(confEntries,
                                                                                                            Function.identity(),
                                                                                                            e -> fromIlm(cmf, e));
            ret = cmf.createConfigurationDescription(entries);
        }
        return ret;
    }

    protected static ConfigurationDescription.ConfigurationEntry fromIlm(CommonModelFactory cmf, ConfigurationDescEntry confEntry) {
        Map<String, String> locData = null;
        // locData starts as null and is replaced by whatever addLocalisationData returns, so the
        // localised description alone decides the content of the plugin data container.
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", confEntry.locDesc, locData);
        PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(cmf, locData);

        return cmf.createConfigurationEntry(confEntry.name, confEntry.desc, confEntry.type, confEntry.optional,
                                            ArrayTools.toArray(confEntry.restrictions, String.class), pdc, confEntry.userAttributes);
    }

    /**
     * @param  cmf previously retrieved {@link CommonModelFactory}
     * @param  conf ILM {@link AfConfiguration} object (perhaps an {@link ActivityConfiguration} object)
     * @return {@link Configuration} (perhaps an {@link de.bellero.adept2.model.common.ActivityConfiguration
     *         ActivityConfiguration}) object containing the given data
     */
    public static Configuration fromIlm(CommonModelFactory cmf, AfConfiguration conf) {
        Configuration ret = null;
        // The activity subtype is tested first so that its input-parameter and
        // process-configuration sources are kept. A null argument yields null.
        if (conf instanceof ActivityConfiguration) {
            ret = fromIlm(cmf, (ActivityConfiguration) conf);
        }
        else if (conf != null) {
            Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());
            // A null origin map selects the factory overload without origins instead of passing
            // null on.
            if (conf.sourceOrigins != null) {
                ret = cmf.createConfiguration(conf.values, fixed, conf.sourceOrigins);
            }
            else {
                ret = cmf.createConfiguration(conf.values, fixed);
            }
        }

        return ret;
    }

    /**
     * @param  cmf previously retrieved {@link CommonModelFactory}
     * @param  conf ILM {@link ActivityConfiguration} object
     * @return ADEPT2 {@link de.bellero.adept2.model.common.ActivityConfiguration ActivityConfiguration} object
     *         containing the given data
     */
    public static de.bellero.adept2.model.common.ActivityConfiguration fromIlm(CommonModelFactory cmf, ActivityConfiguration conf) {
        Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());
        de.bellero.adept2.model.common.ActivityConfiguration ret;
        if (conf.sourceOrigins != null) {
            ret = cmf.createActivityConfiguration(conf.values, conf.fromInputParameter, conf.fromProcessConfiguration, fixed,
                                                  conf.sourceOrigins);
        }
        else {
            ret = cmf.createActivityConfiguration(conf.values, conf.fromInputParameter, conf.fromProcessConfiguration, fixed);
        }

        return ret;
    }

    /**
     * @param  cmf previously retrieved {@link CommonModelFactory}
     * @param  conf ILM {@link AfConfiguration} object
     * @param  confExt ILM {@link ActivityConfExtension} object
     * @return ADEPT2 {@link de.bellero.adept2.model.common.ActivityConfiguration ActivityConfiguration} object
     *         containing the given data
     */
    public static de.bellero.adept2.model.common.ActivityConfiguration fromIlm(CommonModelFactory cmf, AfConfiguration conf,
                                                                                  ActivityConfExtension confExt) {
        // Values, fixed entries and origins come from conf, while the two source maps come from
        // confExt.
        Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());
        de.bellero.adept2.model.common.ActivityConfiguration ret;
        if (conf.sourceOrigins != null) {
            ret = cmf.createActivityConfiguration(conf.values, confExt.fromInputParameter, confExt.fromProcessConfiguration, fixed,
                                                  conf.sourceOrigins);
        }
        else {
            ret = cmf.createActivityConfiguration(conf.values, confExt.fromInputParameter, confExt.fromProcessConfiguration, fixed);
        }

        return ret;
    }

    /**
     * From a {@link List} of {@link ParameterValue} objects creates {@link Map}s of parameter values and types, see
     * {@link #fromIlm(ProcessConstants.AdeptDataType, String, String)} for conversion logic
     *
     * @param  params {@link ParameterValue} objects to convert
     * @return {@link Pair} with {@link Map} from parameter name to datatype in first, {@link Map} from parameter name
     *         to value (as {@link Serializable Java object}) in second entry; parameters without value are not contained
     *         in the value map.<br>
     *         Both maps are <code>null</code> if <code>params</code> is <code>null</code> or empty.
     */
    public static Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>>
    createParamMaps(List<ParameterValue> params) {
        Map<String, ProcessConstants.AdeptDataType> types = null;
        Map<String, Serializable> values = null;
        // A null or empty list yields a pair of two nulls, not two empty maps.
        if ((params != null) && (!params.isEmpty())) {
            types = new HashMap<>(params.size());
            values = new HashMap<>(params.size());
            for (ParameterValue pv : params) {
                // Every parameter gets a type entry, but a value entry only if its value is
                // non-null, so "no value" shows as a missing key. If a name occurs twice, the
                // later parameter overwrites the type, but it replaces the value only if its own
                // value is non-null.
                types.put(pv.name, pv.type);
                if (pv.value != null) {
                    Serializable value;
                    try {
                        value = fromIlm(pv.type, pv.value, pv.udtName);
                    } catch (IOException ioe) {
                        String msg = "Base64-decoding or creating UDTValue of '%1$s' (for ParameterValue from ILM) failed.";
                        msg = String.format(msg, pv.udtName);
                        throw new UncheckedIOException(msg, ioe);
                    }
                    values.put(pv.name, value);
                }
            }
        }
        return new Pair<>(types, values);
    }

    /**
     * Converts the string {@code value} to an object of the Java class corresponding to the requested type:
     * <ul>
     * <li>{@link ProcessConstants.AdeptDataType#INTEGER INTEGER}: via {@link ConfigurationTools#parseInteger(String)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#FLOAT FLOAT}: via {@link ConfigurationTools#parseFloat(String)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#STRING STRING}: unchanged</li>
     * <li>{@link ProcessConstants.AdeptDataType#BOOLEAN BOOLEAN}: via {@link ConfigurationTools#parseBoolean(String)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#DATE DATE}: via {@link ConfigurationTools#parseDate(String)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#URI URI}: via {@link ConfigurationTools#parseURI(String)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#USERDEFINED USERDEFINED}: via
     * {@linkplain StreamTools#fromBase64(String) Base64 decoding} and creating an {@link ADEPT2UDTValue} object</li>
     * </ul>
     *
     * @param  type {@link ProcessConstants.AdeptDataType Type} of {@code value}, used to choose the logic
     * @param  value String value from ILM
     * @param  udtName name of the user-defined type, if {@code type == USERDEFINED}
     * @return value in datatype <code>type</code>: an object of the corresponding Java class or <code>null</code> if the
     *         string value is <code>null</code>
     * @throws IOException if <code>type</code>=={@link ProcessConstants.AdeptDataType#USERDEFINED USERDEFINED} and decoding
     *         or creating the {@link UDTValue} failed
     */
    public static Serializable fromIlm(ProcessConstants.AdeptDataType type, String value, String udtName) throws IOException {
        Serializable ret = null;
        // A null value yields null for every type. A non-null value with a null type fails at the
        // switch.
        if (value != null) {
            switch (type) {
                case INTEGER:
                    ret = ConfigurationTools.parseInteger(value);
                    break;
                case FLOAT:
                    ret = ConfigurationTools.parseFloat(value);
                    break;
                case STRING:
                    ret = value;
                    break;
                case BOOLEAN:
                    ret = ConfigurationTools.parseBoolean(value);
                    break;
                case DATE:
                    ret = ConfigurationTools.parseDate(value);
                    break;
                case URI:
                    ret = ConfigurationTools.parseURI(value);
                    break;
                case USERDEFINED:
                    // The string is Base64-decoded and wrapped together with udtName.
                    ret = new ADEPT2UDTValue(StreamTools.fromBase64(value), udtName);
                    break;
            }
        }
        return ret;
    }


    /**
     * @param  ecp ILM {@link ExecutionControlProperties} object
     * @return ADEPT2 {@link de.bellero.adept2.model.common.ExecutionControlProperties ExecutionControlProperties} object
     *         containing the given data
     */
    public static de.bellero.adept2.model.common.ExecutionControlProperties fromIlm(ExecutionControlProperties ecp) {
        de.bellero.adept2.model.common.ExecutionControlProperties ret;

        ret = new de.bellero.adept2.model.common.ExecutionControlProperties(ecp.suspensible, ecp.resettable, ecp.closable);

        return ret;
    }

    /**
     * Adds a {@link Filter} for {@link ExecutionControlProperties} objects to a {@link Collection} of other
     * such {@link Filter} objects if {@code ecpf != null}.<br>
     * Uses {@link #fromIlm(FilterFactory, AttributeFactory, ExecutionControlPropertiesFilter)} to create a {@link Filter}
     * object.
     *
     * @param  ff previously retrieved {@link FilterFactory}
     * @param  af previously retrieved {@link AttributeFactory}
     * @param  ecpf ILM {@link ExecutionControlPropertiesFilter filter} object
     * @param  filters {@link Collection} of {@link Filter}s to be queried for ADEPT2 objects of type
     *         {@link ExecutionControlProperties}
     */
    public static void addFilter(FilterFactory ff, AttributeFactory af, ExecutionControlPropertiesFilter ecpf,
                                 Collection<Filter> filters) {
        // Only a non-null filter is added, so input that yields no condition leaves filters
        // unchanged.
        Filter ret = fromIlm(ff, af, ecpf);
        if (ret != null) {
            filters.add(ret);
        }
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, ExecutionControlPropertiesFilter ecpf) {
        Filter ret = null;
        // Compound filters are resolved by recursing into this method for each nested filter. A
        // subtype other than the two handled here yields null.
        if (ecpf instanceof MultipleFilter) {
            @SuppressWarnings("unchecked")
            MultipleFilter<ExecutionControlProperties, ExecutionControlPropertiesFilter> mf
            = (MultipleFilter<ExecutionControlProperties, ExecutionControlPropertiesFilter>) ecpf;
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf,
                                                                        iecpf -> fromIlm(ff, af,
                                                                                         iecpf));
        }
        else if (ecpf instanceof ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection) {
            ret = fromIlm(ff, af, (ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection) ecpf);
        }

        return ret;
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af,
                                    ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection ecps) {
        Filter ret = null;
        if (ecps != null) {
            // Capacity 3 matches the three flags. Each flag is handed to the helper with its own
            // attribute, and the collected sub-filters are then combined with AND.
            Collection<Filter> fs = new ArrayList<>(3);
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isSuspensible"), ecps.suspensible, fs);
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isResettable"), ecps.resettable, fs);
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isClosable"), ecps.closable, fs);

            ret = ff.combineFilters(true, fs);
        }

        return ret;
    }

    /**
     * Adds a {@link Filter} for parameter objects to a {@link Collection} of other such {@link Filter} objects if a
     * {@link Filter} results from {@code spf}.<br>
     * Uses {@link #fromIlm(FilterFactory, Attribute, Attribute, Attribute, SimpleParameterFilter)} to create a {@link Filter}
     * object.
     *
     * @param  ff previously retrieved {@link FilterFactory}
     * @param  nameAttr {@link Attribute} to the name of the parameter
     * @param  typeAttr {@link Attribute} to the data type of the parameter
     * @param  udtNameAttr {@link Attribute} to the name of the user-defined type of the parameter; <code>null</code> to
     *         ignore the UDT name
     * @param  spf ILM {@link SimpleParameterFilter filter} object
     * @param  filters {@link Collection} of {@link Filter}s to add the created {@link Filter} to
     */
    public static void addFilter(FilterFactory ff, Attribute nameAttr, Attribute typeAttr, Attribute udtNameAttr,
                                 SimpleParameterFilter spf, Collection<Filter> filters) {
        Filter ret = fromIlm(ff, nameAttr, typeAttr, udtNameAttr, spf);
        if (ret != null) {
            filters.add(ret);
        }
    }

    protected static Filter fromIlm(FilterFactory ff, Attribute nameAttr, Attribute typeAttr, Attribute udtNameAttr,
                                    SimpleParameterFilter spf) {
        Filter ret = null;
        // Nested parameter filters recurse with the same attributes, so every part of a compound
        // filter tests the same parameter fields.
        if (spf instanceof MultipleFilter) {
            @SuppressWarnings("unchecked")
            MultipleFilter<SimpleParameter, SimpleParameterFilter> mf = (MultipleFilter<SimpleParameter, SimpleParameterFilter>) spf;
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf,
                                                                        ispf -> fromIlm(ff, nameAttr, typeAttr, udtNameAttr,
                                                                                        ispf));
        }
        else if (spf instanceof SimpleParameterFilter.SimpleParameterSelection) {
            // The cast to the wildcard selection type routes the call to the generic overload
            // instead of back to this method.
            ret = fromIlm(ff, nameAttr, typeAttr, udtNameAttr, (AbstractSimpleParameterSelection<?>) spf);
        }

        return ret;
    }

    protected static <T extends SimpleParameter> Filter fromIlm(FilterFactory ff, Attribute nameAttr, Attribute typeAttr,
                                                                Attribute udtNameAttr, AbstractSimpleParameterSelection<T> sps) {
        Collection<Filter> fs = null;
        if (sps instanceof SimpleParameterFilter.SimpleParameterSelection) {
            fs = new ArrayList<>(5);
        }

        return addSimpleParameterSelection(ff, nameAttr, typeAttr, udtNameAttr, sps, fs);
    }

    /**
     * Converts the fields of an {@link AbstractSimpleParameterSelection} object into {@link Filter}s over the given
     * {@link Attribute}s, adds them to {@code fs} and combines them by an "AND" filter.
     *
     * @param  ff previously retrieved {@link FilterFactory}
     * @param  nameAttr {@link Attribute}(-chain) to the name attribute to check against the
     *         {@link AbstractSimpleParameterSelection#name ILM name selection}
     * @param  typeAttr {@link Attribute}(-chain) to the type attribute to check against the
     *         {@link AbstractSimpleParameterSelection#type ILM type selection}
     * @param  udtNameAttr {@link Attribute}(-chain) to the name of the user-defined type to check against the
     *         {@link AbstractSimpleParameterSelection#udtName ILM UDT name selection}; <code>null</code> to ignore the UDT
     *         name
     * @param  sps some {@link AbstractSimpleParameterSelection}
     * @param  fs {@link Collection} of {@link Filter}s to add the sub-filters to
     * @return {@link Filter} object corresponding to the conjunction of all sub-{@link Filter}s or {@code null} if
     *         {@code sps} is {@code null}
     */
    public static <T extends SimpleParameter> Filter addSimpleParameterSelection(FilterFactory ff, Attribute nameAttr,
                                                                                 Attribute typeAttr, Attribute udtNameAttr,
                                                                                 AbstractSimpleParameterSelection<T> sps,
                                                                                 Collection<Filter> fs) {
        Filter ret = null;
        if (sps != null) {
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, nameAttr, sps.name, fs);
            de.bellero.ilm.model.globals.Transformation.addFilter(ff, typeAttr, sps.type, fs);
            // A null UDT-name attribute drops the UDT-name condition entirely, even if sps.udtName
            // is set. The map-based parameter filters rely on this.
            if (udtNameAttr != null) {
                de.bellero.ilm.model.filter.Transformation.addFilter(ff, udtNameAttr, sps.udtName, fs);
            }

            // All sub-filters in fs are joined with AND, including any the caller placed there
            // beforehand.
            ret = ff.combineFilters(true, fs);
        }

        return ret;
    }

    /* * * ...ILM: MapFilters etc. * * */

    /**
     * @param  ff previously retrieved {@link FilterFactory}
     * @param  af previously retrieved {@link AttributeFactory}
     * @param  attrName name of the attribute holding a {@link Map} with the <code>name</code> of the parameter as key and
     *         its data type as value
     * @param  csf ILM {@link CollectionSpFilter} object
     * @param  filters {@link Collection} of {@link Filter}s to be queried for the corresponding ILM entities
     */
    public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionSpFilter csf,
                                 Collection<Filter> filters) {
        // As in the other addFilter variants, a null result leaves filters untouched.
        Filter ret = fromIlm(ff, af, attrName, csf);
        if (ret != null) {
            filters.add(ret);
        }
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionSpFilter csf) {
        Filter ret = null;
        if (csf instanceof ContainsFilter) {
            @SuppressWarnings("unchecked")
            ContainsFilter<SimpleParameter, SimpleParameterFilter> cf = (ContainsFilter<SimpleParameter, SimpleParameterFilter>) csf;
            // goDown moves the shared factory below attrName, so the attributes selected next are
            // relative to the map attribute. The goUp sits in a finally block because an exception
            // during conversion would otherwise leave af inside the map, and every later
            // selectAttribute call by the caller would resolve against the wrong object.
            af.goDown(attrName);
            try {
                // The entrySet attribute and the key and value attributes are selected once. They
                // are shared by every nested filter the lambda converts. The key holds the
                // parameter name and the value its data type.
                Attribute mapAttr = af.selectAttribute("entrySet");
                AttributeFactory mapAf = af.getCollectionElementAttributeFactory("entrySet");
                Attribute nameAttr = mapAf.selectAttribute("getKey");
                Attribute typeAttr = mapAf.selectAttribute("getValue");
                // The map value holds only the data type, so nested parameter filters are built
                // with a null UDT-name attribute. This drops any udtName condition.
                ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mapAttr, cf,
                                                                            icsf -> fromIlm(ff, nameAttr, typeAttr, null, icsf));
            } finally {
                af.goUp();
            }
        }
        else if (csf instanceof MultipleCollFilter) {
            @SuppressWarnings("unchecked")
            MultipleCollFilter<SimpleParameter, CollectionSpFilter> mcf
            = (MultipleCollFilter<SimpleParameter, CollectionSpFilter>) csf;
            // Each nested filter is converted against the same attrName, so all parts of the
            // compound filter refer to the same map.
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icsf -> fromIlm(ff, af, attrName, icsf));
        }
        else if (csf instanceof CollectionAttributeFilter) {
            CollectionAttributeFilter<SimpleParameter, ?> caf = (CollectionAttributeFilter<SimpleParameter, ?>) csf;
            // Two levels are entered here: the attribute, then its entrySet as a collection. Each
            // level has its own finally with exactly one goUp, so the factory returns to its
            // starting position even if the inner conversion throws. Another goDown would need its
            // own nested goUp.
            af.goDown(attrName);
            try {
                af.goDownCollection("entrySet");
                try {
                    ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
                } finally {
                    af.goUp();
                }
            } finally {
                af.goUp();
            }
        }
        else if (csf instanceof CollectionFilter.NullCollectionComparison) {
            // The null comparison tests the map attribute itself, without descending into its
            // entries.
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName),
                                                                        (CollectionFilter.NullCollectionComparison) csf);
        }

        return ret;
    }

    /* * * UserAttributes (simple Map -> like SimpleParameter *) * * */

    /**
     * @param  ff previously retrieved {@link FilterFactory}
     * @param  af {@link AttributeFactory} set to an object (kind of {@link Collection} class) to search in
     * @param  uacf ILM {@link UserAttributesFilter} object
     * @param  filters {@link Collection} of {@link Filter}s to be queried for UserAttribute objects.
     */
    public static void addFilter(FilterFactory ff, AttributeFactory af, UserAttributesFilter uacf, Collection<Filter> filters) {
        Filter ret = fromIlm(ff, af, uacf);
        if (ret != null) {
            filters.add(ret);
        }
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, UserAttributesFilter uacf) {
        Filter ret = null;
        if (uacf instanceof MultipleFilter) {
            @SuppressWarnings("unchecked")
            MultipleFilter<Map<String, String>, UserAttributesFilter> mf
            = (MultipleFilter<Map<String, String>, UserAttributesFilter>) uacf;
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf,
                                                                        iuacf -> fromIlm(ff, af, iuacf));
        }
        else if (uacf instanceof UserAttributesFilter.UserAttributesSelection) {
            ret = fromIlm(ff, af, (UserAttributesFilter.UserAttributesSelection) uacf);
        }

        return ret;
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af,
                                    UserAttributesFilter.UserAttributesSelection uas) {
        Filter ret = null;
        // A selection without a map yields no filter at all. An empty map hands combineFilters an
        // empty collection.
        if ((uas != null) && (uas.sel != null)) {
            Collection<Filter> fs = new ArrayList<>(uas.sel.size());
            // The element factory is fetched once and reused for every selected key. Its
            // attributes are relative to a single map entry, while af itself still points at the
            // container.
            AttributeFactory esaf = af.getCollectionElementAttributeFactory("entrySet");
            // Example: sel {"a" -> sf1, "b" -> sf2} yields AND(containsAny(entrySet, key == "a"
            // AND value matches sf1), containsAny(entrySet, key == "b" AND value matches sf2)).
            // Key and value are tested inside one contains-any, so both must hold on the same
            // entry. Separate contains-any filters for keys and values would also accept key "a"
            // together with another entry's value.
            for (Map.Entry<String, StringFilter> sel : uas.sel.entrySet()) {
                Filter f = fromIlm(ff, esaf.selectAttribute("getKey"), esaf.selectAttribute("getValue"),
                                   sel.getKey(), sel.getValue());
                fs.add(ff.createContainsAnyFilter(af.selectAttribute("entrySet"), f));
            }
            ret = ff.combineFilters(true, fs);
        }

        return ret;
    }

    // filter for a map entry whose key equals key and whose value matches sf
    protected static Filter fromIlm(FilterFactory ff, Attribute kAttr, Attribute vAttr, String key, StringFilter sf) {
        Filter ret = null;
        // Without a string filter no filter is built at all, not even the key test.
        if (sf != null) {
            Collection<Filter> keyValue = new ArrayList<>(2);
            // The key must match exactly; only the value is tested with the string filter.
            keyValue.add(ff.createComparisonFilter(kAttr, ComparisonOperator.EQUALS, key));
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, vAttr, sf, keyValue);
            ret = ff.combineFilters(true, keyValue);
        }
        return ret;
    }

    /* * * UserAttributes (UserAttributeContainer -> simple field *) * * */

    /**
     * Passes the user attributes (name to value) of the argument {@link UserAttributeContainer uac} to an ILM field.
     *
     * @param  uac ADEPT2 {@link UserAttributeContainer} object
     * @param  ilmField method to set user attributes to
     */
    public static void toIlm(UserAttributeContainer uac, Consumer<Map<String, String>> ilmField) {
        de.bellero.ilm.util.Transformation.toIlm(uac.getUserAttributes(), ilmField);
    }

    // 	--------------------------------

    /**
     * @param  conf ADEPT2 {@link de.bellero.adept2.model.common.ActivityConfiguration ActivityConfiguration} object
     * @return ILM {@link ActivityConfiguration} object containing the given data
     */
    public static ActivityConfiguration toIlm(de.bellero.adept2.model.common.ActivityConfiguration conf) {
        ActivityConfiguration ret = fillConfiguration(conf, new ActivityConfiguration());

        Collection<String> allEntries = conf.getAllEntries();
        ret.fromInputParameter = new HashMap<>(allEntries.size());
        ret.fromProcessConfiguration = new HashMap<>(allEntries.size());
        // Each entry ends up in at most one of the two maps. An input-parameter source takes
        // precedence, and the process-configuration source is only looked up when there is none.
        // Entries with neither source appear in neither map.
        for (String entry : allEntries) {
            String value = conf.fromInputParameter(entry);
            if (StringTools.hasValue(value)) {
                ret.fromInputParameter.put(entry, value);
            }
            else {
                value = conf.fromProcessConfiguration(entry);
                if (StringTools.hasValue(value)) {
                    ret.fromProcessConfiguration.put(entry, value);
                }
            }
        }
        // Empty maps are replaced by null, so the ILM object never carries an empty source map.
        // fromIlm passes these fields on to the factory as they are.
        if (ret.fromInputParameter.isEmpty()) {
            ret.fromInputParameter = null;
        }
        if (ret.fromProcessConfiguration.isEmpty()) {
            ret.fromProcessConfiguration = null;
        }

        return ret;
    }

    /**
     * @param  conf ADEPT2 {@link de.bellero.adept2.model.common.ActivityConfiguration ActivityConfiguration} object
     * @return {@link Pair} from ILM {@link AfConfiguration} (generic base class) object at first and
     *         {@link ActivityConfExtension} at second entry containing the given data
     */
    public static Pair<AfConfiguration, ActivityConfExtension> toIlmExt(de.bellero.adept2.model.common.ActivityConfiguration conf) {
        // Produces the same data as toIlm(ActivityConfiguration), split into the generic
        // configuration part and an extension holding the sources. fromIlm(cmf, AfConfiguration,
        // ActivityConfExtension) takes this pair back.
        AfConfiguration ret1 = fillConfiguration(conf, new AfConfiguration());
        ActivityConfExtension ret2 = new ActivityConfExtension();

        Collection<String> allEntries = conf.getAllEntries();
        ret2.fromInputParameter = new HashMap<>(allEntries.size());
        ret2.fromProcessConfiguration = new HashMap<>(allEntries.size());
        // Same precedence as in toIlm(ActivityConfiguration): the input-parameter source wins, and
        // entries without any source are left out.
        for (String entry : allEntries) {
            String value = conf.fromInputParameter(entry);
            if (StringTools.hasValue(value)) {
                ret2.fromInputParameter.put(entry, value);
            }
            else {
                value = conf.fromProcessConfiguration(entry);
                if (StringTools.hasValue(value)) {
                    ret2.fromProcessConfiguration.put(entry, value);
                }
            }
        }
        // Empty maps become null here as well, keeping both ILM representations alike.
        if (ret2.fromInputParameter.isEmpty()) {
            ret2.fromInputParameter = null;
        }
        if (ret2.fromProcessConfiguration.isEmpty()) {
            ret2.fromProcessConfiguration = null;
        }

        return new Pair<>(ret1, ret2);
    }

    /**
     * @param  conf ADEPT2 {@link Configuration} object (perhaps an {@link de.bellero.adept2.model.common.ActivityConfiguration
     *         ActivityConfiguration} object)
     * @return ILM {@link AfConfiguration} (perhaps an {@link ActivityConfiguration} object) containing the given data
     */
    public static AfConfiguration toIlm(Configuration conf) {
        AfConfiguration ret = null;
        // The activity subtype is tested first so its sources are converted too. A null argument
        // yields null.
        if (conf instanceof de.bellero.adept2.model.common.ActivityConfiguration) {
            ret = toIlm((de.bellero.adept2.model.common.ActivityConfiguration) conf);
        }
        else if (conf != null) {
            ret = fillConfiguration(conf, new AfConfiguration());
        }

        return ret;
    }

    protected static <T extends Configuration, I extends AfConfiguration> I fillConfiguration(T conf, I ret) {
        Collection<String> allEntries = conf.getAllEntries();
        // With no entries at all, values, fixed and sourceOrigins keep whatever the freshly
        // created ILM object holds.
        if (!allEntries.isEmpty()) {
            ret.values = new HashMap<>(allEntries.size());
            ret.fixed = new ArrayList<>(allEntries.size());
            ret.sourceOrigins = new HashMap<>(allEntries.size());
            for (String entry : allEntries) {
                ret.values.put(entry, conf.getString(entry));
                if (conf.isFixed(entry)) {
                    ret.fixed.add(entry);
                }
                // Only entries with a non-empty origin ID get a source origin, so sourceOrigins
                // may hold fewer keys than values.
                String origin = conf.getConfigurationID(entry);
                if (StringTools.hasValue(origin)) {
                    ret.sourceOrigins.put(entry, origin);
                }
            }
            if (ret.values.isEmpty()) {
                ret.values = null;
            }
            // Empty collections become null. This matches fromIlm, which picks the factory
            // overload without origins when sourceOrigins is null.
            if (ret.fixed.isEmpty()) {
                ret.fixed = null;
            }
            if (ret.sourceOrigins.isEmpty()) {
                ret.sourceOrigins = null;
            }
        }

        return ret;
    }

    // 	--------------------------------

    /**
     * @param  confDesc ADEPT2 {@link ConfigurationDescription}
     * @return {@link Map} from entry name to {@link ConfigurationDescEntry} object or <code>null</code> if there are no
     *         entries
     */
    public static Map<String, ConfigurationDescEntry> toIlm(ConfigurationDescription confDesc) {
        Map<String, ConfigurationDescEntry> ret = null;
        if ((confDesc != null) && !confDesc.getEntries().isEmpty()) {
            // The result is a TreeMap, so the entries are ordered by name. A null description or
            // one without entries yields null.
            ret = CollectionTools.transformMap(confDesc.getEntries(), i -> new TreeMap<>(), Function.identity(),
                                               Transformation::toIlm);
        }

        return ret;
    }

    protected static ConfigurationDescEntry toIlm(ConfigurationDescription.ConfigurationEntry entry) {
        ConfigurationDescEntry ret = new ConfigurationDescEntry();
        ret.name = entry.getName();
        ret.desc = entry.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(entry, "Description", t -> ret.locDesc = t);
        ret.type = entry.getDataType();
        ret.optional = entry.isOptional();
        String[] r = entry.getRestrictions();
        // Restrictions are set only when there is at least one; an empty array leaves the field
        // unset.
        if ((r != null) && (r.length > 0)) {
            ret.restrictions = ArrayTools.toList(r);
        }
        toIlm(entry, u -> ret.userAttributes = u);

        return ret;
    }

    // 	--------------------------------

    /**
     * Creates a {@link ParameterValue} object with the given name and type; its value is the ILM string value of the
     * argument matching {@code type}.
     *
     * @param  name name of the parameter
     * @param  type data type of the parameter
     * @param  udtName name of the user-defined type, only used if <code>type</code>==USERDEFINED
     * @param  isNull whether the argument is <code>null</code>, i.e., the resulting {@link ParameterValue#value} remains
     *         <code>null</code>
     * @param  udtValue the value if <code>type</code>==USERDEFINED
     * @return the created {@link ParameterValue}
     *
     * @see    #toIlm(ProcessConstants.AdeptDataType, String, long, double, String, boolean, Date, URI, byte[])
     */
    public static ParameterValue toIlm(String name, ProcessConstants.AdeptDataType type, String udtName, boolean isNull, long intValue,
                                       double floatValue, String stringValue, boolean booleanValue, Date dateValue,
                                       URI uriValue, byte[] udtValue) {
        ParameterValue ret = new ParameterValue();
        ret.name = name;
        ret.type = type;
        // udtName is stored only for USERDEFINED and is dropped for other types, even if given.
        if (ProcessConstants.AdeptDataType.USERDEFINED == type && udtName != null) {
            ret.udtName = udtName;
        }
        // With isNull set, value stays null whatever the typed arguments hold.
        if (!isNull) {
            ret.value = toIlm(type, udtName, intValue, floatValue, stringValue, booleanValue, dateValue, uriValue, udtValue);
        }
        return ret;
    }

    /**
     * Selects and executes some specific method of {@link ConfigurationTools} to convert the argument matching the
     * <code>type</code> to a String:
     * <ul>
     * <li>{@link ProcessConstants.AdeptDataType#INTEGER INTEGER}: via {@link ConfigurationTools#toString(long)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#FLOAT FLOAT}: via {@link ConfigurationTools#toString(double)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#STRING STRING}: unchanged</li>
     * <li>{@link ProcessConstants.AdeptDataType#BOOLEAN BOOLEAN}: via {@link ConfigurationTools#toString(boolean)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#DATE DATE}: via {@link ConfigurationTools#toString(Date)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#URI URI}: via {@link ConfigurationTools#toString(URI)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#USERDEFINED USERDEFINED}: via {@link ConfigurationTools#toString(byte[])}</li>
     * </ul>
     *
     * @param  type {@link ProcessConstants.AdeptDataType Type} of the actual value, used to choose the logic
     * @param  udtValue content of the user-defined value; ignored for all non-USERDEFINED types
     * @return the argument matching <code>type</code> as String
     */
    public static String toIlm(ProcessConstants.AdeptDataType type, String udtName, long intValue, double floatValue,
                               String stringValue, boolean booleanValue, Date dateValue, URI uriValue, byte[] udtValue) {
        String ret = null;
        // Only the argument matching type is read and all others are ignored, so callers may pass
        // arbitrary defaults for them.
        switch (type) {
            case INTEGER:
                ret = ConfigurationTools.toString(intValue);
                break;
            case FLOAT:
                ret = ConfigurationTools.toString(floatValue);
                break;
            case STRING:
                ret = stringValue;
                break;
            case BOOLEAN:
                ret = ConfigurationTools.toString(booleanValue);
                break;
            case DATE:
                ret = ConfigurationTools.toString(dateValue);
                break;
            case URI:
                ret = ConfigurationTools.toString(uriValue);
                break;
            case USERDEFINED:
                ret = ConfigurationTools.toString(udtValue);
                break;
        }

        return ret;
    }

    /**
     * Selects and executes some specific method of {@link ConfigurationTools} to convert the value to a String,
     * depending on the <code>type</code>:
     * <ul>
     * <li>{@link ProcessConstants.AdeptDataType#INTEGER INTEGER}: via {@link ConfigurationTools#toString(long)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#FLOAT FLOAT}: via {@link ConfigurationTools#toString(double)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#STRING STRING}: unchanged</li>
     * <li>{@link ProcessConstants.AdeptDataType#BOOLEAN BOOLEAN}: via {@link ConfigurationTools#toString(boolean)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#DATE DATE}: via {@link ConfigurationTools#toString(Date)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#URI URI}: via {@link ConfigurationTools#toString(URI)}</li>
     * <li>{@link ProcessConstants.AdeptDataType#USERDEFINED USERDEFINED}: converting the
     * {@linkplain UDTValue#getInputStream() content stream} of the {@link UDTValue} object</li>
     * </ul>
     *
     * @param  type {@link ProcessConstants.AdeptDataType Type} of <code>value</code>, used to choose the logic
     * @param  value Object in ADEPT2 datatype <code>type</code>
     * @return Object <code>value</code> converted to a String depending on its <code>type</code> (or <code>null</code> if
     *         <code>value</code> was <code>null</code>)
     * @throws IOException if converting the content of the {@link UDTValue} fails
     * @throws ClassCastException if some Java objects was not of the specific Java class corresponding to the type
     * 
     * @see    #fromIlm(ProcessConstants.AdeptDataType, String, String)
     */
    public static String toIlm(ProcessConstants.AdeptDataType type, Serializable value) throws IOException {
        String ret = null;
        if (value != null) {
            // Each cast requires the Java class for that type: INTEGER needs a Long and FLOAT a
            // Double, not an Integer or a Float. A mismatch throws ClassCastException.
            switch (type) {
                case INTEGER:
                    ret = ConfigurationTools.toString(((Long) value).longValue());
                    break;
                case FLOAT:
                    ret = ConfigurationTools.toString(((Double) value).doubleValue());
                    break;
                case STRING:
                    ret = (String) value;
                    break;
                case BOOLEAN:
                    ret = ConfigurationTools.toString(((Boolean) value).booleanValue());
                    break;
                case DATE:
                    ret = ConfigurationTools.toString((Date) value);
                    break;
                case URI:
                    ret = ConfigurationTools.toString((URI) value);
                    break;
                case USERDEFINED:
                    // The UDT content is read from the value's input stream, and read errors
                    // surface as IOException.
                    ret = ConfigurationTools.toString(((UDTValue) value).getInputStream());
                    break;
            }
        }

        return ret;
    }

    /**
     * Sets the ILM fields (name, type, udtName) of a {@link SimpleParameter} equally to the ones of the given ADEPT2
     * parameter.
     *
     * @param  param ADEPT2 {@link de.bellero.adept2.model.common.Parameter Parameter}
     * @param  ret previously created ILM {@link SimpleParameter} to fill information into according to the source
     * @return ret with {@link SimpleParameter#name}, {@link SimpleParameter#type}, and the optional
     *         {@link SimpleParameter#udtName} set according to <code>param</code>
     */
    public static <T extends Parameter, I extends SimpleParameter> I fillParameter(T param, I ret) {
        return fillParameter(param.getName(), param.getDataType(), param.getUDTName(), ret);
    }

    protected static <I extends SimpleParameter> I fillParameter(String name, ProcessConstants.AdeptDataType type, String udtName,
                                                                 I ret) {
        ret.name = name;
        ret.type = type;
        // As in the ParameterValue conversion, udtName is kept only for USERDEFINED.
        if (ProcessConstants.AdeptDataType.USERDEFINED == type && udtName != null) {
            ret.udtName = udtName;
        }

        return ret;
    }

    /**
     * @param  ecp ADEPT2 {@link de.bellero.adept2.model.common.ExecutionControlProperties ExecutionControlProperties} object
     * @return ILM {@link ExecutionControlProperties} object containing the given data
     */
    public static ExecutionControlProperties toIlm(de.bellero.adept2.model.common.ExecutionControlProperties ecp) {
        ExecutionControlProperties ret = new ExecutionControlProperties();

        ret.suspensible = ecp.isSuspensible();
        ret.resettable = ecp.isResettable();
        ret.closable = ecp.isClosable();

        return ret;
    }

    // 	--------------------------------

    /**
     * @param  licInf ADEPT2 {@link de.bellero.adept2.model.common.LicenceInformation LicenceInformation} object
     * @return ILM {@link LicenceInformation} object containing the given data
     */
    public static LicenceInformation toIlm(de.bellero.adept2.model.common.LicenceInformation licInf) {
        LicenceInformation ret = new LicenceInformation();

        ret.licenceId = licInf.getLicenceID();
        ret.customerId = licInf.getCustomerID();
        ret.distributorId = licInf.getDistributorID();
        ret.licenceType = licInf.getLicenceType();
        ret.licensee = licInf.getLicensee();
        List<String> list = licInf.getMailAddresses();
        // Empty lists, arrays and maps leave their ILM field as created, while non-empty ones are
        // copied.
        if (list != null && list.size() > 0) {
            ret.mailAddresses = new ArrayList<>(list);
        }
        ret.releaseName = licInf.getRelaseName();
        ret.edition = licInf.getEdition();
        ret.actInterval = licInf.getActivationInterval();
        ret.timeLimit = licInf.getTimeLimit();
        ret.transactionLimit = licInf.getTransactionLimit();
        ret.knownUserLimit = licInf.getKnownUserLimit();
        ret.usingUserLimit = licInf.getUsingUserLimit();
        byte[] ipAddressLimit = licInf.getIpAddressLimit();
        if (ipAddressLimit != null) {
            // The IP limit is formatted only when present, together with the licence's address
            // mask.
            ret.ipAddressLimit = NetworkTools.getIp4AddressString(ipAddressLimit, licInf.getIPAddressMask());
        }
        String[] arr = licInf.getProcessTypeLimit();
        if (arr != null && arr.length > 0) {
            ret.processTypeLimit = ArrayTools.toList(arr);
        }
        Map<String, String> map = licInf.getAdditions();
        if (map != null && map.size() > 0) {
            ret.additions = new HashMap<>(map);
        }
        arr = licInf.getAdditionalFeatures();
        if (arr != null && arr.length > 0) {
            ret.addFeatures = ArrayTools.toList(arr);
        }

        return ret;
    }

    // 	--------------------------------

    /**
     * @param  report ADEPT2 {@link de.bellero.adept2.util.CheckReport CheckReport}
     * @return ILM {@link CheckReport} containing the given data
     */
    public static CheckReport toIlm(de.bellero.adept2.util.CheckReport report) {
        CheckReport ret;
        // A change report becomes the ILM subclass carrying the instance IDs. The common report
        // fields are filled afterwards for both kinds.
        if (report instanceof ChangeReport) {
            ChangeReport cr = (ChangeReport) report;

            de.bellero.ilm.model.processmodel.ChangeReport ilmCr = new de.bellero.ilm.model.processmodel.ChangeReport();
            ilmCr.oldInstId = cr.oldInstanceID;
            ilmCr.newInstId = cr.newInstanceID;
            // The new instance is converted only when present; the IDs are copied either way.
            if (cr.newInstance != null) {
                ilmCr.newInstance = de.bellero.ilm.model.processmodel.Transformation.toIlm(cr.newInstance);
            }

            ret = ilmCr;
        }
        else {
            ret = new CheckReport();
        }
        fillCheckReport(report, ret);

        return ret;
    }

    protected static void fillCheckReport(de.bellero.adept2.util.CheckReport report, CheckReport ret) {
        ret.overallResult = report.getCheckResult();
        ret.entries = CollectionTools.transformList(report.getReportEntries(), Transformation::toIlm);
        ret.base = report.getBase();
        // The preferred locale becomes a language tag, e.g. Locale.GERMANY gives "de-DE". A null
        // locale would fail here.
        ret.langTag = report.getPreferredLocale().toLanguageTag();
    }

    protected static CheckReport.Entry toIlm(de.bellero.adept2.util.CheckReport.ReportEntry entry) {
        CheckReport.Entry ret = new CheckReport.Entry();

        if (entry instanceof LocalisedCheckReport.LocalisedReportEntry) {
            LocalisedCheckReport.LocalisedReportEntry lsr = (LocalisedCheckReport.LocalisedReportEntry) entry;
            // Localised messages are keyed by language tag. Non-localised entries leave
            // localisedMessage unset and carry only message.
            ret.localisedMessage = CollectionTools.transformMap(lsr.getAllMessages(), l -> l.toLanguageTag(), Function.identity());
        }
        ret.entryNumber = entry.getEntryNumber();
        ret.checkId = entry.getCheckID();
        ret.resultType = entry.getReportEntryType();
        ret.message = entry.getMessage();
        URI[] elements = entry.getAffectedADEPT2ProcessElements();
        // Without affected elements the field stays unset instead of holding an empty list.
        if (elements != null) {
            ret.affectedElements = ArrayTools.transformToList(elements, Function.identity());
        }

        return ret;
    }

}
