package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Ein Runtime Manager, der suspendierte Aktivitaeten automatisch fortsetzen lassen kann: Registrierte
 * {@link AutomaticResumer} werden aufgefordert, eine Aktivitaet nach einer Verzoegerung fortzusetzen.
 */
public interface ResumingRuntimeManager extends RuntimeManager {

  /**
   * Setzt suspendierte Aktivitaeten automatisch fort.
   */
  interface AutomaticResumer {

    /**
     * Setzt die Aktivitaet nach der gegebenen Verzoegerung fort.
     *
     * @param ebpInstanceReference die fortzusetzende Aktivitaet
     * @param delay die Verzoegerung in Millisekunden
     */
    void resumeActivity(EBPInstanceReference ebpInstanceReference, long delay);
  }

  /** Registriert den Resumer fuer das automatische Fortsetzen. */
  void registerAutomaticResumer(AutomaticResumer automaticResumer);

  /** Entfernt den Resumer wieder. */
  void deregisterAutomaticResumer(AutomaticResumer automaticResumer);
}
