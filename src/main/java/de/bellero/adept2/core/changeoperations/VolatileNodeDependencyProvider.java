/*
 * Supplies the parameters and dependencies of a node that is not yet part of the template, using
 * only the dependencies injected into the inherited map. getParameters turns each injected entry
 * into a parameter reference, typed through the inherited getCompleteDataTypeOf. getDependencyOf
 * looks names up in the same map, so the parameters it reports and the dependencies it answers
 * always match whatever has been injected.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Determines the dependencies of a node that does not exist yet, because it is still being created to
 * be inserted in front of an existing node (e.g. in a wizard). The new node has no system parameters
 * yet, so its parameters are only the injected dependencies. The data available to it are determined
 * relative to the node it will be inserted in front of.
 */
public class VolatileNodeDependencyProvider extends NodeDependencyProvider
{
	/**
	 * @param template
	 *            the template the node will be inserted into
	 * @param succNodeID
	 *            the ID of the node the new node will be inserted in front of
	 */
	public VolatileNodeDependencyProvider(Template template, int succNodeID)
	{
		super(template, succNodeID);
	}

	@Override
	public ParameterRef[] getParameters()
	{
		// The list is sized to the map, so with no injected dependencies an empty array is
		// returned; the parameter order follows the map's iteration order.
		List<ParameterRef> params = new ArrayList<>(this.injectedDependencies.size());
		for (Map.Entry<String, Dependency> entry : this.injectedDependencies.entrySet())
		{
			// The map key serves both as the parameter name and as the key for resolving its data
			// type and the second part of the pair.
			Pair<AdeptDataType, String> complDataType = getCompleteDataTypeOf(entry.getKey());
			params.add(new ParameterRef(entry.getKey(), complDataType.getFirst(), complDataType.getSecond()));
		}
		return params.toArray(new ParameterRef[params.size()]);
	}

	@Override
	public Dependency getDependencyOf(String parameterName)
	{
		// The name is checked before the lookup; a name that was never injected gives null.
		ArgChecks.notNull(parameterName, "parameterName");
		// the new node has no system parameters of its own yet
		return this.injectedDependencies.get(parameterName);
	}
}
