/*
 * Holds an immutable pair of a type name and its root template proxy, with value-based equality so
 * two instances built from the same name and template compare equal. The hash code uses only the
 * name, which stays consistent with equals because equal objects always share a name.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;

import java.util.Objects;

/**
 * The default implementation of a process type: a name together with the root template of the
 * type.
 */
public class DefaultProcessType implements ProcessType
{

	private static final long	serialVersionUID	= 8236651540937208725L;

	private final String		name;

	private final TemplateProxy	rootTemplate;

	public DefaultProcessType(String name, TemplateProxy rootTemplate)
	{
		this.name = name;
		this.rootTemplate = rootTemplate;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public TemplateProxy getRootTemplate()
	{
		return rootTemplate;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DefaultProcessType))
			return false;
		DefaultProcessType other = (DefaultProcessType) obj;
		// Objects.equals treats two null names, or two null templates, as equal, so neither field
		// has to be set.
		return Objects.equals(name, other.name) && Objects.equals(rootTemplate, other.rootTemplate);
	}

	@Override
	public int hashCode()
	{
		// A null name yields hash 0; types with the same name but different templates collide yet
		// still compare unequal.
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		// For a name "order" this returns "DefaultProcessType [order]", and a subclass shows its
		// own simple name.
		return String.format("%s [%s]", getClass().getSimpleName(), name);
	}
}
