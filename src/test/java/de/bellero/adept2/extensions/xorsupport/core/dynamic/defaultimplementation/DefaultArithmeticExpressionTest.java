/*
 * Parses expressions over a variable x set to 3, makes them runnable and compares their values
 * with plain arithmetic.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.model.meta.IntegerDataType;

import org.junit.jupiter.api.Test;

/**
 * The runnable form of an arithmetic expression, with its constants folded, keeps the expression's value.
 */
class DefaultArithmeticExpressionTest
{
	long runnable(String expression)
	{
		DefaultVariableManager vars = new DefaultVariableManager(null);
		vars.addVariable("x", new IntegerDataType(), false).setValue(3L);
		vars.setAtRuntime(true);
		return ((Number) Parser.parse(expression, vars).makeRunnable().getValue()).longValue();
	}

	@Test
	void constantsBehindASubtractedConstantKeepTheirSign()
	{
		// With x = 3, x - 3 - 2 is x - 5 = -2; folding the constants as x - (3 - 2) would give 2,
		// and x - 5 + 2 must become x - 3 = 0, not x - 7.
		assertEquals(-2L, runnable("x - 3 - 2"));
		assertEquals(0L, runnable("x - 5 + 2"));
	}

	@Test
	void constantsAreNotFoldedAcrossADivision()
	{
		// In long arithmetic, 5 / 3 * 2 is 1 * 2 = 2, while joining x * 2 first would give 5 / 6 =
		// 0.
		assertEquals(2L, runnable("5 / x * 2"));
	}
}
