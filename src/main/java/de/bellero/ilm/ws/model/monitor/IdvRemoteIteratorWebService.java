/*
 * Serves remote iterators over instance data values and converts each value to the ILM model. The
 * extra data passed to init is a list of template tree data elements. getTransformator binds that
 * list into a per-element function, so every value of one iterator is converted against the same
 * list.
 */
package de.bellero.ilm.ws.model.monitor;

import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.ilm.model.monitor.IdvInitialRemoteIteratorData;
import de.bellero.ilm.model.monitor.IdvRemoteIteratorData;
import de.bellero.ilm.model.monitor.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;

import java.util.List;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for instance data values
 */
public class IdvRemoteIteratorWebService
		extends
		AddDataTransformatorRemoteIteratorWebService< InstanceDataValues, de.bellero.ilm.model.monitor.InstanceDataValues, List< TemplTreeDataElement >, IdvInitialRemoteIteratorData, IdvRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public IdvRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Constructor references supply new initial and follow-up data objects for the handler.
		super( IdvInitialRemoteIteratorData::new, IdvRemoteIteratorData::new, parent );
	}

	@Override
	public Function< InstanceDataValues, de.bellero.ilm.model.monitor.InstanceDataValues > getTransformator(
			List< TemplTreeDataElement > des ) {
		// The lambda captures the list reference, so a change to the list after init shows up in
		// later conversions.
		return i -> Transformation.toIlm( i, des );
	}
}
