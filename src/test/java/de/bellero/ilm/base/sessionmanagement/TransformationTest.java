/*
 * Checks that Transformation.fromIlm throws ParameterTypeException for a session token whose
 * gzipped bytes hold a serialized Date.
 */
package de.bellero.ilm.base.sessionmanagement;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.util.ParameterTypeException;

import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Sessions arriving from ILM clients.
 */
class TransformationTest
{
	@Test
	void aTokenHoldingAnotherClassIsRejectedAsWrongParameterType() throws Exception
	{
		SessionToken session = new SessionToken();
		session.callerUris = new ArrayList<>();
		// The token is a gzipped, serialized Date, which is a class other than the one fromIlm
		// reads from a token.
		session.token = StreamTools.toGZippedByteArray(new Date());

		assertThrows(ParameterTypeException.class, () -> Transformation.fromIlm((SessionFactory) null, session));
	}
}
