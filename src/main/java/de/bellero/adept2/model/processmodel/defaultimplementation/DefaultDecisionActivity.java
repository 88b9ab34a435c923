/*
 * Defines a decision activity: an activity that also holds a decision parameter and decision
 * statements grouped by the edge code each one leads to. Both constructors hand the
 * decision-activity type and the common activity data to the superclass, then call
 * initialiseEdgeDecisionMappings to turn the edge-code mapping into three lookup maps. The lookup
 * getters read only those maps, which are not changed after construction. Equality and hashing add
 * the decision parameter and all three maps to the superclass result.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 * Business activities with that business process type are controlling the paths
 * that are executed based on the returned integer of their operation.
 * </p>
 * 
 * <p>
 * A decision activity is chosen if an edge code is returned that is assigned
 * to it.
 * </p>
 * 
 */
public class DefaultDecisionActivity extends DefaultActivity implements DecisionActivity {

  private static final long serialVersionUID = 4229036361376056097L;

  private ProcessModelParameter decisionParameter;

  /**
   * Keyed by decision ID. If a decision ID appears more than once in the mapping, the later
   * statement replaces the earlier one, so this map can hold fewer entries than the arrays in
   * decisionIDs.
   */
  private HashMap<Long, DecisionStatement> decisionStatements;

  /**
   * Maps a decision ID to the edge code it was listed under. For a duplicate ID, the last edge
   * code visited wins, and that depends on the iteration order of the given map.
   */
  private HashMap<Long, Long> edgeCodes;

  /**
   * Maps an edge code to the IDs of its statements, in the iteration order of that edge code's
   * collection.
   */
  private HashMap<Long, long[]> decisionIDs;

  public DefaultDecisionActivity(UUID id, String executableComponentName, String operationName, String configurationName, String name, String description, String implementationClass,
          Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
          ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
          Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins, ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
          ParameterChangePolicy parameterChangePolicy, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
          Map<String, String> userAttributes, ProcessModelParameter decisionParameter, Map<Long, Collection<DecisionStatement>> decisionMapping) {
    super(EBPType.DECISION_ACTIVITY, id, executableComponentName, operationName, configurationName, name, description, implementationClass, separatedClassPaths, classLoaderUsage,
            systemComponentSignature, guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, configuration, testConfiguration,
            parameterChangePolicy, inputParameters, outputParameters, pluginData, userAttributes);
    // decisionMapping must be non-null, because the initialiser calls size() on it straight away.
    initialiseEdgeDecisionMappings(decisionMapping);
    setDecisionParameter(decisionParameter);
  }

  public DefaultDecisionActivity(Activity activity, ProcessModelParameter decisionParameter, Map<Long, Collection<DecisionStatement>> decisionMapping) {
    // Copies every attribute from the given activity, its read and write parameter sets included.
    // The activity itself is passed as the plugin data container.
    super(EBPType.DECISION_ACTIVITY, activity.getID(), activity.getExecutableComponentName(), activity.getOperationName(), activity.getConfigurationName(), activity.getActivityName(),
            activity.getDescription(), activity.getImplementationClass(), activity.getSeparatedClassPaths(), activity.getClassLoaderUsage(), activity.getSystemComponent(),
            activity.getGUIContextID(), activity.getExecutionControlProperties(), activity.supportsViewOnly(), activity.supportsTestExecution(), activity.getIconID(),
            activity.getAttributeOrigins(), activity.getConfiguration(), activity.getTestConfiguration(), activity.getParameterChangePolicy(),
            activity.getParameters(ActivityConstants.AccessType.READ), activity.getParameters(ActivityConstants.AccessType.WRITE), activity, activity.getUserAttributes());
    initialiseEdgeDecisionMappings(decisionMapping);
    setDecisionParameter(decisionParameter);
  }

  @Override
  public long[] getDecisionIDs() {
    // The array has one slot per distinct decision ID and follows HashMap iteration order, not
    // edge-code order. For example, {0:[1,2], 1:[3]} yields the three IDs 1, 2 and 3 in no fixed
    // order.
    long[] result = new long[decisionStatements.values().size()];
    int i = 0;
    for (DecisionStatement d : decisionStatements.values()) {
      result[i++] = d.getDecisionID();
    }
    return result;
  }

