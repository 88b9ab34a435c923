/*
 * Reports, as info entries, why a template may not be startable with user input. It first looks
 * for nodes that read the instance-initiator agent or org-position data elements by system read
 * and whose staff assignment rule references an INTEGER parameter. Among those it keeps the
 * topologically earliest node and notes whether any has auto-start enabled. If the template has
 * read parameters, it reports when any of them is mandatory. Otherwise, unless such an auto-start
 * node exists, it reports either the missing input parameters or that earliest initiator node.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

import java.util.EnumSet;

/**
 * Simple check to determine whether a process template can be instantiated by a user.
 */
public class UserInstantiationCheck extends AbstractProcessTemplateCheck {

    private static final String CHECK_ID = "User Instantiation Check";

    public UserInstantiationCheck() {
        super(CHECK_ID);
    }

    @Override
    public void performCheckSpi(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
        // Results go only to the report, with no logging, so nothing is done without one.
        if (checkReport == null) {
            return;
        }

        // first check if the template has data elements which are used by staff assignment rules as user instantiation parameter
        boolean autoStartForInitiator = false;
        Node firstInitiatorNode = null;
        for (DataElement dataElement : template.getDataElements()) {
            if (dataElement.getIdentifierID().equals(SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT) ||
                    dataElement.getIdentifierID().equals(SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION)) {
                // Node IDs of the nodes that read this data element through a system read.
                int[] nodeIDs = template.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.SYSTEM_READ);
                for (int nodeID : nodeIDs) {
                    Node node = template.getNode(nodeID);
                    String rule = node.getStaffAssignmentRule();
                    // Only references of INTEGER type count toward marking a node as an initiator
                    // node.
                    ParameterRef[] refs = ParameterRefTools.findParameterReferences(rule,
                            EnumSet.of(ProcessConstants.AdeptDataType.INTEGER));
                    if (refs.length > 0) {
                        // Keeps the node with the smallest topological ID; on a tie the one found
                        // first stays.
                        if (firstInitiatorNode == null ||
                                template.getNodeTopologicalID(nodeID) < template.getNodeTopologicalID(firstInitiatorNode.getID())) {
                            firstInitiatorNode = node;
                        }
                        if (node.isAutoStartEnabled()) {
                            autoStartForInitiator = true;
                        }
                    }
                }
            }
        }
        if (template.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
            // check whether they are optional
            boolean optional = true;
            for (ProcessModelParameter param : template.getParameters(ActivityConstants.AccessType.READ)) {
                // Stays true only if every read parameter is optional, so one mandatory parameter
                // is enough to report.
                optional = optional && param.isOptional();
            }
            if (!optional) {
                addReportEntry(CheckReport.ResultType.INFO, (Object[]) null, "ProcModelChecks.StartMandParamNoData");
            }
        } else {
            // An auto-start initiator node suppresses both entries in this branch.
            if (!autoStartForInitiator) {
                if (firstInitiatorNode == null) {
                    addReportEntry(CheckReport.ResultType.INFO, (Object[]) null, "ProcModelChecks.StartNoInParams");
                } else {
                    // The initiator node is attached as the affected element and passed as the
                    // message argument.
                    addReportEntry(CheckReport.ResultType.INFO, ArrayTools.toArray(new Node[] {firstInitiatorNode}), "ProcModelChecks.NodeNoInParam", firstInitiatorNode);
                }
            }
        }
    }
}
