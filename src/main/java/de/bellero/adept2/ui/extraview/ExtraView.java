/*
 * Contract for an extra view reached through a link: it supplies its view part, a localized link
 * text and an image, and reacts when the link is activated.
 */
package de.bellero.adept2.ui.extraview;

import java.util.Locale;

import org.eclipse.swt.events.TypedEvent;

public interface ExtraView {
    public BelleRoViewPart getViewPart();

    public String getLinkText(Locale locale);

    public String getLinkImage();

    public void linkActivated(TypedEvent event);

    public boolean isVisible();
}
