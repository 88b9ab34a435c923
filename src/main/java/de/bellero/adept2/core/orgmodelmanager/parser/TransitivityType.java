/*
 * The parser picks the constant from what follows a function name: nothing, '+' or '*'.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * How a navigation function of an org policy is applied: once (NONE), transitively ("+",
 * REGULAR), or transitively including the source entity ("*", INCLUDE_SOURCE).
 */
public enum TransitivityType {
	NONE,
	REGULAR,
	INCLUDE_SOURCE
}
