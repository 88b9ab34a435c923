/*
 * Renders a qualified agent as its toString text, or a placeholder for null; any other non-null
 * element fails the cast.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Provides the text of a qualified agent.
 */
public class QualifiedAgentLabelProvider extends LabelProvider {

  @Override
  public String getText(Object element) {
    if (element == null)
      return "Not specified yet";
    QualifiedAgent qa = (QualifiedAgent) element;
    return qa.toString();
  }

}
