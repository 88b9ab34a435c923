package de.bellero.adept2.ui.statushandling;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal error dialogue showing the message, the exception's reason and, on demand, a details area
 * with the stack trace and an overview of its causes.
 */
public class ErrorDialogue extends IconAndMessageDialog {

	/**
	 * The dialogue title.
	 */
	protected String title;

	/**
	 * The exception to be shown.
	 */
	protected Throwable throwable;

	/**
	 * The status to be shown.
	 */
	protected IStatus status;

	/**
	 * Button to toggle showing the details area.
	 */
	protected Button button_details;

	/**
	 * {@code true} iff the details area is currently shown.
	 */
	protected boolean detailsShown;

	/**
	 * Contains the detailed information for the Exception (specifically a string representation of the stack trace).
	 */
	protected Control detailsArea;

	/**
	 * The string representation of the stack trace.
	 */
	protected String stackTrace;

	/**
	 * Text box for the string representation of the stack trace.
	 */
	protected Text text_stackTrace;

	/**
	 * The headers for stack trace overview.
	 */
	protected StackTraceHeader[] headers;

	/**
	 * Clipboard to allow for the copying of stack traces.
	 */
	private Clipboard clipboard;

	/**
	 * Constructs a new instance.
	 * 
	 * @param parent
	 *            <em>(Optional)</em> The parent shell of the dialogue
	 * @param title
	 *            <em>(Optional)</em> The title to be displayed
	 * @param status
	 *            <em>(Must not be {@code null})</em> The status used.
	 */
	protected ErrorDialogue(Shell parent, String title, IStatus status) {
		// status must not be null. Its message and exception go to the other constructor, and the
		// status itself is stored only after that.
		this(parent, title, status.getMessage(), status.getException());
		this.status = status;
	}

