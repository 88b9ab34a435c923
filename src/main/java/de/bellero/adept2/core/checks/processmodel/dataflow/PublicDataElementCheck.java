/*
 * Fails a template for each data element that is public and has the user-defined data type. Every
 * hit sets the result to false. With a report it also adds a failure entry, and it is logged in
 * the root locale either way.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.common.LocalisedCheckReport.getLocalisedMessage;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getDataElementIdentifier;
import static nl.GlobalMessages.getProvider;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublicDataElementCheck
	implements ProcessTemplateCheck
{
	private static final String ID= "Public Data Element Check";

	protected final Logger logger= LoggerTools.getLogger( ProcessTemplateCheck.class );


	@Override
	public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
	{
		boolean allOK= true;
		// Chosen once per call: WARNING when there is no report to carry the finding, FINE when
		// there is.
		Level l= ( checkReport == null ? Level.WARNING : Level.FINE );

		for ( DataElement dataElement : template.getDataElements() )
		{
			// Both conditions are required; public elements of any other data type pass.
			if ( dataElement.isPublic() && dataElement.getDataType() == AdeptDataType.USERDEFINED )
			{
				allOK= false;
				String msg= "ProcModelChecks.PublicDataElement";
				if ( checkReport != null )
				{
					URI[] affectedElements= new URI[] { getDataElementIdentifier( checkReport.getBase(), dataElement ) };
					// The data type is passed as a non-localised argument alongside the data
					// element.
					addLocalisedReportEntry( checkReport, ID, ResultType.FAILURE, affectedElements, msg, getProvider(), dataElement, nonLoc(
							AdeptDataType.USERDEFINED ) );
				}
				msg= getLocalisedMessage( msg, Locale.ROOT, getProvider(), checkReport, dataElement, nonLoc( AdeptDataType.USERDEFINED ) );
				logger.log( l, msg );
			}
		}

		return allOK;
	}

}
