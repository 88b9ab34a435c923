/*
 * Immutable bundle of what an executor needs to run one component, handed to
 * ComponentExecutor.setContext. All fields are public and final, so the bundle itself cannot
 * change, though the referenced collection and container can.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

import java.util.Collection;

/**
 * Der Kontext einer von einem {@link ComponentExecutor} ausgefuehrten Komponente: die Komponente selbst, ihr
 * Datencontainer, ihre Ausgabeparameter und ob sie ab einem Sicherungspunkt fortgesetzt wird.
 */
public class ComponentContext {

  /** Der Name der Komponente fuer Meldungen. */
  public final String name;

  /** Die ausgefuehrte Komponente. */
  public final ExecutableComponent component;

  /** Der Datencontainer der Aktivitaet. */
  public final DataContainer dataContainer;

  /** Die Ausgabeparameter der Aktivitaet; die obligatorischen muessen beim Schliessen gesetzt sein. */
  public final Collection<? extends Parameter> outputParameters;

  /** Ob die Komponente ab {@link #savepoint} fortgesetzt wird statt neu initialisiert. */
  public final boolean resume;

  /** Der Sicherungspunkt, ab dem fortgesetzt wird, oder <code>null</code>. */
  public final String savepoint;

  /**
   * Stores all values as given without null checks; nothing here requires a non-null savepoint
   * when resume is true.
   */
  public ComponentContext(String name, ExecutableComponent component, DataContainer dataContainer,
      Collection<? extends Parameter> outputParameters, boolean resume, String savepoint) {
    this.name = name;
    this.component = component;
    this.dataContainer = dataContainer;
    this.outputParameters = outputParameters;
    this.resume = resume;
    this.savepoint = savepoint;
  }
}
