package de.bellero.adept2.model.processmodel.timemodel.schedules.lang;

import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script.CalendarScript;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * The schedule parser to parse calendar expressions and calendar scripts (custom time functions)
 */
public class ScheduleParser
{
	/**
	 * Parses the given calendar expression.
	 *
	 * @param rule - the given calendar expression as string
	 * @return a CalendarExpression
	 * @throws ScheduleResolutionException - if expression cannot be parsed
	 */
	public static CalendarExpression parse(String rule) throws ScheduleResolutionException
	{
		Callang6Parser parser = getParser(rule);
		Callang6Parser.ParseCalendarExpressionContext c;
		try
		{
			c = parser.parseCalendarExpression();
		}
		catch (RecognitionException e)
		{
			throw new ScheduleResolutionException(e.getMessage(), e);
		}
		catch (ParseCancellationException e)
		{
			String message = e.getMessage();

			// Under the bail strategy, the real syntax error arrives as the cause.
			if (e.getCause() instanceof RecognitionException)
			{
				RecognitionException re = (RecognitionException) e.getCause();
				ParserRuleContext context = (ParserRuleContext) re.getCtx();
				Token offendingToken = re.getOffendingToken();
				// Stays 0:0 when the exception carries no offending token.
				int line = 0;
				int charPositionInLine = 0;
				if (offendingToken != null)
				{
					line = offendingToken.getLine();
					charPositionInLine = offendingToken.getCharPositionInLine();
				}
				String text = null;
				if (context != null)
				{
					Token start = context.getStart();
					if (start != null)
					{
						// This is the stream's full text, so the message quotes the whole rule,
						// not only the failing part.
						CharStream inputStream = start.getInputStream();
						if (inputStream != null)
							text = inputStream.toString();
					}
				}
				String msg = "";
				if (re instanceof NoViableAltException)
				{
					msg = "no viable alternative";
				}

				// For example, "line 1:5 no viable alternative at input '<whole rule>'"; other
				// error kinds leave the middle part empty.
				message = "line " + line + ":" + charPositionInLine + " " + msg + (text != null ? " at input '" + text + "'" : "");
			}
			throw new ScheduleResolutionException(message, e);
		}
		catch (RuntimeException e)
		{
			// Unexpected runtime failures are logged and rethrown unwrapped, not turned into
			// ScheduleResolutionException.
			e.printStackTrace();
			throw e;
		}
		CalendarExpression script = c.expression;
		return script;
	}

	/**
	 * Parses the given calendar script (custom time function).
	 *
	 * @param rule - the given calendar script as string
	 * @return a CalendarScript
	 * @throws ScheduleResolutionException - if expression cannot be parsed
	 */
	public static CalendarScript parseScript(String rule) throws ScheduleResolutionException
	{
		Callang6Parser parser = getParser(rule);
		Callang6Parser.CalendarScriptContext c;
		try
		{
			c = parser.calendarScript();
		}
		catch (RecognitionException e)
		{
			throw new ScheduleResolutionException(e.getMessage(), e);
		}
		catch (ParseCancellationException e)
		{
			// Falls back to the cancellation itself when it has no cause, so the message is never
			// taken from null.
			Throwable ex = e.getCause() != null ? e.getCause() : e;
			throw new ScheduleResolutionException(ex.getMessage(), ex);
		}
		CalendarScript script = c.c;
		return script;
	}

	/**
	 * Gets the lexer and parser for the given input.
	 *
	 * @param rule - the given input
	 * @return a parser
	 */
	private static Callang6Parser getParser(String rule)
	{
		CharStream stream = new ANTLRInputStream(rule);
		Callang6Lexer lexer = new Callang6Lexer(stream);
		// With no listeners, lexer errors are not reported; unmatched characters are skipped
		// silently.
		lexer.removeErrorListeners();
		TokenStream tokenstream = new CommonTokenStream(lexer);
		Callang6Parser parser = new Callang6Parser(tokenstream);
		// Without this, ANTLR's default console listener would also print each syntax error.
		parser.removeErrorListeners();
		// The first syntax error aborts the parse with a ParseCancellationException wrapping the
		// RecognitionException, rather than recovering and returning a partial tree.
		parser.setErrorHandler(new BailErrorStrategy());
		return parser;
	}
}
