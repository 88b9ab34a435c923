/*
 * Parses schedule expressions and calendar scripts with ScheduleParser and checks the tree they
 * give, then evaluates them with an Evaluator over a time window and compares interval starts and
 * ends with local times built by at. DefaultScheduleEvaluation runs on an XML storage in a
 * temporary directory, both for parsing and evaluating and for storing a custom calendar while the
 * stored file already holds a rule that does not parse. A malformed expression gives a
 * ScheduleResolutionException with the parser's line and column.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.schedules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.core.timemanager.storage.xmlstorage.XMLTimeManagerStorage;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.Evaluator;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.IntervalSet;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.ScheduleParser;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Dicing;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.SetSelection;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Setops;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Union;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.CalendarScript;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultSchedule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.MapConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The schedule language: expressions and scripts parsed by the Callang6 grammar into the expression and script
 * classes, and expressions evaluated to dates.
 */
class ScheduleLanguageTest
{
	/**
	 * A new directory for each test, since the field is not static; the storages read and write
	 * their files there.
	 */
	@TempDir
	Path dir;

	/**
	 * Months count from 1 here and are shifted to the zero-based month of GregorianCalendar: at(y,
	 * 3, 1, 0) is midnight on the 1st of Calendar month 2, in the default time zone.
	 */
	static long at(int year, int month, int day, int hour)
	{
		return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
	}

	@Test
	void unionOfSlicedDicingsEvaluatesToTheFirstAndLastDaysOfTheMonths() throws Exception
	{
		DefaultScheduleEvaluation evaluation = new DefaultScheduleEvaluation(new XMLTimeManagerStorage(new MapConfiguration(Map.of(XMLTimeManagerStorage.CONFIGURATION_DATA_DIR, this.dir.toString())), null));
		// The colon form gives a strict dicing and the dot form a relaxed one, while [1] and [-1]
		// select the first and the last day of each month.
		Schedule schedule = evaluation.parseSchedule("[1]/DAYS:during:MONTHS + [-1]/DAYS.during.MONTHS");

		Union union = assertInstanceOf(Union.class, ((DefaultSchedule) schedule).getExpression());
		Dicing strict = (Dicing) ((SetSelection) union.getFirst()).getCalendarExpression();
		Dicing relaxed = (Dicing) ((SetSelection) union.getSecond()).getCalendarExpression();
		// The first dicing uses the during operator and is strict, the second is relaxed, and the
		// second selection is the list [-1].
		assertEquals(List.of(Setops.during, true, false, List.of(-1)), List.of(strict.getSetOperator(), strict.isStrict(), relaxed.isStrict(), ((SetSelection) union.getSecond()).getSetSelection()));

		// The window runs from 14:00 on the 10th of month 3 to 09:00 on the 20th of month 4, yet
		// the bounds below show whole frames of both months, including days before the window's
		// start.
		ScheduleIntervalSet dates = evaluation.evaluateSchedule(schedule, new DefaultCalendarElement(at(2026, 3, 10, 14)), new DefaultCalendarElement(at(2026, 4, 20, 9)));
		List<Long> bounds = new ArrayList<>();
		for (int i = 0; i < dates.getSize(); i++)
		{
			bounds.add(dates.getInterval(i).getFrom().getTimeInMillis());
			// The interval end is inclusive, one millisecond before the next frame, so adding 1
			// gives the next midnight to compare with.
			bounds.add(dates.getInterval(i).getTo().getTimeInMillis() + 1);
		}
		// 1 March, 31 March joined with the adjacent 1 April, 30 April
		assertEquals(List.of(at(2026, 3, 1, 0), at(2026, 3, 2, 0), at(2026, 3, 31, 0), at(2026, 4, 2, 0), at(2026, 4, 30, 0), at(2026, 5, 1, 0)), bounds);
	}

	@Test
	void calendarScriptIsParsedAndItsAssignmentAndReturnEvaluated() throws Exception
	{
		String statements = "while (x) { x = DAYS; } if (x) { return \"none\"; } else { }";
		// The expected text fixes how the while loop, the assignment, the return and the if with
		// its empty else block are nested after parsing.
		assertEquals("[while (x) {[x=DAYS]null)}, if (x) {[return(none)]null} else {[]null}]null", ScheduleParser.parseScript(statements).toString());

		// A variable is assigned an expression and then returned, so the script evaluates to that
		// expression's intervals.
		CalendarScript script = ScheduleParser.parseScript("firsts = [1]/DAYS:during:MONTHS;\nreturn firsts;");
		// The window from the 15th of month 1 to the 15th of month 3 still yields the first day of
		// each of the three months, the first lying before the window's start.
		IntervalSet firsts = new Evaluator(null).evaluate(script, new GregorianCalendar(2026, 0, 15), new GregorianCalendar(2026, 2, 15), true);
		assertEquals(List.of(at(2026, 1, 1, 0), at(2026, 2, 1, 0), at(2026, 3, 1, 0)), List.of(firsts.get(0).getStart().getTimeInMillis(), firsts.get(1).getStart().getTimeInMillis(), firsts.get(2).getStart().getTimeInMillis()));
	}

