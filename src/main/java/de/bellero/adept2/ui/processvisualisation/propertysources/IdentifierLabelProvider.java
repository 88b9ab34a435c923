package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.UUID;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider for identifiers.
 */
public class IdentifierLabelProvider extends LabelProvider
{
  /**
   * Returns a String representation of an <code>UUID</code> identifier.
   * 
   * @see ILabelProvider#getText(Object)
   */
  @Override
  public String getText(Object element)
  {
    String res;
    if (element == null)
    {
      res = "Not specified yet";
    }
    else if (element instanceof UUID)
    {
      // The not-set marker is caught before any repository lookup.
      if (element.equals(ProcessConstants.IDENTIFIER_NOT_SET))
      {
        res = "<not set>";
      }
      else
      {
        // If element is an UUID, the name of the latest identifier with this id
        // is looked up in the identifier manager
        try
        {
          // Try to fetch current ADEPT2 instance of Activator
          ADEPT2ClientService service = Activator.getDefault().getFullService();
          // The repository is asked on every call, and the name of the latest identifier with this
          // ID is shown.
          res = service.getActivityRepository().getIdentifierManager().getLatestIdentifier(service.getSessionToken(), (UUID) element).getName();
        }
        catch (UnknownEntityException e)
        {
          // An unknown ID falls back to the UUID's string form instead of failing.
          res = element.toString();
        }
      }
    }
    else
    {
      res = element.toString();
    }
    return res;
  }
}
