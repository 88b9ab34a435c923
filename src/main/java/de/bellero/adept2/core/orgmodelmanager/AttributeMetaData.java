/*
 * Keeps all MetaDataElement objects in one LinkedHashMap keyed by the lower-cased name. The
 * lookups by name and by index, the iteration and the name lists all read that map in creation
 * order. Nothing is cached: every OM extension view (known extensions, attributes per extension,
 * UID and source attributes) is rebuilt by a full scan on each call. OmeAttributes splits
 * extension-specific names, and the static factories build read-only elements for an extension's
 * enabled and source attributes.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The meta data of the attributes of one entity type of the org model: per attribute its name,
 * data type, size hint, whether it is read-only, and to which attribute of which org model
 * extension (OME) it is mapped and whether changes are written back to that extension.
 * Attribute names are looked up case-insensitively; the iteration keeps the order of creation.
 */
public class AttributeMetaData implements Iterable<AttributeMetaData.MetaDataElement>, Serializable {
    private static final long serialVersionUID = 1L;

    /** Size hint of the source OME attributes (they hold an OM extension ID). */
    private static final int SRC_OME_SIZE_HINT = 100;

    /** The elements, keyed by lower case attribute name. */
    private final Map<String, MetaDataElement> elements = new LinkedHashMap<>();

    /** Creates an empty instance. */
    public AttributeMetaData() {
    }

    /** Creates an instance holding the given elements. */
    public AttributeMetaData(MetaDataElement... mdes) {
        // A later element whose name differs only in case replaces the earlier one but keeps its
        // place, because LinkedHashMap does not move a re-put key. For "Email" then "email", only
        // the second element remains, at index 0.
        for (MetaDataElement mde : mdes) {
            this.elements.put(key(mde.getName()), mde);
        }
    }

