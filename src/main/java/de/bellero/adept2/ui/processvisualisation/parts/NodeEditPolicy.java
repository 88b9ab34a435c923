/*
 * Component edit policy with no overrides of the inherited behaviour.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.gef.editpolicies.ComponentEditPolicy;

public class NodeEditPolicy extends ComponentEditPolicy {
}
