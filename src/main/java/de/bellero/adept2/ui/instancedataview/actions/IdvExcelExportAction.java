/*
 * Exports instance data values to an Excel workbook and offers it for download. Running the action
 * pulls the values and the chosen data columns from a supplier, creates a temporary .xlsx file and
 * schedules an ExcelExportJob, so the caller does not wait for the export. The job writes one row
 * per value set under a header row and saves the workbook to the file. Then, on the requesting
 * control's display, it registers the file with the RWT resource manager and opens a browser
 * dialogue on its URL. Localised texts come from a message bundle cached once in a static field
 * for all instances.
 */
package de.bellero.adept2.ui.instancedataview.actions;

import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.instancedataview.Activator;
import de.bellero.adept2.ui.instancedataview.views.InstanceDataView;
import de.bellero.adept2.ui.statushandling.Status;
import de.bellero.adept2.ui.util.URLHelper;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import nl.InstanceDataViewMessagesLoader;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.widgets.Control;

public class IdvExcelExportAction extends Action {

    /**
     * Built when the class is loaded, so the activator must already be reachable at that point;
     * the constructor sets this id on every instance.
     */
    public static final String ACTION_ID = Activator.getDefault().getPluginID() + ".actions.IDVEExport";

    private static Messages messages = null;

    /**
     * Loads the bundle lazily for the locale of the agent active on the first call; later calls
     * reuse that bundle even if another agent with a different locale becomes active.
     */
    static Messages getMessages() {
        if (messages == null) {
            messages = InstanceDataViewMessagesLoader.forLocale(Activator.getDefault().getAdministrationService().getActiveAgent().getLocale());
        }
        return messages;
    }

    /** The component requesting the action */
    protected final Supplier<Control> control;

    /** The supplier of the data and the data columns to export */
    protected final Supplier<Pair<Collection<InstanceDataValues>, Collection<TemplTreeDataElement>>> dataAndColumns;

    /** The message key of the date format */
    protected static final String DATE_FORMAT = "EEdateFormat";

    /** Default columns to be exported, in addition to the instance data values */
    protected static final String[] DEFAULT_EXPORT_COLUMNS = { "EEColName", "EEColVersion", "EEColCreationTime" };

    /** The logger */
    protected final Logger logger;

    /**
     * The constructor of the Excel export action
     *
     * @param dataAndColumns
     *            The data to export
     * @param control
     *            The component requesting the action
     */
    public IdvExcelExportAction(Supplier<Pair<Collection<InstanceDataValues>, Collection<TemplTreeDataElement>>> dataAndColumns,
            Supplier<Control> control) {
        // Label and icon come from static helpers because they are needed before super returns,
        // when no instance fields exist yet.
        super(getMessages().getString("IDVEExport"), getIcon());
        setId(ACTION_ID);
        this.dataAndColumns = dataAndColumns;
        this.control = control;
        this.logger = LoggerTools.getLogger(this);
    }

    @Override
    public void run() {
        // Only schedules the export job and returns at once; the file is written and offered later
        // on a worker thread.
        performAction();
        super.run();
    }

    /**
     * @return The icon the Excel export action uses
     */
    static ImageDescriptor getIcon() {
        return Actions.getDescriptor("/images/actions/export.png");
    }

