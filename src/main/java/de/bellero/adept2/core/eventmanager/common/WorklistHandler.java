package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.automaticclient.AbstractWorklistHandler;
import de.bellero.adept2.core.automaticclient.ItemHandler;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Triple;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Worklist handler of the event manager.
 * 
 * It reacts upon worklist updates to listen for events concerning worklist items. Moreover, it updates those event sources
 * accordingly whenever the corresponding worklist item is no longer needed (due to completion or withdrawal of an activity).
 */
@Deprecated
public class WorklistHandler extends AbstractWorklistHandler
{
	/** The underlying event manager. */
	protected final AbstractEventManager eventManager;

	/** The registry to use. */
	protected final Registry registry;

	/** The number of retries to add an event source in case of exception. */
	protected int addSourceRetries;

	/** The delay (in ms) when retrying to add an event source. */
	protected long addSourceRetryDelay;

	/** All item handlers that are currently being added. */
	protected final Collection<ItemHandler> pendingSelected;

	/**
	 * Each entry in this map contains the event source information of an activity for which the handler has already created an event
	 * source and added it to the event manager. The first triple string provides the event type of the corresponding event source,
	 * followed by the source type and the source ID.
	 */
	protected final Map<EBPInstanceReference, Triple<String, String, String>> runningItems;

	/**
	 * Creates a new worklist handler for the given event manager.
	 * 
	 * @param wlm
	 *            the worklist manager that will be used to retrieve all necessary data
	 * @param updateConfiguration
	 *            which flavor of updates to consider
	 * @param recheckTime
	 *            the sleep time (in milliseconds) between two worklist checks
	 * @param createWorklistSilentCount
	 *            the number of retries before silently failing during the last steps of creating the worklist
	 * @param createWorklistRetryDelay
	 *            the number of milliseconds to wait before the next retry
	 * @param resumeOnly
	 *            if set to true the handler will never supervise previously created selected activities
	 * @param addSourceRetries
	 *            the number of retries to add an event source in case of an exception
	 * @param addSourceRetryDelay
	 *            the delay (in ms) when retrying to add an event source
	 * @param evtMgr
	 *            the event manager this handler works for
	 * @param registry
	 *            the  registry to use
	 * @param reconnectRecheckTime
	 *            the sleep time (in milliseconds) between two reconnect checks
	 * @param reconnectLogLevel
	 *            the server log level while waiting for reconnect
	 */
	public WorklistHandler( WorklistManager wlm, WorklistUpdateConfiguration updateConfiguration, long recheckTime,
	                        int createWorklistSilentCount, long createWorklistRetryDelay, boolean resumeOnly, int addSourceRetries,
	                        long addSourceRetryDelay, AbstractEventManager evtMgr, Registry registry, long reconnectRecheckTime,
	                        Level reconnectLogLevel )
	{
		super( "EventManager-WorklistHandler", wlm, updateConfiguration, recheckTime, createWorklistSilentCount, createWorklistRetryDelay,
			resumeOnly, reconnectRecheckTime, reconnectLogLevel, evtMgr );

		// The checks come after super because Java requires the super call to be the first
		// statement, so the superclass receives evtMgr before it is checked.
		ArgChecks.notNull( evtMgr, "eventManager" ); //$NON-NLS-1$
		ArgChecks.notNull( registry, "registry"); //$NON-NLS-1$

		this.addSourceRetries = addSourceRetries;
		this.addSourceRetryDelay = addSourceRetryDelay;
		this.eventManager = evtMgr;
		this.registry = registry;

		// The collection is shared with every EventSourceAdder and used from several threads,
		// hence the synchronized wrapper. As a HashSet it also drops handlers that are equal to
		// one already pending.
		this.pendingSelected = Collections.synchronizedCollection( new HashSet<ItemHandler>() );
		// A plain HashMap, so every access below synchronizes on runningItems itself.
		this.runningItems = new HashMap<>();
	}

