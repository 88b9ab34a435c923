/*
 * Exercises `OutputParameterController` on its own: an anonymous subclass turns the three form
 * callbacks into no-ops, so only the values the controller holds are tested. An optional integer
 * that first receives the invalid text `12a` and is then set to null must read back as null.
 */
package de.bellero.adept2.extensions.testexecutionenvironment;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The output parameters of a generated form as its controller holds them, without the form.
 */
class OutputParameterControllerTest
{
	@Test
	void optionalIntegerSetNullAfterInvalidTextReadsAsNull()
	{
		OutputParameterController controller = new OutputParameterController(null)
		{
			@Override
			protected void setParameterNull(String parameterName, boolean isNull)
			{
			}

			@Override
			protected void setParameterValid(String parameterName, boolean valid)
			{
			}

			@Override
			protected void setParameterConsistent(boolean consistent)
			{
			}
		};
		// `ParameterValue(null, true)` is the starting value. The parameter is then given text
		// that is not an integer and afterwards switched to null. Reading it back must give null,
		// not the earlier text.
		controller.addIntegerParameter("amount", new ParameterValue(null, true), false, false);
		controller.setParameterValue("amount", "12a");
		controller.setNull("amount", true);

		assertNull(controller.getIntegerParameter("amount"));
	}
}
