/*
 * Edits the process template embedded in one node of a parent editor's template, with the node
 * given as the last entry of a node id path. The constructor finds that node's embedded process,
 * first unwrapping a variable-parallelism wrapper. It keeps a clone of the embedded template when
 * that template is changeable, and the template itself otherwise. doSave writes the edited
 * template back in one transaction on the parent template: it sorts each parameter into kept
 * connection, disabled or connect-later, removes the node's old executable business process and
 * assigns a new one, rewrapped when the old one was variable-parallel. Equality rests on the
 * parent template id, the node id path and the embedded template id.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.RemoveExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;

public class EmbeddedTemplateInput extends TemplateInput
{
    /**
     * The template this input shows. The constructor sets it to a changeable clone or to the
     * embedded template itself, and each doSave replaces it with the template just saved.
     */
    private Template template;
    
    /**
     * The editor whose template holds the node. Its template is read again on every construction,
     * save, equals and hashCode, so these calls follow whatever template the editor holds at that
     * moment.
     */
    private Editor parentEditor;
    
    /**
     * Only the last entry is resolved, against the parent editor's template, and the array's
     * length sets how many ">" marks getName prints. The array is stored as passed in.
     */
    private int[] nodeIDPath;
    
    public EmbeddedTemplateInput(Editor parentEditor, int[] nodeIDPath)
    {
        // Both checks run before getParentNodeID indexes the path. An empty path is not rejected
        // here, so it fails with an index exception in the lookup below.
        ArgChecks.notNull(parentEditor, "parentEditor");
        ArgChecks.notNull(nodeIDPath, "nodeIDPath");
        this.parentEditor = parentEditor;
        this.nodeIDPath = nodeIDPath;
        
        // A missing node, a node without an EBP, or an EBP that is not an embedded process each
        // throw IllegalArgumentException. As a result, every constructed input refers to an
        // embedded process.
        Node node = parentEditor.getTemplate().getNode(getParentNodeID());
        if (node == null)
        {
            throw new IllegalArgumentException("node does not exist");
        }
        
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        if (ebp == null)
        {
            throw new IllegalArgumentException("node does not have an EBP");
        }
        
        // For a variable-parallelism node, the embedded process sits inside the wrapper as its
        // lightweight process, so it is unwrapped before the type check. doSave unwraps it the
        // same way.
        if (ebp instanceof VariableParallelismEBP)
        {
            ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
        }
        if (!(ebp instanceof EmbeddedProcess))
        {
            throw new IllegalArgumentException("EBP is not an embedded process");
        }
        Template embeddedTemplate = ((EmbeddedProcess) ebp).getTemplate();
        // A changeable template is cloned, so edits in this editor only reach the parent node
        // through doSave. Any other template is shown as it is, and isSaveAllowed then returns
        // false.
        if (embeddedTemplate instanceof ChangeableTemplate)
        {
            ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();
            // The flag is set on the factory before cloning, so the clone is built as a changeable
            // template.
            pmf.setCreateChangeable(true);
            template = ProcessModelTools.cloneTemplate(embeddedTemplate, pmf);
        }
        else
        {
            template = embeddedTemplate;
        }
    }
    
    public Editor getParentEditor()
    {
        return parentEditor;
    }
    
    public int[] getNodeIDPath()
    {
        // Hands out a copy, so callers cannot change the path that equals and hashCode depend on.
        return nodeIDPath.clone();
    }
    
    public int getParentNodeID()
    {
        // The last path entry names the node in the parent editor's template; for the path {4, 12}
        // this returns 12.
        return nodeIDPath[nodeIDPath.length - 1];
    }
    
    @Override
    public String getName()
    {
        StringBuilder name = new StringBuilder();
        // Prints one ">" per path entry as a depth marker; a path of length 2 with the template
        // "Sub" gives ">> Sub".
        for (int i = 0; i < nodeIDPath.length; i++)
        {
            name.append(">");
        }
        name.append(" ").append(template.getName());
        return name.toString();
    }
    
    @Override
    public String getToolTipText()
    {
        // When the parent is itself an embedded input, its tooltip is reused, so the breadcrumb
        // builds up level by level; otherwise the parent's name starts it. With a parent named
        // "Main" and the template "Sub", the tooltip is "Main > Sub", and one level further down
        // it is "Main > Sub > Inner". String.valueOf turns a null part into the text "null"
        // instead of failing.
        IEditorInput parentEditorInput = parentEditor.getEditorInput();
        if (parentEditorInput instanceof EmbeddedTemplateInput)
        {
            return new StringBuilder(String.valueOf(parentEditorInput.getToolTipText())).append(" > ").append(template.getName())
                                                                        .toString();
        }
        else
        {
            return new StringBuilder(String.valueOf(parentEditorInput.getName())).append(" > ").append(template.getName()).toString();
        }
    }
    
    @Override
    public Holder load()
    {
        // Passes the held template on directly with a null second value; nothing is reloaded or
        // copied here.
        return new Holder(template, null);
    }
    
    @Override
    public boolean isSaveAllowed()
    {
        // Only a changeable template can be written back into the parent node.
        return template instanceof ChangeableTemplate;
    }
    
    @Override
    public Holder doSave(Template template, TemplateStatus templateStatus, IProgressMonitor monitor)
    {
        // The cast requires the parent editor to hold a changeable template. The node is looked up
        // again here rather than taken from the constructor's lookup.
        ChangeableTemplate parentTemplate = (ChangeableTemplate) parentEditor.getTemplate();
        Node parentNode = parentTemplate.getNode(getParentNodeID());
        
        // Unwraps the old EBP as the constructor does, and keeps the wrapper in oldVarPar so its
        // parameters and settings can be reused when the new process is wrapped again.
        ExecutableBusinessProcess oldEbp = parentNode.getExecutableBusinessProcess();
        VariableParallelismEBP oldVarPar = null;
        if (oldEbp instanceof VariableParallelismEBP)
        {
            oldVarPar = (VariableParallelismEBP) oldEbp;
            oldEbp = oldVarPar.getLightWeightProcess();
        }
        EmbeddedProcess oldEmbeddedProcess = (EmbeddedProcess) oldEbp;
        
        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        UpdateManager updateManager = mcService.getUpdateManager();
        
        // Every change from here up to EndTransaction forms one transaction on the parent
        // template, labelled with the node's name.
        StartTransaction.performOperation(parentTemplate, updateManager);
        
        ProcessModelFactory pmf = mcService.getProcessModelFactory();
        // The new embedded process wraps the saved template but carries over the old process's
        // template id, configurations, execution-control properties and user attributes; the old
        // process itself is also passed to the factory.
        ExecutableBusinessProcess newProcess = pmf.createEmbeddedProcess(template, parentTemplate.getID(),
                                                                         oldEmbeddedProcess.getTemplateID(),
                                                                         oldEmbeddedProcess.getConfiguration(),
                                                                         oldEmbeddedProcess.getTestConfiguration(),
                                                                         oldEmbeddedProcess.getExecutionControlProperties(),
                                                                         oldEmbeddedProcess,
                                                                         oldEmbeddedProcess.getUserAttributes());
        SessionToken session = mcService.getSessionToken();
        
        // Per access type, the first map holds parameters with no data element and their mapping
        // type, and the second holds parameters bound to an existing data element id. The three
        // sets gather parameters for rebuilding a variable-parallelism wrapper.
        Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = new HashMap<>();
        Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements = new HashMap<>();
        Set<ProcessModelParameter> indexedInputParameters = new HashSet<>();
        Set<ProcessModelParameter> inputParameters = new HashSet<>();
        Set<ProcessModelParameter> outputParameters = new HashSet<>();
        // Both maps get an entry for every activity-related access type, even one with no
        // parameters, so the assign operation receives a map for each of them.
        for (AccessType accessType : AccessType.activityRelatedValues())
        {
            Map<ProcessModelParameter, DataMappingType> without = new HashMap<>();
            paramsWithoutExistingDataElements.put(accessType, without);
            Map<ProcessModelParameter, Integer> with = new HashMap<>();
            paramsWithExistingDataElements.put(accessType, with);
            for (ProcessModelParameter param : template.getParameters(accessType))
            {
                // check if this is the same parameter
                ProcessModelParameter oldParam = oldEmbeddedProcess.getParameter(param.getName(), accessType);
                // A parameter counts as the same when the old process has one with the same name
                // and access type, the same data type, the same UDT name if the type is
                // user-defined, and the same identifier id. Only such parameters can keep their
                // existing data connection.
                if (oldParam != null && param.getDataType() == oldParam.getDataType()
                    && (param.getDataType() != AdeptDataType.USERDEFINED || param.getUDTName().equals(oldParam.getUDTName()))
                    && param.getIdentifierID().equals(oldParam.getIdentifierID()))
                {
                    // its the same parameter
                    
                    // check if connector is already connected in the parent
                    int connectorID = parentNode.getConnector(param.getName(), accessType);
                    // Looks up the data element attached to this connector of the parent node; its
                    // presence decides between keeping the binding and choosing a mapping type.
                    DataElement dataElement = parentTemplate.getDataElement(getParentNodeID(), connectorID);
                    if (dataElement != null)
                    {
                        // the parameter is already connected, thus leave it this way
                        if (oldVarPar != null)
                        {
                            // With a wrapper, the wrapper's own parameter is used and its indexed
                            // status is kept. The parameter is rebuilt only when the optional,
                            // virtual or failure flag differs from the template's.
                            ProcessModelParameter varParameter = oldVarPar.getParameter(param.getName(), accessType);
                            boolean isIndexed = false;
                            isIndexed = oldVarPar.getIndexedInputParameters().contains(varParameter);
                            if (varParameter.isOptional() != param.isOptional()
                                || varParameter.isVirtual() != param.isVirtual()
                                || varParameter.isFailure() != param.isFailure())
                            {
                                // In the rebuilt parameter, write parameters and indexed inputs
                                // keep the wrapper's data type and UDT name, while the others take
                                // the template's. An indexed input is never made optional,
                                // whatever the template says.
                                varParameter = pmf.createProcessModelParameter(param.getName(), param.getDescription(),
                                                                               (accessType != AccessType.WRITE
                                                                                && !isIndexed) ? param.getDataType()
                                                                                               : varParameter.getDataType(),
                                                                               (accessType != AccessType.WRITE
                                                                                && !isIndexed) ? param.getUDTName()
                                                                                               : varParameter.getUDTName(),
                                                                               param.getIdentifierID(),
                                                                               isIndexed ? false : param.isOptional(),
                                                                               param.isVirtual(),
                                                                               param.isFailure(),
                                                                               param.getDefaultValue(),
                                                                               param.getConfiguration(),
                                                                               param,
                                                                               param.getUserAttributes());
                            }
                            // Every access type other than READ counts as an output of the
                            // wrapper.
                            if (accessType == AccessType.READ)
                            {
                                inputParameters.add(varParameter);
                            }
                            else
                            {
                                outputParameters.add(varParameter);
                            }
                            if (isIndexed)
                            {
                                indexedInputParameters.add(varParameter);
                            }
                            with.put(varParameter, dataElement.getID());
                        }
                        else
                        {
                            with.put(param, dataElement.getID());
                        }
                    }
                    else
                    {
                        // the parameter is not connected in the parent
                        DataMappingType type;
                        // An unconnected parameter stays disabled when its connector is among the
                        // parent's disabled connectors for this node. A null array or no matching
                        // id gives CONNECT_LATER.
                        int[] disabledConnectors = parentTemplate.getDisabledConnectors(getParentNodeID(), accessType);
                        if (disabledConnectors != null
                            && Arrays.stream(disabledConnectors).anyMatch(id -> id == connectorID))
                        {
                            type = DataMappingType.DISABLE;
                        }
                        else
                        {
                            type = DataMappingType.CONNECT_LATER;
                        }
                        
                        if (oldVarPar != null)
                        {
                            ProcessModelParameter varParameter = oldVarPar.getParameter(param.getName(), accessType);
                            if (varParameter.isOptional() != param.isOptional()
                                || varParameter.isVirtual() != param.isVirtual()
                                || varParameter.isFailure() != param.isFailure())
                            {
                                // Unlike the connected case, index status is not consulted here.
                                // READ parameters take the template's type and UDT name, and the
                                // others become user-defined with the wrapper's UDT name.
                                varParameter = pmf.createProcessModelParameter(param.getName(), param.getDescription(),
                                                                               accessType == AccessType.READ
                                                                                                 ? param.getDataType()
                                                                                                 : AdeptDataType.USERDEFINED,
                                                                               accessType == AccessType.READ
                                                                                                 ? param.getUDTName()
                                                                                                 : varParameter.getUDTName(),
                                                                               param.getIdentifierID(),
                                                                               param.isOptional(),
                                                                               param.isVirtual(),
                                                                               param.isFailure(),
                                                                               param.getDefaultValue(),
                                                                               param.getConfiguration(),
                                                                               param,
                                                                               param.getUserAttributes());
                            }
                            if (accessType == AccessType.READ)
                            {
                                inputParameters.add(varParameter);
                            }
                            else
                            {
                                outputParameters.add(varParameter);
                            }
                            without.put(varParameter, type);
                        }
                        else
                        {
                            without.put(param, type);
                        }
                    }
                }
                else if (oldVarPar != null)
                {
                    // there is a variable parallelism node
                    ProcessModelParameter varParameter = oldVarPar.getParameter(param.getName(), accessType);
                    // A parameter that is new in the template has no counterpart in the wrapper
                    // and is copied from the template parameter.
                    if (varParameter == null)
                    {
                        // parameter has been added to template and does not exist in process model node
                        varParameter = ProcessModelTools.cloneProcessModelParameter(param, pmf);
                    }
                    else if (varParameter.isOptional() != param.isOptional()
                             || varParameter.isVirtual() != param.isVirtual()
                             || varParameter.isFailure() != param.isFailure())
                    {
                        varParameter = pmf.createProcessModelParameter(param.getName(), param.getDescription(),
                                                                       accessType == AccessType.READ
                                                                                         ? param.getDataType()
                                                                                         : AdeptDataType.USERDEFINED,
                                                                       accessType == AccessType.READ
                                                                                         ? param.getUDTName()
                                                                                         : varParameter.getUDTName(),
                                                                       param.getIdentifierID(),
                                                                       param.isOptional(),
                                                                       param.isVirtual(),
                                                                       param.isFailure(),
                                                                       param.getDefaultValue(),
                                                                       param.getConfiguration(),
                                                                       param,
                                                                       param.getUserAttributes());
                    }
                    // Input parameters of the wrapper take the parameter chosen above unchanged.
                    if (accessType == AccessType.READ)
                    {
                        inputParameters.add(varParameter);
                    }
                    else
                    {
                        // Outputs of a variable-parallelism node become user-defined list types.
                        // The list UDT name is derived from the simple data type when the
                        // parameter has no UDT name, and from its UDT name otherwise. The result
                        // replaces whatever parameter was chosen above.
                        String udtName = param.getUDTName();
                        if (udtName == null)
                        {
                            udtName = SystemDataConstants.getUdtNameListOfSimpleType(param.getDataType());
                        }
                        else
                        {
                            udtName = SystemDataConstants.getUdtNameListOfUdt(udtName);
                        }
                        varParameter = pmf.createProcessModelParameter(param.getName(), param.getDescription(),
                                                                       AdeptDataType.USERDEFINED, udtName,
                                                                       param.getIdentifierID(),
                                                                       param.isOptional(),
                                                                       param.isVirtual(),
                                                                       param.isFailure(),
                                                                       param.getDefaultValue(),
                                                                       param.getConfiguration(),
                                                                       param,
                                                                       param.getUserAttributes());
                        outputParameters.add(varParameter);
                    }
                    // Parameters that are new or changed in a wrapper always start unconnected, to
                    // be connected later.
                    without.put(varParameter, DataMappingType.CONNECT_LATER);
                }
                else
                {
                    // Without a wrapper, a new or changed parameter is added as it is, to be
                    // connected later.
                    without.put(param, DataMappingType.CONNECT_LATER);
                }
            }
        }
        
        // remove EBP
        RemoveExecutableBusinessProcess.performOperation(session, parentTemplate, parentNode, updateManager);
        
        // The old EBP has just been removed. When the node was variable-parallel, the new process
        // is cast to a lightweight process and wrapped again, using the collected sets and the old
        // wrapper's configurations, properties and user attributes.
        if (oldVarPar != null)
        {
            // create new VarPar node
            LightWeightProcess lwp = (LightWeightProcess) newProcess;
            newProcess = pmf.createVariableParallelismEBP(lwp, indexedInputParameters, oldVarPar.getConfiguration(),
                                                          oldVarPar.getTestConfiguration(),
                                                          oldVarPar.getExecutionControlProperties(), inputParameters,
                                                          outputParameters, oldVarPar, oldVarPar.getUserAttributes());
        }
        
        // assign new EBP
        AssignExecutableBusinessProcess.performOperation(session, parentTemplate, parentNode, newProcess,
                                                         paramsWithoutExistingDataElements,
                                                         paramsWithExistingDataElements, updateManager);
        // For a node named "Approve" this gives "Changing embedded process at node Approve.".
        String transactionLabel = String.format("Changing embedded process at node %s.", parentNode.getName());
        EndTransaction.performOperation(parentTemplate, updateManager, transactionLabel);
        
        // The saved template becomes the held one, so later load, getName, equals and hashCode use
        // it. The null return means no new holder is supplied.
        this.template = template;
        
        return null;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EmbeddedTemplateInput))
        {
            return false;
        }
        EmbeddedTemplateInput otherInput = (EmbeddedTemplateInput) obj;
        // Inputs are equal when the parent template ids, the node paths (compared element by
        // element) and the embedded template ids all match; the editor instances themselves are
        // not compared.
        if (parentEditor.getTemplate().getID().equals(otherInput.parentEditor.getTemplate().getID())
            && Arrays.equals(nodeIDPath, otherInput.nodeIDPath)
            && template.getID().equals(otherInput.template.getID()))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // XORs the hashes of the same three parts that equals compares, so equal inputs hash
        // alike. The ids are read fresh on each call.
        return parentEditor.getTemplate().getID().hashCode() ^ Arrays.hashCode(nodeIDPath)
               ^ template.getID().hashCode();
    }
    
}
