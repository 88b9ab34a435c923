/*
 * Builds a titled form section that edits an activity's implementation settings: a class name, a
 * class path, and optionally view-only and test-execution flags and a class loader usage. Each
 * setting lives in its own inheritance-aware widget on a two-column grid, with the label on the
 * left and the widget on the right. A row is added only when its flag or value asks for it. The
 * getters read the current values and inherited state back from those widgets. Rows that were
 * never built leave their fields null, and the boolean getters then report false.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.common.ClassLoaderUsage;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A composite for the implementation of an activity (group). It shows the
 * implementation class name, the class path and the class load usage.
 */
public class ImplementationSection extends Composite {

	protected final RepositoryEditor<?>							editor;

	/**
	 * Assigned in both constructor branches and never null, so the class getters need no null
	 * check.
	 */
	protected final TextInheritedWidget							implementationClassWidget;
	protected final ClassPathWidget								classPathWidget;
	/**
	 * Null when the constructor received a null class loader usage, because that row is then
	 * skipped.
	 */
	protected final DropDownInheritedEnumWidget<ClassLoaderUsage>	classLoaderUsageWidget;
	/**
	 * Null unless hasViewOnly was true; testExecutionWidget follows the same rule with
	 * hasTestExecution.
	 */
	protected final BooleanInheritedWidget						viewOnlyWidget;
	protected final BooleanInheritedWidget						testExecutionWidget;

	/**
	 * Display the classname, the class path and a class load usage widget.
	 * 
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param implementationClass
	 * @param classPath
	 * @param classLoaderUsage
	 * @param editor
	 * @param toolkit
	 */
	public ImplementationSection(Composite parent, int style, String sectionTitle, String sectionDescription, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, RepositoryEditor<?> editor, FormToolkit toolkit) {
		// Delegates with no inherited values and every inherited or inheritable flag set to false,
		// so the class and loader-usage widgets are built in their plain form. hasViewOnly and
		// hasTestExecution are also false, which leaves both boolean widgets null.
		this(parent, style, sectionTitle, sectionDescription, implementationClass, null, false, false, classPath, null, classLoaderUsage, null, false, false, false, false, false, false, false, false, false, false, false, false, editor, toolkit);
	}

	/**
	 * The base constructor with all input parameters.
	 * 
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param implementationClass
	 * @param inheritedImplClass
	 * @param isClassInherited
	 * @param isClassInheritable
	 * @param ownClassPath
	 * @param inheritedClassPath
	 * @param classLoaderUsage
	 * @param inheritedClu
	 * @param isClassLoaderUsageInherited
	 * @param isClassLoaderUsageInheritable
	 * @param hasViewOnly
	 * @param isViewOnlyValue
	 * @param isViewOnlyInheritedValue
	 * @param isViewOnlyInherited
	 * @param isViewOnlyInheritable
	 * @param hasTestExecution
	 * @param isTestExecutionValue
	 * @param isTestExecutionInheritedValue
	 * @param isTestExecutionValueInherited
	 * @param isTestExecutionInheritable
	 * @param editor
	 * @param toolkit
	 * 
	 */
	public ImplementationSection(Composite parent, int style, String sectionTitle, String sectionDescription, String implementationClass, String inheritedImplClass, boolean isClassInherited, boolean isClassInheritable, List<String> ownClassPath, List<String> inheritedClassPath, ClassLoaderUsage classLoaderUsage, ClassLoaderUsage inheritedClu, boolean isClassLoaderUsageInherited, boolean isClassLoaderUsageInheritable, boolean hasViewOnly, boolean isViewOnlyValue, boolean isViewOnlyInheritedValue, boolean isViewOnlyInherited, boolean isViewOnlyInheritable, boolean hasTestExecution, boolean isTestExecutionValue, boolean isTestExecutionInheritedValue, boolean isTestExecutionValueInherited, boolean isTestExecutionInheritable, RepositoryEditor<?> editor, FormToolkit toolkit) {
		super(parent, SWT.NONE);

		this.editor = editor;

		// FillLayout lets the single section fill this whole composite.
		setLayout(new FillLayout());

		// Keeps the caller's style bits and always adds a title bar and description, so both
		// setText and setDescription have something to show.
		int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);

		Composite client = toolkit.createComposite(section);
		// Two columns of unequal width; every row below adds exactly one label and then one
		// widget, which keeps all labels in the first column.
		GridLayout clientLayout = new GridLayout(2, false);
		client.setLayout(clientLayout);

		Label l = toolkit.createLabel(client, "Implementation class:");
		l.setLayoutData(GridDataFactory.lc());

