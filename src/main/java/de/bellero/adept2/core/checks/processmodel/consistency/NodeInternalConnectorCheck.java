/*
 * Checks, for every node that has an executable business process, that each access type's
 * connector mapping fits that type's parameter list. Three things are tested: no connector is
 * assigned twice, the mapping has as many entries as there are parameters, and every parameter
 * name is a key of the mapping. Each violation adds a FAILURE entry to the report, when a report
 * is given, and is logged. The result is false if any node fails any test for any access type.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class NodeInternalConnectorCheck implements ProcessTemplateCheck
{

    private static final String CHECK_ID = "Node-internal connector consistency check.";

    /** The logger of this check. */
    protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
    {
        boolean allOK = true;

        for (Node node : template.getNodes())
        {
            // skip nodes without an executable business process
            if (node.getExecutableBusinessProcess() == null)
                continue;

            // Every access type is checked on its own, and a failure does not stop the loop, so
            // one run reports all problems of a node.
            for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values())
            {
                if (!checkMapping(checkReport, node, accessType))
                {
                    allOK = false;
                }
            }

        }

        return allOK;
    }

    protected boolean checkMapping(CheckReport checkReport, Node node, ActivityConstants.AccessType accessType)
    {
        boolean allOK = true;

        // Without a report the log is the only output, so messages are raised to WARNING; with a
        // report they stay at FINE.
        Level level = checkReport == null ? Level.WARNING : Level.FINE;

        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        Collection<ProcessModelParameter> parameters;

        // Access types accepted by isActivityRelatedValue take their parameters from the
        // executable business process, and all others take them from the node's system parameters.
        if (ActivityConstants.AccessType.isActivityRelatedValue(accessType))
            parameters = ebp.getParameters(accessType);
        else
            parameters = node.getSystemParameters(accessType);
        // Keys are parameter names, as the containsKey test below relies on, and values are
        // connector IDs.
        Map<String, Integer> connectorMapping = node.getConnectorMapping(accessType);

        // check for duplicate connector assignments
        Set<Integer> connectorSet = new HashSet<>(connectorMapping.values());
        // Two names sharing a connector shrink the set. For example, {a=1, b=1, c=2} gives a set
        // of size 2 against 3 values, so the duplicate is reported once per access type, without
        // naming the parameters involved.
        if (connectorSet.size() != connectorMapping.values().size())
        {
            allOK = false;

            String msg;
            switch (accessType)
            {
                case READ:
                    msg = "ProcModelChecks.DuplConnInParam";
                    break;
                case WRITE:
                    msg = "ProcModelChecks.DuplConnOutParam";
                    break;
                case SYSTEM_READ:
                    msg = "ProcModelChecks.DuplConnSysInParam";
                    break;
                case SYSTEM_WRITE:
                    msg = "ProcModelChecks.DuplConnSysOutParam";
                    break;
                default:
                    // Reached only for an AccessType constant that has no message key here;
                    // performCheck iterates all constants, so this aborts the whole check.
                    throw new AssertionError(String.format("Unsupported access type: %s", accessType));
            }
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
            logger.log(level, msg);
        }

        // check the size of the parameters and the connector mapping
        if (parameters.size() != connectorMapping.size())
        {
            // For example, 3 parameters against 2 mapping entries fail here, and both counts are
            // passed as message arguments after the node.
            allOK = false;

            String msg;
            switch (accessType)
            {
                case READ:
                    msg = "ProcModelChecks.InParamTypeUnequal";
                    break;
                case WRITE:
                    msg = "ProcModelChecks.OutParamTypeUnequal";
                    break;
                case SYSTEM_READ:
                    msg = "ProcModelChecks.SysInParamTypeUnequal";
                    break;
                case SYSTEM_WRITE:
                    msg = "ProcModelChecks.SysOutParamTypeUnequal";
                    break;
                default:
                    throw new AssertionError(String.format("Unsupported access type: %s", accessType));
            }
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(parameters.size()),
                        NonLocalisedString.nonLoc(connectorMapping.size()));
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, NonLocalisedString.nonLoc(parameters.size()),
                    NonLocalisedString.nonLoc(connectorMapping.size()));
            logger.log(level, msg);
        }

        // now check if all parameters are mapped
        for (ProcessModelParameter parameter : parameters)
        {
            String name = parameter.getName();
            // A mapping key that matches no parameter is never reported by name. With parameters
            // {a, b} and mapping {a, c}, the sizes agree, so only b is reported as unmapped.
            if (!connectorMapping.containsKey(name))
            {
                allOK = false;

                String msg;
                switch (accessType)
                {
                    case READ:
                        msg = "ProcModelChecks.NoConnIdInParam";
                        break;
                    case WRITE:
                        msg = "ProcModelChecks.NoConnIdOutParam";
                        break;
                    case SYSTEM_READ:
                        msg = "ProcModelChecks.NoConnIdSysInParam";
                        break;
                    case SYSTEM_WRITE:
                        msg = "ProcModelChecks.NoConnIdSysOutParam";
                        break;
                    default:
                        throw new AssertionError(String.format("Unsupported access type: %s", accessType));
                }
                if (checkReport != null)
                {
                    // Unlike the two tests above, the affected element here is the parameter
                    // itself rather than the node.
                    URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, parameter) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, parameter);
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, parameter);
                logger.log(level, msg);
            }
        }

        // All three tests run even after an earlier one fails, so a single call can add one
        // duplicate entry, one size entry and one entry per unmapped parameter.
        return allOK;
    }
}
