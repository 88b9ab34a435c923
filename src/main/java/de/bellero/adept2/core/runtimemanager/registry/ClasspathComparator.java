package de.bellero.adept2.core.runtimemanager.registry;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Is used to determine which of two libs is "smaller" considering the classpath. The following order is defined.<br>
 * (1) custom theme directory<br>
 * (2) custom theme jar<br>
 * (3) default theme directory<br>
 * (4) default theme jar<br>
 * All other entries are considered equal.
 */
public class ClasspathComparator implements Comparator<String>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The separator is platform dependent, so a directory entry matches only if it ends with the
	 * local separator.
	 */
	private static final String CUSTOM_THEME_DIR = new StringBuilder("-customtheme").append(File.separatorChar)
			.toString();
	private static final String CUSTOM_THEME_JAR = "-customtheme.jar";
	private static final String DEFAULT_THEME_DIR = new StringBuilder("-defaulttheme").append(File.separatorChar)
			.toString();
	private static final String DEFAULT_THEME_JAR = "-defaulttheme.jar";

	/**
	 * Ranks: custom dir, custom jar, default dir, default jar, everything else. Equal ranks
	 * compare as 0, so a stable sort keeps their input order. For example, "x-customtheme.jar" vs
	 * "y-defaulttheme.jar" gives -1. Null arguments throw NullPointerException.
	 */
	@Override
	public int compare(String s1, String s2) {
		int cmpRet;
		if (s1.endsWith(CUSTOM_THEME_DIR) && s2.endsWith(CUSTOM_THEME_DIR)) {
			cmpRet = 0;
		} else if (s1.endsWith(CUSTOM_THEME_DIR)) {
			cmpRet = -1;
		} else if (s2.endsWith(CUSTOM_THEME_DIR)) {
			cmpRet = 1;
		} else if (s1.endsWith(CUSTOM_THEME_JAR) && s2.endsWith(CUSTOM_THEME_JAR)) {
			cmpRet = 0;
		} else if (s1.endsWith(CUSTOM_THEME_JAR)) {
			cmpRet = -1;
		} else if (s2.endsWith(CUSTOM_THEME_JAR)) {
			cmpRet = 1;
		} else if (s1.endsWith(DEFAULT_THEME_DIR) && s2.endsWith(DEFAULT_THEME_DIR)) {
			cmpRet = 0;
		} else if (s1.endsWith(DEFAULT_THEME_DIR)) {
			cmpRet = -1;
		} else if (s2.endsWith(DEFAULT_THEME_DIR)) {
			cmpRet = 1;
		} else if (s1.endsWith(DEFAULT_THEME_JAR) && s2.endsWith(DEFAULT_THEME_JAR)) {
			cmpRet = 0;
		} else if (s1.endsWith(DEFAULT_THEME_JAR)) {
			cmpRet = -1;
		} else if (s2.endsWith(DEFAULT_THEME_JAR)) {
			cmpRet = 1;
		} else {
			cmpRet = 0;
		}
		return cmpRet;
	}
}
