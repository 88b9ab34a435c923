/*
 * Finds data elements in the template that share a name with an earlier one. The first element
 * seen with each name is recorded by its ID, and every later element carrying that name is
 * reported against it, both appearing as affected elements in the check report. The check returns
 * false as soon as one duplicate is found, and otherwise true.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class NamingConsistencyCheck implements ProcessTemplateCheck
{

    private static final String CHECK_ID = "Naming consistency check";

    /** The logger of this check. */
    protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
    {
        boolean allOK = true;
        // Without a report the log line is the only trace of a duplicate, so it goes out at INFO;
        // with a report it drops to FINER.
        Level level = checkReport == null ? Level.INFO : Level.FINER;

        // Maps each name to the ID of the first data element that used it. For elements 3 "x", 7
        // "x" and 9 "x", the map keeps x to 3, and elements 7 and 9 are each reported together
        // with element 3.
        Map<String, Integer> deNames = new HashMap<>();

        // check for duplicate data element names
        for (DataElement dataElement : template.getDataElements())
        {
            // if the name has not been registered, yet, just do so
            if (!deNames.containsKey(dataElement.getName()))
            {
                // Only first occurrences are stored, so an entry is never overwritten and later
                // duplicates always point back to the first element.
                deNames.put(dataElement.getName(), dataElement.getID());
                continue;
            }
            // data elements must not have identical names
            String msg = "ProcModelChecks.DataElemNameInvalid";
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
                        ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), template.getDataElement(deNames.get(dataElement.getName()).intValue())) };

                // Duplicates are entered as WARNING rather than FAILURE, yet the method still
                // returns false for them.
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, GlobalMessagesLoader.getProvider(), dataElement);
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, dataElement);
            logger.log(level, msg);
            allOK = false;

        }

        if (allOK)
        {
            logger.finer(CHECK_ID + " ok.");
        }
        else
        {
            logger.fine(CHECK_ID + " not ok.");
        }

        return allOK;
    }

}
