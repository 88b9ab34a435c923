/*
 * Adds the template object itself to the template ID of LightWeightProcess.
 */
package de.bellero.adept2.model.processmodel;

/**
 * A subprocess whose template is embedded in the node.
 */
public interface EmbeddedProcess extends LightWeightProcess {

	Template getTemplate();
}
