/*
 * Supplies one shared DefaultExpressionEngine for Commons Configuration trees. It is built from
 * the default symbols with the attribute end removed and the index start and end markers cleared.
 * A helper installs it on a configuration when that configuration is hierarchical.
 */
package de.bellero.adept2.util;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.DefaultExpressionEngine;
import org.apache.commons.configuration2.tree.DefaultExpressionEngineSymbols;

/**
 * The expression engine used for the hierarchical configurations of the platform: like the default one,
 * but without an attribute end and without index markers, so attribute names and keys are taken as they
 * are written.
 */
public final class BelleRoExpressionEngine {

	/** The engine (immutable, shared). */
	public static final DefaultExpressionEngine INSTANCE = new DefaultExpressionEngine(
			new DefaultExpressionEngineSymbols.Builder(DefaultExpressionEngineSymbols.DEFAULT_SYMBOLS)
					.setAttributeEnd(null).setIndexStart("").setIndexEnd("").create());

	private BelleRoExpressionEngine() {
	}

	/**
	 * Sets the engine on the configuration if it is a hierarchical one; other configurations are left as
	 * they are.
	 *
	 * @return the given configuration
	 */
	public static <C extends Configuration> C setExpressionEngine(C configuration) {
		// Non-hierarchical configurations have no expression engine to set; returning the argument
		// lets the call be used inline.
		if (configuration instanceof HierarchicalConfiguration<?>) {
			((HierarchicalConfiguration<?>) configuration).setExpressionEngine(INSTANCE);
		}
		return configuration;
	}
}
