/*
 * Bundles the criteria of a data-element query over instances: root template IDs, data elements,
 * optional instance and status filters, and Long limits keyed by Integer.
 */
package de.bellero.ilm.ws.rest.model.monitor;

import de.bellero.ilm.model.monitor.TemplTreeDataElement;
import de.bellero.ilm.ws.rest.model.processmodel.InstanceFilter;
import de.bellero.ilm.ws.rest.model.processmodel.InstanceStatusFilter;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class DataElemsInstanceFilters implements Serializable {

    private static final long                   serialVersionUID = 1L;

    /**
     * Both collections must be non-empty, and each data element is validated in turn.
     */
    @NotEmpty
    public Collection<UUID>                     rootTemplIds;
    @NotEmpty
    public List<@Valid TemplTreeDataElement>    dataElements;
    @Valid
    public InstanceFilter                       instFilter;
    @Valid
    public InstanceStatusFilter                 instStatusFilter;

    @Size(min = 1)
    public Map<@NotNull Integer, @NotNull Long> valueSizeLimits;
}
