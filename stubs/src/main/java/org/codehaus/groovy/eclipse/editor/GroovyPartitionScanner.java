// Stand-in for the partition scanner of the Groovy-Eclipse editor (org.codehaus.groovy.eclipse.editor), which Maven Central
// does not serve: splits a Groovy script into code, comment and string partitions.
package org.codehaus.groovy.eclipse.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitions Groovy code into Javadoc, multi-line and single-line comments, multi-line strings ("""...""" and
 * '''...'''), double-quoted strings and single-quoted strings. Everything else is the default content type.
 */
public class GroovyPartitionScanner extends RuleBasedPartitionScanner {

	/** Content type of the multi-line strings. */
	private static final String GROOVY_MULTILINE_STRINGS = "__groovy_multiline_string";

	/** The content types this scanner emits, besides the default content type. */
	public static final String[] LEGAL_CONTENT_TYPES = new String[] { IJavaPartitions.JAVA_DOC,
			IJavaPartitions.JAVA_MULTI_LINE_COMMENT, IJavaPartitions.JAVA_SINGLE_LINE_COMMENT, IJavaPartitions.JAVA_STRING,
			IJavaPartitions.JAVA_CHARACTER, GROOVY_MULTILINE_STRINGS };

	public GroovyPartitionScanner() {
		IToken javaDoc = new Token(IJavaPartitions.JAVA_DOC);
		IToken multiLineComment = new Token(IJavaPartitions.JAVA_MULTI_LINE_COMMENT);
		IToken singleLineComment = new Token(IJavaPartitions.JAVA_SINGLE_LINE_COMMENT);
		IToken string = new Token(IJavaPartitions.JAVA_STRING);
		IToken character = new Token(IJavaPartitions.JAVA_CHARACTER);
		IToken multiLineString = new Token(GROOVY_MULTILINE_STRINGS);

		List<IPredicateRule> rules = new ArrayList<>();
		rules.add(new EndOfLineRule("//", singleLineComment));
		// the triple quoted strings before the single quoted ones, as they start alike
		rules.add(new MultiLineRule("\"\"\"", "\"\"\"", multiLineString, '\\'));
		rules.add(new MultiLineRule("'''", "'''", multiLineString, '\\'));
		rules.add(new SingleLineRule("\"", "\"", string, '\\'));
		rules.add(new SingleLineRule("'", "'", character, '\\'));
		// "/**/" is an empty comment, not the start of a Javadoc comment
		rules.add(new EmptyCommentRule(multiLineComment));
		rules.add(new MultiLineRule("/**", "*/", javaDoc, (char) 0, true));
		rules.add(new MultiLineRule("/*", "*/", multiLineComment, (char) 0, true));

		setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
	}

	/**
	 * Matches exactly the characters "/**&#47;".
	 */
	private static class EmptyCommentRule implements IPredicateRule {

		private static final char[] EMPTY_COMMENT = "/**/".toCharArray();

		private final IToken token;

		EmptyCommentRule(IToken token) {
			this.token = token;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			return evaluate(scanner, false);
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner, boolean resume) {
			int read = 0;
			for (char c : EMPTY_COMMENT) {
				int next = scanner.read();
				read++;
				if (next != c) {
					for (int i = 0; i < read; i++) {
						scanner.unread();
					}
					return Token.UNDEFINED;
				}
			}
			return token;
		}

		@Override
		public IToken getSuccessToken() {
			return token;
		}
	}

}
