/*
 * Supplies the one shared input under which the instance search folder opens. It cannot be
 * persisted and is never listed as existing.
 */
package de.bellero.adept2.app.monitor.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input object for the {@link InstanceSearchFolder}.
 */
public class InstanceSearchFolderInput implements IEditorInput {

	/**
	 * The only instance, because the constructor is private; every opener of the folder therefore
	 * passes the same input object.
	 */
	static final IEditorInput FOLDER_INPUT = new InstanceSearchFolderInput();

	/**
	 * Singleton
	 */
	private InstanceSearchFolderInput() {
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return "Instance Search Folder";
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean exists() {
		return false;
	}
}
