package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The ProcessManager manages the deployed process templates and the process instances created from
 * them. Templates are accessed through its {@link TemplateManager}, instances through its
 * {@link InstanceManager}.
 */
@ProxyAllow
public interface ProcessManager extends ADEPT2Service {

	/** @return The manager of the templates. */
	@ProxyFollow
	TemplateManager getTemplateManager();

	/** @return The manager of the instances. */
	@ProxyFollow
	InstanceManager getInstanceManager();

	/** @return The URIs of the LogManager that holds the execution history of the instances. */
	URI[] getExecutionLogManager(SessionToken session);

	/** @return The configuration of this ProcessManager. */
	Configuration getConfiguration(SessionToken session);
}
