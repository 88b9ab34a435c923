/*
 * Builds synthetic activity instances for process nodes that carry no real implementation: plain
 * dummy nodes, decision nodes, start nodes and end nodes. Each method reads the node's read and/or
 * write data edges from the template, turns every connected data element into a
 * ProcessModelParameter through the process model factory, and passes the resulting input and
 * output sets, plus fixed implementation names and context names, to the execution factory. The
 * two factories set in the constructor are the only state and are shared by all four methods.
 * Decision nodes also get a "Select" configuration on their decision parameter that lists the
 * selectable choices.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A default {@link ADEPT2DefaultComponentFactory}.<br>
 * You may want to use your own based on whatever requirements you have, depending on the use case.
 */
public class DefaultADEPT2DefaultComponentFactory implements ADEPT2DefaultComponentFactory
{

  /**
   * Creates every ProcessModelParameter built here and the ActivityConfiguration that carries the
   * decision choices; final, so it is fixed for the factory's lifetime.
   */
  public final ProcessModelFactory processModelFactory;

  /**
   * Creates the ActivityInstance objects and, for decision nodes, wraps one into a decision
   * activity instance.
   */
  public final ExecutionFactory executionFactory;

  /**
   * Constructor
   * 
   * @param processModelFactory
   *          the model factory
   * @param executionFactory
   *          the execution factory
   */
  public DefaultADEPT2DefaultComponentFactory(ProcessModelFactory processModelFactory, ExecutionFactory executionFactory)
  {
    this.processModelFactory = processModelFactory;
    this.executionFactory = executionFactory;
  }

