/*
 * Immutable pair of an instance UUID and its name, held as a tree node's data. Equality is
 * identity, because equals and hashCode are not overridden.
 */
package de.bellero.adept2.ui.loadedinstancesview.models;

import java.util.UUID;

/**
 * Data of a instance node in the loaded instances tree: the instance ID and its name.
 */
public class InstanceData
{
    /**
     * The constructor checks neither argument, so the ID and the name may be null; toString then
     * returns null.
     */
    private final UUID id;

    private final String name;

    /**
     * Constructor
     * 
     * @param id
     *            the instance ID
     * @param name
     *            the instance name
     */
    public InstanceData(UUID id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the instance ID
     */
    public UUID getId()
    {
        return id;
    }

    /**
     * @return the instance name
     */
    public String getName()
    {
        return name;
    }

    /**
     * The name is the label of the tree node.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
