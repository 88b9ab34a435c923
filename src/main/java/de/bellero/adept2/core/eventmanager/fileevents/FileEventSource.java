package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.model.events.sources.PollingFileSource;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Occurrence of files in the file system that fulfill optional filter
 */
public class FileEventSource extends AbstractEventSource<FileEvent> implements PollingFileSource {
  /**
   * Poll interval in ms
   */
  protected Long pollTime;

  /**
   * Time to wait before polling is initiated for the first time
   */
  protected Long startPoint;

  /**
   * The search directory the poller should search for files.
   */
  protected URL searchPath;

  /**
   * Optional: The filename filter to limit the files that create events.
   */
  protected String filterName;

  /**
   * The {@link #filterName} transformed into a (file name pattern) regular expression for matching.
   */
  protected Pattern namePattern;

  /**
   * Should (sub) directories be skipped?
   */
  protected boolean skipDirectories;
  
  /**
   * Should files (but not directories) be skipped?
   */
  protected boolean skipFiles;
  
  /**
   * Don't signal files that are locked via a matching lock/semaphore file.
   */
  protected boolean skipLocked;
  
  /**
   * The file name extension of lock files. The independent (data) file name plus lock suffix needs to match such a lock file.
   */
  protected String lockSuffix;
  
  /**
   * Create a file event for a locked file.
   */
  protected boolean lockFileEvent;
  
  /**
   * Are the polled files the lock files instead of the data files?
   */
  protected boolean isLockFile;
  
  /**
   * Information where the file event actually occurred.
   */
  protected final URI[] eventManagerURIs;
  
  /**
   * Standard constructor for file events.
   *
   * @param conf The configuration to fill the event source with.
   * @param manager The reference to the {@link EventManager} the source will forward its events.
   * @param registry A reference to adept's {@link Registry} that can be used to query services provided by the server.
   * @throws ConfigurationException If the configuration fails.
   */
  public FileEventSource(Configuration conf, EventManager manager, Registry registry) throws ConfigurationException {
    super(registry, "FileEvent");
    this.eventManagerURIs = manager.getURIs();
    Class<?> confDesc = PollingFileSource.class;
    ConfigurationDescriptionTools.validateConfiguration(conf, confDesc, true, sourceType);
    // Only applies the values here. The checks in verifyConfigurationValues run when the
    // two-argument public setConfiguration supplies the completed configuration.
    setConfiguration(conf, false);
  }
  
  /**
   * Set the configuration of this object.
   * 
   * @param conf The configuration.
   * @param completed Treat the {@code conf} being complete?
   * @throws ConfigurationException If the configuration is not valid.
   */
  protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException {
    // Each setting is only overwritten if its key is present. Absent keys keep their previous
    // value (null or false initially), so a later configuration is layered on top of earlier ones.
    if (conf.containsKey("PollTime")) {
      this.pollTime = conf.getLong("PollTime");
    }
    
    if (conf.containsKey("StartPoint")) {
      this.startPoint = conf.getLong("StartPoint");
    }
    
    if (conf.containsKey("SearchDirectoryPath")) {
      this.searchPath = FileTools.pathPropertyToURL(conf.getString("SearchDirectoryPath"), logger);
    }
    
    if (conf.containsKey("FilenameFilter")) {
      this.filterName = conf.getString("FilenameFilter");
      // The pattern is rebuilt only together with the filter text, so both always stay consistent.
      this.namePattern = createPattern(this.filterName);
    }
    
    if (conf.containsKey("SkipDirectories")) {
      this.skipDirectories = conf.getBoolean("SkipDirectories");
    }
    
    if (conf.containsKey("SkipFiles")) {
      this.skipFiles = conf.getBoolean("SkipFiles");
    }
    
    if (conf.containsKey("SkipLocked")) {
      this.skipLocked = conf.getBoolean("SkipLocked");
    }
    
    if (conf.containsKey("LockSuffix")) {
      this.lockSuffix = conf.getString("LockSuffix");
    }
    
    if (conf.containsKey("LockFileEvent")) {
      this.lockFileEvent = conf.getBoolean("LockFileEvent");
    }
    
    if (conf.containsKey("IsLockFile")) {
      this.isLockFile = conf.getBoolean("IsLockFile");
    }
    
    if (completed) {
      verifyConfigurationValues();
    }
  }

