package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.util.ArgChecks;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Recommended implementation of a lock {@code FileEvent}.
 */
public class LockFileEventImpl extends FileEventImpl implements LockFileEvent
{

  /**
   * Adds the lock file's path, attribute snapshot, File and URL to a file event. Both the data
   * file and the lock file must exist when the event is built, since attributes are read for each.
   */
  protected final Path lockPath;

  protected final BasicFileAttributes lockAttributes;

  @Deprecated
  protected final File lockFile;

  @Deprecated
  protected final URL lockFileURL;

  /**
   * Constructor for the lock file event
   *
   * @param managerURI The URI of the manager that created the event.
   * @param eventType The type of the event.
   * @param sourceType The type of the event source that created the event.
   * @param sourceID The ID of the event source that created the event.
   * @param file The {@code File} that was detected by an event source.
   * @param lockFile The {@code File} that is the lock file for the file event.
   *
   * @throws IOException If the URL of the given lock file could not be generated.
   */
  @Deprecated
  public LockFileEventImpl( URI[] managerURI,
                            String eventType,
                            String sourceType,
                            String sourceID,
                            File file,
                            File lockFile ) throws IOException
  {
    // The super constructor reads the data file's attributes first. A missing data file therefore
    // fails before the lock file is examined.
    super( managerURI, eventType, sourceType, sourceID, file );
    ArgChecks.notNull( lockFile, "lockFile" );
    this.lockFile = lockFile;
    this.lockFileURL = lockFile.toURI().toURL();
    this.lockPath = lockFile.toPath();
    // A one-time snapshot of the lock file. Later changes to the lock file are not reflected.
    this.lockAttributes = Files.readAttributes( this.lockPath, BasicFileAttributes.class );
  }

  /**
   * Constructor for the lock file event
   *
   * @param managerURI The URI of the manager that created the event.
   * @param eventType The type of the event.
   * @param sourceType The type of the event source that created the event.
   * @param sourceID The ID of the event source that created the event.
   * @param path The {@code Path} that was detected by an event source.
   * @param lockPath The {@code Path} that is the lock file for the file event.
   *
   * @throws IOException If the attributes of the given path could not be read.
   */
  public LockFileEventImpl( URI[] managerURI,
                            String eventType,
                            String sourceType,
                            String sourceID,
                            Path path,
                            Path lockPath) throws IOException
  {
    super( managerURI, eventType, sourceType, sourceID, path );
    // The null check and attribute read come before the File and URL conversions. A null or
    // missing lock path therefore fails first.
    this.lockPath = ArgChecks.notNull( lockPath, "lockPath" );
    this.lockAttributes = Files.readAttributes( this.lockPath, BasicFileAttributes.class );
    this.lockFile = lockPath.toFile();
    this.lockFileURL = lockPath.toUri().toURL();
  }

  @Override
  public Path getLockPath()
  {
    return lockPath;
  }

  @Override
  public BasicFileAttributes getLockFileAttributes()
  {
    return this.lockAttributes;
  }

  @Override
  public URL getLockFileAsURL()
  {
    return this.lockFileURL;
  }

  @Override
  public File getLockFile()
  {
    return this.lockFile;
  }
}
