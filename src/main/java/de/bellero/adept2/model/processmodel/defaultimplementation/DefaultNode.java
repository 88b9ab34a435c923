/*
 * Models one process node: its ID, texts, staff assignment rule, icon, executable business
 * process, auto-start flag and group data. It also holds a parameter-to-connector mapping for each
 * access type and the system parameters of the two system access types. Every method that takes an
 * access type routes through connectorMap or systemParameterMap. These pick one of four connector
 * maps or one of two system parameter maps and throw IllegalArgumentException for anything else.
 * Connectors are found forward by parameter name within one access type, or backward by connector
 * ID across all maps. Name, description and staff rule can be changed only from within the
 * package.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of a node. The parameters of the executable business process and the system parameters
 * of the node are mapped to connectors; a connector ID is unique within the node over all access types.
 */
public class DefaultNode extends SerialisablePluginDataContainer implements Node
{

	private static final long	serialVersionUID	= 2841790653270162455L;

	/** Returned by {@link #getConnector(String, AccessType)} for parameters without connector. */
	public static final int		NO_CONNECTOR		= Integer.MIN_VALUE;

	private int					id;
	private String				name;
	private String				description;
	private String				staffAssignmentRule;
	private UUID				iconID;
	private ExecutableBusinessProcess	executableBusinessProcess;
	private boolean				autoStart;
	/**
	 * Both group fields start as the empty string, and their setters turn null into it, so the
	 * group getters never return null.
	 */
	private String				groupName			= "";
	private String				groupExecutionContext	= "";

	/** Connectors of the input parameters of the executable business process (replaced as a whole by the template). */
	HashMap<String, Integer>	readingParameterConnectorMap	= new HashMap<String, Integer>();
	/** Connectors of the output parameters of the executable business process (replaced as a whole by the template). */
	HashMap<String, Integer>	writingParameterConnectorMap	= new HashMap<String, Integer>();
	/**
	 * The system connector maps are private while the reading and writing maps are visible to the
	 * package. All four are reached through the same access-type dispatch.
	 */
	private HashMap<String, Integer>	systemReadingParameterConnectorMap	= new HashMap<String, Integer>();
	private HashMap<String, Integer>	systemWritingParameterConnectorMap	= new HashMap<String, Integer>();

	/**
	 * System parameters are keyed by their name, so adding a second parameter with the same name
	 * and access type replaces the first.
	 */
	private HashMap<String, ProcessModelParameter>	systemReadParameters	= new HashMap<String, ProcessModelParameter>();
	private HashMap<String, ProcessModelParameter>	systemWriteParameters	= new HashMap<String, ProcessModelParameter>();

