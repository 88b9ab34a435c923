package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultExecutionHistory;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultLogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

import java.net.URI;

import org.apache.commons.configuration.Configuration;

/**
 * Event-based log manager whose execution history also forwards writes to configured plugins and
 * the event manager.
 */
public class DefaultEventLogManager extends DefaultLogManager
{
	public DefaultEventLogManager(Configuration configuration, Registry registry)
	{
		super(configuration, registry);
	}

	@Override
	public void init(URI[] myURIs) throws AbortServiceException
	{
		super.init(myURIs);
		// Runs after super.init so this entry replaces any execution history registered under
		// ExecutionHistory.class there; the default history becomes the primary.
		logs.put(ExecutionHistory.class, new DelegatingExecutionHistory(this, configuration, registry,
				new DefaultExecutionHistory(this)));
	}
	
	/**
	 * Overridden so DelegatingExecutionHistory, in this package, can call it; the superclass lives
	 * in another package.
	 */
	@Override
	protected SessionFactory getSessionFactory()
	{
		return super.getSessionFactory();
	}

}
