/*
 * Keeps the fixed set of six escalation action IDs in three forms: display labels keyed by ID,
 * empty plugin data for a new action, and one attribute editor composite per ID. The IDs in all
 * three methods must match, so an ID taken from the label map can also create plugin data and look
 * up its editor. All methods are static and the class holds no state.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class EscalationTools
{

    public EscalationTools()
    {

    }

    /**
     * Returns a new HashMap on each call, so iteration follows hashing rather than the order of
     * the puts.
     */
    public static Map<String, String> getEscalationPluginIDs()
    {
        Map<String, String> escalationActions = new HashMap<>();
        escalationActions.put("MailNotificationMeasure", "Mail Notification");
        escalationActions.put("PriorityIncreaseMeasure", "Increase Priority");
        escalationActions.put("FinishWithDefaultMeasure", "Finish with default values");
        escalationActions.put("InstantiateProcessMeasure", "Start escalation process");
        escalationActions.put("DelegationMeasure", "Delegate item");
        escalationActions.put("AbortProcessStepMeasure", "Abort item");

        return escalationActions;
    }

    /**
     * Creates plugin data for a known ID with an empty attribute map. Any other ID, including one
     * that differs only in case, throws IllegalArgumentException, and a null ID throws
     * NullPointerException from equals.
     */
    public static PluginData createSimpleEscalationPluginData(String escalationPluginID)
    {
        PluginData plugin;
        if ( escalationPluginID.equals("MailNotificationMeasure") )
        {
            plugin = new DefaultPluginData("MailNotificationMeasure", new HashMap<>());
        }
        else if ( escalationPluginID.equals("PriorityIncreaseMeasure") )
        {
            plugin = new DefaultPluginData("PriorityIncreaseMeasure", new HashMap<>());
        }
        else if ( escalationPluginID.equals("FinishWithDefaultMeasure") )
        {
            plugin = new DefaultPluginData("FinishWithDefaultMeasure", new HashMap<>());
        }
        else if ( escalationPluginID.equals("InstantiateProcessMeasure") )
        {
            plugin = new DefaultPluginData("InstantiateProcessMeasure", new HashMap<>());
        }
        else if ( escalationPluginID.equals("DelegationMeasure") )
        {
            plugin = new DefaultPluginData("DelegationMeasure", new HashMap<>());
        }
        else if ( escalationPluginID.equals("AbortProcessStepMeasure") )
        {
            plugin = new DefaultPluginData("AbortProcessStepMeasure", new HashMap<>());
        }
        else
            throw new IllegalArgumentException("Escalation Action ID unknown");

        return plugin;
    }

    /**
     * Creates one editor per ID, all as children of parent and each given the parent's style bits,
     * and returns them keyed by the same IDs as getEscalationPluginIDs.
     */
    public static Map<String, AbstractEscalationComposite> createAttributeComposites(Composite parent)
    {
        Map<String, AbstractEscalationComposite> escalationComposites = new HashMap<>();
        escalationComposites.put("MailNotificationMeasure", new MailNotificationComposite(parent, parent.getStyle()));
        escalationComposites.put("PriorityIncreaseMeasure", new PriorityIncreaseComposite(parent, parent.getStyle()));
        escalationComposites.put("FinishWithDefaultMeasure", new FinishWithDefaultValuesComposite(parent, parent.getStyle()));
        escalationComposites.put("InstantiateProcessMeasure", new InstantiateProcessComposite(parent, parent.getStyle()));
        escalationComposites.put("DelegationMeasure", new DelegationComposite(parent, parent.getStyle()));
        escalationComposites.put("AbortProcessStepMeasure", new AbortProcessStepComposite(parent, parent.getStyle()));
        return escalationComposites;
    }

}
