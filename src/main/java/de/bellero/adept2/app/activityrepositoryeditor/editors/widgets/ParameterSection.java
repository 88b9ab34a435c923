/*
 * Wraps a parameter editor in a titled form section that fills this composite. The section's
 * client holds a single ParameterWidget, which is given both the template controller and the
 * parameter controller along with the editor and toolkit.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A composite for activity (group) parameters.
 */
public class ParameterSection extends Composite {

	protected final ParameterWidget	parameterWidget;

	/**
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param templateController
	 * @param controller
	 * @param editor
	 * @param toolkit
	 */
	public ParameterSection(Composite parent, int style, String sectionTitle, String sectionDescription, ParameterTemplateController templateController, ParameterController controller, RepositoryEditor<?> editor, FormToolkit toolkit) {
		super(parent, SWT.NONE);

		setLayout(new FillLayout());

		// Always adds a title bar and description to the caller's style, so both texts are shown.
		int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);

		Composite client = toolkit.createComposite(section);
		// FillLayout gives the one ParameterWidget the whole client area.
		client.setLayout(new FillLayout());

		parameterWidget = new ParameterWidget(client, SWT.NONE, templateController, controller, editor, toolkit);

		section.setClient(client);
	}

}
