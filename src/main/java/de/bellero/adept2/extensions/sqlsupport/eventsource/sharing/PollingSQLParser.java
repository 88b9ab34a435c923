/*
 * Parses a polling SQL statement into a PollingSQL made of three parts: the SQL text with each
 * ${conditions:...} element replaced by the placeholder ${conditions}, the parsed conditions, and
 * the distinct parameter references used by their key columns. parse walks the statement one
 * character at a time, with pos as the index of current; ordinary characters are copied to
 * cleanSQL unchanged. An element holds key-column assignments such as name = %ref% or name =
 * "string", separated by commas. These may be followed by ':' and a quoted condition expression,
 * and the element ends with '}'. The statement must contain at least one element and no parameter
 * reference outside the elements.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.util.ArgChecks;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PollingSQLParser {
	private static final String CONDITIONS = "{conditions:";
	
	private final String sql;
	private int pos;
	private char current;
	private final StringBuilder buffer;
	/**
	 * buffer is reused for column names and delimited strings; cleanSQL collects the output text
	 * and is presized to the statement length.
	 */
	private final StringBuilder cleanSQL;
	
	public PollingSQLParser(String statement) {
		ArgChecks.notNull(statement, "statement");
		this.sql = statement;
		// Starts before the first character so that the first nextChar in parse lands on index 0;
		// an empty statement therefore fails there with 'unexpected end'.
		this.pos = -1;
		this.cleanSQL = new StringBuilder(0);
		this.cleanSQL.ensureCapacity(this.sql.length());
		this.buffer = new StringBuilder();
	}
	
	public PollingSQL parse()
	throws ParseException {
		
		List<PollingSQL.Condition> conditions = new ArrayList<>();
		List<ParameterRef> keyColumnParamRefs = new ArrayList<>(); // all list elements must be distinct
		Map<String, String> keyColumns;
		String conditionString;
		
		do {
			nextChar();
			
			// Matches '$' followed by the 12 characters of {conditions:, and skipNextChars then
			// moves 13 positions, from '$' to the first character after the colon.
			if (current == '$' && hasNextChars(CONDITIONS.length())
					&& CONDITIONS.equals(getNextChars(CONDITIONS.length()))) {
				keyColumns = new HashMap<String, String>();
				conditionString = null;
				skipNextChars(CONDITIONS.length());
				
				// read key-columns
				while(true) {
				
					skipWhitespace();
					
					// read column name
					buffer.setLength(0);
					// Collects the column name up to '='. Whitespace ends the name and must be
					// followed by '='. A ':' met before any name character means the element has
					// only a condition expression.
					while (true) {
						if (Character.isWhitespace(current)) {
							skipWhitespace();
							if (current != '=') {
								throw newException(
										String.format(
												"'=' expected after column name, found '%s' instead",
												current));
							}
						}
						if (current == ':') {
							if (buffer.length() == 0) {
								// no key column, only a conditional expression
								break;
							} else {
								throw newException(
										String.format(
												"'=' expected after column name, found '%s' instead",
												current));
							}
						}
						if (current != '=') {
							buffer.append(current); // collect key-column name
							nextChar();
						} else {
							break;
						}
					}
					
					// Leaves the assignment loop without a key column; the condition expression is
					// read below.
					if (current == ':') {
						// no column value to read
						break;
					}
					
					// read column value
					String columnName = buffer.toString();
					String columnValue;
					nextChar();
					skipWhitespace();
					// A %...% value is kept verbatim, with delimiters and escapes, and must parse
					// as a parameter reference; a quoted value loses its quotes and escapes.
					if (current == '%') {
						// parameter reference
						String paramRefString = readDelimitedString('%', '\\', true);
						ParameterRef paramRef = ParameterRefTools.parseParameterReference(paramRefString, null);
						if (paramRef == null) {
							throw newException(
									String.format(
											"'%s' was expected to be a parameter reference", 
											paramRefString));
						} else {
							columnValue = paramRefString;
						}
					} else if (current == '"') {
						// SQL string
						columnValue = readDelimitedString('"', '\\', false);
					} else {
						throw newException(
								String.format(
										"'%%' or '\"' expected, found '%s' instead",
										current));
					}
					
					// readDelimitedString leaves current on the closing delimiter, so the cursor
					// steps past it before looking for ',' or the end of the list.
					nextChar();
					skipWhitespace();
					// A column name repeated in the same element overwrites the earlier value.
					keyColumns.put(columnName, columnValue);
					
					// make sure the value references at least one parameter and no other one
					ParameterRef[] keyColParamRefs = ParameterRefTools.listParameterReferences(columnValue, null);
					// Even a quoted SQL string must embed a reference, and all references in one
					// value must point to the same parameter.
					if (keyColParamRefs.length == 0) {
						throw newException(
								String.format(
										"value of key column '%s' must contain at least one parameter reference: %s",
										columnName,
										columnValue));
					}
					
					if (keyColParamRefs.length > 1) {
						// all references must refer to the same parameter
						ParameterRef first = keyColParamRefs[0];
						for (ParameterRef other : keyColParamRefs) {
							if (!first.equals(other)) {
								throw newException(
										String.format(
												"value of key column '%s' must not reference two or more different parameters: %s",
												columnName,
												columnValue));
							}
						}
					}
					
					// List.contains keeps keyColumnParamRefs free of duplicates across all
					// elements, in first-seen order.
					if (!keyColumnParamRefs.contains(keyColParamRefs[0])) {
						keyColumnParamRefs.add(keyColParamRefs[0]);
					}
					
					// Any character other than ',' ends the assignments; that character must then
					// be ':' or '}'.
					if (current == ',') {
						nextChar();
					} else {
						break;
					}
				}
				
				if (current == ':') {
					// there is a conditional-expression
					// read it as a string
					nextChar(true);
					conditionString = readDelimitedString('"', '\\', false);
					nextChar(true);
				}
				
				if (current != '}') {
					throw newException(
							String.format("'}' expected, found '%s' instead", current));
				}
				
				conditions.add(new PollingSQL.Condition(keyColumns, conditionString));
				// The loop's next nextChar moves past '}', so none of the element's characters
				// reach cleanSQL.
				cleanSQL.append("${conditions}");
			} else {
				cleanSQL.append(current);
			}
		} while (hasNextChar());
		
		// check at least one condition
		if (conditions.isEmpty()) {
			throw new ParseException("the SQL must at least contain one ${conditions}-element", pos);
		}
		
		// check for parameter references outside of ${conditions}-elements
		if (ParameterRefTools.findParameterReferences(cleanSQL.toString(), null).length > 0) {
			throw new ParseException("the SQL must not contain parameter references outside of ${conditions}-elements", pos);
		}
		
		return new PollingSQL(cleanSQL.toString(), conditions, keyColumnParamRefs);
	}
	
	private boolean hasNextChar() {
		return hasNextChars(1);
	}
	
	private boolean hasNextChars(int nextChars) {
		// True when the characters at pos+1 through pos+nextChars exist; for example, with length
		// 10 and pos 8 one more character exists, but two do not.
		if (pos + nextChars < sql.length()) {
			return true;
		}
		return false;
	}
	
	private String getNextChars(int count)
	throws ParseException {
		ensureHasNextChars(count);
		return sql.substring(pos+1, pos+1+count);
	}
	
	private void nextChar()
	throws ParseException {
		moveCursor(1);
	}
	
	private void nextChar(boolean skipWhitespace)
	throws ParseException {
		moveCursor(1);
		if (skipWhitespace) {
			skipWhitespace();
		}
	}
	
	private void skipNextChars(int nextChars)
	throws ParseException {
		// Moves past the current character and nextChars more, landing on the character that
		// follows them.
		moveCursor(nextChars+1);
	}
	
	private void moveCursor(int offset)
	throws ParseException {
		// Every move is bounds-checked, so running past the end, for example in an unterminated
		// element or string, raises ParseException instead of an index error.
		pos += offset;
		ensureHasNextChars(0);
		current = sql.charAt(pos);
	}
	
	private void skipWhitespace()
	throws ParseException {
		while (Character.isWhitespace(current)) {
			nextChar();
		}
	}
	
	private void ensureHasNextChars(int count)
	throws ParseException {
		// A count of 0 checks that pos itself is inside the statement.
		if (pos + count >= sql.length()) {
			throw newException(String.format("unexpected end: %s", sql));
		}
	}
	
	private ParseException newException(String message) {
		return new ParseException(message, pos);
	}
	
	/**
	 * Reads from current, taken as the opening delimiter, up to the next unescaped delimiter, and
	 * leaves current on it. With includeDelimiter the text is kept verbatim, with both delimiters
	 * and all escapes. Otherwise the delimiters are dropped, a doubled escape becomes one and an
	 * escaped delimiter becomes the delimiter.
	 */
	private String readDelimitedString(char delimiter, char escape, boolean includeDelimiter)
	throws ParseException {
		
		buffer.setLength(0);
		
		if (includeDelimiter) {
			buffer.append(current);
		}
		
		// escCount counts consecutive escapes just read. An odd count means the next character is
		// escaped; an even count means the escapes paired off.
		int escCount = 0;
		while (true) {
			nextChar();
			
			if (includeDelimiter) {
				buffer.append(current);
			}
			
			if (current == delimiter) {
				if (escCount % 2 == 0) {
					// unescaped
					return buffer.toString();
				}
				// Example: for "a\"b" the escape is appended with escCount 1, then the quote
				// overwrites it, giving a"b; a doubled escape keeps one backslash and leaves
				// escCount at 2, so a following quote closes the string.
				if (!includeDelimiter) {
					// the escaped delimiter replaces the escape kept before it
					buffer.setCharAt(buffer.length() - 1, current);
				}
				escCount = 0;
			} else if (current == escape) {
				if (!includeDelimiter && escCount % 2 == 0) {
					buffer.append(current);
				}
				escCount++;
			} else {
				if (!includeDelimiter) {
					buffer.append(current);
				}
				escCount = 0;
			}
		}
	}
}
