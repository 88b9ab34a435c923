/*
 * Checks the decision class generated by DefaultCodeGenerator by loading its bytecode and calling
 * it. A test first builds expressions and predicates in a shared DefaultBranchTreeManager. compile
 * then writes the left-hand side method, then the decision method, finalizes the class into a byte
 * stream and instantiates it with a variable map. evaluateLeftHandSide computes the expression
 * values from that map. evaluateDecisionID maps an array of such values to the decision of the
 * matching branch.
 */
package de.bellero.adept2.extensions.xorsupport.core.codegen.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluator;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultBranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultDecisionID;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultExpression;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultPredicate;
import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.model.meta.StringDataType;
import de.bellero.adept2.extensions.xorsupport.util.InputStreamClassLoader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Decision code generated for a string input "name": the left-hand side values and the decision the generated class
 * selects for them.
 */
class DefaultCodeGeneratorTest
{
	static final Logger LOGGER = Logger.getLogger("xor");

	/**
	 * Built with no decision activity, so variables and decision IDs are added by the tests
	 * themselves.
	 */
	DefaultBranchTreeManager tree = new DefaultBranchTreeManager(null, LOGGER);

	/**
	 * Registers "name" as a string variable, parses lhs against the tree's variables and appends
	 * the expression to the expression list. Its place in that list is its index in the left-hand
	 * side array. Each test calls this only once, so the variable is added once per tree.
	 */
	Expression expression(String lhs)
	{
		tree.getVariables().addVariable("name", new StringDataType(), true);
		Expression e = new DefaultExpression(ExpressionType.VAR_COMP_CONST, Parser.parse(lhs, tree.getVariables()), tree);
		tree.getExpressionList().add(e);
		return e;
	}

	PredicateEvaluator compile(String name) throws Exception
	{
		// Write order follows the compile sequence: left-hand side method, decision method, then
		// finalizeClass emits the whole class.
		DefaultCodeGenerator gen = new DefaultCodeGenerator(UUID.randomUUID(), 1, LOGGER);
		gen.writeEvaluateLeftHandSide(tree.getExpressionList());
		gen.writeEvaluateDecisionID(tree);
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		gen.finalizeClass(code);
		// The generated constructor receives variable values keyed by variable name; only
		// evaluateLeftHandSide reads them here.
		Map<String, Object> vars = new HashMap<>();
		vars.put("name", name);
		return (PredicateEvaluator) new InputStreamClassLoader().loadClassFromByteArray(code.toByteArray())
				.getConstructor(Map.class).newInstance(vars);
	}

	@Test
	void anIntMethodResultBecomesTheIntegerValueAndANullOwnerGivesNull() throws Exception
	{
		expression("name.length()");
		// "abc".length() is the int 3, returned widened to the Long 3L. With a null "name" the
		// result is null instead of a thrown exception.
		assertArrayEquals(new Object[] { 3L }, compile("abc").evaluateLeftHandSide());
		assertArrayEquals(new Object[] { null }, compile(null).evaluateLeftHandSide());
	}

	@Test
	void theEmptyStringIsNotOutsideAnIntervalStartingAtTheMinimum() throws Exception
	{
		Expression name = expression("name");
		StringDataType type = new StringDataType();
		// Creating a predicate on the expression adds a branch under the tree root; the loop below
		// walks exactly these two branches.
		new DefaultPredicate(PredicateType.NOTIN_INTERVAL, name, new DefaultConstant(type, ""), new DefaultConstant(type, "m"), true,
				true);
		new DefaultPredicate(PredicateType.LESS_OR_EQUAL, name, new DefaultConstant(type, "m"));
		for (BranchTreeNode branch : tree.getBranchTreeRoot().getChildren())
		{
			// Branch index 0 for the NOTIN_INTERVAL branch and 1 for LESS_OR_EQUAL; the same
			// number serves as decision ID value and name suffix.
			int index = branch.getPredicate().getType() == PredicateType.NOTIN_INTERVAL ? 0 : 1;
			DecisionID id = new DefaultDecisionID(tree, index, "d" + index);
			tree.getAvailableDecisionIDs().add(id);
			branch.setDecisionID(id, true);
		}
		// The map value is irrelevant here because evaluateDecisionID takes the left-hand side
		// values directly.
		PredicateEvaluator e = compile("");
		// "" lies at the interval's lower end, so it is not outside and falls to "" <= "m",
		// decision 1. "x" sorts above "m", so it is outside and gives 0. "a" is inside and below
		// "m", so it gives 1.
		assertEquals(1, e.evaluateDecisionID(new Object[] { "" }));
		assertEquals(0, e.evaluateDecisionID(new Object[] { "x" }));
		assertEquals(1, e.evaluateDecisionID(new Object[] { "a" }));
	}
}
