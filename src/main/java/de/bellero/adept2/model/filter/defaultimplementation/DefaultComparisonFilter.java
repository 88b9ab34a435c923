/*
 * Tests objects by reading a value through an Attribute and comparing it with a fixed right-hand
 * side under a ComparisonOperator. MATCHES and LIKE turn the right-hand side into a regular
 * expression that is compiled on first use and cached; LIKE first translates * and ? wildcards and
 * matches case-insensitively. All other operators use the value's compareTo. Sentinel values and
 * null never match.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.regex.Pattern;

public class DefaultComparisonFilter implements ComparisonFilter, Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 6820868792325364104L;

	protected final ComparisonOperator operator;

	protected final Attribute leftHandSide;

	protected final Comparable<?> rightHandSide;

	/**
	 * Built lazily by matches. Operator and right-hand side are final, so the one cached pattern
	 * stays valid for the life of the object.
	 */
	protected Pattern compiledRegEx;

	public DefaultComparisonFilter(ComparisonOperator operator, Attribute leftHandSide, Comparable<?> rightHandSide) {
		super();
		ArgChecks.notNull(operator, "operator");
		ArgChecks.notNull(leftHandSide, "leftHandSide");
		ArgChecks.notNull(rightHandSide, "rightHandSide");
		this.operator = operator;

		// Rejects attributes whose value type is neither Comparable nor primitive; primitive value
		// types are accepted as well.
		if ((!Comparable.class.isAssignableFrom(leftHandSide.getValueType())
				&& !leftHandSide.getValueType().isPrimitive())) {
			throw new IllegalArgumentException("Attribute must implement Comparable interface!");
		}
		this.leftHandSide = leftHandSide;
		this.rightHandSide = rightHandSide;
	}

	@Override
	public ComparisonOperator getOperator() {
		return this.operator;
	}

	@Override
	public Attribute getLeftHandSide() {
		return this.leftHandSide;
	}

	@Override
	public Comparable<?> getRightHandSide() {
		return this.rightHandSide;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean matches(Object obj) {

		Object value = this.leftHandSide.getValue(obj);
		boolean rv;

		// INVALID_VALUE, NULL_ON_PATH and null all give false, so even NOTEQUALS does not match
		// them.
		if (Attribute.INVALID_VALUE == value || Attribute.NULL_ON_PATH == value || value == null) {
			rv = false;

		} else {
			switch (operator) {
			case MATCHES:
				if (compiledRegEx == null) {
					compiledRegEx = Pattern.compile(this.rightHandSide.toString());
				}
				// matches() requires the whole string to match: pattern "ab" does not match "abc".
				rv = compiledRegEx.matcher(value.toString()).matches();
				break;
			case LIKE:
				if (compiledRegEx == null) {
					compiledRegEx = Pattern.compile(replaceWildcards(this.rightHandSide.toString()),
							Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				}
				rv = compiledRegEx.matcher(value.toString()).matches();
				break;
			default:

				// The right-hand side must be of a type that the value's compareTo accepts, for
				// example an Integer value with an Integer right-hand side.
				int comp = ((Comparable<Object>) value).compareTo(this.rightHandSide);

				switch (operator) {
				case EQUALS:
					rv = comp == 0;
					break;
				case NOTEQUALS:
					rv = comp != 0;
					break;
				case LESS:
					rv = comp < 0;
					break;
				case LESSEQUAL:
					rv = comp <= 0;
					break;
				case GREATER:
					rv = comp > 0;
					break;
				case GREATEREQUAL:
					rv = comp >= 0;
					break;
				default:
					throw new RuntimeException("Unknown operator!");
				}
			}

		}

		return rv;

	}

	@Override
	public String toString() {
		return new StringBuilder(this.leftHandSide.toString()).append(" ").append(this.operator).append(" ")
				.append(this.rightHandSide).toString();
	}

	@Override
	public boolean equals(Object other) {
		// Any ComparisonFilter implementation can be equal, since the comparison goes through its
		// getters.
		boolean ret = other instanceof ComparisonFilter;
		if (!ret) {
			return ret;
		}
		ComparisonFilter filter = (ComparisonFilter) other;
		ret = getOperator().equals(filter.getOperator());
		if (!ret) {
			return ret;
		}
		ret = getLeftHandSide().equals(filter.getLeftHandSide());
		if (!ret) {
			return ret;
		}
		ret = getRightHandSide().equals(filter.getRightHandSide());
		return ret;
	}

	@Override
	public int hashCode() {
		HashCalc hash = new HashCalc(ComparisonFilter.class);
		hash.feed(this.operator);
		hash.feed(this.leftHandSide);
		hash.feed(this.rightHandSide);
		return hash.hashCode();
	}

	/**
	 * Converts a LIKE wildcard into a regular expression: * becomes .*, ? becomes a
	 * single-character dot, and regex metacharacters are escaped with a backslash. Example: a*b?.c
	 * becomes a.*b.\.c.
	 */
	protected static String replaceWildcards(String wildcard) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			switch (c) {
			case '*':
				buffer.append(".*");
				break;
			case '?':
				buffer.append('.');
				break;
			case '.':
			case '[':
			case ']':
			case '\\':
			case '(':
			case ')':
			case '{':
			case '}':
			case '+':
			case '^':
			case '$':
			case '|':
				buffer.append('\\').append(c);
				break;
			default:
				buffer.append(c);
			}
		}

		return buffer.toString();
	}
}
