package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Erzeugt die Instanz einer {@link ExecutableComponent} im Kontext des ausfuehrenden Threads (z.B. mit dessen
 * Kontext-Classloader und Sitzung). Die {@link RuntimeRegistry} ermittelt Klasse und Konstruktor und uebergibt die
 * Erzeugung dem Creator.
 */
public interface ComponentCreator {

  /**
   * Erzeugt die Komponente.
   *
   * @param implementationClass die Implementierungsklasse der Komponente
   * @param constructor der aufzurufende Konstruktor
   * @param parameterValues die Konstruktorparameter
   * @param terminationNotification wird nach dem Ende der Komponente ausgefuehrt, kann <code>null</code> sein
   * @return die erzeugte Komponente
   */
  ExecutableComponent createComponent(Class<? extends ExecutableComponent> implementationClass,
        Constructor<?> constructor, Object[] parameterValues, Runnable terminationNotification)
        throws IllegalAccessException, IllegalArgumentException, InstantiationException, InvocationTargetException,
        InterruptedException;
}
