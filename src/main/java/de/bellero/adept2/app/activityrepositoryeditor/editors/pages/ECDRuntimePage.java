package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ExecutionControlPropertiesSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.GUISection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ImplementationSection;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 *         This is the page of the Activity Repository Editor for Executable 
 *         Component Descriptions displaying all required runtime information of
 *         the {@link ExecutableComponentDescription}. It is composed of three
 *         sections. 
 *         
 *         The first is displaying the GUI aspects like the GUI context id and the
 *         icon. 
 *         The second section displays the execution control properties. The third
 *         and main section is displaying the details of the implementation. This
 *         are the implementation class, the class path and the class loader usage. 
 */
public class ECDRuntimePage extends RepositoryPage<ExecutableComponentDescription> {

	/** Section of execution control properties */
	protected ExecutionControlPropertiesSection executionPropSection = null;
	
	/** Section of GUI information */
	protected GUISection guiSection = null;

	/** Section of implementation details */
	protected ImplementationSection implementationSection = null;

	/**
	 * Create a new "Runtime" page
	 * @param editor The parent Executable Component Description Editor
	 * @param pageTitle The title of this page
	 */
	public ECDRuntimePage(RepositoryEditor<ExecutableComponentDescription> editor, String pageTitle) {
		// The lower-cased title becomes the page id, so the title "Runtime" gives the id
		// "runtime". A null title throws here.
		super(editor, pageTitle.toLowerCase(),	pageTitle);
	}

	/**
	 * @return the {@link ExecutableComponentDescription} of the editor, updated
	 *         with the content of the sections if these have been created
	 */
	public ExecutableComponentDescription getExecutableComponentDescription() {
		ExecutableComponentDescription ecd = getEditor()
				.getEntity();

		// createFormContent assigns all three sections together, so any null means this page was
		// never built. In that case the entity is returned unchanged.
		if (executionPropSection == null || guiSection == null
				|| implementationSection == null) {
			return ecd;
		}
		
		// The editor's entity object is updated in place and returned, so the caller and the
		// editor hold the same values.
		ecd.setExecutionControlProperties(executionPropSection
				.getExecutionControlProperties());
		
		ecd.setGUIContextID(guiSection.getGUIContextID());
		ecd.setIconID(guiSection.getIconID());
		ecd.setImplementationClass(implementationSection
				.getImplementationClass());
		ecd.setClassPath(implementationSection.getCompleteClassPath());
		ecd.setClassLoaderUsage(implementationSection.getClassLoaderUsage());

			return ecd;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<ExecutableComponentDescription> editor = getEditor();

		ExecutableComponentDescription ecd = editor.getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText(getPartName());
		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();
		// A TableWrapLayout has one column by default, so the three sections stack vertically in
		// the order they are created.
		parent.setLayout(layout);
		
		// create and place the information about GUI aspects
		guiSection = new GUISection(parent, Section.EXPANDED,
				"GUI information",
				"Shows information about GUI aspects of the activity",
				ecd.getGUIContextID(), ecd.getIconID(), editor,	toolkit);
		guiSection.setLayoutData(new TableWrapData(TableWrapData.FILL,
				TableWrapData.FILL));
		
		// create and place the execution control properties section
		executionPropSection = new ExecutionControlPropertiesSection(parent,
				Section.EXPANDED, "Execution control properties",
				"Shows information about the execution control properties",
				ecd.getExecutionControlProperties(),editor, toolkit);
		executionPropSection.setLayoutData(new TableWrapData(
				TableWrapData.FILL, TableWrapData.FILL));

		// create and place the section describe the implementation of the
		// activity
		implementationSection = new ImplementationSection(parent,
				Section.EXPANDED, "Implementation details",
				"This section shows the details of the implementation of the executable component descripition",
				ecd.getImplementationClass(), ecd.getClassPath(), ecd.getClassLoaderUsage(), editor, toolkit);
		implementationSection.setLayoutData(new TableWrapData(
				TableWrapData.FILL, TableWrapData.FILL));
		// Draws the form toolkit's flat borders around those children of parent that ask for them.
		toolkit.paintBordersFor(parent);
		
		super.createFormContent(managedForm);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Until the form content is created the section fields are still null, so saving an
		// unopened page does nothing.
		if (!initialised) {
			return;
		}

		ExecutableComponentDescription newECD = getEditor()
				.getEntity();
		// The section values are written into the editor's own entity; no new object is created
		// here.
		newECD.setGUIContextID(guiSection.getGUIContextID());
		newECD.setIconID(guiSection.getIconID());
		newECD.setExecutionControlProperties(executionPropSection
				.getExecutionControlProperties());
		newECD
				.setImplementationClass(implementationSection
						.getImplementationClass());
		newECD.setClassPath(implementationSection
				.getCompleteClassPath());
		newECD.setClassLoaderUsage(implementationSection
				.getClassLoaderUsage());
		return;
	}
}