		// Only the inheritable variant receives the inherited value and the inherited flag;
		// otherwise the widget holds just the own value.
		if (isClassInheritable) {
			implementationClassWidget = new TextInheritedWidget(client, SWT.NONE, implementationClass, inheritedImplClass, isClassInherited, editor, toolkit);
		} else {
			implementationClassWidget = new TextInheritedWidget(client, SWT.NONE, implementationClass, editor, toolkit);
		}

		implementationClassWidget.setLayoutData(GridDataFactory.gc());

		l = toolkit.createLabel(client, "Class path:");
		l.setLayoutData(GridDataFactory.lt());
		// The class path row is always present and always receives both the own and the inherited
		// list; from the short constructor the inherited list is null.
		classPathWidget = new ClassPathWidget(client, SWT.NONE, ownClassPath, inheritedClassPath, editor, toolkit);
		classPathWidget.setLayoutData(GridDataFactory.gt());

		if (hasViewOnly) {
			l = toolkit.createLabel(client, "Supports View Only:");
			l.setLayoutData(GridDataFactory.lc());
			if (isViewOnlyInheritable) {
				viewOnlyWidget = new BooleanInheritedWidget(client, SWT.NONE, isViewOnlyValue, isViewOnlyInheritedValue, isViewOnlyInherited, editor, toolkit);
			} else {
				viewOnlyWidget = new BooleanInheritedWidget(client, SWT.NONE, isViewOnlyValue, editor, toolkit);
			}
			viewOnlyWidget.setLayoutData(GridDataFactory.gc());
		} else {
			viewOnlyWidget = null;
		}

		if (hasTestExecution) {
			l = toolkit.createLabel(client, "Supports Test Execution:");
			l.setLayoutData(GridDataFactory.lc());
			if (isTestExecutionInheritable) {
				testExecutionWidget = new BooleanInheritedWidget(client, SWT.NONE, isTestExecutionValue, isTestExecutionInheritedValue, isTestExecutionValueInherited, editor, toolkit);
			} else {
				testExecutionWidget = new BooleanInheritedWidget(client, SWT.NONE, isTestExecutionValue, editor, toolkit);
			}
			testExecutionWidget.setLayoutData(GridDataFactory.gc());
		} else {
			testExecutionWidget = null;
		}

		// Class load usage
		if (classLoaderUsage != null) {
			l = toolkit.createLabel(client, "Class Loader Usage:");
			l.setLayoutData(GridDataFactory.lc());

			if (isClassLoaderUsageInheritable) {
				classLoaderUsageWidget = new DropDownInheritedEnumWidget<>(client, SWT.NONE, ClassLoaderUsage.values(), classLoaderUsage, inheritedClu, isClassLoaderUsageInherited, editor, toolkit);
			} else {
				classLoaderUsageWidget = new DropDownInheritedEnumWidget<>(client, SWT.NONE, ClassLoaderUsage.values(), classLoaderUsage, editor, toolkit);
			}

			classLoaderUsageWidget.setLayoutData(GridDataFactory.gc());
		} else {
			classLoaderUsageWidget = null;
		}

		// Installs the finished client as the section's content; the client was created with the
		// section as its parent, which setClient expects.
		section.setClient(client);
	}

	/**
	 * @return the text entered in the implementation entry field.
	 */
	public String getImplementationClass() {
		return implementationClassWidget.getValue();
	}

	public boolean hasClassOwnValue() {
		return !implementationClassWidget.isInherited();
	}

	/**
	 * @return the class path.
	 */
	public List<String> getCompleteClassPath() {
		return classPathWidget.getCompleteClassPathList();
	}

	/**
	 * @return the selected class load usage.
	 */
	public ClassLoaderUsage getClassLoaderUsage() {
		// Assumes the section was built with a non-null class loader usage, because otherwise this
		// widget field is null.
		return this.classLoaderUsageWidget.getSelectedData();
	}

	public boolean hasClassLoaderUsageOwnValue() {
		// Returns false both when the row was never built and when the widget shows the inherited
		// value.
		if (this.classLoaderUsageWidget != null && !this.classLoaderUsageWidget.isInherited()) {
			return true;
		}

		return false;
	}

	public boolean isViewOnly() {
		// Returns false when the view-only row is absent, for example after the short constructor,
		// instead of failing on the null field.
		if (this.viewOnlyWidget != null && this.viewOnlyWidget.getValue()) {
			return true;
		}

		return false;
	}

	public boolean hasViewOnlyOwnValue() {
		if (this.viewOnlyWidget != null && !this.viewOnlyWidget.isInherited()) {
			return true;
		}

		return false;
	}

	public boolean isTestExecution() {
		if (this.testExecutionWidget != null && this.testExecutionWidget.getValue()) {
			return true;
		}

		return false;
	}

	public boolean hasTestExecutionOwnValue() {
		if (this.testExecutionWidget != null && !this.testExecutionWidget.isInherited()) {
			return true;
		}

		return false;
	}

}
