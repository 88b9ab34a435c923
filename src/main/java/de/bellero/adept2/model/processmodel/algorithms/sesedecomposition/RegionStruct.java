package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import java.util.ArrayList;
import java.util.List;

/**
 * Region of {@link EdgeStruct}s that are in the same {@link CQClass}.
 * 
 *
 */
class RegionStruct
{

	/**
	 * These are boundary edges of the region. Both are null for the top-level region NestedSESE
	 * creates.
	 */
	public EdgeStruct			entry;
	public EdgeStruct			exit;
	
	/**
	 * Nodes that mainly belong to this region.
	 */
	public List<NodeStruct> nodes = new ArrayList<>();

	public RegionStruct parent;
	
	/**
	 * The depth below the top level, which is 0. link sets it, and merge copies region1's.
	 */
	public int level;
	
	public List<RegionStruct> children = new ArrayList<>();
	
	public RegionStruct(EdgeStruct e1, EdgeStruct e2)
	{
		this.entry = e1;
		this.exit = e2;
	}
	
	/**
	 * The child is not removed from any previous parent's children list.
	 */
	public static void link(RegionStruct parent, RegionStruct child)
	{
		child.level = 1 + parent.level;
		child.parent = parent;
		parent.children.add(child);
	}
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n[");
		stringBuilder.append(entry);
		stringBuilder.append("--");
		stringBuilder.append(exit);
		stringBuilder.append("]");
		// nodes
		stringBuilder.append("{");
		String sep = "";
		for (NodeStruct n : nodes)
		{
			stringBuilder.append(sep);
			stringBuilder.append(n);
			sep = ", ";
		}
		stringBuilder.append("}");
		
		//children
		stringBuilder.append("{");
		sep = "";
		for (RegionStruct child : children)
		{
			stringBuilder.append(sep);
			stringBuilder.append(child);
			sep = ", ";
		}
		// A newline goes before the closing brace only when children were printed.
		if(!sep.equals(""))
		{
			stringBuilder.append('\n');
		}
		stringBuilder.append('}');
		return stringBuilder.toString();
		
	}

	/**
	 * Merge two regions <code>region1</code> and <code>region2</code> into one region. <br>
	 * Precondition is here, that region1 and region2 are COMPLETELY adjacent blocks, i.e.
	 * region1.exit and region2.entry must be the same edge. <br>
	 * Additionally, region1 and region2 must have the same parent.
	 * @param region1
	 * @param region2
	 * @return
	 */
	public static RegionStruct merge(RegionStruct region1, RegionStruct region2)
	{
		// For example, (e1,e2) and (e2,e3) give (e1,e3). Anything else throws
		// IllegalArgumentException. The result is a new region that is not placed in the parent's
		// children, and the moved children keep their old parent.
		if(region1.exit == region2.entry && region1.parent == region2.parent)
		{
			RegionStruct merge = new RegionStruct(region1.entry, region2.exit);
			merge.level = region1.level;
			merge.parent = region1.parent;
			merge.children.addAll(region1.children);
			merge.children.addAll(region2.children);
			merge.nodes.addAll(region1.nodes);
			merge.nodes.addAll(region2.nodes);
			return merge;
		}
		throw new IllegalArgumentException();
		
	}

}
