package de.bellero.adept2.util.configuration;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * Properties configuration backed by a file, a URL, or a read-only stream. List values are split
 * at commas.
 */
public class PropertiesFileConfiguration extends PropertiesConfiguration {

	protected final FileHandler fileHandler;

	protected final URL streamUrl;

	/**
	 * Creates a new PropertiesFileConfiguration storing its settings in the
	 * passed <code>file</code>. The configuration should be automatically
	 * written to the file if any modifications have been made. In case the file
	 * was not modified after updating the configuration, it is still possible
	 * to explicitly call {@link #save()} for storing the settings.
	 * <p>
	 * Please note that the file doesn't have to exist. It will be created, if
	 * settings are modified.
	 *
	 * @param file
	 *            The properties file.
	 * @param autosaveLogger
	 *            In case a non-<code>null</code> value is given the
	 *            configuration will automatically be written to the
	 *            corresponding file, if the configuration is modified. To
	 *            explicitly suppress storing modifications, use
	 *            <code>null</code>. In this case automatically storing modified
	 *            changes has to be done by calling {@link #save()}.
	 * @throws ConfigurationException
	 *             If the given <code>file</code> cannot be read or if the
	 *             permissions for saving to the file changes are not matching:
	 *             more or equal to <code>rw-</code> should be granted when
	 *             modifications should be automatically stored (when
	 *             <code>autosaveLogger == null</code>, <code>0400</code> is
	 *             sufficient).
	 */
	public PropertiesFileConfiguration(String file, Logger autosaveLogger) throws ConfigurationException {
		this(new File(ArgChecks.notEmpty(file, "file")), autosaveLogger);
	}

	/**
	 * Creates a new PropertiesFileConfiguration storing its settings in the
	 * passed <code>file</code>. The configuration should be automatically
	 * written to the file if any modifications have been made. In case the file
	 * was not modified after updating the configuration, it is still possible
	 * to explicitly call {@link #save()} for storing the settings.
	 * <p>
	 * Please note that the file doesn't have to exist. It will be created, if
	 * settings are modified.
	 *
	 * @param file
	 *            The properties file.
	 * @param autosaveLogger
	 *            In case a non-<code>null</code> value is given the
	 *            configuration will automatically be written to the
	 *            corresponding file, if the configuration is modified. To
	 *            explicitly suppress storing modifications, use
	 *            <code>null</code>. In this case automatically storing modified
	 *            changes has to be done by calling {@link #save()}.
	 * @throws ConfigurationException
	 *             If the file cannot be read or if the permissions for saving
	 *             to the file changes are not matching: more or equal to
	 *             <code>rw-</code> should be granted when modifications should
	 *             be automatically stored (when <code>autosaveLogger == null</code>,
	 *             <code>0400</code> is sufficient).
	 */
	public PropertiesFileConfiguration(File file, Logger autosaveLogger) throws ConfigurationException {
		// Set before any load, because values are split when they are added. A handler set later
		// would not split values already loaded.
		setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		this.fileHandler = new FileHandler(this);
		this.streamUrl = null;

		ArgChecks.notNull(file, "file");

		// Permissions are only checked for an existing file. A missing one gives an empty
		// configuration, and the first auto save creates it together with its parents.
		if (file.exists()) {
			if (!file.canRead()) {
				String msg = "Cannot read configuration from file '%s'.";
				msg = String.format(msg, file.getAbsolutePath());
				throw new ConfigurationException(msg);
			}

			// Write permission matters only when auto saving is requested.
			if (autosaveLogger != null && !file.canWrite()) {
				String msg = "Configuration file '%s' should be automatically saved but the write permission is missing.";
				msg = String.format(msg, file.getAbsolutePath());
				throw new ConfigurationException(msg);
			}
		}

		// The location must be set before load() and save() can use it.
		this.fileHandler.setFile(file);

		if (file.exists()) {
			this.fileHandler.load();
		}

		if (autosaveLogger != null) {
			// Created after the initial load, so loading does not trigger a save. The file path
			// lets the listener create and check the file before each save.
			new AutoSaveListener(this, this.fileHandler, file.toPath(), autosaveLogger);
		}
	}

