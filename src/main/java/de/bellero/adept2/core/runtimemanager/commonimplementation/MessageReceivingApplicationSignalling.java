/*
 * Declares how a signalling receiver is initialised with a session factory, fed session messages
 * and asked for new message IDs.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.runtimemanager.messages.SessionMessage;

/**
 * Schnittstelle.
 */
public interface MessageReceivingApplicationSignalling {

  void init(SessionFactory sessionFactory) throws AbortServiceException;

  void receiveMessage(SessionMessage message);

  long generateMessageID();
}
