package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Enumeration which contains all available system data producers
 * 
 */
public enum SystemDataProducer implements LocalisedString {

	/**
	 * The ID of the supervising agent performer of the execution instance's
	 * template.
	 */
	TEMPLATE_SUPERVISOR_AGENT_ID("TemplateSupervisor-AgentID", AdeptDataType.INTEGER, SystemDataConstants.IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT, false, //$NON-NLS-1$
			"The ID of the supervising agent of the template."), //$NON-NLS-1$
	/**
	 * The ID of the supervising organisational position of the execution
	 * instance's template.
	 */
	TEMPLATE_SUPERVISOR_ORGPOSITION_ID("TemplateSupervisor-OrgPositionID", AdeptDataType.INTEGER, //$NON-NLS-1$
			SystemDataConstants.IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION, false, "The ID of the organisational position of the template supervisor."), //$NON-NLS-1$
	/**
	 * The ID of the supervising agent of the execution instance.
	 */
	INSTANCE_SUPERVISOR_AGENT_ID("InstanceSupervisor-AgentID", AdeptDataType.INTEGER, SystemDataConstants.IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT, false, //$NON-NLS-1$
			"The ID of the supervising agent of the instance."), //$NON-NLS-1$
	/**
	 * The ID of the supervising organisational position of the execution
	 * instance.
	 */
	INSTANCE_SUPERVISOR_ORGPOSITION_ID("InstanceSupervisor-OrgPositionID", AdeptDataType.INTEGER, //$NON-NLS-1$
			SystemDataConstants.IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION, false, "The ID of the organisational position of the instance supervisor."), //$NON-NLS-1$
	/**
	 * The ID of the initiating agent of the execution instance.
	 */
	INSTANCE_INITIATOR_AGENT_ID("InstanceInitiator-AgentID", AdeptDataType.INTEGER, SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT, false, //$NON-NLS-1$
			"The ID of the initiating agent of the instance."), //$NON-NLS-1$
	/**
	 * The ID of the initiating organisational position of the execution
	 * instance.
	 */
	INSTANCE_INITIATOR_ORGPOSITION_ID("InstanceInitiator-OrgPositionID", AdeptDataType.INTEGER, //$NON-NLS-1$
			SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION, false, "The ID of the organisational position of the instance initiator."), //$NON-NLS-1$
	/**
	 * The ID of the agent performing the node.
	 */
	NODE_PERFORMING_AGENT_ID("NodePerforming-AgentID", AdeptDataType.INTEGER, SystemDataConstants.IDENTIFIER_ID_NODE_PERFORMING_AGENT, false, //$NON-NLS-1$
			"The ID of the performing agent of the node."), //$NON-NLS-1$
	/**
	 * The ID of the organisational position to perform the node.
	 */
	NODE_PERFORMING_ORGPOSITION_ID("NodePerforming-OrgPositionID", AdeptDataType.INTEGER, //$NON-NLS-1$
			SystemDataConstants.IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION, false, "The ID of the organisational position of the node performer."), //$NON-NLS-1$
	/**
	 * The staff assignment rule of the node.
	 */
	NODE_STAFF_ASSIGNMENT_RULE("Node-StaffAssignmentRule", AdeptDataType.STRING, SystemDataConstants.IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE, false, //$NON-NLS-1$
			"The staff assignment rule of a node."), //$NON-NLS-1$
	/**
	 * The date when this execution instance has been created.
	 */
	INSTANCE_CREATION_DATE("InstanceCreation-Date", AdeptDataType.DATE, SystemDataConstants.IDENTIFIER_ID_INSTANCE_CREATION_DATE, false, //$NON-NLS-1$
			"The date/time the instance has been created and started."), //$NON-NLS-1$
	/**
	 * The date when the node has been terminated.
	 */
	NODE_TERMINATION_DATE("NodeTermination-Date", AdeptDataType.DATE, SystemDataConstants.IDENTIFIER_ID_NODE_TERMINATION, false, //$NON-NLS-1$
			"The date/time the node has been terminated."); //$NON-NLS-1$

	/**
	 * Created once per constant and returned to every caller of getParameterProperties.
	 */
	private final ProcessModelParameter parameter;

