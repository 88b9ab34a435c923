/*
 * Builds a wizard page with three radio choices for how a subprocess template is inserted:
 * embedded, referenced or forked. A choice is enabled only when the shared LWPPnPWizardData lists
 * it among the possible usages. A choice starts selected when it equals the data's current usage.
 * Selecting a choice writes it straight back into that same data object, and the forked choice
 * also fires a FORK_CHANGED event through it, so listeners on the data can react. Each disabled
 * choice gets a blue reason beside it, and if any choice is disabled a closing hint is added at
 * the bottom.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.ui.processediting.wizards.pnp.data.LWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PossibleTemplateUsage;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This pages allows to choose the way the subprocess template is inserted in the parent template. The possible ways
 * are displayed and information about why they are not enabled.
 *
 */
public class SubprocessTypeWizardPage extends WizardPage {

	/** The identifier of this page */
	public static final String PAGE_NAME = "subprocessType";

	/**
	 * Wizard state shared with the other pages. It is read to build the controls and written by
	 * the radio listeners, so the page keeps no usage value of its own.
	 */
	protected LWPPnPWizardData data;

	/**
	 * The null passed on is the page image, so the page shows none.
	 */
	public SubprocessTypeWizardPage(LWPPnPWizardData data) {
		super(PAGE_NAME, "Subprocess Type", null);
		setDescription("Define the way the process template should be inserted in the parent process.");
		this.data = data;
	}

	/**
	 * Lays out a two-column grid. Each usage takes one row with its radio button and reason label,
	 * followed by a read-only explanation spanning both columns and a separator. GridLayout fills
	 * cells left to right and top to bottom, so the order of creation is the order on screen.
	 */
	@Override
	public void createControl(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Composite container = toolkit.createComposite(parent, SWT.BORDER);
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginRight = 20;
		containerLayout.marginLeft = 20;
		container.setLayout(containerLayout);

		// Becomes true as soon as any of the three buttons is disabled, and decides whether the
		// closing hint is shown.
		boolean disabled = false;
		// When no usage is possible at all, a red warning and a separator go first, and the three
		// buttons are still built below them.
		if (data.noUsage()) {

			String msg = "The template status does not allow to use this template as subprocess any more, \n"
					+ "in none of the possible forms. The usage could not be changed and will remain \n"
					+ "as before. During runtime this could lead to an exception!";
			// A Text with MULTI and WRAP, set read-only below, shows the message over several
			// lines across both columns.
			Text noUsageText = toolkit.createText(container, msg, SWT.MULTI | SWT.WRAP);
			GridData layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			noUsageText.setLayoutData(layoutData);
			noUsageText.setEditable(false);
			noUsageText.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));

