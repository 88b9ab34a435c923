package de.bellero.adept2.ui.loadedinstancesview.models;

/**
 * The tree model change listener interface. Implementations of this interface will be notified when a change in the underlying data model has occurred.
 * 
 */
public interface TreeModelChangeListener
{
    /**
     * Method will be invoked when the listener is notified about a change.
     * 
     * @param e
     *            TreeModelEvent describing the event.
     * @see de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangedEvent
     */
    public void modelChanged(TreeModelChangedEvent e);
}
