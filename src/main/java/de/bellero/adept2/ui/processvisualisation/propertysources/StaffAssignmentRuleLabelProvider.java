/*
 * Labels a node by its staff assignment rule and shows "Not specified yet" for a null element.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Node;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider class for staff assignment rules
 */
public class StaffAssignmentRuleLabelProvider extends LabelProvider
{
	public String getText(Object element)
	{
		if(element == null)
			return "Not specified yet";
		// Any non-null element must be a Node; a null rule from the node is returned unchanged.
		return ((Node) element).getStaffAssignmentRule();
	}
}