	/**
	 * identifierID should differ between constants, because getProducerForIdentifierID returns
	 * only the first match.
	 */
	SystemDataProducer(String name, AdeptDataType type, UUID identifierID, boolean optional, String description) {
		this.parameter = new SDPParameter(name, type, identifierID, optional, description);
	}

	/**
	 * Gives you an anonymous {@link Parameter} with the parameter's properties.
	 * 
	 * @return the parameter
	 */
	public ProcessModelParameter getParameterProperties() {
		return parameter;
	}

	/**
	 * @return the companion to this producer or {@code null}
	 */
	public SystemDataProducer getCompanion() {
		// Pairs each agent ID producer with the organisational position producer of the same role,
		// in both directions. The staff assignment rule and both dates have no companion and yield
		// null.
		SystemDataProducer ret;

		switch (this) {
		case TEMPLATE_SUPERVISOR_AGENT_ID:
			ret = TEMPLATE_SUPERVISOR_ORGPOSITION_ID;
			break;
		case TEMPLATE_SUPERVISOR_ORGPOSITION_ID:
			ret = TEMPLATE_SUPERVISOR_AGENT_ID;
			break;
		case INSTANCE_SUPERVISOR_AGENT_ID:
			ret = INSTANCE_SUPERVISOR_ORGPOSITION_ID;
			break;
		case INSTANCE_SUPERVISOR_ORGPOSITION_ID:
			ret = INSTANCE_SUPERVISOR_AGENT_ID;
			break;
		case INSTANCE_INITIATOR_AGENT_ID:
			ret = INSTANCE_INITIATOR_ORGPOSITION_ID;
			break;
		case INSTANCE_INITIATOR_ORGPOSITION_ID:
			ret = INSTANCE_INITIATOR_AGENT_ID;
			break;
		case NODE_PERFORMING_AGENT_ID:
			ret = NODE_PERFORMING_ORGPOSITION_ID;
			break;
		case NODE_PERFORMING_ORGPOSITION_ID:
			ret = NODE_PERFORMING_AGENT_ID;
			break;
		default:
			ret = null;
			break;
		}

		return ret;
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		return getParameterProperties().toLocalisedString(locFac, loc);
	}

	/**
	 * Fixed description of a producer's output. It is never virtual, never a failure, has no UDT,
	 * plugin data, configuration or default value, and ignores attribute changes.
	 */
	private static class SDPParameter implements ProcessModelParameter {

		private static final long serialVersionUID = -7007545688786781046L;

		private String name;
		private AdeptDataType type;
		private UUID identifierID;
		private boolean optional;

		private String description;