  /**
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getDummyActivityInstance(de.bellero.adept2.model.processmodel.Template,
   *      de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String,
   *      de.bellero.adept2.model.common.PluginData)
   */
  @Override
  public ExecutableBusinessProcessInstance getDummyActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext,
      String pkName, PluginData pluginData)
  {
    // Set to true as soon as any read or write edge is found; it selects the implementation name
    // below and is passed on to createActivityInstance.
    boolean hasParameter = false;
    // A null or empty node name falls back to the node ID, e.g. an unnamed node with ID 7 is shown
    // as "Node #7".
    String dummyName = dummy.getName() != null && dummy.getName().length() > 0 ? dummy.getName() : "Node #" + dummy.getID();
    int dummyID = dummy.getID();
    Set<ProcessModelParameter> inputSet = new HashSet<ProcessModelParameter>();
    Set<ProcessModelParameter> outputSet = new HashSet<ProcessModelParameter>();
    // IDs of the data elements this node reads; each becomes one input parameter.
    int dataElementIDs[] = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.READ);
    for (int j : dataElementIDs) // READ DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.READ);
      // Name, type, UDT name and identifier come from the data element, but optionality comes from
      // the edge, so the same element can be optional for one node and mandatory for another.
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, null, null, null);
      inputSet.add(parameter);
      hasParameter = true;
    }

    // The array variable is reused for the write edges, which become output parameters.
    dataElementIDs = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.WRITE);
    for (int j : dataElementIDs) // WRITE DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.WRITE);
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, null, null, null);
      outputSet.add(parameter);
      hasParameter = true;
    }

    // A node with no data edges at all gets the name "NULL"; a node with even one read or write
    // edge gets the generated form, e.g. one read edge and no write edge still yields
    // "de.bellero.form.GeneratedForm".
    String name = hasParameter ? "de.bellero.form.GeneratedForm" : "NULL";

    String opName = "dummy";

    String acID = "dummy";
    ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(true, false, false);
    // The plugin container is bound to the node; the localisation plugin is registered only when
    // pluginData is non-null, otherwise the container holds no such entry.
    DefaultPluginDataContainer pdGW = new DefaultPluginDataContainer(dummy);
    if (pluginData != null)
      pdGW.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", pluginData);

    // The instance is created with CommonConstants.UUID_NOT_EXISTING instead of an ID of its own
    // and is tied to the template by process type, version and name plus pkName; it uses the
    // generated-form environment and the SWT context name.
    ActivityInstance instance = this.executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, template.getProcessType(),
        template.getVersion(), template.getName(), pkName, name, opName, null, acID, dummyName, dummy.getDescription(),
        "de.bellero.adept2.extensions.generatedforms2.FormToolkitDataBindingEnvironment", null, ClassLoaderUsage.NON_SHARED, null, "EclipseAwareSWTContext",
        executionControlProperties, hasParameter, null, null, null, inputSet, outputSet, startDataContext, null, null, pdGW, null);
    return instance;
  }

  /**
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getDummyDecisionActivityInstance(de.bellero.adept2.model.processmodel.Template,
   *      de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String,
   *      de.bellero.adept2.model.common.PluginData)
   */
  @Override
  public ExecutableBusinessProcessInstance getDummyDecisionActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext,
      String pkName, PluginData pluginData)
  {
    // Same naming fallback as for plain dummy nodes.
    String dummyName = dummy.getName() != null && dummy.getName().length() > 0 ? dummy.getName() : "Node #" + dummy.getID();
    int dummyID = dummy.getID();

    Set<ProcessModelParameter> inputSet = new HashSet<ProcessModelParameter>();
    Set<ProcessModelParameter> outputSet = new HashSet<ProcessModelParameter>();

    // Read edges become inputs as for a plain dummy node; no hasParameter flag is kept here
    // because the generated form is always used.
    int dataElementIDs[] = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.READ);
    for (int j : dataElementIDs) // READ DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.READ);
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, null, null, null);
      inputSet.add(parameter);
    }

    // The node's executable business process must be a DecisionActivity, otherwise this cast
    // throws ClassCastException; the statements are copied into a list in the map's value
    // iteration order.
    DecisionActivity decAct = (DecisionActivity) dummy.getExecutableBusinessProcess();
    List<DecisionStatement> dsList = new ArrayList<DecisionStatement>(decAct.getDecisionStatements().values());

    // Finds the write connector named after the decision parameter, then the data element behind
    // it; only the output parameter for that element receives the choice list.
    int connectorID = dummy.getConnector(decAct.getDecisionParameter().getName(), ActivityConstants.AccessType.WRITE);
    int dataElementID = template.getDataElement(dummyID, connectorID).getID();

    ProcessModelParameter decParam = null;
    // selectable entries of the decision parameter: "id=label (edge: code)", comma separated
    StringBuilder sb = new StringBuilder();
    // Commas inside labels are replaced by spaces so they cannot be taken for the separator; e.g.
    // ID 1 labelled "Yes, go" with edge code 2 and ID 2 labelled "No" with code 3 give "1=Yes  go
    // (edge: 2),2=No (edge: 3),".
    for (long decisionID : decAct.getDecisionIDs())
    {
      sb.append(decisionID);
      sb.append('=');
      sb.append(decAct.getDecisionLabel(decisionID).replace(',', ' '));
      sb.append(" (edge: ");
      sb.append(decAct.getEdgeCode(decisionID));
      sb.append("),");
    }
    // Drops the trailing comma of the last entry; the length check keeps an empty builder
    // unchanged when the decision has no IDs.
    if (sb.length() > 0)
      sb.deleteCharAt(sb.length() - 1);
    // The array is reassigned inside the loop header to the node's written data elements.
    for (int j : dataElementIDs = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.WRITE)) // WRITE DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.WRITE);
      ActivityConfiguration activityConfiguration = null;
      // Only the decision parameter's element gets a configuration; every other output keeps a
      // null configuration.
      if (j == dataElementID)
      {
        Map<String, String> mdv = new HashMap<String, String>(1);
        mdv.put("Select", sb.toString());
        // The map holds the single entry "Select" with the joined choice string, matching the
        // operation name used below.
        activityConfiguration = this.processModelFactory.createActivityConfiguration(mdv, null, null, null);
      }
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, activityConfiguration, null, null);
      outputSet.add(parameter);
      // If no write edge leads to the decision element, decParam stays null and is passed to the
      // decision instance as null.
      if (j == dataElementID)
        decParam = parameter;
    }

    String name = "de.bellero.form.GeneratedForm";

    String opName = "Select";
    String acID = "XORActivity";
    ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(true, false, false);
    DefaultPluginDataContainer pdGW = new DefaultPluginDataContainer(dummy);
    if (pluginData != null)
      pdGW.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", pluginData);

    // Always built with the parameter flag true and the multiline text form environment, whatever
    // edges exist.
    ActivityInstance ai = this.executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, template.getProcessType(),
        template.getVersion(), template.getName(), pkName, name, opName, null, acID, dummyName, dummy.getDescription(),
        "de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.MultilineTextFormEnvironment", null, ClassLoaderUsage.NON_SHARED,
        new byte[1], "EclipseAwareSWTContext", executionControlProperties, true, null, null, null, inputSet, outputSet, startDataContext, null, null,
        pdGW, null);
    // The plain activity instance is wrapped together with the decision parameter and the
    // statement list, so callers receive a decision instance.
    return this.executionFactory.createDecisionActivityInstance(ai, decParam, dsList);
  }

  /**
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getStartActivityInstance(de.bellero.adept2.model.processmodel.Template,
   *      de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String)
   */
  @Override
  public ExecutableBusinessProcessInstance getStartActivityInstance(Template template, Node startNode, ParameterDataContext startDataContext,
      String pkName)
  {
    // An unnamed start node is shown as "StartActivity".
    String dummyName = startNode.getName() != null && startNode.getName().length() > 0 ? startNode.getName() : "StartActivity";
    int dummyID = startNode.getID();
    Set<ProcessModelParameter> inputSet = new HashSet<ProcessModelParameter>();
    // The start node's only input is the instance data container, identified by the shared
    // INSTANCE_DATA_CONTAINER_IDENTIFIER; read edges of the start node are not looked at.
    ProcessModelParameter iDataContainer1in = this.processModelFactory.createProcessModelParameter("InstanceDataContainer",
        "The instance data container", ProcessConstants.AdeptDataType.USERDEFINED, "de.bellero.adept2.base.datamanagement.DataContainer",
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    inputSet.add(iDataContainer1in);

    Set<ProcessModelParameter> outputSet = new HashSet<ProcessModelParameter>();
    int dataElementIDs[] = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.WRITE);
    // Every data element the start node writes becomes an output, i.e. the values the start node
    // supplies to the process.
    for (int j : dataElementIDs) // WRITE DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.WRITE);
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, null, null, null);
      outputSet.add(parameter);
    }

    // Start nodes use implicit proceeding with the "Run" operation and no implementation class.
    String name = "ImplicitProceeding";

    String opName = "Run";
    String acID = "StartActivity";
    // All three control flags are false, unlike the dummy and decision nodes, which pass true as
    // the first one.
    ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(false, false, false);
    DefaultPluginDataContainer pdGW = new DefaultPluginDataContainer(startNode);
    // Uses the "NullContext" context and passes the parameter flag false even when write outputs
    // exist.
    ActivityInstance ai = this.executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, template.getProcessType(),
        template.getVersion(), template.getName(), pkName, name, opName, null, acID, dummyName, startNode.getDescription(),
        "No implementation class needed for the activity instance of the start node!", null, ClassLoaderUsage.NON_SHARED, null, "NullContext",
        executionControlProperties, false, null, null, null, inputSet, outputSet, startDataContext, null, null, pdGW, null);
    return ai;
  }

  /**
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getEndActivityInstance(de.bellero.adept2.model.processmodel.Template,
   *      de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String)
   */
  @Override
  public ExecutableBusinessProcessInstance getEndActivityInstance(Template template, Node dummy, ParameterDataContext startDataContext,
      String pkName)
  {
    // An unnamed end node is shown as "EndActivity".
    String dummyName = dummy.getName() != null && dummy.getName().length() > 0 ? dummy.getName() : "EndActivity";
    int dummyID = dummy.getID();

    Set<ProcessModelParameter> inputSet = new HashSet<ProcessModelParameter>();
    // The end node reads the instance data container plus every data element linked by a read
    // edge.
    ProcessModelParameter iDataContainer1in = this.processModelFactory.createProcessModelParameter("InstanceDataContainer",
        "The instance data container", ProcessConstants.AdeptDataType.USERDEFINED, "de.bellero.adept2.base.datamanagement.DataContainer",
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    inputSet.add(iDataContainer1in);
    int dataElementIDs[] = template.getDataElementsForNode(dummyID, ActivityConstants.AccessType.READ);
    for (int j : dataElementIDs) // READ DATA
    {
      DataElement dataElement = template.getDataElement(j);
      DataEdge dataEdge = template.getDataEdge(dummyID, j, ActivityConstants.AccessType.READ);
      ProcessModelParameter parameter = this.processModelFactory.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(),
          dataElement.getDataType(), dataElement.getUDTName(), dataElement.getIdentifierID(), dataEdge.isOptional(), dataElement.isVirtual(), false,
          null, null, null, null);
      inputSet.add(parameter);
    }

    Set<ProcessModelParameter> outputSet = new HashSet<ProcessModelParameter>();
    // A second, separate parameter object for the container is built for the output side; the end
    // node declares no other output, so the container is all it returns.
    ProcessModelParameter iDataContainer1out = this.processModelFactory.createProcessModelParameter("InstanceDataContainer",
        "The instance data container", ProcessConstants.AdeptDataType.USERDEFINED, "de.bellero.adept2.base.datamanagement.DataContainer",
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    outputSet.add(iDataContainer1out);

    // Same implicit-proceeding name and "Run" operation as the start node.
    String name = "ImplicitProceeding";
    String opName = "Run";
    String acID = "EndActivity";
    ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(false, false, false);
    DefaultPluginDataContainer pdGW = new DefaultPluginDataContainer(dummy);
    // Built like the start instance: "NullContext", all control flags false and the parameter flag
    // false.
    ActivityInstance ai = this.executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, template.getProcessType(),
        template.getVersion(), template.getName(), pkName, name, opName, null, acID, dummyName, dummy.getDescription(),
        "No implementation class needed for the activity instance of the end node!", null, ClassLoaderUsage.NON_SHARED, null, "NullContext",
        executionControlProperties, false, null, null, null, inputSet, outputSet, startDataContext, null, null, pdGW, null);
    return ai;
  }

}
