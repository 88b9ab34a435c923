/*
 * Backs execution control with a RuntimeEnvironment. The resumed flag goes to the superclass, and
 * getState turns the bytes stored under the application state key "SUSPENDED" back into an object.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class RuntimeExecutionControlAdapter extends ExecutionControlAdapter
{
	
	private final RuntimeEnvironment runtimeEnvironment;

	
	
	public RuntimeExecutionControlAdapter(RuntimeEnvironment runtimeEnvironment, boolean resumed)
	{
		super(resumed);
		
		this.runtimeEnvironment = runtimeEnvironment;
	}


	
	@Override
	public Serializable getState() throws ClassNotFoundException, IOException
	{
		// to be able to deserialize values of arbitrary adept data types
		// we need to use the adept specific serialization/deserialization logic
		Serializable state = null;

		byte[] stateBytes = runtimeEnvironment.getApplicationState("SUSPENDED");
		// Missing or zero-length bytes mean there is no saved state, so null is returned.
		if(stateBytes != null && stateBytes.length > 0)
		{
			// try-with-resources closes the stream. ClassNotFoundException and IOException from
			// reading propagate to the caller.
			try(ComponentObjectInputStream ois = new ComponentObjectInputStream(new ByteArrayInputStream(stateBytes)))
			{
				state = (Serializable)ois.readObject();
			}
		}

		return state;
	}

}