	public DefaultNode(int id, String name, String description, String staffAssignmentRule)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Package-private, like the description and staff rule setters, so only code in this package
	 * can change these texts after creation.
	 */
	void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return staffAssignmentRule;
	}

	void setStaffAssignmentRule(String staffAssignmentRule)
	{
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	public void setIconID(UUID iconID)
	{
		this.iconID = iconID;
	}

	@Override
	public ExecutableBusinessProcess getExecutableBusinessProcess()
	{
		return executableBusinessProcess;
	}

	public void setExecutableBusinessProcess(ExecutableBusinessProcess executableBusinessProcess)
	{
		this.executableBusinessProcess = executableBusinessProcess;
	}

	@Override
	public boolean isAutoStartEnabled()
	{
		return autoStart;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	@Override
	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = (groupName == null) ? "" : groupName;
	}

	@Override
	public String getGroupExecutionContext()
	{
		return groupExecutionContext;
	}

	public void setGroupExecutionContext(String groupExecutionContext)
	{
		this.groupExecutionContext = (groupExecutionContext == null) ? "" : groupExecutionContext;
	}

	private HashMap<String, Integer> connectorMap(AccessType accessType)
	{
		// Chooses one of the four connector maps for an access type. The getters and mapParameter
		// write and read through the returned map, so they see and change the node's own state.
		switch (accessType)
		{
			case READ:
				return readingParameterConnectorMap;
			case WRITE:
				return writingParameterConnectorMap;
			case SYSTEM_READ:
				return systemReadingParameterConnectorMap;
			case SYSTEM_WRITE:
				return systemWritingParameterConnectorMap;
			default:
				throw new IllegalArgumentException("Unknown access type: " + accessType);
		}
	}

	private HashMap<String, ProcessModelParameter> systemParameterMap(AccessType accessType)
	{
		// Only the two system access types have parameter maps; READ or WRITE here throws
		// IllegalArgumentException.
		if (accessType == AccessType.SYSTEM_READ)
			return systemReadParameters;
		if (accessType == AccessType.SYSTEM_WRITE)
			return systemWriteParameters;
		throw new IllegalArgumentException("Not a system related access type: " + accessType);
	}

	@Override
	public int getConnector(String parameterName, AccessType accessType)
	{
		Integer connector = connectorMap(accessType).get(parameterName);
		// A name with no mapping yields NO_CONNECTOR rather than null. Callers must compare
		// against that value instead of testing for null.
		return (connector == null) ? NO_CONNECTOR : connector.intValue();
	}

	@Override
	public String getParameterName(int connectorID)
	{
		// Scans the maps in AccessType declaration order and returns the first name whose
		// connector matches. A single answer relies on connector IDs being unique within the node.
		// An unused ID gives null, and the cost grows with the total number of mappings.
		for (AccessType accessType : AccessType.values())
		{
			for (Map.Entry<String, Integer> entry : connectorMap(accessType).entrySet())
			{
				if (entry.getValue().intValue() == connectorID)
					return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public Map<String, Integer> getConnectorMapping(AccessType accessType)
	{
		// The unmodifiable wrapper is a live view. Later mapParameter or unmapParameter calls show
		// through it, but callers cannot write to it.
		return Collections.unmodifiableMap(connectorMap(accessType));
	}

	/**
	 * Maps a parameter to a connector.
	 *
	 * @param accessType the access type of the parameter
	 * @param parameterName the name of the parameter
	 * @param connectorID the connector
	 */
	public void mapParameter(AccessType accessType, String parameterName, int connectorID)
	{
		// Replaces any earlier connector for the same name. Nothing here checks that the connector
		// ID is unused elsewhere in the node.
		connectorMap(accessType).put(parameterName, connectorID);
	}

	/**
	 * Removes the connector of a parameter.
	 *
	 * @param accessType the access type of the parameter
	 * @param parameterName the name of the parameter
	 */
	public void unmapParameter(AccessType accessType, String parameterName)
	{
		// Removing a name that has no mapping changes nothing.
		connectorMap(accessType).remove(parameterName);
	}

	@Override
	public ProcessModelParameter getSystemParameter(String name, AccessType accessType)
	{
		return systemParameterMap(accessType).get(name);
	}

	@Override
	public Set<ProcessModelParameter> getSystemParameters(AccessType accessType)
	{
		// Returns a new set each time, a snapshot the caller may change without touching the node.
		return new HashSet<ProcessModelParameter>(systemParameterMap(accessType).values());
	}

	/**
	 * Adds a system parameter.
	 *
	 * @param accessType {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @param parameter the parameter
	 */
	public void addSystemParameter(AccessType accessType, ProcessModelParameter parameter)
	{
		// Keyed by the parameter's own name, so the name later given to getSystemParameter or
		// removeSystemParameter must match it.
		systemParameterMap(accessType).put(parameter.getName(), parameter);
	}

	/**
	 * Removes a system parameter.
	 *
	 * @param name the name of the parameter
	 * @param accessType {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 */
	public void removeSystemParameter(String name, AccessType accessType)
	{
		systemParameterMap(accessType).remove(name);
	}

	@Override
	public String toString()
	{
		return new StringBuilder(getClass().getSimpleName()).append(" [").append(id).append(", ").append(name).append("]").toString();
	}

	public boolean subEquals(Object obj)
	{
		// Requires exactly the same runtime class, so a subclass instance never equals a
		// DefaultNode, even with identical fields.
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		DefaultNode other = (DefaultNode) obj;
		// All six maps are compared by content, as are the group fields.
		return id == other.id && Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(staffAssignmentRule, other.staffAssignmentRule) && Objects.equals(iconID, other.iconID)
				&& Objects.equals(executableBusinessProcess, other.executableBusinessProcess) && autoStart == other.autoStart
				&& Objects.equals(groupName, other.groupName) && Objects.equals(groupExecutionContext, other.groupExecutionContext)
				&& readingParameterConnectorMap.equals(other.readingParameterConnectorMap)
				&& writingParameterConnectorMap.equals(other.writingParameterConnectorMap)
				&& systemReadingParameterConnectorMap.equals(other.systemReadingParameterConnectorMap)
				&& systemWritingParameterConnectorMap.equals(other.systemWritingParameterConnectorMap)
				&& systemReadParameters.equals(other.systemReadParameters) && systemWriteParameters.equals(other.systemWriteParameters);
	}

	public int subHashCode()
	{
		// Only the fields up to autoStart are hashed. The group fields and maps are left out,
		// which keeps nodes equal under subEquals on equal hashes, while nodes differing only in
		// those parts collide.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(id);
		hash.feed(name);
		hash.feed(description);
		hash.feed(staffAssignmentRule);
		hash.feed(iconID);
		hash.feed(executableBusinessProcess);
		hash.feed(autoStart);
		return hash.hashCode();
	}
}
