package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;

/**
 * Schnittstelle.
 */
public interface ActivityActivation {

  void init() throws AbortServiceException;

  void shutdown(boolean emergency);
}