	/**
	 * Constructs a new dialogue containing an error message.
	 * 
	 * @param parent
	 *            <em>(Optional)</em> The parent shell of the dialogue
	 * @param title
	 *            <em>(Optional)</em> The title to be displayed
	 * @param message
	 *            <em>(Optional)</em> The message to be displayed
	 * @param throwable
	 *            <em>(Optional)</em> The exception to be shown
	 */
	protected ErrorDialogue(Shell parent, String title, String message, Throwable throwable) {
		super(parent);

		// Dialogue title.
		this.title = title;
		// Only null gets the default title; an empty string is shown as it is.
		if (this.title == null) {
			this.title = "A Problem Occurred";
		}

		// Message.
		this.message = message;
		// Unlike the title, an empty message also gets the default text.
		if (this.message == null || this.message.equals("")) {
			this.message = "The operation could not be successfully completed.";
		}

		// Exception.
		this.throwable = throwable;

		// Make shell resizable.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setText(this.title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create OK and Details buttons
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

		// Without an exception there are no details, so no Details button is made.
		// toggleDetailsArea relies on button_details having been set.
		if (throwable != null) {
			createDetailsButton(parent);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Label label;
		GridData layoutData;

		// Create basic icon and text area.
		createMessageArea(parent);

		// Exception message.
		if (throwable != null) {

			// The empty label takes the first grid column, so the text lines up under the message
			// rather than under the icon.
			new Label(parent, SWT.WRAP);
			label = new Label(parent, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			// A width hint of 300 dialogue units makes long text wrap instead of widening the
			// dialogue.
			layoutData.widthHint = convertHorizontalDLUsToPixels(300);
			label.setLayoutData(layoutData);
			label.setText("Reason:");

			new Label(parent, SWT.WRAP);
			label = new Label(parent, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.widthHint = convertHorizontalDLUsToPixels(300);
			layoutData.horizontalIndent = convertHorizontalDLUsToPixels(8);
			label.setLayoutData(layoutData);
			// For example "IllegalStateException: bad state", or "IllegalStateException: <no
			// message given in the exception>" when the message is null or empty.
			String reason = throwable.getClass().getSimpleName() + ": ";
			String message = throwable.getMessage();
			if ((message != null) && !message.equals("")) {
				reason += message;
			} else {
				reason += "<no message given in the exception>";
			}
			label.setText(reason);

		}

		// Padding.
		label = new Label(parent, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.heightHint = convertVerticalDLUsToPixels(12);
		label.setLayoutData(layoutData);

		// Returns the parent itself. The details area is later added to the same contents
		// composite.
		return parent;
	}

	/**
	 * Creates the 'Details' button.
	 * 
	 * @param parent
	 *            The parent of the button
	 */
	protected void createDetailsButton(Composite parent) {
		button_details = createButton(parent, IDialogConstants.DETAILS_ID,
		        IDialogConstants.SHOW_DETAILS_LABEL, false);
	}

	/**
	 * Creates and fills the detailed information area.
	 * 
	 * @param parent
	 *            The parent
	 * @return The control that is represented by the detailed information area
	 */
	protected Control createDetailsArea(Composite parent) {
		Label label;
		ListViewer listViewer;
		Group detailsArea;
		GridData layoutData;
		GridLayout layout;

		detailsArea = new Group(parent, SWT.NONE);
		layout = new GridLayout(1, false);
		detailsArea.setLayout(layout);
		detailsArea.setText("Exception details:");

		// Get the stack trace.
		StringWriter out = new StringWriter();
		// The printed trace includes every "Caused by" section of the chain.
		throwable.printStackTrace(new PrintWriter(out));
		this.stackTrace = out.toString();

		// The overview is built only for chained exceptions; a single exception would give just
		// one entry.
		if (throwable.getCause() != null) {
			label = new Label(detailsArea, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			label.setLayoutData(layoutData);
			label.setText("Stack trace overview:");

			String lineSep = System.getProperty("line.separator");
			String delimiter = Pattern.quote(lineSep);
			// The trace is split on the platform line separator, the one PrintWriter writes. It is
			// quoted so that a separator such as "\r\n" is matched literally.
			String[] lines = this.stackTrace.split(delimiter);

			List<StackTraceHeader> headersList = new ArrayList<StackTraceHeader>();
			int offset = 0;
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// The first line and each "Caused by" line become headers. With "\n" and a first
				// line of 30 characters, the header spans 0..30 and the next line starts at 31.
				if (line.startsWith("Caused by") || (i == 0)) {
					StackTraceHeader header = new StackTraceHeader(offset, offset + line.length());
					headersList.add(header);
				}

				// Adding the separator length keeps the offset pointing into stackTrace. Trailing
				// empty strings that split drops do not shift earlier offsets.
				offset += line.length() + lineSep.length();
			}
			this.headers = headersList.toArray(new StackTraceHeader[headersList.size()]);

			// Stack trace overview.
			final org.eclipse.swt.widgets.List overviewList = new org.eclipse.swt.widgets.List(detailsArea,
			        SWT.BORDER | SWT.H_SCROLL);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			overviewList.setLayoutData(layoutData);
			listViewer = new ListViewer(overviewList);
			listViewer.setContentProvider(new ArrayContentProvider());
			// The list shows each header's toString(), which is that header line's text.
			listViewer.setInput(headers);
			overviewList.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The selection index maps straight to headers because the viewer's input is
					// that same array, in the same order.
					int index = overviewList.getSelectionIndex();
					StackTraceHeader header = headers[index];
					// Selects the header's range in the full trace and gives it focus, so the line
					// comes into view.
					text_stackTrace.setSelection(header.end, header.start);
					text_stackTrace.setFocus();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Nothing to do here.
				}
			});
		}
		label = new Label(detailsArea, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		label.setLayoutData(layoutData);
		label.setText("Full stack trace:");

		// Stack trace.
		text_stackTrace = new Text(detailsArea,
		        SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The text box starts ten lines tall and grows with the dialogue.
		layoutData.heightHint = text_stackTrace.getLineHeight() * 10;
		text_stackTrace.setLayoutData(layoutData);
		text_stackTrace.setText(this.stackTrace);

		// Copy stack trace to clipboard...
		Button copyToClipboardButton = new Button(detailsArea, SWT.NONE);
		layoutData = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		copyToClipboardButton.setLayoutData(layoutData);
		copyToClipboardButton.setText("Copy stack trace to clipboard");
		copyToClipboardButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				copyStackTraceToClipboard();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing to do here.
			}
		});

		return detailsArea;
	}

