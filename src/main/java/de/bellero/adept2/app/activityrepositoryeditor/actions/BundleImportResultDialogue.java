/*
 * Shows the text protocol of a finished bundle import in a resizable dialog with a title area. The
 * constructor stores the list of protocol lines. createDialogArea joins them with newlines into a
 * scrollable text field. The title states that the bundles were imported without errors, so the
 * dialogue suits only a completed import. The only button is OK.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BundleImportResultDialogue extends TitleAreaDialog {

	private List<String> protocol;

	public BundleImportResultDialogue(Shell shell, List<String> protocol) {
		super(shell);
		this.protocol = protocol;
		// OR-ing in SWT.RESIZE keeps the inherited style bits and lets the user enlarge the window
		// to read long protocols.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		String title = "%s Import";
		title = String.format(title, "EC Bundle");
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		String title = "%s(s) imported without any errors";
		title = String.format(title, "EC Bundle");
		this.setTitle(title);
		this.setMessage("Detailed import protocol:");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(GridDataFactory.gg());
		container.setLayout(GridLayoutFactory.swtDefaults().create());

		Text txProtocol = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// Fills and grabs the free space, with a height hint of 250 pixels; -1 leaves the width to
		// the layout.
		txProtocol.setLayoutData(org.eclipse.jface.layout.GridDataFactory.fillDefaults().grab(true, true).hint(-1, 250).create());
		// The text is marked as not changeable, since it only displays the protocol.
		RepositoryEditor.setChangeable(txProtocol, false);

		StringBuilder sb = new StringBuilder();
		// Each entry, including an empty separator entry, becomes one line ending in "\n".
		for (String line : this.protocol) {
			sb.append(line).append("\n");
		}
		txProtocol.setText(sb.toString());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Overrides the default buttons, so OK is the only button and is the default.
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
