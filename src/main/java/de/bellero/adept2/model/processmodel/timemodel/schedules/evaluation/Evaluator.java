/*
 * Evaluates parsed calendar scripts and expressions into interval sets over a requested time
 * range. A script is run statement by statement: assignments bind identifiers to unevaluated
 * expressions in a shared table, and the first return statement yields the result. Each expression
 * is looked up or stored in that same table as a CalendarCache and evaluated through it with this
 * evaluator passed in. Basic calendars produce granule-aligned ranges, and slicing, dicing and
 * union then select, filter or combine the nested frames of those sets. Helpers such as flatten
 * and nextInterval work on already evaluated sets or expressions.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendar;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendarExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Dicing;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Ident;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.IntervalSelection;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.MultiSelection;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.SetSelection;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.SingleSelection;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Slicing;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Union;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.AssignementStmt;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.CalendarScript;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.CalendarStatement;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.ReturnExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.ReturnStmt;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.ReturnString;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one table of CalendarCache objects keyed by Ident. It serves both named variables (from
 * the constructor or assignments) and anonymous expressions (keyed by their string form), so state
 * persists across evaluate calls on the same instance.
 */
public class Evaluator {

	public static final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy hh:mm:ss.S");

	/**
	 * Shared lookup table used by evaluateIdent, registerIdent and the expression cache in
	 * evaluate(CalendarExpression,...).
	 */
	private Map<Ident, CalendarCache> variabes;

	/**
	 * Each known calendar name is wrapped in an Ident so scripts can refer to it like an assigned
	 * variable; a null map just starts with an empty table.
	 */
	public Evaluator(Map<String, CalendarExpression> knownCalenders) {
		this.variabes = new HashMap<>();
		if (knownCalenders != null) {
			for (Map.Entry<String, CalendarExpression> cal : knownCalenders.entrySet()) {
				this.registerIdent(new Ident(cal.getKey()), cal.getValue());
			}
		}
	}

	/**
	 * Statements run in list order; assignments only update the variable table, so their order
	 * matters for later references. If no statement returns a set, the result is null.
	 */
	public IntervalSet evaluate(CalendarScript script, Calendar from, Calendar until, boolean inclusive) {
		for (CalendarStatement stmt : script.getStmtList()) {

			if (stmt instanceof ReturnStmt) {
				return this.evaluateReturnStmt((ReturnStmt) stmt, from, until, inclusive);
			}

			// Only return statements produce a non-null set here; assignments yield null and the
			// loop continues.
			IntervalSet result = this.evaluate(stmt, from, until, inclusive);
			if (result != null) {
				return result;
			}

		}
		return null;
	}

	/**
	 * Map.put replaces any cache already stored under an equal key, so a reassignment discards the
	 * earlier cache for that identifier.
	 */
	public void registerIdent(Ident ident, CalendarExpression expression) {
		this.variabes.put(ident, new CalendarCache(expression));
	}

	public void unregisterIdent(Ident ident) {
		this.variabes.remove(ident);
	}

	/**
	 * Dispatches one statement; any statement type other than assignment or return is rejected
	 * with IllegalArgumentException.
	 */
	protected IntervalSet evaluate(CalendarStatement stmt, Calendar from, Calendar until, boolean inclusive) {

		if (stmt instanceof AssignementStmt) {
			this.evaluateAssignment((AssignementStmt) stmt, from, until, inclusive);
			return null;
		} else if (stmt instanceof ReturnStmt) {
			return this.evaluateReturnStmt((ReturnStmt) stmt, from, until, inclusive);
		} else {
			throw new IllegalArgumentException(stmt.getClass().getSimpleName() + " not supported!");
		}

	}

