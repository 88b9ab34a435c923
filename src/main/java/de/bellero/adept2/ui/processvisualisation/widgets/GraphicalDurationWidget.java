package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.common.timedata.TimePoint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Widget to visualize input data from a duration TimePoint.
 */
public class GraphicalDurationWidget extends Composite {

	/**
	 * Width of a box line.
	 */
	private static final int BOX_LINE_WIDTH = 2;
	/**
	 * Height of the columns that block the given time span.
	 */
	private static final int BAR_HEIGHT = 14;
	/**
	 * Minimum height of the canvas.
	 */
	private static final int MIN_HEIGHT = BAR_HEIGHT + 30 + 40;
	/**
	 * Maximal height of the canvas.
	 */
	private static final int MAX_HEIGHT = BAR_HEIGHT + 30 + 70;
	/**
	 * Text for infinity.
	 */
	private static final String S_INFINITY = "oo";
	/**
	 * Our inner margin. Used to keep a distance between the given time spans
	 * and the widget-borders.
	 */
	static final int MARGIN = 10;
	/**
	 * X-offset.
	 */
	static final int ORIGINX = MARGIN;
	/**
	 * Y-offset.
	 */
	static final int ORIGINY = 30;

	/**
	 * Current "1"-scale.
	 */
	private long scale;
	/**
	 * Whether the diagram is split at zero (negative and positive values).
	 */
	private boolean zeroSplit = false;
	/**
	 * Zero-position.
	 */
	private int zeroPos;
	/**
	 * Factor based on MAX values and width.
	 */
	private double factor;
	/**
	 * Mouse Sensitive areas.
	 */
	private Rectangle[] mouseRegions = new Rectangle[5];

	/**
	 * {@link Color} of the box.
	 */
	private Color boxBackgroundColor;
	/**
	 * The surface to paint on.
	 */
	private Canvas canvas;

