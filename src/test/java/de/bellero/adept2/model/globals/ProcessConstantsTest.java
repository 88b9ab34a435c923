/*
 * Checks that NodeProperty.valueOf maps the code of every constant back to that very constant.
 */
package de.bellero.adept2.model.globals;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;

import org.junit.jupiter.api.Test;

/**
 * The process constants read back from their codes.
 */
class ProcessConstantsTest
{
	@Test
	void everyNodePropertyIsReadBackFromItsCode()
	{
		// assertSame needs the identical constant, so two properties sharing a code would fail
		// here.
		for (NodeProperty p : NodeProperty.values())
			assertSame(p, NodeProperty.valueOf(p.getCode()));
	}
}
