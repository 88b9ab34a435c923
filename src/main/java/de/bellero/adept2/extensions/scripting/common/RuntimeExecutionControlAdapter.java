/*
 * Runtime implementation of the execution control that reads the state stored under the
 * application-state key SUSPENDED from the runtime environment and deserialises it.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class RuntimeExecutionControlAdapter extends ExecutionControlAdapter {

    private final RuntimeEnvironment runtimeEnvironment;

    public RuntimeExecutionControlAdapter( final RuntimeEnvironment runtimeEnvironment, final boolean resumed ) {
        super(resumed);
        this.runtimeEnvironment = runtimeEnvironment;
    }

    @Override
    public Serializable getState() throws ClassNotFoundException, IOException {
        Serializable state = null;

        byte[] stateBytes = runtimeEnvironment.getApplicationState( "SUSPENDED" );

        // Both a missing and an empty byte array give null, so getState(defaultState) returns its
        // default.
        if ( stateBytes != null && stateBytes.length > 0 ) {
            // try-with-resources closes the stream; a class that cannot be resolved surfaces as
            // ClassNotFoundException, and a non-Serializable object as ClassCastException.
            try ( ComponentObjectInputStream ois = new ComponentObjectInputStream( new ByteArrayInputStream( stateBytes ) ) ) {
                state = (Serializable) ois.readObject();
            }
        }

        return state;
    }

}
