package de.bellero.adept2.model.jmx;

/**
 * A service that provides an MBean for monitoring and managing it. The registry registers the MBean
 * when it publishes the service and unregisters it at shutdown.
 */
public interface MBeanProvider {

	/**
	 * @return the MBean of this service; null if it provides none
	 */
	public Object getMBean();
}