	/**
	 * A ReturnString prints its identifier text and returns a ContinuousIntervalSet built with the
	 * no-argument constructor; a ReturnExpression is evaluated over the caller's range.
	 */
	protected IntervalSet evaluateReturnStmt(ReturnStmt stmt, Calendar from, Calendar until, boolean inclusive) {

		if (stmt instanceof ReturnString) {
			System.out.println(((ReturnString) stmt).getIdentString());
			return new ContinuousIntervalSet();
		} else if (stmt instanceof ReturnExpression) {
			ReturnExpression expression = (ReturnExpression) stmt;
			CalendarExpression exp = expression.getCalendarExpression();
			return this.evaluate(exp, from, until, inclusive);
		} else {
			throw new IllegalArgumentException(stmt.getClass().getSimpleName() + "not supported!");
		}

	}

	/**
	 * The expression is stored unevaluated; it is evaluated only when the identifier is later
	 * used, with whatever range that use asks for.
	 */
	protected void evaluateAssignment(AssignementStmt stmt, Calendar from, Calendar until, boolean inclusive) {
		CalendarExpression expression = stmt.getCalendarExpression();
		Ident ident = stmt.getIdent();
		this.registerIdent(ident, expression);
	}

	/**
	 * Searches forward from from, one evaluated set at a time, for the first frame that satisfies
	 * the inclusive rule; the loop ends only by returning a frame.
	 */
	public TimeFrame nextInterval(CalendarExpression expression, Calendar from, boolean inclusive) {
		Calendar start = from;
		while (true) {
			// Evaluates a single instant (start to start, inclusive); for a basic calendar, DAYS
			// at 10:25 gives that day's 00:00:00.000 to 23:59:59.999.
			IntervalSet intervalSet = this.evaluate(expression, start, start, true);

			for (TimeFrame tf : intervalSet.getTimeFrames()) {

				if (inclusive) {

					// Inclusive mode accepts a frame that is still running at from, even if it
					// began earlier.
					if (tf.getEnd().compareTo(from) >= 0) {
						return tf;
					}

				} else {

					// Non-inclusive mode also requires the frame to begin at or after from, so a
					// frame already in progress is skipped.
					if (tf.getStart().compareTo(from) >= 0 && tf.getEnd().compareTo(from) >= 0) {
						return tf;
					}

				}				

			}
			
			// Moves start one granule unit past the end of the set just checked, so the next pass
			// evaluates the following granule; the clone keeps the set's own end unchanged.
			start = (Calendar) intervalSet.getEnd().clone();
			start.add(intervalSet.getGranule().getCalendarConstant(), 1);
		}

	}

	/**
	 * Anonymous expressions are cached under an Ident made from expression.toString(), so two
	 * expressions with the same string form share one cache entry.
	 */
	public IntervalSet evaluate(CalendarExpression expression, Calendar from, Calendar until, boolean inclusive) {
		
		Ident ident = new Ident(expression.toString());
		CalendarCache cache = this.variabes.get(ident);
		if (cache == null) {
			cache = new CalendarCache(expression);
			this.variabes.put(ident, cache);
		}
		return cache.evaluate(this, from, until, inclusive);
	}

	/**
	 * Simple frames are returned as they are; a ComplexIntervalSet is rebuilt so that runs of
	 * directly adjacent simple frames become one ContinuousIntervalSet, while nested complex sets
	 * are spliced in element by element.
	 */
	public TimeFrame flatten(TimeFrame intervalSet) {
		
		if (intervalSet instanceof Interval){
			return intervalSet;
		} else if (intervalSet instanceof ContinuousIntervalSet){
			return intervalSet;
		} else if (intervalSet instanceof ComplexIntervalSet){
			
			IntervalSet set = (IntervalSet) intervalSet;
			ComplexIntervalSet result = new ComplexIntervalSet(set.getGranule());
			
			TimeFrame last = null;
			for (TimeFrame tf : set.getTimeFrames()){
				TimeFrame flatten = this.flatten(tf);
				if (flatten instanceof ComplexIntervalSet){
					
					// A nested complex set breaks any run being built, so the pending frame is
					// written out first to keep time order.
					if (last != null){
						this.add(result, last);
						last = null;
					}
					this.add(result, flatten);
					
				} else {
					
					if (last == null){
						
						last = flatten;
						
					} else {
						
						// Frames are adjacent when the earlier end plus 1 ms equals the later
						// start: 10:00:00.000–10:59:59.999 and 11:00:00.000–11:59:59.999 merge
						// into 10:00:00.000–11:59:59.999.
						Calendar clone = (Calendar) last.getEnd().clone();
						clone.add(Calendar.MILLISECOND, 1);
						if (clone.compareTo(flatten.getStart()) == 0){
							
							last = new ContinuousIntervalSet(last.getGranule(), last.getStart(), flatten.getEnd());
							
						} else {
							
							this.add(result, last);
							last = flatten;
							
						}
						
					}
									
				}
			}
						
			// The last run built is still pending after the loop and must be written out here.
			if (last != null){
				this.add(result, last);
			}
			
			return result;
			
		} else {
			return intervalSet;
		}	
	}

