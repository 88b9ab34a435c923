/*
 * Serves remote iterators over identified UDT values and converts each one to its ILM form with
 * one fixed function. The conversion is wrapped together with a function that builds an error text
 * for a failed element.
 */
package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.util.IoToUncheckedFunction;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB service class to handle remote iterators for identified UDT values.
 */
public class IdUdtRemoteIteratorWebService extends
		RemoteIteratorWebService< IdentifiedUdtValue, de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue, IdUdtInitialRemoteIteratorData, IdUdtRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public IdUdtRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// %1$s is filled from the first format argument, the user-defined type of the element
		// being converted.
		super( IdUdtInitialRemoteIteratorData::new, IdUdtRemoteIteratorData::new,
				IoToUncheckedFunction.wrap( Transformation::toIlm,
						i -> String.format(
								"Retrieving value of UDT '%1$s' (of IdentifiedUdtValue) or Base64-encoding it for IdentifiedUdtValue ILM failed.",
								i.getUserDefinedType() ) ),
				parent );
	}
}
