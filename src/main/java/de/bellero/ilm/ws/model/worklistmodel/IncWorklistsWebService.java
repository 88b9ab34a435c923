package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistsWebService<WJ extends WorklistItem, WI extends de.bellero.ilm.model.worklistmodel.WorklistItem, I extends InitialIncWorklistData<WI>, N extends IncWorklistData<WI>>
    extends AbstractSubResourceWebService<IncWorklistHandler<WJ, WI, I, N>>
{
    public IncWorklistsWebService(Function<WJ, WI> transformation, Supplier<I> initDataCreator, Supplier<N> dataCreator,
        AbstractSubResourceWebService<?> parent)
    {
        super(new IncWorklistHandler<>(transformation, initDataCreator, dataCreator, parent.getLogService()), parent);
    }

    /**
     * Bean validation rejects a null worklist and a count of zero or less, while a null count
     * passes.
     */
    @Valid
    public I init(@NotNull IncrementalWorklist<@Valid ? extends WJ> incWorklist, @Positive Integer count)
    {
        return getService().init(incWorklist, count);
    }

    @Valid
    public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start)
    {
        return getService().getNext(incWorklistId, count, start);
    }

    /**
     * Here count must be non-null as well as positive, while getNext accepts a null count and an
     * optional start.
     */
    @Valid
    public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count)
    {
        return getService().getPrevious(incWorklistId, count);
    }

    public void close(@NotNull UUID incWorklistId)
    {
        getService().close(incWorklistId);
    }
}
