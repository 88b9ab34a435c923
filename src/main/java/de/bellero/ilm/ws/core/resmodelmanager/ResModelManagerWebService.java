/*
 * Root web service for a ResModelManager that reads the remote-iterator alive times from the
 * manager's configuration. It then builds the explorer, expression-evaluation and change-operation
 * sub-services, which copy those times from it, and shuts them down with itself.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.constraints.NotNull;

import org.apache.commons.configuration2.Configuration;

/**
 * The provided REST-API to the service {@link ResModelManager}.
 */
public class ResModelManagerWebService
    extends AbstractRootResourceWebService<ResModelManager>
{
    /**
     * Configuration keys for the initial alive time and the alive-time extension of remote
     * iterators.
     */
    public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";
    protected final long REM_IT_INIT_ALIVE_TIME;
    public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";
    protected final long REM_IT_ALIVE_TIME_EXTENSION;

    private final ResModelExplorerWebService rme;
    private final ResModelExpressionEvaluationWebService rmee;
    private final ResModelChangeOperationsWebService rmco;

    public ResModelManagerWebService(ResModelManager service, ServiceMetaData smd)
            throws ServiceNotKnownException
    {
        super(service, smd);
        // This session is only used to read the manager's configuration.
        SessionToken session = smd.get().getSessionToken(smd.getUris());

        /*
         * Read the relevant configuration for the remote iterators. Do not enforce the value for REM_IT_ALIVE_TIME_EXTENSION.
         */
        Configuration rmmConf = service.getConfiguration(session);
        // getLong without a default requires this key to be present in the configuration.
        REM_IT_INIT_ALIVE_TIME = rmmConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
        // The extension falls back to the initial alive time; for example, with RemItInitAliveTime
        // set to 60000 and no extension key, both fields become 60000.
        REM_IT_ALIVE_TIME_EXTENSION = rmmConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);

        // The sub-services are created only after both alive times are assigned, because each
        // constructor reads them from this object.
        rme = new ResModelExplorerWebService(getService().getResModelExplorer(), this);
        rmee = new ResModelExpressionEvaluationWebService(getService().getResModelExpressionEvaluation(), this);
        rmco = new ResModelChangeOperationsWebService(getService().getResModelChangeOperations(), this);
    }

    @Override
    public void shutdown()
    {
        // After the base shutdown, the sub-services are shut down in the reverse order of their
        // creation.
        super.shutdown();
        rmco.shutdown();
        rmee.shutdown();
        rme.shutdown();
    }

    @NotNull
    public ResModelExplorerWebService getResModelExplorer()
    {
        return rme;
    }

    @NotNull
    public ResModelExpressionEvaluationWebService getResModelExpressionEvaluation()
    {
        return rmee;
    }

    @NotNull
    public ResModelChangeOperationsWebService getResModelChangeOperations()
    {
        return rmco;
    }
}
