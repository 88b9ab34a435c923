package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Checks whether data elements have writers that supply them.
 */
/*
 * Possible improvements: -) issue warnings if there exists only a single optional writer for a data element -) issue warnings if a data element is supplied by a writer
 * that is situated in a conditional branch of the process
 */
public class WriterExistsCheck implements ProcessTemplateCheck {
	/**
	 * Id for report entries.
	 */
	private final static String REPORT_ENTRY_TYPE = "WriterExistsCheck";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
		boolean allOK = true;

		// iterate over all data elements
		for (DataElement dataElement : template.getDataElements()) {
			// iterate over all data elements that have a read access
			for (ActivityConstants.AccessType readAccessType : ActivityConstants.AccessType.dataFlowReadAccess()) {
				// Each reader of the data element, per read access type, must have a non-optional
				// writer executed before it.
				for (int readerID : template.getNodesForDataElement(dataElement.getID(), readAccessType)) {
					DataEdge dataEdge = template.getDataEdge(readerID, dataElement.getID(), readAccessType);
					boolean optionalReader = dataEdge.isOptional();
					boolean writerBeforeReader = false;
					HashSet<Integer> optionalWriters = new HashSet<Integer>();

					// iterate over all possible writers
					for (ActivityConstants.AccessType writeAccessType : ActivityConstants.AccessType.dataFlowWriteAccess()) {

						for (int writerID : template.getNodesForDataElement(dataElement.getID(), writeAccessType)) {
							// A node that both reads and writes the element does not count as its
							// own writer.
							if (writerID != readerID) {
								DataEdge cDataEdge = template.getDataEdge(writerID, dataElement.getID(), writeAccessType);
								// Optional write edges never supply the element.
								if (cDataEdge.isOptional()) {
									logger.finest(String.format("Ignoring writing node %s because of optional write access", writerID));
									continue;
								}

								// check whether the writer is situated before the reader
								final NodeRelations.NodeRelation relation = nodeRelations.getNodeRelation(writerID, readerID);
								// A writer that runs before the reader settles the case. Writers
								// in an optional branch are only collected, since they can supply
								// the reader only as a group. Any other relation is ignored.
								switch (relation) {
								case ONE_BEFORE_TWO:
								case ONE_BEFORE_TWO_OPTIONAL:
									writerBeforeReader = true;
									break;

								case ONE_OPTIONAL_BEFORE_TWO:
								case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
									logger.finer("Adding optional writer " + writerID);
									optionalWriters.add(writerID);
									break;

								default:
									String msg = String.format("Nonrelevant relation '%s' found!", relation);
									logger.finest(msg);
								}
								// Leaves only the writer loop of this write access type. The
								// remaining write access types are still scanned, each stopping
								// after its first non-optional writer.
								if (writerBeforeReader) {
									break;
								}
							}
						}
					}

					// Counts as supplied when at least one of the collected optional writers is
					// executed before the reader.
					if (nodeRelations.atLeastOneIsExecutedBefore(optionalWriters, readerID)) {
						logger.finer("supplied by optional writers.");
						writerBeforeReader = true;
					}

					// return false if a reader reads data element that was not supplied by a writer
					if (!writerBeforeReader) {
						// An unsupplied optional reader does not fail the check but is still
						// reported, as INFO.
						if (!optionalReader) {
							allOK = false;
						}

						if (checkReport != null) {
							Node reader = template.getNode(readerID);

							URI base = checkReport.getBase();
							// Without a base URI the entry names no affected elements.
							URI[] affectedElements = new URI[0];
							if (base != null) {
								affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(base, reader), ProcessElementIdentifierTools.getDataElementIdentifier(base, dataElement) };
							}

							String msg;
							CheckReport.ResultType resultType;
							if (!optionalReader) {
								msg = "ProcModelChecks.DataElementNotSuppliedReadAccess";
								resultType = CheckReport.ResultType.FAILURE;
							} else {
								msg = "ProcModelChecks.DataElementNotSuppliedReadAccessNodeID";
								resultType = CheckReport.ResultType.INFO;
							}

							LocalisedCheckReport.addLocalisedReportEntry(checkReport, REPORT_ENTRY_TYPE, resultType, affectedElements, msg, GlobalMessages.getProvider(), reader, dataElement);
						}
					}
				}
			}
		}
		return allOK;
	}
}
