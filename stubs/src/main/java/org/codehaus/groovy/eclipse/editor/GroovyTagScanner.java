// Stand-in for the code scanner of the Groovy-Eclipse editor (org.codehaus.groovy.eclipse.editor), which Maven Central does
// not serve: colours keywords, types, numbers, annotations, brackets and operators of Groovy code.
package org.codehaus.groovy.eclipse.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Scans the code partition of a Groovy script. The colours are looked up in the colour manager under the keys
 * "groovy.editor.highlight.&lt;kind&gt;.color" that {@link GroovyColorManager} binds.
 */
public class GroovyTagScanner extends RuleBasedScanner {

	private static final String PREFIX = "groovy.editor.highlight.";

	private static final List<String> JAVA_KEYWORDS = Arrays.asList("abstract", "assert", "break", "case", "catch", "class",
			"const", "continue", "default", "do", "else", "enum", "extends", "final", "finally", "for", "goto", "if",
			"implements", "import", "instanceof", "interface", "native", "new", "package", "private", "protected", "public",
			"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try",
			"volatile", "while", "true", "false", "null");

	private static final List<String> JAVA_TYPES = Arrays.asList("boolean", "byte", "char", "double", "float", "int",
			"long", "short", "void");

	private static final List<String> GJDK_WORDS = Arrays.asList("def", "as", "in", "it", "trait", "println", "print",
			"printf", "each", "eachWithIndex", "collect", "find", "findAll", "any", "every", "inject", "with", "use",
			"times", "upto", "downto", "step", "sleep");

	private static final String BRACKETS = "()[]{}";

	private static final String OPERATORS = "+-*/%=<>!&|^~?:.";

	private final IColorManager manager;

	/**
	 * @param manager
	 *            the colour manager the colours are taken from
	 * @param activityParameters
	 *            names coloured as activity parameters, or null
	 * @param scriptingExtensions
	 *            names coloured as scripting extensions, or null
	 * @param additionalGJDKWords
	 *            further words coloured as Groovy keywords and methods, or null
	 */
	public GroovyTagScanner(IColorManager manager, List<String> activityParameters, List<String> scriptingExtensions,
			List<String> additionalGJDKWords) {
		this.manager = manager;

		IToken defaultToken = token("default");
		WordRule words = new WordRule(new IWordDetector() {
			@Override
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			@Override
			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, defaultToken);
		addWords(words, JAVA_KEYWORDS, token("javakeywords"));
		addWords(words, JAVA_TYPES, token("javatypes"));
		addWords(words, GJDK_WORDS, token("gjdk"));
		addWords(words, additionalGJDKWords, token("gjdk"));
		addWords(words, activityParameters, token("activityParameter"));
		addWords(words, scriptingExtensions, token("scriptingExtension"));
		words.addWord("return", token("return"));

		List<IRule> rules = new ArrayList<>();
		rules.add(new WhitespaceRule(new IWhitespaceDetector() {
			@Override
			public boolean isWhitespace(char c) {
				return Character.isWhitespace(c);
			}
		}));
		rules.add(new AnnotationRule(token("annotation")));
		rules.add(words);
		rules.add(new NumberRule(token("numbers")));
		rules.add(new CharacterRule(BRACKETS, token("bracket")));
		rules.add(new CharacterRule(OPERATORS, token("operator")));
		setRules(rules.toArray(new IRule[rules.size()]));
		setDefaultReturnToken(defaultToken);
	}

	private IToken token(String kind) {
		return new Token(new TextAttribute(manager.getColor(PREFIX + kind + ".color")));
	}

	private static void addWords(WordRule rule, List<String> words, IToken token) {
		if (words != null) {
			for (String word : words) {
				rule.addWord(word, token);
			}
		}
	}

	/**
	 * Matches one character of the given set.
	 */
	private static class CharacterRule implements IRule {

		private final String chars;

		private final IToken token;

		CharacterRule(String chars, IToken token) {
			this.chars = chars;
			this.token = token;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			if (c != ICharacterScanner.EOF && chars.indexOf(c) >= 0) {
				return token;
			}
			scanner.unread();
			return Token.UNDEFINED;
		}
	}

	/**
	 * Matches '@' followed by a (qualified) name.
	 */
	private static class AnnotationRule implements IRule {

		private final IToken token;

		AnnotationRule(IToken token) {
			this.token = token;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			if (scanner.read() != '@') {
				scanner.unread();
				return Token.UNDEFINED;
			}
			int c = scanner.read();
			if (c == ICharacterScanner.EOF || !Character.isJavaIdentifierStart((char) c)) {
				scanner.unread();
				scanner.unread();
				return Token.UNDEFINED;
			}
			do {
				c = scanner.read();
			} while (c != ICharacterScanner.EOF && (Character.isJavaIdentifierPart((char) c) || c == '.'));
			scanner.unread();
			return token;
		}
	}
}
