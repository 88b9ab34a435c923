/*
 * Holds the wizard's state for plugging a template in as a light-weight subprocess that is
 * embedded, referenced or forked, and that may be wrapped for variable parallelism. The first
 * constructor chooses the starting usage from the template status and the existing subprocess.
 * getPossibleTemplateUsageValues derives the allowed choices from the same two inputs.
 * createChangedEBP turns the chosen usage into a new process through the factory. In
 * variable-parallel mode the input and output parameters are kept in maps keyed by name, along
 * with a set of indexed inputs. The replace methods keep that set and the inherited parameter
 * mappings in step with the maps.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PossibleTemplateUsage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.VarParWizardData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultLWPPnPWizardData extends DefaultEBPPnPWizardData implements VarParWizardData
{

	/**
	 * Used in three ways: it is the source of the embedded clone, it supplies the ID for
	 * references, and it is the fallback data container and source of user attributes when there
	 * is no old subprocess.
	 */
	private final Template				template;
	/**
	 * When null, the usage is derived only from the kind of the existing subprocess, both in the
	 * constructor and in the is*Allowed checks.
	 */
	private final TemplateStatus		templateStatus;
	/**
	 * May be null: createChangedEBP then uses defaults, and isEmbeddedAllowed treats null as
	 * allowing embedding.
	 */
	private final LightWeightProcess	oldLWP;
	/**
	 * Current choice, which drives the switch in createChangedEBP; the wizard may overwrite it
	 * through setTemplateUsage.
	 */
	private PossibleTemplateUsage		templateUsage;
	/**
	 * Set to true only when a status exists but the template is usable neither as a subprocess nor
	 * at top level.
	 */
	private boolean						noUsage;

	private boolean						isVarPar	= false;

	private final ProcessModelFactory	pmf;

	// variable parallel execution
	private Set<ProcessModelParameter>	indexedParameters;

	/**
	 * Keyed by parameter name, so two parameters with the same name keep only the one added last.
	 */
	private Map<String, ProcessModelParameter>	inputParameters;
	private Map<String, ProcessModelParameter>	outputParameters;

	public DefaultLWPPnPWizardData(LightWeightProcess ebp, Template template, TemplateStatus status, NodePnPWizardData nodeData,
			ProcessModelFactory pmf)
	{
		super(template, ebp, nodeData);
		this.template = template;
		templateStatus = status;
		oldLWP = ebp;

		this.pmf = pmf;

		this.indexedParameters = new HashSet<>();
		this.inputParameters = new HashMap<>();
		this.outputParameters = new HashMap<>();

		// Example: with no status, an existing ReferencedProcess whose fork() is true stays
		// FORKED, and any non-reference becomes EMBEDDED.
		if (status == null)
		{// we have no status, so keep the usage of the existing subprocess
			if (ebp instanceof ReferencedProcess)
			{

				if (((ReferencedProcess) ebp).fork())
				{
					this.templateUsage = PossibleTemplateUsage.FORKED;
				} else
				{
					this.templateUsage = PossibleTemplateUsage.REFERENCED;
				}

			} else
			{
				this.templateUsage = PossibleTemplateUsage.EMBEDDED;
			}
		} else if (status.getUsageAsSubprocess().equals(TemplateUsage.AS_REFERENCE))
		{// the template may only be used as reference
			// so we can only change to or not change the ref
			// a fork stays a fork if the template is usable at top level
			if ((ebp instanceof ReferencedProcess) && ((ReferencedProcess) ebp).fork() && status.isTopLevelUsable())
			{
				this.templateUsage = PossibleTemplateUsage.FORKED;
			} else
			{
				this.templateUsage = PossibleTemplateUsage.REFERENCED;
			}
		} else if (status.getUsageAsSubprocess().equals(TemplateUsage.AS_COPY))
		{// the template may only be used as copy
			// so we can not change to reference

			if ((ebp instanceof ReferencedProcess) && ((ReferencedProcess) ebp).fork() && status.isTopLevelUsable())
			{
				this.templateUsage = PossibleTemplateUsage.FORKED;
			} else
			{
				this.templateUsage = PossibleTemplateUsage.EMBEDDED;
			}
		} else if (status.getUsageAsSubprocess().equals(TemplateUsage.COPY_OR_REFERENCE))
		{// the template may be used as copy or as reference
			// so we can embed or ref the subprocess
			if (ebp instanceof ReferencedProcess)
			{

				if (((ReferencedProcess) ebp).fork() && status.isTopLevelUsable())
				{
					this.templateUsage = PossibleTemplateUsage.FORKED;
				} else
				{
					this.templateUsage = PossibleTemplateUsage.REFERENCED;
				}

			} else
			{
				this.templateUsage = PossibleTemplateUsage.EMBEDDED;
			}
		} else if (status.isTopLevelUsable())
		{// the template is not usable as subprocess but at top level,
			// so only forking is possible
			this.templateUsage = PossibleTemplateUsage.FORKED;
		} else
		{// the template is not usable at all, keep the usage of the existing
			// subprocess
			this.noUsage = true;
			if (ebp instanceof ReferencedProcess)
			{

				if (((ReferencedProcess) ebp).fork())
				{
					this.templateUsage = PossibleTemplateUsage.FORKED;
				} else
				{
					this.templateUsage = PossibleTemplateUsage.REFERENCED;
				}

			} else
			{
				this.templateUsage = PossibleTemplateUsage.EMBEDDED;
			}
		}

	}

	/**
	 * Builds the plain light-weight data from the wrapped process first, then replaces the empty
	 * parameter containers with those of the wrapper.
	 */
	public DefaultLWPPnPWizardData(VariableParallelismEBP varParEbp, Template template, TemplateStatus status, NodePnPWizardData nodeData,
			ProcessModelFactory pmf)
	{
		this(varParEbp.getLightWeightProcess(), template, status, nodeData, pmf);
		Set<ProcessModelParameter> params = varParEbp.getParameters(AccessType.READ);
		this.inputParameters = new HashMap<>(params.size());
		for (ProcessModelParameter param : params)
		{
			this.inputParameters.put(param.getName(), param);
		}

		// The indexed set is copied, so later add and remove calls do not touch the wrapper's own
		// set.
		params = varParEbp.getIndexedInputParameters();
		this.indexedParameters = new HashSet<>(params);

		params = varParEbp.getParameters(AccessType.WRITE);
		this.outputParameters = new HashMap<>(params.size());
		for (ProcessModelParameter param : params)
		{
			this.outputParameters.put(param.getName(), param);
		}

		this.isVarPar = true;

		// The inherited read and write mappings are emptied and rebuilt from the wrapper's own
		// parameters only.
		this.readParameterMapping.clear();
		this.writeParameterMapping.clear();
		addParameterMappings(this.inputParameters.values(), this.readParameterMapping, AccessType.READ);
		addParameterMappings(this.outputParameters.values(), this.writeParameterMapping, AccessType.WRITE);
	}

	@Override
	public Template getTemplate()
	{
		return this.template;
	}

	@Override
	public ExecutableBusinessProcess createChangedEBP()
	{
		Configuration conf = null;
		Configuration testConf = null;

		// Captures whether the factory already creates changeable objects (false for any factory
		// that is not a DefaultProcessModelFactory), so that the setting forced on below can be
		// put back at the end.
		boolean isChangeable = (this.pmf instanceof DefaultProcessModelFactory)
				&& ((DefaultProcessModelFactory) this.pmf).createsChangeableObjects();
		if (!isChangeable)
		{
			this.pmf.setCreateChangeable(true);
		}
		ExecutionControlProperties executionControlProperties;
		PluginDataContainer dataContainer;
		Map<String, String> userAttributes;
		// Without an old subprocess, conf and testConf stay null and default execution control
		// properties are used.
		if (this.oldLWP != null)
		{
			conf = this.oldLWP.getConfiguration();
			testConf = this.oldLWP.getTestConfiguration();
			executionControlProperties = this.oldLWP.getExecutionControlProperties();
			dataContainer = this.oldLWP;
			userAttributes = this.oldLWP.getUserAttributes();
		} else
		{
			executionControlProperties = new ExecutionControlProperties(true, false, false);
			dataContainer = this.template;
			
			// contrary to the other cases do we not/cannot copy the userattributes from the
			// old EBP, as it does not exist!
			userAttributes = this.template.getUserAttributes();
		}

		ExecutableBusinessProcess ebp = null;
		switch (this.templateUsage) {
		case EMBEDDED:
			// The embedded process is built from the result of cloneTemplate, with the node's
			// process template ID as the parent.
			Template clone = ProcessModelTools.cloneTemplate(this.template, this.pmf);
			ebp = this.pmf.createEmbeddedProcess(clone, this.nodeData.getProcessTemplate().getID(), null, conf, testConf, executionControlProperties,
					dataContainer, userAttributes);
			break;
		// REFERENCED and FORKED make the same factory call and differ only in the fork flag, false
		// here and true below.
		case REFERENCED:
			ebp = this.pmf.createReferencedProcess(this.template.getID(), false, conf, testConf, executionControlProperties,
					getParameters(AccessType.READ), getParameters(AccessType.WRITE), dataContainer, userAttributes);
			break;
		case FORKED:
			ebp = this.pmf.createReferencedProcess(this.template.getID(), true, conf, testConf, executionControlProperties,
					getParameters(AccessType.READ), getParameters(AccessType.WRITE), dataContainer, userAttributes);
			break;
		default:
			throw new IllegalArgumentException("unsupported template usage type");
		}
		// The process just built is cast to LightWeightProcess and wrapped, using this object's
		// indexed, input and output parameter sets.
		if (isVariableParallelism())
		{
			ebp = this.pmf.createVariableParallelismEBP((LightWeightProcess) ebp, getIndexedInputParameters(), conf, testConf,
					executionControlProperties, getInputParameters(), getOutputParameters(), dataContainer, userAttributes);
		}

		// Resets the factory to the captured flag, so a factory that did not create changeable
		// objects before ends up with false again.
		this.pmf.setCreateChangeable(isChangeable);
		return ebp;
	}

	@Override
	public PossibleTemplateUsage getTemplateUsage()
	{
		return this.templateUsage;
	}

	/**
	 * Example: with no status and an old forked reference, only FORKED is offered; with status
	 * COPY_OR_REFERENCE and top-level use, all three are offered.
	 */
	@Override
	public Set<PossibleTemplateUsage> getPossibleTemplateUsageValues()
	{
		Set<PossibleTemplateUsage> possibleUsage = new HashSet<>();
		if (isEmbeddedAllowed())
			possibleUsage.add(PossibleTemplateUsage.EMBEDDED);
		if (isReferencedAllowed())
			possibleUsage.add(PossibleTemplateUsage.REFERENCED);
		if (isForkedAllowed())
			possibleUsage.add(PossibleTemplateUsage.FORKED);
		return possibleUsage;
	}

	@Override
	public void setTemplateUsage(PossibleTemplateUsage templateUsage)
	{
		this.templateUsage = templateUsage;
	}

	@Override
	public boolean noUsage()
	{
		return this.noUsage;
	}

	private boolean isEmbeddedAllowed()
	{
		boolean allowed = false;
		if (this.templateStatus != null)
		{

			if (TemplateUsage.AS_COPY.equals(this.templateStatus.getUsageAsSubprocess())
					|| TemplateUsage.COPY_OR_REFERENCE.equals(this.templateStatus.getUsageAsSubprocess()))
			{
				allowed = true;
			} else
			{
				allowed = false;
			}
		} else
		{
			// Without a status, embedding is offered only when there is no old subprocess or it is
			// an EmbeddedProcess.
			if (this.oldLWP == null || this.oldLWP instanceof EmbeddedProcess)
			{
				allowed = true;
			}
		}
		return allowed;
	}

	private boolean isReferencedAllowed()
	{
		boolean allowed = false;
		if (this.templateStatus != null)
		{
			if (TemplateUsage.AS_REFERENCE.equals(this.templateStatus.getUsageAsSubprocess())
					|| TemplateUsage.COPY_OR_REFERENCE.equals(this.templateStatus.getUsageAsSubprocess()))
			{
				allowed = true;
			} else
			{
				allowed = false;
			}
		} else
		{
			// Without a status, referencing is offered only for an old reference that is not a
			// fork.
			if (this.oldLWP instanceof ReferencedProcess)
			{
				allowed = !((ReferencedProcess) this.oldLWP).fork();
			}
		}
		return allowed;
	}

	private boolean isForkedAllowed()
	{
		boolean allowed = false;
		if (this.templateStatus != null)
		{
			if (this.templateStatus.isTopLevelUsable())
			{
				allowed = true;
			} else
			{
				allowed = false;
			}
		} else
		{
			// Without a status, forking is offered only for an old reference that is a fork; with
			// a status, only the top-level flag decides.
			if (this.oldLWP instanceof ReferencedProcess)
			{
				allowed = ((ReferencedProcess) this.oldLWP).fork();
			}
		}
		return allowed;
	}

	/**
	 * In variable-parallel mode the name is first looked up in the local maps. System access
	 * types, and names found in neither map, fall back to the superclass lookup.
	 */
	@Override
	public ProcessModelParameter getParameter(String name, AccessType accessType)
	{
		ProcessModelParameter ret = null;
		if (isVariableParallelism())
		{
			if (AccessType.READ == accessType)
			{
				ret = this.inputParameters.get(name);
			} else if (AccessType.WRITE == accessType)
			{
				ret = this.outputParameters.get(name);
			}
		}
		if (ret == null)
		{
			ret = super.getParameter(name, accessType);
		}
		return ret;
	}

	/**
	 * In variable-parallel mode the template's own read or write parameters are returned as a new
	 * set, and the system access types are rejected.
	 */
	@Override
	public Set<ProcessModelParameter> getParameters(AccessType accessType)
	{
		if (!isVariableParallelism())
		{
			return super.getParameters(accessType);
		}

		switch (accessType) {
		case READ:
		case WRITE:
			return new HashSet<>(this.template.getParameters(accessType));

		case SYSTEM_READ:
		case SYSTEM_WRITE:
			String message = String.format("Only activity related values are allowed here, %s may not be used for activities", accessType);
			throw new IllegalArgumentException(message);
		default:
			throw new AssertionError("An unknown access type was found!");
		}
	}

	@Override
	public Set<ProcessModelParameter> getIndexedInputParameters()
	{
		// The view is read-only but live, so later changes to the indexed set show through it.
		return Collections.unmodifiableSet(indexedParameters);
	}

	@Override
	public boolean isVariableParallelism()
	{
		return isVarPar;
	}

	@Override
	public Set<ProcessModelParameter> getInputParameters()
	{
		// Returns a snapshot of the map's values, so later replacements in the map do not show in
		// it.
		return Collections.unmodifiableSet(new HashSet<>(this.inputParameters.values()));
	}

	@Override
	public Set<ProcessModelParameter> getOutputParameters()
	{
		return Collections.unmodifiableSet(new HashSet<>(this.outputParameters.values()));
	}

	/**
	 * Rebuilds the map by name but leaves indexedParameters and the inherited mappings untouched.
	 */
	@Override
	public void setInputParameters(Set<ProcessModelParameter> inputParameters)
	{
		this.inputParameters = new HashMap<>(inputParameters.size());
		for (ProcessModelParameter param : inputParameters)
		{
			this.inputParameters.put(param.getName(), param);
		}
	}

	@Override
	public void setOutputParameters(Set<ProcessModelParameter> outputParameters)
	{
		// A new map is filled first, so a rejected parameter leaves the current outputs unchanged.
		Map<String, ProcessModelParameter> newMap = new HashMap<>(outputParameters.size());
		for (ProcessModelParameter param : outputParameters)
		{
			// Each parameter must be USERDEFINED and have a UDT name that SystemDataConstants
			// reports as a list or serialised list; any other parameter aborts the whole call.
			if ((param.getDataType() != AdeptDataType.USERDEFINED)
					|| !(SystemDataConstants.isSerialisedList(param.getUDTName()) || SystemDataConstants.isListUdt(param.getUDTName())))
			{
				String msg = "The given set of output parameters contains parameter types other than USERDEFINED and a starting UDTName of %s or %s.";
				msg = String.format(msg, "java.util.List", "List");
				throw new IllegalArgumentException(msg);
			}
			newMap.put(param.getName(), param);
		}
		this.outputParameters = newMap;
	}

	@Override
	public void setIndexedInputParameters(Set<ProcessModelParameter> indexedInputParameters)
	{
		this.indexedParameters = new HashSet<>(indexedInputParameters);
	}

	@Override
	public String getUdtNameOfIndexedInputParameter(String paramName)
	{
		String ret = null;
		ProcessModelParameter param = this.inputParameters.get(paramName);
		// Returns null unless the named input exists and the stored object is in the indexed set.
		if ((param != null) && this.indexedParameters.contains(param))
		{
			ret = param.getUDTName();
		}
		return ret;
	}

	@Override
	public void changeToIndexed(String paramName, String udtName)
	{
		ProcessModelParameter param = this.inputParameters.get(paramName);
		// Nothing happens when the name is unknown or the UDT name is not a list type.
		if (param != null && (SystemDataConstants.isSerialisedList(udtName) || SystemDataConstants.isListUdt(udtName)))
		{
			ProcessModelParameter listParam = changeUdtName(param, udtName);
			this.inputParameters.put(paramName, listParam);
			this.indexedParameters.add(listParam);

			// The inherited READ mapping is switched from the old object to the new USERDEFINED
			// one.
			changeParameter(param, listParam, AccessType.READ);
		}
	}

	@Override
	public void changeToNonIndexed(ProcessModelParameter param)
	{
		String paramName = param.getName();
		ProcessModelParameter listParam = this.inputParameters.get(paramName);
		// Acts only if the input currently stored under that name is indexed; it is replaced by
		// the given parameter and the READ mapping follows.
		if ((listParam != null) && this.indexedParameters.remove(listParam))
		{
			this.inputParameters.put(paramName, param);
			changeParameter(listParam, param, AccessType.READ);
		}
	}

	@Override
	public String getUdtNameOfOutputParameter(String paramName)
	{
		String ret = null;
		ProcessModelParameter param = this.outputParameters.get(paramName);
		if (param != null)
		{
			ret = param.getUDTName();
		}
		return ret;
	}

	@Override
	public ProcessModelParameter setUdtNameOfInputParameter(String paramName, String udtName)
	{
		ProcessModelParameter ret = null;
		ProcessModelParameter param = this.inputParameters.get(paramName);
		if ((param != null) && (SystemDataConstants.isSerialisedList(udtName) || SystemDataConstants.isListUdt(udtName)))
		{
			// The old object is removed before the replacement is added, so the indexed set does
			// not keep both. Returns null when the input is rejected.
			this.indexedParameters.remove(param);
			ret = changeUdtName(param, udtName);
			this.inputParameters.put(paramName, ret);
			this.indexedParameters.add(ret);

			changeParameter(param, ret, AccessType.READ);
		}
		return ret;
	}

	@Override
	public ProcessModelParameter setUdtNameOfOutputParameter(String paramName, String udtName)
	{
		ProcessModelParameter ret = null;
		ProcessModelParameter param = this.outputParameters.get(paramName);
		// The output rule is the same as for inputs, but there is no indexed set to update, only
		// the WRITE mapping.
		if ((param != null) && (SystemDataConstants.isSerialisedList(udtName) || SystemDataConstants.isListUdt(udtName)))
		{
			ret = changeUdtName(param, udtName);
			this.outputParameters.put(paramName, ret);

			changeParameter(param, ret, AccessType.WRITE);
		}
		return ret;
	}

	@Override
	public void setVariableParallelism(boolean isVarPar)
	{
		this.isVarPar = isVarPar;
	}

	/**
	 * Creates a new parameter with the same attributes as the given one, except that its type is
	 * USERDEFINED and it carries the new UDT name; the original is also passed to the factory.
	 */
	protected ProcessModelParameter changeUdtName(ProcessModelParameter param, String udtName)
	{
		return this.pmf.createProcessModelParameter(param.getName(), param.getDescription(), AdeptDataType.USERDEFINED, udtName,
				param.getIdentifierID(), param.isOptional(), param.isVirtual(), param.isFailure(), param.getDefaultValue(),
				param.getConfiguration(), param, param.getUserAttributes());
	}
}
