/*
 * Holds the display settings of a graph view: visibility flags for data, system-data,
 * decision-data, sync and hidden elements, node spacing, graph orientation, a figure provider id
 * and a locale. Values come either from the Eclipse preference store (no-argument constructor) or
 * from a RenderOptions object and its advanced-options map (second constructor). Each typed setter
 * stores a value only when it differs and then fires a PropertyChangeEvent named after the
 * preference-store key that value is loaded from. The generic get/set*Value methods map those same
 * key strings onto the typed accessors, so callers can read and write settings by key name.
 */
package de.bellero.adept2.ui.pirinstanceview;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.ui.pirinstanceview.preferences.DisplayPreferencesPage;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceDialog;

/**
 * Holds all preferences of the UI. Manages listeners for changed UI-preferences.
 * 
 */
public class PIRUISettings {
	
	/**
	 * Key in the RenderOptions advanced-options map whose value is parsed as an int for
	 * horizontalSpacing; the key constants below serve the same map.
	 */
	public static final String HORIZONTAL_SPACING = "HorizontalSpacing";
	
	public static final String VERTICAL_SPACING = "VerticalSpacing";

	public static final String GRAPH_FIGURE_PROVIDER_ID = "GraphFigureProviderID";
	
	/**
	 * Key whose value replaces graphOrientation as given; it is not checked against
	 * GRAPH_ORIENTATION_H or GRAPH_ORIENTATION_V.
	 */
	public static final String GRAPH_ORIENTATION = "GraphOrientation";
	
	/** Graph is one long line. */
	public static final String GRAPH_ORIENTATION_H = "h";
	
	/** Graph has some vertical branches. */
	public static final String GRAPH_ORIENTATION_V = "v";
	
	public static final String ID = Activator.getDefault().getPluginID() + ".UISettings"; 

	
	/**
	 * Uses this object as the event source, so listeners receive this settings instance from
	 * PropertyChangeEvent.getSource().
	 */
	PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	
	boolean dataEdgesVisible = true;
	boolean systemDataEdgesVisible = true;
	
	boolean dataElementsVisible = true;
	boolean systemDataElementsVisible = true;

	/** Supports the visibility of all decision dataflow objects. */
    boolean decisionDataElementsVisible = true;
    boolean decisionDataEdgesVisible = true;
	
	/**
	 * Not read from the preference store, so the no-argument constructor keeps it true; only the
	 * RenderOptions constructor derives it, and no setter changes it.
	 */
	boolean dataFlowLaneVisible = true;
	
	/**
	 * Forced to false by the RenderOptions constructor.
	 */
	boolean dependencyVisibilityMode = false;
	
	boolean hiddenNodesVisible = false;

	boolean syncEdgeVisible = true;
	
	/**
	 * Initial values here are overwritten by either constructor: the preference store returns its
	 * own defaults for missing keys, while the RenderOptions path keeps them only when the
	 * advanced-options key is absent.
	 */
	int horizontalSpacing = 60;
	
	int verticalSpacing = 20;
	
	/**
	 * Stays "h" in the RenderOptions path unless the advanced options supply an orientation.
	 */
	String graphOrientation = GRAPH_ORIENTATION_H;
	
	/**
	 * Null only briefly inside the update methods; both replace null with the ModelGlue provider
	 * id.
	 */
	String selectedGraphFigureProviderID;
	
	/**
	 * Always false after construction from RenderOptions.
	 */
	boolean scrollToChanges = true;
	
	/**
	 * Fixed at construction: the active agent's locale when one exists, otherwise the JVM default
	 * locale.
	 */
	final Locale locale;
	
	protected final Logger logger;
	
