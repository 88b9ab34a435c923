/*
 * Builds and caches the table actions declared under the TableItemAction extension point, grouped
 * into action sets named by the declaring extension's simple identifier. A set is loaded lazily
 * the first time a getter asks for it. Its actions are created or reused, given the widget and
 * both providers, sorted by their position attribute and split into all, visible and default
 * lists. As a listener of the table widget provider it pushes the current worklist into every
 * created action when items change, and setWorklistWidget forwards a new widget to them.
 */
package de.bellero.adept2.ui.worklistview.provider.actionProvider;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.table.ActionProvider;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener;
import de.bellero.adept2.ui.worklistview.widgets.WorklistTableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * A {@link ActionProvider} for a worklist table.
 */
public class WorklistItemActionProvider implements ActionProvider, TableWidgetProviderListener {

    /**
     * May be null when built through the one-argument constructor; actions then receive null until
     * setWorklistWidget is called.
     */
    protected WorklistTableWidget worklistWidget;

    /** Holds all created actions. */
    protected Map<String, Object>   createdActions;

    /**
     * The currently available actions. When the table item viewer changes, these change
     */
    protected Map<String, List<AbstractTableItemAction>> allActions;
    /**
     * The default actions of each action set.
     */
    protected Map<String, List<AbstractTableItemAction>> defaultActions;
    /**
     * The visible actions of each action set.
     */
    protected Map<String, List<AbstractTableItemAction>> visibleActions;

    WorklistTableWidgetProvider           tableProvider;

    /**
     * Creates a new {@link WorklistItemActionProvider}
     * 
     * @param provider The table widget provider
     */
    public WorklistItemActionProvider(WorklistTableWidgetProvider provider) {
        this(provider, null);
    }

    /**
     * Creates a new {@link WorklistItemActionProvider}
     * 
     * @param provider The table widget provider
     * @param worklistWidget The widget for context information
     */
    public WorklistItemActionProvider( WorklistTableWidgetProvider provider, WorklistTableWidget worklistWidget) {
        this.worklistWidget = worklistWidget;
        tableProvider = provider;
        // Registering here lets the provider call itemsChanged, which keeps each action's worklist
        // current.
        provider.addListener(this);
        this.createdActions = new HashMap<>();
        this.allActions = new HashMap<>();
        this.defaultActions = new HashMap<>();
        this.visibleActions = new HashMap<>();
    }

    public TableWidgetProvider getTableWidgetProvider() {
        return tableProvider;
    }

