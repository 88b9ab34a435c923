package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfoContainer;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.Range;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType;

import java.text.DateFormat;

/**
 * Shared state and error reporting for the policy parser. Subclasses supply the grammar entry
 * points, and the public parse methods wrap them.
 */
abstract class OrgPolicyParserBase
{
	OrgPolicyReport report;
	boolean reportOnly;
	boolean binaryReport;
	boolean rejectParameterRefs;
	TokenInfoContainer tokenInfos;
	boolean failed = false;
	DateFormat dateFormat;
	DateFormat timeFormat;
	DateFormat timestampFormat;
	
	abstract EntityExpression inputOrgPolicy() throws ParseException;
	abstract AtomicEntityExpression inputAtomicEntityExpression() throws ParseException;
	
	/**
	 * In binary-report mode, detailed messages are not collected, so the first failure aborts
	 * parsing at once. Otherwise parsing continues so that more errors can be recorded.
	 */
	void fail() throws ParseException
	{
		failed = true;
		if (this.binaryReport)
			throw new ParseException();
	}

	/**
	 * An expression is returned only if no error was seen and the parser is not in report-only
	 * mode.
	 */
	boolean build()
	{
		return !failed && !reportOnly;
	}
	
	/**
	 * Detailed entries are written only when a report exists and binary mode is off.
	 */
	boolean createReport()
	{
		return this.report != null && !this.binaryReport;
	}
	
	void reportWarning(String message, Range... errorRanges)
	{
		if (createReport())
			this.report.addEntry(ResultType.WARNING, message, errorRanges);
	}

	/**
	 * The failed flag is set even when no entry is written, so build() returns false from now on.
	 */
	void reportError(String message, Range... errorRanges)
	{
		this.failed = true;
		if (createReport())
			this.report.addEntry(ResultType.ERROR, message, errorRanges);
	}
	
	/**
	 * The format is created on first use and then reused by this parser instance; the other two
	 * getters work the same way.
	 */
	DateFormat getDateFormat()
	{
		if (this.dateFormat == null)
			this.dateFormat = OrgModelTools.createDateFormat();
		return this.dateFormat;
	}
	
	DateFormat getTimeFormat()
	{
		if (this.timeFormat == null)
			this.timeFormat = OrgModelTools.createTimeFormat();
		return this.timeFormat;
	}
	
	DateFormat getTimestampFormat()
	{
		if (this.timestampFormat == null)
			this.timestampFormat = OrgModelTools.createTimestampFormat();
		return this.timestampFormat;
	}

	/**
	 * Attempts to parse an atomic policy expression from the given input.
	 * 
	 * @return the parsed atomic policy expression, null if the parsing result in errors and/or the given input does not represent an atomic policy expression
	 */
	public AtomicEntityExpression parseAtomicEntityExpression()
	{
		try
		{
			AtomicEntityExpression expr = inputAtomicEntityExpression();
			
			// ensure that no errors were reported and that the expression should be built
			if (build())
				return expr;
		}
		catch (ParseException e)
		{
			this.failed = true;
			if (createReport())
				createReportEntryFromException(e);
		}
		finally
		{
			// In binary mode this single generic entry is the only thing the report receives about
			// a failure.
			if (this.failed && this.binaryReport)
				this.report.addEntry(ResultType.ERROR, "The parsing failed!");
		}
		
		// otherwise: parsing failed and/or expression is invalid
		return null;
	}
	
	/**
	 * Attempts to parse an organizational policy from the given input.
	 * 
	 * @return the parsed organizational policy, null if the parsing result in errors and/or the given input does not represent a full
	 * 			organizational policy
	 */
	public EntityExpression parseOrgPolicy()
	{
		try
		{
			EntityExpression expr = inputOrgPolicy();
			
			// ensure that no errors were reported and that the expression should be built
			if (build())
				return expr;
		}
		catch (ParseException e)
		{
			this.failed = true;
			if (createReport())
				createReportEntryFromException(e);
		}
		finally
		{
			if (this.failed && this.binaryReport)
				this.report.addEntry(ResultType.ERROR, "The parsing failed!");
		}
		
		// otherwise: parsing failed and/or expression is invalid
		return null;
	}

