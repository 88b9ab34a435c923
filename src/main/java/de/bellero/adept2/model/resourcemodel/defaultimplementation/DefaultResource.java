package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.NameRules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default resource, which is its own builder. Sub resources and attributes are kept by name in the order they
 * were added.
 */
public class DefaultResource implements ResourceBuilder
{
	private static final long serialVersionUID = 1L;

	protected final String id;
	private String name;
	private String description;
	protected final Map<String, Resource> subResources;
	protected final Map<String, Attribute> attributes;

	/**
	 * @param id the ID of the resource, an XML Schema ID
	 */
	public DefaultResource(String id)
	{
		this.id = ArgChecks.testNn(id, "id", NameRules::isNCName, "XML Schema ID datatype");
		this.subResources = new LinkedHashMap<>();
		this.attributes = new LinkedHashMap<>();
	}

	@Override
	public String getId()
	{
		return id;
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
	public Map<String, Resource> getSubresources()
	{
		return Collections.unmodifiableMap(subResources);
	}

	@Override
	public Map<String, Attribute> getAttributes()
	{
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public ResourceBuilder setName(String name)
	{
		this.name = ArgChecks.notBlank(name, "name");
		return this;
	}

	@Override
	public ResourceBuilder setDescription(String desc)
	{
		this.description = desc;
		return this;
	}

	@Override
	public ResourceBuilder addSubResource(Resource res)
	{
		ArgChecks.notNull(res, "res");
		subResources.put(ArgChecks.notBlank(res.getName(), "res.getName()"), res);
		return this;
	}

	@Override
	public ResourceBuilder addAttribute(Attribute attr)
	{
		ArgChecks.notNull(attr, "attr");
		attributes.put(ArgChecks.notBlank(attr.getName(), "attr.getName()"), attr);
		return this;
	}
}
