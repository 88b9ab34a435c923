/*
 * Labels a user attribute container by its attribute count in brackets, for example "[3]" for
 * three attributes, and shows "EMPTY" for null.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.common.UserAttributeContainer;

import org.eclipse.jface.viewers.LabelProvider;

public class UserAttributesLabelProvider extends LabelProvider {
  
  @Override
  public String getText(Object element) {
    if (element == null) {
      return "EMPTY";
    } else { 
      // Any non-null element must be a UserAttributeContainer, or the cast throws.
      final UserAttributeContainer attribute = (UserAttributeContainer)element; 
      return "[" + attribute.getUserAttributes().size() + "]";
    }
  }
}
