package de.bellero.adept2.extensions.xorsupport.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Extends a StyledText widget by adding "squiggly lines" (similar to spellchecking) to 
 * ranges of text.  These wavy lines support hover tooltips.
 *
 */
public class SquigglyStyledText extends StyledText {
	/**
	 * A squiggled span of characters in the widget text. Hovering counts offsets start to start +
	 * length - 1, so the end offset is exclusive.
	 */
	public static class Range {
		public int start;
		public int length;
		public String toolTip;
		
		public Range(int start, int length, String toolTip) {
			this.start = start;
			this.length = length;
			this.toolTip = toolTip;
		}
	}
	
	/**
	 * Listens to SWT events in order to draw the squiggles and to handle tooltip display.
	 */
	protected class CommonEventListener implements Listener {
		/**
		 * The system color belongs to the display, so this listener never disposes it.
		 */
		private final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);

		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.MouseMove:
				case SWT.MouseEnter:
					handleMouseHover(event);
					break;
				case SWT.Paint:
					handlePaint(event);
					break;
			}			
		}
		
		/**
		 * Checks to see if the new mouse cursor position is over a squiggly part of the text
		 * and updates the tooltip accordingly.
		 */
		protected void handleMouseHover(Event event) {
			int offset; 
			try {
				// Points that are not over a character throw here, and the current tooltip is then
				// left as it was.
				offset = getOffsetAtLocation(new Point(event.x, event.y));
			} catch (SWTException e) {
				return;
			} catch (IllegalArgumentException e) {
				return;
			}
			
			String tooltipText = null;
			for (Range r : squiggleList) {
				// When ranges overlap, the first one added wins.
				if (offset >= r.start && offset < r.start + r.length) {
					tooltipText = r.toolTip;
					break;
				}
			}
			String oldText = getToolTipText();
			// The reference test covers the cases where either side is null, and equals covers
			// equal text in different objects; the tooltip is set only when the text really
			// changes.
			if (tooltipText != oldText || ((tooltipText != null) && !tooltipText.equals(oldText)))
				setToolTipText(tooltipText);
		}
		
		public void handlePaint(Event event) {
			int lineHeight = getLineHeight();
			String text = getText();
			event.gc.setForeground(RED);
			for (Range r : squiggleList) {
				// Skip ranges reaching past the end of the text
				if (r.start + r.length <= text.length()) { 
					var squiggleText = text.substring(r.start, Math.min(r.start + r.length + 1, text.length())); // Slightly hacky
					int stringWidth = event.gc.stringExtent(squiggleText).x; // Use trailing character, if any, for width
					Point topLeft = getLocationAtOffset(r.start);
					// The zigzag sits on the bottom squiggleHeight pixels of the line.
					int squigglyPoly[] = makeSquigglyLine(topLeft.x, topLeft.y + lineHeight - 
							squiggleHeight, stringWidth);
					event.gc.drawPolyline(squigglyPoly);
				}
			} // for (Range)
		}
	}
	
	protected List<Range> squiggleList;
	protected int squiggleHeight;
	
	public SquigglyStyledText(Composite parent, int style) {
		super(parent, style);
		squiggleList = new ArrayList<>();
		squiggleHeight = 3;
		
		var commonListener = new CommonEventListener();
		addListener(SWT.Paint, commonListener);
		addListener(SWT.MouseMove, commonListener);
		addListener(SWT.MouseEnter, commonListener);
	}
	
	/** Makes a polygon representing a squiggly line */
	protected int[] makeSquigglyLine(int x, int y, int width) {
		// Each point uses two ints, one point per squiggleHeight pixels. A width of 10 with height
		// 3 gives 8 ints: x values x, x+3, x+6 and x+9. squiggleHeight must be positive, or this
		// divides by zero.
		int res[] = new int[2 * (width / squiggleHeight + 1)];
		int xpos = x;
		for (int i = 0; i < res.length; i += 2) {
			res[i] = xpos;
			// Even points lie on y and odd points on y + squiggleHeight, which makes the zigzag.
			if ((i & 3) == 0) { 
				res[i + 1] = y;
			} else { 
				res[i + 1] = y + squiggleHeight;
			}
			
			xpos += squiggleHeight;
		}
		return res;
	}

	public void addSquiggleRange(int start, int length, String toolTip) {
		squiggleList.add(new Range(start, length, toolTip));
	}
	
	public List<Range> getSquiggleList() {
		return squiggleList;
	}

	public int getSquiggleHeight() {
		return squiggleHeight;
	}

	public void setSquiggleHeight(int squiggleHeight) {
		this.squiggleHeight = squiggleHeight;
	}
	
	/**
	 * Overridden to compute a correct height; we need to leave room for the squiggly lines.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		var res = super.computeSize(wHint, hHint, changed);
		// Adds room below the last line so its squiggles are not clipped.
		res.y += squiggleHeight;
		return res;
	}
}
