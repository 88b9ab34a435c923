package de.bellero.adept2.ui.loadedinstancesview.models;

/**
 * The tree model event.
 *<br>
 * 
 */
public class TreeModelChangedEvent
{
    private TreeObject<?, ?, ?> source = null;
    
    /**
     * Constructor
     * @param source the TreeObject which produced the change and can be used to refresh the tree model
     */
    public TreeModelChangedEvent(TreeObject<?, ?, ?> source)
    {
        this.source = source;
    }
    
    /**
     * Get the source of the event.
     *
     * @return the TreeObject produced the event
     */
    public Object getSource()
    {
        // Returned as Object although it is the TreeObject given to the constructor, so callers
        // needing the node must cast it.
        return source;
    }
}
