package de.bellero.adept2.ui.util.columnsort;

import java.lang.reflect.Method;
import java.text.Collator;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Comparator, that compares the labels of the sort column as specified by a
 * locale. The labels are taken from an {@link ITableLabelProvider}, from the
 * {@link ILabelProvider} of the sort column or, if neither is available, from
 * the items of the {@link ColumnViewer} via reflection.
 *
 */
public final class LabelColumnComparator extends ColumnComparator {

	private Collator collator = Collator.getInstance();

	private boolean skipReflection = false;

	/** Reflection method. */
	private Method doFindItemMethod;

	/**
	 * Creates a new instance of the receiver.
	 */
	public LabelColumnComparator() {
		// SECONDARY strength ignores case differences but keeps accent differences. "abc" equals
		// "ABC", while "abc" and "äbc" differ.
		this.collator.setStrength(Collator.SECONDARY);
	}

	@Override
	protected int compareAscending(final ColumnViewer tableViewer, final Object e1, final Object e2) {
		String e1String = getLabel(tableViewer, e1);
		// Elements without a label sort after labelled ones; two such elements are equal.
		if (e1String == null) {
			return getLabel(tableViewer, e2) == null ? 0 : 1;
		}
		String e2String = getLabel(tableViewer, e2);
		if (e2String == null) {
			return -1;
		}
		return this.collator.compare(e1String, e2String);
	}

	/**
	 * Returns the label-text of the sort column for the given element.
	 */
	private String getLabel(final ColumnViewer columnViewer, final Object element) {
		int index = 0;

		if (columnViewer.getControl() instanceof Table) {
			Table table = (Table) columnViewer.getControl();
			TableColumn sortColumn = table.getSortColumn();
			// Without a sort column there is no label, so every comparison yields 0.
			if (sortColumn == null) {
				return null;
			}
			index = table.indexOf(sortColumn);
		} else if (columnViewer.getControl() instanceof Tree) {
			Tree tree = (Tree) columnViewer.getControl();
			TreeColumn sortColumn = tree.getSortColumn();
			if (sortColumn == null) {
				return null;
			}
			index = tree.indexOf(sortColumn);
		} else { // only tables and trees have sort columns
			String msg = "The %s does not support %s widgets!";
			msg = String.format(msg, getClass().getSimpleName(),
					columnViewer.getControl().getClass().getSimpleName());
			throw new IllegalArgumentException(msg);
		}

		ITableLabelProvider tableLabelProvider = null;
		int columnIndex = 0;
		ILabelProvider columnLabelProvider = null;

		// A table label provider takes precedence over the per-column label provider.
		if (columnViewer.getLabelProvider() instanceof ITableLabelProvider) {
			tableLabelProvider =
					(ITableLabelProvider) columnViewer.getLabelProvider();
			columnIndex = index;
		} else if (columnViewer.getLabelProvider(index) instanceof ILabelProvider) {
			columnLabelProvider =
					(ILabelProvider) columnViewer.getLabelProvider(index);
		}

		if (tableLabelProvider != null) {
			return tableLabelProvider.getColumnText(element, columnIndex);
		} else if (columnLabelProvider != null) {
			return columnLabelProvider.getText(element);
		} else {
			// Other label providers: We use reflection to get the text.
			return getLabelByReflection(columnViewer, element);
		}
	}

	private String getLabelByReflection(final ColumnViewer columnViewer, final Object element) {
		if (!this.skipReflection) {
			try {
				if (this.doFindItemMethod == null) {
					// doFindItem is a non-public StructuredViewer method, so it is looked up once
					// and cached.
					this.doFindItemMethod = StructuredViewer.class.getDeclaredMethod("doFindItem", Object.class);
				}
				this.doFindItemMethod.setAccessible(true);
				Widget item = (Widget) this.doFindItemMethod.invoke(columnViewer, element);
				if (item instanceof TableItem) {
					Table table = ((TableItem) item).getParent();
					return ((TableItem) item).getText(table.indexOf(table.getSortColumn()));
				} else if (item instanceof TreeItem) { // tree
					Tree tree = ((TreeItem) item).getParent();
					return ((TreeItem) item).getText(tree.indexOf(tree.getSortColumn()));
				}
			} catch (Exception ex) {
				// Any failure disables reflection for the lifetime of this comparator, and all
				// later lookups return null.
				this.skipReflection = true;
			} finally {
				// The accessibility flag is reset after every use, whether the call succeeded or
				// not.
				if (this.doFindItemMethod != null) {
					try {
						this.doFindItemMethod.setAccessible(false);
					} catch (SecurityException ex) {
						// ignore
					}
				}
			}
		}
		return null;
	}
}
