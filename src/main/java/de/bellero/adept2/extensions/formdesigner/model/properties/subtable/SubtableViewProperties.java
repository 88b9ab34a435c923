/*
 * Holds the columns of a subtable view as child nodes and keeps each column's hidden "number"
 * property equal to its position among them. Adding a column gives it a number. Removing one
 * renumbers the rest from zero. The move methods swap a column with its neighbour in the child
 * list and exchange their numbers so that the two stay in step.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;

import java.util.Collections;
import java.util.List;

/**
 * A composition of a subtable view. It holds all columns of the subtable view.
 */
public class SubtableViewProperties extends AbstractPropertyNode
{
	public SubtableViewProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("SubtableViewProperties"); //$NON-NLS-1$
	}
	
	/**
	 * Move a column up in the subtable view.
	 * @param columnProperties
	 */
	public void moveColumnUp(SubtableViewColumnProperties columnProperties) {
		List<AbstractWorksheetNode> allColumns = getChildNodes();
		int index = allColumns.indexOf(columnProperties);
		
		// The first column (index 0) cannot move up. For example, at index 2 the column's number
		// drops from 2 to 1, the column at index 1 rises to 2, and then the two list entries are
		// swapped.
		if (index > 0) {
			WorksheetProperty numberProperty = allColumns.get(index).getProperty("number"); //$NON-NLS-1$
			numberProperty.setValue(numberProperty.getIntValue()-1);
			numberProperty = allColumns.get(index-1).getProperty("number"); //$NON-NLS-1$
			numberProperty.setValue(numberProperty.getIntValue()+1);
			
			Collections.swap(allColumns, index, index-1);
		}
	}
	
	/**
	 * Move a column down in the subtable view.
	 * @param columnProperties
	 */
	public void moveColumnDown(SubtableViewColumnProperties columnProperties) {
		List<AbstractWorksheetNode> allColumns = getChildNodes();
		int index = allColumns.indexOf(columnProperties);
		
		// The last column, at index size-1, cannot move down. Otherwise the column's number rises
		// by one, its lower neighbour's falls by one, and the two entries are swapped.
		if (index < allColumns.size() - 1) {
			WorksheetProperty numberProperty = allColumns.get(index).getProperty("number"); //$NON-NLS-1$
			numberProperty.setValue(numberProperty.getIntValue()+1);
			numberProperty = allColumns.get(index+1).getProperty("number"); //$NON-NLS-1$
			numberProperty.setValue(numberProperty.getIntValue()-1);
			
			Collections.swap(allColumns, index, index+1);
		}
	}

	@Override
	public boolean addChildNode(AbstractWorksheetNode child)
	{
		if(child instanceof SubtableViewColumnProperties)
		{
			List<AbstractWorksheetNode> childsOfClassRecursivly = getChildsOfClassRecursivly(SubtableViewColumnProperties.class);
			
			// The number is one less than the count of column nodes found below this node before
			// super.addChildNode runs. For example, finding three gives number 2.
			int nextColumnIndex = childsOfClassRecursivly.size() - 1;
			
			child.getProperty("number").setValue(nextColumnIndex); //$NON-NLS-1$
		}
		return super.addChildNode(child);
	}

	@Override
	public boolean removeChildNode(AbstractWorksheetNode child)
	{
		// The child is removed first so that the loop sees only the remaining columns. Removing
		// number 1 from columns 0, 1 and 2 leaves two columns, numbered 0 and 1.
		boolean removeChildNode = super.removeChildNode(child);

		if(child instanceof SubtableViewColumnProperties)
		{
			List<AbstractWorksheetNode> childsOfClassRecursivly = getChildsOfClassRecursivly(SubtableViewColumnProperties.class);

			for(int i = 0; i < childsOfClassRecursivly.size(); i++)
			{
				childsOfClassRecursivly.get(i).getProperty("number").setValue(i); //$NON-NLS-1$
			}
		}
		// Returns the superclass result, but the renumbering above runs for a column child even
		// when that result is false.
		return removeChildNode;
	}
}