	/**
	 * Evaluates by expression type; Ident lookups and nested operands still go through the cached
	 * paths.
	 */
	protected IntervalSet evaluteNoCache(CalendarExpression expression, Calendar from, Calendar until, boolean inclusive) {

		
		if (expression instanceof Dicing) {
			return this.evaluateDicing((Dicing) expression, from, until, inclusive);
		} else if (expression instanceof BasicCalendarExpression) {
			return this.evaluateBasicCalendar((BasicCalendarExpression) expression, from, until, inclusive);
		} else if (expression instanceof Ident) {
			return this.evaluateIdent((Ident) expression, from, until, inclusive);
		} else if (expression instanceof Slicing) {
			return this.evaluateSlicing((Slicing) expression, from, until, inclusive);
		} else if (expression instanceof Union) {
			return this.evaluateUnion(expression, from, until, inclusive);
		} else {
			throw new IllegalArgumentException("Unkown expression type " + expression);
		}
	}

	/**
	 * Merges two evaluated sets in one pass, like a sorted-list merge: frames that lie completely
	 * before the other side's current frame are emitted, and overlapping simple frames are
	 * combined.
	 */
	private IntervalSet evaluateUnion(CalendarExpression expression, Calendar from, Calendar until, boolean inclusive) {
		Union union = (Union) expression;
		IntervalSet part1 = this.evaluate(union.getFirst(), from, until, inclusive);
		IntervalSet part2 = this.evaluate(union.getSecond(), from, until, inclusive);

		// Both parts must share one granule, since the result carries a single granule.
		if (part1.getGranule() != part2.getGranule()) {
			throw new IllegalArgumentException(part1.getGranule() + "!=" + part2.getGranule());
		}

		ComplexIntervalSet result = new ComplexIntervalSet(part1.getGranule());
		TimeFrame t1, t2;
		TimeFrame pending1 = null, pending2 = null;
		int i = 0;
		int j = 0;

		// pending1 and pending2 hold a merged frame that replaces the current element of its part
		// until it no longer overlaps the other side.
		while (i < part1.size() && j < part2.size()) {

			t1 = pending1 != null ? pending1 : part1.get(i);
			t2 = pending2 != null ? pending2 : part2.get(j);

			if (t1.getEnd().before(t2.getStart())) {
				// Increment i and output t1
				this.add(result, t1);
				i++;
				pending1 = null;
			} else if (t2.getEnd().before(t1.getStart())) {
				// Increment j and output t2
				this.add(result, t2);
				j++;
				pending2 = null;
			} else {

				// Only simple frames (Interval or ContinuousIntervalSet) are merged here; the
				// other branches throw.
				if ( (t1 instanceof Interval || t1 instanceof ContinuousIntervalSet) && (t2 instanceof Interval || t2 instanceof ContinuousIntervalSet)){
					
					Calendar start;
					if (t1.getStart().compareTo(t2.getStart()) <= 0){
						start = t1.getStart();
					} else {
						start = t2.getStart();
					}
					
					Calendar end;
					if (t1.getEnd().compareTo(t2.getEnd()) >= 0){
						end = t1.getEnd();
					} else {
						end = t2.getEnd();
					}
					
					// Two overlapping simple frames become one frame from the earlier start to the
					// later end, for example 1–5 and 3–8 give 1–8. The merged frame replaces the
					// frame that ends later and the other index advances.
					TimeFrame merged = new ContinuousIntervalSet(t1.getGranule(), start, end);
					if (t1.getEnd().compareTo(t2.getEnd()) >= 0) {
						pending1 = merged;
						pending2 = null;
						j++;
					} else {
						pending2 = merged;
						pending1 = null;
						i++;
					}
					
				} else if (t1 instanceof ComplexIntervalSet){
					
					throw new UnsupportedOperationException("Not yet implemented");
					
				} else if (t2 instanceof ComplexIntervalSet){
					
					throw new UnsupportedOperationException("Not yet implemented");
					
				} else {
					throw new IllegalStateException("Illegal combination of intervals detected.");
				}								
			}
		}
		
		// Whatever is left in either part after the walk is appended; a pending merged frame takes
		// the place of its part's current frame.
		while (i < part1.size()){
			this.add(result, pending1 != null ? pending1 : part1.get(i));
			pending1 = null;
			i++;
		}
		
		while (j < part2.size()){
			this.add(result, pending2 != null ? pending2 : part2.get(j));
			pending2 = null;
			j++;
		}
		
		return result;

	}