	@Test
	void setSlicingSelectsEveryListedFrameCountingFromOne() throws Exception
	{
		// [1, 3] picks the 1st and the 3rd day frame of the window, counted from one: here the
		// 10th and the 12th, the 10th being the first frame though the window starts at 14:00.
		IntervalSet days = new Evaluator(null).evaluate(ScheduleParser.parse("[1, 3]/DAYS"), new GregorianCalendar(2026, 2, 10, 14, 0), new GregorianCalendar(2026, 2, 20, 9, 0), true);
		assertEquals(List.of(at(2026, 3, 10, 0), at(2026, 3, 12, 0)), List.of(days.get(0).getStart().getTimeInMillis(), days.get(1).getStart().getTimeInMillis()));
	}

	@Test
	void negativeSelectionsCountFromTheLastFrame() throws Exception
	{
		GregorianCalendar from = new GregorianCalendar(2026, 2, 10, 14, 0);
		GregorianCalendar to = new GregorianCalendar(2026, 2, 20, 9, 0);
		// All day frames of the window; the start of the last one is what the selection [-1] must
		// give.
		IntervalSet days = new Evaluator(null).evaluate(ScheduleParser.parse("DAYS"), from, to, true);
		long lastDay = days.get(days.size() - 1).getStart().getTimeInMillis();
		assertEquals(lastDay, new Evaluator(null).evaluate(ScheduleParser.parse("[-1]/DAYS"), from, to, true).get(0).getStart().getTimeInMillis());
		// The form without brackets selects the same last frame.
		assertEquals(lastDay, new Evaluator(null).evaluate(ScheduleParser.parse("-1/DAYS"), from, to, true).get(0).getStart().getTimeInMillis());
	}

	@Test
	void unionMergesEveryFrameThatOverlapsAnAlreadyMergedOne() throws Exception
	{
		// the days of March joined with its 1st and 3rd day are the days of March alone
		IntervalSet union = new Evaluator(null).evaluate(ScheduleParser.parse("DAYS:during:MONTHS + [1, 3]/DAYS:during:MONTHS"), new GregorianCalendar(2026, 2, 10, 14, 0), new GregorianCalendar(2026, 2, 20, 9, 0), true);
		// One interval remains, from the 1st of the month to one millisecond before the 1st of the
		// next, so size 1 and end + 1 equal to the next month's start are checked.
		assertEquals(List.of(1L, at(2026, 3, 1, 0), at(2026, 4, 1, 0)), List.of((long) union.size(), union.get(0).getStart().getTimeInMillis(), union.get(0).getEnd().getTimeInMillis() + 1));
	}

	@Test
	void calendarIsStoredBesideAStoredRuleThatDoesNotParse() throws Exception
	{
		// The stored file holds a custom calendar whose rule stops after the operator and so does
		// not parse.
		Files.writeString(this.dir.resolve(XMLTimeManagerStorage.CONFIGURATION_FILE), "<CustomCalendars><CustomCalendar id=\"broken\">DAYS:during:</CustomCalendar></CustomCalendars>");
		MapConfiguration configuration = new MapConfiguration(Map.of(XMLTimeManagerStorage.CONFIGURATION_DATA_DIR, this.dir.toString()));
		DefaultScheduleEvaluation evaluation = new DefaultScheduleEvaluation(new XMLTimeManagerStorage(configuration, null));
		// Adding a calendar still writes it to the storage beside the entry that does not parse.
		evaluation.addCustomCalendar("days", evaluation.parseSchedule("DAYS"));
		// A second storage on the same directory reads the file anew and finds the added rule.
		assertEquals("DAYS", new XMLTimeManagerStorage(configuration, null).getAllCustomCalendars().get("days").getRule());
	}

	@Test
	void malformedExpressionGivesLineAndPosition()
	{
		ScheduleResolutionException e = assertThrows(ScheduleResolutionException.class, () -> ScheduleParser.parse("DAYS:during:"));
		// Column 12 is just past the 12 characters of the input, where the parser finds nothing
		// after 'during:'.
		assertEquals("line 1:12 no viable alternative at input 'DAYS:during:'", e.getMessage());
	}
}
