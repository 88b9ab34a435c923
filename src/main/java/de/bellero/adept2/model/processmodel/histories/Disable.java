/*
 * StateChange subtype with no fields of its own; the class alone distinguishes it.
 */
package de.bellero.adept2.model.processmodel.histories;

public class Disable extends StateChange {
}