	/**
	 * Nested complex sets are spread into s one level deep instead of being added as a single
	 * element.
	 */
	private void add(ComplexIntervalSet s, TimeFrame t1) {
		if (t1 instanceof ComplexIntervalSet) {
			this.addAll(s, (IntervalSet) t1);
		} else {
			s.add(t1);
		}
	}

	/**
	 * The operand is evaluated over the full range first, and the selection is applied to its
	 * result.
	 */
	protected IntervalSet evaluateSlicing(Slicing expression, Calendar from, Calendar until, boolean inclusive) {
		IntervalSet result = this.evaluate(expression.getCalendarExpression(), from, until, inclusive);
		result = this.performSlicing(expression, result);
		return result;
	}

	/**
	 * Only registered identifiers resolve; an unknown name throws IllegalArgumentException with
	 * the identifier's id.
	 */
	protected IntervalSet evaluateIdent(Ident ident, Calendar from, Calendar until, boolean inclusive) {
		CalendarCache calendarCache = this.variabes.get(ident);
		if (calendarCache == null) {
			throw new IllegalArgumentException("Unkown variable '" + ident.getId() + "'");
		}
		return calendarCache.evaluate(this, from, until, inclusive);
	}

	/**
	 * The second operand is evaluated first because its overall start and end bound the range over
	 * which the first operand is evaluated.
	 */
	protected IntervalSet evaluateDicing(Dicing expression, Calendar from, Calendar until, boolean inclusive) {

		IntervalSet secondSet = this.evaluate(expression.getSecondOperand(), from, until, inclusive);

		IntervalSet result = null;
		IntervalSet firstSet;
		switch (expression.getSetOperator()) {

			case during:
				// The first operand is always evaluated inclusively over the second set's span,
				// whatever inclusive flag the caller passed.
				firstSet = this.evaluate(expression.getFirstOperand(), secondSet.getStart(), secondSet.getEnd(), true);
				result = this.evaluateDuring(firstSet, secondSet);
				break;
	
			case overlaps:
				firstSet = this.evaluate(expression.getFirstOperand(), secondSet.getStart(), secondSet.getEnd(), true);
				result = this.evaluateOverlaps(firstSet, secondSet, expression.isStrict());
				break;
	
			// Not yet implemented
			case contains:
			case meets:
	
			case moreThan:
			case lessThan:
			case moreThanEqual:
			case lessThanEqual:
	
			default:
				throw new UnsupportedOperationException("Operation " + expression.getSetOperator() + " not supported");
	
		}

		return result;
	}

