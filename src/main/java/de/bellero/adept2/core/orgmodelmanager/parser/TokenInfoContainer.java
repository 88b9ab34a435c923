/*
 * Maps parsed parts to their text positions; the parser fills it and callers read it afterwards.
 * Putting a key twice keeps only the latest position, and lookups rely on the keys' equals and
 * hashCode.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects, while an org policy is parsed, where its parts stand in the text. Keys are the
 * parsed objects (expressions, selections, function instances) or, for their parts, the
 * object's string form with a suffix such as ".attributeName".
 */
public class TokenInfoContainer {

	private final Map<Object, TokenInfo> infos = new HashMap<>();

	public void put(Object key, TokenInfo info) {
		infos.put(key, info);
	}

	/** @return the position of the given part, null if unknown */
	public TokenInfo get(Object key) {
		return infos.get(key);
	}
}
