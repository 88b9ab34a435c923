/*
 * Reads the time model preferences from the plug-in's preference store and builds the matching
 * TimeModelFactory, caching it until the store reports any property change. The factory class
 * depends on the stored model type, and the lag and duration values go in through an Apache
 * Commons Configuration only when the default setting is off. getInstance returns a shared, lazily
 * created instance, but the public constructor works too, and each instance registers itself as a
 * listener on the store.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.CSTNTimeModelFactory;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUTimeModelFactory;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TimeModelPreferences implements IPropertyChangeListener
{

    /**
     * P_ constants are preference keys; the C_ constants are the accepted values of P_TIME_MODEL.
     */
    public final static String P_USE_DEFAULT = "useDefault";

    public final static String P_TIME_MODEL = "timeModel";

    public final static String C_CSTNU_COOPIS = "cstnuCoopis";

    public final static String C_CSTNU = "cstnu";

    public final static String C_CSTN = "cstn";

    public final static String P_CONTROL_FLOW_MIN_TIME_LAG = "controlFlowMin";

    public final static String P_CONTROL_FLOW_MAX_TIME_LAG = "controlFlowMax";

    public final static String P_STRUCTURE_NODE_MIN_TIME_LAG = "structureFlowMin";

    public final static String P_STRUCTURE_NODE_MAX_TIME_LAG = "structureFlowMax";

    public final static String P_STRUCTURE_NODE_MIN_DURATION = "structureNodeMin";

    public final static String P_STRUCTURE_NODE_MAX_DURATION = "structureNodeMax";

    public final static String P_XORSPLIT_MAX_DURATION = "xorSplitMax";

    /**
     * Created on the first getInstance call.
     */
    private static TimeModelPreferences instance;

    private IPreferenceStore store;

    /**
     * Cached factory; null means the next getTimeModelFactory call builds a new one.
     */
    private TimeModelFactory timeModelFactory;

    /**
     * C_CSTNU_COOPIS maps to CSTNU_EXTENDED, the other two values map by name.
     */
    public enum TimeModelType
    {
        CSTN, CSTNU, CSTNU_EXTENDED
    }

    public TimeModelPreferences()
    {
        store = Activator.getDefault().getPreferenceStore();
        // This registration is what clears the cached factory when any preference in the store
        // changes.
        store.addPropertyChangeListener(this);
    }

    public TimeModelFactory getTimeModelFactory()
    {
        if (timeModelFactory == null)
        {
            Configuration configuration = new BaseConfiguration();
            // With the default setting on, none of the seven values is put into the configuration.
            if (!isUseDefault())
            {
                // Each value is passed in milliseconds through toMilliseconds.
                configuration.setProperty("TCNTransformation.ControlFlowMinTimeLag", getControlFlowMinTimeLag().toMilliseconds());
                configuration.setProperty("TCNTransformation.ControlFlowMaxTimeLag", getControlFlowMaxTimeLag().toMilliseconds());
                configuration.setProperty("TCNTransformation.StructureNodeMinTimeLag", getStructureNodeMinTimeLag().toMilliseconds());
                configuration.setProperty("TCNTransformation.StructureNodeMaxTimeLag", getStructureNodeMaxTimeLag().toMilliseconds());
                configuration.setProperty("TCNTransformation.StructureNodeMinDuration", getStructureNodeMinDuration().toMilliseconds());
                configuration.setProperty("TCNTransformation.StructureNodeMaxDuration", getStructureNodeMaxDuration().toMilliseconds());
                configuration.setProperty("TCNTransformation.XORSplitMaxDuration", getXORSplitMaxDuration().toMilliseconds());
            }
            // Example: the store holds cstnu, so the type is CSTNU and the CSTNU factory gets
            // AdvancedActivityTransformation 0; cstnuCoopis or any unknown value gives 1.
            switch (getTimeModelType())
            {
                case CSTN:
                    timeModelFactory = new CSTNTimeModelFactory(configuration);
                    break;
                case CSTNU:
                    configuration.setProperty("TCNTransformation.AdvancedActivityTransformation", 0);
                    timeModelFactory = new CSTNUTimeModelFactory(configuration);
                    break;
                // The default label shares this branch, so any type not handled above builds the
                // extended variant.
                case CSTNU_EXTENDED:
                default:
                    configuration.setProperty("TCNTransformation.AdvancedActivityTransformation", 1);
                    timeModelFactory = new CSTNUTimeModelFactory(configuration);
                    break;
            }
        }
        return timeModelFactory;
    }

    public TimeModelType getTimeModelType()
    {
        String timeModel = store.getString(P_TIME_MODEL);
        if (C_CSTN.equals(timeModel))
        {
            return TimeModelType.CSTN;
        }
        else if (C_CSTNU_COOPIS.equals(timeModel))
        {
            return TimeModelType.CSTNU_EXTENDED;
        }
        else if (C_CSTNU.equals(timeModel))
        {
            return TimeModelType.CSTNU;
        }
        // Any other stored string falls back to CSTNU_EXTENDED.
        return TimeModelType.CSTNU_EXTENDED;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Any change, even to an unrelated key in the same store, drops the cache; the old factory
        // object is not touched.
        timeModelFactory = null;
    }

    public boolean isUseDefault()
    {
        return store.getBoolean(P_USE_DEFAULT);
    }

    public TimeDistance getControlFlowMinTimeLag()
    {
        // getLong gives the store's default for a missing key, and the value goes unchanged into
        // secondsToTimeDistance.
        long minTimeLag = store.getLong(P_CONTROL_FLOW_MIN_TIME_LAG);
        return secondsToTimeDistance(minTimeLag);
    }

    public TimeDistance getControlFlowMaxTimeLag()
    {
        long minTimeLag = store.getLong(P_CONTROL_FLOW_MAX_TIME_LAG);
        return secondsToTimeDistance(minTimeLag);
    }

    public TimeDistance getStructureNodeMinTimeLag()
    {
        long timeLag = store.getLong(P_STRUCTURE_NODE_MIN_TIME_LAG);
        return secondsToTimeDistance(timeLag);
    }

    public TimeDistance getStructureNodeMaxTimeLag()
    {
        long timeLag = store.getLong(P_STRUCTURE_NODE_MAX_TIME_LAG);
        return secondsToTimeDistance(timeLag);
    }

    public TimeDistance getStructureNodeMinDuration()
    {
        long duration = store.getLong(P_STRUCTURE_NODE_MIN_DURATION);
        return secondsToTimeDistance(duration);
    }

    public TimeDistance getStructureNodeMaxDuration()
    {
        long duration = store.getLong(P_STRUCTURE_NODE_MAX_DURATION);
        return secondsToTimeDistance(duration);
    }

    public TimeDistance getXORSplitMaxDuration()
    {
        long duration = store.getLong(P_XORSPLIT_MAX_DURATION);
        return secondsToTimeDistance(duration);
    }

    /**
     * The argument fills the first DefaultTimeDistance slot, the same way
     * TimeDistanceFieldEditor.doLoad rebuilds its stored long.
     */
    private TimeDistance secondsToTimeDistance(long milis)
    {
        return new DefaultTimeDistance(milis, 0, 0, 0, 0, 0);
    }

    public static TimeModelPreferences getInstance()
    {
        // Lazy creation; the instance then stays registered as a listener on the store.
        if (instance == null)
        {
            instance = new TimeModelPreferences();
        }
        return instance;
    }

}
