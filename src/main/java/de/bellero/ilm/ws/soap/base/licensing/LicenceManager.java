package de.bellero.ilm.ws.soap.base.licensing;

import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.soap.base.service.Adept2Service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The SOAP web service of the {@link de.bellero.adept2.base.licensing.LicenceManager}, see
 * {@link de.bellero.ilm.ws.base.licensing.LicenceManagerWebService}.
 */
@WebService(
    name = "LicenceManager",
    targetNamespace = "http://bellero.de/ilm/ws/soap/base/licensing")
public interface LicenceManager
    extends Adept2Service
{
    /**
     * @param session the session of the caller
     * @return the information about the licence
     * @throws ParameterException if the session is invalid
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/base/licensing/getLicenceInformation")
    @WebResult(
        name = "_return")
    LicenceInformation getLicenceInformation(
            @WebParam(
                name = "session")
            SessionToken session)
        throws ParameterException;
}