	/**
	 * Only worklist items with the activity reference type
	 * <code>de.bellero.ADEPT2ActivityReference</code> are relevant for an event manager. Additionally, only worklist items whose
	 * <code>getGUIContextID()</code> value equals to the EventContext label or whose context is the NullContext with an executable
	 * component from the events package are considered.
	 * 
	 * @param item
	 *            the worklist item that is to be processed
	 * @return <code>true</code> if the item should be processed, <code>false</code> otherwise
	 */
	@Override
	protected boolean itemProcessable( ClientWorklistItem item )
	{
		String activityReferenceType = item.getActivityReference().getActivityReferenceType();
		// The cast to ADEPT2EBPReference below relies on this reference type check.
		boolean ret = "de.bellero.ADEPT2ActivityReference".equals( activityReferenceType ); //$NON-NLS-1$
		if ( ret )
		{
			ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) item.getActivityReference();
			// EventContext items are always accepted. NullContext items are accepted only if their
			// executable component name starts with the events package prefix.
			ret = "EventContext".equals( ebpRef.getGUIContextID() ) //$NON-NLS-1$
			|| ( "NullContext".equals( ebpRef.getGUIContextID() ) //$NON-NLS-1$
			&& ebpRef.getExecutableComponentName().startsWith( "de.bellero.events" ) ); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * This method creates a new session via the event manager.
	 * 
	 * @return the newly created <code>SessionToken</code>
	 */
	@Override
	protected SessionToken createSession()
	{
		return eventManager.createSession();
	}

	/**
	 * @param item
	 *            the current item to handle
	 * @param resumeOnly
	 *            if set to <code>true</code> the handler will never supervise previously created selected activities
	 */
	@Override
	protected void processCompleteUpdate( ClientWorklistItem item, boolean resumeOnly )
	{
		switch ( item.getState() )
		{
			case AVAILABLE:
			case ASSIGNED:
				// With resumeOnly, AVAILABLE and ASSIGNED items stop here. Otherwise they fall
				// through and are polled like SUSPENDED items.
				if ( resumeOnly )
				{
					String msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set."; //$NON-NLS-1$
					msg = String.format( msg, item.getActivityReference(), item.getID(), item.getState() );
					logger.fine( msg );
					break;
				}
			case SUSPENDED:
				String msg = String.format( "Submitting %s item '%s' (ID: %s) for polling.", item.getState().name(), //$NON-NLS-1$
					item.getActivityReference(), item.getID() );
				logger.finer( msg );
				ItemHandler adder = createItemHandler( item );
				pendingSelected.add( adder );
				adder.run();
				break;
			default:
				break;
		}
	}

	/**
	 * Invalidates all running {@link EventSourceAdder} and aborts all {@link EventSource}.
	 */
	@Override
	protected void prepareCompleteUpdate()
	{
		String msg = "Preparing complete update by invalidating current event soure adder and aborting current event sources."; //$NON-NLS-1$
		logger.finer( msg );

		Collection<ItemHandler> copy;
		synchronized ( pendingSelected )
		{
			// Copying and clearing under the lock, then invalidating outside it, keeps handler
			// code from running while pendingSelected is locked.
			copy = new HashSet<>( pendingSelected );
			pendingSelected.clear();
		}
		
		msg = String.format( "Invalidating %,d event source adder.", copy.size() ); //$NON-NLS-1$
		logger.finer( msg );

		for ( ItemHandler itemHandler : copy )
		{
			itemHandler.invalidate();
		}

		synchronized ( runningItems )
		{
			// An explicit iterator is needed so entries can be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<Map.Entry<EBPInstanceReference, Triple<String, String, String>>> itemIterator = runningItems.entrySet().iterator();

			msg = String.format( "Aborting %,d event sources.", runningItems.size() ); //$NON-NLS-1$
			logger.finer( msg );

			while ( itemIterator.hasNext() )
			{
				Map.Entry<EBPInstanceReference, Triple<String, String, String>> activity = itemIterator.next();
				Triple<String, String, String> triple = activity.getValue();
				if ( triple == null )
				{
					// The source is still being added; dropping the reservation lets its adder remove it.
					itemIterator.remove();
					continue;
				}

				EventSource<?> source = eventManager.removeEventSource( createSession(),
					triple.getFirst(), triple.getSecond(), triple.getThird() );

				msg = "Removed event source '%s/%s/%s' for activity '%s'."; //$NON-NLS-1$
				msg = String.format( msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey() );
				logger.finest( msg );

				// Activity event handlers of the removed source have to forget the source explicitly.
				if ( source != null )
				{
					// The source's handlers may be null, in which case there is nothing to detach.
					Collection<EventHandler> handlers = source.getEventHandler();
					if ( handlers != null )

					{
						for ( EventHandler handler : handlers )
						{
							if ( handler instanceof ActivityEventHandler )
							{
								( (ActivityEventHandler) handler ).remove( source.getID() );

								msg = "Removed event source '%s/%s/%s' for activity '%s' from activity event handler."; //$NON-NLS-1$
								msg = String.format( msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey() );
								logger.finest( msg );
							}
						}
					}
				}

				// The entry is dropped even when the event manager returned no source for it.
				itemIterator.remove();
			}
		}
	}

	/**
	 * For each item added or changed it either creates a new event source or updates the existing one if necessary. If the item was
	 * removed from the worklist, the corresponding event source will get deleted.
	 * 
	 * @param itemUpdate
	 *            all event information regarding the current worklist update
	 * @param resumeOnly
	 *            if set to <code>true</code> the handler will never supervise previously created selected activities
	 */
	@Override
	protected void processItemUpdate( WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly )
	{
		ClientWorklistItem updatedItem = itemUpdate.getWorklistItem();
		String msg = null;

		switch ( itemUpdate.getUpdateType() )
		{
			case CHANGED:
			case ADDED:
			case ADDED_OR_CHANGED:
				switch ( updatedItem.getState() )
				{
					case AVAILABLE:
					case ASSIGNED:
						// Same fall-through as in processCompleteUpdate. Only resumeOnly keeps
						// AVAILABLE and ASSIGNED items from being polled.
						if ( resumeOnly )
						{
							msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set."; //$NON-NLS-1$
							msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState() );
							logger.fine( msg );
							break;
						}
					case SUSPENDED:
						msg = "Submitting retrieved item '%s' ('%s') in state '%s' for polling."; //$NON-NLS-1$
						msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState() );
						logger.finer( msg );

						ItemHandler adder = createItemHandler( updatedItem );
						// The set rejects a handler equal to one already pending, so an item that
						// is currently being added is not started twice.
						if ( pendingSelected.add( adder ) )
						{
							adder.run();
						}
						else
						{
							msg = "Ignoring worklist item '%s' ('%s') in state '%s' since it is currently being added."; //$NON-NLS-1$
							msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState() );
							logger.finer( msg );
						}

						break;
					default:
						msg = "Ignoring worklist state '%s' of item '%s' ('%s')."; //$NON-NLS-1$
						msg = String.format( msg, updatedItem.getState(), updatedItem.getActivityReference(), updatedItem.getID() );
						logger.finest( msg );
						break;
				}

