/*
 * Fills a resource in place. Sub resources and attributes are keyed by name, so adding one whose
 * name already exists replaces the old one.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;

/**
 * Builds a {@link Resource}; the builder is the resource itself.
 */
public interface ResourceBuilder extends Resource
{
	/**
	 * The name must be unique among the resource's siblings.
	 */
	ResourceBuilder setName(String name);

	ResourceBuilder setDescription(String desc);

	/** Adds the sub resource, replacing one of the same name. */
	ResourceBuilder addSubResource(Resource res);

	/** Adds the attribute, replacing one of the same name. */
	ResourceBuilder addAttribute(Attribute attr);
}
