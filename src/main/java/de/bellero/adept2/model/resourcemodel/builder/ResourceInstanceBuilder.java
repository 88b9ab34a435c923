/*
 * Gathers the resources on a path, adding children at the end or parents at the front. build()
 * then turns the last of them into an instance whose attributes include those inherited from the
 * resources before it.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.List;

/**
 * Builds a {@link ResourceInstance} from the resources along a path, the root first.
 */
public interface ResourceInstanceBuilder
{
	/** @return the names of the resources added so far, the root first */
	List<String> getName();

	/** Appends a resource below those added so far. */
	ResourceInstanceBuilder addSubResource(Resource res);

	/** Prepends a resource above those added so far. */
	ResourceInstanceBuilder addParentResource(Resource res);

	/**
	 * Removes all gathered resources, so a new path can be gathered.
	 */
	ResourceInstanceBuilder clearResources();

	/**
	 * @param includeSubs whether the sub resources of the last resource are included
	 * @return the instance of the last resource with all inherited attributes
	 */
	ResourceInstance build(boolean includeSubs);
}