	public PIRUISettings() {
        // The logger is assigned first because the later setup steps run after it.
        this.logger = LoggerTools.getLogger(this);

		// The active agent may be null, for example when no user session exists; the else branch
		// covers that case.
		RichAgent agent = Activator.getDefault().getAdministrationService().getActiveAgent();
		if (agent != null) {
			this.locale = agent.getLocale();
		} else {
			// no active agent -> use default locale
			this.locale = Locale.getDefault();
		}
		
		// Loading runs last, after locale and logger are final, and overwrites every field it
		// reads from the store.
		updateFromPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
	
	public PIRUISettings(RenderOptions options) {
		// This path ignores any agent and always takes the JVM default locale.
		this.locale = Locale.getDefault();
        this.logger = LoggerTools.getLogger(this);

		// No listeners can be registered yet, so loading sets fields directly without firing
		// events.
		updateFromOptions(options);
		
	}

	/**
	 * Copies each setting straight into its field without firing events; the key strings used here
	 * are the same ones the setters fire and the generic accessors accept, so all three must stay
	 * in step.
	 */
	private void updateFromPreferenceStore(IPreferenceStore prefStore) {
		this.dataEdgesVisible = prefStore
				.getBoolean("EditorDataEdgesVisiblePreference");
		
		this.dataElementsVisible = prefStore
				.getBoolean("EditorDataElementsVisiblePreference");
		
		this.systemDataEdgesVisible = prefStore
				.getBoolean("EditorSystemDataEdgesVisiblePreference");
		
		this.systemDataElementsVisible = prefStore
                .getBoolean("EditorSystemDataElementsVisiblePreference");
		
		this.syncEdgeVisible = prefStore
                .getBoolean("EdiorSyncEdgeVisiblePreference");
		
		this.decisionDataElementsVisible = prefStore
		        .getBoolean("EditorDecisionDataElementVisiblePreference");
		
        this.decisionDataEdgesVisible = prefStore
                .getBoolean("EditorDecisionDataEdgesVisiblePreference");
        
        this.dependencyVisibilityMode = prefStore
                .getBoolean("EditorDependencyVisibilityModePreference");
        
        this.hiddenNodesVisible = prefStore
                .getBoolean("EditorHiddenNodesVisiblePreference");
        
        this.graphOrientation = prefStore
                .getString("GraphOrientationPreference");

        this.horizontalSpacing = prefStore.getInt("EditorHorizontalSpacingPreference");
        this.verticalSpacing = prefStore.getInt("EditorVerticalSpacingPreference");
        
        this.scrollToChanges = prefStore.getBoolean("EditorScrollToChanges");
        
        // IPreferenceStore.getString gives a fallback for unset keys rather than throwing, so the
        // null check below is the only correction applied.
        this.selectedGraphFigureProviderID = prefStore.getString("FigureProvider");
        if (selectedGraphFigureProviderID == null) {
        	selectedGraphFigureProviderID = "de.bellero.adept2.ui.processvisualisation.model.ModelGlue";
        }
	}

	/**
	 * Takes the visibility flags as given, derives the data-flow lane flag, switches off
	 * dependency mode and scrolling, and reads orientation, spacing and figure provider from the
	 * advanced-options string map.
	 */
	private void updateFromOptions(RenderOptions options) {
		this.dataEdgesVisible = options.dataEdgesVisible();
		this.dataElementsVisible = options.dataElementsVisible();
		this.systemDataEdgesVisible = options.systemDataEdgesVisible();
		this.systemDataElementsVisible = options.systemDataElementsVisible();
		
		this.decisionDataEdgesVisible = options.decisionDataEdgesVisible();
		this.decisionDataElementsVisible = options.decisionDataElementsVisible();
		
		// The lane is shown if requested directly or if any of the six data flags is on; for
		// example dataFlowLaneVisible=false with only decisionDataEdgesVisible=true still yields
		// true, and it is false only when all seven are false.
		this.dataFlowLaneVisible = options.dataFlowLaneVisible() || options.dataEdgesVisible() 
				|| options.dataElementsVisible()
				|| options.systemDataEdgesVisible()
				|| options.systemDataElementsVisible()
				|| options.decisionDataEdgesVisible()
				|| options.decisionDataElementsVisible();
		
		this.syncEdgeVisible = options.syncEdgesVisible();
		
		this.hiddenNodesVisible = options.hiddenNodesVisible();
		
		this.dependencyVisibilityMode = false;
		
		this.scrollToChanges = false;
		
		// advanced options
		Map<String, String> advOptions = options.getAdvancedOptions();
		
		// Each advanced option is applied only when its key is present; otherwise the field keeps
		// its initializer value.
		if (advOptions.containsKey(GRAPH_ORIENTATION)) {
			this.graphOrientation = advOptions.get(GRAPH_ORIENTATION);
		}

		if (advOptions.containsKey(HORIZONTAL_SPACING)) {
			// Integer.parseInt throws NumberFormatException if the map holds a non-numeric value
			// such as "60px", which aborts construction.
			this.horizontalSpacing = Integer.parseInt(advOptions.get(HORIZONTAL_SPACING));
		}

		if (advOptions.containsKey(VERTICAL_SPACING)) {
			this.verticalSpacing = Integer.parseInt(advOptions.get(VERTICAL_SPACING));
		}
		
		// Resetting to null first lets the check below pick the default both when the key is
		// missing and when it maps to null.
		if (advOptions.containsKey(GRAPH_FIGURE_PROVIDER_ID)) {
			this.selectedGraphFigureProviderID = advOptions.get(GRAPH_FIGURE_PROVIDER_ID);
		} else {
			this.selectedGraphFigureProviderID = null;
		}
		if (selectedGraphFigureProviderID == null) {
        	selectedGraphFigureProviderID = "de.bellero.adept2.ui.processvisualisation.model.ModelGlue";
		}
	}
	
	/**
	 * Every change notification goes through here; PropertyChangeSupport delivers the event
	 * synchronously to all registered listeners on the calling thread.
	 */
	protected void firePropertyChange(String preferenceConstantID, Object oldValue, Object newValue) {
		listeners.firePropertyChange(new PropertyChangeEvent(this, preferenceConstantID, oldValue, newValue));
	}

	public void addUIListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removeUIListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	public boolean isDataEdgesVisible() {
		return dataEdgesVisible;
	}

	/**
	 * The same pattern holds for every typed setter below: compare, remember the old value,
	 * assign, then fire, so listeners see the new value already stored when notified and receive
	 * no event for a no-op call.
	 */
	public void setDataEdgesVisible(boolean dataEdgesVisible) {
		if (this.dataEdgesVisible != dataEdgesVisible) {
			boolean oldValue = this.dataEdgesVisible;
			this.dataEdgesVisible = dataEdgesVisible;
			firePropertyChange("EditorDataEdgesVisiblePreference", oldValue, this.dataEdgesVisible);
		}
	}
	
	/**
	 * @return boolean True if system data edges should be visible, else false.
	 */
	public boolean isSystemDataEdgeVisible() {
		return systemDataEdgesVisible;
	}
	
	/**
	 * Fires under the preference key, not under a field name, so listeners must compare against
	 * the preference-store key strings.
	 */
	public void setSystemDataEdgesVisible(boolean systemDataEdgesVisible) {
		if (this.systemDataEdgesVisible != systemDataEdgesVisible) {
			boolean oldValue = this.systemDataEdgesVisible;
            this.systemDataEdgesVisible = systemDataEdgesVisible;
            firePropertyChange(
            		"EditorSystemDataEdgesVisiblePreference",
            		oldValue,
            		this.systemDataEdgesVisible);
        }
    }

	public boolean isDataElementsVisible() {
		return dataElementsVisible;
	}

	public void setDataElementsVisible(boolean dataElementsVisible) {
		if (this.dataElementsVisible != dataElementsVisible) {
			boolean oldValue = this.dataElementsVisible;
			this.dataElementsVisible = dataElementsVisible;
			firePropertyChange("EditorDataElementsVisiblePreference", oldValue, this.dataElementsVisible);
		}
	}
	
    public boolean isSystemDataElementVisible() {
        return systemDataElementsVisible;
    }
    
    public void setSystemDataElementsVisible(boolean systemDataElementsVisible) {
        if (this.systemDataElementsVisible != systemDataElementsVisible) {
        	boolean oldValue = this.systemDataElementsVisible;
            this.systemDataElementsVisible = systemDataElementsVisible;
            firePropertyChange("EditorSystemDataElementsVisiblePreference", oldValue, this.systemDataElementsVisible);
        }
    }
	
    public boolean isDecisionDataElementVisible() {
         return decisionDataElementsVisible;
    }
    
    /**
     * The event name here uses the singular "Element" form, matching the key read in
     * updateFromPreferenceStore.
     */
    public void setDecisionDataElementsVisible(
            boolean decisionDataElementsVisible) {
        if (this.decisionDataElementsVisible != decisionDataElementsVisible) {
            boolean oldValue = this.decisionDataElementsVisible;
            this.decisionDataElementsVisible = decisionDataElementsVisible;
            firePropertyChange("EditorDecisionDataElementVisiblePreference", oldValue, this.decisionDataElementsVisible);
        }
    }

    public boolean isDecisionDataEdgeVisible() {
        return decisionDataEdgesVisible;
    }

    public void setDecisionDataEdgesVisible(boolean decisionDataEdgesVisible) {
        if (this.decisionDataEdgesVisible != decisionDataEdgesVisible) {
            boolean oldValue = this.decisionDataEdgesVisible;
            this.decisionDataEdgesVisible = decisionDataEdgesVisible;
            firePropertyChange("EditorDecisionDataEdgesVisiblePreference", oldValue, this.decisionDataEdgesVisible);
        }
    }
    
	public boolean isDataFlowLaneVisible() {
		return dataFlowLaneVisible;
	}

    /**
     * @return boolean True if sync edges should be visible, else false.
     */
    public boolean isSyncEdgeVisible() {
        return syncEdgeVisible;
    }

    /**
     * The property name must match the store key character for character, including its spelling,
     * or listeners and the generic accessors will not recognise it.
     */
    public void setSyncEdgeVisible(boolean syncEdgeVisible) {
        if (this.syncEdgeVisible != syncEdgeVisible) {
            boolean oldValue = this.syncEdgeVisible;
            this.syncEdgeVisible = syncEdgeVisible;
            firePropertyChange("EdiorSyncEdgeVisiblePreference", oldValue, this.syncEdgeVisible);
        }
    }
    
    public boolean isHiddenNodesVisible() {
    	return hiddenNodesVisible;
    }

    public void setHiddenNodesVisible(boolean hiddenNodesVisible) {
    	if (this.hiddenNodesVisible != hiddenNodesVisible) {
    		boolean oldValue = this.hiddenNodesVisible;
    		this.hiddenNodesVisible = hiddenNodesVisible;
    		firePropertyChange("EditorHiddenNodesVisiblePreference", oldValue, this.hiddenNodesVisible);
    	}
    }

    /**
     * @return boolean True if the dependency visibility mode is on, else false. 
     */
    public boolean isDependencyVisibilityModeOn() {
        return dependencyVisibilityMode;
    }

    public void setDependencyVisiblityMode(boolean dependencyVisibilityMode) {
        if (this.dependencyVisibilityMode != dependencyVisibilityMode) {
            boolean oldValue = this.dependencyVisibilityMode;
            this.dependencyVisibilityMode = dependencyVisibilityMode;
            firePropertyChange("EditorDependencyVisibilityModePreference", oldValue, this.dependencyVisibilityMode);
        }
    }
    
    public String getGraphOrientation() {
    	return graphOrientation;
    }

    /**
     * Calls equals on the current value, which is non-null in normal use; a null argument is
     * compared as unequal, stored and fired.
     */
    public void setGraphOrientation(String graphOrientation) {
		if (!this.graphOrientation.equals(graphOrientation)) {
			String oldValue = this.graphOrientation;
			this.graphOrientation = graphOrientation;
			firePropertyChange("GraphOrientationPreference", oldValue, this.graphOrientation);
		}
    }
    
    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        if (this.horizontalSpacing != horizontalSpacing) {
            int oldValue = this.horizontalSpacing;
            this.horizontalSpacing = horizontalSpacing;
            firePropertyChange("EditorHorizontalSpacingPreference", oldValue, this.horizontalSpacing);
        }
    }
    
    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        if (this.verticalSpacing != verticalSpacing) {
            int oldValue = this.verticalSpacing;
            this.verticalSpacing = verticalSpacing;
            firePropertyChange("EditorVerticalSpacingPreference", oldValue, this.verticalSpacing);
        }
    }
    
	/**
	 * Opens the workbench preference dialog preselected on the display preferences page, hands
	 * this settings object to that page through applyData before the dialog opens, and returns
	 * once open() returns.
	 */
	public void showConfigDialog(Shell parent) {
		FilteredPreferenceDialog dialog = WorkbenchPreferenceDialog
				.createDialogOn(parent, DisplayPreferencesPage.ID);

		PreferencePage page = (PreferencePage) dialog
				.getCurrentPage();
		page.applyData(this);

		dialog.open();
	}

	/**
	 * Fires up to two separate events, horizontal first; each setter skips its event when its
	 * value is unchanged.
	 */
	public void setSpacing(int horizontal, int vertical) {
		setHorizontalSpacing(horizontal);
		setVerticalSpacing(vertical);
	}

	/**
	 * figureProviderID must be non-null because equals is called on it; comparing it against the
	 * old value also handles a null old value without an exception.
	 */
	public void setFigureProviderID(String figureProviderID) {
		String oldValue = this.selectedGraphFigureProviderID;
		if (!figureProviderID.equals(oldValue)) {
			selectedGraphFigureProviderID = figureProviderID;
			firePropertyChange("FigureProvider", oldValue, this.selectedGraphFigureProviderID);
		}
		
	}
	
	public String getFigureProviderID() {
		return selectedGraphFigureProviderID;
	}

	/**
	 * Reads a UISettings Preference.
	 * @return The value of the preference.
	 */
	public int getIntValue(String preferenceName) {
		// Only the two spacing keys are int-valued; any other name is logged as severe and
		// answered with 0, which callers cannot tell apart from a real spacing of 0.
		if (preferenceName.equals("EditorHorizontalSpacingPreference")) {
			return getHorizontalSpacing();
		} else if (preferenceName.equals("EditorVerticalSpacingPreference")) {
			return getVerticalSpacing();
		} else {
			logger.severe("Unkown UISettings Preference: " + preferenceName);
			return 0;
		}
	}
	
	/**
	 * Reads a UISettings Preference.
	 * @return The value of the preference.
	 */
	public String getStringValue(String preferenceName) {
		// Only the figure provider and orientation keys are string-valued; other names are logged
		// and answered with an empty string rather than null.
		if (preferenceName.equals("FigureProvider")) {
			return getFigureProviderID();
		} else if (preferenceName.equals("GraphOrientationPreference")) {
			return getGraphOrientation();
		} else {
			logger.severe("Unkown UISettings Preference: " + preferenceName);
			return "";
		}
	}

	/**
	 * Changes a UISettings Preference.
	 */
	public void setStringValue(String preferenceName, String stringValue) {
		// Delegates to the typed setters, so change detection and event firing apply just as with
		// direct calls; unknown names are only logged.
		if (preferenceName.equals("FigureProvider")) {
			setFigureProviderID(stringValue);
		} else if (preferenceName.equals("GraphOrientationPreference")) {
			setGraphOrientation(stringValue);
		} else {
			logger.severe("Unkown UISettings Preference: " + preferenceName);
		}
	}
	
	/**
	 * Reads a UISettings Preference.
	 * @return The value of the preference.
	 */
	public boolean getBooleanValue(String preferenceName) {
		// Names are matched with equals in order, so the first matching branch wins; each branch
		// returns the current field value via its getter.
		if (preferenceName.equals("EditorDataEdgesVisiblePreference")) {
			return isDataEdgesVisible();
		} else if (preferenceName.equals("EditorDataElementsVisiblePreference")) {
				return isDataElementsVisible();
		} else if (preferenceName.equals("EditorSystemDataEdgesVisiblePreference")) {
			return isSystemDataEdgeVisible();
		} else if (preferenceName.equals("EditorSystemDataElementsVisiblePreference")) {
			return isSystemDataElementVisible();
		} else if (preferenceName.equals("EditorDecisionDataElementVisiblePreference")) {
			return isDecisionDataElementVisible();
		} else if (preferenceName.equals("EditorDecisionDataEdgesVisiblePreference")) {
			return isDecisionDataEdgeVisible();
		} else if (preferenceName.equals("EdiorSyncEdgeVisiblePreference")) {
			return isSyncEdgeVisible();
		} else if (preferenceName.equals("EditorHiddenNodesVisiblePreference")) {
			return isHiddenNodesVisible();
		} else if (preferenceName.equals("EditorDependencyVisibilityModePreference")) {
			return isDependencyVisibilityModeOn();
		} else if (preferenceName.endsWith("EditorScrollToChanges")) {
		    return scrollToChanges();
		}
		else {
			// An unknown name is logged and reported as false, so a misspelled key reads as a
			// hidden element rather than failing.
			logger.severe("Unkown UISettings Preference: " + preferenceName);
			return false;
		}
	}
	
	/**
	 * Changes a UISettings Preference.
	 */
	public void setIntValue(String preferenceName, int intValue) {
		// Each matched branch returns right after delegating, leaving the final else to handle
		// only names that matched nothing.
		if (preferenceName.equals("EditorHorizontalSpacingPreference")) {
			setHorizontalSpacing(intValue);
			return;
		} else if (preferenceName.equals("EditorVerticalSpacingPreference")) {
			setVerticalSpacing(intValue);
			return;
		} else {
			logger.severe("Unkown UISettings Preference: " + preferenceName);
		}
	}

	/**
	 * Changes a UISettings Preference.
	 */
	public void setBooleanValue(String preferenceName, boolean booleanValue) {
		if (preferenceName.equals("EditorDataEdgesVisiblePreference")) {
			setDataEdgesVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorDataElementsVisiblePreference")) {
			setDataElementsVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorSystemDataEdgesVisiblePreference")) {
			setSystemDataEdgesVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorSystemDataElementsVisiblePreference")) {
			setSystemDataElementsVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorDecisionDataElementVisiblePreference")) {
			setDecisionDataElementsVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorDecisionDataEdgesVisiblePreference")) {
			setDecisionDataEdgesVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EdiorSyncEdgeVisiblePreference")) {
			setSyncEdgeVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorHiddenNodesVisiblePreference")) {
			setHiddenNodesVisible(booleanValue);
			return;
		} else if (preferenceName.equals("EditorDependencyVisibilityModePreference")) {
			// Calls the setter under its own spelling "Visiblity", which differs from the getter
			// name.
			setDependencyVisiblityMode(booleanValue);
			return;
		} else if (preferenceName.equals("EditorScrollToChanges")) {
			setScrollToChanges(booleanValue);
			return;
		} else {
			logger.severe("Unkown UISettings Preference: " + preferenceName);
		}
	}

	/**
	 * Unlike the other setters, assigns without comparing and notifies no listeners, so UI
	 * components are not told when scrolling is switched.
	 */
	public void setScrollToChanges(boolean booleanValue) {
		this.scrollToChanges = booleanValue;
	}
	
	/**
	 * Read by getBooleanValue for the "EditorScrollToChanges" key.
	 */
	public boolean scrollToChanges() {
	    return scrollToChanges; 
	}

	public Locale getLocale() {
		return locale;
	}
}
