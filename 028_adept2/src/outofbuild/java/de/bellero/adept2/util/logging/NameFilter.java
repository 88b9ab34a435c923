package de.bellero.adept2.util.logging;

import java.util.logging.Filter;
import java.util.logging.Level;

public abstract class NameFilter implements Filter
{
	protected final String namePrefix;
	protected final int level;
	
	/**
	 * Construct a name filter
	 * 
	 * @param namePrefix specifies the prefix of all loggers for which the filter is responsible
	 * @param level specifies the lowest level for which the filter is responsible
	 */
	protected NameFilter(String namePrefix, Level level)
	{
		super();
		this.namePrefix = namePrefix;
		// level must not be null. Only its int value is kept.
		this.level = level.intValue();
	}
	
	public boolean isLoggable(String name, Level currLevel)
	{
		// A null name is never loggable. The prefix match is case-sensitive.
		return name != null && name.startsWith(namePrefix) && isLoggable(currLevel);
	}
	
	public boolean isLoggable(Level currLevel)
	{
		// A level equal to the threshold passes.
		return currLevel.intValue() >= level;
	}
}
