package de.bellero.adept2.model.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * An MBean that is configured as plugin and registered at the platform MBean server under its own
 * name.
 */
public interface MBean {

	/**
	 * @return the name to register this MBean with; null if it is not to be registered
	 * @throws MalformedObjectNameException if no legal name can be built
	 */
	public ObjectName getName() throws MalformedObjectNameException;
}
