/*
 * Plain holder for a subtable's name, description and list of columns. Its text form is its name.
 */
package de.bellero.adept2.extensions.formdesigner.model.subtable;

import java.util.ArrayList;
import java.util.List;

/**
 * A abstract subtable.
 */
public class Subtable
{
	private String name;
	private String description;
	private List<SubtableColumn> columns;
	
	public Subtable(String name, String description, List<SubtableColumn> columns)
	{
		this.name = name;
		this.description = description;
		// Keeps the given list itself, so later changes made through that list show up here.
		this.columns = columns;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<SubtableColumn> getColumns()
	{
		// When columns is null, this creates an empty ArrayList and stores it, so callers always
		// get a list they can add to, even after setColumns(null).
		return this.columns != null ? this.columns : (this.columns = new ArrayList<SubtableColumn>());
	}

	public void setColumns(List<SubtableColumn> columns)
	{
		this.columns = columns;
	}

	@Override
	public String toString()
	{
		// Returns null if no name is set.
		return getName();
	}
}
