/*
 * Holds the identifying names, descriptive text, execution settings, configuration and read/write
 * parameter tables of one executable process instance, on top of the plugin data and user
 * attributes kept by SerialisablePluginDataContainer. The constructor interns the four identifying
 * names and fills the READ table from the input parameters and the WRITE table from the output
 * parameters. readObject repeats the interning after deserialisation. The getters hand these
 * values out, and subEquals and subHashCode extend the superclass comparison and hash with most of
 * the fields.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.CommonImpl;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DefaultExecutableBusinessProcessInstance extends SerialisablePluginDataContainer implements ExecutableBusinessProcessInstance
{
	// the serial version UID
	private static final long				serialVersionUID	= -5247065271547704134L;

	// the fields
	protected String						processTypeName;
	protected String						processTemplateVersion;
	protected String						processTemplateName;
	protected String						processInstanceName;
	protected String						name;
	protected String						description;
	protected UUID							iconID;
	protected ExecutionControlProperties	executionControlProperties;
	protected Configuration					configuration;
	/**
	 * Maps each access type to a table from parameter name to parameter. getParameter and
	 * getParameters read the inner table for READ or WRITE without a null check, so the
	 * constructor must fill both keys before either method is used.
	 */
	protected final HashMap<AccessType, HashMap<String, ProcessModelParameter>> parameters;
	protected final ParameterDataContext	dataContext;
	protected final String					groupName;
	protected final String					groupExecutionContext;

	public DefaultExecutableBusinessProcessInstance(String processTypeName, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String name, String description,
			UUID iconId, ExecutionControlProperties executionControlProperties, Configuration configuration,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			ParameterDataContext dataContext, String groupName, String groupExecutionContext,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		super(pluginData, userAttributes);

		// These four names go through StringTools.intern here and again in readObject, so
		// constructed and deserialised instances treat them the same way; name and description are
		// stored as given.
		this.processTypeName = StringTools.intern(processTypeName);
		this.processTemplateVersion = StringTools.intern(processTemplateVersion);
		this.processTemplateName = StringTools.intern(processTemplateName);
		this.processInstanceName = StringTools.intern(processInstanceName);
		this.name = name;
		this.description = description;
		this.iconID = iconId;
		this.executionControlProperties = executionControlProperties;
		this.configuration = configuration;
		// The map has to exist before the two setParameters calls below, because they write into
		// it.
		this.parameters = new HashMap<AccessType, HashMap<String, ProcessModelParameter>>();
		setParameters(AccessType.READ, inputParameters);
		setParameters(AccessType.WRITE, outputParameters);
		this.dataContext = dataContext;
		this.groupName = groupName;
		this.groupExecutionContext = groupExecutionContext;
	}

	public String getProcessType()
	{
		return processTypeName;
	}

	public String getProcessTemplateVersion()
	{
		// Returns the empty string whenever StringTools.hasValue rejects the stored version.
		// Unlike the other getters, this one does not pass such a value through to the caller.
		String ret = "";
		if (StringTools.hasValue(processTemplateVersion))
			ret = processTemplateVersion;
		return ret;
	}

	public String getProcessTemplateName()
	{
		return processTemplateName;
	}

	public String getProcessInstanceName()
	{
		return processInstanceName;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public UUID getIconID()
	{
		return iconID;
	}

	public ExecutionControlProperties getExecutionControlProperties()
	{
		return executionControlProperties;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}
	
	public ProcessModelParameter getParameter(String name, AccessType accessType)
	{
		// Any access type other than READ or WRITE is rejected before the lookup. A name with no
		// entry in the table yields null, because HashMap.get returns null for a missing key.
		ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
		ArgChecks.notNull(name, "name");
		return parameters.get(accessType).get(name);
	}

	public Set<ProcessModelParameter> getParameters(AccessType accessType)
	{
		ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
		// Copies the values into a new HashSet, so a caller that changes the returned set leaves
		// the stored table untouched.
		return new HashSet<ProcessModelParameter>(parameters.get(accessType).values());
	}

	protected void setParameters(AccessType accessType, Set<ProcessModelParameter> parameters)
	{
		ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
		// The argument shadows the field, so this.parameters is needed to reach the map.
		CommonImpl.setParameters(this.parameters, accessType, parameters);
	}
	
	public ParameterDataContext getAttachedDataContext()
	{
		return dataContext;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getGroupExecutionContext()
	{
		return groupExecutionContext;
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// If the superclass comparison fails, the method returns at once, so the cast below is
		// only reached after the superclass check returned true.
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;

		DefaultExecutableBusinessProcessInstance other = (DefaultExecutableBusinessProcessInstance) obj;
		// The comparisons run in groups, and each early return skips the remaining groups once a
		// field differs. processTypeName and processTemplateVersion take no part in the
		// comparison.
		ret &= HashCalc.equals(processTemplateName, other.processTemplateName);
		ret &= HashCalc.equals(processInstanceName, other.processInstanceName);
		ret &= HashCalc.equals(name, other.name);
		if (!ret)
			return ret;

		ret &= HashCalc.equals(description, other.description);
		ret &= HashCalc.equals(iconID, other.iconID);
		ret &= HashCalc.equals(executionControlProperties, other.executionControlProperties);
		if (!ret)
			return ret;

		ret &= HashCalc.equals(configuration, other.configuration);
		if (!ret)
			return ret;

		ret &= HashCalc.equals(parameters, other.parameters);
		if (!ret)
			return ret;

		ret &= HashCalc.equals(dataContext, other.dataContext);
		if (!ret)
			return ret;

		ret &= HashCalc.equals(groupName, other.groupName);
		ret &= HashCalc.equals(groupExecutionContext, other.groupExecutionContext);
		
		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Feeds the superclass hash plus exactly the fields that subEquals compares, so instances
		// that compare equal there produce equal hashes. A field added to one method needs the
		// same change in the other.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(processTemplateName);
		hash.feed(processInstanceName);
		hash.feed(name);
		hash.feed(description);
		hash.feed(iconID);
		hash.feed(executionControlProperties);
		hash.feed(configuration);
		hash.feed(parameters);
		hash.feed(dataContext);
		hash.feed(groupName);
		hash.feed(groupExecutionContext);
		return hash.hashCode();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// defaultReadObject restores every non-transient field first, the final ones included, so
		// the interning below works on the restored values.
		in.defaultReadObject();
		// intern the deserialised strings again
		processTypeName = StringTools.intern(processTypeName);
		processTemplateVersion = StringTools.intern(processTemplateVersion);
		processTemplateName = StringTools.intern(processTemplateName);
		processInstanceName = StringTools.intern(processInstanceName);
	}
}
