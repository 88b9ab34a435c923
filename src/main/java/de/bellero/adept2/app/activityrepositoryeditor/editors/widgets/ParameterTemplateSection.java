/*
 * Wraps the parameter template editor in a titled form section that fills this composite. Its
 * client holds a single ParameterTemplateWidget, and the controller and the inheritable flag are
 * passed to it unchanged.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A composite for activity (group) parameter templates.
 */
public class ParameterTemplateSection extends Composite {

	protected final ParameterTemplateWidget	parameterTemplateWidget;

	/**
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param controller
	 * @param inheritable
	 * @param editor
	 * @param toolkit
	 */
	public ParameterTemplateSection(Composite parent, int style, String sectionTitle, String sectionDescription, ParameterTemplateController controller, boolean inheritable, RepositoryEditor<?> editor, FormToolkit toolkit) {
		super(parent, SWT.NONE);

		setLayout(new FillLayout());

		// The caller's style bits are kept, and title bar plus description are always added so
		// both texts appear.
		int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);

		Composite client = toolkit.createComposite(section);
		client.setLayout(new FillLayout());

		// This widget is the client's only child, so the client's FillLayout gives it the full
		// area the section shows.
		parameterTemplateWidget = new ParameterTemplateWidget(client, SWT.NONE, controller, inheritable, editor, toolkit);

		section.setClient(client);
	}

}
