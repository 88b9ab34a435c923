/*
 * Named unit holding a mutable list of script files; callers add files through the list that
 * getScriptFiles returns, since no other method changes it.
 */
package de.bellero.adept2.tools.prepdb;

import de.bellero.adept2.util.NullArgumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups several scripts.
 */
class ScriptUnit {
	/**
	 * ScriptGroup sorts units with these names ahead of all others.
	 */
	public static final String UNIT_NAME_CREATE = "Create";
	public static final String UNIT_NAME_DROP = "Drop";

	private String name;
	private List<File> scripts;

	public ScriptUnit(String name) {
		scripts = new ArrayList<File>();

		if (name == null)
			throw new NullArgumentException();

		this.name = name;

	}

	public String getName() {
		return name;
	}

	public List<File> getScriptFiles() {
		return scripts;
	}
}
