package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.util.FontTools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Super class for many of the individual pages that make up the wizard for
 * configuring a generic embedded scripting ExecutableComponent in the UI. The super class adds some
 * helper methods that help re-use GUI elements.
 *
 */
abstract class ScriptingComponentWizardPage extends ExecutableComponentWizardPage {

	/**
	 * Create a new wizard page.
	 *
	 * @param ecWizard wizard to add the page to
	 * @param pageName name of the page
	 *
	 */
	protected ScriptingComponentWizardPage(ExecutableComponentWizard ecWizard, String pageName) {
		super(ecWizard, pageName);
	}

	@Override
	public ScriptingComponentWizard getECWizard() {
		// The cast fails with a ClassCastException unless this page was added to a
		// ScriptingComponentWizard, even though the constructor accepts any
		// ExecutableComponentWizard.
		return (ScriptingComponentWizard)super.getECWizard();
	}

	/**
	 * Create a caption label, styled to be placed at the top of a main section.
	 *
	 * @param parent
	 *            parent element
	 * @param caption
	 *            caption text
	 * @return created Label
	 */
	protected Label createCaptionLabel(Composite parent, String caption) {
		return createCaptionLabel(parent, caption, false);
	}

	/**
	 * Create a caption label, styled to be placed at the top of a main section.
	 *
	 * @param parent
	 *            parent element
	 * @param caption
	 *            caption text
	 * @param firstControl
	 *            if true, this caption should be treated as the very first control on the page
	 * @return created Label
	 */
	protected Label createCaptionLabel(Composite parent, String caption, boolean firstControl) {
		// Caption
		Label label = new Label(parent, SWT.NONE);
		FontTools.changeFont(label, SWT.NORMAL, 1);
		label.setText(caption);

		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		// Only the first control on a page skips the 10-pixel top gap, so a caption at the very
		// top lines up with the page margin instead of leaving an empty band.
		if (!firstControl) {
			gridData.verticalIndent = 10;
		}
		label.setLayoutData(gridData);

		return label;
	}

	/**
	 * Create a multi-line, word-wrapped label, styled to be used for descriptions.
	 *
	 * @param parent
	 *            parent element
	 * @param hSpan
	 *            horizontal span of label
	 * @param description
	 *            description text
	 * @return created Label
	 */
	protected Label createDescriptionLabel(Composite parent, int hSpan, String description) {
		// Label itself
		Label label = new Label(parent, SWT.NONE | SWT.WRAP);
		label.setText(description);

		// Fill and grab horizontally
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, hSpan, 1);
		// The minimum width keeps the label from collapsing below 100 pixels when the dialog
		// shrinks.
		gridData.minimumWidth = 100;
		// Without a width hint, a wrapping label asks for the width of its whole text on one line
		// and can widen the page. At 300 pixels the text wraps, and FILL with horizontal grab
		// still stretches it.
		gridData.widthHint = 300;
		label.setLayoutData(gridData);

		return label;
	}

	/**
	 * Create a selectable label for a description. Can be copied etc.
	 *
	 * @param parent
	 *            parent element
	 * @param hSpan
	 *            horizontal span of label
	 * @param description
	 *            description text
	 * @return created Text
	 */
	protected Text createSelectableDescriptionLabel(Composite parent, int hSpan, String description) {

		// Text itself
		Text text = new Text(parent, SWT.NONE | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setText(description);

		// Fill and grab horizontally
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, hSpan, 1);
		// Same sizing as the description label: at least 100 pixels wide, 300 preferred. A
		// read-only Text is used so the user can select and copy the description.
		gridData.minimumWidth = 100;
		gridData.widthHint = 300;
		text.setLayoutData(gridData);

		return text;
	}
}