  @Override
  public String getDecisionLabel(long decisionID) {
    // For an unknown decision ID, get returns null and the call on it throws a
    // NullPointerException.
    return decisionStatements.get(decisionID).getDecisionLabel();
  }

  @Override
  public DecisionStatement getDecisionStatement(long decisionID) {
    return decisionStatements.get(decisionID);
  }

  @Override
  public ProcessModelParameter getDecisionParameter() {
    return decisionParameter;
  }

  /**
   * Sets the parameter that is used to choose the correct decision
   * 
   * @param decisionParameter
   */
  private void setDecisionParameter(ProcessModelParameter decisionParameter) {
    this.decisionParameter = decisionParameter;

  }

  @Override
  public Map<Long, DecisionStatement> getDecisionStatements() {
    // A read-only view over the live map, so later entries would be visible through it.
    return Collections.unmodifiableMap(decisionStatements);
  }

  @Override
  public long[] getDecisionID(long edgeCode) {
    // Returns the array stored in the map itself, not a copy. An unknown edge code yields null.
    return decisionIDs.get(edgeCode);
  }

  @Override
  public long getEdgeCode(long decisionID) {
    // For an unknown decision ID, get returns null and auto-unboxing it to long throws a
    // NullPointerException.
    return edgeCodes.get(decisionID);
  }

  private void initialiseEdgeDecisionMappings(Map<Long, Collection<DecisionStatement>> edgeCodesForDecisionIDs) {
    this.decisionStatements = new HashMap<Long, DecisionStatement>();
    this.decisionIDs = new HashMap<Long, long[]>();
    // The capacity is sized by the number of edge codes, although the map receives one entry per
    // decision ID. This only affects the initial capacity.
    this.edgeCodes = new HashMap<>(edgeCodesForDecisionIDs.size());
    for (Map.Entry<Long, Collection<DecisionStatement>> edgeCodes : edgeCodesForDecisionIDs.entrySet()) {
      long[] decisionIDs = new long[edgeCodes.getValue().size()];
      int i = 0;
      for (DecisionStatement statement : edgeCodes.getValue()) {
        this.decisionStatements.put(statement.getDecisionID(), statement);
        decisionIDs[i++] = statement.getDecisionID();

        // Trace: {5:[A(id 1), B(id 2)]} gives decisionStatements {1:A, 2:B}, edgeCodes {1:5, 2:5}
        // and decisionIDs {5:[1,2]}.
        this.edgeCodes.put(statement.getDecisionID(), edgeCodes.getKey());
      }
      this.decisionIDs.put(edgeCodes.getKey(), decisionIDs);
    }
  }

  @Override
  public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
    Activity act = this;
    // A localised view is used only when both factory and locale are given and the locale is not
    // ROOT. Otherwise this object is formatted directly.
    if (null != locFac && null != loc && !Locale.ROOT.equals(loc)) {
      act = locFac.createLocalisedView(Activity.class, act, loc);
    }
    // Produces, for example, 'Decision Activity component.operation.name (id)'.
    return String.format("'Decision Activity %s.%s.%s (%s)'", act.getExecutableComponentName(), act.getOperationName(), act.getActivityName(), act.getID());
  }

  @Override
  public boolean subEquals(Object obj) {
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }

    // This point is reached only when the superclass comparison returned true, and the cast
    // assumes obj is a DefaultDecisionActivity.
    DefaultDecisionActivity other = (DefaultDecisionActivity) obj;

    ret &= HashCalc.equals(decisionParameter, other.decisionParameter);
    ret &= HashCalc.equals(decisionStatements, other.decisionStatements);
    ret &= HashCalc.equals(edgeCodes, other.edgeCodes);
    ret &= HashCalc.equals(decisionIDs, other.decisionIDs);

    return ret;
  }

  @Override
  public int subHashCode() {
    // Seeded with the runtime class, then fed the superclass hash and the same four fields that
    // subEquals compares, so objects that compare equal get the same hash.
    HashCalc hash = new HashCalc(getClass());

    hash.feed(super.subHashCode());
    hash.feed(decisionParameter);
    hash.feed(decisionStatements);
    hash.feed(edgeCodes);
    hash.feed(decisionIDs);

    return hash.hashCode();
  }
}
