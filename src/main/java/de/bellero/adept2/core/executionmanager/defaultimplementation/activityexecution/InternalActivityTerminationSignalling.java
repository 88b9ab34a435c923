package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.concurrent.CountDownLatch;

/**
 * Interne Signalisierung des Endes von Aktivitaeten: wer eine Aktivitaet suspendiert oder zuruecksetzt, holt sich
 * vorher ein Flag, das beim Ende der Aktivitaet ausgeloest wird, und kann darauf warten.
 */
public interface InternalActivityTerminationSignalling {

  /**
   * @param activity die Aktivitaet, auf deren Ende gewartet wird
   * @return ein Latch, das beim Ende der Aktivitaet heruntergezaehlt wird
   */
  CountDownLatch getFlagForActivityTermination(EBPInstanceReference activity);
}
