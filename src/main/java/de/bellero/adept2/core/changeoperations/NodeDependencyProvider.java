package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.OrgModelConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.Dependency.SystemDataProvider;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NodeDependencyProvider implements DependencyProvider
{
	protected Template template;
	protected final Node node;
	protected final Map<String, Dependency> injectedDependencies;

	/**
	 * Initializes the provider witht the {@link Node} with the <code>nodeID</code> contained in
	 * the <code>template</code>.
	 * 
	 * @param template
	 *            the template containing the node
	 * @param nodeID
	 *            the ID of the node for which to determine dependencies
	 * @throws IllegalArgumentException
	 *             if {@link de.bellero.adept2.util.ArgChecks#notNull} on the <code>template</code>
	 *             fails or when no node with the given ID exists in the template
	 */
	public NodeDependencyProvider(Template template, int nodeID)
	{
		ArgChecks.notNull(template, "template");
		this.template = template;
		this.injectedDependencies = new HashMap<>();
		// The node is resolved once. Later changes to the template do not replace it.
		this.node = template.getNode(nodeID);
		// fail early if the provider was initialized with an invalid node id
		if (this.node == null)
		{
			String msg = "The node #%d does not exist in the template %s!";
			msg = String.format(msg, nodeID, template.getID());
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public ParameterRef[] getParameters()
	{
		// A linked set keeps the node's parameter order, with the node's own parameters listed
		// before the injected ones.
		Set<ParameterRef> params = new LinkedHashSet<>();
		for (Parameter param : node.getSystemParameters(AccessType.SYSTEM_READ))
		{
			// Only INTEGER, FLOAT, STRING, DATE and the user-defined type "LocalisationData" are
			// supported. Other parameters are logged and left out, so they never appear in
			// getParameters, parameterExists or getParameterBindings.
			if (param.getDataType() != AdeptDataType.INTEGER &&
					param.getDataType() != AdeptDataType.FLOAT &&
					param.getDataType() != AdeptDataType.STRING &&
					param.getDataType() != AdeptDataType.DATE &&
					!(param.getDataType() == AdeptDataType.USERDEFINED &&
							"LocalisationData".equals(param.getUDTName())))
			{
				String msg = "Ignoring SYSTEM_READ parameter %s of node #%d in template %s. Data type %s is not supported.";
				msg = String.format(msg, param.getName(), this.node.getID(), template.getID(),
					param.getDataType());
				LoggerTools.getLogger(DependencyProvider.class).severe(msg);
				continue;
			}

			params.add(new ParameterRef(param.getName(), param.getDataType(), param.getUDTName()));
		}
		// manually injected parameter bindings are not available as actual system input parameters
		// thus, they have to be added to the list manually
		for (String paramName : this.injectedDependencies.keySet())
		{
			// The dependency for an injected name always comes from the injected map, and
			// injectDependency rejects null, so the pair and its data type are never null here.
			Pair<AdeptDataType, String> complDataType = getCompleteDataTypeOf(paramName);
			AdeptDataType dataType = complDataType.getFirst();

			if (dataType != AdeptDataType.INTEGER &&
					dataType != AdeptDataType.FLOAT &&
					dataType != AdeptDataType.STRING &&
					dataType != AdeptDataType.DATE &&
					!(dataType == AdeptDataType.USERDEFINED &&
					"LocalisationData".equals(complDataType.getSecond())))
			{
				String dataTypeString;
				if (dataType != AdeptDataType.USERDEFINED)
				{
					dataTypeString = dataType.toString();
				}
				else
				{
					dataTypeString = String.format("%s (%s)", dataType, complDataType.getSecond());
				}

				String msg = "Ignoring SYSTEM_READ parameter %s of node #%d in template %s. Data type %s is not supported.";
				msg = String.format(msg, paramName, this.node.getID(), template.getID(),
					dataTypeString);
				LoggerTools.getLogger(this).severe(msg);
				continue;
			}
			params.add(new ParameterRef(paramName, dataType, complDataType.getSecond()));
		}

		return params.toArray(new ParameterRef[params.size()]);
	}

	public Map<String, Dependency> getParameterBindings()
	{
		Map<String, Dependency> bindings = new HashMap<>();

		// Every listed parameter gets an entry. The value is null if no dependency can be
		// determined, and injected dependencies take precedence over the node's bindings.
		for (ParameterRef paramRef : getParameters())
		{
			bindings.put(paramRef.getName(), getDependencyOf(paramRef.getName()));
		}
		return bindings;
	}

	@Override
	public boolean parameterExists(String parameterName)
	{
		ArgChecks.notNull(parameterName, "parameterName");
		for (ParameterRef ref : getParameters())
		{
			// Only the filtered list is checked, so a parameter with an unsupported data type is
			// reported as not existing.
			if (ref.getName().equals(parameterName))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Dependency getDependencyOf(String parameterName)
	{
		ArgChecks.notNull(parameterName, "parameterName");
		// first check if parameter was manually added as dependency
		if (this.injectedDependencies.containsKey(parameterName))
		{
			return this.injectedDependencies.get(parameterName);
		}

		// otherwise, determine dependency from standard system input parameter bindings
		int connectorID = this.node.getConnector(parameterName, AccessType.SYSTEM_READ);
		// Integer.MIN_VALUE means the node has no SYSTEM_READ connector for this parameter name.
		if (connectorID == Integer.MIN_VALUE)
		{
			return null;
		}

		DataElement dataElement = this.template.getDataElement(this.node.getID(), connectorID);
		if (dataElement == null)
		{
			return null;
		}
		int[] nodeIDs = this.template.getNodesForDataElement(dataElement.getID(),
			AccessType.SYSTEM_WRITE);
		// A producer can only be traced when exactly one node writes this data element as
		// SYSTEM_WRITE. With no writer or several writers, the dependency falls back to the data
		// element itself.
		if (nodeIDs.length != 1)
		{
			return new Dependency(dataElement);
		}
		Node prodNode = this.template.getNode(nodeIDs[0]);
		int prodConnectorID = this.template.getConnector(prodNode.getID(), dataElement.getID(),
			AccessType.SYSTEM_WRITE);
		Parameter prodParam = prodNode.getSystemParameter(prodNode.getParameterName(prodConnectorID),
			AccessType.SYSTEM_WRITE);

		// The producer is matched by the identifier ID of the writing parameter. If no producer
		// matches, there is no dependency, although a single writer exists.
		for (SystemDataProducer producer : SystemDataProducer.values())
		{
			if (producer.getParameterProperties().getIdentifierID().equals(prodParam.getIdentifierID()))
			{
				return new Dependency(producer, prodNode.getID(), prodNode.getName());
			}
		}
		return null;
	}

	@Override
	public Pair<AdeptDataType, String> getCompleteDataTypeOf(String parameterName)
	{
		Dependency dep = getDependencyOf(parameterName);
		if (dep == null)
		{
			// A null result means the parameter has no resolvable dependency.
			return null;
		}

		// The UDT name is only set for USERDEFINED types and stays null otherwise.
		String udtName = null;

		AdeptDataType dt;
		if (dep.getType() == SystemDataProvider.ARBITRARY_DATA_ELEMENT)
		{
			// this must be a data element
			dt = dep.getArgumentDataType();
			if (dt == AdeptDataType.USERDEFINED)
			{
				udtName = dep.getArgumentUdtName();
			}
		}
		else if (dep.getType() instanceof SystemDataProducer)
		{
			// this must be a system data producer
			SystemDataProducer prod = (SystemDataProducer) dep.getType();
			dt = prod.getParameterProperties().getDataType();
			if (dt == AdeptDataType.USERDEFINED)
			{
				udtName = prod.getParameterProperties().getUDTName();
			}
		}
		else
		{
			// something unknown and new has been added
			throw new IllegalArgumentException("unhandled dependency type: " + dep.getType());
		}

		return new Pair<AdeptDataType, String>(dt, udtName);
	}

	@Override
	public Map<Object, String> getDependencyTypes(AdeptDataType dataType, UUID identifierID)
	{
		ArgChecks.notNull(dataType, "dataType");
		// The insertion order is kept, so ARBITRARY_DATA_ELEMENT always comes first, followed by
		// matching producers in enum order.
		Map<Object, String> types = new LinkedHashMap<>();
		types.put(SystemDataProvider.ARBITRARY_DATA_ELEMENT,
			getLabelForType(SystemDataProvider.ARBITRARY_DATA_ELEMENT));

		for (SystemDataProducer producer : SystemDataProducer.values())
		{
			// This lookup runs for every producer before the data type is compared, so a producer
			// not handled by determineEntityTypeIdentifier raises an AssertionError even if its
			// type would not match.
			UUID entityTypeIdentifier = determineEntityTypeIdentifier(producer);
			// A producer qualifies if its data type is equal and either no identifier was given,
			// its own identifier matches, or its entity type identifier matches.
			if (producer.getParameterProperties().getDataType() == dataType &&
					(identifierID == null ||
							producer.getParameterProperties().getIdentifierID().equals(identifierID) ||
							entityTypeIdentifier.equals(identifierID)))
			{
				types.put(producer, getLabelForType(producer));
			}
		}

		return types;
	}

	@Override
	public Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType,
			UUID identifierID)
	{
		ArgChecks.notNull(dataType, "dataType");
		ArgChecks.notNull(dependencyType, "dependencyType");
		if (dependencyType instanceof SystemDataProvider)
		{
			Map<Dependency, String> ret = new LinkedHashMap<>();

			Collection<DataElement> dataElements = ChangeOperationTools.getCompliantDataElements(this.template,
				dataType, identifierID, this.node.getID());

			// check for additional "virtual" data elements (only if an I.D. was given)
			if (identifierID != null)
			{
				// collect the system data producers whose entity type identifier matches the given
				// I.D. to also find data elements compliant to the producers' own identifier
				Set<SystemDataProducer> alternativeSources = new HashSet<>();
				for (SystemDataProducer producer : SystemDataProducer.values())
				{
					if (determineEntityTypeIdentifier(producer).equals(identifierID))
					{
						alternativeSources.add(producer);
					}
				}

				// now retrieve data elements for each of the alternative sources
				for (SystemDataProducer producer : alternativeSources)
				{
					Set<DataElement> moreDataElements = ChangeOperationTools.getCompliantDataElements(template,
						dataType,
						producer.getParameterProperties().getIdentifierID(),
						true);
					dataElements.addAll(moreDataElements);
				}

				// remove the data elements without a set identifier
				Iterator<DataElement> it = dataElements.iterator();
				while (it.hasNext())
				{
					DataElement de = it.next();
					if (de.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
						it.remove();
				}
			}

			for (DataElement dataElement : dataElements)
			{
				Dependency dep = new Dependency(dataElement);
				ret.put(dep, getLabelForArgument(dep));
			}
			return ret;
		}
		else if (dependencyType instanceof SystemDataProducer)
		{
			// Node-produced values get one argument per predecessor returned by
			// getSavePredecessors. Start-node-produced values get exactly one argument, the start
			// node.
			if (Arrays.asList(SystemDataProducer.nodeProduced()).contains(dependencyType))
			{
				Map<Dependency, String> ret = new LinkedHashMap<>();

				Set<Node> nodes = ChangeOperationTools.getSavePredecessors(this.template, this.node.getID());
				for (Node node : nodes)
				{
					Dependency dep = new Dependency((SystemDataProducer) dependencyType, node.getID(),
							node.getName());
					ret.put(dep, getLabelForArgument(dep));
				}
				return ret;
			}
			else if (Arrays.asList(SystemDataProducer.startNodeProduced()).contains(dependencyType))
			{
				Map<Dependency, String> ret = new LinkedHashMap<>();
				Node startNode = this.template.getStartNode();
				Dependency dep = new Dependency((SystemDataProducer) dependencyType, startNode.getID(),
						startNode.getName());
				ret.put(dep, getLabelForArgument(dep));
				return ret;
			}
			else
			{
				throw new AssertionError("unhandled SystmDataProducer: " + dependencyType);
			}
		}
		else
		{
			throw new AssertionError("unhandled dependency type: " + dependencyType);
		}
	}

	@Override
	public Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType,
			String udtName)
	{
		ArgChecks.notNull(dependencyType, "dependencyType");
		ArgChecks.notNull(dataType, "dataType");
		// The arguments are determined without an identifier. Filtering by UDT name only happens
		// for user-defined data elements when a UDT name is given.
		Map<Dependency, String> ret = getDependencyTypeArguments(dependencyType, dataType, (UUID) null);
		if (dependencyType == SystemDataProvider.ARBITRARY_DATA_ELEMENT &&
				dataType == AdeptDataType.USERDEFINED &&
				udtName != null)
		{
			Iterator<Dependency> iterator = ret.keySet().iterator();
			while (iterator.hasNext())
			{
				Dependency next = iterator.next();
				if (!udtName.equals(next.getArgumentUdtName()))
				{
					iterator.remove();
				}
			}
			return ret;
		}

		return ret;
	}

	/**
	 * Maps a producer to the identifier of the entity type its value denotes. The date producers
	 * use their own identifier. Any producer not listed here raises an AssertionError.
	 */
	private UUID determineEntityTypeIdentifier(SystemDataProducer producer)
	{
		UUID entityTypeIdentifier;
		switch (producer)
		{
			case TEMPLATE_SUPERVISOR_AGENT_ID:
			case INSTANCE_SUPERVISOR_AGENT_ID:
			case INSTANCE_INITIATOR_AGENT_ID:
			case NODE_PERFORMING_AGENT_ID:
				entityTypeIdentifier = EntityType.AGENT.identifierID();
				break;
			case TEMPLATE_SUPERVISOR_ORGPOSITION_ID:
			case INSTANCE_SUPERVISOR_ORGPOSITION_ID:
			case INSTANCE_INITIATOR_ORGPOSITION_ID:
			case NODE_PERFORMING_ORGPOSITION_ID:
				entityTypeIdentifier = EntityType.ORG_POSITION.identifierID();
				break;
			case NODE_STAFF_ASSIGNMENT_RULE:
				entityTypeIdentifier = OrgModelConstants.IDENTIFIER_ID_ENTITY_EXPRESSION;
				break;
			case INSTANCE_CREATION_DATE:
			case NODE_TERMINATION_DATE:
				entityTypeIdentifier = producer.getParameterProperties().getIdentifierID();
				break;
			default:
				throw new AssertionError("unhandled SystemDataProducer: " + producer);
		}
		return entityTypeIdentifier;
	}

	@Override
	public String getLabelForType(Object dependencyType)
	{
		if (dependencyType == null)
		{
			return "<none>";
		}
		else if (dependencyType.equals(SystemDataProvider.ARBITRARY_DATA_ELEMENT))
		{
			return SystemDataProvider.ARBITRARY_DATA_ELEMENT.toString();
		}
		else if (dependencyType instanceof SystemDataProducer)
		{
			SystemDataProducer producer = (SystemDataProducer) dependencyType;
			return producer.getParameterProperties().getName();
		}
		else
		{
			return dependencyType.toString();
		}
	}

	@Override
	public String getLabelForArgument(Dependency dependency)
	{
		if (dependency == null)
		{
			return "<none>";
		}
		Object dependencyType = dependency.getType();
		String name = dependency.getArgumentName();
		if (dependencyType instanceof SystemDataProvider)
		{
			// this is most propably a data element, so just return the name and number of the data
			// element
			if (name.length() < 1)
			{
				name = "<unnamed data element>";
			}
			return new StringBuilder(name).append(" (#").append(dependency.getArgumentID()).append(")")
					.toString();
		}
		else if (dependencyType instanceof SystemDataProducer)
		{
			// this has to be a node, thus return the node name and number
			if (name.length() < 1)
			{
				name = "<unnamed node>";
			}
			return new StringBuilder(name).append(" (#").append(dependency.getArgumentID()).append(")")
					.toString();
		}
		else
		{
			return name;
		}
	}

	@Override
	public String getLabelForTypeAndArgument(Dependency dependency)
	{
		if (dependency == null)
		{
			return "<none>";
		}
		// The label has the form "<type label>: <argument label>".
		return new StringBuilder().append(getLabelForType(dependency.getType())).append(": ")
				.append(getLabelForArgument(dependency)).toString();
	}

	@Override
	public ParameterRef getPreferredParameter(Dependency dependency)
	{
		ArgChecks.notNull(dependency, "dependency");
		Object depType = dependency.getType();
		AdeptDataType dataType = dependency.getArgumentDataType();
		UUID identifierID = dependency.getArgumentIdentifierID();
		String udtName = dependency.getArgumentUdtName();
		String name;

		if (depType instanceof SystemDataProvider)
		{
			name = dependency.getArgumentName();
		}
		else if (depType instanceof SystemDataProducer)
		{
			Parameter paramProps = ((SystemDataProducer) depType).getParameterProperties();

			name = paramProps.getName();

			// Values produced by a node get the node ID appended, so the same producer bound to
			// different nodes yields distinct names. Example: producer name "X" with node 5 gives
			// "X-#5".
			if (Arrays.asList(SystemDataProducer.nodeProduced()).contains(depType))
			{
				name = new StringBuilder(name).append("-#").append(dependency.getArgumentID()).toString();
			}
		}
		else
		{
			throw new IllegalArgumentException("unhandled dependency type: " + depType);
		}

		// The loop always ends, because each pass makes the name one character longer and the node
		// has only a finite number of system input parameters. An existing parameter is reused
		// only if its data type, identifier and current dependency all match. Example: if "Name"
		// belongs to another binding, the next tries are "_Name", then "__Name".
		while (true)
		{
			Parameter param = getSystemInputParameter(name);
			if (param == null ||
					// a parameter with this name and data type already exists
					(param.getDataType() == dataType &&
							param.getIdentifierID().equals(identifierID) &&
							// ... and is bound to the given dependency
							dependency.equals(getDependencyOf(param.getName()))))
			{
				// either the parameter does not exist yet, or it already exists for this dependency
				return new ParameterRef(name, dataType, udtName);
			}
			// the name is taken by a different parameter, so prefix it and try again
			name = '_' + name;
		}
	}

	/**
	 * This looks up any SYSTEM_READ parameter by name, including those with types that
	 * getParameters filters out.
	 */
	Parameter getSystemInputParameter(String name)
	{
		return this.node.getSystemParameter(name, AccessType.SYSTEM_READ);
	}

	/**
	 * Inserts a new dependency into this provider. The dependency is <b>not</b> reflected in the
	 * actual parameter bindings of the node.
	 * 
	 * @param parameterName
	 *            the name of the parameter which should exist in the node
	 * @param dependency
	 *            the dependency which should be mapped to the parameter
	 * @throws IllegalArgumentException
	 *             if the <code>parameterName</code> is <code>null</code> or empty or the
	 *             <code>dependency</code> is <code>null</code>
	 * @see #getParameters()
	 * @see #getDependencyOf(String)
	 */
	public void injectDependency(String parameterName, Dependency dependency)
	{
		ArgChecks.notEmpty(parameterName, "parameterName");
		ArgChecks.notNull(dependency, "dependency");
		// A later injection for the same name replaces the earlier one. Injected dependencies only
		// live in this provider.
		this.injectedDependencies.put(parameterName, dependency);
	}

	public void removeInjectedDependency(String parameterName)
	{
		ArgChecks.notEmpty(parameterName, "parameterName");
		// Removing a name that was never injected has no effect.
		this.injectedDependencies.remove(parameterName);
	}
}
