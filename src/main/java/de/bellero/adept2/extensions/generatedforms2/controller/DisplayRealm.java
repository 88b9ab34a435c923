package de.bellero.adept2.extensions.generatedforms2.controller;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

/**
 * Customized {@link org.eclipse.jface.databinding.swt.DisplayRealm} that protects executions
 * against exceptions.
 *
 */
public class DisplayRealm extends Realm {

  /**
   * A {@link ISafeRunnable}, that rethrows unhandled exceptions during run as SWT errors.
   */
  private static class AFSafeRunnable implements Runnable, ISafeRunnable {

    /**
     * The wrapped runnable.
     */
    private final Runnable runnable;

    /**
     * Creates a new {@link AFSafeRunnable} to wrap another {@link Runnable}.
     *
     * @param runnable
     *          the {@link Runnable} to wrap.
     */
    public AFSafeRunnable(Runnable runnable) {
      // Implementing ISafeRunnable lets the data binding realm's safe run call handleException
      // below instead of its own default handling.
      this.runnable = runnable;
    }

    /**
     * SWT.error with ERROR_FAILED_EXEC throws an SWTError carrying the original exception as
     * cause, so failures reach the caller instead of being swallowed.
     */
    @Override
    public void handleException(Throwable exception) {
      // just throw the exception
      SWT.error(SWT.ERROR_FAILED_EXEC, exception);
    }

    @Override
    public void run() {
      this.runnable.run();
    }

  }

  /**
   * The display managed by this realm.
   */
  protected final Display display;

  /**
   * The workbench.
   */
  protected Workbench workbench;

  /**
   * Creates a new Display Realm.
   *
   * @param display
   *          the display to use by this realm.
   */
  public DisplayRealm(Display display) {
    super();
    this.display = display;
    // The workbench is retrieved in the UI thread of the display.
    display.syncExec(new Runnable() {

      @Override
      public void run() {
        // cast to the internal workbench to access its state
        DisplayRealm.this.workbench = (Workbench) PlatformUI.getWorkbench();
      }
    });
  }

  /**
   * Returns the display managed by this realm.
   *
   * @return the display.
   */
  public Display getDisplay() {
    return this.display;
  }

  /**
   * Checks, if the workbench is available.
   *
   * @return if the display thread is able to work.
   */
  public boolean isDisplayThreadDispatching() {
    // True only while the workbench is running and is neither starting nor closing.
    if (!this.workbench.isClosing() && this.workbench.isRunning() && !this.workbench.isStarting()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isCurrent() {
    // Delegates to the JFace realm of the same display, so both agree on which thread is current.
    return org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(this.display).isCurrent();
  }

  @Override
  public void exec(final Runnable invokee) {
    // Blocks the caller until the invokee has run. Inside syncExec we are on the display thread,
    // so the JFace realm for it is current there.
    this.display.syncExec(new Runnable() {

      @Override
      public void run() {
        org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(DisplayRealm.this.display)
            .exec(new AFSafeRunnable(invokee));
      }
    });
  }

  @Override
  public void asyncExec(final Runnable runnable) {
    // Returns at once; the runnable passes through the display queue and then the JFace realm
    // before it runs.
    this.display.asyncExec(new Runnable() {

      @Override
      public void run() {
        org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(DisplayRealm.this.display)
            .asyncExec(new AFSafeRunnable(runnable));
      }
    });
  }

  /**
   * hashCode defers to the JFace realm for the display and equals compares the displays, so they
   * stay consistent with each other.
   */
  @Override
  public int hashCode() {
    return org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(this.display).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof DisplayRealm) {
      return this.display == ((DisplayRealm) obj).display;
    }
    return org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(this.display).equals(obj);
  }

}
