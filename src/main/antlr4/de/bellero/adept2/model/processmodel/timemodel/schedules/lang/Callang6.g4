/*
 * The schedule language: calendar expressions (ScheduleParser.parse, start rule
 * parseCalendarExpression) and calendar scripts, i.e. custom time functions
 * (ScheduleParser.parseScript, start rule calendarScript). The rules build the classes of
 * schedules.lang.expression and schedules.lang.script; the rules stand in the order of
 * Callang6Listener.
 *
 * Expressions, loosest first:
 *   union           a + b                               (Union, same granule)
 *   slicing         any/E, the/E, 3/E, -1/E, any 2/E,   (SingleSelection, MultiSelection,
 *                   [1, 3]/E, [2-4]/E                    SetSelection, IntervalSelection)
 *   dicing          DAYS:during:WEEKS (strict),         (Dicing, first operand finer)
 *                   DAYS.during.WEEKS (relaxed)
 *   simple          SECONDS ... YEARS, a calendar name, ( E )
 * Scripts: statements "name = E;", "if (E) { ... } else { ... }", "while (E) { ... }",
 * "return E;" or return "text";
 */
grammar Callang6;

@header {
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.*;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.*;
}

singleSelection returns [SingleSelection s]
	@init { $s = new SingleSelection(); }
	: 'any' { $s.setSelectionFunction(SelectionFunctions.any); }
	| 'the' { $s.setSelectionFunction(SelectionFunctions.the); }
	| integer { $s.setSelectionFunction($integer.value); }
	;

setops returns [Setops op]
	: ( 'during' | 'overlaps' | 'contains' | 'meets' | 'moreThan' | 'lessThan' | 'moreThanEqual' | 'lessThanEqual' )
		{ $op = Setops.valueOf($text); }
	;

calendarExpression returns [CalendarExpression expression]
	: unionExpression { $expression = $unionExpression.expression; }
	;

integer returns [int value]
	: '-'? INT { $value = Integer.parseInt($text); }
	;

basicCalendar returns [BasicCalendar value]
	: ( 'SECONDS' | 'MINUTES' | 'HOURS' | 'DAYS' | 'WEEKS' | 'MONTHS' | 'YEARS' )
		{ $value = BasicCalendar.valueOf($text); }
	;

setSelection returns [SetSelection s]
	@init { $s = new SetSelection(); }
	: '[' a=integer { $s.addSelection($a.value); } ( ',' b=integer { $s.addSelection($b.value); } )* ']'
	;

returnStmt returns [ReturnStmt s]
	: 'return' ( returnExpression { $s = $returnExpression.s; }
		| STRING { $s = new ReturnString($STRING.text.substring(1, $STRING.text.length() - 1)); } ) ';'
	;

relaxDicing returns [Setops op]
	: '.' setops '.' { $op = $setops.op; }
	;

multiSelection returns [MultiSelection s]
	@init { $s = new MultiSelection(); }
	: 'any' integer { $s.setAnyIntFunction($integer.value); }
	;

strictDicing returns [Setops op]
	: ':' setops ':' { $op = $setops.op; }
	;

intervalSelection returns [IntervalSelection s]
	: '[' a=integer '-' b=integer ']' { $s = new IntervalSelection($a.value, $b.value); }
	;

whileStmt returns [WhileStmt s]
	@init { $s = new WhileStmt(); }
	: 'while' '(' calendarExpression ')' { $s.setCondition($calendarExpression.expression); }
		'{' statements[$s.getCalendarScript()] '}'
	;

returnExpression returns [ReturnExpression s]
	: calendarExpression { $s = new ReturnExpression($calendarExpression.expression); }
	;

dicingExpression returns [CalendarExpression expression]
	: a=simpleCalendarExpression { $expression = $a.expression; }
		( { Dicing d = new Dicing(); }
			( strictDicing { d.setStrict(true); d.setSetop($strictDicing.op); }
			| relaxDicing { d.setSetop($relaxDicing.op); } )
			b=simpleCalendarExpression { d.setFirstOperand($expression); d.setSecondOperand($b.expression); $expression = d; } )*
	;

parseCalendarExpression returns [CalendarExpression expression]
	: calendarExpression EOF { $expression = $calendarExpression.expression; }
	;

simpleCalendarExpression returns [CalendarExpression expression]
	: basicCalendarExpression { $expression = $basicCalendarExpression.expression; }
	| ID { $expression = new Ident($ID.text); }
	| '(' calendarExpression ')' { $expression = $calendarExpression.expression; }
	;

slicingDicingExpression returns [CalendarExpression expression]
	: slicing '/' e=slicingDicingExpression { $slicing.s.setCalendarExpression($e.expression); $expression = $slicing.s; }
	| dicingExpression { $expression = $dicingExpression.expression; }
	;

basicCalendarExpression returns [CalendarExpression expression]
	: basicCalendar { $expression = new BasicCalendarExpression($basicCalendar.value); }
	;

statements[CalendarScript c]
	: ( assignmentStmt { $c.addStatement($assignmentStmt.s); }
	  | ifStmt { $c.addStatement($ifStmt.s); }
	  | whileStmt { $c.addStatement($whileStmt.s); }
	  | returnStmt { $c.addStatement($returnStmt.s); }
	  )*
	;

assignmentStmt returns [AssignementStmt s]
	@init { $s = new AssignementStmt(); }
	: ID '=' calendarExpression ';' { $s.setIdent(new Ident($ID.text)); $s.setCalendarExpression($calendarExpression.expression); }
	;

calendarScript returns [CalendarScript c]
	@init { $c = new CalendarScript(); }
	: statements[$c] EOF
	;

slicing returns [Slicing s]
	: singleSelection { $s = $singleSelection.s; }
	| multiSelection { $s = $multiSelection.s; }
	| setSelection { $s = $setSelection.s; }
	| intervalSelection { $s = $intervalSelection.s; }
	;

ifStmt returns [IfStmt s]
	@init { $s = new IfStmt(); }
	: 'if' '(' calendarExpression ')' { $s.setCondition($calendarExpression.expression); }
		'{' statements[$s.getTrueScript()] '}' ( 'else' '{' statements[$s.getFalseScript()] '}' )?
	;

unionExpression returns [CalendarExpression expression]
	: a=slicingDicingExpression { $expression = $a.expression; }
		( '+' b=slicingDicingExpression { $expression = new Union($expression, $b.expression); } )*
	;

INT : [0-9]+ ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
STRING : '"' ~["\r\n]* '"' ;
WS : [ \t\r\n]+ -> skip ;
