/*
 * Builds the Runtime form page of an activity template definition from three sections and writes
 * their values back on save. The GUI section covers the GUI context and icon IDs, and the
 * execution control section covers its properties. The implementation section covers the
 * implementation class, class path, class loader usage, and view-only and test-execution support.
 * createFormContent passes each inheritable value to its section along with the value inherited
 * from above and the inherited flag. doSave asks each section whether it holds an own value, then
 * either sets that value on the entity or removes the entity's own one.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ExecutionControlPropertiesSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.GUISection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ImplementationSection;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Runtime page for activity repository editor of Activity Template Definitions.
 *
 */
public class ATDRuntimePage extends RepositoryPage<ActivityTemplateDefinition> {

	private GUISection sectionGUI;

	private ExecutionControlPropertiesSection sectionECP;

	private ImplementationSection sectionImplementation;

	/**
	 * Creates this page for the given {@link RepositoryEditor}
	 * 
	 * @param editor The containing repository editor
	 */
	public ATDRuntimePage(RepositoryEditor<ActivityTemplateDefinition> editor) {
		super(editor, "atd-runtime", "Runtime");
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

		// The sections are only created in createFormContent, so saving before that would reach
		// null fields.
		if (!initialised) {
			return;
		}

		ActivityTemplateDefinition atd = getEditor().getEntity();

		// Save GUISection
		{
			// No own value in the section means the entity falls back to its inherited value.
			if (!sectionGUI.hasGUIContextIDOwnValue()) {
				atd.removeOwnGUIContextID();
			} else {
				atd.setGUIContextID(sectionGUI.getGUIContextID());
			}

			if (!sectionGUI.hasIconIDOwnValue()) {
				atd.removeOwnIconID();
			} else {
				atd.setIconID(sectionGUI.getIconID());
			}
		}

		// Save ExecutionControlPropertiesSection
		if (!sectionECP.hasOwnValue()) {
			atd.removeOwnExecutionControlProperties();
		} else {
			atd.setExecutionControlProperties(sectionECP.getExecutionControlProperties());
		}

		// Save ImplementationSection
		if (!sectionImplementation.hasClassOwnValue()) {
			atd.removeOwnImplementationClass();
		} else {
			atd.setImplementationClass(sectionImplementation.getImplementationClass());
		}

		if (!sectionImplementation.hasClassLoaderUsageOwnValue()) {
			atd.removeOwnClassLoaderUsage();
		} else {
			atd.setClassLoaderUsage(sectionImplementation.getClassLoaderUsage());
		}

		if (!sectionImplementation.hasViewOnlyOwnValue()) {
			atd.removeOwnSupportsViewOnly();
		} else {
			atd.setSupportsViewOnly(sectionImplementation.isViewOnly());
		}

		if (!sectionImplementation.hasTestExecutionOwnValue()) {
			atd.removeOwnSupportsTestExecution();
		} else {
			atd.setSupportsTestExecution(sectionImplementation.isTestExecution());
		}

		// The class path has no own/inherited switch here; the section's complete list is set on
		// every save.
		atd.setClassPath(sectionImplementation.getCompleteClassPath());
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		RepositoryEditor<ActivityTemplateDefinition> editor = getEditor();
		ActivityTemplateDefinition atd = editor.getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		form.setText("Runtime");
		toolkit.decorateFormHeading(form.getForm());

		// A default TableWrapLayout has one column, so the three sections stack vertically and
		// each one fills the width.
		TableWrapLayout layout = new TableWrapLayout();
		parent.setLayout(layout);

		// GUI
		{
			// Removing the own value for a moment makes the getter return the inherited one, and
			// the own value is then restored. initGuiContext is read first so that nothing is
			// lost. When the value is already inherited, it is used for both.
			String initGuiContext = atd.getGUIContextID();
			boolean guiContextInherited = atd.isGUIContextIDInherited();
			String inheritedGuiContext;
			if (guiContextInherited) {
				inheritedGuiContext = initGuiContext;
			} else {
				atd.removeOwnGUIContextID();
				inheritedGuiContext = atd.getGUIContextID();
				atd.setGUIContextID(initGuiContext);
			}

			// Same remove, read and restore step for the icon ID.
			UUID initIconId = atd.getIconID();
			boolean iconIdInherited = atd.isIconIDInherited();
			UUID inheritedIconId;
			if (iconIdInherited) {
				inheritedIconId = initIconId;
			} else {
				atd.removeOwnIconID();
				inheritedIconId = atd.getIconID();
				atd.setIconID(initIconId);
			}
			sectionGUI = new GUISection(parent, ExpandableComposite.EXPANDED, "GUI",
					"Specify settings according the GUI here", initGuiContext, inheritedGuiContext, guiContextInherited,
					initIconId, inheritedIconId, iconIdInherited, editor, toolkit);
			sectionGUI.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
		}

		// ExecutionControlPropertiesSection
		{
			// Same step for the execution control properties.
			ExecutionControlProperties initEcp = atd.getExecutionControlProperties();
			boolean ecpInherited = atd.areExecutionControlPropertiesInherited();
			ExecutionControlProperties inheritedEcp;
			if (ecpInherited) {
				inheritedEcp = initEcp;
			} else {
				atd.removeOwnExecutionControlProperties();
				inheritedEcp = atd.getExecutionControlProperties();
				atd.setExecutionControlProperties(initEcp);
			}

			sectionECP = new ExecutionControlPropertiesSection(parent, ExpandableComposite.EXPANDED,
					"Execution Control Properties", "Specify the execution control properties here", initEcp,
					inheritedEcp, ecpInherited, editor, toolkit);
			sectionECP.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
		}

		// implementation class
		String initClass = atd.getImplementationClass();
		// Passed to the section as a fixed true, so the implementation class may be marked
		// inherited. cluInheritable, viewOnlyInheritable and testExecutionInheritable below are
		// fixed the same way.
		boolean classInheritable = true;
		boolean classInherited = atd.isImplementationClassInherited();
		String inheritedClass;
		if (classInherited) {
			inheritedClass = initClass;
		} else {
			atd.removeOwnImplementationClass();
			inheritedClass = atd.getImplementationClass();
			atd.setImplementationClass(initClass);
		}

		// class path / class loader usage
		List<String> complCp = atd.getClassPath();
		List<String> ownCp = atd.getOwnClassPath();
		// The code relies on the complete class path listing the own entries first, so the
		// inherited part is the tail after them. For example, complete [a, b, c] with own [a]
		// gives inherited [b, c]. The tail is copied so that it is not a view backed by complCp.
		// An own list longer than the complete one would throw IndexOutOfBoundsException.
		List<String> inheritedCp = new ArrayList<String>(complCp.subList(ownCp.size(), complCp.size()));

		// Same remove, read and restore step for the class loader usage.
		ClassLoaderUsage initClu = atd.getClassLoaderUsage();
		boolean cluInheritable = true;
		boolean cluInherited = atd.isClassLoaderUsageInherited();
		ClassLoaderUsage inheritedClu;
		if (cluInherited) {
			inheritedClu = initClu;
		} else {
			atd.removeOwnClassLoaderUsage();
			inheritedClu = atd.getClassLoaderUsage();
			atd.setClassLoaderUsage(initClu);
		}

		// view only
		boolean hasViewOnly = true;
		// Flags for view-only support; the inherited value below comes from the same remove, read
		// and restore step.
		boolean viewOnlyInheritable = true;
		boolean viewOnlyInherited = atd.isSupportsViewOnlyInherited();
		boolean initViewOnly = atd.supportsViewOnly();
		boolean inheritedViewOnly;
		if (viewOnlyInherited) {
			inheritedViewOnly = initViewOnly;
		} else {
			atd.removeOwnSupportsViewOnly();
			inheritedViewOnly = atd.supportsViewOnly();
			atd.setSupportsViewOnly(initViewOnly);
		}

		// test execution
		boolean hasTestExecution = true;
		// Same pattern for test-execution support.
		boolean testExecutionInheritable = true;
		boolean testExecutionInherited = atd.isSupportsTestExecutionInherited();
		boolean initTestExecution = atd.supportsTestExecution();
		boolean inheritedTestExecution;
		if (testExecutionInherited) {
			inheritedTestExecution = initTestExecution;
		} else {
			atd.removeOwnSupportsTestExecution();
			inheritedTestExecution = atd.supportsTestExecution();
			atd.setSupportsTestExecution(initTestExecution);
		}

		// ImplementationSection
		sectionImplementation = new ImplementationSection(parent, ExpandableComposite.EXPANDED, "Implementation",
				"Specify settings according the implementation here", initClass, inheritedClass, classInherited,
				classInheritable, ownCp, inheritedCp, initClu, inheritedClu, cluInherited, cluInheritable, hasViewOnly,
				initViewOnly, inheritedViewOnly, viewOnlyInherited, viewOnlyInheritable, hasTestExecution,
				initTestExecution, inheritedTestExecution, testExecutionInherited, testExecutionInheritable, editor,
				toolkit);

		// Fills the width of the single column, like the other two sections.
		sectionImplementation.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));

		// Draws the form-style borders around the toolkit-created controls in the body.
		toolkit.paintBordersFor(parent);
		super.createFormContent(managedForm);
	}
}
