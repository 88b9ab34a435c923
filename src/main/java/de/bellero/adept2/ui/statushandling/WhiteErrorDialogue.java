/*
 * Shows a modal JFace error dialog with a warning icon, a message, the throwable's own message as
 * the reason, and, when a throwable exists, a Details button that expands or collapses a
 * stack-trace area. The static openError methods build and open the dialog, after which JFace
 * calls configureShell, createDialogArea and createButtonsForButtonBar. The Details button goes
 * through buttonPressed to toggleDetailsArea, which builds or disposes the details group and
 * changes the shell height by the change in preferred height. The stackTrace string is rebuilt
 * each time details are shown, and both the overview headers and the clipboard copy read it.
 */
package de.bellero.adept2.ui.statushandling;

import de.bellero.adept2.util.ArgChecks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class WhiteErrorDialogue
extends Dialog {

    /**
     * Falls back to a generic heading when null is passed, so the shell text is never null.
     */
    protected final String title;
    protected final Throwable throwable;

    /**
     * Assigned only by the IStatus constructor; it stays null when the dialog is built from a
     * message and throwable.
     */
    protected IStatus status;

    protected Button button_details;
    /**
     * True exactly while detailsArea holds a live group; toggleDetailsArea flips it together with
     * the button label.
     */
    protected boolean detailsShown;
    protected Control detailsArea;
    /**
     * Rebuilt by createDetailsArea; header offsets and the clipboard text are both taken from this
     * string, so they must stay in step with it.
     */
    protected String stackTrace;
    protected Text text_stackTrace;
    /**
     * Character ranges in stackTrace of the first line and of each unindented "Caused by" line, in
     * the same order as the rows of the overview list.
     */
    protected StackTraceHeader[] headers;

    /**
     * Created on the first copy and replaced on each later copy; the previous instance is disposed
     * first, and close disposes the last one.
     */
    private Clipboard clipboard;

    private final String message;

    /**
     * Built from the display passed to the constructor, which may differ from a null parent's, and
     * used to create the form-styled widgets.
     */
    private final FormToolkit toolkit;


    protected WhiteErrorDialogue(Shell parent, String title, IStatus status) {
        // Java evaluates arguments left to right, so parent goes through ArgChecks.notNull before
        // parent.getDisplay() is called for the next argument.
        this(ArgChecks.notNull(parent, "parent"), parent.getDisplay(), title, status.getMessage(), status.getException());

        // The status can only be stored after delegating, because this(...) must come first in the
        // constructor.
        this.status = status;
    }

    protected WhiteErrorDialogue(Shell parent, Display display, String title, String message, Throwable throwable) {
        super(parent);

        this.title = (title != null ? title : "A Problem Occurred");

        // Both null and empty messages fall back to the generic sentence.
        this.message = (message != null && message.length() > 0 ? message : "The operation could not be successfully completed.");

        this.throwable = throwable;

        toolkit = new FormToolkit(display);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);

        newShell.setText(this.title);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

        // The Details button is only offered with a throwable, because createDetailsArea
        // dereferences it without a check.
        if (this.throwable != null)
            createDetailsButton(parent);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Two-column grid: the icon sits in column one and the message in column two, while the
        // reason rows and spacer span both columns.
        Composite body = this.toolkit.createComposite(parent, SWT.BORDER);

        GridLayout containerLayout = new GridLayout(2, false);
        containerLayout.marginWidth = 20;
        containerLayout.marginHeight = 20;
        containerLayout.horizontalSpacing = 10;
        containerLayout.verticalSpacing = 7;
        body.setLayout(containerLayout);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);

        body.setLayoutData(layoutData);

        // Without a system image no icon label is made, so the message label drops into the first
        // grid cell.
        Image image = parent.getDisplay().getSystemImage(SWT.ICON_WARNING);
        if (image != null) {
            Label imageLabel = this.toolkit.createLabel(body, "", SWT.NONE);
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
        }

        if (this.message != null) {
            Label messageLabel = this.toolkit.createLabel(body, this.message, SWT.WRAP);
            layoutData = new GridData(SWT.NONE, SWT.NONE, false, false);
            // A fixed width hint gives the SWT.WRAP label a width to wrap at; without it, a long
            // message would widen the dialog instead.
            layoutData.widthHint = convertHorizontalDLUsToPixels(400);
            messageLabel.setLayoutData(layoutData);
            messageLabel.setFont(JFaceResources.getBannerFont());
        }

        if (this.throwable != null) {
            Label reasonLabel = this.toolkit.createLabel(body, "Reason:", SWT.WRAP);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.verticalIndent = 15;
            layoutData.horizontalSpan = 2;
            layoutData.widthHint = convertHorizontalDLUsToPixels(300);
            reasonLabel.setLayoutData(layoutData);

            Label reasonText = this.toolkit.createLabel(body, "", SWT.WRAP);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = convertHorizontalDLUsToPixels(400);
            layoutData.horizontalIndent = convertHorizontalDLUsToPixels(8);
            layoutData.horizontalSpan = 2;
            reasonText.setLayoutData(layoutData);

            String reason = "";

            String message = this.throwable.getMessage();
            // A null or empty exception message is replaced by a placeholder, so the reason row is
            // never blank.
            if (message != null && !message.equals("")) {
                reason += message;
            }
            else {
                reason += "<no message given in the exception>";
            }

            reasonText.setText(reason);
        }

        // spacer
        Label spacer = this.toolkit.createLabel(body, "", SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        // Twelve vertical dialog units of empty space spanning both columns keep the content apart
        // from the button bar.
        layoutData.heightHint = convertVerticalDLUsToPixels(12);
        layoutData.horizontalSpan = 2;
        spacer.setLayoutData(layoutData);

        return body;
    }

    protected void createDetailsButton(Composite parent)
    {
        // Kept in a field so toggleDetailsArea can switch its label between show and hide.
        this.button_details = createButton(parent, IDialogConstants.DETAILS_ID, IDialogConstants.SHOW_DETAILS_LABEL, false);
    }

    protected Control createDetailsArea(Composite parent)
    {
        // A new group is built on each show and disposed on each hide, so no widget state survives
        // a collapse.
        Group detailsArea = new Group(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        detailsArea.setLayout(layout);

        detailsArea.setText("Exception details:");

        StringWriter out = new StringWriter();
        this.throwable.printStackTrace(new PrintWriter(out));
        // The full printStackTrace output, including every cause, becomes the text for the trace
        // field, the header ranges and the clipboard.
        this.stackTrace = out.toString();

        ListViewer overviewListViewer;

        // The overview list is only built when a cause exists; without one, only the full trace is
        // shown.
        if (this.throwable.getCause() != null) {

            Label overviewLabel = new Label(detailsArea, SWT.NONE);
            overviewLabel.setText("Stack trace overview:");
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            overviewLabel.setLayoutData(layoutData);


            String lineSep = System.getProperty("line.separator");

            // printStackTrace ends its lines with the platform separator, so splitting on that
            // exact separator (quoted so it is matched literally) finds each printed line.
            String[] lines = this.stackTrace.split(Pattern.quote(lineSep));

            List<StackTraceHeader> headersList = new ArrayList<>();
            int offset = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                if (line.startsWith("Caused by") || i == 0) {
                    headersList.add(new StackTraceHeader(offset, offset + line.length()));
                }

                offset += line.length() + lineSep.length();
            }

            this.headers = headersList.toArray(new StackTraceHeader[headersList.size()]);

            final org.eclipse.swt.widgets.List overviewList = new org.eclipse.swt.widgets.List(detailsArea, SWT.BORDER|SWT.H_SCROLL);
            layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            overviewList.setLayoutData(layoutData);

            overviewListViewer = new ListViewer(overviewList);
            overviewListViewer.setContentProvider(new ArrayContentProvider());
            // ArrayContentProvider shows the headers array in order; each row's label comes from
            // StackTraceHeader.toString, the matching slice of stackTrace.
            overviewListViewer.setInput(this.headers);

            overviewList.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The list row index equals the headers array index because the viewer input
                    // is that array in its original order.
                    int index = overviewList.getSelectionIndex();
                    StackTraceHeader header = WhiteErrorDialogue.this.headers[index];
                    // Marks the chosen header line in the full-trace field and moves focus there
                    // so the user can see it.
                    WhiteErrorDialogue.this.text_stackTrace.setSelection(header.end, header.start);
                    WhiteErrorDialogue.this.text_stackTrace.setFocus();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // IGNORE
                }
            });

        }

        Label stackTraceLabel = new Label(detailsArea, SWT.NONE);
        stackTraceLabel.setText("Full stack trace:");
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        stackTraceLabel.setLayoutData(layoutData);

        this.text_stackTrace = this.toolkit.createText(detailsArea, this.stackTrace, SWT.READ_ONLY|
                SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Starts the trace field at ten text lines tall; the scroll bars reach the rest.
        layoutData.heightHint = this.text_stackTrace.getLineHeight() * 10;
        this.text_stackTrace.setLayoutData(layoutData);

        Button copyToClipboardButton = new Button(detailsArea, SWT.NONE);
        layoutData = new GridData(SWT.END, SWT.FILL, false, false);
        copyToClipboardButton.setLayoutData(layoutData);
        copyToClipboardButton.setText("Copy stack trace to clipboard");
        copyToClipboardButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                copyStackTraceToClipboard();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // IGNORE
            }
        });

        return detailsArea;
    }

    void copyStackTraceToClipboard()
    {
        // Disposing the earlier clipboard before making a new one leaves only one native clipboard
        // open.
        if (this.clipboard != null)
            this.clipboard.dispose();

        this.clipboard = new Clipboard(getShell().getDisplay());

        String textData = this.stackTrace;
        // The whole stack trace goes to the clipboard as plain text.
        this.clipboard.setContents(new Object[] {textData}, new Transfer[] {TextTransfer.getInstance()});
    }

    @Override
    protected void buttonPressed(int id)
    {
        // The Details button only toggles the area; every other id, such as OK, goes to the
        // default handling.
        if (id == IDialogConstants.DETAILS_ID)
            toggleDetailsArea();
        else
            super.buttonPressed(id);
    }

    private void toggleDetailsArea()
    {
        // store old shell size
        Point windowSize = getShell().getSize();

        // store old pref size to compute the difference
        Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // Hiding disposes the group; showing builds a new one under the dialog's contents
        // composite with its own grid data.
        if (this.detailsShown) {
            this.detailsArea.dispose();
            this.detailsShown = false;
            this.button_details.setText(IDialogConstants.SHOW_DETAILS_LABEL);
        } else {
            this.detailsArea = createDetailsArea((Composite) getContents());

            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            layoutData.horizontalSpan = 2;
            layoutData.widthHint = convertHorizontalDLUsToPixels(300);
            this.detailsArea.setLayoutData(layoutData);

            this.detailsShown = true;
            this.button_details.setText(IDialogConstants.HIDE_DETAILS_LABEL);
        }

        // update the size of the shell to take the size difference between the currently preferred and the old size into account
        Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Keeps the current width and adds only the height change. For example, a 500x300 window
        // whose preferred height grows from 260 to 560 becomes 500x600.
        getShell().setSize(new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
    }

    @Override
    public boolean close()
    {
        // Releases the clipboard this dialog created before the shell closes.
        if (this.clipboard != null)
            this.clipboard.dispose();

        return super.close();
    }


    /**
     * Start is inclusive and end is exclusive, so toString yields exactly the header line without
     * its separator.
     */
    private class StackTraceHeader {

        int start;
        int end;


        StackTraceHeader(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString()
        {
            // Reads the current stackTrace field, so labels stay valid only while the trace that
            // built these headers is still stored.
            return WhiteErrorDialogue.this.stackTrace.substring(this.start, this.end);
        }
    }


    public static void openError(Shell parent, String title, IStatus status)
    {
        // The parent must not be null here, because the delegated constructor checks it before
        // reading its display.
        new WhiteErrorDialogue(parent, title, status).open();
    }

    public static void openError(final Shell parent, final String title, final String message, final Throwable throwable)
    {
        ArgChecks.notNull(parent, "parent");

        // Checks the parent before its display is read, then opens the dialog.
        new WhiteErrorDialogue(parent, parent.getDisplay(), title, message, throwable).open();
    }

    public static void openError(final Display display, final String title, final String message, final Throwable throwable)
    {
        // Opens without a parent shell, so the display is passed explicitly for the form toolkit.
        new WhiteErrorDialogue(null, display, title, message, throwable).open();
    }

}
