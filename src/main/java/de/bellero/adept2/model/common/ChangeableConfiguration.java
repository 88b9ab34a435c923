/*
 * Write side of a configuration, with one typed setter for each getter type of Configuration plus
 * removal of an entry by its name.
 */
package de.bellero.adept2.model.common;

import java.net.URI;
import java.util.Date;

/**
 * A {@link Configuration} whose entries can be set and removed.
 */
public interface ChangeableConfiguration extends Configuration
{
	public void setBoolean(String entryName, boolean value);

	/**
	 * Integers are set as long and floats as double, matching the Long and Double that getInteger
	 * and getFloat return.
	 */
	public void setInteger(String entryName, long value);

	public void setFloat(String entryName, double value);

	public void setString(String entryName, String value);

	public void setURI(String entryName, URI value);

	public void setDate(String entryName, Date value);

	public void setUDT(String entryName, byte[] value);

	/**
	 * Removes the entry with the given name.
	 */
	public void remove(String entryName);
}
