package de.bellero.adept2.model.taxonomymodel;

import java.io.Serializable;

/**
 * A node of a {@link Taxonomy}, used to categorize domain objects.
 */
public interface TaxonomyNode extends Serializable
{
	/**
	 * @return the parent node or <code>null</code> for the root node
	 */
	TaxonomyNode getParentNode();
}
