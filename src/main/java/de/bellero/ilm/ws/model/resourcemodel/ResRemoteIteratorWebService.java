package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.logging.Logger;

/**
 * WEB service class to handle remote iterators for resources.
 */
public class ResRemoteIteratorWebService
		extends
		RemoteIteratorWebService< Resource, de.bellero.ilm.model.resourcemodel.Resource, ResInitialRemoteIteratorData, ResRemoteIteratorData > {

	/** Logger. */
	private static Logger logger = null;

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public ResRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// The conversion is wrapped by ObjectTools.transformNullSafe for null elements. The logger
		// is looked up on the first conversion, not when the service is built.
		super( ResInitialRemoteIteratorData::new, ResRemoteIteratorData::new,
				ObjectTools.transformNullSafe( res -> Transformation.toIlm( res, getLogger( parent ) ) ), parent );
	}

	/**
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}, provides the log service.
	 * @return Logger to use.
	 */
	private static Logger getLogger( AbstractSubResourceWebService< ? > parent ) {
		// The logger is static and shared by all instances. The first parent to get here supplies
		// it from its log service, and other parents are never consulted.
		if ( logger == null ) {
			logger = parent.getLogService().getClassSpecificJulLogger( ResRemoteIteratorWebService.class );
		}
		return logger;
	}
}
