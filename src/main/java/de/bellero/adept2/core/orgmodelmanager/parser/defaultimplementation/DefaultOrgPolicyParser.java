/*
 * Turns an org policy string into an expression tree in two stages. First the Core constructor
 * lexes the whole text into a singly linked list of tokens. Then recursive-descent methods walk
 * that list through a cursor token. Each call to parse builds a fresh Core, so no parsing state is
 * shared between policies. Semantic problems (unknown entity types, functions that do not apply,
 * unreadable literals) are reported with column ranges and fail() is called; where fail() returns,
 * the walk continues with null parts. Syntax mismatches throw ParseException. Positions of the
 * built parts are stored in the optional TokenInfoContainer.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.NavFunctionInstance;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.Selection;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfo;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfoContainer;
import de.bellero.adept2.core.orgmodelmanager.parser.TransitivityType;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.Range;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The default org policy parser. Grammar (keywords case-insensitive):
 *
 * <pre>
 * policy     := expression EOF
 * expression := term ((OR | AND | EXCEPT) term)*      (one operator per parenthesis level)
 * term       := '(' expression ')' | atomic
 * atomic     := ENTITY_TYPE [selection] ('.' FUNCTION ['+' | '*'] [selection])*
 * selection  := '(' [disjunction] ')'
 * disjunction:= conjunction (OR conjunction)*
 * conjunction:= condition (AND condition)*
 * condition  := '(' disjunction ')' | [ENTITY_TYPE '.'] ATTRIBUTE CMP_OPERATOR literal
 * literal    := integer | float | 'string' | null | yyyy-MM-dd | HH:mm:ss | yyyy-MM-dd HH:mm:ss | parameter reference
 * </pre>
 */
public class DefaultOrgPolicyParser extends OrgPolicyParser
{
	private final Logger logger;

	public DefaultOrgPolicyParser(Logger logger)
	{
		this.logger = logger;
	}

	public DefaultOrgPolicyParser(LogService logService)
	{
		this(logService.getClassSpecificJulLogger(DefaultOrgPolicyParser.class));
	}

	@Override
	public EntityExpression parse(String orgPolicy, OrgPolicyReport report, boolean reportOnly, boolean binaryReport,
			boolean rejectParameterRefs, TokenInfoContainer tokenInfos)
	{
		EntityExpression ret = new Core(orgPolicy, report, reportOnly, binaryReport, rejectParameterRefs, tokenInfos).parseOrgPolicy();
		// The isLoggable guard avoids building the message when FINE is off. A null result is the
		// only trigger, whatever caused it.
		if (ret == null && logger.isLoggable(java.util.logging.Level.FINE))
			logger.fine(String.format("The org policy '%s' could not be parsed.", orgPolicy));
		return ret;
	}

	/**
	 * The parser of one policy.
	 */
	static class Core extends OrgPolicyParserBase implements OrgPolicyParserCoreConstants
	{
		/**
		 * Every symbol of every CmpOperator, sorted so that the first prefix match the lexer finds
		 * is also the longest.
		 */
		private static final String[] CMP_SYMBOLS;
		static
		{
			List<String> symbols = new ArrayList<>();
			for (CmpOperator op : CmpOperator.values())
				for (String s : op.symbols())
					symbols.add(s);
			// longest first, so that e.g. "!=~i" wins over "!="
			symbols.sort((a, b) -> b.length() - a.length());
			CMP_SYMBOLS = symbols.toArray(new String[symbols.size()]);
		}

		/**
		 * Optional minus, digits, optional fraction, optional exponent. A fraction needs digits
		 * after the dot, so in "1.x" the number ends before the DOT token.
		 */
		private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
		private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
		private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
		private static final Pattern TIME = Pattern.compile("\\d{2}:\\d{2}:\\d{2}");

		/** The token before the next one to consume; its next is the current token. */
		private Token last;

