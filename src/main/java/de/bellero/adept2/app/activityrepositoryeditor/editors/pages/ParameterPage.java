package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.DropDownInheritedEnumWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterWidget;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The {@link ParameterPage} displays all parameter related information for a single entity. Depending on the
 * construction of this page, information for calling/return parameters or parameter templates can be displayed/edited.
 * 
 * 
 * @param <T>
 *            The type of entity that is contained within the editor.
 */
public class ParameterPage<T> extends RepositoryPage<T> implements ParameterController,
		ParameterTemplateController {

	private final String pageTitle;

	private final ParameterTemplateController templateController;

	private final ParameterController paramController;

	private ParameterChangePolicy pcp;
	private ParameterChangePolicy inheritedPcp;
	private boolean inherited;

	private final boolean topLevel;

	private ParameterTemplateSection sectionParameterTemplates;

	private ParameterSection sectionParameter;

	private DropDownInheritedEnumWidget<ParameterChangePolicy> pcpWidget;

	/**
	 * Creates a new {@link ParameterPage}. Allows only to display the top level parameter template section.
	 * 
	 * @param pageTitle
	 *            The title that is used for the page and for the title of the section.
	 * @param templateController
	 *            The controller that handles the parameter template section.
	 * @param editor
	 *            The editor that contains this page.
	 */
	public ParameterPage(final String pageTitle, final ParameterTemplateController templateController,
			final RepositoryEditor<T> editor) {
		// Top-level variant: no change policy and no parameter controller, so only the parameter
		// template section is built.
		this(pageTitle, null, null, false, true, templateController, null, editor);
	}

	/**
	 * Creates a new {@link ParameterPage}.
	 * 
	 * @param pageTitle
	 *            The title that is used for the page and for the title of the parameter section.
	 * @param initialPcp
	 *            The parameter change policy that will be used if the parameter change policy is not inherited.
	 * @param inheritedPcp
	 *            The parameter change policy that will be used if the parameter change policy is inherited.
	 * @param inherited
	 *            Defines if the parameter change policy is initially inherited or not.
	 * @param templateController
	 *            The controller that handles the parameter template section.
	 * @param paramController
	 *            The controller that handles the parameter section.
	 * @param editor
	 *            The editor that contains this page.
	 */
	public ParameterPage(final String pageTitle, final ParameterChangePolicy initialPcp,
			final ParameterChangePolicy inheritedPcp, final boolean inherited,
			final ParameterTemplateController templateController, final ParameterController paramController,
			final RepositoryEditor<T> editor) {
		this(pageTitle, initialPcp, inheritedPcp, inherited, false, templateController, paramController, editor);
	}

	private ParameterPage(final String pageTitle, final ParameterChangePolicy initialPcp,
			final ParameterChangePolicy inheritedPcp, final boolean inherited, final boolean topLevel,
			final ParameterTemplateController templateController, final ParameterController paramController,
			final RepositoryEditor<T> editor) {

		// The page id is the lower-cased title, e.g. "Parameters" gives "parameters"; titles
		// differing only in case get the same id. A null title throws here.
		super(editor, pageTitle.toLowerCase(), pageTitle);
		this.pageTitle = pageTitle;

		this.templateController = templateController;
		this.paramController = paramController;

		this.pcp = initialPcp;
		this.inheritedPcp = inheritedPcp;
		this.inherited = inherited;
		this.topLevel = topLevel;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<T> editor = getEditor();
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText(pageTitle);
		toolkit.decorateFormHeading(form.getForm());
		// Two columns: the policy label and drop-down share a row, and both sections span the full
		// width.
		parent.setLayout(new GridLayout(2, false));

		// parameter change policy part
		if (pcp != null) {
			toolkit.createLabel(parent, "Parameter Change Policy:");

			// Without an inherited policy the widget has no inheritance, and setInheritedPcp later
			// has no effect.
			if (inheritedPcp == null)
				pcpWidget = new DropDownInheritedEnumWidget<ParameterChangePolicy>(parent, SWT.NONE,
						ParameterChangePolicy.values(), pcp, editor, toolkit);
			else
				pcpWidget = new DropDownInheritedEnumWidget<ParameterChangePolicy>(parent, SWT.NONE,
						ParameterChangePolicy.values(), pcp, inheritedPcp, inherited, editor, toolkit);

			pcpWidget.setLayoutData(GridDataFactory.gt());
		}

		// parameters section
		if (paramController != null) {
			// The page passes itself as controller and forwards the calls to paramController. The
			// section is only created when that controller is non-null.
			sectionParameter = new ParameterSection(parent, Section.EXPANDED, "Parameters",
					"Enter data of parameters here", this, this, editor, toolkit);
			GridData gd = GridDataFactory.gg();
			gd.horizontalSpan = 2;
			sectionParameter.setLayoutData(gd);
		} else
			sectionParameter = null;

		// parameter template section
		if (templateController != null) {
			sectionParameterTemplates = new ParameterTemplateSection(parent, Section.EXPANDED,
					"Parameter templates", "Enter data of parameter templates here", this, !topLevel, editor, toolkit);
			GridData gd = GridDataFactory.gg();
			gd.horizontalSpan = 2;
			sectionParameterTemplates.setLayoutData(gd);
		} else
			sectionParameterTemplates = null;

		toolkit.paintBordersFor(parent);
		super.createFormContent(managedForm);
	}

	@Override
	public InheritedCollection<String, ActivityModelParameter> getParameters(ParameterWidget widget,
			ActivityConstants.AccessType accessType) {
		// Forwards to the parameter controller; this is null on a top-level page.
		return paramController.getParameters(widget, accessType);
	}

	@Override
	public void parametersChanged(InheritedCollection<String, ActivityModelParameter> parameters,
			ActivityConstants.AccessType accessType) {
		paramController.parametersChanged(parameters, accessType);
	}

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(ParameterTemplateWidget widget) {
		// Forwards to the template controller given at construction.
		return templateController.getParameterTemplates(widget);
	}

	@Override
	public void parameterTemplatesChanged(InheritedCollection<String, ParameterTemplate> parameters) {
		templateController.parameterTemplatesChanged(parameters);
	}

	/**
	 * 
	 * @return The currently stored parameter change policy.
	 */
	public ParameterChangePolicy getParameterChangePolicy() {
		// Null until the form content is created, or when the page has no change policy.
		ParameterChangePolicy ret = null;
		if (pcpWidget != null)
			ret = pcpWidget.getSelectedData();
		return ret;
	}

	/**
	 * 
	 * @return Returns <code>true</code> if the parameter change policy of this page has an own (not inherited) value.
	 */
	public boolean hasParameterChangePolicyOwnValue() {
		if (pcpWidget != null && !pcpWidget.isInherited())
			return true;

		return false;
	}

	/**
	 * Sets the initial parameter change policy. The parameter change policy is the policy that should be used if the
	 * element contained in this page is not inherited.
	 * 
	 * @param pcp
	 *            The parameter change policy that should be used as initial value.
	 */
	public void setInitialPcp(ParameterChangePolicy pcp) {
		// Null is rejected. Before the widget exists the call is ignored completely, including the
		// stored pcp, so the form is built with the constructor value.
		ArgChecks.notNull(pcp, "pcp");
		if (pcpWidget != null) {
			this.pcp = pcp;
			pcpWidget.setInitialData(pcp);
		}
	}

	/**
	 * Sets the inherited parameter change policy. This policy will be used if the element contained in this page is
	 * marked as inherited.
	 * 
	 * @param pcp
	 *            The parameter change policy that should be used as inherited value.
	 * @param force
	 *            Set to <code>true</code> to always use the inherited value, regardless of it's previous state.
	 */
	public void setInheritedPcp(ParameterChangePolicy pcp, boolean force) {
		ArgChecks.notNull(pcp, "pcp");
		// Only takes effect on a page built with an inherited policy whose widget already exists.
		// Force marks the policy as inherited; without force the inherited flag stays as it was.
		if (pcpWidget != null && inheritedPcp != null) {
			inheritedPcp = pcp;
			if (force)
				inherited = true;

			pcpWidget.setInheritedData(pcp, force);
		}
	}

	/**
	 * 
	 * @return Returns <code>true</code> if this page has already been initialised. This is only the case, if
	 *         {@link #createFormContent(IManagedForm)} has been executed.
	 */
	public boolean isInitialised() {
		// Set by RepositoryPage.createFormContent, which subclasses call after building their
		// widgets.
		return initialised;
	}
}
