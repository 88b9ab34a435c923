/*
 * An empty implementation of every callback in Callang6Listener and of the four generic
 * ParseTreeListener hooks, so a subclass overrides only the rules it cares about. When ANTLR's
 * ParseTreeWalker drives a listener, it works depth-first through the tree. For each rule node it
 * calls enterEveryRule and then that rule's enter method, visits the children, and then calls the
 * rule's exit method and exitEveryRule. Leaf tokens go to visitTerminal and error-recovery nodes
 * go to visitErrorNode. No state is kept here, so one instance can be reused across walks.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link Callang6Listener}, which can be extended to create a listener which only needs to handle a subset of the available methods.
 */
public class Callang6BaseListener implements Callang6Listener
{
	/**
	 * Each enter/exit pair follows the same pattern. The enter method runs before any child of
	 * that node is visited, and the exit method runs after all children have been visited. A
	 * subclass that builds values bottom-up therefore usually works in the exit method, when the
	 * results for the children already exist.
	 */
	@Override
	public void enterSingleSelection(@NotNull Callang6Parser.SingleSelectionContext ctx)
	{}

	@Override
	public void exitSingleSelection(@NotNull Callang6Parser.SingleSelectionContext ctx)
	{}

	@Override
	public void enterSetops(@NotNull Callang6Parser.SetopsContext ctx)
	{}

	@Override
	public void exitSetops(@NotNull Callang6Parser.SetopsContext ctx)
	{}

	@Override
	public void enterCalendarExpression(@NotNull Callang6Parser.CalendarExpressionContext ctx)
	{}

	@Override
	public void exitCalendarExpression(@NotNull Callang6Parser.CalendarExpressionContext ctx)
	{}

	@Override
	public void enterInteger(@NotNull Callang6Parser.IntegerContext ctx)
	{}

	@Override
	public void exitInteger(@NotNull Callang6Parser.IntegerContext ctx)
	{}

	@Override
	public void enterBasicCalendar(@NotNull Callang6Parser.BasicCalendarContext ctx)
	{}

	@Override
	public void exitBasicCalendar(@NotNull Callang6Parser.BasicCalendarContext ctx)
	{}

	@Override
	public void enterSetSelection(@NotNull Callang6Parser.SetSelectionContext ctx)
	{}

	@Override
	public void exitSetSelection(@NotNull Callang6Parser.SetSelectionContext ctx)
	{}

	@Override
	public void enterReturnStmt(@NotNull Callang6Parser.ReturnStmtContext ctx)
	{}

	@Override
	public void exitReturnStmt(@NotNull Callang6Parser.ReturnStmtContext ctx)
	{}

	@Override
	public void enterRelaxDicing(@NotNull Callang6Parser.RelaxDicingContext ctx)
	{}

	@Override
	public void exitRelaxDicing(@NotNull Callang6Parser.RelaxDicingContext ctx)
	{}

	@Override
	public void enterMultiSelection(@NotNull Callang6Parser.MultiSelectionContext ctx)
	{}

	@Override
	public void exitMultiSelection(@NotNull Callang6Parser.MultiSelectionContext ctx)
	{}

	@Override
	public void enterStrictDicing(@NotNull Callang6Parser.StrictDicingContext ctx)
	{}

	@Override
	public void exitStrictDicing(@NotNull Callang6Parser.StrictDicingContext ctx)
	{}

	@Override
	public void enterIntervalSelection(@NotNull Callang6Parser.IntervalSelectionContext ctx)
	{}

	@Override
	public void exitIntervalSelection(@NotNull Callang6Parser.IntervalSelectionContext ctx)
	{}

	@Override
	public void enterWhileStmt(@NotNull Callang6Parser.WhileStmtContext ctx)
	{}

	@Override
	public void exitWhileStmt(@NotNull Callang6Parser.WhileStmtContext ctx)
	{}

	@Override
	public void enterReturnExpression(@NotNull Callang6Parser.ReturnExpressionContext ctx)
	{}

	@Override
	public void exitReturnExpression(@NotNull Callang6Parser.ReturnExpressionContext ctx)
	{}