			Label separator = toolkit.createSeparator(container, SWT.HORIZONTAL);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			separator.setLayoutData(layoutData);
		}

		// The three radio buttons share the container, so SWT lets only one be selected at a time.
		// Enabled state comes from the possible usages and selection from the current usage.
		// getTemplateUsage() must return a value here, since equals is called on it.
		Button embeddedBtn = toolkit.createButton(container, "embedded", SWT.RADIO);
		GridData layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
		embeddedBtn.setLayoutData(layoutData);
		embeddedBtn.setEnabled(data.getPossibleTemplateUsageValues().contains(PossibleTemplateUsage.EMBEDDED));
		embeddedBtn.setSelection(data.getTemplateUsage().equals(PossibleTemplateUsage.EMBEDDED));
		embeddedBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also sends a selection event to the radio button being deselected. This
				// check keeps a deselected button from overwriting the usage just chosen. For
				// example, switching from embedded to referenced fires both listeners, but only
				// the referenced one writes.
				if (embeddedBtn.getSelection())
					data.setTemplateUsage(PossibleTemplateUsage.EMBEDDED);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The label is always created, even when empty, so the row's second cell is occupied; the
		// reason appears there if the button is disabled.
		Label embeddedLbl = toolkit.createLabel(container, "", SWT.NONE);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		embeddedLbl.setLayoutData(layoutData);
		// The reason is shown only for a disabled button, and a disabled button also sets the flag
		// for the closing hint.
		if (!embeddedBtn.getEnabled()) {
			disabled = true;
			embeddedLbl.setText(
					"The template could not be used as embedded subprocess, \nsince the template status does not allow the usage as copy.");
			embeddedLbl.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		}

		String msg = "To be used as embedded process, the subprocess usage in the template status \n"
				+ "must be set to 'AS_COPY' or 'COPY_OR_REFERENCE'. A local template that has \n"
				+ "no template status is only allowed to be inserted as embedded copy.";
		Text embeddedText = toolkit.createText(container, msg, SWT.MULTI | SWT.WRAP);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		embeddedText.setLayoutData(layoutData);
		embeddedText.setEditable(false);

		Label separator = toolkit.createSeparator(container, SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		separator.setLayoutData(layoutData);

		// referenced

		Button referencedBtn = toolkit.createButton(container, "referenced", SWT.RADIO);
		layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
		referencedBtn.setLayoutData(layoutData);
		referencedBtn.setEnabled(data.getPossibleTemplateUsageValues().contains(PossibleTemplateUsage.REFERENCED));
		referencedBtn.setSelection(data.getTemplateUsage().equals(PossibleTemplateUsage.REFERENCED));
		referencedBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (referencedBtn.getSelection())
					data.setTemplateUsage(PossibleTemplateUsage.REFERENCED);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label referencedLbl = toolkit.createLabel(container, "", SWT.NONE);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		referencedLbl.setLayoutData(layoutData);
		if (!referencedBtn.getEnabled()) {
			disabled = true;
			referencedLbl.setText(
					"The template could not be used as referenced subprocess, \nsince the template status does not allow the usage as reference.");
			referencedLbl.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		}

		msg = "To be used as referenced process, the subprocess usage in the template status \n"
				+ "must be set to 'AS_REFERENCE' or 'COPY_OR_REFERENCE'.";
		Text referencedText = toolkit.createText(container, msg, SWT.MULTI | SWT.WRAP);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		referencedText.setLayoutData(layoutData);
		referencedText.setEditable(false);

		separator = toolkit.createSeparator(container, SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		separator.setLayoutData(layoutData);

		// forked

		Button forkedBtn = toolkit.createButton(container, "forked", SWT.RADIO);
		layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
		forkedBtn.setLayoutData(layoutData);
		forkedBtn.setEnabled(data.getPossibleTemplateUsageValues().contains(PossibleTemplateUsage.FORKED));
		forkedBtn.setSelection(data.getTemplateUsage().equals(PossibleTemplateUsage.FORKED));
		forkedBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike the other two listeners, this one also acts on deselection. It fires
				// FORK_CHANGED with TRUE when forked becomes selected and with FALSE when the
				// selection moves away, so listeners learn about both directions of the change.
				if (forkedBtn.getSelection()) {
					data.setTemplateUsage(PossibleTemplateUsage.FORKED);
					data.fireEvent(PnPWizardChangeListener.PnPWizardChangeType.FORK_CHANGED, Boolean.TRUE);
				} else {
					data.fireEvent(PnPWizardChangeListener.PnPWizardChangeType.FORK_CHANGED, Boolean.FALSE);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label forkedLbl = toolkit.createLabel(container, "", SWT.NONE);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		forkedLbl.setLayoutData(layoutData);
		if (!forkedBtn.getEnabled()) {
			disabled = true;
			forkedLbl.setText(
					"The template could not be used as forked subprocess, \nsince the template status does not allow the usage as fork.");
			forkedLbl.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		}

		msg = "To be used as forked process, the subprocess usage in the template status \n"
				+ "is not relevant, but the template has to be usable as 'TOP-LEVEL-PROCESS'. \n"
				+ "Existing template output parameters will be disabled!";
		Text forkedText = toolkit.createText(container, msg, SWT.MULTI | SWT.WRAP);
		layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		forkedText.setLayoutData(layoutData);
		forkedText.setEditable(false);

		// The closing hint appears only if at least one choice was disabled. When all three are
		// enabled, the page ends after the forked explanation.
		if (disabled) {
			separator = toolkit.createSeparator(container, SWT.HORIZONTAL);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			separator.setLayoutData(layoutData);

			msg = "If the subprocess template is on the server, you can try to change the possible way \n"
					+ "of subprocess usage in the template status to get more options. \n"
					+ "If it is a local template, you can only insert it as copy. If the template was \n"
					+ "inserted as embedded process, the relation to the original template (status) is lost, \n"
					+ "so you have to drop the template again to change the usage.";
			Label disabledLbL = toolkit.createLabel(container, msg, SWT.NONE);
			layoutData = new GridData(SWT.NONE, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			disabledLbL.setLayoutData(layoutData);
			disabledLbL.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		}

		// Registers the container as this page's control, which the wizard displays.
		setControl(container);
	}
}
