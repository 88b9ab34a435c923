package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.util.Locale;
import java.util.UUID;

/**
 * Aendern laufender Prozessinstanzen (Ad-hoc-Aenderungen): die Instanz wird zum Aendern gesperrt und als
 * {@link ChangeableInstance} geliefert; die Aenderung wird danach uebernommen oder abgebrochen.
 */
@ProxyAllow
public interface InstanceChanging {

  /**
   * Sperrt die Instanz fuer die Aenderung und liefert sie als aenderbare Instanz.
   *
   * @throws InvalidInstanceStateException wenn die Instanz in ihrem Zustand nicht geaendert werden kann
   */
  ChangeableInstance getInstanceForChanging(SessionToken session, UUID instanceID)
        throws InvalidInstanceStateException;

  /**
   * Uebernimmt die Aenderungen der Instanz; die Instanz bleibt gesperrt.
   *
   * @param locales die Sprachen, in denen der Bericht erstellt wird
   * @return den Bericht der Aenderung
   */
  ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale[] locales);

  /**
   * Uebernimmt die Aenderungen der Instanz und gibt sie wieder frei.
   *
   * @return den Bericht der Aenderung
   */
  ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance);

  /**
   * Uebernimmt die Aenderungen der Instanz und gibt sie wieder frei.
   *
   * @param locales die Sprachen, in denen der Bericht erstellt wird
   * @return den Bericht der Aenderung
   */
  ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance, Locale[] locales);

  /** Bricht die Aenderung ab und gibt die Instanz wieder frei. */
  void abortInstanceChanging(SessionToken session, UUID instanceID);
}
