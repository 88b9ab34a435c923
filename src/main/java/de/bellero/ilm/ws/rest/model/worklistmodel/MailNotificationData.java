/*
 * Binds the mail notification settings. mailReceiver is required and validated in depth, and conf
 * is validated only when given. mailNotify carries no constraint, and its default is declared by
 * @Default rather than by a field initializer.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.base.sessionmanagement.RichAgent;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request body for setting the mail notification of a mail receiver: whether to notify and the
 * worklist update configuration the notification is based on.
 */
public class MailNotificationData implements Serializable {
  private static final long serialVersionUID = 1L;

  @NotNull
  @Valid
  public RichAgent mailReceiver;

  @Default("true")
  public Boolean mailNotify;

  @Valid
  public WorklistUpdateConfiguration conf;
}
