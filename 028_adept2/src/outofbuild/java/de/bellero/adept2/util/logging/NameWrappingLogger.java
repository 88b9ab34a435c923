package de.bellero.adept2.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NameWrappingLogger extends WrappingLogger
{
	protected NameFilter[] filters;
	
	/**
	 * Creates a name wrapping logger using the name of the inner logger.
	 * 
	 * @param innerLogger see {@link WrappingLogger#WrappingLogger(String, Logger)}
	 * @param filterName see {@link NameFilter#isLoggable(String, Level)}
	 */
	public NameWrappingLogger(Logger innerLogger, String filterName)
	{
		this(innerLogger.getName(), innerLogger, filterName);
	}
	
	/**
	 * Creates a name wrapping logger with the given name.
	 * 
	 * @param loggerName see {@link WrappingLogger#WrappingLogger(String, Logger)}
	 * @param innerLogger see {@link WrappingLogger#WrappingLogger(String, Logger)}
	 * @param filterName see {@link NameFilter#isLoggable(String, Level)}
	 */
	public NameWrappingLogger(String loggerName, Logger innerLogger, String filterName)
	{
		super(loggerName, innerLogger);
		
		// find name filters in the handlers of the inner logger and its parents
		List<NameFilter> list = new ArrayList<NameFilter>();
		
		// local parameter needed for setLevel
		Level level = Level.OFF;
		
		// parent of inner logger needed for filter detection
		Logger logger = innerLogger;
		
		// Handlers of the inner logger and of every ancestor up to the root are searched.
		while(logger != null)
		{
			Handler[] handlers = logger.getHandlers();
			for(Handler handler : handlers)
			{
				Filter filter = handler.getFilter();
				
				// Level.OFF has the highest int value, so it passes any threshold. Only the name
				// prefix decides whether the filter is taken.
				if(filter instanceof NameFilter && ((NameFilter) filter).isLoggable(filterName, Level.OFF))
				{
					list.add((NameFilter) filter);
					
					// Keeps the lowest level of the matching handlers, starting from OFF.
					if(level.intValue() > handler.getLevel().intValue())
						level = handler.getLevel();
				}
			}
			
			logger = logger.getParent();
		}
		
		if(list.size() > 0)
		{
			this.filters = list.toArray(new NameFilter[list.size()]);
			setLevel(level, false);
		}
		else
			this.filters = null;
	}
	
	@Override
	public void setLevel(Level newLevel) throws SecurityException
	{
		// The second argument is true only when no matching name filter was found.
		super.setLevel(newLevel, filters == null);
	}
	
	@Override
	public boolean isLoggable(Level level)
	{
		boolean ret = false;
		
		if(filters != null)
			for(NameFilter filter : filters)
			{
				// The first filter that accepts the level returns true at once. Otherwise the
				// wrapped logger's own check decides.
				ret |= filter.isLoggable(level);
				
				if(ret)
					return ret;
			}
		
		return super.isLoggable(level);
	}
}