  /**
   * Final configuration verification.
   * 
   * @throws ConfigurationException If a required setting is missing or the settings contradict each other.
   */
  protected void verifyConfigurationValues() throws ConfigurationException {
    // The rules are checked in order and only the first violated one is reported.
    String msg = null;
    if (pollTime == null) {
      msg = "The poll time needs to be set for event source '%s': %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
    } else if (!ConfigurationTools.stringValid(searchPath.toString())) {
      msg = "The search path for the file needs to be set for event source '%s': %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "SearchDirectoryPath");
    } else if (skipDirectories && skipFiles) {
      msg = "Only one of the settings %s and %s can be set to true, since otherwise no file event will ever occur!";
      msg = String.format(msg, "SkipDirectories", "SkipFiles");
    }
    if (msg != null) {
      throw new PropertyNotSetException(msg);
    }
  }
  
  /**
   * Sets the configuration in the super class and then applies and verifies it for this source.
   * 
   * @throws ConfigurationException If the configuration is not valid.
   * @see #setConfiguration(Configuration, boolean)
   */
  @Override
  public void setConfiguration(Configuration conf, String subSource) throws ConfigurationException {
    super.setConfiguration(conf, subSource);
    setConfiguration(conf, true);
  }
  
  /**
   * @see de.bellero.adept2.core.eventmanager.common.PollingEventSource#getPollTime()
   */
  @Override
  public long getPollTime() {
    // Unboxes pollTime. It is non-null once a completed configuration has passed
    // verifyConfigurationValues.
    return pollTime;
  }

  /**
   * @see de.bellero.adept2.core.eventmanager.common.PollingEventSource#getStartTime()
   */
  @Override
  public long getStartTime() {
    return startPoint == null ? 0L : startPoint;
  }

  /**
   * Nothing to be done.
   * 
   * @see de.bellero.adept2.core.eventmanager.common.PollingEventSource#init()
   */
  @Override
  public void init() {
    // nothing to be done
  }