	static final int EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE = 0;
	static final int EXPECTED_IDENTIFIER_TYPE_FUNCTION = 1;
	static final int EXPECTED_IDENTIFIER_TYPE_ATTRIBUTE_NAME = 2;
	static final int EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE_OR_ATTRIBUTE_NAME = 3;
	
	/**
	 * Set by the grammar before an identifier is read. It is consulted only when token kind 25 is
	 * among the expected kinds, to say which kind of name was wanted.
	 */
	int currentlyExpectedIdentifierType;

	private void createReportEntryFromException(ParseException e)
	{
		// Without a current token there is no position to attach the entry to.
		if (!createReport() || e.currentToken == null)
			return;
		
		StringBuilder s = new StringBuilder();
		// The offending token is the one after the last consumed token; its columns become the
		// error range.
		Token enc = e.currentToken.next;
		
		s.append("Encountered ");
		if (enc.kind == 0)
			s.append("end of policy");
		else
		{
			s.append("'");
			s.append(enc.image);
			s.append("'");
		}
		
		s.append(" but expected ");
		
		boolean literalExpected = false;
		boolean first = true;
		// Only the first kind of each expected sequence is named, and the names are joined with "
		// or ". For example, expected kinds 6 and 8 at token x give "Encountered 'x' but expected
		// ')' or 'OR'!".
		for (int i = 0, length = e.expectedTokenSequences.length; i < length; ++i)
		{
			String expected = null;
			
			switch (e.expectedTokenSequences[i][0])
			{
				case 0:
					expected = "end of policy";
					break;
					
				case 5:
					expected = "'('";
					break;
					
				case 6:
					expected = "')'";
					break;
					
				case 7:
					expected = "comparison operator";
					break;
					
				case 8:
					expected = "'OR'";
					break;
					
				case 9:
					expected = "'AND'";
					break;
					
				case 10:
					expected = "'EXCEPT'";
					break;
					
				case 11:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					// all literal kinds are reported only once
					if (!literalExpected)
					{
						expected = "a literal";
						literalExpected = true;
					}
					break;
					
				case 21:
					expected = "a parameter reference";
					break;
					
				case 22:
					expected = "'.'";
					break;
					
				case 23:
					expected = "'+'";
					break;
				
				case 24:
					expected = "'*'";
					break;
					
				// Kind 25 is named after currentlyExpectedIdentifierType. An unmatched value
				// leaves expected null, so nothing is appended.
				case 25:
					switch (this.currentlyExpectedIdentifierType)
					{
						case OrgPolicyParserBase.EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE:
							expected = "an entity type";
							break;
							
						case OrgPolicyParserBase.EXPECTED_IDENTIFIER_TYPE_FUNCTION:
							expected = "a function";
							break;
							
						case OrgPolicyParserBase.EXPECTED_IDENTIFIER_TYPE_ATTRIBUTE_NAME:
							expected = "an attribute name";
							break;
							
						case OrgPolicyParserBase.EXPECTED_IDENTIFIER_TYPE_ENTITY_TYPE_OR_ATTRIBUTE_NAME:
							expected = "an entity type or an attribute name";
							break;
					}
					break;
					
				case 29:
					// this token kind is not reported
					continue;

				default:
					// Any other kind falls back to its token image text.
					expected = OrgPolicyParserCoreConstants.tokenImage[e.expectedTokenSequences[i][0]];
					break;
			}
			
			// Null entries are skipped so that repeated literal kinds and skipped kinds add no
			// stray " or ".
			if (expected != null)
			{
				if (first)
					first = false;
				else
					s.append(" or ");
				
				s.append(expected);
			}
		}
		
		s.append("!");
		
		// report parse exception
		reportError(s.toString(), new Range(enc.beginColumn, enc.endColumn));
	}
}
