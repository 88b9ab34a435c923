/*
 * Flags node parameters that sit on disabled data connectors but are not marked optional.
 * performCheck walks every node and every access type, maps each disabled connector ID to its
 * parameter, and picks a message key, log level and result type from the access type. A disabled
 * non-optional write or system write parameter is reported only as info. Read, system read and
 * unknown cases are failures and make the result false. Each finding goes into the report when one
 * is given, and is logged in the root locale in every case.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.common.LocalisedCheckReport.getLocalisedMessage;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getParameterIdentifier;
import static nl.GlobalMessages.getProvider;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisabledNonOptionalParameterCheck
	implements ProcessTemplateCheck
{

	/**
	 * Used as the entry type of every report entry this check adds.
	 */
	private static final String ID= "Disabled non optional parameter check";
	protected final Logger logger= LoggerTools.getLogger( ProcessTemplateCheck.class );


	public DisabledNonOptionalParameterCheck()
	{}


	@Override
	public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
	{
		boolean allOK= true;

		for ( Node node : template.getNodes() )
		{
			for ( AccessType accessType : AccessType.values() )
			{
				// IDs of the connectors disabled on this node for the current access type.
				int[] disabledConnectors= template.getDisabledConnectors( node.getID(), accessType );
				for ( int disabledDC : disabledConnectors )
				{
					// A connector ID with no matching parameter is skipped without a report entry.
					ProcessModelParameter parameter= ProcessModelTools.getProcessModelParameter( disabledDC, node, accessType );
					if ( null != parameter && !parameter.isOptional() )
					{
						String msg= null;
						Level l= null;
						ResultType r= null;
						// The cases fall through on purpose, and each later case sets msg only
						// while it is still null, so the first key set wins. For example, WRITE
						// sets the output key and then runs the SYSTEM_WRITE level assignment
						// (FINEST and INFO with a report, FINE without). READ and SYSTEM_READ then
						// leave msg alone.
						switch ( accessType )
						{
							case WRITE:
								msg= "ProcModelChecks.DisabledNonOptionalOutputParameter";
							case SYSTEM_WRITE:
								if ( null == msg )
									msg= "ProcModelChecks.DisabledNonOptionalSystemOutputParameter";
								if ( null != checkReport )
								{
									l= Level.FINEST;
									r= ResultType.INFO;
								}
								else
									l= Level.FINE;
								// Leaves allOK unchanged, so write-side findings never make the
								// check fail.
								allOK&= true;
							case READ:
								if ( null == msg )
									msg= "ProcModelChecks.DisabledNonOptionalInputParameter";
							case SYSTEM_READ:
								if ( null == msg )
									msg= "ProcModelChecks.DisabledNonOptionalSystemInputParameter";
							break;
							default:
							break;
						}
						// Only reached for access types the switch does not list.
						if ( null == msg )
							msg= "ProcModelChecks.DisabledParameterUnknownAccessType";

						// l is still null only when no write case ran: read, system read or
						// unknown access, which all count as failures.
						if ( null == l )
						{
							if ( null != checkReport )
							{
								l= Level.FINE;
								r= ResultType.FAILURE;
							}
							else
								l= Level.WARNING;
							allOK= false;
						}

						if ( checkReport != null )
						{
							URI[] affectedElements= new URI[] { getParameterIdentifier( checkReport.getBase(), node,
									node.getExecutableBusinessProcess(), parameter ) };
							addLocalisedReportEntry( checkReport, ID, r, affectedElements, msg, getProvider(), node, parameter );
						}
						// Localised again with Locale.ROOT for the log line, whether or not a
						// report exists.
						msg= getLocalisedMessage( msg, Locale.ROOT, getProvider(), checkReport, node, parameter );
						logger.log( l, msg );
					}
				}
			}
		}

		return allOK;
	}

}
