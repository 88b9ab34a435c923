package de.bellero.adept2.util.configuration;

import de.bellero.adept2.util.FileTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.io.FileHandlerListenerAdapter;

/**
 * Saves the configuration after each change, but not while the file handler is loading it.
 */
public class AutoSaveListener extends FileHandlerListenerAdapter implements EventListener<ConfigurationEvent> {

	protected final PropertiesFileConfiguration conf;
	protected final Path path;
	protected final Logger logger;

	protected final ReadWriteLock fileLock;

	protected int failedSaves;
	protected int failedSavesWarning;

	protected AutoSaveListener(PropertiesFileConfiguration conf, FileHandler fileHandler, Logger logger) {
		this(conf, fileHandler, null, logger);
	}

	/**
	 * Create a new auto save listener that saves the specified configuration
	 * automatically to an appropriate file if modified.
	 * 
	 * @param conf
	 *            The configuration to save.
	 * @param fileHandler
	 *            Its file handler.
	 * @param path
	 *            The path where the configuration is written to. (Can be
	 *            <code>null</code>, if <code>conf</code> is a
	 *            {@link PropertiesFileConfiguration}.)
	 * @param logger
	 *            A logger for writing information about the auto save process.
	 */
	protected AutoSaveListener(PropertiesFileConfiguration conf, FileHandler fileHandler, Path path, Logger logger) {
		super();

		this.conf = conf;
		this.path = path;
		this.logger = logger;

		this.fileLock = new ReentrantReadWriteLock(false);

		resetCount();

		// The listener is only reachable through these registrations, so callers need not keep a
		// reference.
		conf.addEventListener(ConfigurationEvent.ANY, this);
		fileHandler.addFileHandlerListener(this);
	}

	@Override
	public void onEvent(ConfigurationEvent event) {
		// tryLock fails while a load holds the read lock, including in the loading thread itself,
		// or while another save runs. Such events are dropped, not queued, so loaded values are
		// never written straight back.
		if (fileLock.writeLock().tryLock()) {
			try {
				// only save after the update event
				if (!event.isBeforeUpdate()) {
					try {

						// make sure a given path exists and is writable before saving
						if (path != null) {
							if (!Files.exists(path)) {
								FileTools.createFileWithParents(path);
							}

							if (!Files.isWritable(path)) {
								String msg = "Cannot write configuration file '%s' due to no write permission.";
								msg = String.format(msg, path);
								throw new IOException(msg);
							}
						}

						conf.save();

						resetCount();
					} catch (ConfigurationException | IOException e) {
						failedSaves++;

						Level level = Level.FINE;
						// With the threshold starting at 4 and doubling, failures 4, 8, 16, 32 and
						// so on log at WARNING and the rest at FINE. A successful save resets both
						// counters.
						if (failedSaves % failedSavesWarning == 0) {
							level = Level.WARNING;
							failedSavesWarning *= 2;
						}

						if (logger.isLoggable(level)) {
							String msg = "Auto saving properties configuration to '%s' failed for the %,dth consecutive time.";
							msg = String.format(msg, conf.getFileUrl(), failedSaves);
							logger.log(level, msg, e);
						}
					}
				}
			} finally {
				fileLock.writeLock().unlock();
			}
		}
	}

	@Override
	public void loading(FileHandler handler) {
		// Held from loading until loaded. A read lock must be released by the thread that took it.
		fileLock.readLock().lock();
	}

	@Override
	public synchronized void loaded(FileHandler handler) {
		fileLock.readLock().unlock();
	}

	protected void resetCount() {
		failedSaves = 0;
		failedSavesWarning = 4;
	}
}
