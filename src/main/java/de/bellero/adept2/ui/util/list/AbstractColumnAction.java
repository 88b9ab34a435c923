package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.util.ArgChecks;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

/**
 * An abstract context menu action for list elements. It introduces 'protected'
 * attirbutes containing information about the currently clicked
 * {@link #column}, the {@link #columnKey}, the {@link #row} and the
 * {@link #list}. Depending on which item is right-clicked, it may or may not
 * contain information about the clicked row and the clicked column.
 * 
 * @deprecated Use {@link AbstractColAction} instead.
 */
@Deprecated(since = "15.0.0", forRemoval = true)
public abstract class AbstractColumnAction<L extends ListUIComponent>
		extends Action
{
	/**
	 * The {@link ListUIComponent} that triggered this Action.
	 */
	protected final L list;
	
	/**
	 * The {@link ColumnContainerAdapter} containing the list.
	 */
	protected final ColumnContainerAdapter cca;
	
	/**
	 * The currently clicked column (might be <code>null</code> if right-clicked
	 * somewhere outside of a column).
	 */
	protected Item column;
	
	/**
	 * The {@link ListUIComponent#WIDGETDATA_COLUMNKEY} key of the currently
	 * clicked column.
	 */
	protected String columnKey;
	
	/**
	 * The index 'rawly' got from {@link ColumnContainerAdapter#getColumn(int)},
	 * i.e., "before" the column order was applied.
	 */
	protected int columnIndex;
	
	/**
	 * The currently clicked row (might be <code>null</code> if right-clicked
	 * somewhere outside of a column).
	 */
	protected Item row;
	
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
	protected AbstractColumnAction(L list, String text, int style)
	{
		super(text, style);
		
		ArgChecks.notNull(list, "list");
		
		this.list = list;
		this.cca = this.list.cca;
		
		Point p = this.list.getColumnControl().toControl(Display.getCurrent()
				.getCursorLocation());
		// Unlike AbstractColAction the fields are mutable; update can rerun the hit test later
		// with another point in column control coordinates.
		update(p);
	}
	
	/**
	 * Updates the current column and row.
	 * 
	 * @param p the position in coordinates of the column control
	 */
	protected void update(Point p)
	{
		// Reset first so a miss leaves column and key null and the index at -1.
		this.column = null;
		this.columnKey = null;
		this.columnIndex = -1;
		this.row = null;
		
		// Offsets accumulate column widths in display order. E.g. client x 0, widths 60 and 90,
		// absX 100: [60, 150) matches the column at colOrder[1].
		int[] colOrder = cca.getColumnOrder();
		int offset = cca.getControl().getClientArea().x;
		int width;
		
		for (int i = 0; i < cca.getColumnCount(); i++)
		{
			Item it = cca.getColumn(colOrder[i]);
			width = cca.columnGetWidth(it);
			
			// We have to add the horizontal offset separately
			// since getClientArea() does not contain the start offset
			// of the currently visible area.
			int absX = p.x + list.getColumnControl().getHorizontalBar()
					.getSelection();
			
			if (absX >= offset && absX < offset + width)
			{
				this.column = it;
				this.columnKey = (String) it
						.getData(ListUIComponent.WIDGETDATA_COLUMNKEY);
				// Creation index from the column order, not the visual position.
				this.columnIndex = colOrder[i];
				break;
			}
			offset += width;
		}
		
		// Set even when no column was hit, and may be null when one was.
		this.row = cca.getItem(p);
	}
}
