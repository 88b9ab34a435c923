package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for all subtables.
 */
public class SubtableProperties extends AbstractPropertyNode
{

	/**
	 * The {@link Subtable}s of the worksheet
	 */
	private List<Subtable> subtables;

	/**
	 * Creates an instance of this Node holding the given subtables.
	 *
	 */
	public SubtableProperties(AbstractWorksheetNode parent, List<Subtable> t)
	{
		super(parent);
		
		setNodeContextName("Subtable");
		
		setSubtables(t);
	}

	/**
	 * Adds a Subtable to this {@link SubtableProperties}
	 * 
	 * @param subtable
	 *            the Subtabel to add
	 */
	public void addSubtable(Subtable subtable)
	{
		// Duplicates are not checked, so adding the same subtable twice stores it twice.
		getSubtables().add(subtable);
	}

	/**
	 * Removes a Subtabel from this {@link SubtableProperties}
	 * 
	 * @param subtable
	 *            the Subtable to remove
	 */
	public void removeSubtable(Subtable subtable)
	{
		// Removes the first element equal to the argument. Nothing changes if it is absent.
		getSubtables().remove(subtable);
	}

	/**
	 * Returns the subtables of the worksheet
	 * 
	 * @return the subtables
	 */
	public List<Subtable> getSubtables()
	{
		// Created lazily, so after setSubtables(null) the next access starts a new empty list.
		if (subtables != null)
			return subtables;

		subtables = new ArrayList<>();
		return subtables;
	}

	/**
	 * Sets the subtables of the worksheet
	 * 
	 * @param subtables
	 *            the subtables to set
	 */
	public void setSubtables(List<Subtable> subtables)
	{
		// The given list is kept rather than copied.
		this.subtables = subtables;
	}
}
