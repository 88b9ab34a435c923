package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Instances of this class represent the meta data of a given {@link AttributeMetaData} instance restricted to a single
 * OM extension instance.
 *
 * Attributes mapped for the OM extension keep their names, OM extension specific attributes are provided under their
 * plain attribute names. All other attributes are dropped.
 */
public class OmeAttributeMetaData extends AttributeMetaData {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance representing the information of the provided AMD restricted to the given OM extension.
     *
     * @param ome   extension-specific instance for which to create instance
     * @param wrapped    AMD that is wrapped
     */
    public OmeAttributeMetaData(String ome, AttributeMetaData wrapped) {
        // The wrapped AMD is checked before filterMde iterates it, which happens before the super
        // constructor runs.
        super(filterMde(ome, ArgChecks.notNull(wrapped, "wrapped")));
    }

    /**
     * Provides the attributes mapped for the OM extension and a map from the OM extension specific attribute names to
     * the corresponding plain attribute names.
     *
     * @param ome   extension for which to get mapping
     * @param amd   wrapped instance
     *
     * @return pair of collection of mapped attribute names (first value) and map of specific names (key) to plain names (value)
     */
    public static Pair<Collection<String>, Map<String, String>> getMappedSpecificToPlain(String ome, AttributeMetaData amd) {
        // Mapped names are kept exactly as the AMD spells them, case included.
        Collection<String> mapped = new HashSet<>(amd.getCount());
        // The extra slot is for the enabled entry that is added before the loop.
        Map<String, String> specific = new HashMap<>(amd.getCount() + 1);

        // The extension's enabled attribute always maps to plain "enabled", even if the AMD has no
        // element for it.
        specific.put(OmeAttributes.getEnabledAttr(ome), "enabled"); //$NON-NLS-1$

        for (MetaDataElement mde : amd) {
            // A mapping for this extension takes precedence, so a mapped attribute is never also
            // treated as specific.
            if (mde.getAttrMapping(ome) != null) {
                mapped.add(mde.getName());
            } else {
                // A null plain name means the attribute belongs to neither group and is dropped.
                String plainName = OmeAttributes.getPlainAttrNameFor(mde.getName(), ome);
                if (plainName != null) {
                    specific.put(mde.getName(), plainName);
                }
            }
        }

        return new Pair<>(mapped, specific);
    }

    /**
     * Provides the lower case attributes mapped for the OM extension and a map from the lower case plain attribute names
     * to the corresponding OM extension specific attribute names.
     *
     * @param ome   extension for which to get mapping
     * @param amd   wrapped instance
     *
     * @return pair of collection of mapped attribute names (first value) and map of plain names (key) to specific names (value)
     */
    public static Pair<Collection<String>, Map<String, String>> getMappedSpecificFromPlain(String ome, AttributeMetaData amd) {
        Collection<String> mapped = new HashSet<>(amd.getCount());
        Map<String, String> specific = new HashMap<>(amd.getCount() + 1);

        // This is the reverse direction: the key is the plain name, in lower case, and the value
        // is the specific name.
        specific.put("enabled", OmeAttributes.getEnabledAttr(ome)); //$NON-NLS-1$

        for (MetaDataElement mde : amd) {
            if (mde.getAttrMapping(ome) != null) {
                // Names are lowercased so that the lower-case attribute names used by OmeEntity
                // can be looked up directly.
                mapped.add(mde.getName().toLowerCase(Locale.ENGLISH));
            } else {
                String plainName = OmeAttributes.getPlainAttrNameFor(mde.getName(), ome);
                if (plainName != null) {
                    // If two specific attributes lowercase to the same plain name, the one
                    // iterated last wins.
                    specific.put(plainName.toLowerCase(Locale.ENGLISH), mde.getName());
                }
            }
        }

        return new Pair<>(mapped, specific);
    }

