/*
 * Sets a node's fixed-date bounds from a process parameter. The configured parameter is resolved
 * to a string, parsed as a long and wrapped in a calendar element, which becomes the earliest or
 * latest date. The other bound can then be derived by adding a configured relative time point. The
 * handler declares no update triggers.
 */
package de.bellero.adept2.model.processmodel.timemodel.updatehandlers;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateHandler;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateMeasures;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelOperations;

import java.net.URI;

/**
 * Update handler reading a fixed date from a data element
 * 
 * 
 */
public class DataElementFixedDateUpdateHandler implements FixedDateUpdateHandler
{
    public static final String  ID = DataElementFixedDateUpdateHandler.class.getName();
    TimeModelOperations operations = new DefaultTimeModelOperations();

    @Override
    public String getID()
    {
        return ID;
    }

    @Override
    public PluginData[] getUpdateTriggerList(Template input, Node targetNode, FixedDateUpdateProcedureData configuration)
    {
        // An empty array means this handler declares no trigger.
        return new PluginData[] {};
    }

    @Override
    public void updateFixedDate(SessionToken session, int targetNodeID, int nodeIteration, URI trigger, FixedDateUpdateProcedureData configuration,
            FixedDateUpdateMeasures updateMeasures)
    {
        // Views the plugin data of the procedure's configuration through the typed attribute
        // interface, so the parameter names and relative dates below are read by attribute name.
        DataElementFixedDateConfiguration config = ModelViewer.createView(configuration
                .getConfiguration()
                .getPluginData(), DataElementFixedDateConfiguration.class);
        String earliestDateParameter = config.getEarliestDateParameterName();
        // The earliest-date parameter takes precedence. When it is set, the latest-date parameter
        // is never read, and the latest bound can only come from the relative date.
        if (earliestDateParameter != null)
        {
            String value = updateMeasures.resolveParameterString(session, targetNodeID, earliestDateParameter);
            // Long.parseLong throws NumberFormatException if the resolved value is null or not a
            // plain decimal long, which ends the call before any date is updated.
            long dateValue = Long.parseLong(value);
            CalendarElement date = new DefaultCalendarElement(dateValue);
            // TODO Auto call true ok here?
            updateMeasures.updateEarliestDate(session, targetNodeID, nodeIteration, date, true);
            TimePoint relativeDate = config.getLatestRelativeDate();
            // Example: with an earliest parameter and a latest relative date configured, the
            // latest date becomes the parsed earliest date plus that time point. Without a
            // relative date only the earliest bound changes.
            if (relativeDate != null)
            {
                // TODO: Clarify - should timlags now be allowed because of context issues??
                CalendarElement latestDate = operations.add(date, relativeDate);
                // TODO Auto call true ok here?
                updateMeasures.updateLatestDate(session, targetNodeID, nodeIteration, latestDate, true);
            }
        }
        else
        {
            // Reached only when no earliest parameter is named. If the latest parameter is also
            // null, the method changes nothing.
            String latestDateParameter = config.getLatestDateParameterName();
            if (latestDateParameter != null)
            {
                String value = updateMeasures.resolveParameterString(session, targetNodeID, latestDateParameter);
                long dateValue = Long.parseLong(value);
                CalendarElement date = new DefaultCalendarElement(dateValue);
                // TODO Auto call true ok here?
                updateMeasures.updateLatestDate(session, targetNodeID, nodeIteration, date, true);
                // Mirrors the branch above: the earliest bound becomes the parsed latest date plus
                // the configured earliest relative date.
                TimePoint relativeDate = config.getEarliestRelativeDate();
                if (relativeDate != null)
                {
                    CalendarElement earliestDate = operations.add(date, relativeDate);
                    // TODO Auto call true ok here?
                    updateMeasures.updateEarliestDate(session, targetNodeID, nodeIteration, earliestDate, true);
                }
            }
        }
    }

}
