package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

/**
 * Struct for classifying edge classes during SESE detection.
 * 
 *
 */
class EdgeStruct
{
	
	/**
	 * Endpoints are kept in creation order. NestedSESE treats n2 as the node reached by crossing
	 * the edge.
	 */
	protected NodeStruct		n1;
	protected NodeStruct		n2;
	
	/**
	 * This is null until CycleEquivalence assigns it.
	 */
	public CQClass				CQclass;
	
	/**
	 * |BE(X, Y)|
	 * 
	 * used for optimizing algorithm!
	 */
	public int recentSize = -1;
	
	/**
	 * Class most recently created for this edge.
	 * 
	 * used for optimizing algorithm!
	 */
	public CQClass recentClass;

	/**
	 * corresponding region-entry
	 */
	public RegionStruct entryRegion;
	
	public RegionStruct exitRegionStruct;
	
	public EdgeStruct(NodeStruct n1, NodeStruct n2)
	{
		this.n1 = n1;
		this.n2 = n2;
	}
	
	@Override
	public String toString()
	{
		return n1 + "--" + n2;
	}

}
