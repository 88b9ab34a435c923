/*
 * Sends one email for an activity instance through the mail service, then either suspends the
 * application for a retry or closes it. When retries remain and the result is missing or a
 * retryable failure, the lowered retry count is saved as application state before suspending for
 * retrySleepTime. Otherwise a successful result goes to the output and a failure is reported as an
 * exception.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.mail.EmailResult;

import java.io.IOException;

/**
 * Mail component which sends the email via the mail service without formatting the arguments.
 */
public class MailComponentViaMailService
		extends AbstractFormattingMailComponent
{
	// constructor ------------------------------------------------------------

	public MailComponentViaMailService(ActivityInstance activityInstance, Registry registry)
	{
		super(activityInstance, registry);
	}

	// standard methods -------------------------------------------------------

	@Override
	public void run()
	{
		super.initMailParameters();
		super.checkAddresses();

		EmailResult res = sendViaMailService(from, to, cc, bcc, subject, prepareBody(header, body, footer, useHtml), false);
		// With retries at zero or below, no retry happens and a null result goes to the error
		// branch.
		if (retries > 0 && (null == res || (!res.successful() && res.isRetryPossible())))
		{
			// Decrements before storing, so retries of 3 saves 2.
			sessionContext.getRuntimeEnvironment().setApplicationState(new byte[]
			{ --retries });
			sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
			sessionContext.getRuntimeEnvironment().applicationSuspended(retrySleepTime);
		}
		else
		{
			if (null != res && res.successful())
			{
				try
				{
					super.handleOutput(res);
				}
				catch (IOException ioe)
				{
					String msg = "The email '%1$s' to '%2$s' has been successfully sent. However, the email could not be converted to UDT value for the output parameter '%3$s'.";
					// The third placeholder is always filled with the fixed output parameter name
					// "Email".
					msg = String.format(msg, subject, to, "Email");
					super.handleException(msg, ioe);
				}
			}
			else if (null == res)
			{
				super.handleException(new IllegalStateException(String.format("The mail service returned no result for the email '%1$s' to '%2$s'.", subject, to)));
			}
			else
			{
				super.handleException(res.getThrowable());
			}

			// Only the non-retry branch closes the application.
			sessionContext.getRuntimeEnvironment().applicationClosed();
		}
	}

}
