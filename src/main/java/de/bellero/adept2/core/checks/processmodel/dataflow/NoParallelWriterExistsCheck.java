/*
 * Finds data elements that one node writes while another node running in parallel with it also
 * accesses them. For each data element, every accessor is paired with every node that has WRITE
 * access. Their relation is looked up in the supplied NodeRelations, and each PARALLEL pair is a
 * failure. With a report, each such pair adds its own entry naming the data element, the writer
 * and the accessor. Without a report, only the boolean result carries the outcome.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getDataElementIdentifier;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getNodeIdentifier;
import static nl.GlobalMessages.getProvider;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.NodeRelations.NodeRelation;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

public class NoParallelWriterExistsCheck
	implements ProcessTemplateCheck
{

	public final static String REPORT_ENTRY_TYPE= "NoParallelWriterExistsCheck";


	public NoParallelWriterExistsCheck()
	{}


	@Override
	public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
	{
		boolean allOK= true;

		for ( DataElement dataElement : template.getDataElements() )
		{
			// Only plain WRITE access is counted here; SYSTEM_WRITE writers are not paired.
			int[] writingNodes= template.getNodesForDataElement( dataElement.getID(), AccessType.WRITE );
			for ( int accessorID : DataFlowTools.getAllAccessors( template, dataElement.getID() ) )
			{
				for ( int writerID : writingNodes )
				{
					// A node is not compared with itself.
					if ( accessorID == writerID )
						continue;
					NodeRelation relation= nodeRelations.getNodeRelation( accessorID, writerID );
					// Any relation other than PARALLEL is accepted for this pair.
					if ( relation.equals( NodeRelation.PARALLEL ) )
					{
						allOK= false;
						if ( checkReport != null )
						{
							Node accessor= template.getNode( accessorID );
							Node writer= template.getNode( writerID );
							// Order of affected elements: data element, then writer, then
							// accessor, matching the message arguments below.
							URI[] affectedElements= new URI[] { getDataElementIdentifier( checkReport.getBase(), dataElement ),
																																 getNodeIdentifier( checkReport.getBase(), writer ),
																																 getNodeIdentifier( checkReport.getBase(), accessor ) };
							String msg= "ProcModelChecks.NoParallelWritten";
							addLocalisedReportEntry( checkReport, REPORT_ENTRY_TYPE, ResultType.FAILURE, affectedElements, msg, getProvider(),
									writer, accessor, dataElement );
						}
					}
				}
			}
		}

		return allOK;
	}

}
