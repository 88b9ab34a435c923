package de.bellero.ilm.ws.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.Positive;

/**
 * Web service class to handle simple remote iterators.
 *
 * @param <WJ>
 *         The Java (JDBC ILM) web object.
 * @param <WI>
 *         The ILM web object.
 * @param <I>
 *         {@link InitialRemoteIteratorData} which belongs to the given remote iterator handler.
 * @param <N>
 *         {@link RemoteIteratorData} which belongs to the given remote iterator handler.
 */
public abstract class RemoteIteratorWebService< WJ, WI, I extends InitialRemoteIteratorData< WI >, N extends RemoteIteratorData< WI >>
		extends AddDataTransformatorRemoteIteratorWebService< WJ, WI, Object, I, N > {

	/** The transformator. */
	protected final Function< WJ, WI > transformator;

	/**
	 * Initialize the remote iterator handler.
	 *
	 * @param initDataCreator
	 *            Supplier for initial iterator data.
	 * @param dataCreator
	 *            Supplier for iterator data.
	 * @param transformator
	 *            The transformator.
	 * @param parent
	 *            The parent {@link AbstractSubResourceWebService}.
	 */
	public RemoteIteratorWebService( Supplier< I > initDataCreator, Supplier< N > dataCreator,
			Function< WJ, WI > transformator, AbstractSubResourceWebService< ? > parent ) {
		// The transformator is fixed at construction. It serves every iterator this service
		// creates, whatever additional data is given.
		super( initDataCreator, dataCreator, parent );
		// It is assigned after super, which is enough because getTransformator is only called from
		// init and never from a constructor.
		this.transformator = transformator;
	}

	@Override
	protected Function< WJ, WI > getTransformator( Object addData ) {
		// The additional data is ignored and the same transformator is always returned, so callers
		// may pass null.
		return transformator;
	}

	/**
	 * Initialize a transforming remote iterator.
	 *
	 * @param remIt
	 *            The delegate remote iterator.
	 * @param count
	 *            The number of elements to return.
	 * @return The initial data-object with the first elements.
	 * @throws DataSourceException
	 *             Case of error while accessing the database.
	 * @throws DataConsistencyException
	 *             Inconsistent data.
	 */
	public I init( RemoteIterator< List< WJ >> remIt, @Positive Integer count )
			throws DataSourceException, DataConsistencyException {
		// Passing null as additional data only works because getTransformator above ignores its
		// argument. A subclass overriding it must accept null.
		return super.init( remIt, count, null );
	}
}
