/*
 * Checked exception for a GUI context that cannot be supplied. Besides a message and an optional
 * cause, it carries the name of the GUI that failed, which getGUIManager returns.
 * startOrResumeActivity treats it as a component that could not be loaded.
 */
package de.bellero.adept2.core.runtimemanager.gui;

/**
 * Der angeforderte GUI-Kontext ist nicht verfuegbar, etwa weil er nicht unterstuetzt wird oder von einem anderen
 * Client gesperrt ist.
 */
public class GUIContextUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Der Name des GUI-Managers bzw. der GUI, die den Kontext nicht liefern konnte. */
  protected final String guiName;

  public GUIContextUnavailableException(String guiName, String message) {
    super(message);
    this.guiName = guiName;
  }

  public GUIContextUnavailableException(String guiName, String message, Throwable cause) {
    super(message, cause);
    this.guiName = guiName;
  }

  /** @return den Namen der GUI, die den Kontext nicht liefern konnte */
  public String getGUIManager() {
    return this.guiName;
  }
}
