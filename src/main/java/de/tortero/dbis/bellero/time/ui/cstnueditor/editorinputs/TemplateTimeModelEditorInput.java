/*
 * Carries a process template's time model and the template's name as an Eclipse editor input, so
 * the CSTNU editor can open on the model. The name is both title and tooltip, and there is no
 * image, persistence or adapter.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs;

import de.bellero.adept2.model.timemodel.TemplateTimeModel;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input of the CSTNU editor: the time model created for a process template, under the
 * template's name.
 */
public class TemplateTimeModelEditorInput implements IEditorInput {

	private final String name;

	/**
	 * Handed out unchanged by getTimeModel, so the editor works on this same object.
	 */
	private final TemplateTimeModel timeModel;

	/**
	 * @param name
	 *            - der Name der Vorlage
	 * @param timeModel
	 *            - das Zeitmodell der Vorlage
	 */
	public TemplateTimeModelEditorInput(String name, TemplateTimeModel timeModel) {
		this.name = name;
		this.timeModel = timeModel;
	}

	/**
	 * @return das Zeitmodell dieser Eingabe
	 */
	public TemplateTimeModel getTimeModel() {
		return timeModel;
	}

	@Override
	public boolean exists() {
		// the time model lives only in memory
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IPersistableElement getPersistable() {
		// Returning null means the workbench cannot recreate this input after a restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		return name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// No adapter of any type is offered.
		return null;
	}
}
