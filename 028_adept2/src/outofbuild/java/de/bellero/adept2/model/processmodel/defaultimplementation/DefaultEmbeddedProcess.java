package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.HashCalc;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 * This class is an implementation of the embedded process interface. As an extension of
 * ExecutableBusinessProcess it stores the same information and additionally contains the
 * embedded template and its UUID.
 * </p>
 * 
 * @see ExecutableBusinessProcess
 * @see EmbeddedProcess
 */
public class DefaultEmbeddedProcess extends DefaultExecutableBusinessProcess implements EmbeddedProcess {

  /**
   * Identifies serialised instances of this class; changing it makes earlier serialised forms
   * unreadable.
   */
  private static final long serialVersionUID = -6584381633570531695L;

  /**
   * Stays null until setTemplate is called from within this package.
   */
  protected Template template;

  /**
   * Stays null until setTemplateID is called from within this package.
   */
  protected UUID templateID;

  /**
   * <p>
   * Constructor for embedded processes.
   * </p>
   * 
   * @param executionControlProperties
   *          that specify the execution behaviour such as deadline of an embedded process.
   *          Must not be null.
   * @param configuration
   *          of the embedded process.
   * @param testConfiguration
   *          of the embedded process.
   * @param inputParameters
   *          of the embedded process
   * @param outputParameters
   *          of the embedded process
   * @param pluginData
   * @param userAttributes
   * 
   * @see ExecutionControlProperties
   * @see ProcessModelParameter
   */
  public DefaultEmbeddedProcess(ExecutionControlProperties executionControlProperties, Configuration configuration, Configuration testConfiguration,
          Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData, Map<String, String> userAttributes) {
    // The type is always LWP for this class.
    super(EBPType.LWP, executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters, pluginData, userAttributes);
  }

  @Override
  public Template getTemplate() {
    return template;
  }

  @Override
  public UUID getTemplateID() {
    return templateID;
  }

  /**
   * Package-private, so only code in this package can attach the template after construction.
   */
  void setTemplate(Template template) {
    this.template = template;
  }

  void setTemplateID(UUID templateID) {
    this.templateID = templateID;
  }

  @Override
  public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
    // Gives "'Embedded Process with internal ID <uuid>'" when a template ID is set, and "'Embedded
    // Process'" otherwise. The factory and locale are not used.
    String id = "";
    UUID uuid = getTemplateID();
    if (null != uuid) {
      id = String.format(" with internal ID %s", uuid);
    }
    return String.format("'Embedded Process%s'", id);
  }

  @Override
  public boolean subEquals(Object obj) {
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }

    EmbeddedProcess other = (EmbeddedProcess) obj;

    // Equality includes the whole template, not just its ID.
    ret &= HashCalc.equals(getTemplate(), other.getTemplate());
    ret &= HashCalc.equals(getTemplateID(), other.getTemplateID());

    return ret;
  }

  @Override
  public int subHashCode() {
    HashCalc hash = new HashCalc(getClass());

    hash.feed(super.subHashCode());
    hash.feed(getTemplate());
    hash.feed(getTemplateID());

    return hash.hashCode();
  }

}
