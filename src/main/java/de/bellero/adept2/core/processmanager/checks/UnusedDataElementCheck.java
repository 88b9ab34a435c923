/*
 * Reports data elements of a process template that are never accessed, never written though used
 * in the instance name, or written but never read. performCheckSpi first collects the parameter
 * references of the template's instance name template. For each data element it then gathers the
 * nodes that read, system-read, write and system-write it and classifies the element. Entries go
 * through the base class's addReportEntry under the check name given in the constructor.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

public class UnusedDataElementCheck extends AbstractProcessTemplateCheck {

  private static final String ID = "Unused Data Element Check";

  protected UnusedDataElementCheck() {
    super(ID);
  }

  @Override
  public void performCheckSpi(Template template, NodeRelations relations, CheckReport checkReport) {

    String instanceNameTemplate = template.getInstanceNameTemplate();
    // Stays empty when there is no instance name template, so usedForInstanceNameTemplate returns
    // false for every element.
    ParameterRef[] refs = new ParameterRef[0];
    if (instanceNameTemplate != null) {
      refs = SystemDataTools.findParameterReferences(instanceNameTemplate);
    }

    for (DataElement dataElement : template.getDataElements()) {
      int dataElementID = dataElement.getID();
      int[] readers = template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.READ);
      int[] systemReaders = template.getNodesForDataElement(dataElementID,
          ActivityConstants.AccessType.SYSTEM_READ);
      int[] writers = template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.WRITE);
      int[] systemWriters = template.getNodesForDataElement(dataElementID,
          ActivityConstants.AccessType.SYSTEM_WRITE);
      boolean isDecisionDataElement = ProcessModelTools.isDecisionDataElement(template, dataElementID);
      boolean usedForInstanceNameTemplate = usedForInstanceNameTemplate(refs, dataElement);

      // The three branches are exclusive and tried in order, so an element gets at most one entry:
      // FAILURE for no access of any kind and no instance name use, WARNING when the instance name
      // uses it but no node writes it, INFO otherwise when nothing reads it and it is not a
      // decision element.
      if (readers.length == 0
          && systemReaders.length == 0
          && writers.length == 0
          && systemWriters.length == 0
          && !usedForInstanceNameTemplate) {
        // unused
        addReportEntry(
            CheckReport.ResultType.FAILURE,
            ArrayTools.toArray(new DataElement[] {dataElement}),
            "ProcModelChecks.UnusedDataElem",
            dataElement);
      } else if (writers.length == 0 && systemWriters.length == 0 && (usedForInstanceNameTemplate)) {
        // no one writes a data element used in the instance name template
        addReportEntry(
            CheckReport.ResultType.WARNING,
            ArrayTools.toArray(new DataElement[] {dataElement}),
            "ProcModelChecks.DataElemNoWrite",
            dataElement);
      } else if (!(isDecisionDataElement
          || usedForInstanceNameTemplate
          || readers.length != 0
          || systemReaders.length != 0)) {
        // Example: an element written by one node, read by none, not a decision element and absent
        // from the instance name fails the first two tests and lands here.
        addReportEntry(
            CheckReport.ResultType.INFO,
            ArrayTools.toArray(new DataElement[] {dataElement}),
            "ProcModelChecks.DataElemNoRead",
            dataElement);
      }
    }
  }

  /**
   * Linear scan with an exact, case-sensitive name comparison that stops at the first match.
   */
  private boolean usedForInstanceNameTemplate(ParameterRef[] refs, DataElement dataElement) {
    boolean ret = false;
    for (ParameterRef ref : refs) {
      if (ref.getName().equals(dataElement.getName())) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
