package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.util.HashCalc;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 * This class is an implementation of a referenced process.
 * As an extension of ExecutableBusinessProcess it stores
 * the same information and contains a template UUID and a
 * boolean variable which indicates if a forking shall be performed for execution.
 * </p>
 * 
 * @see ExecutableBusinessProcess
 * @see ReferencedProcess
 */
public class DefaultReferencedProcess extends DefaultExecutableBusinessProcess implements ReferencedProcess {

  /**
   * Identifies serialised instances of this class; changing it makes earlier serialised forms
   * unreadable.
   */
  private static final long serialVersionUID = 2640649290240939957L;

  /**
   * Stays null until setTemplateID is called from within this package.
   */
  protected UUID templateID;

  /**
   * False unless setFork(true) is called from within this package.
   */
  private boolean fork;

  /**
   * <p>
   * Constructor for referenced processes.
   * </p>
   * 
   * @param executionControlProperties
   *          that specify the execution behaviour such as
   *          deadline of an referenced process.
   *          Must not be <code>null</code>.
   * @param configuration
   *          of the referenced process.
   * @param testConfiguration
   *          of the referenced process.
   * @param inputParameters
   *          of the referenced process
   * @param outputParameters
   *          of the referenced process
   * @param pluginData
   * @param userAttributes
   * 
   * @see ExecutionControlProperties
   * @see ProcessModelParameter
   */
  public DefaultReferencedProcess(ExecutionControlProperties executionControlProperties, Configuration configuration, Configuration testConfiguration,
          Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData, Map<String, String> userAttributes) {
    // The type is always LWP here, the same as for embedded processes.
    super(EBPType.LWP, executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters, pluginData, userAttributes);
  }

  @Override
  public UUID getTemplateID() {
    return templateID;
  }

  /**
   * Package-private, so the template ID is set only from within this package after construction.
   */
  void setTemplateID(UUID templateID) {
    this.templateID = templateID;
  }

  @Override
  public boolean fork() {
    return fork;
  }

  void setFork(boolean fork) {
    this.fork = fork;
  }

  @Override
  public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
    ReferencedProcess rp = this;
    if (null != locFac && null != loc && !Locale.ROOT.equals(loc)) {
      rp = locFac.createLocalisedView(ReferencedProcess.class, rp, loc);
    }
    // Gives "'Referenced Process <uuid> (forked)'" when forking, and no suffix otherwise. The ID
    // comes from the localised view, the fork flag from this object.
    String forked = "";
    if (fork()) {
      forked = " (forked)";
    }
    return String.format("'Referenced Process %s%s'", rp.getTemplateID(), forked);
  }

  @Override
  public boolean subEquals(Object obj) {
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }

    // Compared through the ReferencedProcess getters, not the fields.
    ReferencedProcess other = (ReferencedProcess) obj;

    ret &= HashCalc.equals(getTemplateID(), other.getTemplateID());
    ret &= (fork() == other.fork());

    return ret;
  }

  @Override
  public int subHashCode() {
    HashCalc hash = new HashCalc(getClass());

    hash.feed(super.subHashCode());
    hash.feed(getTemplateID());
    hash.feed(fork());

    return hash.hashCode();
  }
}
