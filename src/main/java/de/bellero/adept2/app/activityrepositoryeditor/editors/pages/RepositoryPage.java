package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Abstract super class for all pages belonging to different repository entities.
 * 
 * 
 * @param <T>
 *            The type of the entity which this page belongs to
 */
public abstract class RepositoryPage<T> extends FormPage {

	/**
	 * Stays false until createFormContent ran; subclasses check it before touching widgets that
	 * are null until then.
	 */
	protected boolean initialised = false;

	public RepositoryPage(RepositoryEditor<T> editor, String id, String title) {
		super(editor, id, title);
	}

	@Override
	public RepositoryEditor<T> getEditor() {
		// The cast holds because the constructor only accepts a RepositoryEditor<T>.
		return (RepositoryEditor<T>) super.getEditor();
	}

	/**
	 * Marks this page as initialised. Subclasses overriding this method call it after creating their content.
	 * 
	 * @param managedForm
	 *            The form to create the content in.
	 * 
	 * @see FormPage#createFormContent(IManagedForm)
	 */
	protected void createFormContent(IManagedForm managedForm) {
		// Subclasses call this last, so the flag is only true once their widgets exist.
		initialised = true;
	}

	/**
	 * Should be overwritten by subclasses if a content dependent validation is necessary.
	 * 
	 * @return <code>true</code> if the page is in a valid state otherwise a error message should be printed via
	 *         {@link #getEditor()} and <code>false</code> must be returned.
	 */
	public boolean checkValid() {
		return true;
	}

	public boolean validate() {
		return checkValid();
	}

	/**
	 * Can be overwritten by subclasses to do after save commands. The default implementation does nothing.
	 */
	public void saveDone() {

	}

}
