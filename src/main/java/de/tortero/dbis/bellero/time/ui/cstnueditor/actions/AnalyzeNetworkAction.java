/*
 * Analyzes the temporal network of a CSTNU template or instance editor and lists values for every
 * ordered pair of its time points. run takes the network from the active editor, clones it and
 * solves the clone in the workbench progress service off the UI thread. Results return to the UI
 * thread through asyncExec and appear in a non-blocking table built by showResults and
 * createColumns. AnalysisResult holds each row and AnalysisLabelProvider turns it into cells. An
 * inconsistent network gives an error dialog instead of the table.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.actions;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STNU;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.EclipseTools;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUEditor;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUInstanceEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.progress.IProgressService;

/**
 * 
 * This action can be used to analyze a TCN
 */
public class AnalyzeNetworkAction implements IEditorActionDelegate {

	/**
	 * Set by the workbench through setActiveEditor; may be null, which run treats like an
	 * unsupported editor.
	 */
	private IEditorPart activeEditor;

	/**
	 * 
	 * Label provider to show analysis results in a table.
	 */
	public class AnalysisLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column indices 0 to 7 must match the order of the header names passed to
			// createColumns in showResults.
			AnalysisResult analysis = (AnalysisResult) element;
			switch (columnIndex) {
			case 0:
				return analysis.tp1.toString();
			case 1:
				return analysis.tp2.toString();
			case 2:
				// Each distance column shows whole seconds from toSeconds, or "-" when the value
				// was not computed, for example when no edge joins the pair.
				return analysis.minDist != null ? Long
						.toString(analysis.minDist.toSeconds()) : "-";
			case 3:
				return analysis.minGuard != null ? Long
						.toString(analysis.minGuard.toSeconds()) : "-";
			case 4:
				return analysis.maxGuard != null ? Long
						.toString(analysis.maxGuard.toSeconds()) : "-";
			case 5:
				return analysis.wait != null ? Long
						.toString(analysis.wait.toSeconds()) : "-";
			case 6:
				return analysis.maxDist != null ? Long
						.toString(analysis.maxDist.toSeconds()) : "-";
			case 7:
				return analysis.contingency != null ? Long
						.toString(analysis.contingency.toSeconds()) : "-";
			}

