/*
 * Contract for building the executable instances of dummy, dummy decision, start and end
 * activities from a template, one of its nodes and the start data context. Dummy variants also
 * take plug-in data; start and end variants take only the pkName and rely on the instance data
 * container identifier.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.UUID;

/**
 * Schnittstelle.
 */
public interface ADEPT2DefaultComponentFactory {

  /** The identifier of the instance data container parameter of the start and end activities. */
  UUID INSTANCE_DATA_CONTAINER_IDENTIFIER = new UUID(-1L, 0x0080000000000300L);

  /**
   * Dummy and dummy decision activities share the same parameters and differ only in the kind of
   * instance built.
   */
  ExecutableBusinessProcessInstance getDummyActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName, PluginData pluginData);

  ExecutableBusinessProcessInstance getDummyDecisionActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName, PluginData pluginData);

  /**
   * Start and end activities receive no plug-in data.
   */
  ExecutableBusinessProcessInstance getStartActivityInstance(Template template, Node startNode, ParameterDataContext startDataContext, String pkName);

  ExecutableBusinessProcessInstance getEndActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext, String pkName);
}
