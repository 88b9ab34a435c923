/*
 * Adds a developer description and a configuration description to the parameter data held by
 * DefaultParameter. The constructor passes the shared fields to the superclass, then checks and
 * stores the developer description and builds a DefaultConfigurationDescription from the given
 * description. subEquals and subHashCode extend the superclass's equality and hash with these two
 * values.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultParameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.UUID;

/**
 * The default implementation of {@link ATParameter}.
 */
public class DefaultATParameter
extends DefaultParameter
implements ATParameter
{
//--------------------------------- serial version ----------------------------------------

	/**
	 * Change this ID when the serialised form of this class changes.
	 */
	private static final long serialVersionUID = 7435526945866686936L;

//----------------------------------- attributes ------------------------------------------

	protected String developerDescription;
	/**
	 * Built in the constructor from the argument; the getter returns this same object rather than
	 * a new one per call.
	 */
	protected ConfigurationDescription configurationDescription;

//----------------------------------- constructors ------------------------------------------

	public DefaultATParameter(String name, String description, String developerDescription, ProcessConstants.AdeptDataType dataType, String udtName,
		UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
		ConfigurationDescription configurationDescription,
		ActivityConfiguration configuration,
		PluginDataContainer pluginData, Map<String,String> userAttributes)
	{
		// The superclass receives all parameter data except the two fields added here.
		super(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure,
			defaultValue, configuration, pluginData, userAttributes);

		ArgChecks.notNull(developerDescription, "developerDescription");
		this.developerDescription = developerDescription;

		this.configurationDescription =
			new DefaultConfigurationDescription(configurationDescription);
	}

	//--------------------------- implementation of ATParameter ---------------------------------

	@Override
	public String getDeveloperDescription()
	{
		return developerDescription;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription()
	{
		return this.configurationDescription;
	}

	//--------------------------- overridden methods from DefaultParameter ------------------------

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if (!ret)
		{
			return ret;
		}

		// The cast is to the ATParameter interface and the comparisons below go through getters,
		// so another ATParameter implementation can compare equal if super.subEquals accepts it.
		ATParameter other = (ATParameter) obj;

		// The developer description is checked first so the configuration description comparison
		// is skipped when it already differs.
		ret &= HashCalc.equals(getDeveloperDescription(), other.getDeveloperDescription());
		if (!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(getConfigurationDescription(), other.getConfigurationDescription());

		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Seeded with the runtime class and fed the same two values subEquals compares, keeping
		// equal parameters' hashes equal.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(getDeveloperDescription());
		hash.feed(getConfigurationDescription());
		return hash.hashCode();
	}
}
