package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Models a resource instance.
 * Please find further information in the documentation of {@link ResourceInstance}.
 *
 * @see ResourceInstance
 */
public class DefaultResourceInstance implements ResourceInstance {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;


    /**
     * The resource instance's path.
     *
     * @invar path != null
     */
    protected final List<String> path;


    /**
     * The resource instance's name.
     *
     * @invar name is not blank
     */
    protected final String name;


    /**
     * The resource instance's description.
     */
    protected final String desc;


    /**
     * The resource instance's {@link Attribute}s.
     *
     * @invar attrs != null
     */
    protected final Map<String, Attribute> attrs;


    /**
     * The resource instance's sub {@link Resource}s.
     *
     * @invar subResources != null
     */
    protected final Map<String, Resource> subResources;


    /**
     * Constructs a new instance. The generic constructor of ResourceInstance.
     *
     * @param path The resource instance's path. Must not be null.
     * @param name The resource instance's name. Must not be blank.
     * @param desc The resource instance's description.
     * @param attrs The resource instance's {@link Attribute}s. Must not be empty.
     * @param subResources The mapping of resource name -&gt; sub-resources. May be null; becomes an empty map in
     *     that case.
     */
    public DefaultResourceInstance(Collection<String> path, String name, String desc,
            Map<String, Attribute> attrs, Map<String, Resource> subResources) {
        super();
        // This copy detaches the instance from later changes to the caller's collection. A null
        // path throws a NullPointerException here.
        this.path = new ArrayList<String>(path);
        this.name = ArgChecks.notBlank(name, "name");
        this.desc = desc;
        // attrs must contain at least one entry. The HashMap copy detaches it from the caller's
        // map.
        this.attrs = new HashMap<String, Attribute>(ArgChecks.notEmpty(attrs, "attrs"));

        // Assume no sub-resources, if nothing is specified.
        if (subResources == null) {
            // The immutable empty map is enough here, because getSubresources only ever exposes an
            // unmodifiable view.
            this.subResources = Collections.emptyMap();
        } else {
            this.subResources = new HashMap<String, Resource>(subResources);
        }
    }


    @Override
    public List<String> getPath() {
        // Unmodifiable views keep the collections fixed from outside, although the contained
        // Resource and Attribute objects are shared.
        return Collections.unmodifiableList(path);
    }


    @Override
    public String getName() {
        // Must have been tested during object creation.
        return name;
    }


    @Override
    public String getDescription() {
        return desc;
    }


    @Override
    public Map<String, Resource> getSubresources() {
        return Collections.unmodifiableMap(subResources);
    }

    @Override
    public Map<String, Attribute> getAllAttributes() {
        return Collections.unmodifiableMap(attrs);
    }
}
