/*
 * Polls a configured directory and turns its entries into file events that are forwarded to the
 * event manager. Settings are read from the configuration into the protected fields, first
 * unchecked in the constructor and then verified when setConfiguration is called with an id;
 * checkForAndHandleEvent reads those fields on every poll. Each poll lists the directory, through
 * the nested FileEventFilter when some option would reject entries, and builds either a plain
 * FileEventImpl or, in lock file mode, a LockFileEventImpl that pairs a data file with its lock
 * file. The current thread's interrupt status is checked between steps so that termination can cut
 * a poll short.
 */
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

public class FileEventSource extends AbstractEventSource<FileEvent> implements PollingFileSource
{
  /**
   * Boxed so that null means the PollTime key was never given; verifyConfigurationValues rejects
   * that case.
   */
  protected Long pollTime;

  protected Long startPoint;

  /**
   * Directory to scan, converted from the SearchDirectoryPath property; it is turned into a File
   * through its URI on every poll.
   */
  protected URL searchPath;

  protected String filterName;

  /**
   * Compiled from filterName whenever FilenameFilter is set; null means no name filtering happens.
   */
  protected Pattern namePattern;

  protected boolean skipDirectories;

  protected boolean skipFiles;

  protected boolean skipLocked;

  /**
   * Appended to a data file's absolute path to get its lock file, and removed from a lock file's
   * path to get the data file, e.g. "a.csv" and "a.csv.lck" for ".lck".
   */
  protected String lockSuffix;

  /**
   * When true, each listed entry is paired with its counterpart and a lock file event is built;
   * entries without a counterpart are skipped.
   */
  protected boolean lockFileEvent;

  /**
   * Tells, in lock file mode, whether the listed entries are the lock files (true) or the data
   * files (false).
   */
  protected boolean isLockFile;

  /**
   * Taken from the event manager once at construction and handed to every event this source
   * creates.
   */
  protected final URI[] eventManagerURIs;

  /**
   * @param conf The configuration to set.
   * @param eventManager The event manager that handles the source.
   * @param registry the ADEPT registry
   * @throws ConfigurationException Thrown if there was a problem setting the configuration.
   */
  public FileEventSource( Configuration conf, EventManager eventManager, Registry registry ) throws ConfigurationException
  {
    super( registry, "FileEvent" );
    this.eventManagerURIs = eventManager.getURIs();
    Class<?> confDesc = PollingFileSource.class;
    // Validates conf against the property description of PollingFileSource before any field is
    // read.
    ConfigurationDescriptionTools.validateConfiguration( conf, confDesc, true, this.sourceType );
    // Passing false stores the values without checking them; the check runs later in
    // setConfiguration(conf, id).
    setConfiguration( conf, false );
  }

  /**
   * Each property overwrites its field only if its key is present, so a later call with a partial
   * configuration keeps earlier values. With completed set to true, the merged values are verified
   * afterwards.
   */
  protected void setConfiguration( Configuration conf, boolean completed ) throws ConfigurationException
  {
    if( conf.containsKey( "PollTime" ) )
    {
      this.pollTime = conf.getLong( "PollTime" );
    }
    if( conf.containsKey( "StartPoint" ) )
    {
      this.startPoint = conf.getLong( "StartPoint" );
    }
    if( conf.containsKey( "SearchDirectoryPath" ) )
    {
      this.searchPath = FileTools.pathPropertyToURL( conf.getString( "SearchDirectoryPath" ), this.logger );
    }
    if( conf.containsKey( "FilenameFilter" ) )
    {
      this.filterName = conf.getString( "FilenameFilter" );
      this.namePattern = createPattern( this.filterName );
    }
    if( conf.containsKey( "SkipDirectories" ) )
    {
      this.skipDirectories = conf.getBoolean( "SkipDirectories" );
    }
    if( conf.containsKey( "SkipFiles" ) )
    {
      this.skipFiles = conf.getBoolean( "SkipFiles" );
    }
    if( conf.containsKey( "SkipLocked" ) )
    {
      this.skipLocked = conf.getBoolean( "SkipLocked" );
    }
    if( conf.containsKey( "LockSuffix" ) )
    {
      this.lockSuffix = conf.getString( "LockSuffix" );
    }
    if( conf.containsKey( "LockFileEvent" ) )
    {
      this.lockFileEvent = conf.getBoolean( "LockFileEvent" );
    }
    if( conf.containsKey( "IsLockFile" ) )
    {
      this.isLockFile = conf.getBoolean( "IsLockFile" );
    }
    if( completed )
    {
      verifyConfigurationValues();
    }
  }

