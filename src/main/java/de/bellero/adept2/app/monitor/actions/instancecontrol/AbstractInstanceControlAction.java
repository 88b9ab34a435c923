package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An abstract superclass for actions that modify an instance. If the status of the instance
 * changes, {@link #instanceStateChanged(InstanceExecutionStatus)} must be called by the
 * owner, so that the Action can update itself accordingly.
 * 
 */
public abstract class AbstractInstanceControlAction extends Action {

	/**
	 * The editor that owns the action. Subclasses read the instance from it and reload it after a
	 * change.
	 */
	protected final InstanceWatchEditor editor;

	/**
	 * @param text
	 *            the text for the action
	 * @param image
	 *            the image for the action
	 * @param editor
	 *            the editor that contains the action
	 */
	public AbstractInstanceControlAction(String text, ImageDescriptor image, InstanceWatchEditor editor) {
		// The action starts enabled, as JFace actions are by default, until the owner first calls
		// instanceStateChanged.
		super(text, image);
		this.editor = editor;
	}

	/**
	 * @param status
	 *            the new InstanceExecutionState. The action decides whether it can still
	 *            be run and enables/disables itself accordingly
	 */
	public abstract void instanceStateChanged(InstanceExecutionStatus status);

}
