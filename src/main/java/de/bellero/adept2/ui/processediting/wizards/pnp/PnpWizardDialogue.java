/*
 * A wizard dialog for a PnPWizard that sizes and positions its shell relative to the parent's
 * monitor. It also wraps the inherited overview area in a composite with no margins or spacing.
 * getWizard narrows the return type, so callers get the PnPWizard given to the constructor without
 * casting.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PnpWizardDialogue extends OverviewWizardDialogue {

	private Boolean editTestConfiguration;
	private Button bn_toggleConfiguration;

	public PnpWizardDialogue(Shell parentShell, PnPWizard wizard) {
		super(parentShell, wizard);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// These are the full monitor bounds of the parent shell's monitor, so the dialog follows
		// whichever monitor that shell is on.
		Rectangle displayClientArea = newShell.getParent().getMonitor().getBounds();
		Rectangle newBounds = newShell.getBounds();
		newBounds.width = (int) (displayClientArea.width * 0.8);
		newBounds.height = (int) (displayClientArea.height * 0.7);
		// Centred horizontally, with one third of the free height above: on a 1920x1080 monitor at
		// (0,0) the shell becomes 1536x756 at x=192, y=108.
		newBounds.x = displayClientArea.x + (displayClientArea.width - newBounds.width) / 2;
		newBounds.y = displayClientArea.y + (displayClientArea.height - newBounds.height) / 3;
		newShell.setBounds(newBounds);
	}

	@Override
	protected PnPWizard getWizard() {
		return (PnPWizard) super.getWizard();
	}

	@Override
	protected Control createOverviewArea(Composite parent) {

		// Zero margins and spacing let the wrapper add no space around the overview area, which
		// fills it in both directions.
		Composite overviewAreaWrapper = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		overviewAreaWrapper.setLayout(layout);

		Control overviewArea = super.createOverviewArea(overviewAreaWrapper);
		overviewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return overviewAreaWrapper;
	}

}