	/**
	 * Picks the selection routine by slicing subtype; unknown subtypes throw
	 * IllegalArgumentException.
	 */
	protected IntervalSet performSlicing(Slicing slicing, IntervalSet result) {

		if (slicing instanceof SingleSelection) {
			return this.performSingleSlicing((SingleSelection) slicing, result);
		} else if (slicing instanceof IntervalSelection) {
			return this.performIntervalSelection((IntervalSelection) slicing, result);
		} else if (slicing instanceof SetSelection) {
			return this.performSetSlicing((SetSelection) slicing, result);
		} else if (slicing instanceof MultiSelection) {
			return this.performMultiSelection((MultiSelection) slicing, result);
		} else {
			throw new IllegalArgumentException(slicing.getClass().getSimpleName() + " not supported!");
		}

	}

	/**
	 * Selection indices are 1-based; they are shifted to 0-based before range is called on every
	 * nested set, and each element must itself be an IntervalSet.
	 */
	protected IntervalSet performIntervalSelection(IntervalSelection slicing, IntervalSet set) {

		int startIndex = slicing.getStartIndext();
		int endIndex = slicing.getEndIndex();

		ComplexIntervalSet result = new ComplexIntervalSet(set.getGranule());
		for (TimeFrame frame : set.getTimeFrames()) {
			if (frame instanceof IntervalSet) {
				IntervalSet range = ((IntervalSet) frame).range(startIndex - 1, endIndex - 1);
				result.add(range);

			} else {
				throw new IllegalArgumentException(
						"Cannot apply interval selection to " + frame.getClass().getSimpleName());
			}
		}

		return result;

	}

	protected IntervalSet performMultiSelection(MultiSelection slicing, IntervalSet result) {
		throw new UnsupportedOperationException("Unsupported Operation!");
	}

