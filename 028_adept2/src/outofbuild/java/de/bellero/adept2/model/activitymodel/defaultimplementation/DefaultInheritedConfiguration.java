/*
 * Keeps configuration entries as unparsed strings in a chain where each node may have a parent. A
 * lookup returns the node's own value if its map holds the key, otherwise it asks the parent,
 * recursively up to a node without a parent. Typed getters parse the stored string with
 * ConfigurationTools, and typed setters convert their value to a string and go through setString.
 * setString refuses entries that an ancestor has marked fixed for children; a node's own fixed set
 * does not restrict that node's writes, only those of its children. The no-argument constructor
 * leaves the value map and fixed set null, so setValues and setFixedForChildren must run before
 * the other methods are used.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation of {@link InheritedConfiguration}
 */
public class DefaultInheritedConfiguration
implements
	InheritedConfiguration,
	Serializable
{

	//----------------------------- serial version -----------------------------------

	/**
	 * Change this ID when the serialised form of this class changes.
	 */
	private static final long serialVersionUID = 1067848403820006530L;

	//---------------------------------- attributes ---------------------------------------

	protected InheritedConfiguration parent;
	/**
	 * Returned by getConfigurationID for entries this node answers itself; the map-based
	 * constructor leaves it null.
	 */
	protected String originID;
	/**
	 * Own entries only; a key mapped to null hides the parent's value, because lookups test
	 * containsKey rather than the value.
	 */
	protected HashMap<String, String> values;
	/**
	 * Names this node itself fixes for its children; entries already fixed by an ancestor are not
	 * added by setFixedForChildren(String).
	 */
	protected HashSet<String> fixedForChildren;

	//-------------------------------- constructors ----------------------------------------

	/**
	 * Empty constructor.
	 */
	public DefaultInheritedConfiguration()
	{
	}

	/**
	 * @param parent
	 *            The parent configuration to inherit from, can be <code>null</code>
	 * @param values
	 *            The values of this configuration, must not be null if parent is
	 *            <code>null</code>, keys are entry names and the values are the unparsed
	 *            string-representation of the values
	 * @param fixedForChildren
	 *            Set of names of entries which are fixed for child configurations.
	 */
	public DefaultInheritedConfiguration(
			InheritedConfiguration parent,
			Map<String,String> values,
			Set<String> fixedForChildren)
	{
		// test constructor arguments
		if(parent == null)
		{
			// Without a parent, values is the only source of entries, so it is checked here; with
			// a parent it may be null and then becomes an empty map in setValues.
			ArgChecks.noNulls(values, "values");
		}
		else
		{
			this.parent = parent;
		}
		// A null set is allowed and becomes an empty set in setFixedForChildren.
		if(fixedForChildren != null)
		{
			ArgChecks.noNulls(fixedForChildren, "fixedForChildren");
		}

		// set already checked values
		setValues(values);
		setFixedForChildren(fixedForChildren);
	}

	/**
	 * @param parent the parent configuration to inherit from, can be
	 *               <code>null</code>
	 * @param originID the ID of this configuration, returned for entries having
	 *                 an own value
	 * @param template template for the own configurations, may be
	 *                 <code>null</code>
	 */
	public DefaultInheritedConfiguration(
			InheritedConfiguration parent,
			String originID,
			InheritedConfiguration template)
	{
		// A null template, like a null parent, is accepted; values and fixed then stay null and
		// become an empty map and set.
		this.parent = parent;
		this.originID = originID;

		Map<String, String> values = null;
		Set<String> fixed = null;

		if(null != template)
		{
			values = new HashMap<>();
			fixed = new HashSet<>();
			for(String entryName : template.getAllEntries())
			{
				// Only the template's own values are copied; values the template inherits from its
				// parent stay behind.
				if(template.hasOwnValue(entryName))
				{
					values.put(entryName, template.getString(entryName));
				}
				// Only names fixed at the template's own level are copied.
				// isFixedForChildrenInherited also returns true for an entry that is fixed
				// nowhere, so such entries are not added either.
				if(template.isFixedForChildren(entryName)
						&& !template.isFixedForChildrenInherited(entryName))
				{
					fixed.add(entryName);
				}
			}
		}

		setValues(values);
		setFixedForChildren(fixed);
	}

	//----------------------- implementation of InheritedConfiguration ----------------------------

	@Override
	public String getConfigurationID(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		// no own value: the parent determines the origin
		if((!hasOwnValue(entryName)) && (parent != null))
		{
			return parent.getConfigurationID(entryName);
		}

		return originID;
	}

	@Override
	public Boolean getBoolean(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		Boolean value = null;
		// containsKey is true for a hidden entry as well, so its null string is passed to the
		// parser and the parent is not asked.
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseBoolean(valueString);
		}
		else if(parent != null)
		{
			value = parent.getBoolean(entryName);
		}
		return value;
	}

	@Override
	public void setBoolean(String entryName, boolean value)
	{
 		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public Long getInteger(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		Long value = null;
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseInteger(valueString);
		}
		else if(parent != null)
		{
			value = parent.getInteger(entryName);
		}
		return value;
	}

	@Override
	public void setInteger(String entryName, long value)
	{
		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public Double getFloat(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		Double value = null;
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseFloat(valueString);
		}
		else if(parent != null)
		{
			value = parent.getFloat(entryName);
		}
		return value;
	}

	@Override
	public void setFloat(String entryName, double value)
	{
		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public String getString(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		String value = null;
		// For a key hidden by removeInheritedValue this returns null without consulting the
		// parent.
		if(values.containsKey(entryName))
		{
			value = values.get(entryName);
		}
		else if(parent != null)
		{
			value = parent.getString(entryName);
		}
		return value;
	}

	@Override
	public void setString(String entryName, String value)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");

		// Only fixing by an ancestor blocks a write; an entry in this node's own fixedForChildren
		// can still be set here.
		if(isFixed(entryName))
		{
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}

		values.put(entryName, value);
	}

	@Override
	public URI getURI(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		URI value = null;
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseURI(valueString);
		}
		else if(parent != null)
		{
			value = parent.getURI(entryName);
		}
		return value;
	}

	@Override
	public void setURI(String entryName, URI value)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public Date getDate(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		Date value = null;
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseDate(valueString);
		}
		else if(parent != null)
		{
			value = parent.getDate(entryName);
		}
		return value;
	}

	@Override
	public void setDate(String entryName, Date value)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public byte[] getUDT(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		byte[] value = null;
		if(values.containsKey(entryName))
		{
			String valueString = values.get(entryName);
			value = ConfigurationTools.parseUDT(valueString);
		}
		else if(parent != null)
		{
			value = parent.getUDT(entryName);
		}
		return value;
	}

	@Override
	public void setUDT(String entryName, byte[] value)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");

		try
		{
			// ConfigurationTools.toString(byte[]) is declared to throw IOException; it is wrapped
			// unchecked so setUDT keeps the interface's signature.
			setString(entryName, ConfigurationTools.toString(value));
		}
		catch(IOException ioe)
		{
			String msg = "Cannot set value of UDT entry '%s' to '%s'.";
			msg += " Encoding to Base64 failed.";
			msg = String.format(msg, entryName, Arrays.toString(value));
			throw new RuntimeException(msg, ioe);
		}
	}

	@Override
	public void remove(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// Removing a hiding null makes the parent's value visible again.
		values.remove(entryName);
	}

	@Override
	public Set<String> getAllEntries()
	{
		if(parent != null)
		{
			// Union of the ancestors' names and the own keys; hidden entries are still listed
			// because their key remains in values.
			Set<String> entryNames = new HashSet<>(parent.getAllEntries());
			entryNames.addAll(values.keySet());
			return entryNames;
		}
		else
		{
			return new HashSet<>(values.keySet());
		}
	}

	@Override
	public boolean hasOwnValue(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		return values.containsKey(entryName);
	}

	@Override
	public boolean isOverriding(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// True only when a parent exists, this node has the key, and the parent chain yields a
		// non-null string for it.
		return (null != parent)
			&& hasOwnValue(entryName)
			&& (null != parent.getString(entryName));
	}

	@Override
	public void removeInheritedValue(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		// With no parent, or no inherited value, there is nothing to hide, so the call does
		// nothing.
		if((parent == null) || (parent.getString(entryName) == null))
		{
			return;
		}

		if(isFixed(entryName))
		{
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}

		// an own null value hides the inherited one
		values.put(entryName, null);
	}

	@Override
	public boolean isFixed(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// Checks the ancestors only: the parent's isFixedForChildren covers the parent's own set
		// and, through its isFixed, every node above it.
		return (parent != null) && parent.isFixedForChildren(entryName);
	}

	@Override
	public boolean isFixedForChildren(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// Combines fixing from above with this node's own set, which is what a child's isFixed
		// sees.
		return isFixed(entryName) || fixedForChildren.contains(entryName);
	}

	@Override
	public boolean isFixedForChildrenInherited(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		if(isFixed(entryName))
		{
			return true;
		}
		else
		{
			// Returns true when the entry is not in the own set, even if nothing fixes it; false
			// means this node is the one that fixed it.
			return !fixedForChildren.contains(entryName);
		}
	}

	@Override
	public void setFixedForChildren(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// do nothing if it's done in one of the parents
		if((parent != null) && parent.isFixedForChildren(entryName))
		{
			return;
		}

		fixedForChildren.add(entryName);
	}

	@Override
	public void removeFixedForChildren(String entryName)
	{
	  ArgChecks.notNull(entryName, "entryName");
		// Only this node's own marking is removed; fixing by an ancestor still applies.
		fixedForChildren.remove(entryName);
	}

	//--------------------------------- other methods ---------------------------------------------

	protected void setValues(Map<String,String> values)
	{
		if(values == null)
		{
			this.values = new HashMap<>();
		}
		else
		{
			// Only null keys are checked; null values stay allowed because they hide inherited
			// entries.
			ArgChecks.noNullKey(values, "values");
			this.values = new HashMap<>(values);
		}
	}

	protected void setFixedForChildren(Set<String> fixed)
	{
		if(fixed == null)
		{
			fixedForChildren = new HashSet<>();
		}
		else
		{
			// The given set is checked for nulls and copied, so later changes to the caller's set
			// do not reach this node.
			ArgChecks.noNulls(fixed, "fixed");
			fixedForChildren = new HashSet<>(fixed);
		}
	}
}
