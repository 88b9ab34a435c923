/*
 * Subclasses call markFile while handling an event to rename or delete its file. The constructor
 * reads the critical flag, the delete switch and the suffix from the configuration, and rejects a
 * missing suffix when renaming. A failure to mark comes out as an EventHandlingException carrying
 * the handler's critical flag. So the second handler that reaches an already marked file fails
 * instead of handling it again.
 */
package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration2.Configuration;

/**
 * Base of the file event handlers that mark the files they handle, so that a file is handled only
 * once: the file of the event, or the lock file of a lock file event, is renamed by appending the
 * mark suffix, or deleted if so configured. Marking consumes the event.
 */
@ConfigurationDescription(properties = {
		@Property(name = FileMarkHandler.CONF_IS_CRITICAL, type = Property.Type.BOOLEAN, defaultValue = "false",
				description = "Whether a failure of the handler stops the handling of the event by the further handlers."),
		@Property(name = FileMarkHandler.CONF_DELETE_FILE, type = Property.Type.BOOLEAN, defaultValue = "false",
				description = "Whether the file (or lock file) is deleted instead of renamed, after it has been handled."),
		@Property(name = FileMarkHandler.CONF_MARK_SUFFIX, defaultValue = ".marked",
				description = "The suffix appended to the name of a file (or lock file) to mark it as handled.") })
public abstract class FileMarkHandler extends AbstractEventHandler {

	public static final String CONF_IS_CRITICAL = "IsCritical";

	public static final String CONF_DELETE_FILE = "DeleteFile";

	public static final String CONF_MARK_SUFFIX = "MarkSuffix";

	/** Whether handled files are deleted instead of renamed. */
	protected final boolean DELETE_FILE;

	/** The suffix marking a handled file. */
	protected final String markSuffix;

	protected FileMarkHandler(Configuration conf, AbstractEventManager eventManager, Registry registry) throws ConfigurationException {
		// The critical flag is read inline because it must go to the superclass constructor, which
		// has to run first.
		super(registry, true, true, conf.getBoolean(CONF_IS_CRITICAL, false));
		DELETE_FILE = conf.getBoolean(CONF_DELETE_FILE, false);
		markSuffix = conf.getString(CONF_MARK_SUFFIX, ".marked");
		// An empty suffix would give the target the source's own name and leave the file unmarked;
		// when deleting, the suffix isn't used and isn't checked.
		if (!DELETE_FILE && (markSuffix == null || markSuffix.isEmpty())) {
			throw new ConfigurationException("The mark suffix of a file mark handler must not be empty.");
		}
	}

	/**
	 * Marks the file of the event, or its lock file for a lock file event.
	 *
	 * @param consumed whether the event has been consumed before
	 * @return whether the event is consumed now, the marked file (the renamed or deleted one) and
	 *         whether that is the lock file
	 * @throws EventHandlingException if the file can't be marked, for example because another
	 *         handler has taken it already
	 */
	protected Triple<Boolean, File, Boolean> markFile(FileEvent event, boolean consumed) throws EventHandlingException {
		boolean lock = event instanceof LockFileEvent;
		// A lock file event marks its lock file, not the file it belongs to.
		Path path = lock ? ((LockFileEvent) event).getLockPath() : event.getPath();
		try {
			Path marked;
			if (DELETE_FILE) {
				// Files.delete throws NoSuchFileException when the file is already gone, so only
				// one handler can delete it.
				Files.delete(path);
				marked = path;
			} else {
				// The marked name stays in the same directory: 'order.xml' with '.marked' becomes
				// 'order.xml.marked'. Without options, Files.move fails if that name already
				// exists, for example from an earlier marked file of the same name.
				marked = path.resolveSibling(path.getFileName() + markSuffix);
				Files.move(path, marked);
			}
			if (logger.isLoggable(java.util.logging.Level.FINE)) {
				logger.fine(String.format("Marked the %sfile '%s' of event '%s/%s/%s/%s'.", lock ? "lock " : "", path, event.getEventType(),
						event.getSourceType(), event.getSourceID(), event.getID()));
			}
			// Success always reports the event as consumed; the file returned is the renamed one,
			// or the deleted path.
			return new Triple<>(Boolean.TRUE, marked.toFile(), lock);
		} catch (IOException ioe) {
			String msg = "Cannot mark the %sfile '%s' of event '%s/%s/%s/%s'. It may have been handled already.";
			msg = String.format(msg, lock ? "lock " : "", path, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
			// Whether this stops the remaining handlers follows the handler's IsCritical setting.
			throw new EventHandlingException(msg, ioe, isCritical());
		}
	}
}
