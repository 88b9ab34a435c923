/*
 * Maps a Node to the text of the one property named by propertyID, comparing it with the
 * NodePropertySource property constants in turn.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Node;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Provides the text of a single node property selected by its property ID.
 */
public class NodeLabelProvider extends LabelProvider {

  private final String propertyID;


  public NodeLabelProvider(String propertyID) {
    this.propertyID = propertyID;
  }


  @Override
  public String getText(Object element) {

    // A null or non-Node element yields the placeholder text, as does any propertyID that matches
    // none of the five constants below.
    if (element == null || !(element instanceof Node)) {
      return "Not specified yet";
    }

    Node node = (Node) element;

    // For example, with PROPERTY_GROUP_NAME the first three checks fail and the fourth returns the
    // node's group name.
    if (propertyID.equals(NodePropertySource.PROPERTY_NAME)) {
      return node.getName();
    }

    if (propertyID.equals(NodePropertySource.PROPERTY_DESCRIPTION)) {
      return node.getDescription();
    }

    if (propertyID.equals(NodePropertySource.PROPERTY_STAFF_ASSIGNMENT_RULE)) {
      return node.getStaffAssignmentRule();
    }

    if (propertyID.equals(NodePropertySource.PROPERTY_GROUP_NAME)) {
      return node.getGroupName();
    }

    if (propertyID.equals(NodePropertySource.PROPERTY_GROUP_EXECUTION_CONTEXT)) {
      return node.getGroupExecutionContext();
    }

    return "Not specified yet";
  }

}
