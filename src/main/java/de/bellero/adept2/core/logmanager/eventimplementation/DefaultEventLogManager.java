package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultLogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * Event-based log manager whose execution history also forwards writes to configured plugins and
 * the event manager.
 */
public class DefaultEventLogManager extends DefaultLogManager
{
	public DefaultEventLogManager(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);
		// Runs after super.init so this entry replaces any execution history registered under
		// ExecutionHistory.class there; the default history registered there becomes the primary.
		logs.put(ExecutionHistory.class, new DelegatingExecutionHistory(this, configuration, registry,
				getExecutionHistory()));
	}

}
