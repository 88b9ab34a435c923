/*
 * Exercises Parser.parse against a DefaultVariableManager holding an integer x = 3 and a string s
 * = "abc". It checks arithmetic precedence and brackets, registered functions and methods on
 * string values, and that the runnable form keeps precedence. It also checks the ParserException
 * message and position for each kind of malformed input. eval parses, asserts an integer result
 * type and reads the value as a long.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultVariableManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.meta.IntegerDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.StringDataType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The left-hand side of a XOR decision: parsed from text over the decision's variables and
 * evaluated with the runtime values.
 */
class ParserTest
{
	DefaultVariableManager vars;

	@BeforeEach
	void variables()
	{
		// Values are set and the manager is marked as at runtime before any test parses, so parsed
		// expressions can be evaluated with getValue.
		vars = new DefaultVariableManager(null);
		vars.addVariable("x", new IntegerDataType(), false).setValue(3L);
		vars.addVariable("s", new StringDataType(), false).setValue("abc");
		vars.setAtRuntime(true);
	}

	long eval(String expression)
	{
		SubExpression e = Parser.parse(expression, vars);
		assertTrue(e.getDataType() instanceof IntegerDataType, expression);
		// The value is read through Number so that any integral representation compares as a long.
		return ((Number) e.getValue()).longValue();
	}

	@Test
	void parsesAndEvaluatesArithmeticOverVariables()
	{
		// With x = 3: 3 * 2 + 1 = 7 and (3 + 1) * 2 = 8, showing multiplication binds first unless
		// brackets override it.
		assertEquals(7L, eval("x * 2 + 1"));
		assertEquals(8L, eval("(x + 1) * 2"));
	}

	@Test
	void keepsPrecedenceInsideABracketAfterAMultiplication()
	{
		// The decision code is generated from the runnable form.
		SubExpression e = Parser.parse("2 * (x + x * x)", vars).makeRunnable();
		// 2 * (3 + 3 * 3) = 2 * 12 = 24; a runnable form that grouped the bracket as (x + x) * x
		// would give 2 * 18 = 36.
		assertEquals(24L, ((Number) e.getValue()).longValue());
	}

	@Test
	void callsRegisteredFunctionsAndMethodsOfUserObjects()
	{
		// abs(0 - 3) = 3, and "abc".length() + 1 = 4, so a method result takes part in arithmetic.
		assertEquals(3L, eval("abs(0 - x)"));
		assertEquals(4L, eval("s.length() + 1"));
	}

	@Test
	void rejectsBrokenExpressionsWithPosition()
	{
		ParserException unknown = assertThrows(ParserException.class, () -> Parser.parse("y + 1", vars));
		assertEquals("Unknown identifier \"y\"!", unknown.getMessage());
		// Positions 0 to 1 cover exactly the unknown identifier "y" at the start of the text.
		assertEquals(0, unknown.getStartPosition());
		assertEquals(1, unknown.getEndPosition());

		assertEquals(Parser.ERROR_UNEXPECTED_END_OF_EXPRESSION,
				assertThrows(ParserException.class, () -> Parser.parse("x + ", vars)).getMessage());
		assertEquals(Parser.ERROR_CLOSING_BRACKET_EXPECTED,
				assertThrows(ParserException.class, () -> Parser.parse("(x + 1", vars)).getMessage());
		assertEquals(Parser.ERROR_UNEXPECTED_SYMBOL,
				assertThrows(ParserException.class, () -> Parser.parse("x + 1)", vars)).getMessage());
		assertEquals(Parser.ERROR_INCOMPATIBLE_TYPES,
				assertThrows(ParserException.class, () -> Parser.parse("x + \"a\"", vars)).getMessage());
	}

	@Test
	void rejectsASymbolLeftOverAfterAMethodCall()
	{
		// Both inputs are complete up to the method call; the trailing "+" and the extra ")" must
		// still be rejected after it.
		assertThrows(ParserException.class, () -> Parser.parse("s.length() +", vars));
		assertThrows(ParserException.class, () -> Parser.parse("s.length())", vars));
	}
}
