/*
 * Serialisable JAXB data holder naming a service instance by cluster, node and instance name. All
 * three public fields are required XML elements and must be non-null under Bean Validation.
 */
package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The name of a service instance, see {@link de.bellero.adept2.base.service.ADEPT2Service#getServiceInstanceName()}:
 * the cluster name, the unique node name and the instance name, in the order of the triple.
 */
@XmlType(
		name = "ServiceInstanceName")
public class ServiceInstanceName implements Serializable {

	/**
	 * Fixed explicitly so serialised instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the application cluster.
	 */
	@NotNull
	@XmlElement(required = true)
	public String clusterName;

	/**
	 * Unique name of the node the service runs on.
	 */
	@NotNull
	@XmlElement(required = true)
	public String nodeName;

	/**
	 * Name of the service instance.
	 */
	@NotNull
	@XmlElement(required = true)
	public String instanceName;
}