	/**
	 * Creates a new PropertiesFileConfiguration storing its settings in an
	 * external source. The configuration will be automatically written to the
	 * file if any modifications have been made if an <i>autosave</i> is
	 * enabled. In case the file was not modified after updating the
	 * configuration, it is still possible to explicitly call {@link #save()}
	 * for storing the settings.
	 *
	 * @param file
	 *            The properties file.
	 * @param autosaveLogger
	 *            In case a non-<code>null</code> value is given the
	 *            configuration will automatically be written to the
	 *            corresponding file, if the configuration is modified. To
	 *            explicitly suppress storing modifications, use
	 *            <code>null</code>. In this case automatically storing modified
	 *            changes has to be done by calling {@link #save()}.
	 * @throws ConfigurationException
	 *             If the given <code>URL</code> is not writable (when
	 *             <code>autosaveLogger</code> is not <code>null</code>) or not
	 *             readable.
	 */
	public PropertiesFileConfiguration(URL file, Logger autosaveLogger) throws ConfigurationException {
		setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		this.fileHandler = new FileHandler(this);
		this.streamUrl = null;

		ArgChecks.notNull(file, "file");

		// With autosave, the URL is checked for writability, otherwise only for readability. The
		// message follows the same split.
		if (!FileTools.urlAccessible(file, autosaveLogger, autosaveLogger != null)) {
			String msg;
			if (autosaveLogger == null) {
				msg = "Cannot read configuration from URL '%s'.";
			} else {
				msg = "Configuration file should be automatically saved but its URL '%s' is not writable.";
			}
			msg = String.format(msg, file);
			throw new ConfigurationException(msg, new FileNotFoundException());
		}

		this.fileHandler.setURL(file);
		// Unlike the File variant, the URL is always loaded, since the access check has already
		// passed.
		this.fileHandler.load();

		if (autosaveLogger != null) {
			// No path is given, so the listener saves through the handler's URL without creating
			// or checking a file.
			new AutoSaveListener(this, this.fileHandler, autosaveLogger);
		}
	}

	/**
	 * Creates a new PropertiesFileConfiguration with the information
	 * acquired from the given <code>stream</code>. Please note that it
	 * will not be possible to store settings in this configuration.
	 *
	 * @param url
	 *            The URL that can be used for identifying this configuration
	 *            normally the source of the <code>stream</code>.
	 * @param stream
	 *            An open stream providing the properties file information.
	 * @throws ConfigurationException
	 *             If the configuration cannot be loaded from the
	 *             <code>stream</code>.
	 */
	public PropertiesFileConfiguration(URL url, InputStream stream) throws ConfigurationException {
		setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		this.fileHandler = new FileHandler(this);
		// Used only to identify this configuration. It is non-null only for stream-based instances
		// and takes precedence in getFileUrl().
		this.streamUrl = ArgChecks.notNull(url, "url");

		// The handler gets no location, so later load() or save() calls have nowhere to go.
		this.fileHandler.load(ArgChecks.notNull(stream, "stream"));
	}

	/**
	 * For stream-based instances this is the URL given at construction, otherwise the location
	 * held by the file handler.
	 */
	public URL getFileUrl() {
		URL ret = this.streamUrl;

		if (ret == null) {
			ret = this.fileHandler.getURL();
		}

		return ret;
	}

	/**
	 * Loads the underlying file.
	 * 
	 * @throws ConfigurationException
	 *             if this file is not configured to support load operations or
	 *             it cannot be loaded
	 */
	public void load() throws ConfigurationException {
		// Goes through the file handler, so an auto save listener sees loading/loaded and does not
		// write the reloaded values back.
		fileHandler.load();
	}

	/**
	 * Saves this configuration to the associated file.
	 * 
	 * @throws ConfigurationException
	 *             if this file is not configured to support save operations or
	 *             it cannot be saved
	 */
	public void save() throws ConfigurationException {
		fileHandler.save();
	}
}
