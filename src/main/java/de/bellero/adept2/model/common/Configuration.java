package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Set;

/**
 * A read-only set of typed configuration entries, addressed by name. Each entry may be fixed, that
 * is no modifications are allowed on it, and may carry the ID of the configuration it originates
 * from.
 */
public interface Configuration extends Serializable
{
	/**
	 * @param entryName
	 *          the name of the entry
	 * @return the ID of the origin (a physical or logical identifier) of the value of the entry or
	 *         <code>null</code> if unknown
	 */
	public String getConfigurationID(String entryName);

	/**
	 * @return the value of the entry as boolean or <code>null</code> if there is no such entry
	 */
	public Boolean getBoolean(String entryName);

	/**
	 * @return the value of the entry as integer or <code>null</code> if there is no such entry
	 */
	public Long getInteger(String entryName);

	/**
	 * @return the value of the entry as float or <code>null</code> if there is no such entry
	 */
	public Double getFloat(String entryName);

	/**
	 * @return the value of the entry as string or <code>null</code> if there is no such entry
	 */
	public String getString(String entryName);

	/**
	 * @return the value of the entry as URI or <code>null</code> if there is no such entry
	 */
	public URI getURI(String entryName);

	/**
	 * @return the value of the entry as date or <code>null</code> if there is no such entry
	 */
	public Date getDate(String entryName);

	/**
	 * @return the value of the entry as user defined type or <code>null</code> if there is no such
	 *         entry
	 */
	public byte[] getUDT(String entryName);

	/**
	 * @return the names of all entries of this configuration
	 */
	public Set<String> getAllEntries();

	/**
	 * @return whether the entry is fixed, that means no modifications are allowed on it
	 */
	public boolean isFixed(String entryName);
}
