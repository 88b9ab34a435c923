/*
 * Registers the configured MBean plugins with the JVM platform MBean server when the service
 * starts, and unregisters them at shutdown. start asks the registry for every plugin of type
 * MBeans and registers each one that reports a non-null ObjectName. It records each success in
 * registeredBeans under its plugin key, and shutdown walks only that map. A caught registration
 * failure for one bean is logged as a warning, and the loop goes on with the other beans.
 */
package de.bellero.adept2.core.jmx;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.jmx.MBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * To support JMX, every MBean should be registered as plugin in the
 * configuration xml file below the "&lt;MBeans&gt;" xml node. Each plugin will
 * be treated as configured MBean and will be registered based on its individual
 * ObjectName.
 * 
 */
public class MBeanService extends AbstractAuthenticatedService {

	/**
	 * Plugin type used to look up the beans in the registry. It is also the first path segment in
	 * warning messages, so a bean under key "stats" shows up as '/MBeans/stats'.
	 */
	public static final String PLUGIN_TYPE_WRAPPING_BEANS = "MBeans";

	/**
	 * Handed to the base service constructor together with an empty array; it holds the single
	 * name ClientService.
	 */
	private static final String[] startupReqServ = new String[] { "ClientService" };

	/**
	 * Maps each plugin key to the ObjectName that start registered successfully. shutdown
	 * unregisters only these names, so beans that were skipped or rejected are never touched.
	 * shutdown does not clear the map.
	 */
	protected final Map<String, ObjectName> registeredBeans = new HashMap<String, ObjectName>();

	public MBeanService(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry, startupReqServ, new String[0], MBeanService.class);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		MBeanServer mbs = getMBeanServer();
		// A new session is created for this lookup. Each map key is the plugin name that appears
		// in the log messages.
		Map<String, MBean> mBeans = registry.getConfiguredPlugins(createSession(), this, PLUGIN_TYPE_WRAPPING_BEANS,
				MBean.class);
		for (Map.Entry<String, MBean> bean : mBeans.entrySet()) {
			Throwable t = null;
			String msg = null;
			try {
				ObjectName name = bean.getValue().getName();
				// A bean that returns a null name is skipped without a warning and is not
				// recorded.
				if (name != null) {
					mbs.registerMBean(bean.getValue(), name);
					// The name is recorded only after registerMBean returns, so a failed
					// registration leaves no entry for shutdown to process.
					this.registeredBeans.put(bean.getKey(), name);
				}
			} catch (MalformedObjectNameException mone) {
				msg = "Failed to create a legal object name for the MBean '/%s/%s'. MBean will not be registered.";
				t = mone;
			} catch (InstanceAlreadyExistsException iaee) {
				msg = "Failed to register MBean '/%s/%s'. Another instance is already registered. MBean will not be registered again.";
				t = iaee;
			} catch (MBeanRegistrationException mbre) {
				msg = "Failed to register MBean '/%s/%s'. MBean will not be registered.";
				t = mbre;
			} catch (NotCompliantMBeanException ncmbe) {
				msg = "Failed to register MBean '/%s/%s'. MBean is not compliant, it will not be registered.";
				t = ncmbe;
			}

			// Each catch sets msg and t together, so a non-null t means msg holds a format string.
			// The message is formatted only when WARNING is loggable.
			if ((null != t) && this.logger.isLoggable(Level.WARNING)) {
				msg = String.format(msg, PLUGIN_TYPE_WRAPPING_BEANS, bean.getKey());
				this.logger.log(Level.WARNING, msg, t);
			}
		}
	}

	@Override
	public void shutdown(boolean emergency) {
		MBeanServer mbs = getMBeanServer();
		for (Map.Entry<String, ObjectName> bean : this.registeredBeans.entrySet()) {
			Throwable t = null;
			String msg = null;
			try {
				// Checking first skips a bean that is no longer registered instead of raising
				// InstanceNotFoundException. The catch still covers a bean removed between the
				// check and the call.
				if (mbs.isRegistered(bean.getValue())) {
					mbs.unregisterMBean(bean.getValue());
				}
			} catch (InstanceNotFoundException infe) {
				msg = "Failed to unregister MBean '/%s/%s'. No MBean for this service is registered.";
				t = infe;
			} catch (MBeanRegistrationException mbre) {
				msg = "Failed to unregister MBean '/%s/%s'. MBean will not be unregistered.";
				t = mbre;
			}

			if ((null != t) && this.logger.isLoggable(Level.WARNING)) {
				msg = String.format(msg, PLUGIN_TYPE_WRAPPING_BEANS, bean.getKey());
				this.logger.log(Level.WARNING, msg, t);
			}
		}
	}

	/**
	 * Returns the same JVM-wide server on every call, so start and shutdown work against one
	 * server. The method is public and not final, so a subclass can override it.
	 */
	public MBeanServer getMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

}
