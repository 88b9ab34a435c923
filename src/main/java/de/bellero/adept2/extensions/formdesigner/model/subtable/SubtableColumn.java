/*
 * Holds one subtable column's name and cell datatype, both of which can be changed after
 * construction.
 */
package de.bellero.adept2.extensions.formdesigner.model.subtable;

/**
 * A column of a {@link Subtable}: a name and the datatype of its cells.
 */
public class SubtableColumn
{
	private String name;
	private SubtableDataType type;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public SubtableColumn(String name, SubtableDataType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public SubtableDataType getType()
	{
		return type;
	}

	public void setType(SubtableDataType type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// May return null if no name was set.
		return getName();
	}
}
