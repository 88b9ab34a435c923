/*
 * Orders viewer elements by the text they show in the Table's or Tree's current sort column,
 * compared with a locale-sensitive collator. compareAscending fetches each element's label through
 * getLabel, which finds the sort column's index and asks the viewer's table label provider or that
 * column's label provider for the text. When neither provider fits, it reads the text from the
 * viewer's widget item, reached by reflectively calling StructuredViewer's doFindItem. Any
 * exception on that path switches it off for this instance, and null labels then sort after all
 * non-null ones.
 */
package de.bellero.adept2.ui.util.columnsort;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Locale;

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
 * A {@link ColumnComparator} that sorts by the label in a column.
 * 
 */
public final class LabelColumnComparator extends ColumnComparator {

    /**
     * Shared by every comparison; set up once in the constructor.
     */
    private final Collator collator;

    // set to true if use of reflection resulted in an error
    private boolean skipReflection = false;

    /**
     * Looked up on first use and cached for later calls.
     */
    private Method doFindItemMethod;

    /**
     * Constructs a default {@link LabelColumnComparator}.
     */
    public LabelColumnComparator() {
        this.collator = Collator.getInstance();
        // SECONDARY strength counts accent differences but ignores case, so "apple" and "Apple"
        // compare as equal.
        this.collator.setStrength(Collator.SECONDARY);
    }

    /**
     * Constructs a default {@link LabelColumnComparator}.
     * 
     * @param locale the {@link Locale} for the {@link Collator}
     */
    public LabelColumnComparator(Locale locale) {
        this.collator = Collator.getInstance(locale);
        // Same strength as the default constructor, so only the collation rules differ.
        this.collator.setStrength(Collator.SECONDARY);
    }

    @Override
    protected int compareAscending(ColumnViewer tableViewer, Object e1, Object e2) {
        // get labels of compared items
        String e1String = getLabel(tableViewer, e1);
        // A null label sorts after any real label; two nulls are equal. The second label is
        // fetched here only when the first is null.
        if(e1String == null) {
            return getLabel(tableViewer, e2) == null ? 0 : 1;
        }
        String e2String = getLabel(tableViewer, e2);
        if(e2String == null) {
            return -1;
        }

        return this.collator.compare(e1String, e2String);
    }

    private String getLabel(ColumnViewer columnViewer, Object element) {
        int index;

        if(columnViewer.getControl() instanceof Table) {
            Table table = (Table) columnViewer.getControl();
            TableColumn sortColumn = table.getSortColumn();
            // With no sort column set, every label is null, so all elements compare as equal.
            if(sortColumn == null) {
                return null;
            }
            index = table.indexOf(sortColumn);
        }
        else if(columnViewer.getControl() instanceof Tree) {
            Tree tree = (Tree) columnViewer.getControl();
            TreeColumn sortColumn = tree.getSortColumn();
            if(sortColumn == null) {
                return null;
            }
            index = tree.indexOf(sortColumn);
        }
        else {
            String msg = "The %s does not support %s widgets!";
            msg =
                String.format(
                    msg, getClass().getSimpleName(), columnViewer.getControl().getClass().getSimpleName());
            throw new IllegalArgumentException(msg);
        }

        ITableLabelProvider tableLabelProvider = null;
        ILabelProvider columnLabelProvider = null;
        int columnIndex = 0;

        // A table label provider is preferred and gets the sort column's index; a per-column label
        // provider gets only the element.
        if(columnViewer.getLabelProvider() instanceof ITableLabelProvider) {
            tableLabelProvider = (ITableLabelProvider) columnViewer.getLabelProvider();
            columnIndex = index;
        }
        else if(columnViewer.getLabelProvider(index) instanceof ILabelProvider) {
            columnLabelProvider = (ILabelProvider) columnViewer.getLabelProvider(index);
        }

        if(tableLabelProvider != null) {
            return tableLabelProvider.getColumnText(element, columnIndex);
        }
        else if(columnLabelProvider != null) {
            return columnLabelProvider.getText(element);
        }

        // no possible means to determine label
        return getLabelByReflection(columnViewer, element);
    }

    /**
     * Gets the text of the widget item showing the element, found via reflection.
     * 
     * @param columnViewer the viewer showing the element
     * @param element the element to get the text for
     * @return the item's text or null if it cannot be determined
     */
    private String getLabelByReflection(ColumnViewer columnViewer, Object element) {

        // Set after the first reflection failure, so later calls return null at once.
        if(this.skipReflection) {
            return null;
        }

        try {

            if(this.doFindItemMethod == null) {
                this.doFindItemMethod = StructuredViewer.class.getDeclaredMethod("doFindItem", Object.class);
            }
            // Made accessible on each call because the finally block revokes it every time.
            this.doFindItemMethod.setAccessible(true);

            Widget item = (Widget) this.doFindItemMethod.invoke(columnViewer, element);

            if(item instanceof TableItem) {
                Table table = ((TableItem) item).getParent();
                // The sort column is read again from the item's own parent control to pick which
                // cell's text to return.
                return ((TableItem) item).getText(table.indexOf(table.getSortColumn()));
            }
            else if(item instanceof TreeItem) {
                Tree tree = ((TreeItem) item).getParent();
                return ((TreeItem) item).getText(tree.indexOf(tree.getSortColumn()));
            }
            else {
                // Any other result, including null when no item shows the element, yields no
                // label.
                return null;
            }

        }
        catch(Exception ex) {
            // Any failure, from the lookup, the invoke or the text read, disables reflection for
            // this comparator from then on.
            this.skipReflection = true;
            return null;
        }
        finally {
            if(this.doFindItemMethod != null) {
                try {
                    // Restores the method's access flag; a SecurityException here is ignored so it
                    // cannot replace the result.
                    this.doFindItemMethod.setAccessible(false);
                }
                catch(SecurityException ex) {
                }
            }
        }

    }
}