  /**
   * The else-if chain reports just the first problem, in the order poll time, search path, skip
   * flags; e.g. a missing PollTime hides a missing SearchDirectoryPath.
   */
  protected void verifyConfigurationValues() throws ConfigurationException
  {
    String msg = null;
    if( this.pollTime == null )
    {
      msg = "The poll time needs to be set for event source '%s': %s.";
      msg = String.format( msg, getHierarchicalSourceName(), "PollTime" );
    }
    else if( this.searchPath == null || !ConfigurationTools.stringValid( this.searchPath.toString() ) )
    {
      msg = "The search path for the file needs to be set for event source '%s': %s.";
      msg = String.format( msg, getHierarchicalSourceName(), "SearchDirectoryPath" );
    }
    else if( this.skipDirectories && this.skipFiles )
    {
      msg = "Only one of the settings %s and %s can be set to true, since otherwise no file event will ever occur!";
      msg = String.format( msg, "SkipDirectories", "SkipFiles" );
    }
    if( msg != null )
    {
      throw new PropertyNotSetException( msg );
    }
  }

  @Override
  public void setConfiguration( Configuration conf, String id ) throws ConfigurationException
  {
    // The superclass setting runs first, then the values are read again and verified with
    // completed set to true.
    super.setConfiguration( conf, id );
    setConfiguration( conf, true );
  }

  @Override
  public long getPollTime()
  {
    return this.pollTime;
  }

  @Override
  public long getStartTime()
  {
    return this.startPoint;
  }

  @Override
  public void init()
  {
  }

