package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ResumingRuntimeManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worklist handler of the automatic client which submits worklist items for execution or resuming.
 */
public class WorklistHandler extends AbstractWorklistHandler implements ResumingRuntimeManager.AutomaticResumer
{
	/**
	 * Configuration parameter to set whether suspended worklist items (that do not designate when they should be resumed)
	 * should be resumed immediately or not
	 */
	public static final String CONF_RESUME_WITHOUT_TIME = "ResumeWithoutTime";

	/**
	 * Configuration parameter denoting the data directory
	 */
	public static final String CONF_DATA_DIRECTORY = "DataDirectory";


	protected final boolean resumeWithoutTime;

	protected final ClientSessionFactory sessionFactory;

	protected final WorklistItemExecutorService<ClientWorklistItem> itemExecutor;

	protected final ExecutorService resumeTimeStorer;

	protected final LimitedCollection<ClientWorklistItem> runningActivities;

	private final IWLISPersistence persistence;

	private final ObjectEqualityLockManager<EBPInstanceReference> oelm;



	/**
	 * Constructor of a new worklist handler
	 */
	public WorklistHandler( ClientSessionFactory sessionFactory, WorklistManager wlm,
	                        WorklistUpdateConfiguration updateConfiguration,
	                        WorklistItemExecutorService<ClientWorklistItem> itemExecutor,
	                        LimitedCollection<ClientWorklistItem> runningActivities, long recheckTime,
	                        int createWorklistSilentCount, long createWorklistRetryDelay, boolean resumeOnly,
	                        boolean resumeWOTime, ProcessModelFactory pmf, String persistenceDataDir,
	                        long reconnectRecheckTime, Level reconnectLogLevel, LogService logService )
		throws AbortServiceException
	{
		super( "AutomaticClient-WorklistHandler", wlm, updateConfiguration, recheckTime, createWorklistSilentCount,
		       createWorklistRetryDelay, resumeOnly, reconnectRecheckTime, reconnectLogLevel, logService );

		this.sessionFactory = sessionFactory;
		this.itemExecutor = itemExecutor;
		// A single thread runs the resume-time stores one at a time, in submission order.
		// resumeActivity returns without waiting for them.
		resumeTimeStorer = ExecutorTools.createExecutor( 1, "ACResumeTimeStorer", logger, false );
		this.runningActivities = runningActivities;
		resumeWithoutTime = resumeWOTime;
		persistence = new IWLISPersistence( pmf, persistenceDataDir, logService );
		try
		{
			Logger oelmLogger = logService.getClassSpecificJulLogger( ObjectEqualityLockManager.class );
			// A constructor failure is turned into AbortServiceException, so the service does not
			// start without its lock manager.
			oelm = new ObjectEqualityLockManager<>( "Lock for IWLISPersistence", true, oelmLogger );
		}
		catch ( InvocationTargetException e )
		{
			String msg = "Instantiation of the ObjectEqualityLockManager failed. Aborting start.";
			throw new AbortServiceException( msg, e );
		}
	}


	@Override
	public synchronized void terminate()
	{
		try
		{
			super.terminate();
		}
		finally
		{
			// if this handler is no longer active, shut down the executor storing resume times
			if ( !active )
			{
				// shutdown() still runs stores that are already queued. The executor is closed
				// only if super.terminate() left the handler inactive.
				resumeTimeStorer.shutdown();
				ExecutorTools.awaitTermination( resumeTimeStorer );
			}
		}
	}


	@Override
	protected void processCompleteUpdate( Collection<ClientWorklistItem> items, UUID worklistID )
	{
		// A complete update replaces all known state, so tracked running activities are dropped
		// and rebuilt from the new list.
		runningActivities.clear();

		// sort items according to their priority first
		SortedSet<ClientWorklistItem> sortedItems = new TreeSet<>( new WorklistItemPriorityComparator() );
		// The TreeSet orders by priority. Items that the comparator ranks as equal are kept only
		// once.
		sortedItems.addAll( items );
		super.processCompleteUpdate( sortedItems, worklistID );
	}


