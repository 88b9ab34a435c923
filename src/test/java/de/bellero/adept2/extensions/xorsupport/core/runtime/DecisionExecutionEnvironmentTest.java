/*
 * Builds the XOR decision configuration as stored for the runtime and runs
 * DecisionExecutionEnvironment on it. decisionConfiguration creates a decision activity with
 * decisions 0 (SMALL) and 1 (LARGE) and a branch tree on "amount" with the predicates < 100 and >=
 * 100. It assigns each branch its decision and stores the generated bytecode and the tree's XML in
 * the configuration. decide runs the environment for one amount through
 * GenericExeExecutionEnvironmentTest.run and returns the decision written to the output. The
 * constants are public so other tests can reuse them.
 */
package de.bellero.adept2.extensions.xorsupport.core.runtime;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.extensions.xorsupport.core.codegen.defaultimplementation.DefaultCodeGenerator;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultBranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultExpression;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultPredicate;
import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.IntegerDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.util.ByteArrayEncoder;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultDecisionActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The XOR decision as the wizard stores it and the runtime runs it: the branches "amount < 100" and "amount >= 100"
 * are compiled to decision code, which then selects the decision of the branch the input value falls in; decisions
 * listed to fail end the activity instead.
 */
public class DecisionExecutionEnvironmentTest
{
	/**
	 * The integer input the branch predicates test.
	 */
	static final ProcessModelParameter AMOUNT = param("amount", AdeptDataType.INTEGER, null);

	/**
	 * The integer output that receives the selected decision's number.
	 */
	static final ProcessModelParameter DECISION = param("decision", AdeptDataType.INTEGER, null);

	/**
	 * The third argument is the decision number: 0 here and 1 for LARGE, matching the branches and
	 * the decision activity's mapping.
	 */
	public static final DecisionStatement SMALL = ChangeableTemplateTest.PMF.createDecisionStatement("small", "", 0, Map.of(), Map.of(),
			Map.of());

	public static final DecisionStatement LARGE = ChangeableTemplateTest.PMF.createDecisionStatement("large", "", 1, Map.of(), Map.of(),
			Map.of());

	/** The configuration the XOR wizard writes for the two branches. */
	public static ChangeableActivityConfiguration decisionConfiguration() throws Exception
	{
		Logger logger = Logger.getLogger("xor");
		// The activity writes its decision to DECISION and maps decision values 0 and 1 to SMALL
		// and LARGE; the tree below takes its decision IDs from this activity.
		DecisionActivity decider = ChangeableTemplateTest.PMF.createDecisionActivity(
				activity("de.bellero.rules.XOR", "decide", "NullContext", conf(), params(AMOUNT), params(DECISION)), DECISION,
				Map.of(0L, List.of(SMALL), 1L, List.of(LARGE)));
		DefaultBranchTreeManager tree = new DefaultBranchTreeManager(decider, logger);
		// No variable is added here, unlike a tree built without an activity, so the parse relies
		// on the tree providing "amount" from the decider's input.
		Expression amount = new DefaultExpression(ExpressionType.VAR_COMP_CONST, Parser.parse("amount", tree.getVariables()), tree);
		tree.getExpressionList().add(amount);
		new DefaultPredicate(PredicateType.LESS_THAN, amount, new DefaultConstant(new IntegerDataType(), 100L));
		new DefaultPredicate(PredicateType.GREATER_OR_EQUAL, amount, new DefaultConstant(new IntegerDataType(), 100L));
		// Each predicate created above added one child to the root, so this loop visits exactly
		// the two branches.
		for (BranchTreeNode branch : tree.getBranchTreeRoot().getChildren())
		{
			// The LESS_THAN branch selects 0 (SMALL) and the GREATER_OR_EQUAL branch 1 (LARGE),
			// looked up from the decider's decisions.
			int decision = branch.getPredicate().getType() == PredicateType.LESS_THAN ? 0 : 1;
			branch.setDecisionID(tree.lookupDecisionID(decision), true);
		}
		// Same write order as any decision class: left-hand side, decision method, then
		// finalizeClass.
		CodeGenerator gen = new DefaultCodeGenerator(UUID.randomUUID(), 4, logger);
		gen.writeEvaluateLeftHandSide(tree.getExpressionList());
		gen.writeEvaluateDecisionID(tree);
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		gen.finalizeClass(code);
		StringWriter xml = new StringWriter();
		tree.serializeToXML(xml, false, false);
		// The bytecode is stored encoded as text under DECISION_BYTECODE, next to the tree's XML
		// under DECISION_XML.
		return conf("DECISION_BYTECODE", ByteArrayEncoder.encodeBytes(code.toByteArray()), "DECISION_XML", xml.toString());
	}

	static long decide(ChangeableActivityConfiguration conf, long amount) throws Exception
	{
		Collection<DecisionStatement> decisions = List.of(SMALL, LARGE);
		AtomicBoolean closed = new AtomicBoolean();
		// The activity instance is wrapped in a decision instance knowing the DECISION output and
		// both statements, so the environment can check the selected value against them.
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(
				ai -> new DecisionExecutionEnvironment(new DefaultDecisionActivityInstance(ai, DECISION, decisions)), "de.bellero.rules.XOR",
				"decide", conf, Map.of(AMOUNT, amount), List.of(DECISION), closed, null);
		// The activity must be closed even on the normal path, before the stored decision is read.
		assertTrue(closed.get());
		return dc.storedIntegerParameterValue("decision");
	}

	@Test
	void selectsTheDecisionOfTheBranchTheValueFallsIn() throws Exception
	{
		ChangeableActivityConfiguration conf = decisionConfiguration();
		// 99 < 100 selects 0, while the boundary value 100 and 5000 both satisfy >= 100 and select
		// 1.
		assertEquals(0, decide(conf, 99));
		assertEquals(1, decide(conf, 100));
		assertEquals(1, decide(conf, 5000));
	}

	@Test
	void aDecisionConfiguredToFailFailsTheActivity() throws Exception
	{
		ChangeableActivityConfiguration conf = decisionConfiguration();
		// The list contains 1, the LARGE decision, and 2, which matches no decision; 99 still
		// selects the unlisted 0, while 100 selects 1 and fails.
		conf.setString("FAIL_DECISION_IDS", "2, 1");
		assertEquals(0, decide(conf, 99));
		assertThrows(ApplicationFailedException.class, () -> decide(conf, 100));
	}
}