  @Override
  public void checkForAndHandleEvent()
  {
    try
    {
      // A URISyntaxException here is caught at the end and only logged, so a bad search path makes
      // each poll do nothing.
      File searchDir = new File( this.searchPath.toURI() );
      // A missing, non-directory or unreadable path simply yields no events for this poll.
      if( searchDir.exists() && searchDir.isDirectory() && searchDir.canRead() )
      {
        File[] files;
        // The filter is only built when at least one option could reject entries; otherwise every
        // entry is listed.
        if( this.skipDirectories || this.skipFiles || this.namePattern != null || this.skipLocked )
        {
          FileFilter filter = new FileEventFilter( this.skipDirectories,
                                                   this.skipFiles,
                                                   this.namePattern,
                                                   this.skipLocked,
                                                   this.lockSuffix );
          files = searchDir.listFiles( filter );
        }
        else
        {
          files = searchDir.listFiles();
        }
        try
        {
          for( File file : files )
          {
            // Checked before each entry without clearing the flag, so the caller still sees the
            // interrupt after the return.
            if( Thread.currentThread().isInterrupted() )
            {
              if( this.logger.isLoggable( Level.FINER ) )
              {
                String msg = "Interrupted while polling files for '%s' at %,d.";
                this.logger.finer( String.format( msg, getHierarchicalSourceName(), System.currentTimeMillis() ) );
              }
              return;
            }
            try
            {
              if( this.logger.isLoggable( Level.FINER ) )
              {
                String msg = "Polling '%s' returns a file at %,d.";
                this.logger.finer( String.format( msg, getHierarchicalSourceName(), System.currentTimeMillis() ) );
              }
              FileEvent event;
              if( this.lockFileEvent )
              {
                final File lockFile;
                final File origFile;
                if( this.isLockFile )
                {
                  lockFile = file;
                  // replace removes every occurrence of the suffix in the absolute path, e.g.
                  // "/in/a.csv.lck" with ".lck" gives "/in/a.csv".
                  String origName = lockFile.getAbsolutePath().replace( this.lockSuffix, "" );
                  origFile = new File( origName );
                  if( !origFile.exists() )
                  {
                    if( this.logger.isLoggable( Level.FINE ) )
                    {
                      String msg = "No original data file '%s' found while polling files for '%s' at %,d.";
                      msg = String.format( msg,
                                           origFile.getAbsolutePath(),
                                           getHierarchicalSourceName(),
                                           System.currentTimeMillis() );
                      this.logger.fine( msg );
                    }
                    // A lock file without its data file is skipped, and the loop goes on with the
                    // next entry. It is looked at again on the next poll.
                    continue;
                  }
                }
                else
                {
                  origFile = file;
                  // E.g. "/in/a.csv" with suffix ".lck" gives "/in/a.csv.lck".
                  lockFile = new File( origFile.getAbsolutePath() + this.lockSuffix );
                  if( !lockFile.exists() )
                  {
                    if( this.logger.isLoggable( Level.FINE ) )
                    {
                      String msg = "No lock file '%s' found while polling files for '%s' at %,d.";
                      msg = String.format( msg,
                                           lockFile.getAbsolutePath(),
                                           getHierarchicalSourceName(),
                                           System.currentTimeMillis() );
                      this.logger.fine( msg );
                    }
                    // A data file without its lock file is also skipped.
                    continue;
                  }
                }
                // Builds the event from both files; reading their attributes can throw
                // IOException, which is handled per entry below.
                event = createLockFileEvent( origFile, lockFile );
              }
              else
              {
                event = createFileEvent( file );
              }

              // A second check after the event was built keeps it from being forwarded once
              // termination was requested.
              if( Thread.currentThread().isInterrupted() )
              {
                if( this.logger.isLoggable( Level.FINER ) )
                {
                  String msg = "Interrupted while polling files for '%s' at %,d.";
                  this.logger.finer( String.format( msg, getHierarchicalSourceName(), System.currentTimeMillis() ) );
                }
                return;
              }

              if( event != null )
              {
                if( this.logger.isLoggable( Level.FINEST ) )
                {
                  String msg = "Handling event '%s/%s' occurred at %,d.";
                  this.logger.finest( String.format( msg,
                                                     getHierarchicalSourceName(),
                                                     Long.valueOf( event.getID() ),
                                                     System.currentTimeMillis() ) );
                }
                // An EventHandlingException from forwarding leaves the loop entirely and ends this
                // poll.
                forwardEvent( event, false, true );
                // Thread.interrupted clears the interrupt status, unlike isInterrupted above, so
                // an interrupt during forwarding ends the poll and resets the flag.
                if( Thread.interrupted() )
                {
                  return;
                }
              }
            }
            catch( IOException ioe )
            {
              // Only this entry is lost; the loop continues with the next one.
              if( this.logger.isLoggable( Level.INFO ) )
              {
                String msg = "Retrieving the URL of file '%s' in folder '%s' failed for event source '%s'. "
                             + "Message handling and polling will continue.";
                msg = String.format( msg, file.getAbsolutePath(), this.searchPath, getHierarchicalSourceName() );
                this.logger.log( Level.INFO, msg, ioe );
              }
            }
          }
        }
        catch( EventHandlingException ehe )
        {
          // Caught outside the loop, so the remaining entries wait for the next poll.
          if( this.logger.isLoggable( Level.INFO ) )
          {
            String msg = "Handling the event of event source '%s' for files in folder '%s' failed. Polling will continue.";
            msg = String.format( msg, getHierarchicalSourceName(), this.searchPath );
            this.logger.log( Level.INFO, msg, ehe );
          }
        }
      }
    }
    catch( URISyntaxException use )
    {
      if( this.logger.isLoggable( Level.WARNING ) )
      {
        String msg = "Converting the search path '%s' of event source '%s' to a file failed.";
        msg = String.format( msg, this.searchPath, getHierarchicalSourceName() );
        this.logger.log( Level.WARNING, msg, use );
      }
    }
  }

