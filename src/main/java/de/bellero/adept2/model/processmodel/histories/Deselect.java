/*
 * StateChange subtype adding nothing; only its class sets these entries apart.
 */
package de.bellero.adept2.model.processmodel.histories;

public class Deselect extends StateChange {
}
