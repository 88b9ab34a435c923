package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.ui.processvisualisation.model.ModelGlue;
import de.bellero.adept2.ui.processvisualisation.preferences.EditorPreferencesPage;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphFigureProvider;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphFigureProviderTools;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * This class contains the UI related settings used for the process visualisation.
 * 
 */
public class UISettings
{
    /**
     * The unique ID of this class. It can be used to identify corresponding preferences.
     */
    public static final String ID = Activator.getDefault().getPluginID() + ".UISettings";

    /**
     * Property Id to describe the horizontal spacing between nodes.
     */
    public static final String HORIZONTAL_SPACING = "HorizontalSpacing";

    /**
     * Property Id to describe the vertical spacing between nodes.
     */
    public static final String VERTICAL_SPACING = "VerticalSpacing";

    /**
     * Property to describe the current selected graph figure provider class.
     */
    public static final String GRAPH_FIGURE_PROVIDER_ID = "GraphFigureProviderID";

    /**
     * Property to describe the current graph orientation, either horizontal or vertical.
     */
    public static final String GRAPH_ORIENTATION = "GraphOrientation";

    /**
     * Horizontal left to right graph orientation.
     */
    public static final String GRAPH_ORIENTATION_H = "h";

    /**
     * Vertical top to bottom graph orientation.
     */
    public static final String GRAPH_ORIENTATION_V = "v";

    /* The property listeners.  */
    PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    boolean dataEdgesVisible = true, systemDataEdgesVisible = true, decisionDataEdgesVisible = true;
    boolean dataElementsVisible = true, systemDataElementsVisible = true, decisionDataElementsVisible = true;
    /**
     * In the preference store path every field here is overwritten except dataFlowLaneVisible, so
     * that field keeps this initial true. In the options path all of them are overwritten.
     */
    boolean dataFlowLaneVisible = true, dependencyVisibilityMode = false, hiddenNodesVisible = false, syncEdgeVisible = true;
    int horizontalSpacing = 60;
    int verticalSpacing = 20;
    String graphOrientation = GRAPH_ORIENTATION_H;
    GraphFigureProvider selectedGraphFigureProvider;
    boolean scrollToChanges = true;

    /**
     * Assigned exactly once in each constructor, so it stays fixed for the lifetime of these
     * settings.
     */
    final Locale locale;

    protected final Logger logger;

