/*
 * An abstract Eclipse view that adds an identifier, which subclasses must supply, and an optional
 * visibility rule that subclasses may override.
 */
package de.bellero.adept2.ui.extraview;

import org.eclipse.ui.part.ViewPart;

/**
 * A view of the client that can be shown as {@link ExtraView}.
 */
public abstract class BelleRoViewPart extends ViewPart {

	/**
	 * @return the ID of this view
	 */
	public abstract String getID();

	/**
	 * @return the staff assignment rule whose members may see this view, or null if the rule of
	 *         the extension that contributes the view applies
	 */
	public String getSar() {
		return null;
	}
}