	boolean drawWithInfiniteEnd;
	private long guardMin;
	private long flexibleMin;
	private long guardMax;
	private long flexibleMax;
	private long expected;
	protected Cursor scrollCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_SIZEWE);
	private boolean duration;
	private Color baseBackgroundColor;

	/**
	 * Creates a graphical duration widget.
	 * 
	 * @param parent
	 *          The parent composite.
	 * @param style
	 *          The SWT style.
	 * @param duration
	 *          Whether the area from the origin up to the minimum is drawn as
	 *          well.
	 * @param toolkit
	 *          The toolkit of the parent form.
	 */
	public GraphicalDurationWidget(Composite parent, int style, boolean duration,
			FormToolkit toolkit) {
		super(parent, style);
		this.duration = duration;
		// Starting at 0 rather than Long.MIN_VALUE means a fresh widget draws a zero-length box
		// with its marks at zero, not the 0-diagram.
		expected = 0;
		flexibleMax = 0;
		guardMax = 0;
		flexibleMin = 0;

		boxBackgroundColor = getDisplay().getSystemColor(SWT.COLOR_GRAY);
		baseBackgroundColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		canvas = new Canvas(this, SWT.NONE);
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.minimumHeight = MIN_HEIGHT;
		grid.minimumWidth = 200;
		canvas.setLayoutData(grid);

		toolkit.adapt(canvas);

		MouseListenerImplementation mouseListener = new MouseListenerImplementation();
		canvas.addMouseMoveListener(mouseListener);
		canvas.addMouseListener(mouseListener);
		canvas.addMouseTrackListener(mouseListener);

		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				if (gc.isDisposed()) {
					return;
				}
				Rectangle clientArea = getClientArea();
				// This is the composite's client area, which the canvas fills because the layout
				// has no margins. A further 2 * MARGIN is taken off inside.
				reDrawDiagramm(gc, clientArea.width - MARGIN, clientArea.height);
			}
		});

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				scrollCursor.dispose();
			}
		});
	}

	/**
	 * {@link MouseListener} etc. to show cursor and tooltips for the bars of the
	 * graphical duration widget.
	 */
	private final class MouseListenerImplementation
			implements MouseMoveListener, MouseListener, MouseTrackListener {

		private Cursor oldCursor;

		@Override
		public void mouseMove(MouseEvent e) {
			int i = getMouseRegion(e.x, e.y);
			if (i != -1) {
				// The original cursor is saved only when entering a region, so moving between
				// regions never stores the scroll cursor as the one to restore.
				if (oldCursor == null) {
					oldCursor = canvas.getCursor();
				}
				canvas.setCursor(scrollCursor);
				String toolTip = getToolTip(i);
				if (toolTip != null) {
					canvas.setToolTipText(toolTip);
				} else {
					canvas.setToolTipText(null);
				}
			} else {
				// This restores the saved cursor, or null if none was saved, and resets the saved
				// one for the next entry.
				canvas.setCursor(oldCursor);
				oldCursor = null;
				canvas.setToolTipText(null);
			}
		}

		/**
		 * Gets the correct ToolTip-Text for this mouse-region (if found).
		 * 
		 * @param element
		 *          to get the tooltip for.
		 * @return correct ToolTip or <code>null</code> if not handled.
		 */
		private String getToolTip(int element) {
			switch (element) {
			case 0:
				return "Minimum: " + timeStampToString(flexibleMin);
			case 1:
				// Region 1 is never assigned, so it has no tooltip.
				break;
			case 2:
				return "Guard Maximum: " + timeStampToString(guardMax);
			case 3:
				return "Flexible Maximum: " + timeStampToString(flexibleMax);
			case 4:
				return "Expected: " + timeStampToString(expected);
			}
			return null;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			// Nothing
		}

		@Override
		public void mouseExit(MouseEvent e) {
			canvas.setCursor(oldCursor);
			oldCursor = null;
			canvas.setToolTipText(null);
		}

		@Override
		public void mouseHover(MouseEvent e) {
			// Nothing
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// Nothing
		}

		@Override
		public void mouseDown(MouseEvent e) {
			// Nothing
		}

		@Override
		public void mouseUp(MouseEvent e) {
			// Nothing
		}
	}

	/**
	 * Gets the MouseRegion the given mousePosition points to.
	 * 
	 * @param x
	 *          of the COntrol.
	 * @param y
	 *          of the COntrol.
	 * @return region at mouse-position or <code>-1</code> if no region was found.
	 * 
	 */
	protected int getMouseRegion(int x, int y) {
		// The regions are rebuilt on each paint, so they match the last drawn state. Where regions
		// overlap, the lowest index wins.
		for (int i = 0; i < mouseRegions.length; i++) {
			Rectangle r = mouseRegions[i];
			if (r != null) {
				if (r.contains(x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * (Re)draws the given widget on the GC of {@link #canvas}.
	 * 
	 * @param gc
	 *          The GC to draw on.
	 * @param width
	 *          The available width.
	 * @param height
	 *          The available height (including <code>2 * MARGIN + ORIGIN</code>)
	 */
	private void reDrawDiagramm(GC gc, int width, int height) {
		int internalWidth = width - MARGIN * 2;
		// The height is capped at MAX_HEIGHT (114), so extra space does not stretch the drawing.
		int internalHeight = Math.min(height - MARGIN * 2, MAX_HEIGHT);

		// Init all needed values needed (mainly for the MousePosition-Stuff)
		initDimensions(internalWidth, internalHeight);

		if ((flexibleMin == Long.MIN_VALUE) && (guardMax == Long.MIN_VALUE) && (flexibleMax == Long.MIN_VALUE)) {
			// 0-Diagram
			mouseRegions[0] = null; // Min
			mouseRegions[1] = null;
			mouseRegions[2] = null; // Guard
			mouseRegions[3] = null; // Max
			drawZeroLine(gc, zeroPos);
			if (expected == Long.MIN_VALUE) {
				mouseRegions[4] = null; // Expected
				printScaleText(gc, internalWidth, internalHeight, "xxx");
			} else {
				printScaleText(gc, internalWidth, internalHeight, timeStampToString(scale));
				drawExpectedValue(gc, zeroPos, factor);
				drawScale(gc, internalWidth, internalHeight);
			}

			// Top
			drawArrow(gc, zeroPos, 0, internalWidth, 0, SWT.LINE_DOT);
			drawArrow(gc, zeroPos, 0, 0, 0, SWT.LINE_DOT);
			return;
		}

		drawZeroLine(gc, zeroPos);
		printScaleText(gc, internalWidth, internalHeight, timeStampToString(scale));
		drawScale(gc, internalWidth, internalHeight);

		drawBox(gc, internalWidth);
		if (expected != Long.MIN_VALUE) {
			drawExpectedValue(gc, zeroPos, factor);
		}
	}

	/**
	 * Draw the box.
	 * 
	 * @param gc
	 *          the {@link GC} to draw on.
	 * @param internalWidth
	 *          realy usable width.
	 */
	private void drawBox(GC gc, int internalWidth) {
		// Left
		boolean leftOpen;
		int leftBound = -1;
		if (flexibleMin != Long.MIN_VALUE) {
			// Each value maps to zeroPos + minutes / factor pixels, relative to ORIGINX.
			leftBound = (int) (zeroPos + flexibleMin / factor);
			leftOpen = false;
		} else {
			// An unset minimum lets the box start 5 px left of the origin, labelled "-oo".
			leftBound = -ORIGINX / 2;
			leftOpen = true;
		}

		// Right
		boolean upperRightOpen;
		int upperRightBound = -1;
		if (flexibleMax != Long.MIN_VALUE) {
			upperRightBound = (int) (zeroPos + flexibleMax / factor);
			upperRightOpen = false;
		} else {
			upperRightBound = internalWidth;
			upperRightOpen = true;
		}

		// Get the lower right bound
		boolean rightOpen;
		int rightBound = -1;
		if (guardMax != Long.MIN_VALUE) {
			rightBound = (int) (zeroPos + guardMax / factor);
			rightOpen = false;
		} else {
			// Without guardMax the box runs to flexibleMax, or to the full width if that is unset
			// too. The band between them is then not drawn.
			rightBound = upperRightBound;
			rightOpen = true;
		}

		// Fill the area from the origin up to the minimum (durations only)
		if (duration) {
			// This fill has width leftBound, so it reaches exactly from the origin to the minimum.
			gc.setBackground(baseBackgroundColor);
			gc.fillRectangle(ORIGINX + 1, ORIGINY - BAR_HEIGHT / 2, leftBound,
					BAR_HEIGHT); // fill
			gc.setBackground(getBackground());
			drawLine(gc, 1, -BAR_HEIGHT / 2, leftBound, -BAR_HEIGHT / 2, BOX_LINE_WIDTH);
			drawLine(gc, 1, BAR_HEIGHT / 2, leftBound, BAR_HEIGHT / 2, BOX_LINE_WIDTH);
		}

		// Draw box body
		gc.setBackground(boxBackgroundColor);
		gc.fillRectangle(ORIGINX + leftBound, ORIGINY - BAR_HEIGHT / 2,
				rightBound - leftBound, BAR_HEIGHT);
		gc.setBackground(getBackground());

		// Draw upper and lower line
		drawLine(gc, leftBound, -BAR_HEIGHT / 2, rightBound, -BAR_HEIGHT / 2, BOX_LINE_WIDTH);
		drawLine(gc, leftBound, BAR_HEIGHT / 2, rightBound, BAR_HEIGHT / 2, BOX_LINE_WIDTH);

		// Draw left bound and text
		if (!leftOpen) {
			drawLine(gc, leftBound, BAR_HEIGHT / 2, leftBound, -BAR_HEIGHT / 2, BOX_LINE_WIDTH); // |
			drawText(gc, timeStampToString(flexibleMin), leftBound - BAR_HEIGHT / 2, -25);
		} else {
			drawText(gc, "-" + S_INFINITY, leftBound - BAR_HEIGHT / 2, -25);
		}
		// In canvas coordinates the hover area spans y 18 to 48, around the bar centre at ORIGINY
		// 30.
		mouseRegions[0] = new Rectangle(ORIGINX + leftBound - MARGIN / 2, 18, BAR_HEIGHT / 2, 30);

		// Draw middle bound
		if (!rightOpen) {
			drawLine(gc, rightBound, BAR_HEIGHT / 2, rightBound, -BAR_HEIGHT / 2, BOX_LINE_WIDTH);
			drawText(gc, timeStampToString(guardMax), rightBound - BAR_HEIGHT / 2, -25);
		} else {
			drawText(gc, S_INFINITY, rightBound - BAR_HEIGHT / 2, -25);
		}
		mouseRegions[3] = new Rectangle(ORIGINX + rightBound - MARGIN / 2, 18, BAR_HEIGHT / 2, 30);

		// Draw right bound and text
		if (upperRightBound != rightBound) {
			// The band between guardMax and flexibleMax uses thin lines and a dotted arrow that
			// points back to the guard position.
			drawLine(gc, rightBound, -BAR_HEIGHT / 2, upperRightBound, -BAR_HEIGHT / 2);
			drawLine(gc, rightBound, BAR_HEIGHT / 2, upperRightBound, BAR_HEIGHT / 2);

			if (!upperRightOpen) {
				drawLine(gc, upperRightBound, -BAR_HEIGHT / 2, upperRightBound, BAR_HEIGHT / 2); // |
			}

			drawLine(gc, rightBound, -MARGIN / 2, rightBound, MARGIN / 2);

			drawArrow(gc, upperRightBound, 0, rightBound, 0, SWT.LINE_DOT); // X-Line

			drawText(gc, timeStampToString(flexibleMax), upperRightBound - BAR_HEIGHT / 2, 17);

			mouseRegions[2] = new Rectangle(ORIGINX + rightBound - MARGIN / 2, 18, BAR_HEIGHT / 2, 30);
		} else {
			mouseRegions[2] = null;
		}
	}

	/**
	 * Init all values used to display the duration. Values will be set to the
	 * member-variables and do not have to be retrieved by getter.
	 * 
	 * @param width
	 *          width of the canvas to use.
	 * @param height
	 *          of the canvas to use.
	 */
	private void initDimensions(int width, int height) {

		zeroSplit = false;

		if ((flexibleMin == Long.MIN_VALUE) && (guardMax == Long.MIN_VALUE) && (flexibleMax == Long.MIN_VALUE)) {
			// Only 0
			zeroSplit = true; // Assume the "0-Diagram" is zero-Split.
			// The 0-diagram always puts zero in the middle. If expected is also unset, scale and
			// factor keep their values from the last paint; that branch does not use them.
			zeroPos = width / 2;
			if (expected != Long.MIN_VALUE) {
				scale = getScale(Math.abs(expected));
				// Example: expected 30 gives scale 60 and, at width 390, a factor of 120 / 400 =
				// 0.3, so the mark lands 100 px right of zero.
				factor = ((scale * 2f) / (width + MARGIN));
			}
		} else {
			// There are some values
			int sgn = Integer.MIN_VALUE; // the current sign [-1,1] or unset (= Integer.MIN_VALUE)
			long min = Long.MIN_VALUE;
			long max = Long.MIN_VALUE;

			// The zero split is set only when one value is below zero and another above it. Zero
			// matches either sign, so -30 and 0 do not split but -30 and 90 do.
			if (guardMax != Long.MIN_VALUE) {
				// Update sgn and split
				int s = sgn(guardMax);
				if (s != sgn) {
					if (sgn == Integer.MIN_VALUE) {
						sgn = s;
					} else if (sgn == 0) {
						// update sgn, 0 is special zero
						sgn = s;
					} else if (s != 0) {
						zeroSplit = true;
					}
				}
				// guardMax seeds both min and max. flexibleMin then takes over min and flexibleMax
				// takes over max, while expected can only widen the range.
				max = guardMax;
				if (min == Long.MIN_VALUE) {
					min = guardMax;
				}
			}

			if (flexibleMin != Long.MIN_VALUE) {
				// Update sgn and split
				int s = sgn(flexibleMin);
				if (s != sgn) {
					if (sgn == Integer.MIN_VALUE) {
						sgn = s;
					} else if (sgn == 0) {
						// update sgn, 0 is special zero
						sgn = s;
					} else if (s != 0) {
						zeroSplit = true;
					}
				}
				min = flexibleMin;
				if (max == Long.MIN_VALUE) {
					max = flexibleMin;
				}
			}

			if (flexibleMax != Long.MIN_VALUE) {
				// Update sgn and split
				int x = sgn(flexibleMax);
				if (x != sgn) {
					if (sgn == Integer.MIN_VALUE) {
						sgn = x;
					} else if (sgn == 0) {
						sgn = x;
					} else if (x != 0) {
						zeroSplit = true;
					}
				}
				// flexibleMaximumTS is max for the following !
				max = flexibleMax;
				if (min == Long.MIN_VALUE) {
					min = flexibleMax;
				}
			}

			// Expected check again (as it is not always set)
			if (expected != Long.MIN_VALUE) {
				int x = sgn(expected);
				if (x != sgn) {
					if (sgn == Integer.MIN_VALUE) {
						sgn = x;
					} else if (sgn == 0) {
						sgn = x;
					} else if (x != 0) {
						zeroSplit = true;
					}
				}
				if ((expected > max) || max == Long.MIN_VALUE) {
					max = expected;
				}
				if ((expected < min) || min == Long.MIN_VALUE) {
					min = expected;
				}
			}

			// Scale based on the largest distance from zero
			long maxDist = Math.max(Math.abs(min), Math.abs(max));
			// The scale covers the largest distance from zero, so a split diagram uses the same
			// scale on both sides.
			scale = getScale(maxDist);
			// The factor is minutes per pixel, and the full width spans the scale, or twice the
			// scale when split. Example: scale 120, width 390, no split gives 120 / 400 = 0.3, so
			// 60 minutes lie 200 px from zero. The factor is then floored to seven decimals.
			factor = ((double) scale * (zeroSplit ? 2 : 1)) / (width + MARGIN);

			// Without a split, zero sits at the left edge for non-negative values and at the right
			// edge for negative ones.
			if (zeroSplit) {
				zeroPos = width / 2;
			} else {
				// Use min-max Distance
				if (sgn >= 0) {
					// Set this to lower bound
					zeroPos = 0;
				} else {
					// Set to upper bound
					zeroPos = width;
				}
			}
		}

		// Cut the factor to seven decimal places
		factor = Math.floor(factor * 10000000f) / 10000000f;
	}

	/**
	 * Calculates the sign of a given long.
	 * 
	 * @param i
	 *          to calc the sign of.
	 * @return <code>-1</code> if negative, <code>0</code> when 0 or <code>1</code>
	 *         if positive..
	 */
	private int sgn(long i) {
		if (i < 0) {
			return -1;
		} else if (i > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * {@link GC#drawLine(int, int, int, int)} shifted by the origins.
	 * 
	 * @param gc
	 *          The GC to draw with.
	 * @param x1
	 *          The x1 coordinate.
	 * @param y1
	 *          The y1 coordinate.
	 * @param x2
	 *          The x2 coordinate.
	 * @param y2
	 *          The y2 coordinate.
	 */
	private void drawLine(GC gc, int x1, int y1, int x2, int y2) {
		gc.drawLine(ORIGINX + x1, ORIGINY + y1, ORIGINX + x2, ORIGINY + y2);
	}

	/**
	 * {@link GC#drawLine(int, int, int, int)} shifted by the origins with custom
	 * line-width.
	 * 
	 * @param gc
	 *          The GC to draw with.
	 * @param x1
	 *          The x1 coordinate.
	 * @param y1
	 *          The y1 coordinate.
	 * @param x2
	 *          The x2 coordinate.
	 * @param y2
	 *          The y2 coordinate.
	 * @param lineWidth
	 *          The line width to use.
	 */
	private void drawLine(GC gc, int x1, int y1, int x2, int y2, int lineWidth) {
		// The previous width is restored so later lines drawn with this GC keep it.
		int oldLineWidth = gc.getLineWidth();
		gc.setLineWidth(lineWidth);
		gc.drawLine(ORIGINX + x1, ORIGINY + y1, ORIGINX + x2, ORIGINY + y2);
		gc.setLineWidth(oldLineWidth);
	}

	/**
	 * {@link GC#drawText(String, int, int)} shifted by the origins.
	 * 
	 * @param gc
	 *          The GC to draw with.
	 * @param string
	 *          The text to draw.
	 * @param x
	 *          The x coordinate.
	 * @param y
	 *          The y coordinate.
	 */
	private void drawText(GC gc, String string, int x, int y) {
		gc.drawText(string, ORIGINX + x, ORIGINY + y);
	}

	/**
	 * Draw the line to showcase exp. duration.
	 * 
	 * @param gc
	 *          {@link GC} to draw on.
	 * @param zeroPos
	 *          x-position of 0.
	 * @param factor
	 *          factor as calculated with {@link #initDimensions(int, int)}.
	 */
	private void drawExpectedValue(GC gc, int zeroPos, double factor) {
		int x = (int) (zeroPos + (expected) / factor);
		int oldLineStyle = gc.getLineStyle();
		gc.setLineStyle(SWT.LINE_DOT);
		drawLine(gc, x, -BAR_HEIGHT / 2, x, BAR_HEIGHT / 2);
		drawText(gc, timeStampToString(expected), x - (MARGIN / 2 - 2), 17);
		mouseRegions[4] = new Rectangle(ORIGINX + x - MARGIN / 2, 18, 10, 27);
		gc.setLineStyle(oldLineStyle);
	}

	/**
	 * Draws the scale itself.
	 * 
	 * @param gc
	 * @param width
	 *          the usable width.
	 * @param height
	 */
	private void drawScale(GC gc, int width, int height) {
		int steps = 0;
		// The steps are tick spacing in minutes. Scales above a day leave steps at 0, so no ticks
		// are drawn.
		if (scale <= 60) {
			// use 5m steps as it is the finest we can get
			steps = 5;
		} else if (scale <= (60 * 24)) {
			// Use m/5 steps (scale a n*10)
			long s = scale / 5;
			// Example: scale 120 gives 120 / 5 / 12 * 5 = 10-minute ticks. A split halves the
			// width per side, so the divisor 6 gives 20 minutes instead.
			s = s / (zeroSplit ? 6 : 12);
			steps = (int) (s) * 5;
		}

		// The step size is in pixels. Example: 10 minutes at a factor of 0.3 is about 33 px.
		double stepSize = (steps / (factor));
		if (steps > 0) {
			drawLine(gc, zeroPos, 8, zeroPos, 13);

			// Right steps
			double x = (zeroPos + stepSize);
			// The loop runs half a step past the width, so a tick near the right edge is still
			// drawn.
			for (; x <= (width + stepSize / 2f); x += stepSize) {
				drawLine(gc, (int) x, 9, (int) x, 12); // |
			}

			String text = timeStampToString(scale);
			Point stringExtent = gc.stringExtent(text);
			// When the loop exits, x is one step past the last tick, so the scale label is centred
			// on that last tick.
			drawText(gc, text, (int) (x - stepSize) - stringExtent.x / 2, 17);

			// Left steps
			x = (zeroPos - stepSize);
			// Ticks and the negative label are drawn left of zero only when there is room, as in a
			// split diagram.
			if (x >= 0) {
				for (; x >= 0; x -= stepSize) {
					drawLine(gc, (int) x, 9, (int) x, 12); // |
				}
				text = timeStampToString(-scale);
				stringExtent = gc.stringExtent(text);
				drawText(gc, text, (int) (x + stepSize) - stringExtent.x / 2, 17);
			}

		}
	}

	/**
	 * Draw an arrow.
	 * 
	 * @param gc
	 *          the {@link GC} to draw on.
	 * @param x1
	 *          first x-position
	 * @param y1
	 * @param x2
	 *          last x-position.
	 * @param y2
	 * @param lineStyle
	 *          of the line to be used.
	 */
	private void drawArrow(GC gc, int x1, int y1, int x2, int y2, int lineStyle) {
		int oldLineStyle = gc.getLineStyle();
		gc.setLineStyle(lineStyle);
		drawLine(gc, x1, y1, x2, y2);
		// An arrowhead is drawn only for spans wider than 5 px, and it points toward x2.
		if (Math.abs(x1 - (double) x2) > MARGIN / 2) {
			gc.setLineStyle(SWT.LINE_SOLID);
			if (x1 < x2) {
				drawLine(gc, x2 - MARGIN / 2, y2 - 4, x2, y2);
				drawLine(gc, x2 - MARGIN / 2, y2 + 4, x2, y2);
			} else {
				drawLine(gc, x2 + MARGIN / 2, y2 - 4, x2, y2);
				drawLine(gc, x2 + MARGIN / 2, y2 + 4, x2, y2);
			}
		}
		gc.setLineStyle(oldLineStyle);
	}

	/**
	 * Shows the current scale of the duration-diagram.
	 * 
	 * @param gc
	 *          The {@link GC} to draw with.
	 * @param width
	 *          the width of this scale.
	 * @param height
	 *          of this scale.
	 * @param scale
	 *          The scale.
	 */
	private void printScaleText(GC gc, int width, int height, String scale) {
		String text = "Scale: " + (scale);
		Point extent = gc.stringExtent(text);
		drawText(gc, text, width / 2 - extent.x / 2, 22 + extent.y);
	}

	/**
	 * Draw a line from center of the bar top to center bar bottom.
	 * 
	 * @param gc
	 *          {@link GC} to use.
	 * @param zeroPos
	 *          x - coordinate.
	 */
	private void drawZeroLine(GC gc, int zeroPos) {
		drawLine(gc, zeroPos, -12, zeroPos, 12);
		drawText(gc, "0", zeroPos - MARGIN / 2 + 2, 17);
	}

	/**
	 * Gets the TimeStamp-Scale from a given "0" - scaleBasis. Will be a
	 * multiplicate of the next greater normal scaleBAsis -> e.g scaleBasis 61 ->
	 * 2h (2m would be too few, but we plan for risk)
	 * 
	 * @param scaleBasis
	 *          Basis to get the scale from.
	 * @return the base-scaleBasis to use.
	 */
	private long getScale(long scaleBasis) {
		// Examples: 45 gives 60, 61 gives 120, 1440 gives 1500, and 2000 gives a 31-day scale of
		// 44640. Anything beyond 365 days is used as is.
		if (scaleBasis <= 60) {
			// X minutes -> use 1h
			return 1 * 60;
		} else if (scaleBasis <= 24 * 60) {
			// X h -> use next round h
			long s = 60 * ((scaleBasis / 60) + 1);
			return s;
		} else if (scaleBasis <= 31 * 24 * 60) {
			// Use Month
			return 31 * 24 * 60;
		} else if (scaleBasis <= (365 * 24 * 60)) {
			// Use Year
			return 365 * 24 * 60;
		} else {
			// Use the basis itself
			return scaleBasis;
		}
	}

	/**
	 * Returns a good (and humanly readable) representation in minutes of a given
	 * timestamp val.
	 * 
	 * @param t
	 *          Timestamp to get the String-Representationfrom.
	 * @return String describing the given timestamp t.
	 */
	private String timeStampToString(long t) {
		// Without this check a zero value would produce an empty label.
		if (t == 0) {
			return "0m";
		}

		String s = "";
		if (t < 0) {
			s = "-";
		}

		long temp = Math.abs(t);
		// A year is 365 days and is shown as "J". Example: 1500 gives "1D1H", and 7 gives "7m".
		if (temp >= (365 * 24 * 60)) {
			s += temp / (365 * 24 * 60) + ("J");
			temp = temp % (365 * 24 * 60);
		}
		if (temp >= (24 * 60)) {
			s += temp / (24 * 60) + ("D");
			temp = temp % (24 * 60);
		}
		if (temp >= (60)) {
			s += temp / (60) + ("H");
			temp = temp % (60);
		}
		if (temp > 0) {
			s += temp + "m";
		}

		return s;
	}

	@Override
	public void redraw() {
		if (isDisposed()) {
			return;
		}

		// The canvas may already be disposed while this composite is not, so it is checked
		// separately.
		if (!canvas.isDisposed()) {
			canvas.redraw();
		}
		super.redraw();
	}

	void refresh() {
		redraw();
	}

	public void setExpectedValue(TimePoint duration) {
		expected = toTimeStamp(duration);
		refresh();
	}

	public void setFlexibleMinimumValue(TimePoint duration) {
		flexibleMin = toTimeStamp(duration);
		refresh();
	}

	public void setGuardMinimumValue(TimePoint duration) {
		guardMin = toTimeStamp(duration);
		refresh();
	}

	public void setGuardMaximumValue(TimePoint duration) {
		guardMax = toTimeStamp(duration);
		refresh();
	}

	public void setFlexibleMaximumValue(TimePoint duration) {
		flexibleMax = toTimeStamp(duration);
		refresh();
	}

	/**
	 * Converts a duration to long (in minutes).
	 * 
	 * @param val
	 *          value to convert
	 * @return the value in minutes.
	 */
	private long toTimeStamp(TimePoint val) {
		if (val == null) {
			// Long.MIN_VALUE means "unset" everywhere in this widget, so passing null to a setter
			// clears that value.
			return Long.MIN_VALUE;
		}

		long min = 0;
		long h = 0;
		long d = 0;
		long m = 0;
		boolean set = false;
		// Seconds never add to the result; a TimePoint with only seconds set still counts as set
		// and gives 0.
		if (val.getSeconds() != Long.MIN_VALUE) {
			// seconds are ignored, they only mark the value as set
			set = true;
		}
		if (val.getMinutes() != Long.MIN_VALUE) {
			min = val.getMinutes();
			set = true;
		}
		if (val.getHours() != Long.MIN_VALUE) {
			h = val.getHours();
			set = true;
		}
		if (val.getDays() != Long.MIN_VALUE) {
			d = val.getDays();
			set = true;
		}
		if (val.getMonths() != Long.MIN_VALUE) {
			m = val.getMonths();
			set = true;
		}

		if (set) {
			// A month counts as 30 days. Example: 1 month, 2 days, 3 hours and 4 minutes give 4 +
			// 60 * (3 + 24 * (2 + 30)) = 46264 minutes.
			return (min + 60 * (h + 24 * (d + 30 * m)));
		}
		// A TimePoint with every field unset is treated like null.
		return Long.MIN_VALUE;
	}

}
