package de.bellero.adept2.ui.processvisualisation.selectionmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a group of selections. the group definition can contain different
 * definitions of selections. a group can only be instantiated in a specific
 * selectionmanager.
 * 
 * 
 */
public class SelectionGroupDefinition
{
	/**
	 * name of the group
	 */
	private String name;
	/**
	 * private Id of the group
	 */
	private String id;

	/**
	 * List of selection definitions
	 */
	private List <SelectionDefinition> selectionDefinitions = new ArrayList <SelectionDefinition>();

	/**
	 * constructor for the selection group
	 * 
	 * @param id
	 * @param name
	 * @param defList
	 */
	public SelectionGroupDefinition(String id, String name, SelectionDefinition... defList)
	{
		this.name = name;
		this.id = id;
		// The order of the definitions sets the order of the group's selections. The first one
		// becomes the initially active selection; an empty list gives a group with none active.
		for (SelectionDefinition def : defList)
		{
			this.selectionDefinitions.add(def);
		}
	}

	/**
	 * returns the id of the definition
	 * 
	 * @return
	 */
	public String getID()
	{
		return id;
	}
	/** returns the name of the definition */
	public String getName()
	{
		return name;
	}

	/** returns the selectionDefinitions */
	public List <SelectionDefinition> getSelectionDefinitions()
	{
		return selectionDefinitions;
	}

	/**
	 * checks, if the group is valid for the group definition
	 * 
	 * @param group
	 * @return
	 */
	public boolean isValidGroup(SelectionGroup group)
	{
		// Groups are matched by definition ID only. A null ID on either side throws a
		// NullPointerException.
		if (group.getDefinition().getID().compareTo(this.id) == 0)
			return true;
		return false;
	}

	/**
	 * checks, if the added object can be added to the corresponding active
	 * selection of the group.
	 * 
	 * @param group
	 * @param element
	 * @return
	 */
	public boolean isValidAddAction(SelectionGroup group, Object element) throws IllegalArgumentException
	{
		if (group == null || element == null)
			throw new IllegalArgumentException("At least one argument is null");
		boolean ret = false;
		if (this.id.equals(group.getDefinition().getID()))
		{
			Selection selection = group.getActiveSelection();
			// Returns false when the group belongs to another definition or has no active
			// selection. Otherwise the active selection's own definition decides.
			ret = selection != null ? selection.getDefinition().isValidAddAction(selection, element) : false;
		}
		return ret;
	}
}