				break;

			case REMOVED:
			case REMOVED_OR_NOTHING:
				msg = "Removing event source for item '%s' ('%s')."; //$NON-NLS-1$
				msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID() );
				logger.finest( msg );
				removeEventSource( updatedItem );
				break;
			default:
				// This only fires with assertions enabled. Otherwise unknown update types are
				// silently ignored.
				assert ( false ) : itemUpdate;
				break;
		}
	}

	/**
	 * @param worklistItem
	 *            the worklist item for which the handler has to be created
	 * @return the event source adder that will try to add the item in case the item is not added already
	 */
	protected ItemHandler createItemHandler( ClientWorklistItem worklistItem )
	{
		// Each call creates a new adder. Deduplication in pendingSelected depends on how
		// EventSourceAdder defines equality.
		return new EventSourceAdder( worklistItem, addSourceRetries, addSourceRetryDelay, this, pendingSelected, eventManager.getScheduledExecutorService(), eventManager, eventManager );
	}

	/**
	 * Add an event source to the event manager depending on the given worklist item.
	 * 
	 * @param item
	 *            the worklist item to create an event source for
	 * @return <code>null</code> if the event source has been added successfully or is already being added, a triple containing the
	 *         thrown exception followed by the retry counter and the delay (in ms) if an exception occurs
	 */
	protected Triple<Throwable, Integer, Long> addEventSource( WorklistItem item )
	{
		EBPInstanceReference activity = (ADEPT2EBPReference) item.getActivityReference();

		String msg = String.format( "Add event source for item '%s', activity '%s' in state '%s'.", item.getID(), activity, item.getState() ); //$NON-NLS-1$
		logger.finer( msg );

		synchronized ( runningItems )
		{
			// An activity that is already running or being added counts as done, and null is
			// returned just as on success.
			if ( runningItems.containsKey( activity ) )
			{
				return null;
			}
			// A null value reserves the activity while its source is being added. A second call
			// for the same activity then returns at the check above, and the finally block removes
			// the reservation again if no triple replaced it.
			runningItems.put( activity, null );
		}

		try
		{
			SimpleSessionContext context = null;

			// Only AVAILABLE items are selected first. ASSIGNED and SUSPENDED items just fetch the
			// session context in production mode.
			boolean select = ( item.getState() == WorklistConstants.WorklistItemState.AVAILABLE );
			try
			{
				if ( select )
				{
					context = eventManager.selectActivity( activity );
				}
				else
				{
					context = eventManager.getSimpleSessionContext( activity, ProcessConstants.ExecutionMode.PRODUCTION );
				}
			}
			catch ( InvalidActivityStateException iase )
			{
				msg = "Could not retrieve simple session context for activity '%s' %s for creating the appropriate DB event source. The activity has an invalid state. This can only happen if the activity has been started meanwhile. Ignoring the corresponding worklist item."; //$NON-NLS-1$
				msg = String.format( msg, activity, select ? "(while selecting)" : "" ); //$NON-NLS-1$ //$NON-NLS-2$
				logger.log( Level.INFO, msg, iase );
				// Null retry values in the triple set these state and agent failures apart from
				// configuration failures, which carry the activity's configured retry settings.
				return new Triple<Throwable, Integer, Long>( iase, null, null );
			}
			catch ( InvalidInstanceStateException iise )
			{
				msg = "Could not retrieve simple session context for activity '%s' %s for creating the appropriate DB event source. The corresponding instance has an invalid state. The worklist should be updated shortly. Ignoring the corresponding worklist item for now, when resuming the instance it will be reconsidered."; //$NON-NLS-1$
				msg = String.format( msg, activity, select ? "(while selecting)" : "" ); //$NON-NLS-1$ //$NON-NLS-2$
				logger.log( Level.FINE, msg, iise );
				return new Triple<Throwable, Integer, Long>( iise, null, null );
			}
			catch ( WrongAgentException wae )
			{
				msg = "Could not retrieve simple session context for activity '%s' for creating the appropriate DB event source. The event manager agent may not start the activity. This can only happen if the activity has been started or selected by another event manager meanwhile. Ignoring the corresponding worklist item."; //$NON-NLS-1$
				msg = String.format( msg, activity );
				logger.log( Level.INFO, msg, wae );
				return new Triple<Throwable, Integer, Long>( wae, null, null );
			}

			SessionToken session = createSession();

			String eventType = null;
			Integer retries = null;
			Long retryDelay = null;
			String sourceType = null;
			String sourceID = null;

			@SuppressWarnings( "unchecked" )
			EventSource<? extends Event> source = null;

			ActivityConfiguration actConf = context.getActivityInstance().getConfiguration();
			eventType = actConf.getString( "EventTypeID" ); //$NON-NLS-1$

			Long longRetries = actConf.getInteger( "RetryCount" ); //$NON-NLS-1$
			if ( longRetries != null )
			{
				// The configured value is a Long and intValue keeps only its low 32 bits, e.g.
				// 4294967299 becomes 3.
				retries = longRetries.intValue();
			}
			// Either retry value may stay null when it is not configured, and it is returned that
			// way with any configuration failure below.
			retryDelay = actConf.getInteger( "RetryDelay" ); //$NON-NLS-1$

			// Check given parameters
			if ( ! ConfigurationTools.stringValid( eventType ) )
			{
				msg = "No event type is configured at activity '%s'. Cannot listen to an event."; //$NON-NLS-1$
				msg = String.format( msg, activity );
				logger.log( Level.WARNING, msg );
				Throwable t = new ConfigurationException( msg );
				return new Triple<Throwable, Integer, Long>( t, retries, retryDelay );
			}

			sourceType = actConf.getString( "SourceTypeID" ); //$NON-NLS-1$
			if ( ! ConfigurationTools.stringValid( sourceType ) )
			{
				msg = "No source type is configured at activity '%s'. Cannot listen to an event."; //$NON-NLS-1$
				msg = String.format( msg, activity );
				logger.log( Level.WARNING, msg );
				Throwable t = new ConfigurationException( msg );
				return new Triple<Throwable, Integer, Long>( t, retries, retryDelay );
			}

			sourceID = actConf.getString( "SourceID" ); //$NON-NLS-1$
			if ( ! ConfigurationTools.stringValid( sourceID ) )
			{
				// Without a configured source ID, the activity reference's string form is used, so
				// each activity gets its own ID.
				sourceID = activity.toString();
			}

			// Pass the session context to the event source.
			Configuration conf = ConfigurationTools.newMapConfiguration( null );
			// The event source gets the activity's session context under the key
			// "SimpleSessionContext".
			conf.addProperty( "SimpleSessionContext", context ); //$NON-NLS-1$

			try
			{
				source = (EventSource<? extends Event>) eventManager.addEventSource( session, eventType, sourceType, sourceID, conf );
				msg = String.format( "Added event source '%s/%s/%s' for item '%s' (activity '%s').", eventType, sourceType, sourceID, item.getID(), activity ); //$NON-NLS-1$
				logger.finest( msg );
			}
			catch ( de.bellero.adept2.base.configuration.ConfigurationException ce )
			{
				msg = "Could not create the event source of type '%s/%s' for activity '%s'. The configuration of the event source is erroneous."; //$NON-NLS-1$
				msg = String.format( msg, eventType, sourceType, activity );
				logger.log( Level.WARNING, msg, ce );
				return new Triple<Throwable, Integer, Long>( ce, retries, retryDelay );
			}
			catch ( ServiceNotKnownException snke )
			{
				msg = "Could not create the event source of type '%s/%s' for activity '%s' since the event source type is unknown. Probably it is not properly configured for the event mananger."; //$NON-NLS-1$
				msg = String.format( msg, eventType, sourceType, activity );
				logger.log( Level.WARNING, msg, snke );
				return new Triple<Throwable, Integer, Long>( snke, retries, retryDelay );
			}

			// Final initialization based on context.
			for ( EventHandler handler : source.getEventHandler() )
			{
				if ( handler instanceof ActivityEventHandler )
				{
					ActivityEventHandler activityHandler = (ActivityEventHandler) handler;
					activityHandler.init( sourceID, context );

					msg = "Initialised activity event handler for event source '%s/%s/%s' for item '%s' (activity '%s')."; //$NON-NLS-1$
					msg = String.format( msg, eventType, sourceType, sourceID, item.getID(), activity );
					logger.finest( msg );
				}
			}

			if ( eventType != null && sourceType != null )
			{
				synchronized ( runningItems )
				{
					Triple<String, String, String> triple = new Triple<String, String, String>( eventType, sourceType, sourceID );
					// Replacing the null reservation with the triple marks the source as running,
					// so the finally block below leaves the entry in place. If the reservation was
					// dropped meanwhile, the item is gone and the source is removed again.
					if ( ! runningItems.containsKey( activity ) )
					{
						eventManager.removeEventSource( session, eventType, sourceType, sourceID );
						return null;
					}
					runningItems.put( activity, triple );
					msg = "Added event source '%s/%s/%s' for item '%s' (activity '%s') to running items."; //$NON-NLS-1$
					msg = String.format( msg, eventType, sourceType, sourceID, item.getID(), activity );
					logger.finest( msg );
				}
			}
		}
		finally
		{
			synchronized ( runningItems )
			{
				// Still null means the add failed or returned early, so the reservation is dropped
				// and a later retry can reserve the activity again. A stored triple is kept.
				if ( runningItems.get( activity ) == null )
				{
					runningItems.remove( activity );
				}
			}
		}

		return null;
	}

	/**
	 * Removes the event source corresponding to the given worklist item.
	 * 
	 * @param item
	 *            the worklist item whose activity's event source needs to be removed
	 */
	protected void removeEventSource( WorklistItem item )
	{
		EBPInstanceReference activity = (ADEPT2EBPReference) item.getActivityReference();
		String msg = String.format( "Remove event source for item '%s', activity '%s'.", item.getID(), activity ); //$NON-NLS-1$
		logger.finest( msg );

		synchronized ( runningItems )
		{
			if ( runningItems.containsKey( activity ) )
			{
				Triple<String, String, String> triple = runningItems.remove( activity );
				if ( triple != null )
				{
					eventManager.removeEventSource( createSession(), triple.getFirst(), triple.getSecond(), triple.getThird() );
				}
			}
		}
	}

}