		SDPParameter(String name, AdeptDataType type, UUID identifierID, boolean optional, String description) {

			this.name = name;
			this.description = description;
			this.identifierID = identifierID;
			this.type = type;
			this.optional = optional;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getName()
		 */
		@Override
		public String getName() {
			return this.name;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.description;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getIdentifierID()
		 */
		@Override
		public UUID getIdentifierID() {
			return identifierID;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getDataType()
		 */
		@Override
		public AdeptDataType getDataType() {
			return this.type;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getUDTName()
		 */
		@Override
		public String getUDTName() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#isOptional()
		 */
		@Override
		public boolean isOptional() {
			return this.optional;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#isVirtual()
		 */
		@Override
		public boolean isVirtual() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getPluginData(String)
		 */
		@Override
		public PluginData getPluginData(String pluginID) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getPluginDatas()
		 */
		@Override
		public Map<String, PluginData> getPluginDatas() {
			// A new empty map on every call, so changes by a caller are never seen by others.
			return new HashMap<>();
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getSupportedPlugins()
		 */
		@Override
		public Map<String, Set<String>> getSupportedPlugins() {
			return new HashMap<>();
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getConfiguration()
		 */
		@Override
		public ChangeableActivityConfiguration getConfiguration() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#getDefaultValue()
		 */
		@Override
		public String getDefaultValue() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Parameter#isFailure()
		 */
		@Override
		public boolean isFailure() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see UserAware#getUserAttributeValue(String)
		 */
		@Override
		public String getUserAttributeValue(String attributeName) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see UserAware#getUserAttributes()
		 */
		@Override
		public Map<String, String> getUserAttributes() {
			// Returns null rather than an empty map, unlike the plugin maps, so callers must
			// handle null.
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see UserAware#removeUserAttributeValue(String)
		 */
		@Override
		public void removeUserAttributeValue(String attributeName) {
			// Nothing to do here
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see UserAware#setUserAttributeValue(String, String)
		 */
		@Override
		public void setUserAttributeValue(String attributeName, String attributeValue) {
			// Nothing to do here
		}

		@Override
		public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
			ProcessModelParameter p = this;

			// Localises only when a factory and a non-root locale are both given. Otherwise the
			// plain name is used, for example 'NodeTermination-Date' for NODE_TERMINATION_DATE.
			if (locFac != null && (loc != null) && (!Locale.ROOT.equals(loc))) {
				p = locFac.createLocalisedView(ProcessModelParameter.class, p, loc);
			}

			return String.format("'%s'", p.getName()); //$NON-NLS-1$
		}

		/**
		 * Requires the exact same class. The identity fields are compared first and the
		 * configuration last, and the method returns as soon as a group differs.
		 */
		public boolean subEquals(Object obj) {
			boolean ret = obj != null && (getClass().equals(obj.getClass()));
			if (!ret) {
				return ret;
			}

			Parameter other = (Parameter) obj;
			ret &= Objects.equals(getName(), other.getName());
			ret &= Objects.equals(getDescription(), other.getDescription());
			ret &= getDataType() == other.getDataType();
			ret &= Objects.equals(getUDTName(), other.getUDTName());
			ret &= Objects.equals(getIdentifierID(), other.getIdentifierID());
			if (!ret) {
				return ret;
			}

			ret &= isOptional() == other.isOptional();
			ret &= isVirtual() == other.isVirtual();
			ret &= isFailure() == other.isFailure();
			ret &= Objects.equals(getDefaultValue(), other.getDefaultValue());
			if (!ret) {
				return ret;
			}

			ret &= Objects.equals(getConfiguration(), other.getConfiguration());

			return ret;
		}

		/**
		 * Feeds the same ten properties that subEquals compares, so objects that subEquals accepts
		 * get equal hashes.
		 */
		public int subHashCode() {
			HashCalc hash = new HashCalc(getClass());

			hash.feed(getName());
			hash.feed(getDescription());
			hash.feed(getDataType());
			hash.feed(getUDTName());
			hash.feed(getIdentifierID());
			hash.feed(isOptional());
			hash.feed(isVirtual());
			hash.feed(isFailure());
			hash.feed(getDefaultValue());
			hash.feed(getConfiguration());

			return hash.hashCode();
		}
	}

	/**
	 * Returns the first producer for a given identifier id (and there should
	 * only be one)
	 * 
	 * @param identifierID
	 *            The identifier whose producer should be returned
	 * @return the producer or {@code null} if there was none
	 */
	public static SystemDataProducer getProducerForIdentifierID(UUID identifierID) {
		// A null identifier is rejected before the scan.
		ArgChecks.notNull(identifierID, "identifierID"); //$NON-NLS-1$

		// Linear scan in declaration order. If two constants shared an identifier ID, the later
		// one could never be found.
		for (SystemDataProducer producer : SystemDataProducer.values()) {
			if (producer.getParameterProperties().getIdentifierID().equals(identifierID)) {
				return producer;
			}
		}

		return null;
	}

	/**
	 * @return the producer which are produced when an execution instance is
	 *         started.
	 */
	public static SystemDataProducer[] startNodeProduced() {
		// A new array on every call, so callers may change it. This list and nodeProduced together
		// contain each of the eleven constants exactly once (7 + 4).
		return new SystemDataProducer[] { TEMPLATE_SUPERVISOR_AGENT_ID, TEMPLATE_SUPERVISOR_ORGPOSITION_ID, INSTANCE_SUPERVISOR_AGENT_ID,
				INSTANCE_SUPERVISOR_ORGPOSITION_ID, INSTANCE_INITIATOR_AGENT_ID, INSTANCE_INITIATOR_ORGPOSITION_ID, INSTANCE_CREATION_DATE };
	}

	/**
	 * @return the producer which are produced when a node is terminated.
	 */
	public static SystemDataProducer[] nodeProduced() {
		// These are the node-related producers, the ones with the NODE prefix.
		return new SystemDataProducer[] { NODE_PERFORMING_AGENT_ID, NODE_PERFORMING_ORGPOSITION_ID, NODE_STAFF_ASSIGNMENT_RULE, NODE_TERMINATION_DATE };
	}

}