    /**
     * Constructor
     * 
     * @param viewer
     *        the viewer
     */
    public UISettings(GraphicalViewer viewer)
    {
        this.logger = LoggerTools.getLogger(this);

        // set RenderHints according to RichAgent locale
        RichAgent userAgent = Activator.getDefault().getFullService().getActiveAgent();

        // Without an active agent the system default locale is used, the same locale the render
        // options constructor always uses.
        if (userAgent != null)
        {
            // use activeAgent's locale
            locale = userAgent.getLocale();
        }
        else
        {
            // use system locale
            locale = Locale.getDefault();
        }

        // This runs last because the final locale and logger must be assigned first, and the
        // loaded values replace the field initialisers.
        updateFromPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    /**
     * Constructor
     * 
     * @param radh
     *        the renderOptions
     */
    public UISettings(RenderOptions radh)
    {
        // Settings built from render options always use the system default locale, whatever the
        // active agent's locale is.
        this.locale = Locale.getDefault();
        this.logger = LoggerTools.getLogger(this);

        updateFromOptions(radh);
    }

    /**
     * Returns the currently selected figure provider.
     * 
     * @return the selected {@link GraphFigureProvider}
     */
    public GraphFigureProvider getGraphElements()
    {
        // Both constructors leave this non-null through the ModelGlue fallback.
        return selectedGraphFigureProvider;
    }

    /**
     * Each key read here is the same string the matching setter fires as its event name and the
     * generic get/set methods accept. Renaming one of them means changing it in all three places,
     * including the spelling "EdiorSyncEdgeVisiblePreference".
     */
    private void updateFromPreferenceStore(IPreferenceStore pr)
    {
        // IPreferenceStore returns false, 0 or "" for a key that has neither a value nor a
        // default, so a store without defaults hides all data elements and sets both spacings to
        // 0.
        this.dataEdgesVisible = pr.getBoolean("EditorDataEdgesVisiblePreference");
        this.dataElementsVisible = pr.getBoolean("EditorDataElementsVisiblePreference");

        this.systemDataEdgesVisible = pr.getBoolean("EditorSystemDataEdgesVisiblePreference");
        this.systemDataElementsVisible = pr
                .getBoolean("EditorSystemDataElementsVisiblePreference");

        this.syncEdgeVisible = pr.getBoolean("EdiorSyncEdgeVisiblePreference");

        this.decisionDataElementsVisible = pr
                .getBoolean("EditorDecisionDataElementVisiblePreference");
        this.decisionDataEdgesVisible = pr
                .getBoolean("EditorDecisionDataEdgesVisiblePreference");

        this.dependencyVisibilityMode = pr
                .getBoolean("EditorDependencyVisibilityModePreference");

        this.hiddenNodesVisible = pr.getBoolean("EditorHiddenNodesVisiblePreference");

        // With no stored value this is "", which is not one of the two orientation constants.
        graphOrientation = pr.getString("GraphOrientationPreference");

        this.horizontalSpacing = pr.getInt("EditorHorizontalSpacingPreference");
        this.verticalSpacing = pr.getInt("EditorVerticalSpacingPreference");

        this.scrollToChanges = pr.getBoolean("EditorScrollToChanges");

        String id = pr.getString("FigureProvider");
        // An empty or unknown id yields null here, which the check below replaces with ModelGlue.
        selectedGraphFigureProvider = GraphFigureProviderTools.getGraphFigure(id);

        if (selectedGraphFigureProvider == null)
        {
            // fallback if preference is not valid
            selectedGraphFigureProvider = new ModelGlue();
        }
    }

    /**
     * The options path overwrites every visibility flag and never reads the preference store, so a
     * single editor can use its own settings without touching the workspace preferences.
     */
    private void updateFromOptions(RenderOptions radh)
    {
        dataEdgesVisible = radh.dataEdgesVisible();
        dataElementsVisible = radh.dataElementsVisible();

        systemDataEdgesVisible = radh.systemDataEdgesVisible();
        systemDataElementsVisible = radh.systemDataElementsVisible();

        decisionDataEdgesVisible = radh.decisionDataEdgesVisible();
        decisionDataElementsVisible = radh.decisionDataElementsVisible();

        // the data flow lane is needed as soon as any data related element is shown
        dataFlowLaneVisible = radh.dataFlowLaneVisible() ||
                              radh.dataEdgesVisible() || radh.dataElementsVisible() ||
                              radh.systemDataEdgesVisible() || radh.systemDataElementsVisible() ||
                              radh.decisionDataEdgesVisible() || radh.decisionDataElementsVisible();

        syncEdgeVisible = radh.syncEdgesVisible();
        hiddenNodesVisible = radh.hiddenNodesVisible();

        // Dependency visibility mode and scrolling to changes are always off for settings built
        // from render options; nothing in the options can switch them on.
        dependencyVisibilityMode = false;

        scrollToChanges = false;

        // advanced options
        Map<String, String> advOptions = radh.getAdvancedOptions();

        if (advOptions.containsKey(UISettings.GRAPH_ORIENTATION))
        {
            // The value is copied unchecked, so it need not be GRAPH_ORIENTATION_H or
            // GRAPH_ORIENTATION_V.
            graphOrientation = advOptions.get(UISettings.GRAPH_ORIENTATION);
        }

        if (advOptions.containsKey(UISettings.HORIZONTAL_SPACING))
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and that
            // exception escapes the constructor. The value is not range checked, so zero or
            // negative spacing is taken as is.
            horizontalSpacing = Integer.parseInt(advOptions.get(UISettings.HORIZONTAL_SPACING));
        }

        if (advOptions.containsKey(UISettings.VERTICAL_SPACING))
        {
            verticalSpacing = Integer.parseInt(advOptions.get(UISettings.VERTICAL_SPACING));
        }

        if (advOptions.containsKey(UISettings.GRAPH_FIGURE_PROVIDER_ID))
        {
            String id = advOptions.get(UISettings.GRAPH_FIGURE_PROVIDER_ID);
            selectedGraphFigureProvider = GraphFigureProviderTools.getGraphFigure(id);
        }
        else
        {
            // Resetting to null lets the fallback below cover both a missing key and an id that
            // getGraphFigure cannot resolve.
            selectedGraphFigureProvider = null;
        }

        // After this point the provider is non-null. setFigureProviderID and getFigureProviderID
        // rely on that because they call getClass() on it.
        if (selectedGraphFigureProvider == null)
        {
            // fallback if there is no provider set
            selectedGraphFigureProvider = new ModelGlue();
        }
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        // PropertyChangeSupport notifies listeners synchronously on the calling thread. It also
        // drops events whose old and new values are equal and non-null.
        listeners.firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

    /**
     * Adds the given listener to the list of registered listeners. Receives events on the thread that causes the
     * change in the value.
     * 
     * @param listener
     *        {@link PropertyChangeListener}
     */
    public void addUIListener(PropertyChangeListener listener)
    {
        listeners.addPropertyChangeListener(listener);
    }

    /**
     * Removes the given listener from the list of registered listeners.
     * 
     * @param listener
     *        {@link PropertyChangeListener}
     */
    public void removeUIListener(PropertyChangeListener listener)
    {
        listeners.removePropertyChangeListener(listener);
    }

    /**
     * Returns the visibility status of the edges to/from data objects.
     * 
     * @return {@code true} if edges to/from a data object are visible, {@code false} otherwise
     */
    public boolean isDataEdgesVisible()
    {
        return dataEdgesVisible;
    }

    /**
     * Sets the visibility of edges that are connected to or from data objects.
     * 
     * @param dataEdgesVisible
     *        {@code true} if edges connected to or from a data object should be shown, {@code false} otherwise
     */
    public void setDataEdgesVisible(boolean dataEdgesVisible)
    {
        // The event fires only on a real change. Its name is the preference key, so a listener can
        // read the new value back through getBooleanValue with the same name.
        if (this.dataEdgesVisible != dataEdgesVisible)
        {
            // value changed
            boolean oldValue = this.dataEdgesVisible;
            this.dataEdgesVisible = dataEdgesVisible;

            firePropertyChange("EditorDataEdgesVisiblePreference", oldValue,
                               this.dataEdgesVisible);
        }
    }

    /**
     * Returns the visibility status of the edges to/from system data elements.
     * 
     * @return {@code true} if edges to/from system data elements are visible, {@code false} otherwise
     */
    public boolean isSystemDataEdgeVisible()
    {
        return systemDataEdgesVisible;
    }

    /**
     * Sets the visibility of the edges to/from system data elements.
     * 
     * @param systemDataEdgesVisible
     *        {@code true} if edges to/from system data elements should be shown, {@code false} otherwise
     */
    public void setSystemDataEdgesVisible(boolean systemDataEdgesVisible)
    {
        if (this.systemDataEdgesVisible != systemDataEdgesVisible)
        {
            // value changed
            boolean oldValue = this.systemDataEdgesVisible;
            this.systemDataEdgesVisible = systemDataEdgesVisible;

            firePropertyChange("EditorSystemDataEdgesVisiblePreference", oldValue,
                               this.systemDataEdgesVisible);
        }
    }

    /**
     * Returns the visibility status of the data elements.
     * 
     * @return {@code true} if data elements are visible, {@code false} otherwise
     */
    public boolean isDataElementsVisible()
    {
        return dataElementsVisible;
    }

    /**
     * Sets the visibility of the data elements.
     * 
     * @param parameterElementsActive
     *        {@code true} if data elements should be shown, {@code false} otherwise
     */
    public void setDataElementsVisible(boolean parameterElementsActive)
    {
        if (this.dataElementsVisible != parameterElementsActive)
        {
            // value changed
            boolean oldValue = this.dataElementsVisible;
            this.dataElementsVisible = parameterElementsActive;

            firePropertyChange("EditorDataElementsVisiblePreference", oldValue,
                               this.dataElementsVisible);
        }
    }

    /**
     * Returns the visibility status of system data elements.
     * 
     * @return {@code true} if system data elements are visible, {@code false} otherwise
     */
    public boolean isSystemDataElementVisible()
    {
        return systemDataElementsVisible;
    }

    /**
     * Sets the visibility of system data elements.
     * 
     * @param systemDataElementsVisible
     *        {@code true} if system data elements should be shown, {@code false} otherwise
     */
    public void setSystemDataElementsVisible(boolean systemDataElementsVisible)
    {
        if (this.systemDataElementsVisible != systemDataElementsVisible)
        {
            // value changed
            boolean oldValue = this.systemDataElementsVisible;
            this.systemDataElementsVisible = systemDataElementsVisible;

            firePropertyChange("EditorSystemDataElementsVisiblePreference", oldValue,
                               this.systemDataElementsVisible);
        }
    }

    /**
     * Returns the visibility status of decision data elements.
     * 
     * @return {@code true} if decision data elements are visible, {@code false} otherwise
     */
    public boolean isDecisionDataElementVisible()
    {
        return decisionDataElementsVisible;
    }

    /**
     * Sets the visibility of decision data elements.
     * 
     * @param decisionDataElementsVisible
     *        {@code true} if decision data elements should be shown, {@code false} otherwise
     */
    public void setDecisionDataElementsVisible(boolean decisionDataElementsVisible)
    {
        if (this.decisionDataElementsVisible != decisionDataElementsVisible)
        {
            // value changed
            boolean oldValue = this.decisionDataElementsVisible;
            this.decisionDataElementsVisible = decisionDataElementsVisible;

            firePropertyChange("EditorDecisionDataElementVisiblePreference", oldValue,
                               this.decisionDataElementsVisible);
        }
    }

    /**
     * Returns the visibility status of edges to/from decision data elements.
     * 
     * @return {@code true} if edges to/from decision data elements are visible, {@code false} otherwise
     */
    public boolean isDecisionDataEdgeVisible()
    {
        return decisionDataEdgesVisible;
    }

    /**
     * Sets the visibility of edges to/from decision data elements.
     * 
     * @param decisionDataEdgesVisible
     *        {@code true} if edges to/from decision data elements should be shown, {@code false} otherwise
     */
    public void setDecisionDataEdgesVisible(boolean decisionDataEdgesVisible)
    {
        if (this.decisionDataEdgesVisible != decisionDataEdgesVisible)
        {
            // value changed
            boolean oldValue = this.decisionDataEdgesVisible;
            this.decisionDataEdgesVisible = decisionDataEdgesVisible;

            firePropertyChange("EditorDecisionDataEdgesVisiblePreference", oldValue,
                               this.decisionDataEdgesVisible);
        }
    }

    /**
     * @return Returns <code>true</code> if the data flow lane is visible, <code>false</code> otherwise.
     */
    public boolean isDataFlowLaneVisible()
    {
        return dataFlowLaneVisible;
    }

    /**
     * Returns <code>true</code> if sync edges are visible.
     * 
     * @return <code>true</code> if sync edges are visible
     */
    public boolean isSyncEdgeVisible()
    {
        return syncEdgeVisible;
    }

    /**
     * Hide or show sync edges.
     * 
     * @param show
     *        the boolean value if the edges should be visible or hidden
     */
    public void setSyncEdgeVisible(boolean show)
    {
        // Fires only on a real change, under the preference key spelled
        // "EdiorSyncEdgeVisiblePreference".
        if (this.syncEdgeVisible != show)
        {
            boolean old = this.syncEdgeVisible;
            this.syncEdgeVisible = show;
            firePropertyChange("EdiorSyncEdgeVisiblePreference", old, this.syncEdgeVisible);
        }
    }

    /**
     * Returns whether hidden nodes are shown.
     * 
     * @return <code>true</code> if the nodes are to be shown, <code>false</code> if they are to be hidden.
     */
    public boolean isHiddenNodesVisible()
    {
        return hiddenNodesVisible;
    }

    /**
     * Sets whether hidden nodes are shown.
     * 
     * @param show
     *        <code>true</code> if the invisible nodes should be shown, <code>false</code> if they should be hidden.
     * 
     */
    public void setHiddenNodesVisible(boolean show)
    {
        if (this.hiddenNodesVisible != show)
        {
            boolean old = this.hiddenNodesVisible;
            this.hiddenNodesVisible = show;
            firePropertyChange("EditorHiddenNodesVisiblePreference", old, this.hiddenNodesVisible);
        }
    }

    /**
     * Returns the dependency visibility mode value.
     * 
     * @return {@code true} if the dependency visibility mode is on, {@code false} otherwise
     */
    public boolean isDependencyVisibilityModeOn()
    {
        return dependencyVisibilityMode;
    }

    /**
     * Sets the dependency visibility mode.
     * 
     * @param onlyInclusiveParameter
     *        {@code true} to switch the dependency visibility mode on, {@code false} to switch it off
     */
    public void setDependencyVisiblityMode(boolean onlyInclusiveParameter)
    {
        // The event name is the preference key "EditorDependencyVisibilityModePreference".
        if (this.dependencyVisibilityMode != onlyInclusiveParameter)
        {
            // value changed
            boolean oldValue = this.dependencyVisibilityMode;
            this.dependencyVisibilityMode = onlyInclusiveParameter;

            firePropertyChange("EditorDependencyVisibilityModePreference", oldValue,
                               this.dependencyVisibilityMode);
        }
    }

    /**
     * Returns the current graph orientation, either left to right or top to bottom.
     * 
     * @return the graph orientation
     */
    public String getGraphOrientation()
    {
        return graphOrientation;
    }

    /**
     * Sets the current graph orientation.
     * 
     * @param newGraphOrientation
     *        the graph orientation to set
     */
    public void setGraphOrientation(String newGraphOrientation)
    {
        // A null argument does not equal the current value, so it is stored and fired. The current
        // value must be non-null, or this comparison throws.
        if (!(this.graphOrientation.equals(newGraphOrientation)))
        {
            // value changed
            String oldValue = this.graphOrientation;
            this.graphOrientation = newGraphOrientation;
            // The event name is the preference store key "GraphOrientationPreference", not the
            // GRAPH_ORIENTATION constant used for render options.
            firePropertyChange("GraphOrientationPreference", oldValue, this.graphOrientation);
        }
    }

    /**
     * Returns the currently horizontal spacing between nodes.
     * 
     * @return the horizontal spacing between nodes
     */
    public int getHorizontalSpacing()
    {
        return horizontalSpacing;
    }

    /**
     * Sets the horizontal spacing between nodes.
     * 
     * @param horizontalSpacing
     *        the horizontal spacing between nodes
     */
    public void setHorizontalSpacing(int horizontalSpacing)
    {
        // The value is stored without a range check, so zero and negative spacing are accepted.
        if (this.horizontalSpacing != horizontalSpacing)
        {
            // value changed
            int oldValue = this.horizontalSpacing;
            this.horizontalSpacing = horizontalSpacing;

            firePropertyChange("EditorHorizontalSpacingPreference", oldValue,
                               this.horizontalSpacing);
        }
    }

    /**
     * Returns the currently vertical spacing between nodes.
     * 
     * @return the vertical spacing between nodes
     */
    public int getVerticalSpacing()
    {
        return verticalSpacing;
    }

    /**
     * Sets the vertical spacing between nodes
     * 
     * @param verticalSpacing
     *        the vertical spacing between nodes
     */
    public void setVerticalSpacing(int verticalSpacing)
    {
        // The value is stored without a range check, so zero and negative spacing are accepted.
        if (this.verticalSpacing != verticalSpacing)
        {
            // value changed
            int oldValue = this.verticalSpacing;
            this.verticalSpacing = verticalSpacing;

            firePropertyChange("EditorVerticalSpacingPreference", oldValue,
                               this.verticalSpacing);
        }
    }

    /**
     * Shows the preference page to configure this graph figure provider.
     * 
     * @param parent
     *        the parent shell
     */
    public void showConfigDialog(Shell parent)
    {
        // this opens the page with this UISettings object as data, so the page works on its current settings
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(parent, //
                                                                           EditorPreferencesPage.ID,
                                                                           new String[] { EditorPreferencesPage.ID },
                                                                           this);

        dialog.open();

    }

    /**
     * Set the horizontal and vertical spacing to the given values.
     * 
     * @param horizontal
     *        - the new value of the horizontal spacing
     * @param vertical
     *        - the new value of the vertical spacing
     */
    public void setSpacing(int horizontal, int vertical)
    {
        // This fires two separate events, horizontal first, so a listener for the first one still
        // sees the old vertical spacing.
        setHorizontalSpacing(horizontal);
        setVerticalSpacing(vertical);
    }

    /**
     * Set the figureProviderID
     * 
     * @param figureProviderID
     *        the class name of the figure provider
     */
    public void setFigureProviderID(String figureProviderID)
    {

        GraphFigureProvider oldValue = this.selectedGraphFigureProvider;

        // The id is compared with the fully qualified class name of the current provider, the same
        // form getFigureProviderID returns. Choosing the provider that is already selected
        // therefore fires no event. A null id throws NullPointerException here.
        if (!figureProviderID.equals(oldValue.getClass().getName()))
        {
            // set the new GraphFigureProvider
            this.selectedGraphFigureProvider = GraphFigureProviderTools.getGraphFigure(figureProviderID);

            if (this.selectedGraphFigureProvider == null)
            {
                // fallback if the id is not valid
                this.selectedGraphFigureProvider = new ModelGlue();
            }

            // The event carries the provider objects, not their ids, as old and new value.
            firePropertyChange("FigureProvider", oldValue, this.selectedGraphFigureProvider);
        }
    }

    /**
     * Return the current selected figure provider id
     * 
     * @return the figure provider id
     */
    public String getFigureProviderID()
    {
        // Returns the fully qualified class name, which is the form that setFigureProviderID and
        // the "FigureProvider" preference expect.
        return this.selectedGraphFigureProvider.getClass().getName();
    }

    /**
     * The UI settings provide the values of their preferences so the graph editor uses these settings instead of the
     * preferences in the preference store directly. When accessing the preference store directly, it would not be
     * possible to use another set of settings to create a single editor with non standard values.
     * 
     * @param preferenceName
     *        int preference name
     * @return int preference value
     */
    public int getIntValue(String preferenceName)
    {
        // Names are matched exactly and case-sensitively against the preference store keys.
        if (preferenceName.equals("EditorHorizontalSpacingPreference"))
        {
            return getHorizontalSpacing();
        }
        else if (preferenceName.equals("EditorVerticalSpacingPreference"))
        {
            return getVerticalSpacing();
        }

        // An unknown name is logged and answered with 0, so a caller cannot tell it apart from a
        // real spacing of 0.
        logger.severe("Unkown UISettings Preference: " + preferenceName);
        return 0;
    }

    /**
     * The UI settings provide the values of their preferences so the graph editor uses these settings instead of the
     * preferences in the preference store directly. When accessing the preference store directly, it would not be
     * possible to use another set of settings to create a single editor with non standard values.
     * 
     * @param preferenceName
     *        string preference name
     * @return string preference value
     */
    public String getStringValue(String preferenceName)
    {
        if (preferenceName.equals("FigureProvider"))
        {
            return getFigureProviderID();
        }
        else if (preferenceName.equals("GraphOrientationPreference"))
        {
            return getGraphOrientation();
        }

        // An unknown name is logged and answered with an empty string rather than null.
        logger.severe("Unkown UISettings Preference: " + preferenceName);
        return "";
    }

    /**
     * Set the string preference value.
     * 
     * @param preferenceName
     *        string preference name
     * @param stringValue
     *        string preference value
     */
    public void setStringValue(String preferenceName, String stringValue)
    {
        if (preferenceName.equals("FigureProvider"))
        {
            setFigureProviderID(stringValue);
        }
        else if (preferenceName.equals("GraphOrientationPreference"))
        {
            setGraphOrientation(stringValue);
        }
        else
        {
            // An unknown name is only logged; no value changes and no event fires.
            logger.severe("Unkown UISettings Preference: " + preferenceName);
        }
    }

    /**
     * The UI settings provide the values of their preferences so the graph editor uses these settings instead of the
     * preferences in the preference store directly. When accessing the preference store directly, it would not be
     * possible to use another set of settings to create a single editor with non standard values.
     * 
     * @param preferenceName
     *        boolean preference name
     * @return boolean preference value
     */
    public boolean getBooleanValue(String preferenceName)
    {
        if (preferenceName.equals("EditorDataEdgesVisiblePreference"))
        {
            return isDataEdgesVisible();
        }
        else if (preferenceName.equals("EditorDataElementsVisiblePreference"))
        {
            return isDataElementsVisible();
        }
        else if (preferenceName.equals("EditorSystemDataEdgesVisiblePreference"))
        {
            return isSystemDataEdgeVisible();
        }
        else if (preferenceName.equals("EditorSystemDataElementsVisiblePreference"))
        {
            return isSystemDataElementVisible();
        }
        else if (preferenceName.equals("EditorDecisionDataElementVisiblePreference"))
        {
            return isDecisionDataElementVisible();
        }
        else if (preferenceName.equals("EditorDecisionDataEdgesVisiblePreference"))
        {
            return isDecisionDataEdgeVisible();
        }
        else if (preferenceName.equals("EdiorSyncEdgeVisiblePreference"))
        {
            return isSyncEdgeVisible();
        }
        else if (preferenceName.equals("EditorHiddenNodesVisiblePreference"))
        {
            return isHiddenNodesVisible();
        }
        else if (preferenceName.equals("EditorDependencyVisibilityModePreference"))
        {
            return isDependencyVisibilityModeOn();
        }
        else if (preferenceName.endsWith("EditorScrollToChanges"))
        {
            return scrollToChanges();
        }

        // An unknown name is logged and answered with false, which is indistinguishable from a
        // flag that is switched off.
        logger.severe("Unkown UISettings Preference: " + preferenceName);
        return false;
    }

    /**
     * Set the int preference value.
     * 
     * @param preferenceName
     *        int preference name
     * @param intValue
     *        int preference value
     */
    public void setIntValue(String preferenceName, int intValue)
    {
        if (preferenceName.equals("EditorHorizontalSpacingPreference"))
        {
            setHorizontalSpacing(intValue);
        }
        else if (preferenceName.equals("EditorVerticalSpacingPreference"))
        {
            setVerticalSpacing(intValue);
        }
        else
        {
            // An unknown name is only logged; the spacing stays unchanged.
            logger.severe("Unkown UISettings Preference: " + preferenceName);
        }
    }

    /**
     * Set the boolean preference value.
     * 
     * @param preferenceName
     *        boolean preference name
     * @param booleanValue
     *        boolean preference value
     */
    public void setBooleanValue(String preferenceName, boolean booleanValue)
    {
        if (preferenceName.equals("EditorDataEdgesVisiblePreference"))
        {
            setDataEdgesVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorDataElementsVisiblePreference"))
        {
            setDataElementsVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorSystemDataEdgesVisiblePreference"))
        {
            setSystemDataEdgesVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorSystemDataElementsVisiblePreference"))
        {
            setSystemDataElementsVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorDecisionDataElementVisiblePreference"))
        {
            setDecisionDataElementsVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorDecisionDataEdgesVisiblePreference"))
        {
            setDecisionDataEdgesVisible(booleanValue);
        }
        else if (preferenceName.equals("EdiorSyncEdgeVisiblePreference"))
        {
            setSyncEdgeVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorHiddenNodesVisiblePreference"))
        {
            setHiddenNodesVisible(booleanValue);
        }
        else if (preferenceName.equals("EditorDependencyVisibilityModePreference"))
        {
            setDependencyVisiblityMode(booleanValue);
        }
        else if (preferenceName.equals("EditorScrollToChanges"))
        {
            setScrollToChanges(booleanValue);
        }
        else
        {
            // An unknown name is only logged; no flag changes and no event fires.
            logger.severe("Unkown UISettings Preference: " + preferenceName);
        }
    }

    /**
     * Set the scroll option.
     * 
     * @param booleanValue
     *        scroll to changes
     */
    public void setScrollToChanges(boolean booleanValue)
    {
        // Unlike the other setters, this one fires no property change event, so listeners are not
        // told when the value changes.
        this.scrollToChanges = booleanValue;
    }

    /**
     * Returns true if the graph should scroll to changes
     * 
     * @return true, if scroll to changes, otherwise false
     */
    public boolean scrollToChanges()
    {
        return scrollToChanges;
    }

    /**
     * Returns the locale.
     * 
     * @return the locale.
     */
    public Locale getLocale()
    {
        return locale;
    }
}
