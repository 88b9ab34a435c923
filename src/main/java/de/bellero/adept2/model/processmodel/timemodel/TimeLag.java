package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.globals.TimeModelConstants;

/**
 * Temporal information about a time lag relationship between an activity and an end event.
 */
public interface TimeLag {

  /**
   * Gets the {@link TimeModelConstants.RelationType}.
   * 
   * @return the {@link TimeModelConstants.RelationType}
   */
  @Attribute(name = "RelationType")
  public TimeModelConstants.RelationType getRelationType();


  /**
   * The lower minimum time lag is the earliest point in time at which a successor activity in the model may start (execution phase) after the
   * activity has finished executing (execution phase) (i.e., offset relative to this point in time). It is expressed as a lower bound of a
   * time interval. The lower minimum time lag must be greater than or equal to zero. The lower minimum time lag must be less than or equal to
   * the upper minimum time lag.
   * 
   * @return the lower minimum time lag as a {@link TimePoint}
   */
  @Attribute(name = "LowerMinimumTimeLag")
  public TimePoint getLowerMinimumTimeLag();


  /**
   * The upper minimum time lag is the latest point in time at which a successor activity in the model may start (execution phase) after the
   * activity has finished executing (execution phase) (i.e., offset relative to this point in time). It is expressed as an upper bound of a
   * time interval. The upper minimum time lag must be greater than or equal to zero. The upper minimum time lag must be greater than or equal
   * to the lower minimum time lag.
   * 
   * @return The upper minimum time lag as a {@link TimePoint}
   */
  @Attribute(name = "UpperMinimumTimeLag")
  public TimePoint getUpperMinimumTimeLag();


  /**
   * The lower maximum time lag is the earliest point in time at which a successor activity in the model must no longer start (execution phase)
   * after the activity has finished executing (execution phase) (i.e., offset relative to this point in time), otherwise the constraint will
   * be violated. It is expressed as a lower bound of a time interval. The lower maximum time lag must be greater than or equal to zero. The
   * lower maximum time lag must be less than or equal to the upper maximum time lag.
   * 
   * @return the lower maximum time lag as a {@link TimePoint}
   */
  @Attribute(name = "LowerMaximumTimeLag")
  public TimePoint getLowerMaximumTimeLag();


  /**
   * The upper maximum time lag is the latest point in time at which a successor activity in the model must no longer start (execution phase)
   * after the activity has finished executing (execution phase) (i.e., offset relative to this point in time), otherwise the constraint will
   * be violated. It is expressed as an upper bound of a time interval. The upper maximum time lag must be greater than or equal to zero. The
   * upper maximum time lag must be greater than or equal to the lower maximum time lag.
   * 
   * @return the upper maximum time lag as a {@link TimePoint}
   */
  @Attribute(name = "UpperMaximumTimeLag")
  public TimePoint getUpperMaximumTimeLag();


  /**
   * The expected time lag is the point in time at which the execution phase of a successor activity in the model is expected to start after this
   * activity has finished its execution phase (i.e., offset relative to this point in time). The expected time lag must be greater than or equal
   * to the lower minimum time lag. The expected time lag must be less than or equal to the upper maximum time lag.
   * 
   * @return the expected time lag as a {@link TimePoint}
   */
  @Attribute(name = "ExpectedTimeLag")
  public TimePoint getExpectedTimeLag();


  /**
   * Gets the {@link TimeLagUpdateProcedureData}.
   * 
   * @return the {@link TimeLagUpdateProcedureData}
   */
  @Attribute(name = "TimeLagUpdateHandler")
  public TimeLagUpdateProcedureData getTimeLagUpdateHandler();


  /**
   * Gets the {@link PluginData} describing the detection and handling procedure for temporal exceptions.
   * 
   * @return the {@link PluginData} describing the detection and handling procedure for temporal exceptions
   */
  @Attribute(name = "TemporalExceptionHandlingProcedure")
  public PluginData getTemporalExceptionHandlingProcedure();
  
  /**
   * Gets an object to save escalation data.
   * 
   * @return the object to save escalation data
   */
  @Attribute(name = "EscalationData")
  public EscalationData getEscalationData();  


  /**
   * Sets the {@link TimeModelConstants.RelationType}.
   * 
   * @param relationType The {@link TimeModelConstants.RelationType}
   */
  @AttributeSetter("RelationType")
  public void setRelationType(TimeModelConstants.RelationType relationType);


  /**
   * Sets the lower minimum time lag. For more information please see {@link #getLowerMinimumTimeLag()}
   * 
   * @param timeLag The lower minimum time lag
   * 
   */
  @AttributeSetter("LowerMinimumTimeLag")
  public void setLowerMinimumTimeLag(TimePoint timeLag);


  /**
   * Sets the upper minimum lag. For more information please see {@link #getUpperMinimumTimeLag()}
   * 
   * @param timeLag The upper minimum time lag
   */
  @AttributeSetter("UpperMinimumTimeLag")
  public void setUpperMinimumTimeLag(TimePoint timeLag);


  /**
   * Sets the lower maximum time lag. For more information please see {@link #getLowerMaximumTimeLag()}
   * 
   * @param timeLag The lower maximum time lag
   */
  @AttributeSetter("LowerMaximumTimeLag")
  public void setLowerMaximumTimeLag(TimePoint timeLag);


  /**
   * Sets the upper maximum time lag. For more information please see {@link #getUpperMaximumTimeLag()}
   * 
   * @param timeLag The upper maximum time lag
   */
  @AttributeSetter("UpperMaximumTimeLag")
  public void setUpperMaximumTimeLag(TimePoint timeLag);


  /**
   * Sets the expected time lag. For more information please see {@link #getExpectedTimeLag()}
   * 
   * @param timeLag The expected time lag
   */
  @AttributeSetter("ExpectedTimeLag")
  public void setExpectedTimeLag(TimePoint timeLag);
}