    /**
     * Add a new set of actions. Whose origin is the given action set.
     * 
     * @param actionSet The id of the action set, the actions are defined in
     */
    protected void addActionSet(String actionSet) {
        IConfigurationElement[] worklistActionConfigurationElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                "de.bellero.adept2.ui.worklistview.TableItemAction");
        // The TreeMap keeps actions ascending by position; two elements with the same position
        // keep only the later one.
        Map<Integer, AbstractWorklistTableItemAction> sortedActions = new TreeMap<>();
        for (IConfigurationElement elem : worklistActionConfigurationElements) {

            if (elem.getDeclaringExtension().getSimpleIdentifier().equals(actionSet)) {
                Object ob = null;
                try {
                    String className = elem.getAttribute("class");
                    // Objects are cached by class name across all sets, so a class declared in
                    // several sets yields one shared object. Its visible and default flags are
                    // those of the last element processed.
                    if (!createdActions.containsKey(className)) {
                        ob = elem.createExecutableExtension("class");
                        createdActions.put(className, ob);

                    }
                    else
                        ob = createdActions.get(className);
                    if (ob instanceof AbstractWorklistTableItemAction) {
                        AbstractWorklistTableItemAction action = (AbstractWorklistTableItemAction) ob;

                        String visible = elem.getAttribute("isVisible");
                        String def = elem.getAttribute("isDefault");
                        String posStr = elem.getAttribute("position");
                        if (posStr == null) {
                            String msg = String.format("There is no position set for the worklist table action '%s'!", ob.getClass().getSimpleName());
                            // A missing position aborts loading of the whole set; a non-numeric
                            // one fails later in Integer.parseInt with a NumberFormatException.
                            throw new RuntimeException(msg);
                        }
                        action.setWorklistWidget(worklistWidget);
                        action.setProvider(tableProvider);
                        action.setActionProvider(this);
                        // Called with an empty list, i.e. as for no selected items.
                        action.updateState(new ArrayList<>(0));
                        // A missing isVisible counts as visible, while isDefault must be exactly
                        // "true" to make an action a default.
                        if (visible == null || visible.equals("true"))
                            action.setVisible(true);
                        else
                            action.setVisible(false);
                        if (def == null || !def.equals("true"))
                            action.setDefault(false);
                        else
                            action.setDefault(true);


                        sortedActions.put(Integer.parseInt(posStr), action);
                    }
                }
                catch (CoreException e) {
                    // On a CoreException the element is skipped and loading continues with the
                    // rest of the set.
                    e.printStackTrace();
                }


            }
        }
        for (AbstractWorklistTableItemAction action : sortedActions.values()) {

            // The three lists are created only when the set has at least one action. A set with
            // none stays absent from allActions, so every getter retries addActionSet and returns
            // null.
            if (!allActions.containsKey(actionSet)) {
                allActions.put(actionSet, new ArrayList<AbstractTableItemAction>());
                defaultActions.put(actionSet, new ArrayList<AbstractTableItemAction>());
                visibleActions.put(actionSet, new ArrayList<AbstractTableItemAction>());
            }
            allActions.get(actionSet).add(action);
            if (action.isVisible())
                visibleActions.get(actionSet).add(action);
            if (action.isDefault())
                defaultActions.get(actionSet).add(action);
        }
        // Gives the newly loaded actions the provider's current worklist at once.
        itemsChanged(false);
    }

    @Override
    public List<AbstractTableItemAction> getVisibleActions(String actionSet) {
        if (!allActions.containsKey(actionSet))
            addActionSet(actionSet);
        return visibleActions.get(actionSet);
    }

    @Override
    public List<AbstractTableItemAction> getDefaultActions(String actionSet) {
        if (!allActions.containsKey(actionSet))
            addActionSet(actionSet);
        return defaultActions.get(actionSet);
    }

    @Override
    public List<AbstractTableItemAction> getActions(String actionSet) {
        if (!allActions.containsKey(actionSet))
            addActionSet(actionSet);
        return allActions.get(actionSet);
    }

    @Override
    public List<AbstractTableItemAction> getActions() {
        // Collects every created object across all loaded sets, each once; the order follows the
        // HashMap, not the position order.
        List<AbstractTableItemAction> actions = new ArrayList<AbstractTableItemAction>();
        for (Object ob : createdActions.values()) {
            if (ob instanceof AbstractTableItemAction)
                actions.add((AbstractTableItemAction) ob);
        }
        return actions;
    }

    @Override
    public void itemsChanged(boolean activeAgentChanged) {
        // The activeAgentChanged flag is not used; every action simply gets the worklist the table
        // provider holds now.
        for (Object ob : createdActions.values()) {
            if (ob instanceof AbstractWorklistTableItemAction)
                ((AbstractWorklistTableItemAction) ob).setWorklist(tableProvider.getWorklist());
        }
    }

    @Override
    public void itemChanged(ClientWorklistItem item) {
        // Do nothing
    }

    /**
     * Actions created after this call receive the new widget through addActionSet.
     */
    public void setWorklistWidget(WorklistTableWidget worklistWidget) {
        this.worklistWidget = worklistWidget;

        for (Object ob : createdActions.values()) {
            if (ob instanceof AbstractWorklistTableItemAction)
                ((AbstractWorklistTableItemAction) ob).setWorklistWidget(worklistWidget);
        }

    }
}