		/**
		 * The report and flags are stored before tokenize runs, because lexing already calls
		 * reportError for bad characters and unterminated strings.
		 */
		Core(String policy, OrgPolicyReport report, boolean reportOnly, boolean binaryReport,
				boolean rejectParameterRefs, TokenInfoContainer tokenInfos)
		{
			this.report = report;
			this.reportOnly = reportOnly;
			this.binaryReport = binaryReport;
			this.rejectParameterRefs = rejectParameterRefs;
			this.tokenInfos = tokenInfos;
			// Sentinel before the first real token, so peek() needs no special case. A
			// ParseException on the very first token also has a last token to point at.
			this.last = new Token(-1, "", 0, 0);
			this.last.next = tokenize(policy);
		}

		// ////////////////////////////////////////
		// lexer
		// ////////////////////////////////////////

		private Token tokenize(String s)
		{
			// The list always ends in exactly one EOF token at column n + 1; for an empty or
			// all-blank policy the list is just that EOF.
			Token first = null, prev = null;
			int i = 0, n = s.length();
			while (true)
			{
				while (i < n && Character.isWhitespace(s.charAt(i)))
					i++;
				Token t;
				if (i >= n)
					t = new Token(EOF, "", n + 1, n + 1);
				else
					t = nextToken(s, i);
				if (first == null)
					first = t;
				else
					prev.next = t;
				prev = t;
				if (t.kind == EOF)
					return first;
				// A token's endColumn equals the index right after it, so scanning resumes there.
				// For "A(" the identifier has endColumn 1, and the next scan starts at index 1
				// with '('.
				i = t.endColumn;
			}
		}

