package de.bellero.ilm.ws.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.collection.TransformingRemoteIterator;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorHandler;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Web service class to handle remote iterators.
 *
 * @param <WJ>
 *         The Java (JDBC ILM) web object.
 * @param <WI>
 *         The ILM web object.
 * @param <A>
 *         Any data required for the transformation.
 * @param <I>
 *         {@link InitialRemoteIteratorData} which belongs to the given {@link RemoteIteratorHandler}.
 * @param <N>
 *         {@link RemoteIteratorData} which belongs to the given {@link RemoteIteratorHandler}.
 */
public abstract class AddDataTransformatorRemoteIteratorWebService<WJ, WI, A, I extends InitialRemoteIteratorData< WI >, N extends RemoteIteratorData< WI >>
		extends AbstractSubResourceWebService< RemoteIteratorHandler< WI, I, N > > {

	/**
	 * C'tor.
	 *
	 * @param initDataCreator
	 *            Supplier for initial iterator data.
	 * @param dataCreator
	 *            Supplier for iterator data.
	 * @param parent
	 *            The parent {@link AbstractSubResourceWebService}.
	 */
	public AddDataTransformatorRemoteIteratorWebService( Supplier< I > initDataCreator, Supplier< N > dataCreator,
			AbstractSubResourceWebService< ? > parent ) {
		// Each web service instance gets its own handler. The suppliers go to the handler, which
		// uses them to create the initial and follow-up data objects it returns.
		super( new RemoteIteratorHandler< WI, I, N >( initDataCreator, dataCreator, parent.getLogService() ), parent );
	}

	/**
	 * @param addData
	 *            Any data required for the transformation.
	 * @return The transformator.
	 */
	protected abstract Function< WJ, WI > getTransformator( A addData );

	/**
	 * Initialize a {@link TransformingRemoteIterator}.
	 *
	 * @param remIt
	 *            The delegate remote iterator to be transformed.
	 * @param count
	 *            The number of elements to return.
	 * @param additionalData
	 *            Any data required for the transformation.
	 * @return The initial data-object with the first elements.
	 * @throws DataSourceException
	 *             Case of error while accessing the database.
	 * @throws DataConsistencyException
	 *             Inconsistent data.
	 */
	@SuppressWarnings("unchecked")
	public I init( RemoteIterator< List< WJ >> remIt, @Positive Integer count, A additionalData )
			throws DataSourceException, DataConsistencyException {

		// Handler calls throw the adept2 exception types. Each catch wraps them in the ILM types
		// of the same name, which are the ones this method declares.
		try {
			// The transformator is built for each call, so a subclass can derive it from this
			// call's additional data. Different iterators can then transform with different data.
			Function< WJ, WI > trafo = getTransformator( additionalData );
			// The delegate is wrapped, so the handler only ever sees elements already transformed
			// from WJ to WI.
			return getService().init( new TransformingRemoteIterator< WJ, WI >( remIt, trafo, getLogger() ), count );

		} catch ( de.bellero.adept2.util.DataSourceException dse ) {
			throw new DataSourceException( dse );
		} catch ( de.bellero.adept2.model.common.DataConsistencyException dce ) {
			throw new DataConsistencyException( dce );
		}
	}

	/**
	 * Retrieves the next elements of the iterator associated with the passed <code>id</code>.
	 *
	 * @param id
	 *            ID of the iterator for which the next elements shall be retrieved.
	 * @param count
	 *            The number of elements to be returned.
	 * @param start
	 *            Starting element index for array, <code>0</code> based.
	 * @return An {@link RemoteIteratorData}-object containing the desired transformed elements.
	 * @throws DataSourceException
	 *             Case of error while accessing the database.
	 * @throws DataConsistencyException
	 *             Inconsistent data.
	 */
	public N getNext( @NotNull UUID id, @Positive Integer count, @PositiveOrZero Integer start )
			throws DataSourceException, DataConsistencyException {

		try {
			// By its constraints, count is positive and start is zero or more, with 0 being the
			// first element. The adept2 exceptions are translated as in init.
			return getService().getNext( id, count, start );

		} catch ( de.bellero.adept2.util.DataSourceException dse ) {
			throw new DataSourceException( dse );
		} catch ( de.bellero.adept2.model.common.DataConsistencyException dce ) {
			throw new DataConsistencyException( dce );
		}
	}

	/**
	 * Retrieves the previous elements of the iterator.
	 *
	 * @param id
	 *            ID of the iterator for which the previous elements shall be retrieved.
	 * @param count
	 *            The number of elements to be returned.
	 * @return An {@link RemoteIteratorData}-object containing the desired transformed elements.
	 * @throws DataSourceException
	 *             Case of error while accessing the database.
	 * @throws DataConsistencyException
	 *             Inconsistent data.
	 */
	public N getPrevious( @NotNull UUID id, @NotNull @Positive Integer count )
			throws DataSourceException, DataConsistencyException {

		try {
			// Unlike getNext, this takes no start index. The same translation of adept2 exceptions
			// applies.
			return getService().getPrevious( id, count );

		} catch ( de.bellero.adept2.util.DataSourceException dse ) {
			throw new DataSourceException( dse );
		} catch ( de.bellero.adept2.model.common.DataConsistencyException dce ) {
			throw new DataConsistencyException( dce );
		}
	}

	/**
	 * Resets tracking data of remote iterator.
	 *
	 * @param id
	 *            ID of the iterator to keep alive.
	 * @param aliveTime
	 *            Requested timestamp.
	 * @return iterator timestamp.
	 * @throws IOException
	 *             in case of any I/O problems.
	 */
	@NotNull
	public Long keepAlive( @NotNull UUID id, @NotNull Long aliveTime ) throws IOException {
		// keepAlive and close declare IOException, so handler exceptions pass through here without
		// translation.
		return getService().keepAlive( id, aliveTime );
	}

	/**
	 * Closes the iterator immediately. All open resources will be closed.
	 *
	 * @param id
	 *            ID of the iterator to close.
	 * @throws IOException
	 *             in case of any I/O problems.
	 */
	public void close( @NotNull UUID id ) throws IOException {
		getService().close( id );
	}
}
