/*
 * Shows a CheckReport in a resizable dialog. The dialog has an icon and message header, a table of
 * the entries whose result type is at least the requested level, and a Details area that can be
 * toggled. The Details area holds the full report summary and a copy-to-clipboard button. The
 * constructor creates a Clipboard on the parent's display, and close releases it. buttonPressed
 * intercepts the Details button and calls toggleDetailsArea. That method adds or disposes the area
 * and changes the shell height by the change in preferred height, so the rest of the dialog keeps
 * its size.
 */
package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.ImageProvider;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.util.CheckReport;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CheckReportDialogue extends Dialog {

	private final CheckReport checkReport;
	private TableViewer checkReportTableViewer;
	private final String message;
	/**
	 * An SWT system image constant, such as SWT.ICON_WARNING, passed to getSystemImage for the
	 * header label.
	 */
	private final int icon;
	/**
	 * Minimum result type to list. Entries whose type has a lower enum ordinal are left out of the
	 * table.
	 */
	private final CheckReport.ResultType level;
	private final Clipboard clipboard;

	/**
	 * Exists only while detailsShown is true. It is disposed on hide and built again on show.
	 */
	protected Control detailsArea;
	protected boolean detailsShown;
	private Text report_text;
	private Button button_details;


	public CheckReportDialogue(Shell parentShell, CheckReport checkReport, String message, int icon,
							   CheckReport.ResultType level) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.checkReport = checkReport;
		this.message = message;
		this.icon = icon;
		this.level = level;
		// Allocates an OS resource that must be released, which close does.
		clipboard = new Clipboard(parentShell.getDisplay());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Kept so toggleDetailsArea can switch its label between show and hide.
		button_details = createButton(parent, IDialogConstants.DETAILS_ID,
				IDialogConstants.SHOW_DETAILS_LABEL, false);
	}

	@Override
	protected void buttonPressed(int id) {
		// Details is handled here without calling super, so the dialog stays open. Every other id,
		// such as OK, gets the default handling.
		if (id == IDialogConstants.DETAILS_ID) {
			toggleDetailsArea();
		} else {
			super.buttonPressed(id);
		}
	}

	private void toggleDetailsArea() {

		Point windowSize = getShell().getSize();
		// The preferred size is taken before the change so the height difference can be measured
		// afterwards.
		Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

		if (detailsShown) {

			detailsArea.dispose();
			detailsShown = false;
			button_details.setText(IDialogConstants.SHOW_DETAILS_LABEL);

		} else {

			// A new Group and Text are created on each show, so the text reflects the report
			// summary at that time.
			detailsArea = createDetailsArea((Composite) getContents());
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 2;
			layoutData.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			detailsArea.setLayoutData(layoutData);

			detailsShown = true;
			button_details.setText(IDialogConstants.HIDE_DETAILS_LABEL);
		}

		Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Keeps the user's width and adds only the height delta. For example, a 700x400 window
		// whose preferred height grows from 300 to 480 becomes 700x580, and hiding the area
		// reverses this.
		getShell().setSize(new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText("Check report for the template");

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Composite container = toolkit.createComposite(parent, SWT.BORDER);
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginWidth = 20;
		containerLayout.marginHeight = 20;
		containerLayout.horizontalSpacing = 10;
		containerLayout.verticalSpacing = 7;
		container.setLayout(containerLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The count includes all entries, not just those shown after level filtering. With more
		// than 15 entries, the preferred height is pinned at 500 pixels so the table does not
		// stretch the dialog.
		if (checkReport.getReportEntries().size() > 15) {
			data.heightHint = 500;
		}
		data.widthHint = 700;
		container.setLayoutData(data);

		// Image Label
		Label label = toolkit.createLabel(container, "");
		label.setImage(getShell().getDisplay().getSystemImage(this.icon));

		// Goes into the second grid column next to the icon and wraps, so a long message grows in
		// height rather than width.
		label = toolkit.createLabel(container, this.message, SWT.WRAP | SWT.BEGINNING);
		label.setFont(JFaceResources.getBannerFont());
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		label.setLayoutData(layoutData);

		Label label_spacer;
		label_spacer = toolkit.createLabel(container, "", SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.heightHint = 10;
		layoutData.horizontalSpan = 2;
		label_spacer.setLayoutData(layoutData);


		// Report Table
		Table table = toolkit.createTable(container, SWT.FULL_SELECTION | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.verticalSpan = 5;
		layoutData.widthHint = 500;
		layoutData.horizontalSpan = 2;
		table.setLayoutData(layoutData);

		checkReportTableViewer = new TableViewer(table);


		TableColumn columnTypeIcon = new TableColumn(table, SWT.CENTER);
		columnTypeIcon.setText("Type");
		TableColumn columnCheckID = new TableColumn(table, SWT.LEFT);
		columnCheckID.setText("Check ID");
		TableColumn columnMessage = new TableColumn(table, SWT.LEFT);
		columnMessage.setText("Message");
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		checkReportTableViewer.setContentProvider(new ArrayContentProvider());
		checkReportTableViewer.setLabelProvider(new CheckReportTableLabelProvider());

		// Filter List-Basis on Report-Level
		List<CheckReport.ReportEntry> criticalReportEntries = new LinkedList<>();
		for (CheckReport.ReportEntry entry : checkReport.getReportEntries()) {
			CheckReport.ResultType type = entry.getReportEntryType();

			// If criticalness level of entry >= user specified level, add it to list
			if (type.ordinal() >= level.ordinal()) {
				criticalReportEntries.add(entry);
			}
		}

		checkReportTableViewer.setInput(criticalReportEntries);

		// Packed after setInput so the column widths fit the entries actually shown.
		columnTypeIcon.pack();
		columnCheckID.pack();
		columnMessage.pack();

		return container;
	}


	/**
	 * Initialises the details area.
	 */
	protected Control createDetailsArea(Composite parent) {

		Group detailsArea = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		detailsArea.setLayout(layout);

		report_text = new Text(detailsArea, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Makes the summary box about ten text lines tall before it starts scrolling.
		layoutData.heightHint = report_text.getLineHeight() * 10;
		report_text.setLayoutData(layoutData);
		report_text.setText(checkReport.getReportSummary());

		Button copyToClipboardButton = new Button(detailsArea, SWT.NONE);
		layoutData = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		copyToClipboardButton.setLayoutData(layoutData);
		copyToClipboardButton.setText("Copy to clipboard");
		copyToClipboardButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the summary as plain text, using TextTransfer, from the report itself
				// rather than from the Text widget.
				clipboard.setContents(new Object[]{ checkReport.getReportSummary() },
									  new Transfer[]{ TextTransfer.getInstance() });
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }


		});

		return detailsArea;
	}



	@Override
	public boolean close() {
		// The isDisposed check means a repeated close does not dispose the clipboard a second
		// time.
		if (!clipboard.isDisposed()) {
			clipboard.dispose();
		}

		return super.close();
	}



	class CheckReportTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {

			// Any element that is not a ReportEntry fails loudly. The table input only ever holds
			// ReportEntry objects.
			if (!(element instanceof CheckReport.ReportEntry)) {
				throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
			}

			CheckReport.ReportEntry entry = (CheckReport.ReportEntry) element;

			switch (columnIndex) {
				case 0:
					// The type column has no text and shows only the image from getColumnImage.
					return "";
				case 1:
					return entry.getCheckID();
				case 2:
					return entry.getMessage();
				default:
					return "Invalid column: " + columnIndex;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {

			if (!(element instanceof CheckReport.ReportEntry)) {
				throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
			}

			CheckReport.ReportEntry entry = (CheckReport.ReportEntry) element;

			switch (columnIndex) {
				case 0:
					// Each known result type maps to a 16-pixel system icon. Any other type, and
					// every column except 0, gets no image.
					switch (entry.getReportEntryType()) {
						case OK:
							return Activator.getDefault().getSystemImage(SWT.ICON_WORKING, ImageProvider.IconSize.x16);
						case INFO:
							return Activator.getDefault().getSystemImage(SWT.ICON_INFORMATION, ImageProvider.IconSize.x16);
						case WARNING:
							return Activator.getDefault().getSystemImage(SWT.ICON_WARNING, ImageProvider.IconSize.x16);
						case FAILURE:
							return Activator.getDefault().getSystemImage(SWT.ICON_ERROR, ImageProvider.IconSize.x16);
						default:
							return null;
					}
				default:
					return null;
			}
		}

		@Override
		public Image getImage(Object element) {
			// Returns the same shared image whatever the element is.
			return SharedPlatformImages.getImage("IMG_OBJ_ELEMENTS");
		}

	}
}
