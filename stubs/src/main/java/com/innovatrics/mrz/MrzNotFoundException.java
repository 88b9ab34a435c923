// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz;

/**
 * No machine readable zone was found in a text.
 */
public class MrzNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MrzNotFoundException(String message)
	{
		super(message);
	}
}
