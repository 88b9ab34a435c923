package de.bellero.adept2.ui.util.columnlayout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A column the user resized keeps its width in the following layouts. Needs a display (xvfb-run).
 */
class ColumnLayoutTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@Test
	void aColumnResizedByTheUserKeepsItsWidth()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			shell.setSize(500, 300);
			Table table = new Table(shell, SWT.NONE);
			table.setBounds(0, 0, 400, 200);
			TableColumnLayout layout = new TableColumnLayout();
			table.setLayout(layout);
			TableColumn first = new TableColumn(table, SWT.NONE);
			TableColumn second = new TableColumn(table, SWT.NONE);
			layout.setColumnData(first, new ColumnData(100, 1.0f));
			layout.setColumnData(second, new ColumnData(100, 1.0f));
			table.layout();

			// the platform reports the user's drag of the column border as a resize of the column
			first.setWidth(37);
			table.layout();

			assertEquals(37, first.getWidth());
		}
		finally
		{
			shell.dispose();
		}
	}
}
