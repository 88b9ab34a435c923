/*
 * Warns about activities of the SendMail component that rely on either of two older mail execution
 * environment classes, suggesting a formatting mailer instead, or that write an Email.ContentType
 * parameter. performCheckSpi inspects one activity and records any findings through the inherited
 * addReportEntry.
 */
package de.bellero.adept2.extensions.mailsupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration2.Configuration;

/**
 * Checks if there's a 'deprecated' usage of either of the two Simple*EE* variants.
 */
@SuppressWarnings({"javadoc"})
public class SimpleMailComponentCheck extends AbstractExecutableComponentCheck {
    
  private static final String SIMPLE_MAIL_EXECUTION_ENVIRONMENT_NAME = "de.bellero.adept2.extensions.mailsupport.environments.SimpleMailExecutionEnvironment";
 private static final String SIMPLE_MAILEE_VIA_MAIL_SERVICE_NAME = "de.bellero.adept2.extensions.mailsupport.environments.SimpleMailEEViaMailService";
 
 public static final String ID = "de.bellero.mail.SendMail#Check";

  // Binds the check to the component id de.bellero.mail.SendMail under its own check ID.
  public SimpleMailComponentCheck( Configuration configuration, AllExecutableComponentChecks checkProvider )
  {
    super( "de.bellero.mail.SendMail", ID, checkProvider );
  }

  // Registry-accepting form that delegates to the two-argument constructor.
  public SimpleMailComponentCheck( Configuration configuration, AllExecutableComponentChecks checkProvider,
      Registry registry )
  {
    this( configuration, checkProvider );
  }

  @Override
  protected void performCheckSpi( AbstractActivity activity )
  {
      String implementationClass = activity.getImplementationClass();
      // Calling equals on the constants means a null implementation class simply fails both
      // comparisons instead of throwing.
      if( SIMPLE_MAIL_EXECUTION_ENVIRONMENT_NAME
          .equals( implementationClass )
          ||
          SIMPLE_MAILEE_VIA_MAIL_SERVICE_NAME
          .equals( implementationClass )
      )
      {
          // The message arguments are the activity's component, operation and activity names,
          // followed by the suggested replacement component and operation names.
          addReportEntry( CheckReport.ResultType.WARNING, 
                  "ActTypeChecks.ActDeprecated",
                  NonLocalisedString.nonLoc(activity.getExecutableComponentName()),
                  NonLocalisedString.nonLoc(activity.getOperationName()),
                  NonLocalisedString.nonLoc(activity.getActivityName()),
                  NonLocalisedString.nonLoc("de.bellero.mail.FormattingMailer"),
                  NonLocalisedString.nonLoc("Send Formatted Mail (via MailService)"),
                  NonLocalisedString.nonLoc("Send Formatted Mail (via MailService)") );
      }

      // This check runs whatever the first one found, so one activity can receive both warnings.
      if (null != activity.getParameter( "Email.ContentType", ActivityConstants.AccessType.WRITE ) )
      {
          addReportEntry(CheckReport.ResultType.WARNING,"ActTypeChecks.Mail.ContentTypeDeprecated");
      }
  }

}
