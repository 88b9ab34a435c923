package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.AbstractEscalationHandling;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData.LevelData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * This plug-in allows to attach multiple {@link EscalationHandling} plug-ins
 * for escalation levels at different timestamps.
 */
public class MultiLevelEscalationHandling extends AbstractEscalationHandling {

	/**
	 * Compares escalations by their threshold (absolute timestamp).
	 */
	public static class LevelDataComparator implements Comparator<MultiLevelEscalationData.LevelData>, Serializable {
		private static final long serialVersionUID = 8108478745608238628L;

		@Override
		public int compare(MultiLevelEscalationData.LevelData o1, MultiLevelEscalationData.LevelData o2) {
			// Ascending by threshold, for example 1000 against 1500 gives -1.
			return Long.signum(o1.getThreshold() - o2.getThreshold());
		}
	}
	
	/** Plugin's id. */
    public static final String ID = "MultiLevelEscalationHandling";
    
    /**
	 * Plug-in data key marking that the first escalation has already been handled.
	 */
	private static final String PD_FIRST_ESCALATION = "FirstEscalation";

	/**
	 * Creates the escalation handling.
	 *
	 * @param config configuration
	 * @param wlm the worklist manager
	 * @throws SecurityTokenIntegrityException if session cannot be initialized
	 */
	public MultiLevelEscalationHandling(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
		super(config, wlm, "MultiLevelEscalationHandling");		
	}
	
	public MultiLevelEscalationHandling(Configuration config, AbstractWorklistManager wlm, Registry r) throws SecurityTokenIntegrityException {
		this(config, wlm);
	}

	

