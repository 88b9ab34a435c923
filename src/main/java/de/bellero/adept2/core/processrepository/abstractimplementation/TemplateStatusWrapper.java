/*
 * Presents a TemplateStatus whose build time state can be replaced, while everything else reads
 * and writes through to the wrapped status. Every method except getBuildtimeState delegates
 * unchanged, so setters change the wrapped object and the wrapper keeps no copy of those values.
 * The override is fixed at construction. A null override leaves the wrapped status's own state
 * visible.
 */
package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.util.UUID;

/**
 * Wraps a template status and replaces its build time state (e.g. when a template is stored as valid or
 * in construction by the process repository).
 */
public class TemplateStatusWrapper implements TemplateStatus {

	private static final long serialVersionUID = 1L;

	/**
	 * Target of every delegated call. The constructor does not check it, so a null status makes
	 * each method throw NullPointerException on first use.
	 */
	private final TemplateStatus status;

	/**
	 * Optional replacement build time state. It is final, so once set, no call on the wrapper,
	 * release included, changes what getBuildtimeState reports.
	 */
	private final TemplateBuildtimeState buildtimeState;

	/**
	 * @param status The status to wrap.
	 * @param buildtimeState The build time state replacing that of the status, <code>null</code> to keep it.
	 */
	public TemplateStatusWrapper(TemplateStatus status, TemplateBuildtimeState buildtimeState) {
		this.status = status;
		this.buildtimeState = buildtimeState;
	}

	@Override
	public UUID getTemplateID() {
		return this.status.getTemplateID();
	}

	@Override
	public void updateID(UUID newID) {
		// The new ID goes to the wrapped status, so getTemplateID reflects it, and the build time
		// override is left untouched.
		this.status.updateID(newID);
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState() {
		// With an override the wrapped status is not consulted: built with state S, the wrapper
		// returns S even if the wrapped status now reports another state. Built with null, it
		// returns whatever the wrapped status returns at the time of the call.
		return (null != this.buildtimeState) ? this.buildtimeState : this.status.getBuildtimeState();
	}

	@Override
	public void release() throws InvalidTemplateStateException {
		this.status.release();
	}

	@Override
	public String getStarterRule() {
		return this.status.getStarterRule();
	}

	@Override
	public void setStarterRule(String starterRule) {
		this.status.setStarterRule(starterRule);
	}

	@Override
	public boolean isTopLevelUsable() {
		return this.status.isTopLevelUsable();
	}

	@Override
	public void setTopLevelUsage(boolean usable) {
		this.status.setTopLevelUsage(usable);
	}

	@Override
	public TemplateUsage getUsageAsSubprocess() {
		return this.status.getUsageAsSubprocess();
	}

	@Override
	public void setSubprocessUsage(TemplateUsage usage) {
		this.status.setSubprocessUsage(usage);
	}

	@Override
	public boolean isDerivable() {
		return this.status.isDerivable();
	}

	@Override
	public String getDerivableComment() {
		return this.status.getDerivableComment();
	}

	@Override
	public void setDerivable(boolean derivable, String comment) {
		this.status.setDerivable(derivable, comment);
	}

	@Override
	public boolean isInstantiable(boolean subprocess) {
		// The subprocess flag is passed through as given; the wrapper adds no logic to any of the
		// per-subprocess properties.
		return this.status.isInstantiable(subprocess);
	}

	@Override
	public String getInstantiableComment(boolean subprocess) {
		return this.status.getInstantiableComment(subprocess);
	}

	@Override
	public void setInstantiable(boolean instantiable, boolean subprocess, String comment) {
		this.status.setInstantiable(instantiable, subprocess, comment);
	}

	@Override
	public boolean isOutdated(boolean subprocess) {
		return this.status.isOutdated(subprocess);
	}

	@Override
	public String getOutdatedComment(boolean subprocess) {
		return this.status.getOutdatedComment(subprocess);
	}

	@Override
	public void setOutdated(boolean outdated, boolean subprocess, String comment) {
		this.status.setOutdated(outdated, subprocess, comment);
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocess) {
		return this.status.areInstancesChangeable(subprocess);
	}

	@Override
	public String getInstancesChangeableComment(boolean subprocess) {
		return this.status.getInstancesChangeableComment(subprocess);
	}

	@Override
	public void setInstancesChangeable(boolean changeable, boolean subprocess, String comment) {
		this.status.setInstancesChangeable(changeable, subprocess, comment);
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocess) {
		return this.status.areInstancesMigratableTo(subprocess);
	}

	@Override
	public String getInstancesMigratableToComment(boolean subprocess) {
		return this.status.getInstancesMigratableToComment(subprocess);
	}

	@Override
	public void setInstancesMigratableTo(boolean migratable, boolean subprocess, String comment) {
		this.status.setInstancesMigratableTo(migratable, subprocess, comment);
	}
}
