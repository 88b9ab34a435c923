/*
 * Holds an immutable pixel rectangle, either absolute, a relative size or a point, depending on
 * the constructor used.
 */
package de.bellero.adept2.model.graphical;

import java.io.Serializable;

/**
 * A rectangle of a process image in pixels. A relative rectangle has a size only (its position is
 * -1), a point has a position only (its size is 0).
 */
public class Rectangle implements Serializable
{
	private static final long	serialVersionUID	= 5571201046263815392L;

	private final int			x;
	private final int			y;
	private final int			width;
	private final int			height;
	private final boolean		relative;

	/**
	 * Always builds an absolute rectangle; relative stays false.
	 */
	public Rectangle(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.relative = false;
	}

	/**
	 * @param relative
	 *            if <code>true</code>, the two values are the width and height of a relative
	 *            rectangle, otherwise the position of a point
	 */
	public Rectangle(int first, int second, boolean relative)
	{
		this.relative = relative;
		// For example (800, 600, true) gives x = y = -1 and a size of 800 by 600, while (10, 20,
		// false) gives a point at (10, 20) with width and height 0.
		if (relative)
		{
			this.x = -1;
			this.y = -1;
			this.width = first;
			this.height = second;
		}
		else
		{
			this.x = first;
			this.y = second;
			this.width = 0;
			this.height = 0;
		}
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean isRelative()
	{
		return relative;
	}
}