  /**
   * @see de.bellero.adept2.core.eventmanager.common.PollingEventSource#checkForAndHandleEvent()
   */
  @Override
  public void checkForAndHandleEvent() {
    try {
      File searchDir = new File(searchPath.toURI());
      // A missing, unreadable or non-directory search path makes the poll do nothing, without
      // logging.
      if (searchDir.exists() && searchDir.isDirectory() && searchDir.canRead()) {
        File[] files;
        // Fast path when no criterion applies: every entry is listed, including directories and
        // lock files. The lock suffix is not consulted here.
        if (!skipDirectories && !skipFiles && namePattern == null && !skipLocked) {
          // all files
          files = searchDir.listFiles();
        } else {
          // get only files fitting the pattern
          FileFilter filter = new FileEventFilter(skipDirectories, skipFiles, namePattern, skipLocked, lockSuffix);
          files = searchDir.listFiles(filter);
        }

        // listFiles returns null if the directory cannot be read as a listing. That poll then does
        // nothing.
        if (files != null) {
          try {
            for (File file : files) {
              // Checked before each file. The flag stays set here, so the caller still sees the
              // interruption.
              if (Thread.currentThread().isInterrupted()) {
                if (logger.isLoggable(Level.FINER)) {
                  String msg = "Interrupted while polling files for '%s' at %,d.";
                  logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                }
                break;
              }
              try {
                if (logger.isLoggable(Level.FINER)) {
                  String msg = "Polling '%s' returns a file at %,d.";
                  logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                }
                FileEvent event;
                if (lockFileEvent) {
                  File lockFile, origFile;
                  if (isLockFile) {
                    lockFile = file;
                    // Strips every occurrence of the suffix from the whole absolute path, not only
                    // its end. For example, "/in/a.csv.lck" with suffix ".lck" becomes
                    // "/in/a.csv".
                    String origName = lockFile.getAbsolutePath().replace(lockSuffix, "");
                    origFile = new File(origName);
                    if (!origFile.exists()) {
                      if (logger.isLoggable(Level.FINE)) {
                        String msg = "No original data file '%s' found while polling files for '%s' at %,d.";
                        msg = String.format(msg, origFile.getAbsolutePath(), getHierarchicalSourceName(), System.currentTimeMillis());
                        logger.fine(msg);
                      }
                      // Only this file is skipped. It is checked again at the next poll.
                      continue;
                    }
                  } else {
                    origFile = file;
                    // The lock file name is the data file's absolute path plus the suffix, with no
                    // separator. For example, "/in/a.csv" plus ".lck" gives "/in/a.csv.lck".
                    lockFile = new File(origFile.getAbsolutePath() + lockSuffix);
                    if (!lockFile.exists()) {
                      if (logger.isLoggable(Level.FINE)) {
                        String msg = "No lock file '%s' found while polling files for '%s' at %,d.";
                        msg = String.format(msg, lockFile.getAbsolutePath(), getHierarchicalSourceName(), System.currentTimeMillis());
                        logger.fine(msg);
                      }
                      // As above, a missing lock file skips only this file.
                      continue;
                    }
                  }
                  event = createLockFileEvent(origFile.toPath(), lockFile.toPath());
                } else {
                  event = createFileEvent(file.toPath());
                }
                // Checked again after building the event, so no event is forwarded once an
                // interrupt arrived during its creation.
                if (Thread.currentThread().isInterrupted()) {
                  if (logger.isLoggable(Level.FINER)) {
                    String msg = "Interrupted while polling files for '%s' at %,d.";
                    logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                  }
                  break;
                }
                if (event != null) {
                  if (logger.isLoggable(Level.FINEST)) {
                    String msg = "Handling event '%s/%s' occurred at %,d.";
                    logger.finest(String.format(msg, getHierarchicalSourceName(), event.getID(), System.currentTimeMillis()));
                  }
                  /*
                   * There is no record of already handled files, so a file still present at the next poll creates this event again.
                   */
                  forwardEvent(event, false, true);
                  // Unlike isInterrupted() in the other checks, Thread.interrupted() clears the
                  // flag. An interrupt raised while forwarding therefore stops the remaining files
                  // and leaves the thread uninterrupted.
                  if (Thread.interrupted()) {
                    // clear the interrupted status to leave completely cleared
                    break;
                  }
                }
              } catch (IOException ioe) {
            	// Caught per file, so a failed event creation only skips this file and polling
            	// continues with the next one.
            	if (logger.isLoggable(Level.INFO)) {
                  String msg = "Retrieving the URL of file '%s' in folder '%s' failed for event source '%s'. Message handling and polling will continue.";
                  msg = String.format(msg, file.getAbsolutePath(), searchPath, getHierarchicalSourceName());
                  logger.log(Level.INFO, msg, ioe);
                }
              }
            }
          } catch (EventHandlingException ehe) {
            // Caught outside the loop, so one failed forward drops the remaining files of this
            // poll. They are found again at the next poll because nothing records handled files.
            if (logger.isLoggable(Level.INFO)) {
              String msg =
                  "Handling the event of event source '%s' for files in folder '%s' failed. Polling will continue.";
              msg = String.format(msg, getHierarchicalSourceName(), searchPath);
              logger.log(Level.INFO, msg, ehe);
            }
          }
        }
      }
    } catch (URISyntaxException use) {
      // A search URL that is not a valid URI skips the entire poll. Every later poll fails the
      // same way until the configuration changes.
      if (logger.isLoggable(Level.WARNING)) {
        String msg = "Converting the search path '%s' of event source '%s' to a file failed.";
        msg = String.format(msg, searchPath, getHierarchicalSourceName());
        logger.log(Level.WARNING, msg, use);
      }
    }
  }

  /**
   * Interrupts this source.
   * 
   * @see de.bellero.adept2.core.eventmanager.common.PollingEventSource#terminate()
   */
  @Override
  public void terminate() {
    if (logger.isLoggable(Level.FINER)) {
      String msg = "Terminating file event source '%s'.";
      logger.finer(String.format(msg, getHierarchicalSourceName()));
    }
    maskedInterrupt();
  }

