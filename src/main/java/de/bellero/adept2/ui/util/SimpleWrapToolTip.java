/*
 * Shows a fixed text as the tool tip of one control, and supplies the wrapping content area that
 * ColumnViewerWrapToolTip reuses. The text is set once through DefaultToolTip. The
 * shouldCreateToolTip override suppresses empty tips. createWrappingContentArea builds a grid-laid
 * composite whose single label is capped at MAX_WIDTH pixels wide.
 */
package de.bellero.adept2.ui.util;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * A tool tip showing a fixed text which is wrapped at {@link #MAX_WIDTH} pixels.
 */
public class SimpleWrapToolTip extends DefaultToolTip {

	/** Tool tip texts wider than this are wrapped. */
	public static final int MAX_WIDTH = 400;

	public SimpleWrapToolTip(Control control, String text) {
		super(control);
		setText(text);
	}

	/**
	 * Shows the given text as wrapping tool tip of the control.
	 *
	 * @return the tool tip
	 */
	public static SimpleWrapToolTip enableFor(Control control, String text) {
		return new SimpleWrapToolTip(control, text);
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		String text = getText(event);
		// A null or empty text shows no tool tip at all rather than an empty frame; only otherwise
		// is the inherited check consulted.
		return text != null && !text.isEmpty() && super.shouldCreateToolTip(event);
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		return createWrappingContentArea(parent, getText(event), getFont(event), getForegroundColor(event),
				getBackgroundColor(event));
	}

	/**
	 * Creates a tool tip content area with a label that wraps the text at {@link #MAX_WIDTH}.
	 */
	static Composite createWrappingContentArea(Composite parent, String text, Font font, Color foreground,
			Color background) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		area.setLayout(layout);
		area.setBackground(background);

		Label label = new Label(area, SWT.WRAP);
		// A null text gives an empty label, since the SWT Label rejects null text.
		label.setText(text == null ? "" : text);
		label.setFont(font);
		label.setForeground(foreground);
		label.setBackground(background);

		// a width hint makes the label wrap, so the tool tip grows in height instead of width
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The label's natural single-line width is capped here. A 250-pixel text keeps a width
		// hint of 250, while a 900-pixel text gets 400 and wraps onto about three lines.
		data.widthHint = Math.min(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, MAX_WIDTH);
		label.setLayoutData(data);
		return area;
	}
}
