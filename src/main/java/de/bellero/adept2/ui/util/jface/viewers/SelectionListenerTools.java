/*
 * Turns a lambda into an SWT SelectionListener that reacts only to widgetSelected.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Tools for {@link SelectionListener}s.
 */
public final class SelectionListenerTools
{
	private SelectionListenerTools()
	{
	}

	/**
	 * @return a listener that passes widget selections to the consumer and ignores default
	 *         selections
	 */
	public static SelectionListener widgetSelectedAdapter(final Consumer<SelectionEvent> consumer)
	{
		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Default selections, such as Enter or a double click, go to the adapter's empty
				// method and never reach the consumer.
				consumer.accept(e);
			}
		};
	}
}