  /**
   * Create the file event taking the raw data (e.g. a {@link Path}) and bundling to them.
   * 
   * @param path The path that can be represented by a {@link URL}.
   * @return The newly created and filled event.
   * @throws IOException If the {@link URL} of the path cannot be retrieved.
   */
  protected FileEvent createFileEvent(Path path) throws IOException {
    return new FileEventImpl(eventManagerURIs, eventType, getType(), getID(), path);
  }

  /**
   * Create the lock file event taking the raw data (e.g. a {@link Path}) and bundling to them.
   * 
   * @param path The path of the data file that can be represented by a {@link URL}.
   * @param lockPath The path of the corresponding lock file.
   * @return The newly created and filled event.
   * @throws IOException If the {@link URL} of the path cannot be retrieved.
   */
  protected LockFileEvent createLockFileEvent(Path path, Path lockPath) throws IOException {
    return new LockFileEventImpl(eventManagerURIs, eventType, getType(), getID(), path, lockPath);
  }
  
  /**
   * Always continues with the next handler.
   * 
   * @see de.bellero.adept2.core.eventmanager.common.AbstractEventSource#nextHandler(de.bellero.adept2.model.events.ApplicationEvent,
   *      boolean, boolean)
   */
  @Override
  protected boolean nextHandler(FileEvent event, boolean poll, boolean consume) {
    return true;
  }

  /**
   * The filter that just accepts files with a matching name and optionally not directories.
   */
  protected static class FileEventFilter implements FileFilter {
    /**
     * Just ignore directories?
     */
    protected final boolean skipDirectories;
    /**
     * Just ignore files (but not directories)?
     */
    protected final boolean skipFiles;
    /**
     * The file name (filter) pattern (regular expressions).
     */
    protected final Pattern namePattern;
    /**
     * Skip files having a lock/semaphore file?
     */
    protected final boolean skipLocked;
    /**
     * The lock file suffix is attached to the original name without separation.
     */
    protected final String lockSuffix;
    /**
     * The lock file name ends with the lock file suffix.
     */
    protected final Pattern lockPattern;

    /**
     * @param skipDirectories Just skip directories?
     * @param skipFiles Just skip files (but not directories)?
     * @param namePattern The pattern of file names to be selected. {@code null} will match any file.
     * @param skipLocked Skip files having a lock/semaphore file?
     * @param lockSuffix Lock file suffix attached without separation to the end of the original/data file name.
     */
    protected FileEventFilter(boolean skipDirectories, boolean skipFiles, Pattern namePattern, boolean skipLocked,
        String lockSuffix) {
      this.skipDirectories = skipDirectories;
      this.skipFiles = skipFiles;
      this.namePattern = namePattern;
      this.skipLocked = skipLocked;

      // create the pattern for matching the lock suffix at the end of a file name
      if (lockSuffix != null) {
        this.lockSuffix = lockSuffix;
        // The suffix is placed into the regex unquoted, so regex metacharacters in it keep their
        // meaning. The "." in ".lck" matches any character. Because matches() is used, the whole
        // name must end with the suffix.
        this.lockPattern = Pattern.compile(".*" + lockSuffix);
      } else {
        this.lockSuffix = null;
        this.lockPattern = null;
      }
    }

    /**
     * Rejects skipped directories or files, lock files and locked files (if locked files are skipped) and files whose name
     * and absolute path both do not match the name pattern.
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File file) {
      if (skipDirectories && file.isDirectory()) {
        return false;
      }
      // Anything that is not a directory is rejected here, including entries that no longer exist.
      if (skipFiles && !file.isDirectory()) {
        return false;
      }
      // With skipLocked, lock files themselves are rejected, as well as data files that have a
      // lock file.
      if (skipLocked && lockPattern.matcher(file.getName()).matches()) {
        return false;
      }
      if (skipLocked) {
        // lock file exists?
        File lockFile = new File(file.getAbsolutePath() + lockSuffix);
        if (lockFile.exists()) {
          return false;
        }
      }
      if (namePattern != null) {
        // either the name or the absolute path has to match
        if (!namePattern.matcher(file.getName()).matches() && !namePattern.matcher(file.getAbsolutePath()).matches()) {
          return false;
        }
      }
      return true;
    }
  }
}
