// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz.types;

/**
 * The sex field of a machine readable zone.
 */
public enum MrzSex
{
	Male('M'), Female('F'), Unspecified('<');

	private final char mrz;

	MrzSex(char mrz)
	{
		this.mrz = mrz;
	}

	/** @return The character in the MRZ. */
	public char getMrz()
	{
		return mrz;
	}

	/** @return The sex for an MRZ character; anything but M and F is unspecified. */
	public static MrzSex fromMrz(char c)
	{
		return c == 'M' ? Male : c == 'F' ? Female : Unspecified;
	}
}
