/*
 * Shows the user attributes of a container in a single section and copies the edits back into the
 * container on save. The section works on a HashMap copy, so edits reach the container only in
 * doSave. Saving first adds or updates the section's entries that are new or changed, then removes
 * the container's keys that the section no longer holds.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.UserAttributeSection;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Common page for displaying and editing user attributes and therefore it can be used for all different kinds of
 * entities.
 * 
 * 
 * @param <T>
 *            The type of object that this page is used for.
 */
public class UserAttributePage<T extends Object> extends RepositoryPage<T> {

	/**
	 * This is the container that doSave writes back into.
	 */
	protected final UserAttributeContainer userAttributes;

	protected UserAttributeSection attributeSection;

	public UserAttributePage(UserAttributeContainer userAttributes, RepositoryEditor<T> editor) {
		super(editor, "userattribute", "User Attributes");
		this.userAttributes = userAttributes;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<T> editor = getEditor();
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText("User Attributes");
		toolkit.decorateFormHeading(form.getForm());
		TableWrapLayout layout = new TableWrapLayout();
		parent.setLayout(layout);

		// The section receives a copy of the attributes, so edits made in the form do not change
		// the container before saving.
		attributeSection = new UserAttributeSection(parent, Section.EXPANDED, "User defined attributes", "Shows the attributes, that were defined by the user, and allows to change them", new HashMap<String, String>(userAttributes.getUserAttributes()),
				editor, toolkit);
		TableWrapData tdata = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
		attributeSection.setLayoutData(tdata);

		toolkit.paintBordersFor(parent);
		super.createFormContent(managedForm);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// This is true only after createFormContent has run, so attributeSection is not null here.
		if (initialised) {
			for (Map.Entry<String, String> guiEntry : attributeSection.getUserAttributes().entrySet()) {
				// A key is written when it is missing from the container or when its stored value
				// is not equal to the section's value. For example, container {a=1, b=2} and
				// section {a=3, c=4} set a=3 and c=4.
				if (!userAttributes.getUserAttributes().containsKey(guiEntry.getKey())
						|| !userAttributes.getUserAttributes().get(guiEntry.getKey())
								.equals(guiEntry.getValue())) {
					userAttributes.setUserAttributeValue(guiEntry.getKey(), guiEntry.getValue());
				}
			}

			// Iterates over a copy, so the removals below do not change the map being walked.
			// Continuing the example above, b is removed because the section no longer has it.
			Map<String, String> attributesCopy = new HashMap<String, String>(userAttributes.getUserAttributes());
			for (Map.Entry<String, String> paramEntry : attributesCopy.entrySet()) {
				if (!attributeSection.getUserAttributes().containsKey(paramEntry.getKey())) {
					userAttributes.removeUserAttributeValue(paramEntry.getKey());
				}
			}
		}
	}
}
