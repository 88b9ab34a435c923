// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz;

/**
 * A machine readable zone does not have the form of one of the ICAO 9303 formats.
 */
public class MrzParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MrzParseException(String message)
	{
		super(message);
	}
}