    /**
     * Locale.ENGLISH makes the key independent of the default locale, where for example a Turkish
     * locale would lower-case "I" to a dotless i. A null name throws NullPointerException here.
     */
    private static String key(String attrName) {
        return attrName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @param entType entity type
     * @param omExt   org model extension
     * @return the meta data of the attribute that tells whether an entity is enabled in the
     *         given OM extension
     */
    public static MetaDataElement getMetaDataEnabledAttr(EntityType entType, String omExt) {
        // The enabled attribute is always an INTEGER with size hint 0, read-only and without
        // mappings or write-back.
        return new MetaDataElement(entType, OmeAttributes.getEnabledAttr(omExt), DataType.INTEGER, 0, true, null, null);
    }

    /**
     * @param entType  entity type
     * @param attrName name of a mapped attribute
     * @return the meta data of the attribute that holds the OM extension the value of the given
     *         attribute comes from, or null if the attribute has no such source attribute
     */
    public static MetaDataElement getMetaDataSourceAttr(EntityType entType, String attrName) {
        String srcAttr = OmeAttributes.getSourceOmeAttr(attrName);
        // A null from OmeAttributes means the attribute has no source attribute, and the caller
        // gets null instead of an element.
        if (srcAttr == null) {
            return null;
        }
        return new MetaDataElement(entType, srcAttr, DataType.STRING, SRC_OME_SIZE_HINT, true, null, null);
    }

    /** @return the number of attributes */
    public int getCount() {
        return this.elements.size();
    }

    /** @return the meta data of the attribute with the given name (case-insensitive), or null */
    public MetaDataElement get(String attrName) {
        // A null name gives null instead of reaching key(), which would throw on it.
        return attrName == null ? null : this.elements.get(key(attrName));
    }

    /** @return the meta data of the attribute at the given index, in the order of {@link #getNames()} */
    public MetaDataElement get(int index) {
        // Builds the full array on every call, so each indexed access costs a copy. An index
        // outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException.
        return toArray()[index];
    }

    /**
     * Gets the meta data of the attribute that an OM extension specific name stands for, e.g.
     * "email_ldap" for the attribute "email" mapped to the extension "ldap".
     *
     * @return the element, or null if the name is no mapped attribute of an OM extension
     */
    public MetaDataElement getMetaDataElementFor(String attrName) {
        // The exact name is tried first, so an attribute whose own name looks extension-specific
        // is found as itself.
        MetaDataElement ret = get(attrName);
        if (ret == null && attrName != null) {
            // Only a name that OmeAttributes splits into a base name and an extension gets the
            // second lookup. With the example above, "email_ldap" yields the element of "email"
            // only if that element has a mapping for "ldap"; otherwise the result is null.
            Pair<String, String> sep = OmeAttributes.separateAttrName(attrName);
            if (sep.getSecond() != null) {
                MetaDataElement mde = get(sep.getFirst());
                if (mde != null && mde.getAttrMapping(sep.getSecond()) != null) {
                    ret = mde;
                }
            }
        }
        return ret;
    }

    @Override
    public Iterator<MetaDataElement> iterator() {
        // The unmodifiable wrapper makes Iterator.remove throw UnsupportedOperationException
        // instead of removing from the map.
        return Collections.unmodifiableCollection(this.elements.values()).iterator();
    }

    /** @return the elements in iteration order */
    public MetaDataElement[] toArray() {
        // Returns a fresh array, so writing into it does not change the held elements.
        return this.elements.values().toArray(new MetaDataElement[this.elements.size()]);
    }

    /** @return the names of all attributes */
    public String[] getNames() {
        String[] ret = new String[this.elements.size()];
        int i = 0;
        for (MetaDataElement mde : this.elements.values()) {
            // The names keep the case given at creation, not the lower-cased keys.
            ret[i++] = mde.getName();
        }
        return ret;
    }

    /**
     * @param omExts the OM extensions to consider
     * @return the names of all attributes, leaving out the enabled, UID and sync run attributes
     *         of OM extensions not among the given ones
     */
    public String[] getNames(Collection<String> omExts) {
        List<String> ret = new ArrayList<>(this.elements.size());
        for (MetaDataElement mde : this.elements.values()) {
            // Attributes of no extension are always listed. Enabled, UID and sync run attributes
            // are listed only if their extension is in omExts, which is consulted just for them.
            String ome = getOmeOfExtAttr(mde.getName());
            if (ome == null || omExts.contains(ome)) {
                ret.add(mde.getName());
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /** @return the OM extension of an enabled, UID or sync run attribute, else null */
    private static String getOmeOfExtAttr(String attrName) {
        Pair<String, String> sep = OmeAttributes.separateAttrName(attrName);
        if (sep.getSecond() != null) {
            // The prefix is compared lower-cased, so the stored name's case does not matter; the
            // extension part is returned as OmeAttributes gives it.
            String prefix = sep.getFirst().toLowerCase(Locale.ENGLISH);
            if ("enabled".equals(prefix) || OmeAttributes.ENTITY_OM_EXTENSION_UID.toLowerCase(Locale.ENGLISH).equals(prefix)
                    || OmeAttributes.ENTITY_SYNC_RUN.toLowerCase(Locale.ENGLISH).equals(prefix)) {
                return sep.getSecond();
            }
        }
        return null;
    }

    /**
     * @return the OM extensions that an attribute is mapped to or that have a UID or enabled
     *         attribute
     */
    public Collection<String> getKnownOmExts() {
        // The LinkedHashSet drops duplicates and keeps first appearance, so an extension that is a
        // mapping target and also has an extension attribute is listed once. Sync run attributes
        // count here as well.
        Set<String> ret = new LinkedHashSet<>();
        for (MetaDataElement mde : this.elements.values()) {
            ret.addAll(mde.getAttrMappings().keySet());
            String ome = getOmeOfExtAttr(mde.getName());
            if (ome != null) {
                ret.add(ome);
            }
        }
        return ret;
    }

    /** @return per lower case attribute name the OM extensions it is mapped to (mapped attributes only) */
    public Map<String, Collection<String>> getAttrsMappedToOmExts() {
        Map<String, Collection<String>> ret = new HashMap<>();
        for (MetaDataElement mde : this.elements.values()) {
            if (!mde.getAttrMappings().isEmpty()) {
                // Each value is a new set copied from the element's mappings, so changing it
                // leaves the element unchanged. Elements without mappings get no key.
                ret.put(key(mde.getName()), new LinkedHashSet<>(mde.getAttrMappings().keySet()));
            }
        }
        return ret;
    }

    /** @return per OM extension the lower case names of the attributes mapped to it */
    public Map<String, Collection<String>> getOmExtsMappingAttrs() {
        Map<String, Collection<String>> ret = new HashMap<>();
        for (MetaDataElement mde : this.elements.values()) {
            for (String ome : mde.getAttrMappings().keySet()) {
                // computeIfAbsent creates the set the first time an extension occurs. With "email"
                // mapped to ldap and ad and "phone" mapped to ldap, the result is {ldap=[email,
                // phone], ad=[email]}.
                ret.computeIfAbsent(ome, k -> new LinkedHashSet<>()).add(key(mde.getName()));
            }
        }
        return ret;
    }

    /** @return per OM extension the name of its UID attribute (syncUid_&lt;ome&gt;) */
    public Map<String, String> getOmExtUidAttrs() {
        Map<String, String> ret = new HashMap<>();
        for (MetaDataElement mde : this.elements.values()) {
            // A non-null pair has the extension as its second part; if two attributes yield the
            // same extension, the later one in iteration order wins.
            Pair<String, String> uid = OmeAttributes.getUidAttr2OmExt(mde.getName());
            if (uid != null) {
                ret.put(uid.getSecond(), mde.getName());
            }
        }
        return ret;
    }

    /** @return the names of the source OME attributes of all mapped attributes */
    public Collection<String> getSrcAttrs() {
        Collection<String> ret = new LinkedHashSet<>();
        for (MetaDataElement mde : this.elements.values()) {
            // Unmapped attributes are skipped even if OmeAttributes knows a source attribute for
            // them, and the set merges duplicates.
            if (!mde.getAttrMappings().isEmpty()) {
                String src = OmeAttributes.getSourceOmeAttr(mde.getName());
                if (src != null) {
                    ret.add(src);
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Lists the elements in creation order through MetaDataElement.toString, as [name(type),
        // ...].
        return this.elements.values().toString();
    }

    /**
     * The meta data of one attribute.
     */
    public static class MetaDataElement implements Serializable {
        private static final long serialVersionUID = 1L;

        private final EntityType entityType;
        private final String name;
        private final DataType dataType;
        private final int sizeHint;
        private final boolean readOnly;
        /** OM extension to attribute name of that extension, in priority order */
        private final Map<String, String> attrMappings;
        /** OM extensions that changes are written back to */
        private final Set<String> writeBack;

        /**
         * @param entityType   entity type the attribute belongs to
         * @param name         attribute name
         * @param dataType     data type
         * @param sizeHint     size hint (e.g. maximum length of strings)
         * @param readOnly     whether the attribute is read-only
         * @param attrMappings OM extension to mapped attribute name, may be null
         * @param writeBack    OM extensions changes are written back to, may be null
         */
        public MetaDataElement(EntityType entityType, String name, DataType dataType, int sizeHint, boolean readOnly,
                Map<String, String> attrMappings, Set<String> writeBack) {
            this.entityType = entityType;
            this.name = name;
            this.dataType = dataType;
            this.sizeHint = sizeHint;
            this.readOnly = readOnly;
            // Both collections are copied, so later changes to the caller's map or set do not show
            // here. Null becomes an empty collection, so the getters never return null.
            this.attrMappings = attrMappings == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(attrMappings));
            this.writeBack = writeBack == null ? Collections.emptySet()
                    : Collections.unmodifiableSet(new LinkedHashSet<>(writeBack));
        }

        public EntityType getEntityType() {
            return this.entityType;
        }

        public String getName() {
            return this.name;
        }

        public DataType getDataType() {
            return this.dataType;
        }

        public int getSizeHint() {
            return this.sizeHint;
        }

        public boolean isReadOnly() {
            return this.readOnly;
        }

        /** @return whether the entity type demands a value for this attribute */
        public boolean isMandatory() {
            // An element without an entity type is never mandatory; otherwise the entity type
            // decides by the attribute name.
            return this.entityType != null && this.entityType.hasMandatoryAttribute(this.name);
        }

        /** @return the mapped attribute name in the given OM extension, or null */
        public String getAttrMapping(String omExt) {
            // Returns null both for an extension without a mapping for this attribute and for an
            // extension not known at all.
            return this.attrMappings.get(omExt);
        }

        /** @return OM extension to mapped attribute name (never null) */
        public Map<String, String> getAttrMappings() {
            // Callers cannot change the returned map; writing to it throws
            // UnsupportedOperationException.
            return this.attrMappings;
        }

        /** @return whether changes of the attribute are written back to the given OM extension */
        public boolean writeBackTo(String omExt) {
            // Independent of the mappings: an extension can be listed for write-back without a
            // mapping for this attribute. The check is an exact, case-sensitive match.
            return this.writeBack.contains(omExt);
        }

        @Override
        public String toString() {
            return this.name + "(" + this.dataType + ")";
        }
    }
}
