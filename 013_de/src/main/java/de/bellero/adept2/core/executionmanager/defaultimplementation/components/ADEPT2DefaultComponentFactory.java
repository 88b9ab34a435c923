package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Schnittstelle.
 */
public interface ADEPT2DefaultComponentFactory {

  ExecutableBusinessProcessInstance getDummyActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName, PluginData pluginData);

  ExecutableBusinessProcessInstance getDummyDecisionActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName, PluginData pluginData);

  ExecutableBusinessProcessInstance getStartActivityInstance(Template template, Node startNode, ParameterDataContext startDataContext, String pkName);

  ExecutableBusinessProcessInstance getEndActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName);
}
