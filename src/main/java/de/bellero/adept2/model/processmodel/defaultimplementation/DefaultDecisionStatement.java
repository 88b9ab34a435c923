package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A Decision Statement is a element of a <i>Decision Activity</i>. An <i>edge
 * code</i> for <i>edge decisions</i>, interpreted as the index of an input slot
 * of the adjacent gateway node, is mapped to a decision statement. With such a
 * decision the process instance of the respective <i>decision activity</i>
 * shall follow the respective control flow, i.e., take the appropriate input
 * slot of the adjacent gateway node.<br>
 * 
 * The three parts of a decision statement are
 * <ul>
 * <li>a <i>Decision Label</i>, which is used for visualising the decision</li>
 * <li>a <i>Decision Statement</i> that is examined by a component of the
 * runtime system of the process management system</li>
 * <li>a <i>Decision ID</i>, which is a unique id within the <i>Decision
 * Activity</i></li>
 * </ul>
 * </p>
 * 
 * 
 */
public class DefaultDecisionStatement extends SerialisablePluginDataContainer implements DecisionStatement, Comparable<DecisionStatement> {

  private static final long serialVersionUID = 3626345341445828023L;

  /**
   * Must not be null: compareTo calls compareTo on it directly.
   */
  protected String decisionLabel;

  /**
   * May be null; equals and hashCode go through HashCalc.
   */
  protected String decisionStatement;

  /**
   * The ID of this decision within its <i>Decision Activity</i>.
   */
  protected long decisionID;

  /**
   * <p>
   * Creates a new decision statement.
   * </p>
   * 
   * @param decisionLabel
   *          that is the label for the GUI. The GUI may have its localisation.
   *          (Non-null)
   * @param decisionStatement
   *          that is the condition to be evaluated by a component.
   *          (Maybe-null)
   * @param decisionID
   *          intended to be an instance id within a <i>Decision Activity</i>
   * @param supportedPlugins
   * @param pluginData
   * @param userAttributes
   * 
   */
  public DefaultDecisionStatement(String decisionLabel, String decisionStatement, long decisionID, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
          Map<String, String> userAttributes) {
    super(supportedPlugins, pluginData, userAttributes);

    this.decisionLabel = decisionLabel;
    this.decisionStatement = decisionStatement;
    this.decisionID = decisionID;
  }

  @Override
  public long getDecisionID() {
    return decisionID;
  }

  @Override
  public String getDecisionLabel() {
    return decisionLabel;
  }

  @Override
  public String getDecisionStatement() {
    return decisionStatement;
  }

  /**
   * Only the label is returned, so two statements with the same label print identically.
   */
  @Override
  public String toString() {
    return decisionLabel;
  }

  @Override
  public boolean equals(Object obj) {
    boolean ret;

    // The classes must match exactly, so an instance of a subclass never equals an instance of
    // this class.
    ret = (obj != null) && getClass().equals(obj.getClass());
    if (!ret) {
      return ret;
    }

    // From here on, fields are compared through the interface getters.
    DecisionStatement other = (DecisionStatement) obj;

    ret &= HashCalc.equals(getDecisionLabel(), other.getDecisionLabel());
    ret &= HashCalc.equals(getDecisionStatement(), other.getDecisionStatement());
    ret &= (getDecisionID() == other.getDecisionID());

    return ret;
  }

  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(getClass());

    hash.feed(getDecisionLabel());
    hash.feed(getDecisionStatement());
    hash.feed(getDecisionID());

    return hash.hashCode();
  }

  @Override
  public int compareTo(DecisionStatement o) {
    // Orders statements by label first. Ties are broken by decision ID, so statements with equal
    // labels sort by ID.
    int ret = decisionLabel.compareTo(o.getDecisionLabel());
    if (ret == 0) {
      ret = Long.signum(decisionID - o.getDecisionID());
    }
    return ret;
  }
}
