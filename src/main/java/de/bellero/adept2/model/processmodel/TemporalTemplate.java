package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;

import java.util.Set;

/**
 * Interface for temporal templates. Extends the interface {@link Template} by basic time related methods. Extended versions of the {@link TemporalTemplate} will provide an integrated implementation of the extended functionality of the extended temporal templates
 * 
 */
public interface TemporalTemplate extends Template
{
	/**
	 * Get the process duration element associated with the {@link Template}. This returned
	 * {@link ProcessDuration} must be connected with at least one activity. If we have no temporal
	 * information for the process template, we can return an instance of the ProcessDuration, which
	 * is empty. Extended Templates are have to deliver a custom implementation for ProcessDuration
	 * with extended information.
	 * 
	 * @return Associated process duration
	 */
	ProcessDuration getProcessDuration();

	/**
	 * Get the start FixedDate associated with the {@link Template}. Returned FixedDate must not be
	 * connected to any the {@link Node}s. If the template does not have any temporal information,
	 * we can construct an FixedDate without fixation.
	 * 
	 * @return Fixed Start Date
	 */
	FixedDate getStartFixedDate();

	/**
	 * Roughly the same as {@link TemporalTemplate#getStartFixedDate()}, but for completion fixed
	 * dates.
	 * 
	 * @return Fixed Completion Date
	 */
	FixedDate getCompletionFixedDate();

	/**
	 * Sometimes it is necessary, to restrict persons that do the start or completion of a process.
	 * Therefore an ScheduleRestrictedElement has to be connected with the process. If the template
	 * does not have any temporal information, we can construct an FixedDate without fixation.
	 * 
	 * @return Associated ScheduleRestrictedElement for template start
	 */
	ScheduleRestrictedElement getStartScheduleRestrictedElement();

	/**
	 * Roughly the same as {@link TemporalTemplate#getStartScheduleRestrictedElement()}, but for
	 * completion schedules
	 * 
	 * @return Associated ScheduleRestrictedElement for template completion
	 */
	ScheduleRestrictedElement getCompletionScheduleRestrictedElement();

	/**
	 * Start triggers of a process can be set within a ValidityPeriod. Also if the process can be
	 * started or completed, this ValidityPeriod specify the time indices on which process is
	 * startable and also the time range. If the template does not have any temporal information, we
	 * can construct an ValidityPeriod without activation.
	 * 
	 * @return Associated ValidityPeriod for template start
	 */
	ValidityPeriod getStartValidityPeriod();

	/**
	 * Roughly the same as {@link TemporalTemplate#getStartValidityPeriod()}, but for completion validity period
	 * 
	 * @return Associated ValidityPeriod for template completion
	 */
	ValidityPeriod getCompletionValidityPeriod();

	/**
	 * The temporal interconnections between two nodes sometimes has to be limited to ensure
	 * execution within a specific time range. These information is saved within a time-lag. The
	 * default implementation should return all TimeLags knowing about. We pass the ids of two
	 * {@link Node}s and a {@link TimeModelConstants.RelationType} to add the likely time lag. This method needs to
	 * return one TimeLag, even if there is more than one time lag constraint. Implementation needs
	 * to know, that there are more than one possible time-lag.
	 * 
	 * @param startNodeId First node id.
	 * @param endNodeId Second node id.
	 * @param relationType Type of the relation.
	 * @return TimeLag if exists, else null.
	 */
	TimeLag getTimeLagConstraint(int startNodeId, int endNodeId, TimeModelConstants.RelationType relationType);

	/**
	 * This method return all time-lag constraints of two nodes. To get all time lags, provide the
	 * function two IDs of nodes, which are then combined inside case of StartNode to EndNode
	 * 
	 * @param fromId
	 * @param toId
	 * @return All time-lag constraints between two nodes put inside an array.
	 */
	TimeLag[] getTimeLagsConstraint(int fromId, int toId);

	/**
	 * return the according {@link TemporalNode} of the given node identifier
	 * 
	 * @param nodeId node identifier
	 * @return {@link TemporalNode} of the given node identifier
	 */
	TemporalNode getNode(int nodeId);

	/**
	 * returns all temporal nodes
	 * 
	 * @return all temporal nodes
	 */
	Set<TemporalNode> getTemporalNodes();

}
