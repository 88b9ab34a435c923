package de.bellero.adept2.model.taxonomymodel;

import java.io.Serializable;

/**
 * A tree of {@link TaxonomyNode taxonomy nodes} to categorize domain objects (e.g. process models,
 * process instances, resources) for easy retrieval.
 */
public interface Taxonomy extends Serializable
{
}
