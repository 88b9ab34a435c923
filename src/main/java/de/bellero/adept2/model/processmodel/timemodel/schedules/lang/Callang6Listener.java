package de.bellero.adept2.model.processmodel.timemodel.schedules.lang;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by {@link Callang6Parser}.
 */
public interface Callang6Listener extends ParseTreeListener
{
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#singleSelection}.
	 * @param ctx the parse tree
	 */
	void enterSingleSelection(@NotNull Callang6Parser.SingleSelectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#singleSelection}.
	 * @param ctx the parse tree
	 */
	void exitSingleSelection(@NotNull Callang6Parser.SingleSelectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#setops}.
	 * @param ctx the parse tree
	 */
	void enterSetops(@NotNull Callang6Parser.SetopsContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#setops}.
	 * @param ctx the parse tree
	 */
	void exitSetops(@NotNull Callang6Parser.SetopsContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#calendarExpression}.
	 * @param ctx the parse tree
	 */
	void enterCalendarExpression(@NotNull Callang6Parser.CalendarExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#calendarExpression}.
	 * @param ctx the parse tree
	 */
	void exitCalendarExpression(@NotNull Callang6Parser.CalendarExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#integer}.
	 * @param ctx the parse tree
	 */
	void enterInteger(@NotNull Callang6Parser.IntegerContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#integer}.
	 * @param ctx the parse tree
	 */
	void exitInteger(@NotNull Callang6Parser.IntegerContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#basicCalendar}.
	 * @param ctx the parse tree
	 */
	void enterBasicCalendar(@NotNull Callang6Parser.BasicCalendarContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#basicCalendar}.
	 * @param ctx the parse tree
	 */
	void exitBasicCalendar(@NotNull Callang6Parser.BasicCalendarContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#setSelection}.
	 * @param ctx the parse tree
	 */
	void enterSetSelection(@NotNull Callang6Parser.SetSelectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#setSelection}.
	 * @param ctx the parse tree
	 */
	void exitSetSelection(@NotNull Callang6Parser.SetSelectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#returnStmt}.
	 * @param ctx the parse tree
	 */
	void enterReturnStmt(@NotNull Callang6Parser.ReturnStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#returnStmt}.
	 * @param ctx the parse tree
	 */
	void exitReturnStmt(@NotNull Callang6Parser.ReturnStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#relaxDicing}.
	 * @param ctx the parse tree
	 */
	void enterRelaxDicing(@NotNull Callang6Parser.RelaxDicingContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#relaxDicing}.
	 * @param ctx the parse tree
	 */
	void exitRelaxDicing(@NotNull Callang6Parser.RelaxDicingContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#multiSelection}.
	 * @param ctx the parse tree
	 */
	void enterMultiSelection(@NotNull Callang6Parser.MultiSelectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#multiSelection}.
	 * @param ctx the parse tree
	 */
	void exitMultiSelection(@NotNull Callang6Parser.MultiSelectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#strictDicing}.
	 * @param ctx the parse tree
	 */
	void enterStrictDicing(@NotNull Callang6Parser.StrictDicingContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#strictDicing}.
	 * @param ctx the parse tree
	 */
	void exitStrictDicing(@NotNull Callang6Parser.StrictDicingContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#intervalSelection}.
	 * @param ctx the parse tree
	 */
	void enterIntervalSelection(@NotNull Callang6Parser.IntervalSelectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#intervalSelection}.
	 * @param ctx the parse tree
	 */
	void exitIntervalSelection(@NotNull Callang6Parser.IntervalSelectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#whileStmt}.
	 * @param ctx the parse tree
	 */
	void enterWhileStmt(@NotNull Callang6Parser.WhileStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#whileStmt}.
	 * @param ctx the parse tree
	 */
	void exitWhileStmt(@NotNull Callang6Parser.WhileStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#returnExpression}.
	 * @param ctx the parse tree
	 */
	void enterReturnExpression(@NotNull Callang6Parser.ReturnExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#returnExpression}.
	 * @param ctx the parse tree
	 */
	void exitReturnExpression(@NotNull Callang6Parser.ReturnExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#dicingExpression}.
	 * @param ctx the parse tree
	 */
	void enterDicingExpression(@NotNull Callang6Parser.DicingExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#dicingExpression}.
	 * @param ctx the parse tree
	 */
	void exitDicingExpression(@NotNull Callang6Parser.DicingExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#parseCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void enterParseCalendarExpression(@NotNull Callang6Parser.ParseCalendarExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#parseCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void exitParseCalendarExpression(@NotNull Callang6Parser.ParseCalendarExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#simpleCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void enterSimpleCalendarExpression(@NotNull Callang6Parser.SimpleCalendarExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#simpleCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void exitSimpleCalendarExpression(@NotNull Callang6Parser.SimpleCalendarExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#slicingDicingExpression}.
	 * @param ctx the parse tree
	 */
	void enterSlicingDicingExpression(@NotNull Callang6Parser.SlicingDicingExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#slicingDicingExpression}.
	 * @param ctx the parse tree
	 */
	void exitSlicingDicingExpression(@NotNull Callang6Parser.SlicingDicingExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#basicCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void enterBasicCalendarExpression(@NotNull Callang6Parser.BasicCalendarExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#basicCalendarExpression}.
	 * @param ctx the parse tree
	 */
	void exitBasicCalendarExpression(@NotNull Callang6Parser.BasicCalendarExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#statements}.
	 * @param ctx the parse tree
	 */
	void enterStatements(@NotNull Callang6Parser.StatementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#statements}.
	 * @param ctx the parse tree
	 */
	void exitStatements(@NotNull Callang6Parser.StatementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#assignmentStmt}.
	 * @param ctx the parse tree
	 */
	void enterAssignmentStmt(@NotNull Callang6Parser.AssignmentStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#assignmentStmt}.
	 * @param ctx the parse tree
	 */
	void exitAssignmentStmt(@NotNull Callang6Parser.AssignmentStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#calendarScript}.
	 * @param ctx the parse tree
	 */
	void enterCalendarScript(@NotNull Callang6Parser.CalendarScriptContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#calendarScript}.
	 * @param ctx the parse tree
	 */
	void exitCalendarScript(@NotNull Callang6Parser.CalendarScriptContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#slicing}.
	 * @param ctx the parse tree
	 */
	void enterSlicing(@NotNull Callang6Parser.SlicingContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#slicing}.
	 * @param ctx the parse tree
	 */
	void exitSlicing(@NotNull Callang6Parser.SlicingContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#ifStmt}.
	 * @param ctx the parse tree
	 */
	void enterIfStmt(@NotNull Callang6Parser.IfStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#ifStmt}.
	 * @param ctx the parse tree
	 */
	void exitIfStmt(@NotNull Callang6Parser.IfStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link Callang6Parser#unionExpression}.
	 * @param ctx the parse tree
	 */
	void enterUnionExpression(@NotNull Callang6Parser.UnionExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link Callang6Parser#unionExpression}.
	 * @param ctx the parse tree
	 */
	void exitUnionExpression(@NotNull Callang6Parser.UnionExpressionContext ctx);
}
