/*
 * Serves remote iterators over org-model entities and converts each one to the ILM entity. The
 * AttributeMetaData given to init as extra data is bound into the conversion function. All
 * entities of one iterator are therefore converted with the same metadata.
 */
package de.bellero.ilm.ws.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;

import java.util.function.Function;

/**
 * WEB-Service for remote iterators for entities.
 */
public class EntityRemoteIteratorWebService
		extends
		AddDataTransformatorRemoteIteratorWebService< Entity, de.bellero.ilm.model.orgmodel.Entity, AttributeMetaData, EntityInitialRemoteIteratorData, EntityRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public EntityRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( EntityInitialRemoteIteratorData::new, EntityRemoteIteratorData::new, parent );
	}

	@Override
	public Function< Entity, de.bellero.ilm.model.orgmodel.Entity > getTransformator( AttributeMetaData amd ) {
		// Each init calls this method again and gets a new lambda, so iterators created with
		// different metadata keep their own.
		return e -> Transformation.toIlm( e, amd );
	}
}
