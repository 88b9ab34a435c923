// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ws;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the calls of the given operations: the start at FINE, the end with its duration at INFO,
 * a failed call at WARNING.
 */
public class LoggingWsCallListener implements WebServiceCallListener
{
	private final Set<WebServiceOperation> operations;
	private final Logger logger;

	/**
	 * @param operations The operations to log, <code>null</code> for all.
	 * @param logger The logger to write to.
	 */
	public LoggingWsCallListener(Set<WebServiceOperation> operations, Logger logger)
	{
		this.operations = operations;
		this.logger = logger;
	}

	private boolean isLogged(CallDetails cd)
	{
		return operations == null || operations.contains(cd.getOperation());
	}

	@Override
	public void beforeCall(CallDetails cd)
	{
		if (isLogged(cd) && logger.isLoggable(Level.FINE))
			logger.fine(String.format("FILERO call %s(%s) at '%s' for user '%s' %s started.", cd.getOperation(),
					cd.getArguments(), cd.getEndpoint(), cd.getUserName(), cd.getAppContext()));
	}

	@Override
	public void afterCall(CallDetails cd)
	{
		if (!isLogged(cd))
			return;
		String msg = String.format("FILERO call %s(%s) at '%s' for user '%s' %s took %,d ms", cd.getOperation(),
				cd.getArguments(), cd.getEndpoint(), cd.getUserName(), cd.getAppContext(), cd.getDurationNanos() / 1000000L);
		if (cd.getFailure() != null)
			logger.log(Level.WARNING, msg + " and failed.", cd.getFailure());
		else
			logger.info(msg + ".");
	}
}
