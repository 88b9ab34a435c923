/*
 * Serves remote iterators over resource instances. Each instance is converted to the ILM form, and
 * a logger is passed into the conversion. The logger is created on first use from a parent's log
 * service and cached in a static field shared by all instances of this class.
 */
package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.logging.Logger;

/**
 * WEB service class to handle remote iterators for resource instances.
 */
public class ResInstRemoteIteratorWebService extends
		RemoteIteratorWebService< ResourceInstance, de.bellero.ilm.model.resourcemodel.ResourceInstance, ResInstInitialRemoteIteratorData, ResInstRemoteIteratorData > {

	/** Logger. */
	private static Logger logger = null;

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public ResInstRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// getLogger runs inside the lambda, so the logger is fetched when an element is converted,
		// not when the service is built.
		super( ResInstInitialRemoteIteratorData::new, ResInstRemoteIteratorData::new,
				ObjectTools.transformNullSafe( ri -> Transformation.toIlm( ri, getLogger( parent ) ) ), parent );
	}

	/**
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 * @return The logger.
	 */
	private static Logger getLogger( AbstractSubResourceWebService< ? > parent ) {
		// The field is static, so once it is set, the log services of later parents are never
		// consulted.
		if ( logger == null ) {
			logger = parent.getLogService().getClassSpecificJulLogger( ResInstRemoteIteratorWebService.class );
		}
		return logger;
	}
}
