/*
 * Filters file names by a fixed, non-null suffix, accepting a name only when it ends with it.
 */
package de.bellero.adept2.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a suffix (e.g. ".xml").
 */
public class FileSuffixFilter implements FilenameFilter {

	protected final String suffix;

	/**
	 * @param suffix the suffix of the accepted file names (case-sensitive)
	 */
	public FileSuffixFilter(String suffix) {
		this.suffix = ArgChecks.notNull(suffix, "suffix");
	}

	@Override
	public boolean accept(File dir, String name) {
		// The directory is ignored and the match is case-sensitive, so "a.XML" is rejected for
		// ".xml".
		return name.endsWith(suffix);
	}
}
