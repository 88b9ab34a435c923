/*
 * Adds to the resource descriptor the sizes an icon is available in, each given as a width and
 * height pair ordered by width first.
 */
package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * Describes an icon of the activity repository, which is available in several dimensions.
 */
public interface IconDescriptor extends ResourceDescriptor
{
	/**
	 * The size of an icon in pixels.
	 */
	public static final class Dimension implements Serializable, Comparable<Dimension>
	{
		private static final long serialVersionUID = 1L;

		public final int width;
		public final int height;

		public Dimension(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		@Override
		public int compareTo(Dimension other)
		{
			// Orders by width first and then by height, so 16x32 sorts before 32x16, and 32x16
			// before 32x32.
			int ret = Integer.compare(width, other.width);
			return ret != 0 ? ret : Integer.compare(height, other.height);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Using instanceof is enough here because Dimension is final, so no subclass can break
			// symmetry.
			return obj instanceof Dimension && width == ((Dimension) obj).width && height == ((Dimension) obj).height;
		}

		@Override
		public int hashCode()
		{
			// Equal dimensions always give equal hashes; for example, 16x16 hashes to 31*16+16 =
			// 512.
			return 31 * width + height;
		}

		@Override
		public String toString()
		{
			return width + "x" + height;
		}
	}

	/**
	 * @return the dimensions the icon is available in
	 */
	public Dimension[] getDimensions();
}
