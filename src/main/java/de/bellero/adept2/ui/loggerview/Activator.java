package de.bellero.adept2.ui.loggerview;

import de.bellero.adept2.AbstractActivator;

import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator
{
	// The handler which forwards the java.util.logging records to the logger view
	private LoggerViewHandler	loggerViewHandler	= null;

	/**
	 * @return the {@link #loggerViewHandler}
	 */
	public LoggerViewHandler getHandler()
	{
		return loggerViewHandler;
	}
	
	@Override
	public void start( BundleContext context ) throws Exception
	{
		// Created before super.start; the constructor attaches the handler to the root logger, so
		// records are queued from here on, even before any view exists.
		loggerViewHandler = new LoggerViewHandler();
		super.start( context );
	}

	@Override
	public void stop( BundleContext context ) throws Exception
	{
		super.stop( context );
		// After close the handler's queue is gone, so it cannot be reused; a new start builds a
		// fresh one.
		loggerViewHandler.close();
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getSpecificDefault()
	{
		return getActivator( Activator.class );
	}

	/**
	 * Returns the shared instance or a fallback activator
	 * 
	 * @return the shared instance
	 */
	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback( Activator.class );
	}

}
