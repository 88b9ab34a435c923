/*
 * Checked exception carrying the IStatus that describes why a value failed to parse, so callers
 * can return it as a validation result.
 */
package de.bellero.adept2.extensions.generatedforms2.databinding;

import org.eclipse.core.runtime.IStatus;

public class ParseException extends Exception
{
  private static final long serialVersionUID = -6964431064203490804L;

  protected final transient IStatus status;


  public ParseException(IStatus status)
  {
    this.status = status;
  }


  public IStatus getStatus()
  {
    return status;
  }
}
