/*
 * Shows one formatted log record in a modeless window and lets the user walk through the records
 * that the logger view's viewer currently shows. The record list is rebuilt on every step and
 * every button refresh from the viewer's content provider and filters, then sorted by the
 * comparator. The shown record's position in that list decides whether Previous and Next are
 * enabled. Stepping also sets the viewer's selection, and callers keep the instance to push a new
 * record with resetSelection or a new order with setComparator while it is open.
 */
package de.bellero.adept2.ui.loggerview.views;

import de.bellero.adept2.ui.loggerview.Images;
import de.bellero.adept2.ui.loggerview.LoggerViewHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.LogRecord;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Non-modal dialog showing the details of one log record. The buttons step to the previous or next
 * record in the order of the given comparator and select that record in the viewer of the logger
 * view.
 */
public class MessageDetailsDialog extends Dialog {

	/**
	 * Offset from CLIENT_ID so these IDs do not collide with the standard button IDs that the base
	 * dialog handles.
	 */
	private static final int PREVIOUS_ID = IDialogConstants.CLIENT_ID + 1;

	private static final int NEXT_ID = IDialogConstants.CLIENT_ID + 2;

	private static final int COPY_ID = IDialogConstants.CLIENT_ID + 3;

	/** The record shown. */
	private LogRecord record;

	/** The viewer of the logger view holding all records. */
	private final ISelectionProvider provider;

	/** Order of the records for stepping; null keeps the order of the viewer content. */
	private Comparator<LogRecord> comparator;

	/**
	 * Null until createDialogArea runs; updateText checks for that.
	 */
	private Text text;

	public MessageDetailsDialog(Shell parentShell, LogRecord record, ISelectionProvider provider,
			Comparator<LogRecord> comparator) {
		super(parentShell);
		this.record = record;
		this.provider = provider;
		this.comparator = comparator;
		// Modeless and non-blocking, so open() returns at once and the logger view stays usable
		// while the dialog is shown.
		setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(false);
	}

	/**
	 * @return true, if the dialog is shown
	 */
	public boolean isOpen() {
		// False before open() and after the shell is disposed, which keeps resetButtons from
		// touching buttons that do not exist.
		return getShell() != null && !getShell().isDisposed();
	}

	/**
	 * Shows the given record.
	 */
	public void resetSelection(LogRecord record) {
		this.record = record;
		updateText();
		resetButtons();
	}

	/**
	 * Enables the previous and next buttons depending on the position of the shown record.
	 */
	public void resetButtons() {
		if (!isOpen()) {
			return;
		}
		List<LogRecord> records = getRecords();
		// indexOf yields -1 when the shown record is filtered out or gone, and then both buttons
		// are disabled. Example: with 3 records and index 2, Previous is enabled and Next is not.
		int index = records.indexOf(this.record);
		getButton(PREVIOUS_ID).setEnabled(index > 0);
		getButton(NEXT_ID).setEnabled(index >= 0 && index < records.size() - 1);
	}

	/**
	 * Changes only the stepping order; the shown record stays, and the buttons follow its new
	 * position.
	 */
	public void setComparator(Comparator<LogRecord> comparator) {
		this.comparator = comparator;
		resetButtons();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Message Details");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		this.text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 600;
		gd.heightHint = 400;
		this.text.setLayoutData(gd);
		// Fills the text with the record given to the constructor; before this point updateText
		// does nothing.
		updateText();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, PREVIOUS_ID, "Previous", false).setImage(Images.getImage(Images.LOGGER_VIEW_PREV));
		createButton(parent, NEXT_ID, "Next", false).setImage(Images.getImage(Images.LOGGER_VIEW_NEXT));
		createButton(parent, COPY_ID, "Copy", false).setImage(Images.getImage(Images.LOGGER_VIEW_COPY_SYMBOLIC_NAME));
		Button close = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
		close.setFocus();
		// The shell exists while the buttons are created, so isOpen is true here and the initial
		// enablement is set.
		resetButtons();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == PREVIOUS_ID) {
			step(-1);
		} else if (buttonId == NEXT_ID) {
			step(1);
		} else if (buttonId == COPY_ID) {
			// The clipboard holds native resources, so it is disposed right after the text is set,
			// even if setting it fails.
			Clipboard clipboard = new Clipboard(getShell().getDisplay());
			try {
				clipboard.setContents(new Object[] { this.text.getText() }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Moves to the record the given distance away and selects it in the viewer.
	 */
	private void step(int delta) {
		List<LogRecord> records = getRecords();
		// If the current record is not in the list, indexOf gives -1: Next moves to index 0, the
		// first record, while Previous gives -2 and is ignored.
		int index = records.indexOf(this.record) + delta;
		if (index >= 0 && index < records.size()) {
			this.record = records.get(index);
			// Mirrors the step in the viewer's selection, so the view and the dialog show the same
			// record.
			this.provider.setSelection(new StructuredSelection(this.record));
			updateText();
		}
		// Runs even when no step happened, so the buttons always match the freshly built list.
		resetButtons();
	}

	private void updateText() {
		// Skips the update while the text widget is not yet created or already disposed, and when
		// there is no record.
		if (this.text != null && !this.text.isDisposed() && this.record != null) {
			this.text.setText(LoggerViewHandler.formatLogRecord(this.record));
		}
	}

	/**
	 * @return the records the viewer shows, passed through its filters and sorted by the comparator
	 */
	private List<LogRecord> getRecords() {
		// A provider that is not a StructuredViewer, or one without input or without a structured
		// content provider, yields an empty list, which disables both buttons.
		List<LogRecord> ret = new ArrayList<LogRecord>();
		if (this.provider instanceof StructuredViewer) {
			StructuredViewer viewer = (StructuredViewer) this.provider;
			Object input = viewer.getInput();
			if (viewer.getContentProvider() instanceof IStructuredContentProvider && input != null) {
				// getElements returns the unfiltered content, so every viewer filter is applied
				// here by hand; the viewer's own sorter is not consulted.
				for (Object element : ((IStructuredContentProvider) viewer.getContentProvider()).getElements(input)) {
					boolean shown = element instanceof LogRecord;
					for (ViewerFilter filter : viewer.getFilters()) {
						shown = shown && filter.select(viewer, input, element);
					}
					if (shown) {
						ret.add((LogRecord) element);
					}
				}
			}
		}
		if (this.comparator != null) {
			// Sorts only this fresh list; the viewer's content is never reordered.
			Collections.sort(ret, this.comparator);
		}
		return ret;
	}
}
