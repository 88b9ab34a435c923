/*
 * Builds a form page with GUI, execution control and implementation sections from the editor's
 * Operation, and writes the edited values back to it on save. For each inheritable property it
 * finds the inherited value by briefly removing the operation's own value, reading the getter, and
 * then setting the own value again. Each section gets the current value, the inherited value and
 * the inherited flag. doSave runs only after createFormContent has finished, and for each property
 * it either removes the operation's own value or stores the section's value.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ExecutionControlPropertiesSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.GUISection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ImplementationSection;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The {@link OperationRuntimePage} displays the runtime properties that can be defined for <code>Operation</code>s.
 * 
 * 
 */
public class OperationRuntimePage extends RepositoryPage<Operation> {

	/**
	 * These are assigned only in createFormContent, so doSave reads them only behind the
	 * initialised check.
	 */
	private GUISection sectionGUI;
	private ExecutionControlPropertiesSection sectionECP;
	private ImplementationSection sectionImplementation;

	public OperationRuntimePage(final RepositoryEditor<Operation> editor) {
		super(editor, "runtime", "Runtime");
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// RepositoryPage.createFormContent sets initialised as the last step of this class's
		// createFormContent, so every section exists here; saving before the page was shown
		// changes nothing.
		if (initialised) {
			Operation operation = getEditor().getEntity();

			// When the section holds no own value, the operation's own value is removed so it
			// falls back to the inherited one; otherwise the section's value becomes the
			// operation's own.
			if (!sectionGUI.hasGUIContextIDOwnValue())
				operation.removeOwnGUIContextID();
			else
				operation.setGUIContextID(sectionGUI.getGUIContextID());

			if (!sectionGUI.hasIconIDOwnValue())
				operation.removeOwnIconID();
			else
				operation.setIconID(sectionGUI.getIconID());

			if (!sectionECP.hasOwnValue())
				operation.removeOwnExecutionControlProperties();
			else
				operation.setExecutionControlProperties(sectionECP.getExecutionControlProperties());

			if (!sectionImplementation.hasClassOwnValue())
				operation.removeOwnImplementationClass();
			else
				operation.setImplementationClass(sectionImplementation.getImplementationClass());

			if (!sectionImplementation.hasClassLoaderUsageOwnValue()) {
				operation.removeOwnClassLoaderUsage();
			} else {
				operation.setClassLoaderUsage(sectionImplementation.getClassLoaderUsage());
			}

			// The view-only and test-execution flags are written every time, because the section
			// is built with them marked as not inheritable.
			operation.setSupportsViewOnly(sectionImplementation.isViewOnly());
			operation.setSupportsTestExecutionOnly(sectionImplementation.isTestExecution());

			// The complete class path from the section replaces the operation's class path in one
			// call.
			operation.setClassPath(sectionImplementation.getCompleteClassPath());
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<Operation> editor = getEditor();
		Operation op = editor.getEntity();
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText("Runtime");
		toolkit.decorateFormHeading(form.getForm());
		TableWrapLayout layout = new TableWrapLayout();
		parent.setLayout(layout);

		// GUI section
		{
			final String initGuiContext = op.getGUIContextID();
			final boolean guiContextInherited = op.isGUIContextIDInherited();
			String inheritedGuiContext;
			// When the value is inherited, the getter already returns the inherited value, so the
			// entity is not touched.
			if (guiContextInherited) {
				inheritedGuiContext = initGuiContext;
			} else {
				// The own value is removed so that the getter returns the inherited one, then the
				// value read at the start is set back; skipping that set would drop the
				// operation's own value just by opening the page.
				op.removeOwnGUIContextID();
				inheritedGuiContext = op.getGUIContextID();
				op.setGUIContextID(initGuiContext);
			}

			final UUID initIconId = op.getIconID();
			final boolean iconIdInherited = op.isIconIDInherited();
			UUID inheritedIconId;
			if (iconIdInherited) {
				inheritedIconId = initIconId;
			} else {
				op.removeOwnIconID();
				inheritedIconId = op.getIconID();
				op.setIconID(initIconId);
			}

			sectionGUI = new GUISection(parent, Section.EXPANDED, "GUI",
					"Specify settings according the GUI here", initGuiContext, inheritedGuiContext,
					guiContextInherited, initIconId, inheritedIconId, iconIdInherited, editor, toolkit);

			TableWrapData tdata = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.TOP);
			sectionGUI.setLayoutData(tdata);
		}

		// ExecutionControlPropeties section
		{
			final ExecutionControlProperties initEcp = op.getExecutionControlProperties();
			// The method name is used as the model spells it.
			final boolean ecpInherited = op.areExecutionControlPropertiesInterhited();
			ExecutionControlProperties inheritedEcp;
			if (ecpInherited) {
				inheritedEcp = initEcp;
			} else {
				op.removeOwnExecutionControlProperties();
				inheritedEcp = op.getExecutionControlProperties();
				op.setExecutionControlProperties(initEcp);
			}

			sectionECP = new ExecutionControlPropertiesSection(parent, Section.EXPANDED,
					"Execution Control Properties", "Specify the execution control properties here", initEcp,
					inheritedEcp, ecpInherited, editor, toolkit);

			TableWrapData tdata = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.TOP);
			sectionECP.setLayoutData(tdata);
		}

