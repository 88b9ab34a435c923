package de.bellero.adept2.ui.loadedinstancesview.models;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A generic class for TreeObjects which form a model for viewers.
 * 
 * 
 * @param <D>
 *            the type of data which is contained
 * @param <P>
 *            the type of data which is contained in the parent-node
 * @param <C>
 *            the type of data which is contained in the children-nodes
 */
public class TreeObject<D, P, C> implements IAdaptable
{
    /**
     * Data.
     */
    protected D data = null;
    
    /**
     * The parent holds this node's type P as data and lists nodes holding D as children, so parent
     * and child types line up across levels.
     */
    private TreeObject<P, ?, D> parent = null;
    private List<TreeObject<? extends C, D, ?>> children = new ArrayList<TreeObject<? extends C, D, ?>>();
    private List<TreeModelChangeListener> treeModelChangedListenerList = new LinkedList<TreeModelChangeListener>();
    
    /**
     * Constructor
     * 
     * @param data
     *            the data
     */
    public TreeObject(D data)
    {
        this.data = data;
    }
    
    /**
     * Gets the data.
     * 
     * @return the data
     */
    public D getData()
    {
        return data;
    }
    
    /**
     * @param child
     *            the child node to add
     */
    public void addChild(TreeObject<C, D, ?> child)
    {
        children.add(child);
        child.setParent(this);
        
        // Only the listeners this node has now are copied, and only onto the child itself, not
        // onto its existing descendants. A listener the child already has is added again.
        for(TreeModelChangeListener treeModelChangeListener : treeModelChangedListenerList)
            child.addListener(treeModelChangeListener);
        
        notifyListeners();
    }
    
    /**
     * notify listeners about changes
     */
    private void notifyListeners()
    {
        // Listeners get this node as source, so a viewer refreshes from here down.
        TreeModelChangedEvent treeModelChangedEvent = new TreeModelChangedEvent(this);
        
        // iterate over listeners
        for(TreeModelChangeListener treeModelChangeListener : treeModelChangedListenerList)
            // notify listener
            treeModelChangeListener.modelChanged(treeModelChangedEvent);
    }
    
    /**
     * @param child
     *            the child to remove
     */
    public void removeChild(TreeObject<C, D, ?> child)
    {
        // Parent and listeners are reset, and listeners notified, even when the child was not in
        // the list. The child's descendants keep their listeners.
        children.remove(child);
        child.setParent(null);
        child.removeAllListeners();
        
        notifyListeners();
    }
    
    /**
     * @return the children of the node
     */
    @SuppressWarnings("unchecked")
    public TreeObject<C, D, ?>[] getChildren()
    {
        // A copy of the list, so recursive walks over the returned array are not disturbed if
        // children change meanwhile. A raw array is created because generic arrays cannot be.
        Object[] objects = children.toArray();
        TreeObject<C, D, ?>[] treeObjects = new TreeObject[objects.length];
        
        for(int i = 0; i < children.size(); i++)
            treeObjects[i] = (TreeObject<C, D, ?>)objects[i];
        
        return treeObjects;
    }
    
    /**
     * @return boolean if the node has children
     */
    public boolean hasChildren()
    {
        if(children.size() > 0)
            return true;
        return false;
    }
    
    /**
     * Adds the listener to the node.
     * 
     * @param treeModelChangeListener the listener
     */
    public void addListener(TreeModelChangeListener treeModelChangeListener)
    {
        // Duplicates are not checked: a listener added twice is called twice, and removeListener
        // drops one occurrence.
        treeModelChangedListenerList.add(treeModelChangeListener);
    }
    
    /**
     * Removes the listener from the node.
     * 
     * @param treeModelChangeListener the listener
     */
    public void removeListener(TreeModelChangeListener treeModelChangeListener)
    {
        treeModelChangedListenerList.remove(treeModelChangeListener);
    }
    
    /**
     * Adds the listener to the node and to subtree.
     * 
     * @param treeModelChangeListener the listener
     */
    public void addListenerIncludingSubtree(TreeModelChangeListener treeModelChangeListener)
    {
        addListener(treeModelChangeListener);
        
        for(TreeObject<?, ?, ?> child : getChildren())
            child.addListenerIncludingSubtree(treeModelChangeListener);
    }
    
    /**
     * Removes the listener from the node and from subtree.
     * 
     * @param treeModelChangeListener the listener
     */
    public void removeListenerIncludingSubtree(TreeModelChangeListener treeModelChangeListener)
    {
        removeListener(treeModelChangeListener);
        
        for(TreeObject<?, ?, ?> child : getChildren())
            child.removeListenerIncludingSubtree(treeModelChangeListener);
    }
    
    /**
     * Remove all listeners from the node.
     */
    public void removeAllListeners()
    {
        treeModelChangedListenerList.clear();
    }
    
    /**
     * Sets the parent of the node.
     * 
     * @param parent
     */
    public void setParent(TreeObject<P, ?, D> parent)
    {
        this.parent = parent;
    }
    
    /**
     * Returns the parent of the node.
     * 
     * @return the parent
     * @see TreeObject
     */
    public TreeObject<P, ?, D> getParent()
    {
        return parent;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Used as the tree label, so data must not be null here.
        return data.toString();
    }
    
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class key)
    {
        return null;
    }
}
