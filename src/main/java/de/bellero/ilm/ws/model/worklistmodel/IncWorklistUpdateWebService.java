/*
 * Gives paged access to an IncrementalWorklistUpdate by forwarding each call to an
 * IncWorklistUpdateHandler built in the constructor. init starts a retrieval, and getNext,
 * getPrevious and close take the UUID of a retrieval.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistUpdateWebService extends AbstractSubResourceWebService<IncWorklistUpdateHandler>
{
    /**
     * Both alive-time values go unchanged to the handler, which is also given the parent's log
     * service.
     */
    public IncWorklistUpdateWebService(long initialAliveTime, long aliveTimeExtension, AbstractSubResourceWebService<?> parent)
    {
        super(new IncWorklistUpdateHandler(initialAliveTime, aliveTimeExtension, parent.getLogService()), parent);
    }

    @Valid
    public InitialIncWorklistUpdateData init(@Valid IncrementalWorklistUpdate incWorklistUpdate, @Positive Integer count)
    {
        return getService().init(incWorklistUpdate, count);
    }

    /**
     * Under bean validation count may be null but must otherwise be positive, and start may be
     * null or at least zero; getPrevious, by contrast, requires a non-null count.
     */
    @Valid
    public IncWorklistUpdateData getNext(@NotNull UUID id, @Positive Integer count, @PositiveOrZero Integer start)
    {
        return getService().getNext(id, count, start);
    }

    @Valid
    public IncWorklistUpdateData getPrevious(@NotNull UUID id, @NotNull @Positive Integer count)
    {
        return getService().getPrevious(id, count);
    }

    public void close(@NotNull UUID id)
    {
        getService().close(id);
    }
}
