/*
 * String constants naming worklist icon files. The first group covers actions on work items and
 * process instances, and the second covers item states. Interface fields are implicitly public,
 * static and final, so any class can read them directly or by implementing the interface.
 */
package de.bellero.adept2.ui.icons.worklist;

public interface WorklistImages {

  /**
   * Action icons; each value is a bare file name with no folder part.
   */
  static final String FINISH_ACTION = "finish.png";
  static final String ABORT_ACTION = "abort.png";
  static final String ABORT_INSTANCE_ACTION = "abortinstance.png";
  static final String KILL_ACTION = "kill.png";
  static final String KILL_INSTANCE_ACTION = "killinstance.png";

  static final String SELECT_ACTION = "select.png";
  static final String START_ACTION = "start.png";
  static final String RESET_ACTION = "reset.png";
  static final String SUSPEND_ACTION = "suspend.png";
  static final String REFRESH_ACTION = "refresh.png";
  static final String DELEGATE_ACTION = "delegate.png";
  static final String DELEGATE_BACK_ACTION = "delegateback.png";
  static final String ENQUIRY_ACTION = "enquiry.png";
  static final String REPLY_ACTION = "reply.png";
  static final String SHOW_INSTANCE_ACTION = "showinstance.png";
  static final String RESUBMISSION_ACTION = "resubmission.png";

  /**
   * State icons, shown for an item's condition rather than for a command.
   */
  static final String RUNNING = "running.png";
  static final String STOPPED = "stopped.png";
  static final String SUSPENDED = "suspended.png";
  static final String ASSIGNED = "assigned.png";
  static final String DELEGATED = "delegated.png";
  static final String ENQUIRED = "enquired.png";

}