    /**
     * Performs the action
     */
    protected void performAction() {
        try {
            // The temporary file gets a generated name with the IDVResultList prefix and the .xlsx
            // suffix; its base name later becomes the download resource name. A failure to create
            // it is rethrown unchecked, so no job is scheduled.
            File tempFile = File.createTempFile("IDVResultList", ".xlsx");
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("Successfully created the temporary file '%s'.", tempFile.getAbsolutePath()));
            }
            // The supplier is evaluated here, on the caller's thread, once per run; the job only
            // receives the two collections it returned, data first and columns second.
            Pair<Collection<InstanceDataValues>, Collection<TemplTreeDataElement>> idvAndColumns = dataAndColumns.get();
            new ExcelExportJob(tempFile, true, idvAndColumns.getFirst(), idvAndColumns.getSecond()).schedule();
        } catch (IOException ioe) {
            String msg = "Error creating temp file for Excel export.";
            throw new RuntimeException(msg, ioe);
        }
    }

    /**
     * Retrieve the headers for the default, non-TTDE "columns" with their "visibility" status
     * <p>
     * All of them will be visible.
     *
     * @return The headers
     */
    protected List<Pair<String, Boolean>> getLocalisedHeaders() {
        // Each default column becomes its localised header, always marked visible, in the order of
        // DEFAULT_EXPORT_COLUMNS; that order has to match the name, version and creation time
        // cells the job writes first in every data row.
        List<Pair<String, Boolean>> ret = new ArrayList<>();

        for (String columnName : DEFAULT_EXPORT_COLUMNS) {
            ret.add(new Pair<>(getMessages().getString(columnName), true));
        }
        return ret;
    }

    /**
     * Background job that does the actual export; it uses the enclosing action's messages, header
     * list, control supplier and logger, so it only exists together with an action instance.
     */
    protected class ExcelExportJob extends Job {

        /** The file to export the data into */
        private final File outputFile;

        /** Whether to offer the output file for download after the export or not */
        private final boolean openAfterExport;

        /** The sheet name */
        private final String sheetname;

        /** The data to export */
        private final Collection<InstanceDataValues> values;

        /** The data columns */
        private final Collection<TemplTreeDataElement> dataColumns;

        /**
         * The constructor for the Excel export job
         *
         * @param outputFile
         *            The temporary file to write
         * @param openAfterExport
         *            Whether to offer the output file for download after an export or not
         * @param executionPathDatas
         *            The data to export
         * @param dataColumns
         *            The user selected attributes to export, in addition to the default ones
         */
        public ExcelExportJob(File outputFile, boolean openAfterExport, Collection<InstanceDataValues> executionPathDatas,
                Collection<TemplTreeDataElement> dataColumns) {
            super("IDVExcelExport");
            this.outputFile = outputFile;
            this.openAfterExport = openAfterExport;
            this.values = executionPathDatas;
            this.dataColumns = dataColumns;
            RemoteExecutionClientService service = Activator.getDefault().getRemoteExecutionClientService();
            // The sheet name is the current date as year-month-day, then the cluster name, then
            // the active agent's user name, separated by single spaces, and is fixed when the job
            // is constructed rather than when it runs.
            this.sheetname = String.format("%1$tY-%1$tm-%1$td %2$s %3$s", new Date(), service.getClusterName(),
                    service.getActiveAgent().getQualifiedAgent().getAgentUserName());
        }

        @Override
        @SneakyThrows
        protected IStatus run(IProgressMonitor monitor) {
            logger.finest("Start the export job.");
            IStatus status = null;
            String pluginId = Activator.getDefault().getPluginID();
            try (IoTools.Quiet<Workbook> quiet = IoTools.quiet(logger, new XSSFWorkbook())) {
                Workbook wb = quiet.getWrapped();

                Sheet sheet = wb.createSheet(sheetname);
                logger.finer(String.format("Successfully created the sheet '%s'.", sheetname));
                Cell cell;

                // create header cell style
                CellStyle headerCellStyle = wb.createCellStyle();
                // One header style, with a gold solid fill and bold black Arial, is created once
                // and shared by all header cells instead of one style per cell.
                headerCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GOLD.getIndex());
                headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                Font font = wb.createFont();
                font.setFontName("Arial");
                font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
                font.setBold(true);
                headerCellStyle.setFont(font);

                // write data
                int rowNum = 1;
                // Data rows start at row 1 because row 0 is filled with headers only after all
                // data is written. After the loop rowNum is one past the last data row, e.g. 3
                // value sets fill rows 1 to 3 and leave rowNum at 4.
                for (InstanceDataValues idv : values) {
                    int colNum = 0;
                    Row row = sheet.createRow(rowNum++);

                    // The first three cells are always the name, the template version and the
                    // creation time of the root instance, matching the default headers.
                    row.createCell(colNum++).setCellValue(idv.getRootInstance().getName());
                    row.createCell(colNum++).setCellValue(idv.getRootInstance().getTemplate().getVersion());
                    createDateCell(wb, row, colNum++, idv.getRootInstance().getCreationTime());

                    // loop over all relevant data elements
                    for (TemplTreeDataElement ttde : dataColumns) {
                        // The cell kind follows the value's runtime type: Double and Long become
                        // numeric cells, Date becomes a formatted date cell, and anything else
                        // becomes a display string cut to the maximum display length. A missing
                        // value still gets an empty cell, so each data column keeps its header's
                        // index in every row.
                        Object value = idv.getValue(ttde);
                        if (value != null) {
                            if (value instanceof Double) {
                                // Double
                                Double data = (Double) value;
                                row.createCell(colNum++).setCellValue(data);
                            } else if (value instanceof Long) {
                                // Long
                                Long data = (Long) value;
                                row.createCell(colNum++).setCellValue(data);
                            } else if (value instanceof Date) {
                                // Date
                                createDateCell(wb, row, colNum++, value);
                            } else {
                                // Other
                                String stringValue = DataManagerTools.toDisplayString(value, DataManagerTools.MAX_DISPLAYSTRING_LENGTH,
                                        logger);
                                row.createCell(colNum++).setCellValue(stringValue);
                            }
                        } else {
                            row.createCell(colNum++).setCellValue("");
                        }
                    }
                }
                // Headers are written after the data so that autoSizeColumn below measures the
                // data cells already present as well as the header text.
                int colNum = 0;
                // Create header row
                Row headerRow = sheet.createRow(0);
                // write additional fields
                for (Pair<String, Boolean> header : getLocalisedHeaders()) {
                    cell = headerRow.createCell(colNum);
                    cell.setCellValue(header.getFirst());
                    cell.setCellStyle(headerCellStyle);
                    // Default columns are hidden when their visibility flag is false; the base
                    // header list marks them all visible.
                    sheet.setColumnHidden(colNum, !header.getSecond());
                    sheet.autoSizeColumn(colNum++);
                }
                // loop over all relevant data elements
                for (TemplTreeDataElement ttde : dataColumns) {
                    // write the headers
                    cell = headerRow.createCell(colNum);
                    StringBuilder header = new StringBuilder();
                    // Header text is the element's name directly followed by its template
                    // hierarchy path as rendered by the view, so elements with the same name but
                    // different paths get different headers.
                    header.append(ttde.getName()).append(InstanceDataView.getNodePathAsString(ttde.getTemplHierPath()));
                    cell.setCellValue(header.toString());
                    cell.setCellStyle(headerCellStyle);
                    sheet.setColumnHidden(colNum, false);
                    sheet.autoSizeColumn(colNum++);
                }

                // Freezing the first row keeps the headers visible while scrolling.
                sheet.createFreezePane(0, 1);
                // The filter spans row 0 to rowNum and columns 0 to colNum - 1; with three default
                // and two data columns colNum ends at 5, so columns 0 to 4 get filters.
                sheet.setAutoFilter(new CellRangeAddress(0, rowNum, 0, colNum - 1));
                try {
                    // createTempFile already created the file, so this only matters if it was
                    // removed in between; the stream below overwrites the contents.
                    if (!outputFile.exists()) {
                        outputFile.createNewFile();
                    }
                    try (OutputStream fos = new FileOutputStream(outputFile)) {
                        wb.write(fos);
                        fos.flush();
                        logger.fine("Writing the output file completed.");
                    }
                } catch (IOException ioe) {
                    // A write failure becomes an ERROR status carrying the localised message,
                    // formatted with the file's absolute path, and is logged; the job still goes
                    // on to the download step below.
                    String title = getMessages().getString("EEfailTitle");
                    String msg = getMessages().getString("EEfailMsg");
                    msg = String.format(msg, outputFile.getAbsolutePath());
                    status = new Status(IStatus.ERROR, pluginId, title, msg, ioe);
                    logger.log(Level.WARNING, msg, ioe);
                }
                // The job runs off the UI thread, so opening the dialogue is posted with asyncExec
                // to the display of the requesting control; the control itself is fetched here, on
                // the job thread.
                if (openAfterExport) {
                    final Control c = control.get();
                    c.getDisplay().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            // Registration happens inside the UI runnable, after the workbook has
                            // been written and the output stream closed above.
                            URL url = deployForDownload();
                            String urlString = url.toExternalForm();

                            SimpleBrowserDialogue browserDialogue = new SimpleBrowserDialogue(c.getShell(), urlString);
                            browserDialogue.open();
                        }
                    });
                }
                // status is still null only when writing succeeded, and it then becomes an OK
                // status with the localised success texts.
                if (status == null) {
                    status = new Status(IStatus.OK, pluginId, getMessages().getString("EEsuccessTitle"), getMessages().getString("EEsuccessMsg"));
                }
                logger.finest("Export job completed.");
                return status;
            }
        }

        /**
         * Adds a cell with a human-readable datetime to the given row
         *
         * @param wb
         *            The {@link Workbook} to create the cell style in
         * @param row
         *            The {@link Row} to add the new {@link Cell} to
         * @param colNum
         *            The column number of the new {@link Cell}
         * @param time
         *            The timestamp to be added in human-readable format
         * @return The newly created cell
         */
        protected Cell createDateCell(Workbook wb, Row row, final int colNum, Object time) {

            // Each call creates a new cell style whose format pattern is the localised
            // EEdateFormat message. A Date is stored as is, and a Long is read as milliseconds
            // since the epoch, e.g. 86400000 is one day after it. Any other value is stored as its
            // toString text with the date style still attached.
            Cell cell = row.createCell(colNum);
            CellStyle cellStyle = wb.createCellStyle();
            CreationHelper creationHelper = wb.getCreationHelper();
            String dateFormat = getMessages().getString(DATE_FORMAT);
            cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat(dateFormat));
            cell.setCellStyle(cellStyle);
            if (time instanceof Date)
                cell.setCellValue((Date) time);
            else if (time instanceof Long)
                cell.setCellValue(new Date(((Long) time).longValue()));
            else // unknown
                cell.setCellValue(time.toString());
            return cell;
        }

        /**
         * Deploys the Excel file written to {@link #outputFile} for download.
         *
         * @return The location of the output file as {@link URL}.
         */
        protected URL deployForDownload() {
            // Registers the file content with the RWT resource manager under the file's base name
            // and builds the download URL from the context URL, a slash and the manager's location
            // for that name. Returns null when the file cannot be opened or the URL is malformed,
            // both being IOExceptions. The input stream is closed in every case and close errors
            // are ignored.
            URL url = null;
            String msg = "%s the output file '%s' for download.";
            InputStream is = null;
            try {
                msg = String.format(msg, "Register", outputFile.getAbsolutePath());
                logger.finer(msg);
                is = new FileInputStream(outputFile);
                RWT.getResourceManager().register(outputFile.getName(), is);
                StringBuilder location = new StringBuilder();
                location.append(URLHelper.getContextURLString()).append("/").append(RWT.getResourceManager().getLocation(outputFile.getName()));
                url = new URL(location.toString());
            } catch (IOException ioe) {
                msg = String.format(msg, "Unable to register", outputFile.getAbsolutePath());
                logger.log(Level.SEVERE, msg, ioe);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        // Ignore.
                    }
                }
            }
            return url;
        }
    }
}
