/*
 * Reports an activity sent to the wrong runtime manager, keeping the expected manager URIs and the
 * activity reference for the caller to inspect.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an activity is to be executed at a runtime manager other than the one it is assigned to.
 */
public class WrongRuntimeManagerException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The URIs of the runtime manager the activity expects. */
	private final URI[] expectedRuntimeManager;

	/** The activity. */
	private final EBPInstanceReference activity;

	public WrongRuntimeManagerException(URI[] expectedRuntimeManager, EBPInstanceReference activity)
	{
		// Arrays.toString renders the URI list, so two URIs appear as [uriA, uriB], and a null
		// array appears as null.
		super("The activity " + activity + " must be executed at the runtime manager " + Arrays.toString(expectedRuntimeManager) + ".");
		this.expectedRuntimeManager = expectedRuntimeManager;
		this.activity = activity;
	}

	/** @return the URIs of the runtime manager the activity expects */
	public URI[] getExpectedRuntimeManager()
	{
		// Returns the stored array itself, so a change made through one caller is seen by every
		// other holder of this exception.
		return expectedRuntimeManager;
	}

	/** @return the activity */
	public EBPInstanceReference getActivity()
	{
		return activity;
	}

	/** @return the activity */
	public EBPInstanceReference getEBPInstanceReference()
	{
		// Reads the same field as getActivity, under the EBPInstanceReference accessor name.
		return activity;
	}
}
