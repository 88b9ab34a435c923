package de.bellero.ilm.ws.soap.core.resmodelmanager;

import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.resourcemodel.Resource;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.soap.base.service.Adept2Service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The SOAP web service of the {@link de.bellero.adept2.core.resmodelmanager.ResModelManager}, see
 * {@link de.bellero.ilm.ws.core.resmodelmanager.ResModelManagerWebService}.
 */
@WebService(
    name = "ResModelManager",
    targetNamespace = "http://bellero.de/ilm/ws/soap/core/resmodelmanager")
public interface ResModelManager
    extends Adept2Service
{
    /**
     * @param session the session of the caller
     * @param resId the ID of the resource
     * @param includeParents whether the resource is returned within its parents
     * @return the resource of the resource model
     * @throws ParameterException if the session is invalid
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/resmodelmanager/resModelExplorer/getResourceForId")
    @WebResult(
        name = "_return")
    Resource getResourceForId(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "resId")
            String resId,
            @WebParam(
                name = "includeParents")
            Boolean includeParents)
        throws ParameterException;
}
