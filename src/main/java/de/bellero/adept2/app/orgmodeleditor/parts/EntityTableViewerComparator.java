/*
 * Orders table rows of entities by the value of whichever column is the table's current sort
 * column, extending the shared ColumnComparator with an ascending comparison. The column's
 * property key is looked up from the viewer and used to read each entity. Empty values sort first.
 * Values of the same data type are compared natively; all other pairs are compared as text using a
 * locale collator.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

public class EntityTableViewerComparator extends ColumnComparator
{
    /**
     * Locale-aware string comparison, used for STRING values and as the text fallback for
     * mismatched or other types.
     */
    protected final Collator collator;

    public EntityTableViewerComparator(Locale locale)
    {
        collator = Collator.getInstance(locale);
    }

    /*
     * TableViewer-Variante
     */
    @Override
    public int compareAscending(ColumnViewer viewer, Object element1, Object element2)
    {
        int result;
        Entity e1 = (Entity) element1;
        Entity e2 = (Entity) element2;

        TableViewer tableViewer = (TableViewer) viewer;
        Table table = tableViewer.getTable();

        // The sort column's position picks the matching column property, which is the key passed
        // to Entity.get; column properties must therefore be set in the same order as the table's
        // columns.
        int indexOfSortColumn = table.indexOf(table.getSortColumn());
        String property = (String) tableViewer.getColumnProperties()[indexOfSortColumn];

        Object v1 = e1.get(property);
        Object v2 = e2.get(property);

        DataType d1 = DataType.getDataTypeForObject(v1);
        DataType d2 = DataType.getDataTypeForObject(v2);

        // Empty values sort before any value, so comparing null with "abc" gives -1.
        if (d1 == DataType.NULL && d2 == DataType.NULL)
            result = 0;
        else if (d1 == DataType.NULL)
            result = -1;
        else if (d2 == DataType.NULL)
            result = 1;
        else if (d1 != d2)
            result = collator.compare(v1.toString(), v2.toString());
        else
            switch (d1)
            {
            case INTEGER:
                // These casts hold only while getDataTypeForObject reports INTEGER, FLOAT and
                // TIMESTAMP for Long, Double and Date values respectively.
                result = ((Long) v1).compareTo((Long) v2);
                break;

            case FLOAT:
                result = ((Double) v1).compareTo((Double) v2);
                break;

            case STRING:
                result = collator.compare(v1, v2);
                break;

            case TIMESTAMP:
                result = ((Date) v1).compareTo((Date) v2);
                break;

            default:
                result = collator.compare(v1.toString(), v2.toString());
                break;
            }

        return result;
    }
}
