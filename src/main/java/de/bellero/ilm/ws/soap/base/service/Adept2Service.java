package de.bellero.ilm.ws.soap.base.service;

import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;

import java.net.URI;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The operations every SOAP web service of an exported service offers, see
 * {@link de.bellero.ilm.ws.base.service.AbstractRootResourceWebService}.
 */
@WebService(
    name = "Adept2Service",
    targetNamespace = "http://bellero.de/ilm/ws/soap/base/service")
public interface Adept2Service
{
    /**
     * @return the start time of the service
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/base/service/ping")
    @WebResult(
        name = "_return")
    Long ping();

    /**
     * @return the release of the service
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getRelease")
    @WebResult(
        name = "_return")
    ServiceRelease getRelease();

    /**
     * @return the name of the service instance
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getServiceInstanceName")
    @WebResult(
        name = "_return")
    ServiceInstanceName getServiceInstanceName();

    /**
     * @return the URIs of the service
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getUris")
    @WebResult(
        name = "_return")
    List<URI> getUris();
}
