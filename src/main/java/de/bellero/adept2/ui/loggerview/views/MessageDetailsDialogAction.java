/*
 * An action tied to a selection provider that opens a details dialog for the first selected log
 * record. At most one dialog is kept in propertyDialog: while it is open, running the action again
 * or calling resetSelection points it at the current selection instead of opening another. The
 * comparator goes to the dialog at creation and is forwarded to an open dialog when changed.
 */
package de.bellero.adept2.ui.loggerview.views;

import java.util.Comparator;
import java.util.logging.LogRecord;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionProviderAction;

public class MessageDetailsDialogAction extends SelectionProviderAction {

	private Shell shell;

	private ISelectionProvider provider;

	private MessageDetailsDialog propertyDialog;

	private Comparator<LogRecord> comparator;

	public MessageDetailsDialogAction(Shell shell, ISelectionProvider provider,
			Comparator<LogRecord> comparator) {
		super(provider, "Message Details");
		this.shell = shell;
		this.provider = provider;
		this.comparator = comparator;
		setToolTipText("Display message details");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// A second run while the dialog is open only retargets it, so no duplicate dialog appears.
		if (propertyDialog != null && propertyDialog.isOpen()) {
			resetSelection();
			return;
		}
		LogRecord element = (LogRecord) getStructuredSelection().getFirstElement();
		// An empty selection yields a null first element, so nothing opens.
		if (element == null) {
			return;
		}

		propertyDialog = new MessageDetailsDialog(shell, element, provider, comparator);
		propertyDialog.create();
		propertyDialog.open();
	}

	public void resetSelection() {
		LogRecord element = (LogRecord) getStructuredSelection().getFirstElement();
		// With nothing selected, an open dialog keeps showing its current record.
		if (element == null) {
			return;
		}
		if (propertyDialog != null && propertyDialog.isOpen()) {
			propertyDialog.resetSelection(element);
		}
	}

	public void resetDialogButtons() {
		if (propertyDialog != null && propertyDialog.isOpen()) {
			propertyDialog.resetButtons();
		}
	}

	public void setComparator(Comparator<LogRecord> comparator) {
		this.comparator = comparator;
		if (propertyDialog != null && propertyDialog.isOpen()) {
			propertyDialog.setComparator(comparator);
		}
	}

}
