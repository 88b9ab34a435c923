package de.bellero.adept2.core.subprocessmanager;

import de.bellero.adept2.core.executionmanager.SubInstanceStateListener;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;

/**
 * The SubprocessManager executes the subprocess activities: it is the runtime manager of the nodes
 * whose executable business process is a (referenced, embedded or variable parallel) subprocess, and
 * it listens to the state of the subinstances it started.
 */
public interface SubprocessManager extends RuntimeManager, SubInstanceStateListener {
}
