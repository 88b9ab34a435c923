/*
 * Exposes mail sending to scripts as a scripting extension named "mailer". Each contribution looks
 * up the MailService for the context's session and wraps both in a Mailer. Scripts call
 * Mailer.send with an Email, whose model classes are offered as imports, and a failed send
 * surfaces as the result's own throwable.
 */
package de.bellero.adept2.extensions.scripting.ext.email;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailAddress;
import de.bellero.adept2.model.mail.EmailPriority;
import de.bellero.adept2.model.mail.EmailResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailExtension extends AbstractScriptingExtension
{
  public EmailExtension()
  {
    super("mailer");
  }

  @Override
  public String getDescription()
  {
    return "Allows to send emails.";
  }

  @Override
  public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException
  {
    try
    {
      // Looked up on every call, so each Mailer carries the mail service and session of its own
      // context.
      MailService mailService = context.getServiceAccess().getServiceOfType(context.getSession(), "MailService", MailService.class);
      return new Mailer(mailService, context.getSession());
    }
    catch (ServiceNotKnownException ex)
    {
      throw new ScriptEnvironmentException("MailService could not be found", ex);
    }
  }

  @Override
  public Map<String, String> getConfigurationKeys()
  {
    Map<String, String> keys = new HashMap<>();
    // No configuration is supported.
    return keys;
  }

  @Override
  public boolean hasDocumentation()
  {
    return true;
  }

  /**
   * Class import definitions to be used in groovy scripts based on this extension.
   *
   * @return The class import definitions.
   */
  @Override
  public List<String> getClassImports()
  {
    // Class names handed to scripts as imports so they can build Email objects with priorities and
    // addresses.
    return Arrays.asList(Email.class.getName(), EmailPriority.class.getName(), EmailAddress.class.getName());
  }

  public static class Mailer implements ScriptingExtension.Contribution
  {
    private MailService mailService;
    private SessionToken session;

    public Mailer(MailService mailService, SessionToken session)
    {
      this.mailService = mailService;
      this.session = session;
    }

    public void send(Email email) throws Throwable
    {
      // With no mail service the call returns without sending and without any error.
      if (this.mailService != null)
      {
        EmailResult result = this.mailService.sendMail(this.session, email, false);

        // A failed result is rethrown as its stored throwable, which is why send declares
        // Throwable.
        if (!result.successful())
        {
          throw result.getThrowable();
        }
      }
    }

    /**
     * Mailer opens nothing itself, so closing has nothing to release.
     */
    @Override
    public void _close() throws ScriptEnvironmentException
    {
    }
  }
}