			// Reached only for a column index outside 0 to 7.
			return null;
		}

		@Override
		public String getText(Object element) {
			// This "From->To" text is what the ViewerComparator set in showResults sorts the rows
			// by.
			AnalysisResult analysis = (AnalysisResult) element;
			return new StringBuilder(analysis.tp1.toString()).append("->")
					.append(analysis.tp2.toString()).toString();
		}
	}

	/**
	 * 
	 * Data structure to hold analysis results.
	 */
	public class AnalysisResult {
		private LabeledTimePoint tp1;
		private LabeledTimePoint tp2;
		public TimeDistance minGuard;
		public TimeDistance maxGuard;
		public TimeDistance contingency;
		public TimeDistance minDist;
		public TimeDistance maxDist;
		public TimeDistance wait;

		/**
		 * Only the two time points are set here; analyze fills the public value fields afterwards,
		 * and any it skips stay null.
		 */
		public AnalysisResult(LabeledTimePoint tp1, LabeledTimePoint tp2) {
			this.tp1 = tp1;
			this.tp2 = tp2;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		TCN<LabeledTimePoint, LabeledEdge> tcn = null;
		// Only the template editor gets the save prompt; an instance editor's network is analyzed
		// as it is.
		if (this.activeEditor instanceof CSTNUEditor) {
			CSTNUEditor editor = (CSTNUEditor) this.activeEditor;

			// If the editor is dirty, prompt the user whether to save before
			// analyzing the time model
			if (editor.isDirty()) {
				String title = "Unsaved Changes";
				String msg = "The time model in the editor contains changes. Do you want to save them before executing the time model?";
				String[] buttonLabels = new String[] { IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };

				MessageDialog dlg = new MessageDialog(
						this.activeEditor.getEditorSite().getShell(), title,
						null, msg, MessageDialog.QUESTION, buttonLabels, 0);
				int returnCode = dlg.open();

				switch (returnCode) {
				case 0: // yes
					this.activeEditor.getSite().getPage().saveEditor(editor, false);
					break;

				case 1: // no
					break;

				default:
					// close or esc is pressed
					return;
				}
			}

			// Taken after the prompt, so when the user chose Yes the network comes from the saved
			// editor.
			tcn = editor.getTCN();
		}
		if (this.activeEditor instanceof CSTNUInstanceEditor) {
			CSTNUInstanceEditor editor = (CSTNUInstanceEditor) this.activeEditor;
			tcn = editor.getTCN();
		}

		// Neither supported editor was active, or it returned no network, so there is nothing to
		// analyze.
		if (tcn == null) {
			return;
		}

		// clone and analyze the network
		@SuppressWarnings("unchecked")
		final ChangeableTCN<LabeledTimePoint, LabeledEdge> network = (ChangeableTCN<LabeledTimePoint, LabeledEdge>) tcn
				.clone();
		// busyCursorWhile runs the runnable in a separate thread, showing a busy cursor and then a
		// progress dialog if the work takes long.
		IProgressService ps = EclipseTools.getWorkbenchWindow().getWorkbench().getProgressService();
		try {
			ps.busyCursorWhile(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						// analyze runs on the clone, not on the editor's own tcn object.
						final List<AnalysisResult> list = analyze(network);
						// The table is built in asyncExec because this code is not on the UI
						// thread and SWT widgets may be created only there.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								showResults(list);
							}
						});
					} catch (final InconsistencyException e) {
						// Inconsistency is handled inside the runnable, so only other failures
						// reach the InvocationTargetException handler below.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openError(Display.getCurrent()
										.getActiveShell(),
										"Network is inconsistent", new StringBuilder(
												"Cannot analyze the network because it is inconsistent:\n")
														.append(e.getMessage())
														.toString());
							}
						});
					}
				}
			});
		} catch (final InvocationTargetException e) {
			// The progress service wraps any other exception from the runnable; the cause is
			// unwrapped so the log and dialog show the real error.
			CSTNUEditorActivator.handleError(Display.getDefault()
					.getActiveShell(), e.getCause());
		} catch (InterruptedException e) {
			// Re-sets the thread's interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * @throws InterruptedException
	 *             when the analysis process is interrupted
	 */
	private List<AnalysisResult> analyze(
			ChangeableTCN<LabeledTimePoint, LabeledEdge> network)
			throws TCNInconsistencyException, InterruptedException {
		TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = TCNAlgorithms
				.getSolver(network);
		// The solver works on the network in place, and the loops below read their edges from that
		// solved network.
		solver.solve(network);

		List<AnalysisResult> results = new ArrayList<>();

		// Every ordered pair is visited once in each direction. For example, 3 time points give 3
		// × 2 = 6 rows.
		for (LabeledTimePoint tp1 : network.getTimePoints()) {
			for (LabeledTimePoint tp2 : network.getTimePoints()) {
				// Identity comparison skips a point paired with itself.
				if (tp1 == tp2) {
					continue;

				}

				AnalysisResult analysis = new AnalysisResult(tp1, tp2);

				// The edge in the reverse direction, from tp2 to tp1, gives the minimum distance;
				// the forward edge gives the maximum.
				LabeledEdge minEdge = network.getEdge(tp2, tp1);
				LabeledEdge maxEdge = network.getEdge(tp1, tp2);

				analysis.minDist = minEdge != null ? TCNAlgorithms
						.getTimeDistance(minEdge, false) : null;
				// The reverse edge's distance is negated. For example, if that distance is -5
				// seconds, minDist becomes 5 seconds.
				analysis.minDist = analysis.minDist != null ? analysis.minDist
						.neg() : null;
				// The guard columns are filled only for an STNU network; for any other network
				// they stay null and show as "-".
				if (network instanceof STNU) {
					analysis.minGuard = TCNAlgorithms.getMinGuardDistance(
							(STNU) network, tp1, tp2);
					analysis.maxGuard = TCNAlgorithms.getMaxGuardDistance(
							network, tp1, tp2);
				}
				// wait is read from the reverse edge and only when that edge is not a contingent
				// duration; otherwise it stays null.
				analysis.wait = minEdge != null
						&& !minEdge.isContingentDuration() ? TCNAlgorithms
						.getContingentMaxValue(minEdge) : null;
				analysis.maxDist = maxEdge != null ? TCNAlgorithms
						.getTimeDistance(maxEdge, false) : null;
				analysis.contingency = TCNAlgorithms.getContingency(network,
						tp1, tp2);

				results.add(analysis);
			}
		}

		return results;
	}

	private void showResults(List<AnalysisResult> list) {
		// Runs on the UI thread through asyncExec, so Display.getCurrent gives the display for the
		// new parent shell.
		Shell shell = new Shell(Display.getCurrent());
		ListDialog dialog = new ListDialog(shell) {
			@Override
			protected int getTableStyle() {
				// Removes single selection and adds multi-row and full-row selection so several
				// result rows can be selected at once.
				return (super.getTableStyle() & (~SWT.SINGLE)) | SWT.FULL_SELECTION
						| SWT.MULTI;
			}

			@Override
			protected int getShellStyle() {
				// Trim and resizing only, with no modal style bit, so the results window does not
				// block the rest of the workbench.
				return SWT.DIALOG_TRIM | SWT.RESIZE;
			}
		};
		dialog.setAddCancelButton(false);
		// open returns at once instead of waiting for the dialog to close.
		dialog.setBlockOnOpen(false);
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setLabelProvider(new AnalysisLabelProvider());
		dialog.setInput(list);
		dialog.setWidthInChars(85);
		dialog.setHeightInChars(30);
		dialog.setTitle("Analysis Results");
		dialog.setMessage("Network analysis results");

		// create builds the dialog's widgets; getTableViewer is called after it so the table
		// exists when headers and columns are added.
		dialog.create();

		TableViewer tableViewer = dialog.getTableViewer();
		tableViewer.getTable().setHeaderVisible(true);

		// Eight names and eight widths, in the same order as the column indices in
		// AnalysisLabelProvider.getColumnText.
		createColumns(
				tableViewer,
				new String[] { "From", "To", "minDist", "minGuard",
						"maxGuard", "wait", "maxDist", "contingency", },
				new int[] { 50, 50, 60, 70, 70, 60, 60, 60, });

		// The provider and input are set again on the viewer after the columns exist, so each row
		// is filled for all eight columns.
		tableViewer.setLabelProvider(new AnalysisLabelProvider());
		// The default comparator sorts rows by the label provider's getText, so rows are ordered
		// by their "From->To" text.
		tableViewer.setComparator(new ViewerComparator());
		tableViewer.setInput(list);

		dialog.open();
	}

	protected void createColumns(TableViewer tableViewer, String[] columnNames,
			int[] columnSizes) {
		// Each name needs a width at the same index; a mismatch throws before any column is
		// created.
		if (columnNames.length != columnSizes.length) {
			throw new IllegalArgumentException(
					"columnNames.length != columnSizes.length");
		}

		for (int i = 0; i < columnNames.length; i++) {
			TableColumn column = new TableColumn(tableViewer.getTable(),
					SWT.NONE);
			column.setText(columnNames[i]);
			// A negative width leaves the column at its default width.
			if (columnSizes[i] >= 0) {
				column.setWidth(columnSizes[i]);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface
	 * .action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Called by the workbench when the active editor changes; the stored value is read only in
		// run.
		this.activeEditor = targetEditor;
	}
}
