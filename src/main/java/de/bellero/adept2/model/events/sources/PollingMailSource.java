package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.MailEvent;

/**
 * A polling source of {@link MailEvent}s.
 */
public interface PollingMailSource extends PollingSource<MailEvent> {
}
