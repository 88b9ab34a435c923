/*
 * Adapter that lets the generic iterator service emit REST entities. The superclass gets factories
 * for the initial and follow-up data objects, plus the wrapped service. getTransformator supplies
 * the per-entity conversion. It chains two steps: first the wrapped service's own transformator
 * for the given attribute metadata turns the entity into the core model entity, then
 * Transformation.toRest converts that result.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;
import de.bellero.ilm.ws.model.orgmodel.EntityRemoteIteratorWebService;

import java.util.function.Function;

public class EntityRestRemoteIteratorWebService
		extends AddDataTransformatorRemoteIteratorWebService<de.bellero.adept2.model.orgmodel.Entity, Entity, AttributeMetaData, EntityInitialRemoteIteratorData, EntityRemoteIteratorData> {

	protected final EntityRemoteIteratorWebService wrapped;

	public EntityRestRemoteIteratorWebService(EntityRemoteIteratorWebService wrapped) {
		super(EntityInitialRemoteIteratorData::new, EntityRemoteIteratorData::new, wrapped);
		this.wrapped = wrapped;
	}

	@Override
	protected Function<de.bellero.adept2.model.orgmodel.Entity, Entity> getTransformator(AttributeMetaData amd) {
		Function<de.bellero.adept2.model.orgmodel.Entity, de.bellero.ilm.model.orgmodel.Entity> ilmEnt = 
				wrapped.getTransformator(amd);
		return e -> Transformation.toRest(ilmEnt.apply(e));
	}

}
