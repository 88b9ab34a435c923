/*
 * The three template usages that setTemplateUsage can select.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data;

public enum PossibleTemplateUsage {

	EMBEDDED,
	REFERENCED,
	FORKED;

}