	/**
	 * Positive indices are 1-based from the front and negative ones count from the back: in a
	 * nested set of 7 days, 1 gives index 0 and -1 gives 7 + (-1) = 6. Output is grouped by
	 * selection, so [1, -1] over three weeks yields three first days and then three last days.
	 */
	protected IntervalSet performSetSlicing(SetSelection slicing, IntervalSet set) {

		List<Integer> selections = slicing.getSetSelection();

		ComplexIntervalSet result = new ComplexIntervalSet(set.getGranule());

		for (int s : selections) {
			int index = s;
			int before = result.size();
			for (TimeFrame frame : set.getTimeFrames()) {
				if (frame instanceof IntervalSet) {

					TimeFrame timeFrame;
					if (index > 0) {
						timeFrame = ((IntervalSet) frame).get(index - 1);
					} else {
						timeFrame = ((IntervalSet) frame).get(((IntervalSet) frame).size() + index);
					}
					result.add(timeFrame);

				} else {
					// A plain frame is only allowed when nothing has been added for this selection
					// yet; then the index is applied to the outer set itself, once.
					if (result.size() > before) {
						throw new IllegalArgumentException("Set slicing to possible for " +
								frame.getClass().getSimpleName() + " with size > 0");
					} else {
						result.add(set.get(index > 0 ? index - 1 : set.size() + index));
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Pairs frames by position: the i-th frames of both sets are joined into one nested set, with
	 * IntervalSet elements spread into it. Sizes and granules must match.
	 */
	protected ComplexIntervalSet merge(IntervalSet set1, IntervalSet set2) {

		if (set1.size() != set2.size()) {
			throw new IllegalArgumentException("Merge not possible: set1.size() != set2.size()");
		}

		if (set1.getGranule() != set2.getGranule()) {
			throw new IllegalArgumentException(set1.getGranule() + "!=" + set2.getGranule());
		}

		ComplexIntervalSet result = new ComplexIntervalSet(set1.getGranule());

		TimeFrame t1;
		TimeFrame t2;
		ComplexIntervalSet s;

		for (int i = 0; i < set1.size(); i++) {

			s = new ComplexIntervalSet(set1.getGranule());
			
			t1 = set1.get(i);			
			if (t1 instanceof IntervalSet) {
				this.addAll(s, (IntervalSet) t1);	
			} else {
				s.add(t1);
			}

			t2 = set2.get(i);			
			if (t2 instanceof IntervalSet) {
				this.addAll(s, (IntervalSet) t2);	
			} else {
				s.add(t2);
			}
			
			result.add(s);
		}

		return result;
	}

	/**
	 * Copies each element of intervalSet into s as it is, without further flattening.
	 */
	protected void addAll(ComplexIntervalSet s, IntervalSet intervalSet) {	
		for (TimeFrame t : intervalSet.getTimeFrames()){
			s.add(t);
		}	
	}

	/**
	 * The selection function decides how the nested frames of set are reduced; any, the and n are
	 * handled and others throw.
	 */
	protected IntervalSet performSingleSlicing(SingleSelection slicing, IntervalSet set) {

		switch (slicing.getSelectionFunction()) {

			// Concatenates the elements of every nested set into one flat set; each element of set
			// must be an IntervalSet.
			case any: {

				ComplexIntervalSet result = null;

				// The result's granule is taken from the first frame, so for a set with no frames
				// the result stays null and null is returned.
				for (TimeFrame frame : set.getTimeFrames()) {

					if (result == null) {
						result = new ComplexIntervalSet(frame.getGranule());
					}

					if (frame instanceof IntervalSet) {
						for (TimeFrame fr : ((IntervalSet) frame).getTimeFrames()) {
							result.add(fr);
						}
					} else {
						throw new IllegalArgumentException("Any selection not supported for " +
								frame.getClass().getSimpleName());
					}
				}

				return result;
			}

			// Requires exactly one frame; an IntervalSet is returned directly, and a plain frame
			// is wrapped in a ContinuousIntervalSet with the same bounds.
			case the:
				if (set.size() == 1) {
					TimeFrame frame = set.get(0);
					if (frame instanceof IntervalSet) {
						return (IntervalSet) frame;
					} else {
						IntervalSet result = new ContinuousIntervalSet(frame.getGranule(), frame.getStart(), frame.getEnd());
						return result;
					}
				} else {
					throw new IllegalArgumentException("the selection not supported for size != 1");
				}

			case n:

				// Uses the same indexing as set slicing: 2 picks the second element of each nested
				// set, -1 the last one.
				int index = slicing.getIntSelectionFunction();
				ComplexIntervalSet nresult = null;
				for (TimeFrame frame : set.getTimeFrames()) {

					if (nresult == null) {
						nresult = new ComplexIntervalSet(frame.getGranule());
					}

					if (frame instanceof IntervalSet) {

						TimeFrame timeFrame;
						if (index > 0) {
							timeFrame = ((IntervalSet) frame).get(index - 1);
						} else {
							timeFrame = ((IntervalSet) frame).get(((IntervalSet) frame).size() + index);
						}
						nresult.add(timeFrame);

					} else {
						// Plain frames are accepted only before anything has been selected; the
						// index then applies to the outer set once.
						if (nresult.size() > 0) {
							throw new IllegalArgumentException("n-th selection not supported for " +
									frame.getClass().getSimpleName() + " with size > 0");
						} else {
							nresult.add(set.get(index > 0 ? index - 1 : set.size() + index));
							break;
						}
					}
				}

				return nresult;

			default:
				throw new IllegalArgumentException(slicing.getSelectionFunction() + " not supported");
		
		}
	}

	/**
	 * Each Interval in secondSet adds the part of firstSet within its bounds as one nested
	 * element; any other frame is treated as an IntervalSet and its own results are spliced in
	 * flat.
	 */
	protected IntervalSet evaluateDuring(IntervalSet firstSet, IntervalSet secondSet) {

		ComplexIntervalSet result = new ComplexIntervalSet(secondSet.getGranule());
		for (TimeFrame tf2 : secondSet.getTimeFrames()) {
			if (tf2 instanceof Interval) {
				Interval if2 = (Interval) tf2;
				IntervalSet set = firstSet.range(if2.getStart(), if2.getEnd());
				result.add(set);
			} else {
				IntervalSet set = this.evaluateDuring(firstSet, (IntervalSet) tf2);
				this.addAll(result, set);
			}

		}

		return result;
	}

	/**
	 * Builds one nested set per frame of secondSet, possibly empty, holding the frames of firstSet
	 * that match the overlap rule.
	 */
	protected IntervalSet evaluateOverlaps(IntervalSet firstSet, IntervalSet secondSet, boolean strict) {
		ComplexIntervalSet result = new ComplexIntervalSet(secondSet.getGranule());
		for (TimeFrame tf2 : secondSet.getTimeFrames()) {

			ComplexIntervalSet set = new ComplexIntervalSet(firstSet.getGranule());
			for (TimeFrame tf1 : firstSet.getTimeFrames()) {

				// Strict mode keeps tf1 only when it lies entirely inside tf2; otherwise any
				// intersection counts, so 9–11 against 10–12 matches only in non-strict mode.
				if (strict && tf1.getStart().compareTo(tf2.getStart()) >= 0 &&
						tf1.getEnd().compareTo(tf2.getEnd()) <= 0) {
					set.add(tf1);
				} else if (!strict && tf1.getStart().compareTo(tf2.getEnd()) <= 0 &&
						tf1.getEnd().compareTo(tf2.getStart()) >= 0) {
					set.add(tf1);
				}
			}
			
			result.add(set);
		}

		return result;
	}

	/**
	 * Truncates copies of from and until to the start of their granule and widens or narrows those
	 * bounds according to inclusive. The caller's calendars are never modified.
	 */
	protected IntervalSet evaluateBasicCalendar(BasicCalendarExpression expression, Calendar from, Calendar until,
			boolean inclusive) {
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) until.clone();

		// forces the calendar fields to be computed before they are modified
		start.getTimeInMillis();

		// Holds the Calendar field that is advanced by one granule; calendar values without a case
		// leave both bounds untruncated.
		int increment = 0;

		BasicCalendar basicCalendar = expression.getBasicCalendar();
		
		
		switch (basicCalendar){

			case SECONDS:

				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				increment = Calendar.SECOND;
				break;

			case MINUTES:

				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				increment = Calendar.MINUTE;
				break;

			case HOURS:

				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);
				increment = Calendar.HOUR_OF_DAY;
				break;

			case DAYS:

				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);
				increment = Calendar.DAY_OF_YEAR;
				break;

			case WEEKS:

				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				increment = Calendar.WEEK_OF_YEAR;
				break;
			case MONTHS:

				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.DAY_OF_MONTH, 1);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				increment = Calendar.MONTH;
				break;

			case YEARS:

				start.set(Calendar.DAY_OF_YEAR, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.DAY_OF_YEAR, 1);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				increment = Calendar.YEAR;
				break;

			default:
				break;
		}
		
		// In exclusive mode a partial first granule is dropped: HOURS from 10:25 truncates to
		// 10:00, which lies before from, so start moves to 11:00.
		if (!inclusive && start.compareTo(from) < 0){
			start.add(increment, 1);				
		}
		
		// In inclusive mode a partial last granule is kept: HOURS until 12:40 truncates to 12:00,
		// so end moves to 13:00.
		if (inclusive && end.compareTo(until) < 0){
			end.add(increment, 1);
		}
						
		// Makes the end bound the last millisecond of the final granule, so 13:00 becomes
		// 12:59:59.999 and consecutive granules meet without overlapping.
		end.add(Calendar.MILLISECOND, -1);
		
		return new ContinuousIntervalSet(basicCalendar, start, end);
	}

}