		private Token nextToken(String s, int i)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '(':
					return token(LPAREN, s, i, i + 1);
				case ')':
					return token(RPAREN, s, i, i + 1);
				case '.':
					return token(DOT, s, i, i + 1);
				case '+':
					return token(PLUS, s, i, i + 1);
				case '*':
					return token(STAR, s, i, i + 1);
				// Two adjacent quotes are an escaped quote and are stepped over together, so
				// 'it''s' is one token ending at its final quote.
				case '\'':
				{
					int j = i + 1;
					while (j < s.length())
					{
						if (s.charAt(j) == '\'')
						{
							if (j + 1 < s.length() && s.charAt(j + 1) == '\'')
								j += 2;
							else
								return token(STRING_LITERAL, s, i, j + 1);
						}
						else
							j++;
					}
					// Without a closing quote the token runs to the end of the text and is still
					// returned as a string literal, so parsing can go on after the report.
					reportError("Unterminated string literal!", new Range(i + 1, s.length()));
					return token(STRING_LITERAL, s, i, s.length());
				}
				case '%':
				{
					// region plus lookingAt anchors the match at index i. If no reference matches
					// here, the '%' falls through to the comparison symbols and is otherwise
					// reported as unexpected.
					Matcher m = ParameterRefTools.PARAMETER_REF_PATTERN.matcher(s);
					m.region(i, s.length());
					if (m.lookingAt())
						return token(PARAMETER_REF, s, i, m.end());
					break;
				}
				default:
					break;
			}
			// A minus starts a number only when a digit follows; a lone '-' is left to the
			// comparison symbols.
			if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
			{
				Matcher m;
				// TIMESTAMP is tried before DATE because a timestamp begins with a date. DATE and
				// TIME come before NUMBER, which would stop after the first digit run and leave
				// the rest as further tokens.
				if ((m = region(TIMESTAMP, s, i)).lookingAt())
					return token(TIMESTAMP_LITERAL, s, i, m.end());
				if ((m = region(DATE, s, i)).lookingAt())
					return token(DATE_LITERAL, s, i, m.end());
				if ((m = region(TIME, s, i)).lookingAt())
					return token(TIME_LITERAL, s, i, m.end());
				m = region(NUMBER, s, i);
				// The guard above ensures a digit at i or right after the minus, so this lookingAt
				// always matches and the groups can be read.
				m.lookingAt();
				// A fraction or an exponent makes a float: -7 is an integer, while 0.25 and 3E-2
				// are floats.
				boolean isFloat = m.group(1) != null || m.group(2) != null;
				return token(isFloat ? FLOAT_LITERAL : INTEGER_LITERAL, s, i, m.end());
			}
			if (Character.isLetter(c) || c == '_')
			{
				int j = i + 1;
				// Letters, digits and underscores are taken up to the end of the word, so keywords
				// only match whole words; "orange" stays an identifier.
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'))
					j++;
				String word = s.substring(i, j);
				int kind;
				// Locale.ENGLISH keeps upper-casing independent of the default locale, so keywords
				// are recognised in any casing on every system.
				switch (word.toUpperCase(Locale.ENGLISH))
				{
					case "OR":
						kind = OR;
						break;
					case "AND":
						kind = AND;
						break;
					case "EXCEPT":
						kind = EXCEPT;
						break;
					case "NULL":
						kind = NULL_LITERAL;
						break;
					default:
						kind = IDENTIFIER;
				}
				return token(kind, s, i, j);
			}
			// The match ignores case, and the array order makes the longest matching symbol win.
			for (String sym : CMP_SYMBOLS)
				if (s.regionMatches(true, i, sym, 0, sym.length()))
					return token(CMP_OPERATOR, s, i, i + sym.length());
			// The range covers only the single offending column i + 1.
			reportError("Unexpected character '" + c + "'!", new Range(i + 1, i + 1));
			// the character is skipped
			return nextTokenAfter(s, i + 1);
		}

		/**
		 * Skips whitespace from index i and lexes the next token. When only blanks remain it
		 * returns EOF at column length + 1. Each further bad character comes back here once more.
		 */
		private Token nextTokenAfter(String s, int i)
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= s.length())
				return new Token(EOF, "", s.length() + 1, s.length() + 1);
			return nextToken(s, i);
		}

		private static Matcher region(Pattern p, String s, int i)
		{
			Matcher m = p.matcher(s);
			m.region(i, s.length());
			return m;
		}

		/** @return the token from index begin to end (exclusive); columns start with 1 */
		private static Token token(int kind, String s, int begin, int end)
		{
			// Both columns are 1-based and inclusive: indexes 3 to 5 (end 6) give beginColumn 4
			// and endColumn 6.
			Token t = new Token(kind, s.substring(begin, end), begin + 1, end);
			// endColumn + 0 is the index after the token, used by the lexer to go on
			return t;
		}

		// ////////////////////////////////////////
		// parser helpers
		// ////////////////////////////////////////

		private Token peek()
		{
			// One-token look-ahead; nothing is consumed.
			return last.next;
		}

		/**
		 * On a mismatch the cursor stays put, and the exception receives the last consumed token
		 * and the expected kind. On success the cursor advances and the consumed token is
		 * returned.
		 */
		private Token consume(int kind) throws ParseException
		{
			if (peek().kind != kind)
				throw new ParseException(last, kind);
			last = last.next;
			return last;
		}

		private void info(Object key, Token begin, Token end)
		{
			// Nothing is recorded without a container, or for a null key, which is what a part
			// left unbuilt after an error gives.
			if (tokenInfos != null && key != null)
				tokenInfos.put(key, new TokenInfo(begin.beginColumn, end.endColumn));
		}

		/**
		 * Rethrows unchanged; both entry points route their trailing-token errors through here.
		 */
		private void handle(ParseException e) throws ParseException
		{
			throw e;
		}

		// ////////////////////////////////////////
		// grammar
		// ////////////////////////////////////////

		@Override
		EntityExpression inputOrgPolicy() throws ParseException
		{
			EntityExpression ret = expression();
			// After a complete expression only EOF may follow; anything else names EOF or a
			// further operator as expected.
			if (peek().kind != EOF)
				handle(new ParseException(last, EOF, OR, AND, EXCEPT));
			return ret;
		}

		@Override
		AtomicEntityExpression inputAtomicEntityExpression() throws ParseException
		{
			AtomicEntityExpression ret = atomic();
			// A lone path expression may only be followed by EOF or another '.' function.
			if (peek().kind != EOF)
				handle(new ParseException(last, EOF, DOT));
			return ret;
		}

		private EntityExpression expression() throws ParseException
		{
			// Saved before the first term so that the combined expression's range starts at its
			// first token.
			Token begin = peek();
			EntityExpression first = term();
			// The complex node is created lazily at the first operator, so a single term is
			// returned without a wrapper.
			ComplexEntityExpression complex = null;
			while (peek().kind == OR || peek().kind == AND || peek().kind == EXCEPT)
			{
				Token op = consume(peek().kind);
				ComplexEntityExpression.Type type = op.kind == OR ? ComplexEntityExpression.Type.UNION
						: op.kind == AND ? ComplexEntityExpression.Type.INTERSECTION
								: ComplexEntityExpression.Type.DIFFERENCE;
				if (complex == null)
				{
					complex = new ComplexEntityExpression(type);
					// A null first term, left by an earlier error, is not added.
					if (first != null)
						complex.addSubExpression(first);
				}
				else if (complex.getType() != type)
				{
					// Each parenthesis level allows one operator kind: in "A or B and C" the "and"
					// is reported, while "(A or B) and C" is accepted. If fail() returns, the next
					// term is still added under the first operator.
					reportError("Different operators must be separated by parentheses!",
							new Range(op.beginColumn, op.endColumn));
					fail();
				}
				EntityExpression next = term();
				if (next != null)
					complex.addSubExpression(next);
			}
			if (complex == null)
				return first;
			// The range ends at the last consumed token, which is the end of the final term.
			info(complex, begin, last);
			return complex;
		}

		private EntityExpression term() throws ParseException
		{
			// The inner expression is returned as it is; the parentheses get no range of their
			// own.
			if (peek().kind == LPAREN)
			{
				consume(LPAREN);
				EntityExpression ret = expression();
				consume(RPAREN);
				return ret;
			}
			// Any other token fails with '(' and an identifier named as expected.
			if (peek().kind != IDENTIFIER)
				throw new ParseException(last, LPAREN, IDENTIFIER);
			return atomic();
		}

		private AtomicEntityExpression atomic() throws ParseException
		{
			// Set before each consume(IDENTIFIER) so the base class knows which kind of name was
			// wanted when that consume fails.
			currentlyExpectedIdentifierType = EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE;
			Token typeToken = consume(IDENTIFIER);
			EntityType type = EntityType.fromPolicyToken(typeToken.image);
			// An unknown type is reported, but parsing goes on: its selection is still read with a
			// null type, and no expression is built for the whole path.
			if (type == null)
			{
				reportError("Unknown entity type '" + typeToken.image + "'!",
						new Range(typeToken.beginColumn, typeToken.endColumn));
				fail();
			}
			Selection startSel = peek().kind == LPAREN ? selection(type) : null;
			AtomicEntityExpression ret = type == null ? null : new AtomicEntityExpression(type, startSel);
			// The range is recorded here up to the start selection and again after the functions,
			// covering the whole path.
			info(ret, typeToken, last);
			if (ret != null)
				info(ret + ".startEntityType", typeToken, typeToken);

			// The type the next function applies to. It becomes each function's target, or null
			// after a failed lookup, which stops later lookups so one wrong step is reported once.
			EntityType current = type;
			while (peek().kind == DOT)
			{
				consume(DOT);
				currentlyExpectedIdentifierType = EXPECTED_IDENTIFIER_TYPE_FUNCTION;
				Token funcToken = consume(IDENTIFIER);
				Token funcEnd = funcToken;
				TransitivityType trans = TransitivityType.NONE;
				// funcEnd moves onto the suffix so the function's range covers "f+" or "f*" rather
				// than "f" alone.
				if (peek().kind == PLUS)
				{
					funcEnd = consume(PLUS);
					trans = TransitivityType.REGULAR;
				}
				else if (peek().kind == STAR)
				{
					funcEnd = consume(STAR);
					trans = TransitivityType.INCLUDE_SOURCE;
				}
				NavFunction function = null;
				if (current != null)
				{
					try
					{
						// getFunction throws IllegalArgumentException when the name does not apply
						// to the current type; the catch turns that into a report over the name.
						function = NavFunction.getFunction(current, funcToken.image);
					}
					catch (IllegalArgumentException ex)
					{
						reportError("The function " + funcToken.image + "() cannot be applied to " + current + "!",
								new Range(funcToken.beginColumn, funcToken.endColumn));
						fail();
					}
				}
				EntityType target = function == null ? null : function.target();
				// The selection after a function is checked against the function's target type,
				// which is null if the function is unknown.
				Selection sel = peek().kind == LPAREN ? selection(target) : null;
				// Functions are appended only while the path is intact. Once a step fails, ret
				// stays null for the rest of the path and nothing more is recorded for it.
				if (ret != null && function != null)
				{
					try
					{
						NavFunctionInstance funcInst = ret.appendFunction(function, trans, sel);
						info(funcInst, funcToken, funcEnd);
					}
					catch (IllegalArgumentException ex)
					{
						// appendFunction may reject the mix of function, transitivity and
						// selection; its message is reported over the name and suffix.
						reportError(ex.getMessage(), new Range(funcToken.beginColumn, funcEnd.endColumn));
						fail();
					}
				}
				else
					ret = null;
				current = target;
			}
			if (ret != null)
				info(ret, typeToken, last);
			return ret;
		}

		/** selection := '(' [disjunction] ')' */
		private Selection selection(EntityType type) throws ParseException
		{
			// Empty parentheses yield a null selection, the same as having no selection at all.
			consume(LPAREN);
			Selection ret = null;
			if (peek().kind != RPAREN)
				ret = disjunction(type);
			consume(RPAREN);
			return ret;
		}

		/**
		 * Each side of an OR is a conjunction, so AND binds tighter: "a = 1 or b = 2 and c = 3"
		 * becomes a disjunction of "a = 1" and the conjunction of the other two.
		 */
		private Selection disjunction(EntityType type) throws ParseException
		{
			Token begin = peek();
			Selection first = conjunction(type);
			// Without OR the conjunction is returned unwrapped, so no one-element complex
			// selections are built.
			if (peek().kind != OR)
				return first;
			ComplexSelection ret = new ComplexSelection(ComplexSelection.Type.DISJUNCTION);
			if (first != null)
				ret.addSubSelection(first);
			while (peek().kind == OR)
			{
				consume(OR);
				Selection next = conjunction(type);
				// Failed conditions come back as null and are left out of the combination.
				if (next != null)
					ret.addSubSelection(next);
			}
			info(ret, begin, last);
			return ret;
		}

		private Selection conjunction(EntityType type) throws ParseException
		{
			Token begin = peek();
			Selection first = condition(type);
			// As in disjunction, a lone condition is returned without a wrapper.
			if (peek().kind != AND)
				return first;
			ComplexSelection ret = new ComplexSelection(ComplexSelection.Type.CONJUNCTION);
			if (first != null)
				ret.addSubSelection(first);
			while (peek().kind == AND)
			{
				consume(AND);
				Selection next = condition(type);
				if (next != null)
					ret.addSubSelection(next);
			}
			info(ret, begin, last);
			return ret;
		}

		private Selection condition(EntityType type) throws ParseException
		{
			// A parenthesised group restarts at disjunction, which is how an OR can sit inside an
			// AND.
			if (peek().kind == LPAREN)
			{
				consume(LPAREN);
				Selection ret = disjunction(type);
				consume(RPAREN);
				return ret;
			}
			currentlyExpectedIdentifierType = EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE_OR_ATTRIBUTE_NAME;
			Token first = consume(IDENTIFIER);
			Token typeToken = null;
			Token attrToken = first;
			// Stays null without a type prefix, and AtomicSelection then receives null for an
			// unqualified attribute.
			EntityType localType = null;
			if (peek().kind == DOT)
			{
				consume(DOT);
				currentlyExpectedIdentifierType = EXPECTED_IDENTIFIER_TYPE_ATTRIBUTE_NAME;
				typeToken = first;
				attrToken = consume(IDENTIFIER);
				localType = EntityType.fromPolicyToken(typeToken.image);
				if (localType == null)
				{
					reportError("Unknown entity type '" + typeToken.image + "'!",
							new Range(typeToken.beginColumn, typeToken.endColumn));
					fail();
				}
			}
			Token opToken = consume(CMP_OPERATOR);
			// The operator is looked up from its text as written; the lexer matched it ignoring
			// case.
			CmpOperator op = CmpOperator.getCmpOperatorFor(opToken.image);
			Token valueToken = peek();
			// The literal is consumed before the error check below, so a failed condition still
			// leaves the cursor after its value.
			Object value = literal();

			// An unknown type prefix or an unreadable literal yields no selection; both problems
			// were already reported.
			if ((typeToken != null && localType == null) || value == INVALID)
				return null;
			try
			{
				AtomicSelection ret = new AtomicSelection(localType, attrToken.image, op, value);
				info(ret, first, valueToken);
				// Without a prefix, the entity type's range falls back to the attribute token.
				// Part keys join the selection's string form with a suffix.
				info(ret + ".entityType", typeToken != null ? typeToken : attrToken,
						typeToken != null ? typeToken : attrToken);
				info(ret + ".attributeName", attrToken, attrToken);
				info(ret + ".value", valueToken, valueToken);
				return ret;
			}
			catch (IllegalArgumentException ex)
			{
				// A rejection by the AtomicSelection constructor is reported over the whole
				// condition, from its first token to the value.
				reportError(ex.getMessage(), new Range(first.beginColumn, valueToken.endColumn));
				fail();
				return null;
			}
		}

		/** Marks a literal that could not be read. */
		private static final Object INVALID = new Object();

		/**
		 * Unreadable literals return the INVALID marker rather than null, because null is itself a
		 * valid result: the value of the NULL literal.
		 */
		private Object literal() throws ParseException
		{
			Token t = peek();
			switch (t.kind)
			{
				case INTEGER_LITERAL:
					consume(t.kind);
					try
					{
						// Long.valueOf fails for values above 9223372036854775807 or below
						// -9223372036854775808, such as a twenty-digit number.
						return Long.valueOf(t.image);
					}
					catch (NumberFormatException ex)
					{
						return invalid(t, "The integer " + t.image + " is out of range!");
					}
				case FLOAT_LITERAL:
					consume(t.kind);
					// The float pattern always yields text that Double.valueOf accepts; values too
					// large become infinity rather than an error.
					return Double.valueOf(t.image);
				case STRING_LITERAL:
					consume(t.kind);
					// The closing quote is stripped only if it is there, so an unterminated
					// literal loses just its opening quote. Doubled quotes then collapse, so
					// 'it''s' gives it's.
					String body = t.image.length() >= 2 && t.image.endsWith("'")
							? t.image.substring(1, t.image.length() - 1) : t.image.substring(1);
					return body.replace("''", "'");
				case NULL_LITERAL:
					consume(t.kind);
					return null;
				case DATE_LITERAL:
					consume(t.kind);
					return date(getDateFormat(), t);
				case TIME_LITERAL:
					consume(t.kind);
					return date(getTimeFormat(), t);
				case TIMESTAMP_LITERAL:
					consume(t.kind);
					return date(getTimestampFormat(), t);
				case PARAMETER_REF:
				{
					consume(t.kind);
					// The token is consumed before the check, so a rejected reference still moves
					// the cursor past it.
					if (rejectParameterRefs)
						return invalid(t, "Parameter references are not allowed here!");
					ParameterRef ref = ParameterRefTools.parseParameterReference(t.image, null);
					if (ref == null)
						return invalid(t, "Invalid parameter reference '" + t.image + "'!");
					return ref;
				}
				default:
					throw new ParseException(last, INTEGER_LITERAL, FLOAT_LITERAL, STRING_LITERAL, NULL_LITERAL,
							DATE_LITERAL, TIME_LITERAL, TIMESTAMP_LITERAL, PARAMETER_REF);
			}
		}

		private Object date(DateFormat format, Token t) throws ParseException
		{
			try
			{
				// DateFormat is not thread-safe; locking the format serialises setLenient and
				// parse for every caller that locks the same instance.
				synchronized (format)
				{
					// Non-lenient parsing rejects out-of-range fields, such as a month of 13,
					// instead of rolling them over.
					format.setLenient(false);
					return format.parse(t.image);
				}
			}
			catch (java.text.ParseException ex)
			{
				return invalid(t, "Invalid date/time literal '" + t.image + "'!");
			}
		}

		/**
		 * Reports the message over the token and calls fail(). If fail() returns, INVALID comes
		 * back, so the caller can drop the part and keep parsing.
		 */
		private Object invalid(Token t, String message) throws ParseException
		{
			reportError(message, new Range(t.beginColumn, t.endColumn));
			fail();
			return INVALID;
		}
	}
}
