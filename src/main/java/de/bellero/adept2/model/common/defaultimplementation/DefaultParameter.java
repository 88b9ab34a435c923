/*
 * Describes one parameter. The constructor validates the name, description and data type, stores
 * the fields and wraps the given activity configuration in a new DefaultActivityConfiguration;
 * after that the getters only return fields. Equality and hashing extend the plug-in data and user
 * attribute comparison through subEquals and subHashCode. toLocalisedString quotes the name,
 * localised when a factory and a non-root locale are given.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Serializable implementation of {@link Parameter}.
 */
public class DefaultParameter extends SerialisablePluginDataContainer implements Parameter
{
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String description;
	protected ProcessConstants.AdeptDataType dataType;
	protected String udtName;
	protected UUID identifierID;
	protected boolean isOptional;
	protected boolean isVirtual;
	protected boolean isFailure;
	protected String defaultValue;
	protected ActivityConfiguration configuration;

	public DefaultParameter(String name, String description, ProcessConstants.AdeptDataType dataType, String udtName,
			UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// The plug-in data and user attributes go to the superclass first, since Java requires the
		// super call before any checks; the copies are therefore made even for arguments that are
		// rejected afterwards.
		super(pluginData, userAttributes);

		ArgChecks.notEmpty(name, "name");
		// Each character of DISALLOWED_NAME_CHARACTERS is looked up in the name, and the first one
		// found aborts construction with an IllegalArgumentException naming that character.
		for (char illegal : ActivityConstants.DISALLOWED_NAME_CHARACTERS)
		{
			if (name.indexOf(illegal) > -1)
			{
				String msg = "The name must not contain '%s' characters!";
				throw new IllegalArgumentException(String.format(msg, illegal));
			}
		}
		ArgChecks.notNull(description, "description");
		ArgChecks.notNull(dataType, "dataType");

		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.isOptional = isOptional;
		this.isVirtual = isVirtual;
		this.isFailure = isFailure;
		this.defaultValue = defaultValue;
		// The parameter keeps its own DefaultActivityConfiguration built from the argument rather
		// than storing the caller's object.
		this.configuration = new DefaultActivityConfiguration(configuration);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public UUID getIdentifierID()
	{
		return identifierID;
	}

	@Override
	public ProcessConstants.AdeptDataType getDataType()
	{
		return dataType;
	}

	@Override
	public String getUDTName()
	{
		return udtName;
	}

	@Override
	public boolean isOptional()
	{
		return isOptional;
	}

	@Override
	public boolean isVirtual()
	{
		return isVirtual;
	}

	@Override
	public boolean isFailure()
	{
		return isFailure;
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	public ActivityConfiguration getConfiguration()
	{
		return configuration;
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc)
	{
		Parameter p = this;
		// localised only with a factory and a locale other than the root locale
		if (locFac != null && loc != null && !Locale.ROOT.equals(loc))
			p = locFac.createLocalisedView(Parameter.class, p, loc);
		// The possibly localised name is wrapped in single quotes, e.g. a name amount gives
		// 'amount'.
		return String.format("'%s'", p.getName());
	}

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;
		// The superclass check has already required the same class, so this cast can't fail.
		DefaultParameter other = (DefaultParameter) obj;
		ret &= Objects.equals(name, other.name);
		ret &= Objects.equals(description, other.description);
		ret &= dataType == other.dataType;
		ret &= Objects.equals(udtName, other.udtName);
		ret &= Objects.equals(identifierID, other.identifierID);
		ret &= isOptional == other.isOptional;
		ret &= isVirtual == other.isVirtual;
		ret &= isFailure == other.isFailure;
		ret &= Objects.equals(defaultValue, other.defaultValue);
		ret &= Objects.equals(configuration, other.configuration);
		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Besides the superclass part, only name, data type and identifier ID are hashed; these
		// are a subset of the fields subEquals compares, so equal parameters still get equal hash
		// codes.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(name);
		hash.feed(dataType);
		hash.feed(identifierID);
		return hash.hashCode();
	}

	@Override
	public String toString()
	{
		// Unlike toLocalisedString, this returns the plain name without quotes.
		return name;
	}
}
