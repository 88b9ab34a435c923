// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * A FILERO user group, read from the entries <code>group.&lt;id&gt;.*</code> of the folder's
 * <code>principals.properties</code>; <code>members</code> lists user names separated by commas.
 */
public class FileroUserGroup
{
	private final long id;
	private final Properties p;
	private final String prefix;

	FileroUserGroup(long id, Properties principals)
	{
		this.id = id;
		this.p = principals;
		this.prefix = "group." + id + ".";
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return p.getProperty(prefix + "name");
	}

	public String getDescription()
	{
		return p.getProperty(prefix + "description");
	}

	/** @return The user names of the members. */
	public Collection<String> getMembers()
	{
		Collection<String> ret = new ArrayList<>();
		String members = p.getProperty(prefix + "members", "");
		for (String m : members.split(","))
			if (!m.isBlank())
				ret.add(m.trim());
		return ret;
	}

	@Override
	public String toString()
	{
		return getName() + " (" + id + ")";
	}
}
