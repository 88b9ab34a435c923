package de.bellero.adept2.model.events.sources;

/**
 * A polling mail source that raises events only for the mails its filters accept.
 */
public interface FilteredMailSource extends PollingMailSource {
}
