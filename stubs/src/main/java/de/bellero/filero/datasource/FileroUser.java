// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.Properties;

/**
 * A FILERO user, read from the entries <code>user.&lt;id&gt;.*</code> of the folder's
 * <code>principals.properties</code>.
 */
public class FileroUser
{
	private final long id;
	private final Properties p;
	private final String prefix;

	FileroUser(long id, Properties principals)
	{
		this.id = id;
		this.p = principals;
		this.prefix = "user." + id + ".";
	}

	private String get(String key)
	{
		return p.getProperty(prefix + key);
	}

	public long getId()
	{
		return id;
	}

	public String getUserName()
	{
		return get("userName");
	}

	public String getFirstName()
	{
		return get("firstName");
	}

	public String getLastName()
	{
		return get("lastName");
	}

	public String getEmail()
	{
		return get("email");
	}

	public String getPhoneBusiness()
	{
		return get("phoneBusiness");
	}

	public String getPhoneMobile()
	{
		return get("phoneMobile");
	}

	public String getOffice()
	{
		return get("office");
	}

	public String getCountry()
	{
		return get("country");
	}

	public String getFloor()
	{
		return get("floor");
	}

	public String getRoom()
	{
		return get("room");
	}

	public boolean isDisabled()
	{
		return Boolean.parseBoolean(get("disabled"));
	}

	public boolean isFieldSearchDisabled()
	{
		return Boolean.parseBoolean(get("fieldSearchDisabled"));
	}

	public boolean isDeleted()
	{
		return Boolean.parseBoolean(get("deleted"));
	}

	/** @return The stored SHA-256 hash (hex) of the password, or <code>null</code>. */
	String getPasswordHash()
	{
		return get("passwordSha256");
	}

	@Override
	public String toString()
	{
		return getUserName() + " (" + id + ")";
	}
}