    /**
     * Gets all attributes of the AMD that are mapped for or specific to this OM extension, named as in the AMD.
     *
     * @param ome             org model extension
     * @param amd             AMD that is filtered
     * @param includeSrcOme   whether to include source OME attribute
     * @param includeAllEnabled if true enabled attributes for all known OM extensions are included, otherwise only enabled attribute for {@code ome}
     * @param addAttrs        attributes of the AMD to include even if they are neither mapped nor specific
     *
     * @return attributes names for {@code ome}'s corresponding entity type
     */
    public static String[] getMappedSpecificSrc(String ome, AttributeMetaData amd, boolean includeSrcOme, boolean includeAllEnabled, String... addAttrs) {
        // Specific attributes keep their AMD name instead of their plain name, and nothing is
        // lowercased, so all results are AMD names.
        Collection<String> ret = adaptAttrs(ome, amd, n -> OmeAttributes.getPlainAttrNameFor(n, ome) != null ? n : null, includeSrcOme, includeAllEnabled, false, addAttrs);
        return ret.toArray(new String[ret.size()]);
    }

    private static Collection<String> adaptAttrs(String ome, AttributeMetaData amd, UnaryOperator<String> specAttrNameMapper, boolean includeSrcOme, boolean includeAllEnabled,
            boolean toLowerCase, String... addAttrs) {
        Collection<String> ret = new HashSet<>(2 * amd.getCount() + addAttrs.length);

        for (MetaDataElement mde : amd) {
            if (mde.getAttrMapping(ome) != null) {
                ret.add(mde.getName());
            } else if (ArrayTools.contains(addAttrs, mde.getName())) {
                ret.add(mde.getName());
            } else {
                // The mapper decides the name under which a specific attribute is returned; null
                // drops the attribute.
                String plainName = specAttrNameMapper.apply(mde.getName());
                if (plainName != null) {
                    ret.add(plainName);
                }
            }
        }

        // Source attributes are added whether or not they are mapped or specific.
        if (includeSrcOme) {
            ret.addAll(amd.getSrcAttrs());
        }

        Collection<String> omes;
        if (includeAllEnabled) {
            omes = amd.getKnownOmExts();
        } else {
            omes = Collections.singleton(ome);
        }
        // Enabled attribute names are added even if the AMD has no element for them.
        for (String om : omes) {
            ret.add(OmeAttributes.getEnabledAttr(om));
        }

        // Lowercasing happens last, so names that differ only in case merge into one entry.
        if (toLowerCase) {
            ret = ret.stream().map(s -> s.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
        }

        return ret;
    }

    /**
     * The result keeps the AMD's iteration order. Mapped elements keep their name and specific
     * elements are renamed to their plain name.
     */
    private static MetaDataElement[] filterMde(String ome, AttributeMetaData amd) {
        Collection<MetaDataElement> ret = new ArrayList<>(amd.getCount());

        for (MetaDataElement mde : amd) {
            if (mde.getAttrMapping(ome) != null) {
                ret.add(new OmeMetaDataElement(ome, mde.getName(), mde));
            } else {
                String plainName = OmeAttributes.getPlainAttrNameFor(mde.getName(), ome);
                if (plainName != null) {
                    ret.add(new OmeMetaDataElement(ome, plainName, mde));
                }
            }
        }

        return ret.toArray(new MetaDataElement[ret.size()]);
    }

    /**
     * This class mimics the {@link de.bellero.adept2.core.orgmodelmanager.AttributeMetaData.MetaDataElement MetaDataElement}, but just for a single OM extension instance.
     *
     */
    public static class OmeMetaDataElement extends MetaDataElement {
        private static final long serialVersionUID = 1L;

        /**
         * @param ome     OM extension for which the meta data element is created
         * @param attrName  attribute name for the OM extension
         * @param mde   respective meta data element as given by wrapped AMD
         */
        public OmeMetaDataElement(String ome, String attrName, MetaDataElement mde) {
            // The element keeps only this extension's mapping and write-back target; each is null
            // when it does not apply to this extension.
            super(mde.getEntityType(), attrName, mde.getDataType(), mde.getSizeHint(), mde.isReadOnly(), mde.getAttrMapping(ome) != null ? Collections.singletonMap(ome, mde.getAttrMapping(ome)) : null,
                    mde.writeBackTo(ome) ? Collections.singleton(ome) : null);
        }

    }
}