	@Override
	public void enterDicingExpression(@NotNull Callang6Parser.DicingExpressionContext ctx)
	{}

	@Override
	public void exitDicingExpression(@NotNull Callang6Parser.DicingExpressionContext ctx)
	{}

	/**
	 * ScheduleParser.parse starts the parser at this rule, so for a walk over a tree from parse,
	 * this is the first rule-specific callback and its exit is the last.
	 */
	@Override
	public void enterParseCalendarExpression(@NotNull Callang6Parser.ParseCalendarExpressionContext ctx)
	{}

	@Override
	public void exitParseCalendarExpression(@NotNull Callang6Parser.ParseCalendarExpressionContext ctx)
	{}

	@Override
	public void enterSimpleCalendarExpression(@NotNull Callang6Parser.SimpleCalendarExpressionContext ctx)
	{}

	@Override
	public void exitSimpleCalendarExpression(@NotNull Callang6Parser.SimpleCalendarExpressionContext ctx)
	{}

	@Override
	public void enterSlicingDicingExpression(@NotNull Callang6Parser.SlicingDicingExpressionContext ctx)
	{}

	@Override
	public void exitSlicingDicingExpression(@NotNull Callang6Parser.SlicingDicingExpressionContext ctx)
	{}

	@Override
	public void enterBasicCalendarExpression(@NotNull Callang6Parser.BasicCalendarExpressionContext ctx)
	{}

	@Override
	public void exitBasicCalendarExpression(@NotNull Callang6Parser.BasicCalendarExpressionContext ctx)
	{}

	@Override
	public void enterStatements(@NotNull Callang6Parser.StatementsContext ctx)
	{}

	@Override
	public void exitStatements(@NotNull Callang6Parser.StatementsContext ctx)
	{}

	@Override
	public void enterAssignmentStmt(@NotNull Callang6Parser.AssignmentStmtContext ctx)
	{}

	@Override
	public void exitAssignmentStmt(@NotNull Callang6Parser.AssignmentStmtContext ctx)
	{}

	/**
	 * ScheduleParser.parseScript starts the parser at this rule, so it is the root of any tree
	 * built that way.
	 */
	@Override
	public void enterCalendarScript(@NotNull Callang6Parser.CalendarScriptContext ctx)
	{}

	@Override
	public void exitCalendarScript(@NotNull Callang6Parser.CalendarScriptContext ctx)
	{}

	@Override
	public void enterSlicing(@NotNull Callang6Parser.SlicingContext ctx)
	{}

	@Override
	public void exitSlicing(@NotNull Callang6Parser.SlicingContext ctx)
	{}

	@Override
	public void enterIfStmt(@NotNull Callang6Parser.IfStmtContext ctx)
	{}

	@Override
	public void exitIfStmt(@NotNull Callang6Parser.IfStmtContext ctx)
	{}

	@Override
	public void enterUnionExpression(@NotNull Callang6Parser.UnionExpressionContext ctx)
	{}

	@Override
	public void exitUnionExpression(@NotNull Callang6Parser.UnionExpressionContext ctx)
	{}

	/**
	 * Fires for every rule node, whatever its type. ParseTreeWalker calls it before the
	 * rule-specific enter method, so setup shared by all rules belongs here.
	 */
	@Override
	public void enterEveryRule(@NotNull ParserRuleContext ctx)
	{}

	/**
	 * The walker calls this after the rule-specific exit method, which mirrors the order of
	 * enterEveryRule.
	 */
	@Override
	public void exitEveryRule(@NotNull ParserRuleContext ctx)
	{}

	/**
	 * Called once per token leaf, with no enter/exit pair because terminals have no children.
	 */
	@Override
	public void visitTerminal(@NotNull TerminalNode node)
	{}

	/**
	 * Receives nodes that the parser inserts during error recovery. ScheduleParser installs
	 * BailErrorStrategy, which aborts with an exception at the first syntax error instead of
	 * recovering and returning a tree.
	 */
	@Override
	public void visitErrorNode(@NotNull ErrorNode node)
	{}
}
