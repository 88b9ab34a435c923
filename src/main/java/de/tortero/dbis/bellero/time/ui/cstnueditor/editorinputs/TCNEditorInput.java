/*
 * Wraps a network of labeled time points and edges under a display name as an Eclipse editor
 * input, so the CSTNU instance editor can open on it. The name serves as both title and tooltip,
 * and the input offers no image, persistence or adapters.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.TCN;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input of the CSTNU instance editor: a network under a name.
 */
public class TCNEditorInput implements IEditorInput {

	/**
	 * Stored as given without a null check, and returned by both getName and getToolTipText.
	 */
	private final String name;

	private final TCN<LabeledTimePoint, LabeledEdge> tcn;

	/**
	 * @param name
	 *            - der Name, unter dem der Editor das Netz zeigt
	 * @param tcn
	 *            - das Netz
	 */
	public TCNEditorInput(String name, TCN<LabeledTimePoint, LabeledEdge> tcn) {
		this.name = name;
		this.tcn = tcn;
	}

	/**
	 * @return das Netz dieser Eingabe
	 */
	public TCN<LabeledTimePoint, LabeledEdge> getTCN() {
		return tcn;
	}

	@Override
	public boolean exists() {
		// the network lives only in memory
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
		// Without a persistable element, the workbench cannot restore this editor after a restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		return name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Answers null for every adapter type, so adapting the input never yields an object.
		return null;
	}
}