	/**
	 * Copies the stack trace to the clipboard.
	 */
	void copyStackTraceToClipboard() {
		// The previous clipboard is disposed before a new one is made, so repeated copies hold
		// only one. close() disposes the last one.
		if (clipboard != null) {
			clipboard.dispose();
		}

		clipboard = new Clipboard(getShell().getDisplay());
		clipboard.setContents(new Object[] { stackTrace }, new Transfer[] { TextTransfer.getInstance() });
	}

	@Override
	protected Image getImage() {
		return getErrorImage();
	}

	@Override
	protected void buttonPressed(int id) {
		if (id == IDialogConstants.DETAILS_ID) {
			// was the details button pressed?
			toggleDetailsArea();
		} else {
			super.buttonPressed(id);
		}
	}

	/**
	 * Toggles the visibility of the details area.
	 */
	private void toggleDetailsArea() {
		Point oldSize;
		Point windowSize;
		Point newSize;
		GridData layoutData;

		windowSize = getShell().getSize();
		// Measuring the preferred size before and after lets the window change by exactly the
		// height difference while keeping the user's width. For example, height 400 with the
		// preferred height going from 250 to 450 gives a new height of 600.
		oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (detailsShown) {
			detailsArea.dispose();
			detailsShown = false;
			button_details.setText(IDialogConstants.SHOW_DETAILS_LABEL);
		} else {
			// The area is built anew each time it is shown and disposed when hidden.
			detailsArea = createDetailsArea((Composite) getContents());
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The details area spans both columns of the dialogue area.
			layoutData.horizontalSpan = 2;
			layoutData.widthHint = convertHorizontalDLUsToPixels(300);
			detailsArea.setLayoutData(layoutData);
			detailsShown = true;
			button_details.setText(IDialogConstants.HIDE_DETAILS_LABEL);
		}

		newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		getShell().setSize(new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
	}

	@Override
	public boolean close() {
		// A clipboard exists only once the stack trace has been copied.
		if (clipboard != null) {
			clipboard.dispose();
		}
		return super.close();
	}

	/**
	 * Simple class for a stack trace overview.
	 */
	private class StackTraceHeader {

		int start;
		int end;

		/**
		 * Constructs a new instance.
		 * 
		 * @param start
		 *            The start of the element.
		 * @param end
		 *            The end of the element.
		 */
		StackTraceHeader(int start, int end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * @return the value that should be displayed in the visual representation
		 */
		@Override
		public String toString() {
			// Reads the enclosing dialogue's stackTrace, so this works only after
			// createDetailsArea has set it.
			return stackTrace.substring(start, end);
		}
	}

	/**
	 * Opens an error dialogue.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param title
	 *            the dialogue title
	 * @param status
	 *            the status information
	 */
	public static void openError(Shell parent, String title, IStatus status) {
		new ErrorDialogue(parent, title, status).open();
	}

	/**
	 * Opens an error dialogue.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param title
	 *            the dialogue title
	 * @param message
	 *            the description (acts as text summary and body)
	 * @param throwable
	 *            an optional {@code Throwable} instance to use for the details section
	 */
	public static void openError(Shell parent, String title, String message, Throwable throwable) {
		new ErrorDialogue(parent, title, message, throwable).open();
	}
}
