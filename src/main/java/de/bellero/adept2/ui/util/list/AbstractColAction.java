package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.util.ArgChecks;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

/**
 * An abstract context menu action for list elements.
 * It introduces 'protected' attirbutes containing information about the
 * currently clicked {@link #column}, the {@link #columnKey},
 * the {@link #row} and the {@link #list}. Depending on
 * which item is right-clicked, it may or may not contain information about the 
 * clicked row and the clicked column.
 */
public abstract class AbstractColAction<L extends ListUIComponent>
        extends Action
{
    /** The {@link ListUIComponent} that triggered this Action. */
    protected final L list;

    /** The {@link ColumnContainerAdapter} containing the list. */
    protected final ColumnContainerAdapter cca;

    /**
     * The currently clicked column (might be <code>null</code> if right-clicked
     * somewhere outside of a column).
     */
    protected final Item column;

    /**
     * The {@link ListUIComponent#WIDGETDATA_COLUMNKEY} key of the currently
     * clicked column.
     */
    protected final String columnKey;

    /**
     * The index 'rawly' got from {@link ColumnContainerAdapter#getColumn(int)},
     * i.e., "before" the column order was applied.
     */
    protected final int columnIndex;

    /**
     * The currently clicked row (might be <code>null</code> if right-clicked
     * somewhere outside of a column).
     */
    protected final Item row;

    /**
     * Creates the action.
     * 
     * @param list
     *            the {@link ListUIComponent} that triggered this Action
     * @param text
     *            the action's text
     * @param style
     *            the action's style (see
     *            {@link Action#Action(String, int)})
     */
    protected AbstractColAction(L list, String text, int style)
    {
        super(text, style);

        ArgChecks.notNull(list, "list");

        this.list = list;
        this.cca = this.list.cca;

        // All fields are final and computed here from the cursor, so the action must be created
        // while the cursor is over the list, on the UI thread, since Display.getCurrent() is null
        // elsewhere.
        Point p = this.list.getColumnControl().toControl(Display.getCurrent()
                .getCursorLocation());

        Item tmpColumn = null;
        String tmpColumnKey = null;
        int tmpColumnIndex = -1;

        // Columns are walked in display order; offset is the left edge of the i-th shown column,
        // starting at the client area's x.
        int[] colOrder = cca.getColumnOrder();
        int offset = cca.getControl().getClientArea().x;
        int width;

        for (int i = 0; i < cca.getColumnCount(); i++)
        {
            tmpColumn = cca.getColumn(colOrder[i]);
            width = cca.columnGetWidth(tmpColumn);
            // Adding the scrollbar selection gives unscrolled coordinates. E.g. cursor x 50,
            // scrolled 120, widths 100 and 80 from 0: absX 170 lies in [100, 180), the second
            // shown column.
            int absX = p.x + list.getColumnControl().getHorizontalBar()
                    .getSelection();

            if (absX >= offset && absX < offset + width)
            {
                tmpColumnKey = (String) tmpColumn
                        .getData(ListUIComponent.WIDGETDATA_COLUMNKEY);
                // Stores the creation index taken from the column order, not the visual position.
                tmpColumnIndex = colOrder[i];
                break;
            }
            else
            {
                // Cleared so a cursor right of the last column reports no column.
                tmpColumn = null;
            }
            
            offset += width;
        }

        this.column = tmpColumn;
        this.columnKey = tmpColumnKey;
        this.columnIndex = tmpColumnIndex;
        // Looked up independently of the column hit, so either may be null alone.
        this.row = cca.getItem(p);
    }
}