	@Override
	protected boolean itemProcessable( ClientWorklistItem item )
	{
		// get activityRefType
		String activityReferenceType = item.getActivityReference().getActivityReferenceType();

		// all logical process watchdog items are valid
		if ( activityReferenceType.equals( "de.bellero.LWPActivityReference" ) )
		{
			// LWP watchdog items skip the superclass check and the event filter.
			return true;
		}
		else
		{
			boolean ret = super.itemProcessable( item );
			if ( ret )
			{
				// worklist items with ebpActivityReference can still be EBP-Events
				// which should be filtered
				ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) item.getActivityReference();
				// Items without a component name are kept. Names starting with
				// "de.bellero.events" are filtered out.
				ret = ebpRef.getExecutableComponentName() == null
				      || !ebpRef.getExecutableComponentName().startsWith( "de.bellero.events" );
			}
			return ret;
		}
	}


	/**
	 * @return the {@link IWLISPersistence} instance to be used for storing the resume time of activities in a
	 *         persistent way.
	 */
	protected IWLISPersistence getPersistence()
	{
		return persistence;
	}


	/**
	 * Gets the lock manager which is used for handling activity accesses which is thread safe.
	 * 
	 * @return the lock manager
	 */
	protected ObjectEqualityLockManager<EBPInstanceReference> getLockManager()
	{
		return oelm;
	}



	/**
	 * Checks a given worklist item for its resume time. Depending on the item settings and the entries in the persistence,
	 * the resume time is determined, transfered from the persistence into the item settings etc. The resume time that shall
	 * be used will be contained in the return value, if it exists.
	 * 
	 * @param item the item to be checked
	 * @return the resume time, or <code>null</code>, if the item shall not be resumed at the moment
	 */
	private Long checkAndGetResumeTime( ClientWorklistItem item )
	{
		// Only ADEPT2 and LWP references are checked. Every other type yields null, so such an
		// item is resumed only when resumeWithoutTime is set.
		Long resumeTime = null;
		String referenceType = item.getActivityReference().getActivityReferenceType();
		if ( referenceType.equals( "de.bellero.ADEPT2ActivityReference" )
				|| referenceType.equals( "de.bellero.LWPActivityReference" ) )
		{
			EBPInstanceReference ebpIR = (EBPInstanceReference) item.getActivityReference();

			String resumeDateString = item.getUserAttributeValue( "AutomaticResumeDate" );
			Long persistedResumeTime = getPersistence().getResumeTime( ebpIR );

			if ( resumeDateString != null && resumeDateString.length() > 0 )
			{
				// A non-empty worklist setting wins over the persisted value. A mismatch is only
				// logged, and the persisted entry is left as it is.
				if ( persistedResumeTime != null && !Long.valueOf( resumeDateString ).equals( persistedResumeTime )
				        && logger.isLoggable( Level.WARNING ) )
				{
					String msg = "The automatic resume time of activity '%s' ('%s') has different values in the "
					        + "worklist item settings (%s) and the local persistence (%,d)!";
					msg = String.format( msg, ebpIR, item.getID(), resumeDateString, persistedResumeTime );
					logger.warning( msg );
				}

				resumeTime = Long.valueOf( resumeDateString );
			}
			else if ( persistedResumeTime != null )
			{
				// Treat activities with persisted resume times

				boolean wlStored = storeResumeTime( item, persistedResumeTime );
				// The persisted entry is deleted only after the worklist item holds the value, so
				// the time is always kept in at least one place. If storing fails, the entry stays
				// and is found again at the next check.
				if ( wlStored )
				{
					// delete resume time from persistence
					// (as we already have its value)
					getPersistence().deleteResumeTime( ebpIR );

					if ( logger.isLoggable( Level.INFO ) )
					{
						String msg = "Stored the automatic resume time %,d of "
						        + "activity '%s' ('%s') to the worklist item settings and removed from persistence.";
						msg = String.format( msg, persistedResumeTime, ebpIR, item.getID() );
						logger.info( msg );
					}
				}
				else
				{
					if ( logger.isLoggable( Level.WARNING ) )
					{
						String msg = "Failed to store automatic resume time "
						        + "%,d of activity '%s' ('%s') to the worklist item settings. "
						        + "Trying to resume it anyway with persisted resume time.";
						msg = String.format( msg, persistedResumeTime, ebpIR, item.getID() );
						logger.warning( msg );
					}
				}

				// use queried time:
				resumeTime = persistedResumeTime;
			}
		}

		return resumeTime;
	}


	/**
	 * Stores the given resume time of the given item in the item's user attributes.
	 * 
	 * @param item the item
	 * @param resumeTime the resume time to be set
	 * @return <code>true</code>, if the storing succeeded, <code>false</code> otherwise
	 */
	boolean storeResumeTime( ClientWorklistItem item, long resumeTime )
	{
		// The attribute is set on the local item before the server update. If the update returns
		// false, the local item still carries the new value.
		item.setUserAttributeValue( "AutomaticResumeDate", Long.toString( resumeTime ) );
		// A fresh session token is requested for every update.
		return wlm.getWorklistUpdateManager().updateIndividualSettings( sessionFactory.getSessionToken(), item );
	}


	@Override
	public void resumeActivity( final EBPInstanceReference ebpInstanceReference, final long delay )
	{
		String msg = "The activity '%s' should be resumed in %d ms. Store resume time asynchronously.";
		msg = String.format( msg, ebpInstanceReference, delay );
		logger.finer( msg );

		// The running item is looked up now, on the calling thread. If it is null, the resume time
		// is stored in the local persistence only.
		final ClientWorklistItem item = itemExecutor.getRunningWorklistItem( ebpInstanceReference );
		// The absolute resume time is fixed here, before queuing, so a wait in the single-threaded
		// storer cannot shift it. For example, a delay of 60,000 ms requested at 1,000,000 gives
		// 1,060,000, however late the task runs.
		final long resumeTime = System.currentTimeMillis() + delay;
		resumeTimeStorer.execute( new Runnable( )
		{
			@Override
			public void run()
			{
				try
				{
					// set a write lock on the reference, in order to make sure, that this elemnt cannot be manipulated
					// from another thread.
					getLockManager().getLockForObject( true, ebpInstanceReference );
					// The write lock taken above is held until the finally block. The worklist
					// update and the persistence fallback therefore never run at the same time as
					// another locked access to the same reference.
					try
					{
						if ( item != null )
						{
							removeRunningItem( item );
						}

						if ( item != null )
						{
							if ( storeResumeTime( item, resumeTime ) )
							{
								if ( logger.isLoggable( Level.FINER ) )
								{
									String iMsg = "Set automatic resume for activity '%s' "
									        + "('%s') in %d ms (at %s).";
									iMsg = String.format( iMsg, ebpInstanceReference, item.getID(), delay,
									                      new SimpleDateFormat().format( new Date( resumeTime ) ) );
									logger.finer( iMsg );
								}
							}
							else
							{
								// add to persistence if updating the WL item failed

								getPersistence().storeResumeTime( ebpInstanceReference, resumeTime );
								if ( logger.isLoggable( Level.INFO ) )
								{
									String iMsg = "Set automatic resume for activity '%s' "
									        + "('%s') in %d ms (at %s) in persistence "
									        + "since storing it in the worklist failed.";
									iMsg = String.format( iMsg, ebpInstanceReference, item.getID(), delay,
									                      new SimpleDateFormat().format( new Date( resumeTime ) ) );
									logger.info( iMsg );
								}
							}
						}
						else
						{
							// store to IWLIS if no worklist item could be found

							getPersistence().storeResumeTime( ebpInstanceReference, resumeTime );
							if ( logger.isLoggable( Level.WARNING ) )
							{
								String iMsg = "No worklist item could be found to store "
								        + "automatic resume of '%s' in worklist. Stored it "
								        + "in persistence only.";

								logger.warning( String.format( iMsg, ebpInstanceReference ) );
							}
						}
					}
					finally// unlock the the activity ref to return it to the "common free world"
					{
						getLockManager().unlockObject( true, ebpInstanceReference );
					}
				}
				catch (InterruptedException ie)
				{
					// After an interrupt, this resume time is stored neither in the worklist nor
					// in the persistence.
					String iMsg = String.format( "Unable to store the resume time for item '%s'. Interrupted while "
					        + "trying to get the lock. Without that lock it is not possible to store the resume time '%d' "
					        + "for reference '%s'.", item, resumeTime, ebpInstanceReference );
					logger.log( Level.WARNING, iMsg, ie );
				}
				catch (LockException le)
				{
					String iMsg = String.format( "Unable to unlock item '%s' after storing the resume time in the persistence. "
					        + "The lock type is '%s', the lock owner is '%s'.", item, le.getLockType(), le.getLockOwner() );
					logger.log( Level.SEVERE, iMsg, le );
				}
			}
		} );
	}


	/**
	 * @param item the item to be removed from the running activities
	 * @return <code>true</code> if the item has actually been removed (has not already been removed by another thread),
	 *         <code>false</code> otherwise.
	 */
	protected boolean removeRunningItem( ClientWorklistItem item )
	{
		boolean ret = false;
		String referenceType = item.getActivityReference().getActivityReferenceType();
		// Only ADEPT2 references are tracked as running. For any other type this returns false
		// without touching the collection.
		if ( referenceType.equals( "de.bellero.ADEPT2ActivityReference" ) )
		{
			ret = runningActivities.remove( item );
		}
		return ret;
	}


	@Override
	protected SessionToken createSession()
	{
		return sessionFactory.getSessionToken();
	}


	@Override
	protected void processCompleteUpdate( ClientWorklistItem item, boolean resumeOnly )
	{
		switch ( item.getState() )
		{
		case AVAILABLE:
		case ASSIGNED:
			// With resumeOnly set, available and assigned items are not started, but suspended
			// items are still resumed.
			if ( !resumeOnly )
			{
				String msg = String.format( "Submitting item '%s' ('%s') for execution.",
				                            item.getActivityReference(), item.getID() );
				logger.finer( msg );
				itemExecutor.submit( item );
			}
			else
			{
				String msg = "Ignoring item '%s' ('%s') in state '%s' for execution "
				        + "due to flag 'resume only' being set.";
				msg = String.format( msg, item.getActivityReference(), item.getID(), item.getState() );
				logger.fine( msg );
			}
			break;

		case SUSPENDED:
			Long resumeTime;
			try
			{
				resumeTime = checkAndGetResumeTime( item );
			}
			catch ( NumberFormatException e )
			{
				String msg = String.format( "Found item '%s' ('%s') does have a resume time of '%s' "
				        + "but this is no valid time. Ignoring item.",
				                            item.getActivityReference(), item.getID(),
				                            item.getUserAttributeValue( "AutomaticResumeDate" ) );
				logger.warning( msg );
				break;
			}
			if ( resumeTime != null )
			{
				try
				{
					// This is negative when the resume time has already passed. For example, a
					// time 1,000 ms in the past gives -1,000.
					long fromNow = resumeTime - System.currentTimeMillis();

					String msg = String.format( "Found item '%s' ('%s') for resuming in %d ms. Submitting it.",
					                            item.getActivityReference(), item.getID(), fromNow );
					logger.finer( msg );
					itemExecutor.submit( item, fromNow );
				}
				catch ( NumberFormatException e )
				{
					String msg = String.format( "Found item '%s' ('%s') does have a resume time of '%s' "
					        + "but this is no valid time. Ignoring item.",
					                            item.getActivityReference(), item.getID(), resumeTime );
					logger.warning( msg );
				}
			}
			else if ( resumeWithoutTime )
			{
				String msg = "Submitting suspended item '%s' ('%s') for execution, "
				        + "it has no resume time but all such items should be resumed.";
				msg = String.format( msg, item.getActivityReference(), item.getID() );
				logger.finer( msg );
				// A delay of 0 submits the suspended item for immediate resuming.
				itemExecutor.submit( item, 0L );
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void prepareCompleteUpdate()
	{
		// Everything submitted earlier is withdrawn, so the complete list alone decides what runs.
		itemExecutor.removeAll();
	}

	@Override
	protected void processItemUpdate( WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly )
	{
		ClientWorklistItem updatedItem = itemUpdate.getWorklistItem();
		switch ( itemUpdate.getUpdateType() )
		{
		// Added and changed items are handled alike, by their current state.
		case CHANGED:
		case ADDED:
		case ADDED_OR_CHANGED:
			switch ( updatedItem.getState() )
			{
			case AVAILABLE:
			case ASSIGNED:
				// It is available now, can be removed from list of running
				// activities
				removeRunningItem( updatedItem );

				// do not process items that are available or assigned to the
				// current user if they should not be processed due to configuration
				if ( !resumeOnly )
				{
					if ( logger.isLoggable( Level.FINER ) )
					{
						String msg = String.format( "Submitting retrieved item '%s' ('%s') for execution.",
						                            updatedItem.getActivityReference(), updatedItem.getID() );
						logger.finer( msg );
					}
					itemExecutor.submit( updatedItem );
				}
				else
				{
					if ( logger.isLoggable( Level.FINE ) )
					{
						String msg = "Ignoring item '%s' ('%s') in state '%s' for execution "
						        + "due to flag 'resume only' being set.";
						msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID(),
						                     updatedItem.getState() );
						logger.fine( msg );
					}
				}
				break;

			case SUSPENDED:
				// (re-)add suspended worklist items for resuming if they have a resume time
				removeRunningItem( updatedItem );
				// The running entry is removed first, so a suspended item is never counted as
				// running while it waits for its resume time.
				Long resumeTime;
				try
				{
					resumeTime = checkAndGetResumeTime( updatedItem );
				}
				catch ( NumberFormatException e )
				{
					String msg = String.format( "Retrieved item '%s' ('%s', state: %s) does have a resume time of '%s' "
					        + "but this is no valid time. Ignoring item.",
					                            updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState(),
					                            updatedItem.getUserAttributeValue( "AutomaticResumeDate" ) );
					logger.warning( msg );
					break;
				}
				if ( resumeTime != null )
				{
					try
					{
						long fromNow = resumeTime - System.currentTimeMillis();

						if ( logger.isLoggable( Level.FINER ) )
						{
							String msg = String.format( "Retrieved item '%s' ('%s', state: %s) for resuming in %d ms. "
							        + "Submitting it.",
							                            updatedItem.getActivityReference(), updatedItem.getID(),
							                            updatedItem.getState(), fromNow );
							logger.finer( msg );
						}
						itemExecutor.submit( updatedItem, fromNow );
					}
					catch ( NumberFormatException e )
					{
						String msg = String.format( "Retrieved item '%s' ('%s', state: %s) does have a resume time of '%s' "
						        + "but this is no valid time. Ignoring item.",
						                            updatedItem.getActivityReference(), updatedItem.getID(),
						                            updatedItem.getState(), resumeTime );
						logger.warning( msg );
					}
				}
				else if ( resumeWithoutTime )
				{
					if ( logger.isLoggable( Level.FINER ) )
					{
						String msg = "Submitting suspended item '%s' ('%s') for execution, "
						        + "it has no resume time but all such items should be resumed.";
						msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID() );
						logger.finer( msg );
					}
					itemExecutor.submit( updatedItem, 0L );
				}
				else if ( logger.isLoggable( Level.FINEST ) )
				{
					String msg = "Worklist item '%s' (%s) is not pending for resume and has therefore "
					        + "not signalled automatic resume. Ignoring it.";
					msg = String.format( msg, updatedItem.getActivityReference(), updatedItem.getID() );
					logger.finest( msg );
				}
				break;

			default:
				// do nothing for other items
				if ( logger.isLoggable( Level.FINEST ) )
				{
					String msg = String.format( "Ignore WorklistItemState %s of item '%s'.", updatedItem.getState(),
					                            updatedItem.getID() );
					logger.finest( msg );
				}
			}
			break;
		case REMOVED:
		case REMOVED_OR_NOTHING:
			// Item has been removed from the worklist. Then it must also be removed
			// from the list of running activities
			removeRunningItem( updatedItem );
			break;
		default:
			// An unknown update type fails only when assertions are enabled. Otherwise it is
			// ignored.
			assert false : itemUpdate;
		}
	}

}
