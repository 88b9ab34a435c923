/*
 * Gives one org model extension a case-insensitive, lower-case view of an entity and records edits
 * so they can be written back later. The constructor fills the base entity from a clone of the
 * wrapped entity: mapped attributes, the id and extra names keep their names, while
 * extension-specific ones are renamed to plain names, with origNames mapping each view name back
 * to the wrapped name. The set and removeAttribute overrides record edits in changed, newAttrs and
 * removed, which get, containsAttribute and getAttributeNames then read. propagateChanges checks
 * the target against the snapshot in wrapped and applies the recorded edits; propagateValue
 * decides, attribute by attribute, whether this extension may overwrite the current value.
 */
package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Wrapper class providing the view of an entity for a certain OM extension.
 *
 * Changes are recorded and can be applied to a target entity via {@link #propagateChanges(AttributeMetaData, Entity)}.
 */
public class OmeEntity extends Entity {
    private static final long serialVersionUID = 1L;

    protected final String ome;

    /**
     * Holds the result of cloning the wrapped entity at construction; propagateChanges compares
     * the target against it to detect concurrent changes.
     */
    protected final Entity wrapped;

    /**
     * Maps each lower-case view name to the name it has in the wrapped entity; its keys are the
     * attributes present when the view was built, which is how set tells an existing attribute
     * from a new one.
     */
    protected final Map<String, String> origNames;

    /**
     * Latest value per lower-case name passed to set, whether new or existing; get prefers these
     * values over the base entity.
     */
    protected final Map<String, Object> changed;

    /**
     * Lower-case names set on the view that were not among the original view attributes.
     */
    protected final Collection<String> newAttrs;

    /**
     * Lower-case names removed from the view; they hide values in get and containsAttribute until
     * set again.
     */
    protected final Collection<String> removed;

    /**
     * Copy constructor behind clone; every collection is copied so edits on the clone leave the
     * source's records untouched.
     */
    private OmeEntity(OmeEntity other) {
        super(other.getType());
        this.ome = other.ome;
        this.wrapped = other.wrapped.clone();
        this.origNames = new HashMap<>(other.origNames);
        this.changed = new HashMap<>(other.changed);
        this.newAttrs = new HashSet<>(other.newAttrs);
        this.removed = new HashSet<>(other.removed);

        for (Map.Entry<String, String> entry : this.origNames.entrySet()) {
            // Uses super.set, not the overriding set, so rebuilding base values from the cloned
            // snapshot records nothing as changed or new.
            super.set(entry.getKey(), this.wrapped.get(entry.getValue()));
        }
    }

    /**
     * Provides a wrapped view specifically for the given OM extension.
     *
     * The view is based on a copy of the wrapped entity; attribute names are provided in lower case and
     * OM extension specific attributes under their plain names.
     *
     * @param ome      OM extension for which to create entity
     * @param amd      AMD to use in order to determine OM extension's relevant attributes
     * @param wrapped  entity to wrap
     * @param addAttrs additional attribute names of the wrapped entity to provide unchanged
     */
    public OmeEntity(String ome, AttributeMetaData amd, Entity wrapped, String... addAttrs) {
        super(wrapped.getType());
        this.ome = ome;
        this.wrapped = wrapped.clone();
        this.origNames = new HashMap<>(wrapped.getAttributeCount());
        this.changed = new HashMap<>(wrapped.getAttributeCount());
        this.newAttrs = new HashSet<>(wrapped.getAttributeCount());
        this.removed = new HashSet<>(wrapped.getAttributeCount());

        Pair<Collection<String>, Map<String, String>> pair = OmeAttributeMetaData.getMappedSpecificToPlain(ome, amd);
        Collection<String> mapped = pair.getFirst();
        Map<String, String> specific = pair.getSecond();

        // Prepends "id" and lower-cases all extra names so they match case-insensitively; for
        // example addAttrs {"Name"} becomes {"id", "name"}.
        String[] lAddAttrs = ArrayTools.map(s -> s.toLowerCase(Locale.ENGLISH), ArrayTools.join(ArrayTools.toArray("id"), addAttrs)); //$NON-NLS-1$

        for (String origName : wrapped.getAttributeNames()) {
            String lName = null;

            // Mapped and extra attributes keep their own name; extension-specific ones take the
            // plain name from the map, so the extension's enabled attribute shows up as "enabled".
            if (mapped.contains(origName) || ArrayTools.contains(lAddAttrs, origName.toLowerCase(Locale.ENGLISH))) {
                lName = origName;
            } else if (specific.containsKey(origName)) {
                lName = specific.get(origName);
            }

            if (lName != null) {
                lName = lName.toLowerCase(Locale.ENGLISH);
                this.origNames.put(lName, origName);
                // Again super.set, so the initial population counts as neither a change nor a new
                // attribute.
                super.set(lName, wrapped.get(origName));
            }
        }

        String uidMsg = "The wrapped entity needs to provide the OM extension specific UID attribute: %1$s"; //$NON-NLS-1$
        ArgChecks.check(!this.origNames.containsKey("syncUid".toLowerCase(Locale.ENGLISH)), "wrapped.getAttributeNames()", String.format(uidMsg, OmeAttributes.getUidAttr(ome))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Idea: All attributes which are directly defined by the OM extension of the cluster/master belong to the purpose of the OM extension and are hence mapped. All other
     * attributes of the master get assigned to the dummy entity.
     *
     * @param ome       OM extension for which to create the entity
     * @param amd       meta data of master OM
     * @param entity    entity to transform and within the <b>scope</b> of the OM extension
     *
     * @return entity defined in the scope of the OM extension's entity with values of the given entity
     */
    public static Entity createNewEntity(String ome, AttributeMetaData amd, Entity entity) {
        // Preconditions: ome must not be blank and amd not null.
        ArgChecks.notBlank(ome, "ome"); //$NON-NLS-1$
        ArgChecks.notNull(amd, "amd"); //$NON-NLS-1$
        String msg = "The new entity needs to provide the UID attribute ('%1$s') for the OM extension '%2$s'."; //$NON-NLS-1$
        msg = String.format(msg, "syncUid", ome); //$NON-NLS-1$
        ArgChecks.check(!entity.containsAttribute("syncUid"), "entity.containsAttribute(syncUid)", msg); //$NON-NLS-1$ //$NON-NLS-2$

        Pair<Collection<String>, Map<String, String>> pair = OmeAttributeMetaData.getMappedSpecificFromPlain(ome, amd);
        Collection<String> mapped = pair.getFirst();
        Map<String, String> specific = pair.getSecond();

        Collection<String> lOmeSource = Collections.singleton(ome);

        Entity ret = new Entity(entity.getType());

        // Defaults a missing enabled status to 1 on the passed entity itself, so the loop below
        // copies it as well.
        if (!entity.containsAttribute("enabled")) { //$NON-NLS-1$
            entity.setInteger("enabled", 1L); //$NON-NLS-1$
        }

        for (String attrName : entity.getAttributeNames()) {
            String lAttrName = attrName.toLowerCase(Locale.ENGLISH);

            if (mapped.contains(lAttrName)) {
                // The result entity is freshly created and has no source attribute yet, so
                // propagateValue always writes here and records ome as the value's source.
                propagateValue(ome, attrName, s -> lOmeSource, entity.get(attrName), false, ret);
            } else if (specific.containsKey(lAttrName)) {
                // Specific keys are lower-case plain names; the value is stored under the
                // extension-specific name, and for "enabled" also under the plain name.
                ret.set(specific.get(lAttrName), entity.get(lAttrName));
                if ("enabled".equals(lAttrName)) { //$NON-NLS-1$
                    ret.set(lAttrName, entity.get(lAttrName));
                }
            }
        }

        return ret;
    }

    /**
     * Returns whether the enabled status was changed. Missing structural attributes on the target
     * raise IllegalArgumentException; a target value that differs from the wrapped snapshot raises
     * OrgModelException. With a non-null enabled status all mapped and specific edits are applied
     * and the method returns early; otherwise only the UID attribute and source clean-up are
     * handled.
     */
    public boolean propagateChanges(AttributeMetaData amd, Entity target) throws OrgModelException {
        // Gathers the source attributes of the extension's mapped attributes; only the final
        // clean-up for a changed enabled status uses them.
        Collection<String> srcOmeAttrs = new HashSet<>(amd.getCount());

        ArgChecks.notNull(amd, "amd"); //$NON-NLS-1$

        if (!target.containsAttribute("id")) { //$NON-NLS-1$
            String msg = "For propagating value changes of OM extension '%1$s' to entity type %2$s, the target entity needs to have the attribute '%3$s'."; //$NON-NLS-1$
            msg = String.format(msg, this.ome, target.getType(), "id"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }

        /*
         * 1st Test: All OM extension specific attributes (and their source OM extension attributes) need to exist in the target.
         */
        Collection<String> omeAttrs = amd.getOmExtsMappingAttrs().get(this.ome);
        if (omeAttrs != null) {
            for (String omeAttr : omeAttrs) {
                if (!target.containsAttribute(omeAttr)) {
                    String msg = "For propagating value changes of OM extension '%1$s' to entity (ID: %2$d of type %3$s), the target entity needs to provide "
                            + "all OM extension specific attributes. At least '%4$s' is missing."; //$NON-NLS-1$
                    msg = String.format(msg, this.ome, target.getInteger("id"), target.getType(), omeAttr); //$NON-NLS-1$
                    throw new IllegalArgumentException(msg);
                } else {
                    // A non-null result names the attribute that records which extension supplied
                    // the current value.
                    String attrName = OmeAttributes.getSourceOmeAttr(omeAttr);
                    if (attrName != null) {
                        if (!target.containsAttribute(attrName)) {
                            String msg = "For propagating value changes of OM extension '%1$s' to entity (ID: %2$d of type %3$s) "
                                    + "the target entity needs to provide the source OM extension of the current value ('%4$s')."; //$NON-NLS-1$
                            msg = String.format(msg, this.ome, target.getInteger("id"), target.getType(), attrName); //$NON-NLS-1$
                            throw new IllegalArgumentException(msg);
                        }
                        srcOmeAttrs.add(attrName);
                    }
                }
            }
        }

        /*
         * 2nd Test: The target needs to provide the OM extension specific enabled status.
         */
        Pair<Collection<String>, Map<String, String>> pair = OmeAttributeMetaData.getMappedSpecificFromPlain(ome, amd);
        Collection<String> mapped = pair.getFirst();
        Map<String, String> specific = pair.getSecond();
        Map<String, Collection<String>> lOmeSourcesMap = amd.getAttrsMappedToOmExts();
        // Lower-case attribute name to an ordered extension list; propagateValue treats the
        // earlier entry as winning.
        Function<String, Collection<String>> lOmeSources = lOmeSourcesMap::get;

        // Works on a copy so entries can be consumed below without altering the view's own record.
        Map<String, Object> changedValues = new HashMap<>(this.changed);
        boolean enabledChanged = false;
        String attrName = OmeAttributes.getEnabledAttr(this.ome);
        if (!target.containsAttribute(attrName)) {
            String msg = "For propagating value changes of OM extension '%1$s' to entity (ID: %2$d of type %3$s) the target entity needs to provide the OM extension-specific enabled status."; //$NON-NLS-1$
            msg = String.format(msg, this.ome, target.getInteger("id"), target.getType(), attrName); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }

        // The cast requires the extension-specific enabled attribute to hold a Long or null.
        Long enabled = (Long) target.get(attrName);
        if (changedValues.containsKey("enabled")) { //$NON-NLS-1$
            // Protecting entity check
            if (!target.containsAttribute("enabled") || !this.wrapped.containsAttribute("enabled") //$NON-NLS-1$ //$NON-NLS-2$
                    || !Objects.equals(target.get("enabled"), this.wrapped.get("enabled"))) { //$NON-NLS-1$ //$NON-NLS-2$
                String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                        + " Cannot propagate value change from org model extension '%4$s'."; //$NON-NLS-1$
                msg = String.format(msg, "enabled", target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$ //$NON-NLS-2$
                throw new OrgModelException(msg);
            }

            // Consumed here so the loop over changed values does not see it; the target is written
            // only when the value differs, e.g. target 1 and view 0 sets 0 and flags the change,
            // while view 1 writes nothing.
            Object value = changedValues.remove("enabled"); //$NON-NLS-1$
            if (!Objects.equals(enabled, value)) {
                enabledChanged = true;
                enabled = (Long) value;

                if (enabled != null) {
                    target.setInteger(attrName, enabled);
                } else {
                    target.setNull(attrName);
                }
            }
        }

        // A non-null enabled status, whether kept or newly set, lets every other recorded edit
        // through.
        if (enabled != null) {
            for (String n : this.newAttrs) {
                if (mapped.contains(n) || (specific.containsKey(n) && !"enabled".equals(n))) { //$NON-NLS-1$
                    // Protecting entity check
                    if (target.containsAttribute(n) || this.wrapped.containsAttribute(n)) {
                        String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                                + " Cannot propagate value of new attribute from org model extension '%4$s'."; //$NON-NLS-1$
                        msg = String.format(msg, n, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                        throw new OrgModelException(msg);
                    }

                    // Taken out of the copy so the following loop over changed values does not
                    // handle it a second time.
                    Object value = changedValues.remove(n);
                    if (mapped.contains(n)) {
                        propagateValue(this.ome, n, lOmeSources, value, false, target);
                    } else {
                        target.set(specific.get(n), value);
                    }
                }
            }

            for (Map.Entry<String, Object> c : changedValues.entrySet()) {
                String lAttrName = c.getKey();

                if (mapped.contains(lAttrName) || (specific.containsKey(lAttrName) && !"enabled".equals(lAttrName))) { //$NON-NLS-1$
                    // Translates the view name back to the wrapped name; for specific attributes
                    // this is the extension-specific name checked on the target.
                    attrName = this.origNames.get(lAttrName);

                    /*
                     * Protecting entity check
                     */
                    if (!target.containsAttribute(attrName) || !this.wrapped.containsAttribute(attrName)
                            || !Objects.equals(target.get(attrName), this.wrapped.get(attrName))) {
                        String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                                + " Cannot propagate value change from org model extension '%4$s'."; //$NON-NLS-1$
                        msg = String.format(msg, attrName, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                        throw new OrgModelException(msg);
                    }

                    Object value = c.getValue();
                    if (mapped.contains(lAttrName)) {
                        // The return value is ignored; a value from a higher-priority extension
                        // simply stays in place.
                        propagateValue(this.ome, attrName, lOmeSources, value, false, target);
                    } else {
                        target.set(specific.get(lAttrName), value);
                    }
                }
            }

            // Stays null; with remove set, propagateValue nulls the attribute regardless of this
            // value.
            Object value = null;

            for (String r : this.removed) {
                if (mapped.contains(r) || (specific.containsKey(r) && !"enabled".equals(r))) { //$NON-NLS-1$
                    attrName = this.origNames.get(r);

                    /*
                     * Protecting entity check
                     */
                    if (!target.containsAttribute(attrName) || !this.wrapped.containsAttribute(attrName)
                            || !Objects.equals(target.get(attrName), this.wrapped.get(attrName))) {
                        String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                                + " Cannot propagate attribute removal from org model extension '%4$s'."; //$NON-NLS-1$
                        msg = String.format(msg, attrName, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                        throw new OrgModelException(msg);
                    }

                    if (mapped.contains(r)) {
                        // Removal of a mapped attribute sets it to null and records this extension
                        // as its source instead of deleting it.
                        propagateValue(this.ome, attrName, lOmeSources, value, true, target);
                    } else {
                        target.setNull(specific.get(r));
                    }
                }
            }

            // Returns before UID handling and source clean-up, which only run for a null enabled
            // status.
            return enabledChanged;
        }

        String lAttrName = "syncUid".toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
        // The view stores the UID under its lower-case key; the wrapped name comes from origNames.
        if (this.newAttrs.contains(lAttrName) || changedValues.containsKey(lAttrName) || this.removed.contains(lAttrName)) {
            attrName = this.origNames.get(lAttrName);

            // Only the first matching case runs: new, then changed, then removed.
            if (this.newAttrs.contains(lAttrName)) {
                if (target.containsAttribute(attrName) || this.wrapped.containsAttribute(attrName)) {
                    String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                            + " Cannot propagate value of new attribute from org model extension '%4$s'."; //$NON-NLS-1$
                    msg = String.format(msg, lAttrName, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                    throw new OrgModelException(msg);
                }
                // Casts the recorded value, so a non-String UID value causes a ClassCastException.
                target.setString(attrName, (String) changedValues.get(lAttrName));
            } else if (changedValues.containsKey(lAttrName)) {
                if (!target.containsAttribute(attrName) || !this.wrapped.containsAttribute(attrName)
                        || !Objects.equals(target.get(attrName), this.wrapped.get(attrName))) {
                    String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                            + " Cannot propagate value change from org model extension '%4$s'."; //$NON-NLS-1$
                    msg = String.format(msg, attrName, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                    throw new OrgModelException(msg);
                }
                target.setString(attrName, (String) changedValues.get(lAttrName));
            } else if (this.removed.contains(lAttrName)) {
                if (!target.containsAttribute(attrName) || !this.wrapped.containsAttribute(attrName)
                        || !Objects.equals(target.get(attrName), this.wrapped.get(attrName))) {
                    String msg = "The value of attribute '%1$s' of entity (ID: %2$d of type %3$s) changed concurrently."
                            + " Cannot propagate value change from org model extension '%4$s'."; //$NON-NLS-1$
                    msg = String.format(msg, attrName, target.getInteger("id"), target.getType(), this.ome); //$NON-NLS-1$
                    throw new OrgModelException(msg);
                }
                // Unlike other removals, the UID attribute is taken off the target entirely rather
                // than set to null.
                target.removeAttribute(attrName);
            }
        }

        /*
         * Remove source OM extension (of current values) if entity got disabled.
         */
        if (enabledChanged) {
            // Reached only when enabled was changed to null; source attributes naming this
            // extension are cleared, those naming another extension stay.
            for (String srcAttrName : srcOmeAttrs) {
                if (this.ome.equals(target.getString(srcAttrName))) {
                    target.setNull(srcAttrName);
                }
            }

            return enabledChanged;
        }

        return enabledChanged;
    }

    /**
     * Decides whether ome may write attrName on the target and returns true when it did. It writes
     * when no source is recorded or the source is ome; otherwise it walks the priority list and
     * writes only if ome comes before the current source. Example: list [A, B], source A, ome B
     * stops at A and skips; source B, ome A writes.
     */
    private static boolean propagateValue(String ome, String attrName, Function<String, Collection<String>> lOmeSources, Object value, boolean remove, Entity target) {
        String srcAttrName = OmeAttributes.getSourceOmeAttr(attrName);
        String srcOme = (srcAttrName != null && target.containsAttribute(srcAttrName)) ? target.getString(srcAttrName) : null;

        /*
         * Determine whether propagate
         */
        boolean propagate = !StringTools.hasValue(srcOme) || ome.equals(srcOme);
        propagateSearch: {
            if (!propagate) {
                // Looked up by lower-case name; a missing or empty list leaves propagate false.
                Collection<String> omePrio = lOmeSources.apply(attrName.toLowerCase(Locale.ENGLISH));
                if (omePrio != null && !omePrio.isEmpty()) {
                    for (String current : omePrio) {
                        if (ome.equals(current)) {
                            // Found first OM extension who can have the current value
                            propagate = true;
                            // Leaves the labelled block so the assignment to false below is
                            // skipped.
                            break propagateSearch;
                        } else if (srcOme.equals(current)) {
                            // Found first OM extension of source OM which can have the current value
                            break;
                        }
                    }

                    // Reached when the source appears first or neither extension is listed.
                    propagate = false;
                }
            }
        }

        /*
         * Propagate if necessary
         */
        if (propagate) {
            if (remove) {
                target.setNull(attrName);
            } else {
                target.set(attrName, value);
            }
            // After a write or nulling, the source attribute records ome as the supplier.
            target.set(srcAttrName, ome);
        }

        return propagate;
    }

    @Override
    public String[] getAttributeNames() {
        // Base names lower-cased, plus new names, minus removed ones.
        Collection<String> ret = new HashSet<>(2 * super.getAttributeCount());
        for (String name : super.getAttributeNames()) {
            ret.add(name.toLowerCase(Locale.ENGLISH));
        }

        ret.addAll(this.newAttrs);
        ret.removeAll(this.removed);

        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public boolean containsAttribute(String attrName) {
        String lAttrName = attrName.toLowerCase(Locale.ENGLISH);

        // A removal hides the attribute even if an overlay or the base still holds it.
        if (this.removed.contains(lAttrName)) {
            return false;
        }

        return this.newAttrs.contains(lAttrName) || this.changed.containsKey(lAttrName) || super.containsAttribute(attrName);
    }

    @Override
    public void removeAttribute(String attrName) {
        String lAttrName = attrName.toLowerCase(Locale.ENGLISH);

        // "id" cannot be removed and the call is silently ignored; other names leave the overlays
        // and are marked removed for propagateChanges.
        if (!"id".equals(lAttrName)) { //$NON-NLS-1$
            this.newAttrs.remove(lAttrName);
            this.changed.remove(lAttrName);
            super.removeAttribute(lAttrName);

            this.removed.add(lAttrName);
        }
    }

    @Override
    public Object get(String attrName) {
        Object ret = null;
        String lAttrName = attrName.toLowerCase(Locale.ENGLISH);

        // A removed name reads as null; otherwise a recorded change wins over the base value.
        if (!this.removed.contains(lAttrName)) {
            if (this.changed.containsKey(lAttrName)) {
                ret = this.changed.get(lAttrName);
            } else {
                ret = super.get(attrName);
            }
        }

        return ret;
    }

    @Override
    public boolean set(String attrName, Object value) {
        boolean ret;
        String lAttrName = attrName.toLowerCase(Locale.ENGLISH);

        // "id" is read-only in the view: set returns false and records nothing.
        if ("id".equals(lAttrName)) { //$NON-NLS-1$
            ret = false;
        } else {
            // Setting an attribute undoes an earlier removal of it.
            this.removed.remove(lAttrName);
            this.changed.put(lAttrName, value);
            ret = super.set(attrName, value);
            // True only when super.set reports true and the name was not an original view
            // attribute; e.g. set("Foo", x) with no "foo" in origNames marks "foo" as new.
            ret &= !this.origNames.containsKey(lAttrName);

            if (ret) {
                this.newAttrs.add(lAttrName);
            }
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        // Any Entity counts, and an OmeEntity is compared through its wrapped snapshot; both sides
        // must carry an id.
        ret = obj instanceof Entity;
        if (ret) {
            Entity other;
            if (obj instanceof OmeEntity) {
                other = ((OmeEntity) obj).wrapped;
            } else {
                other = (Entity) obj;
            }

            ret = this.wrapped.containsAttribute("id") && other.containsAttribute("id") && this.wrapped.getInteger("id") == other.getInteger("id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        return ret;
    }

    @Override
    public int hashCode() {
        int ret;
        // Hashes the snapshot's id to agree with equals; without an id it falls back to the base
        // hash.
        if (this.wrapped.containsAttribute("id")) { //$NON-NLS-1$
            ret = this.wrapped.get("id").hashCode(); //$NON-NLS-1$
        } else {
            ret = super.hashCode();
        }
        return ret;
    }

    @Override
    public OmeEntity clone() {
        // Delegates to the copy constructor so the clone carries its own copies of all recorded
        // edits.
        return new OmeEntity(this);
    }
}
