package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.FileEvent;

/**
 * A polling source of {@link FileEvent}s.
 */
public interface PollingFileSource extends PollingSource<FileEvent> {
}
