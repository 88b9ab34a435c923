/*
 * Reports a service that could not be resolved, extending AbortServiceException with cluster,
 * service type and instance names copied from the platform exception. Only serviceType is
 * constrained as non-blank; the other two may be absent.
 */
package de.bellero.ilm.base.service;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.base.configuration.AbortServiceException;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "ServiceNotKnownException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ServiceNotKnownException extends AbortServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the application cluster.
	 */
	public String clusterName;


	/**
	 * Name of the application service type.
	 */
	@NotBlank
	public String serviceType;


	/**
	 * Name of the service instance.
	 */
	public String serviceInstance;


	public ServiceNotKnownException() {
		// for JSON
	}


	public ServiceNotKnownException(@NotNull de.bellero.adept2.base.service.ServiceNotKnownException snke) {
		super(snke);
		this.clusterName = snke.getClusterName();
		this.serviceType = snke.getServiceType();
		// The platform's service name is stored in serviceInstance; no field here is called
		// serviceName.
		this.serviceInstance = snke.getServiceName();
	}

}
