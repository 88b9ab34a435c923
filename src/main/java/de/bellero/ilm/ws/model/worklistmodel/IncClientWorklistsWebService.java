/*
 * Specialises the generic incremental worklist service for client worklists by tagging each
 * returned page with the ID of the client worklist it came from. init delegates to the parent,
 * fills in that ID and an ILM update configuration built from the worklist's settings and the
 * given filter, and records the mapping from incremental worklist ID to client worklist ID in a
 * concurrent map. getNext and getPrevious read that map to stamp their results. A close
 * notification on the incremental worklist removes the entry again, so pages are only tagged
 * between init and close.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncClientWorklistsWebService<I extends InitialIncClientWorklistData, N extends IncClientWorklistData>
    extends IncWorklistsWebService<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem, I, N>
{
    protected final FilterFactory ff;
    /**
     * Keys are incremental worklist IDs returned by init. If an ID is absent, because init got no
     * ID or the worklist was closed, the pages for it carry a null clientWorklistId.
     */
    protected final ConcurrentMap<UUID, Long> cwIds;

    public IncClientWorklistsWebService(Function<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem> transformation,
        FilterFactory ff, Supplier<I> initDataCreator, Supplier<N> dataCreator, AbstractSubResourceWebService<?> parent)
    {
        super(transformation, initDataCreator, dataCreator, parent);
        this.ff = ff;
        this.cwIds = new ConcurrentHashMap<>();
    }

    /** Initialises the incremental worklist and remembers the ID of the client worklist it belongs to until it is closed. */
    @Valid
    public I init(@NotNull IncrementalWorklist<@Valid ? extends ClientWorklistItem> incWorklist, @NotNull ClientWorklist cw,
        ClientWorklistItemFilter worklistFilter, @Positive Integer count)
    {
        // A null from the parent handler is passed straight through, without touching the client
        // worklist or registering anything.
        I ret = super.init(incWorklist, count);
        if (null == ret)
            return null;

        ret.clientWorklistId = cw.getClientWorklistId();

        ret.wuConf = de.bellero.ilm.model.worklistmodel.Transformation.toIlm(ff, cw.getWorklistUpdateConfiguration(), worklistFilter);

        // Only results carrying an incremental worklist ID are tracked; ConcurrentHashMap would
        // reject a null key anyway.
        if (null != ret.incWlId)
        {
            // forget the client worklist ID as soon as the incremental worklist is closed
            ServerSideProxy.addCloseNotification(incWorklist, () -> this.cwIds.remove(ret.incWlId));
            this.cwIds.put(ret.incWlId, cw.getClientWorklistId());
        }

        return ret;
    }

    @Override
    @Valid
    public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start)
    {
        // Read before the page is fetched; the value is null when this ID was never tracked or has
        // already been closed.
        Long cwId = this.cwIds.get(incWorklistId);
        N ret = super.getNext(incWorklistId, count, start);

        if (null != ret)
            ret.clientWorklistId = cwId;
        return ret;
    }

    @Override
    @Valid
    public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count)
    {
        N ret = super.getPrevious(incWorklistId, count);
        // Unlike in getNext, the ID is looked up only after the page has been fetched, and only
        // when there is a page.
        if (null != ret)
            ret.clientWorklistId = this.cwIds.get(incWorklistId);
        return ret;
    }
}