		// Implementation section
		{
			final String initClass = op.getImplementationClass();
			final boolean classInheritable = true;
			final boolean classInherited = op.isImplementationClassInherited();
			String inheritedClass;
			if (classInherited) {
				inheritedClass = initClass;
			} else {
				op.removeOwnImplementationClass();
				inheritedClass = op.getImplementationClass();
				op.setImplementationClass(initClass);
			}

			// The complete class path contains the own entries first and the inherited entries
			// after them.
			List<String> complCp = op.getClassPath();
			List<String> ownCp = op.getOwnClassPath();
			// Takes the tail after the own entries, for example complete [a, b, c] with own [a]
			// gives inherited [b, c]. Copying into a new ArrayList detaches the result from the
			// subList view. The own list must not be longer than the complete one.
			final List<String> inheritedCp = new ArrayList<String>(complCp.subList(ownCp.size(), complCp.size()));

			final ClassLoaderUsage initClu = op.getClassLoaderUsage();
			final boolean cluInheritable = true;
			final boolean cluInherited = op.isClassLoaderUsageInherited();
			ClassLoaderUsage inheritedClu;
			if (cluInherited) {
				inheritedClu = initClu;
			} else {
				op.removeOwnClassLoaderUsage();
				inheritedClu = op.getClassLoaderUsage();
				op.setClassLoaderUsage(initClu);
			}

			// View-only and test execution are always shown, are not inheritable, and have false
			// as their inherited value.
			final boolean hasViewOnly = true;
			final boolean initViewOnly = op.supportsViewOnly();
			final boolean inheritedViewOnly = false;
			final boolean viewOnlyInherited = false;
			final boolean viewOnlyInheritable = false;

			final boolean hasTestExecution = true;
			final boolean initTestExecution = op.supportsTestExecution();
			final boolean inheritedTestExecution = false;
			final boolean testExecutionInherited = false;
			final boolean testExecutionInheritable = false;

			sectionImplementation = new ImplementationSection(parent, Section.EXPANDED, "Implementation",
					"Specify settings according the implementation here", initClass, inheritedClass, classInherited,
					classInheritable, ownCp, inheritedCp, initClu, inheritedClu, cluInherited, cluInheritable,
					hasViewOnly, initViewOnly, inheritedViewOnly, viewOnlyInherited, viewOnlyInheritable,
					hasTestExecution, initTestExecution, inheritedTestExecution, testExecutionInherited,
					testExecutionInheritable, editor, toolkit);

			TableWrapData tdata = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.TOP);
			sectionImplementation.setLayoutData(tdata);
		}

		toolkit.paintBordersFor(parent);
		// Must come last, because it sets initialised, which enables doSave.
		super.createFormContent(managedForm);
	}
}
