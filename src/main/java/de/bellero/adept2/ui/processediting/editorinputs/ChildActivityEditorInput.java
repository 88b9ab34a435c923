/*
 * Editor input that names an activity to edit by its parent process editor and the id of its node
 * in that editor's template. exists returns false and getPersistable null, so the workbench
 * neither lists it among recent editors nor saves it for the next session.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ChildActivityEditorInput implements IEditorInput {

	/**
	 * Both fields are fixed at construction; the node itself is looked up in the editor's template
	 * whenever it is needed.
	 */
	private final Editor sourceProcessEditor;
	private final int sourceNodeId;
	
	public ChildActivityEditorInput(Editor sourceProcessEditor, int sourceNodeId) {
		this.sourceProcessEditor = sourceProcessEditor;
		this.sourceNodeId = sourceNodeId;
	}
	
	public Editor getSourceProcessEditor() {
		return sourceProcessEditor;
	}
	
	public int getSourceNodeId() {
		return sourceNodeId;
	}

	@Override
	public String getName() {
		Template template = sourceProcessEditor.getTemplate();
		String name = "%s > %s (#%s)";
		// For example, template Order, node Check and id 7 give "Order > Check (#7)"; the name is
		// computed on each call, so it follows later renames.
		name = String.format(name, template.getName(), template.getNode(sourceNodeId).getName(), sourceNodeId);
		return name;
	}
		
	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}
	
	@Override
	public String getToolTipText() {
		return "";
	}
	
	@Override
	public boolean exists() {
		return false;
	}
	
	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

}