  @Override
  public void terminate()
  {
    if( this.logger.isLoggable( Level.FINER ) )
    {
      String msg = "Terminating file event source '%s'.";
      this.logger.finer( String.format( msg, getHierarchicalSourceName() ) );
    }
    // A poll in progress notices an interrupt of its thread before an entry, after building an
    // event and after forwarding it.
    maskedInterrupt();
  }

  /**
   * The Path and File variants build the same event type from this source's manager URIs, event
   * type, source type and id; the polling loop uses the File variant.
   */
  protected FileEvent createFileEvent( Path path ) throws IOException
  {
    return new FileEventImpl( this.eventManagerURIs, this.eventType, getType(), getID(), path );
  }

  @Deprecated
  protected FileEvent createFileEvent( File file ) throws IOException
  {
    return new FileEventImpl( this.eventManagerURIs, this.eventType, getType(), getID(), file );
  }

  /**
   * The polling loop calls the File variant of this method, with the data file first and the lock
   * file second.
   */
  protected LockFileEvent createLockFileEvent( Path path, Path lockPath ) throws IOException
  {
    return new LockFileEventImpl( this.eventManagerURIs, this.eventType, getType(), getID(), path, lockPath );
  }

  @Deprecated
  protected FileEvent createLockFileEvent( File file, File lockFile ) throws IOException
  {
    return new LockFileEventImpl( this.eventManagerURIs, this.eventType, getType(), getID(), file, lockFile );
  }

  @Override
  protected boolean nextHandler( FileEvent event, boolean consumed, boolean concurrent )
  {
    // Returns true for every event, ignoring all arguments.
    return true;
  }

  /**
   * FileFilter used by listFiles; its settings are fixed at construction, so a new filter is made
   * on each poll and picks up changed configuration.
   */
  protected static class FileEventFilter implements FileFilter
  {
    protected final boolean skipDirectories;

    protected final boolean skipFiles;

    protected final Pattern namePattern;

    protected final boolean skipLocked;

    protected final String lockSuffix;

    protected final Pattern lockPattern;

    protected FileEventFilter( boolean skipDirectories,
                               boolean skipFiles,
                               Pattern namePattern,
                               boolean skipLocked,
                               String lockSuffix )
    {
      this.skipDirectories = skipDirectories;
      this.skipFiles = skipFiles;
      this.namePattern = namePattern;
      this.skipLocked = skipLocked;
      if( lockSuffix != null )
      {
        this.lockSuffix = lockSuffix;
        // Matches any name ending in the suffix; the suffix itself is read as a regular
        // expression.
        this.lockPattern = Pattern.compile( ".*" + lockSuffix );
      }
      else
      {
        this.lockSuffix = null;
        this.lockPattern = null;
      }
    }

    @Override
    public boolean accept( File file )
    {
      // Checks run in order and the first rejection wins; e.g. with skipLocked and suffix ".lck",
      // "a.csv.lck" fails the pattern check and "a.csv" fails if "a.csv.lck" exists beside it.
      if( this.skipDirectories && file.isDirectory() )
      {
        return false;
      }
      if( this.skipFiles && !file.isDirectory() )
      {
        return false;
      }
      if( this.skipLocked && this.lockPattern.matcher( file.getName() ).matches() )
      {
        return false;
      }
      if( this.skipLocked )
      {
        // Rejects a data file whose lock file is present next to it.
        File lockFile = new File( file.getAbsolutePath() + this.lockSuffix );
        if( lockFile.exists() )
        {
          return false;
        }
      }
      if( this.namePattern != null )
      {
        // We match for both, the file's name and its path, in case the user would like to
        // filter all files in a specific directory.
        return this.namePattern.matcher( file.getName() ).matches()
               || this.namePattern.matcher( file.getAbsolutePath() ).matches();
      }
      // With no name pattern, every entry that passed the checks above is accepted.
      return true;
    }
  }
}
