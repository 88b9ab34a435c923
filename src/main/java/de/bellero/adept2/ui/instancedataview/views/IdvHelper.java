/*
 * Collects data elements across template trees and regroups them per template. getDEsForTempTrees
 * walks each tree depth first and keys every data element by id, name and the child-key path from
 * the tree's root. For each key it records a data type and the ids of all templates that declare
 * it. getSelectedDEsWithTemplateIds inverts such a map into template id, then data element id,
 * then name and type.
 */
package de.bellero.adept2.ui.instancedataview.views;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public final class IdvHelper
{
	public static Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<AdeptDataType, Collection<UUID>>> getDEsForTempTrees(
			Collection<TemplateNode> templateTrees)
	{
		Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<AdeptDataType, Collection<UUID>>> ret = new HashMap<>();
		for (TemplateNode templateNode : templateTrees)
		{
			// Each tree starts from an empty path, so root-level elements of different trees that
			// share an id and name also share one entry.
			addDEsForTemplRecursively(new ArrayList<>(), templateNode, ret);
		}

		return ret;
	}

	private static void addDEsForTemplRecursively(ArrayList<Integer> nodeIds, TemplateNode templNode,
			Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<AdeptDataType, Collection<UUID>>> des)
	{
		for (DataElement de : templNode.getDataElements())
		{
			SerialisableTriple<Integer, String, List<Integer>> key = new SerialisableTriple<>(de.getID(), de.getName(),
					nodeIds);
			Pair<AdeptDataType, Collection<UUID>> value = des.get(key);
			Collection<UUID> templIds;
			// The data type comes from the first template that adds the key, and later templates
			// only add their id to the set.
			if (value != null)
			{
				templIds = value.getSecond();
			} else
			{
				templIds = new HashSet<>();
				value = new Pair<>(de.getDataType(), templIds);
				des.put(key, value);
			}
			templIds.add(templNode.getTemplate().getID());
		}

		for (Entry<Integer, TemplateNode> entry : templNode.getChildren().entrySet())
		{
			@SuppressWarnings("unchecked")
			ArrayList<Integer> newNodeIds = (ArrayList<Integer>) nodeIds.clone();
			newNodeIds.add(entry.getKey());
			addDEsForTemplRecursively(newNodeIds, entry.getValue(), des);
		}
	}

	public static Map<UUID, Map<Integer, Pair<String, AdeptDataType>>> getSelectedDEsWithTemplateIds(
			Map<? extends Triple<Integer, String, List<Integer>>, Pair<AdeptDataType, Collection<UUID>>> des)
	{
		Map<UUID, Map<Integer, Pair<String, AdeptDataType>>> ret = new HashMap<>();
		for (Entry<? extends Triple<Integer, String, List<Integer>>, Pair<AdeptDataType, Collection<UUID>>> entry : des
				.entrySet())
		{
			Triple<Integer, String, List<Integer>> deKey = entry.getKey();
			for (UUID templId : entry.getValue().getSecond())
			{
				Map<Integer, Pair<String, AdeptDataType>> templDes = ret.get(templId);
				if (templDes == null)
				{
					templDes = new HashMap<>();
					ret.put(templId, templDes);
				}
				// Keys that differ only in path or name but share an id within one template
				// collapse here, and the entry iterated last wins.
				templDes.put(deKey.getFirst(), new Pair<>(deKey.getSecond(), entry.getValue().getFirst()));
			}
		}

		return ret;
	}
}
