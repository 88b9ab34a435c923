/*
 * Exports worklist items to an .xlsx spreadsheet and offers the file for download in the browser.
 * The action creates a temporary file and schedules an ExcelExportJob in the background. The job
 * first gathers the translation locales used by the items' process templates. It writes one data
 * row per item from row 1 onward, then the header row 0, whose columns must line up cell by cell
 * with the data rows. After writing the file, the job hands it to the UI thread, which registers
 * it as a web resource and opens a browser dialogue on its URL.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.Status;
import de.bellero.adept2.ui.util.URLHelper;
import de.bellero.adept2.ui.worklistview.Activator;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import lombok.SneakyThrows;

import nl.WorklistViewMessagesLoader;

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
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rap.rwt.RWT;

public class ExcelExportAction extends AbstractWorklistTableItemAction {

	/**
	 * Constructor.
	 */
	public ExcelExportAction() {
		super();
		setText(messages.getString("ExportTitle"));
		setToolTipText(messages.getString("ExportTooltip"));
	}

	/**
	 * Exports all items of the current worklist to a temporary Excel file.
	 *
	 * @see AbstractWorklistTableItemAction#performAction(SessionToken, List)
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		File outputFile;
		try {
			// createTempFile always yields a file name that did not exist before, so concurrent
			// exports get distinct names; deployForDownload later uses that name as the resource
			// key.
			outputFile = File.createTempFile("Worklist", ".xlsx");
			logger.finer(String.format("Successfully created the temporary file '%s'.", outputFile.getAbsolutePath()));
			// schedule returns at once and the job builds the workbook on its own thread, so the
			// file is not yet written when this method returns; passing true makes the job open
			// the download dialogue afterwards.
			ExcelExportJob exportJob = new ExcelExportJob(currentWorklist.getWorklistItems(), outputFile, true);
			exportJob.schedule();
		} catch (IOException ioe) {
			String msg = "Error creating temp file for Excel export.";
			// A failed temp file creation is rethrown unchecked, and no job is scheduled.
			throw new RuntimeException(msg, ioe);
		}
	}

	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		// Only items of the ADEPT2 reference type qualify; the LWP type, which the export job also
		// handles for instance IDs and locales, is not included here.
		List<ClientWorklistItem> ret = new ArrayList<>(items.size());
		for (ClientWorklistItem item : items) {
			if ("de.bellero.ADEPT2ActivityReference".equals(item.getActivityReference().getActivityReferenceType())) {
				ret.add(item);
			}
		}
		// An empty result is returned as null rather than as an empty list.
		return ret.size() > 0 ? ret : null;
	}

	@Override
	public void selectionChanged(Worklist<?> worklist, List<ClientWorklistItem> items) {
		// Enabled for any selection, including an empty one, because performAction exports the
		// items of currentWorklist rather than the selected ones.
		setEnabled(true);
	}

	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/export.png");
	}

	/**
	 * Message keys of the 23 fixed columns in export order. getLocalisedHeaders turns each into a
	 * caption and a visibility flag, and run writes the non-localised cells in exactly this order,
	 * so adding or moving a key means changing the row-writing code as well.
	 */
	protected static final String[] DEFAULT_EXPORT_COLUMNS = {
			"EEworklistItemIdHi",
			"EEworklistItemIdLo",
			"EEitemName",
			"WTWPItemName",
			"EEdescription",
			"WTWPProcessTemplateName",
			"EEprocessType",
			"EEprocessVersion",
			"EEinstanceId",
			"WTWPInstanceName",
			"WTWPNameOfTheOrgPos",
			"WTWPActivationDate",
			"WTWPAssignmentDate",
			"WTWPPriority",
			"WTWPDueDate",
			"WTWDelegator",
			"WTWPSubstitutionOriginators",
			"WTWPOriginalPriority",
			"WTWPIndividualPriority",
			"WTWPOriginalDueDate",
			"WTWPIndividualDueDate",
			"WTWDelegatorComment",
			"EEresubmissionDate"
	};

	protected class ExcelExportJob extends Job {

		public ExcelExportJob(List<ClientWorklistItem> items, File outputFile, boolean openAfterExport) {
			super("ExcelExport");
			this.items = items;
			this.outputFile = outputFile;
			this.openAfterExport = openAfterExport;
			// Must come after the items field is assigned, since determineLocales iterates that
			// field and would otherwise meet null.
			this.translationLocales = determineLocales();
			RemoteExecutionClientService service = Activator.getDefault().getRemoteExecutionClientService();
			this.userLocale = service.getActiveAgent().getLocale();
			this.localisationFactory = service.getLocalisationFactory();
			// The sheet name is today's date as year-month-day, followed by the cluster name and
			// the active agent's user name; it is fixed when the job is created, not when it runs.
			this.sheetname = String.format("%1$tY-%1$tm-%1$td %2$s %3$s",
					new Date(),
					service.getClusterName(),
					service.getActiveAgent().getQualifiedAgent().getAgentUserName()
					);
		}

		@Override
		@SneakyThrows
		protected IStatus run(IProgressMonitor monitor) {
			logger.finest("Start the export job.");
			// Stays null unless writing the file fails; a null status at the end becomes the
			// success status.
			IStatus status = null;
			String pluginId = Activator.getDefault().getPluginID();
			// The workbook is closed when this block ends, which is after the download dialogue
			// has only been queued; the dialogue reads the written file, not the workbook.
			try (IoTools.Quiet<Workbook> quiet = IoTools.quiet(logger, new XSSFWorkbook())) {
				Workbook workbook = quiet.getWrapped();
				Sheet sheet = workbook.createSheet(sheetname);
				logger.finer(String.format("Successfully created the sheet '%s'.", sheetname));
				CellStyle headerCellStyle = workbook.createCellStyle();
				headerCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GOLD.getIndex());
				headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				Font font = workbook.createFont();
				font.setFontName("Arial");
				font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
				font.setBold(true);
				headerCellStyle.setFont(font);
				// Data starts at row 1 because row 0 is filled with the headers after the loop.
				int rowCount = 1;
				for (ClientWorklistItem item : items) {
					// Localised titles, descriptions, template names and instance names
					int size = translationLocales.size();
					List<String> localisedTitles = new ArrayList<>(size);
					List<String> localisedDescriptions = new ArrayList<>(size);
					List<String> localisedTemplateNames = new ArrayList<>(size);
					List<String> localisedInstanceNames = new ArrayList<>(size);
					for (Locale locale : translationLocales) {
						ClientWorklistItem localisedItem = localisationFactory.createLocalisedView(ClientWorklistItem.class, item, locale);
						localisedTitles.add(localisedItem.getTitle());
						localisedDescriptions.add(localisedItem.getDescription());
						localisedTemplateNames.add(localisedItem.getProcessTemplateName());
						localisedInstanceNames.add(localisedItem.getProcessInstanceName());
					}
					int cellCount = 0;
					Row row = sheet.createRow(rowCount++);
					// Worklist item ID high and low
					row.createCell(cellCount++).setCellValue(Long.toString(item.getID().getMostSignificantBits()));
					row.createCell(cellCount++).setCellValue(Long.toString(item.getID().getLeastSignificantBits()));
					// Activity item name
					row.createCell(cellCount++).setCellValue(item.getTitle());
					// WTWPItemName
					row.createCell(cellCount++).setCellValue(getText(item, "WTWPItemName"));
					// Localised WTWPItemName (i.e., title) -> rendered in each column
					for (String localisedTitle : localisedTitles) {
						row.createCell(cellCount++).setCellValue(localisedTitle);
					}
					// EEdescription
					row.createCell(cellCount++).setCellValue(getText(item, "EEdescription"));
					// Localised description -> rendered in each column
					for (String localisedDescription : localisedDescriptions) {
						row.createCell(cellCount++).setCellValue(localisedDescription);
					}
					// WTWPProcessTemplateName
					row.createCell(cellCount++).setCellValue(getText(item, "WTWPProcessTemplateName"));
					// Localised template names
					for (String localisedTemplateName : localisedTemplateNames) {
						row.createCell(cellCount++).setCellValue(localisedTemplateName);
					}
					// EEprocessType
					row.createCell(cellCount++).setCellValue(item.getProcessType());
					// EEprocessVersion
					row.createCell(cellCount++).setCellValue(item.getProcessTemplateVersion());
					// EEinstanceId
					ActivityReference actRef = item.getActivityReference();
					if ("de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType())
							|| "de.bellero.LWPActivityReference".equals(actRef.getActivityReferenceType())) {
						EBPInstanceReference activity = (EBPInstanceReference) item.getActivityReference();
						// Other reference types get no cell here, yet cellCount is still advanced
						// on the next line, so every later column stays under its header.
						row.createCell(cellCount).setCellValue(activity.getInstanceLogId().toString());
					}
					cellCount++;
					// WTWPInstanceName
					row.createCell(cellCount++).setCellValue(getText(item, "WTWPInstanceName"));
					// Localised instance names
					for (String localisedInstanceName : localisedInstanceNames) {
						row.createCell(cellCount++).setCellValue(localisedInstanceName);
					}
					// WTWPNameOfTheOrgPos
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWPNameOfTheOrgPos"));
					// WTWPActivationDate, WTWPAssignmentDate
					createDateCell(workbook, row, cellCount++, item.getActivationDate());
					createDateCell(workbook, row, cellCount++, item.getAssignmentDate());
					// WTWPPriority
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWPPriority"));
					// WTWPDueDate (using formula "WTWPIndividualDueDate < WTWPDueDate ? WTWPIndividualDueDate : WTWPDueDate")
					long dueDate = item.getDueDate();
					long individualDueDate = item.getIndividualDueDate();
					// The individual due date wins only when it is set (positive) and earlier: due
					// 1000 with individual 500 gives 500, while individual 0 or 2000 gives 1000.
					createDateCell(workbook, row, cellCount++, (individualDueDate > 0L && individualDueDate < dueDate) ? individualDueDate : dueDate);
					// WTWDelegator
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWDelegator"));
					// WTWPSubstitutionOriginators
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWPSubstitutionOriginators"));
					// WTWPOriginalPriority
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWPOriginalPriority"));
					// WTWPIndividualPriority
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWPIndividualPriority"));
					// WTWPOriginalDueDate, WTWPIndividualDueDate
					createDateCell(workbook, row, cellCount++, item.getDueDate());
					createDateCell(workbook, row, cellCount++, item.getIndividualDueDate());
					// WTWDelegatorComment
					row.createCell(cellCount++).setCellValue(provider.getText(item, "WTWDelegatorComment"));
					// EEresubmissionDate
					createDateCell(workbook, row, cellCount++, item.getResubmissionDate());
				}
				// The header row is written last, so autoSizeColumn already sees the data rows and
				// sizes each column to fit them.
				Row headerRow = sheet.createRow(0);
				int cellCount = 0;
				for (Pair<String, Boolean> header : getLocalisedHeaders()) {
					Cell cell = headerRow.createCell(cellCount);
					cell.setCellValue(header.getFirst());
					cell.setCellStyle(headerCellStyle);
					// Localised columns are always hidden, while base columns follow the
					// provider's visibility.
					sheet.setColumnHidden(cellCount, !header.getSecond());
					sheet.autoSizeColumn(cellCount++);
				}
				// Freezes the header row so it stays in view while scrolling.
				sheet.createFreezePane(0, 1);
				// cellCount - 1 is the last header column; with no translation locales, the filter
				// spans columns 0 to 22.
				sheet.setAutoFilter(new CellRangeAddress(0, rowCount, 0, cellCount - 1));
				// Write the workbook to the output file
				try {
					if (!outputFile.exists()) {
						outputFile.createNewFile();
					}
					try (OutputStream fos = new FileOutputStream(outputFile)) {
						workbook.write(fos);
						fos.flush();
						logger.fine("Writing the output file completed.");
					}
				} catch (IOException ioe) {
					// A write failure is reported through the returned status and logged, but it
					// does not end the job early.
					String title = messages.getString("EEfailTitle");
					String msg = messages.getString("EEfailMsg");
					msg = String.format(msg, outputFile.getAbsolutePath());
					status = new Status(IStatus.ERROR, pluginId, title, msg, ioe);
					logger.log(Level.WARNING, msg, ioe);
				}
				// Show dialogue to the end user
				if (openAfterExport) {
					// The job runs off the UI thread, so the dialogue is created through
					// asyncExec, which runs the Runnable later on the display's UI thread.
					getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							// Deploy the generated Excel file for download
							String url = deployForDownload().toExternalForm();
							SimpleBrowserDialogue browserDialogue = new SimpleBrowserDialogue(getShell(), url);
							browserDialogue.open();
						}
					});
				}
			}
			if (status == null) {
				status = new Status(IStatus.OK, pluginId, messages.getString("EEsuccessTitle"),
						messages.getString("EEsuccessMsg"));
			}
			logger.finest("Export job completed.");
			return status;
		}

		/**
		 * Creates a new cell style on each call, with the date pattern taken from the EEdateFormat
		 * message; a value of zero or less means no date and leaves the cell formatted but empty.
		 */
		protected Cell createDateCell(Workbook workbook, Row row, int column, long value) {
			Cell cell = row.createCell(column);
			CellStyle style = workbook.createCellStyle();
			CreationHelper helper = workbook.getCreationHelper();
			String format = messages.getString("EEdateFormat");
			style.setDataFormat(helper.createDataFormat().getFormat(format));
			cell.setCellStyle(style);
			if (value > 0L) {
				cell.setCellValue(new Date(value));
			}
			return cell;
		}

		/**
		 * Registers the file's content with the RAP resource manager under the temp file name,
		 * then builds an absolute URL from the context URL, a slash and the resource location. On
		 * an IOException the error is logged and null is returned.
		 */
		protected URL deployForDownload() {
			String msg = "%s the output file '%s' for download.";
			InputStream is = null;
			URL url = null;
			try {
				msg = String.format(msg, "Register", outputFile.getAbsolutePath());
				logger.finer(msg);
				is = new FileInputStream(outputFile);
				RWT.getResourceManager().register(outputFile.getName(), is);
				StringBuilder location = new StringBuilder(URLHelper.getContextURLString());
				location.append('/');
				location.append(RWT.getResourceManager().getLocation(outputFile.getName()));
				url = new URL(location.toString());
			} catch (IOException ioe) {
				msg = String.format(msg, "Unable to register", outputFile.getAbsolutePath());
				logger.log(Level.SEVERE, msg, ioe);
			} finally {
				// The stream is closed whether or not registration succeeded; a failure to close
				// it is ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException closeIoe) {
						// Intentionally ignored
					}
				}
			}
			return url;
		}

		/**
		 * Builds the captions in the same column order as the data rows: first the 23 fixed
		 * columns, then one hidden column per translation locale spliced in after each of the four
		 * localisable base columns.
		 */
		protected List<Pair<String, Boolean>> getLocalisedHeaders() {
			List<Pair<String, Boolean>> headers = new ArrayList<>();
			List<String> providerColumnNames = provider.getColumnNames();
			for (String columnName : DEFAULT_EXPORT_COLUMNS) {
				// A base column is hidden unless the provider lists it and reports it as visible.
				boolean visible = providerColumnNames.contains(columnName) ? provider.isColumnVisible(columnName) : false;
				headers.add(new Pair<>(messages.getString(columnName), visible));
			}
			// Each start index is the slot after its base column, counting the inserts already
			// made for the same locale. WTWPItemName is at 3, so the title goes to 4.
			// EEdescription moves from 4 to 5, so 6. The template name moves from 5 to 7, so 8.
			// WTWPInstanceName moves from 9 to 12, so 13.
			int titleIndex = 4, descIndex = 6, templateIndex = 8, instanceIndex = 13;
			for (Locale locale : translationLocales) {
				String localeString = locale.toString();
				// Captions come from the English bundle for every locale; only the locale string
				// in the caption tells the columns apart.
				Messages localeMessages = WorklistViewMessagesLoader.forLocale(Locale.ENGLISH);
				String captionTemplate = "%s (Locale '%s')";
				String title = String.format(captionTemplate, localeMessages.getString("WTWPItemName"), localeString);
				String desc = String.format(captionTemplate, localeMessages.getString("EEdescription"), localeString);
				String template = String.format(captionTemplate, localeMessages.getString("WTWPProcessTemplateName"), localeString);
				String instance = String.format(captionTemplate, localeMessages.getString("WTWPInstanceName"), localeString);
				headers.add(titleIndex, new Pair<>(title, false));
				headers.add(descIndex, new Pair<>(desc, false));
				headers.add(templateIndex, new Pair<>(template, false));
				headers.add(instanceIndex, new Pair<>(instance, false));
				// Each later locale shifts its slots by the number of localised blocks placed
				// before them. With two locales, the final list has titles at 4 and 5,
				// EEdescription at 6 and its two localised columns at 7 and 8.
				titleIndex++;
				descIndex += 2;
				templateIndex += 3;
				instanceIndex += 4;

			}
			return headers;
		}

		/**
		 * Resolves a display value in the agent's locale. For title and description, the order is
		 * the individual text, then the localised text, then the raw item value, each skipped when
		 * null or empty. Template and instance names fall back from localised to raw. Any other
		 * column name yields null.
		 */
		protected String getText(ClientWorklistItem item, String columnName) {
			String ret = null;
			ClientWorklistItem localisedItem = localisationFactory.createLocalisedView(ClientWorklistItem.class, item, userLocale);
			if (columnName.equals("WTWPItemName")) {
				String individualTitle = item.getIndividualTitle(), localisedTitle = localisedItem.getTitle();
				if (individualTitle != null && individualTitle.length() > 0) {
					ret = individualTitle;
				} else if (localisedTitle != null && localisedTitle.length() > 0) {
					ret = localisedTitle;
				} else {
					ret = item.getTitle();
				}
			} else if (columnName.equals("EEdescription")) {
				String individualDescription = item.getIndividualDescription(), localisedDescription = localisedItem.getDescription();
				if (individualDescription != null && individualDescription.length() > 0) {
					ret = individualDescription;
				} else if (localisedDescription != null && localisedDescription.length() > 0) {
					ret = localisedDescription;
				} else {
					ret = item.getDescription();
				}
			} else if (columnName.equals("WTWPProcessTemplateName")) {
				String localisedProcessTemplateName = localisedItem.getProcessTemplateName();
				ret = (localisedProcessTemplateName != null && localisedProcessTemplateName.length() > 0) ? localisedProcessTemplateName : item
						.getProcessTemplateName();
			} else if (columnName.equals("WTWPInstanceName")) {
				String localisedProcessInstanceName = localisedItem.getProcessInstanceName();
				ret = (localisedProcessInstanceName != null && localisedProcessInstanceName.length() > 0) ? localisedProcessInstanceName : item
						.getProcessInstanceName();
			}
			return ret;
		}

		private List<Locale> determineLocales() {
			Set<Locale> locales = new HashSet<>();
			Set<UUID> checkedTempls = new HashSet<>();
			// Items of reference types other than ADEPT2 and LWP add no locales.
			for (ClientWorklistItem item : items) {
				ActivityReference actRef = item.getActivityReference();
				if ("de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType())
						|| "de.bellero.LWPActivityReference".equals(actRef.getActivityReferenceType())) {
					EBPInstanceReference activity = (EBPInstanceReference) item.getActivityReference();
					// Each base template is checked once, so the ProcessLocalisation data of the
					// first item with that template decides its locales; duplicate locales
					// collapse in the set.
					if (checkedTempls.add(activity.getBaseTemplateID())) {
						PluginData pluginData = item.getPluginData("ProcessLocalisation");
						if (pluginData != null) {
							TranslationDataAdapter tda = new TranslationDataAdapter(pluginData, ClientWorklistItem.class);
							locales.addAll(tda.getUsedLocales());
						}
					}
				}
			}
			List<Locale> ret = new ArrayList<>(locales);
			// Sorted by the locale's string form, so de_DE comes before en, and the column order
			// stays the same from run to run; the HashSet alone gives no order.
			Collections.sort(ret, new Comparator<Locale>() {

				@Override
				public int compare(Locale first, Locale second) {
					return first.toString().compareTo(second.toString());
				}
			});
			return ret;
		}

		private final List<ClientWorklistItem> items;
		private final File outputFile;
		private final boolean openAfterExport;
		/**
		 * Shared by run and getLocalisedHeaders, which both iterate it in the same order; that
		 * keeps the localised cells under their headers.
		 */
		private final List<Locale> translationLocales;
		/**
		 * The active agent's locale, used by getText for the visible column values.
		 */
		private final Locale userLocale;
		private final LocalisationFactory localisationFactory;
		private final String sheetname;

	}

}