	/**
	 * Determines the reached escalation level, sets the next escalation and
	 * calls the escalation plug-in of the reached level.
	 */
	@Override
	public void deadlineReached(final WorklistItem item,
								final String staffAssignmentRule,
								final long deadline,
								final EscalationMeasures measures,
								SessionToken wmSession,
								PolicyResolution orgModel) {

		// Used only for the log message.
		final long now = System.currentTimeMillis();
		String msg = String.format( "MLEH for '%s' (%s): Deadline '%s' reached, current time is '%s', difference: %s", item.getTitle(), item.getActivityReference(),
									deadline, now, now - deadline );
		this.logger.fine( msg );

		// retrieve plugin data from worklist item
		Map< String, String > pluginDataAttributes = item.getPluginData( ID ).getPluginData();
		// The data view is built over this copy, and the copy is what gets stored at the end. The
		// original map is only used for the first-escalation check.
		Map< String, String > attributes = new HashMap< String, String >( pluginDataAttributes );
		MultiLevelEscalationData data = ModelViewer.createView( attributes, MultiLevelEscalationData.class );
		LevelData[] levelData = data.getLevelData();

		// Only the presence of the key matters, not its stored value.
		boolean firstEscalation = !pluginDataAttributes.containsKey( PD_FIRST_ESCALATION );
		if( firstEscalation ) {
			msg = String.format( "MLEH for '%s' (%s): First escalation, calculating further escalation thresholds.", item.getTitle(),
									item.getActivityReference() );
			this.logger.fine( msg );

			// Relative thresholds (not positive) are transformed into absolute
			// ones based on their threshold reference or, if there is none, on
			// the activation date of the item.
			for( LevelData ld : levelData ) {
				// Zero or negative thresholds are offsets. For example, -3600000 with reference
				// 1000000 becomes 4600000. A reference of 0 means the activation date is used, and
				// a threshold of 0 becomes the reference itself.
				if( ld.getThreshold() <= 0L ) {
					long ref = ld.getThresholdReference();
					if( ref == 0L ) {
						ref = item.getActivationDate();
					}
					long absolute = ref + -ld.getThreshold(); // add negative
																// threshold
					msg = String.format( "MLEH for '%s' (%s): Transformed relative threshold '%s' to absolute threshold '%s'.",
											item.getTitle(), item.getActivityReference(), ld.getThreshold(), absolute );
					this.logger.fine( msg );
					ld.setThreshold( absolute );
				}
			}

			// sort the thresholds to get a timely ascending order
			Arrays.sort( levelData, new LevelDataComparator() );
			data.setLevelData( levelData );

			// Finally, since multiple plug-in datas for multiple escalation
			// plug-ins with e.g. delegations can be set to the same timestamp,
			// we check whether some of them share a timestamp, which would
			// prevent the escalation handler from handling the several
			// escalations correctly, since it cannot find all of those levels.

			// therefore we get refreshed level data, that now is sorted by
			// thresholds.
			levelData = data.getLevelData();

			long lastThreshold = 0; // last threshold for comparison
			msg = String.format( "MLEH for '%s' (%s): First Escalation, listing levels...", item.getTitle(), item.getActivityReference() );
			this.logger.fine( msg );
			for( int i = 0; i < levelData.length; i++ ) {
				long threshold = levelData[i].getThreshold();
				msg = String.format( "MLEH for '%s' (%s): Escalation %s will be '%s' at %s (%s)", item.getTitle(), item.getActivityReference(),
										i, levelData[i].getEscalationPluginData().getPluginID(),
										DateTimeFormat.formatDateTime( threshold ), threshold );
				this.logger.fine( msg );

				// Level lookup below matches deadlines by exact equality, so equal neighbours get
				// 1 ms added to the later one. For example, 5000, 5000 becomes 5000, 5001.
				if( threshold <= lastThreshold ) {
					// if the current threshold is not after the last one we set it
					// 1ms after the last one, therefore preventing equal deadline
					// timestamps
					levelData[i].setThreshold( lastThreshold + 1 );
					msg = String.format( "MLEH for '%s' (%s): Escalations %s and %s have the exact same time, adding an extra millisecond to %s",
											item.getTitle(), item.getActivityReference(), i - 1, i, i );
					this.logger.fine( msg );
				}
				lastThreshold = levelData[i].getThreshold();
			}
		}

		// which level is occurred, zero-based
		int currentDeadlineIndex = -1;
		// The reached level is the one whose threshold equals the deadline exactly.
		for( int i = 0; i < levelData.length; i++ ) {
			LevelData ld = levelData[i];
			if( ld.getThreshold() == deadline ) {
				currentDeadlineIndex = i;
				msg = String.format( "MLEH for '%s' (%s): Current escalation level: %s.", item.getTitle(), item.getActivityReference(), i );
				this.logger.fine( msg );
				break;
			}
		}

		// if we did not encounter the right deadline and have already
		// transferred one, we cannot proceed in any useful way
		if( currentDeadlineIndex == -1 && !firstEscalation ) {
			String message = String.format( "MLEH for '%s' (%s): Could not find the exact deadline and no further escalations are available.",
											item.getTitle(), item.getActivityReference() );
			this.logger.severe( message );
			return;
		}

		// set next escalation
		if( currentDeadlineIndex == data.getLevelData().length - 1 ) { // last
																		// index
			msg = String.format( "MLEH for '%s' (%s): No further escalation levels available.", item.getTitle(), item.getActivityReference() );
			this.logger.info( msg );
		} else {
			// get the timestamp of the the next deadline
			long newEscalationDate = levelData[currentDeadlineIndex + 1].getThreshold();
			msg = String.format( "MLEH for '%s' (%s): Setting next escalation time to %s (%s).", item.getTitle(), item.getActivityReference(),
									DateTimeFormat.formatDateTime( newEscalationDate ), newEscalationDate );
			this.logger.info( msg );
			// update escalation
			measures.setEscalation( wmSession, item, newEscalationDate, ID );
		}

		// we might not have encountered the expected escalation level, skip
		// execution if so
		if( currentDeadlineIndex != -1 ) {
			// execute current escalation measure now

			LevelData currentEscalation = data.getLevelData()[currentDeadlineIndex];
			PluginData pluginData = currentEscalation.getEscalationPluginData();
			String pluginID = pluginData.getPluginID();

			// get escalation plug-in depending on its id
			EscalationHandling levelHandling = getEscalationHandlingPlugin( pluginID );

			// the escalation plug-in of the level gets a wrapped worklist item
			// which provides the plug-in data of this level instead of the
			// plug-in data of this multilevel escalation handling
			WorklistItem wrappedItem = new WrappedWorklistItem( item, pluginData );

			// Collects plug-in data changes that the level plug-in makes, so they can be stored
			// inside this level instead of as separate item plug-in data.
			WrappedMultiLevelMeasures wrappedMeasures = new WrappedMultiLevelMeasures( measures, pluginID, item, this.worklistManager );

			msg = String.format( "MLEH for '%s' (%s): Calling escalation plug-in %s now.", item.getTitle(), item.getActivityReference(), pluginID );
			this.logger.info( msg );
			levelHandling.deadlineReached( wrappedItem, staffAssignmentRule, deadline, wrappedMeasures, wmSession, orgModel );
			msg = String.format( "MLEH for '%s' (%s): Escalation plug-in %s finished.", item.getTitle(), item.getActivityReference(), pluginID );
			this.logger.info( msg );

			// get updated plug-in data from wrapped measures and update it in
			// level datas
			PluginData updatedLevelPluginData = wrappedMeasures.getPluginData();
			// Null when the level plug-in did not change its data.
			if( updatedLevelPluginData != null ) {
				levelData[currentDeadlineIndex].setEscalationPluginData( updatedLevelPluginData );
				msg = String.format( "MLEH for '%s' (%s): Plug-in %s changed the plug-in data.", item.getTitle(), item.getActivityReference(),
										pluginID );
				this.logger.fine( msg );
			}
		}

		// The marker makes later calls skip the threshold normalisation, because the stored
		// thresholds are already absolute and sorted.
		attributes.put( PD_FIRST_ESCALATION, "false" );
		data.setLevelData( levelData );

		// finally update our multilevel escalation handling's plug-in data

		PluginData updatedPluginData = new DefaultPluginData( ID, attributes );

		// Stored on every call that gets here, including the first call where no level matched.
		measures.updatePluginData( wmSession, item, updatedPluginData );
	}

	/**
	 * This method gets the instance of an escalation plug-in by the appropriate
	 * escalationHandlingID. If no plug-in is registered under the specified id
	 * it returns a new instantiation of {@link InternalExceptionMeasure}.
	 */
	private EscalationHandling getEscalationHandlingPlugin(String escalationHandlingID) {
		EscalationHandling ret = this.worklistManager.getEscalationHandling( escalationHandlingID );
		// If there is no such plug-in, we return the exception measure.
		if( ret == null ) {
			// A new instance per lookup, targeting the agent of this handler.
			ret = new InternalExceptionMeasure( this.configuration, this.worklistManager, this.wlmAgent );
		}
		return ret;
	}

}
