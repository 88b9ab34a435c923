package de.bellero.adept2.model.taxonomymodel;

import java.io.Serializable;

/**
 * A reference to a domain object (e.g. a process model, a process instance or a resource)
 * assigned to a {@link TaxonomyNode}.
 */
public interface DomainObjectReference extends Serializable
{
}
