package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * Recommended implementation of a FileEvent.
 */
public class FileEventImpl extends AbstractEvent implements FileEvent
{
  /**
   * Built from either a File or a Path. Both constructors read the attributes immediately, so an
   * event can only be created for an entry that exists and whose attributes are readable.
   */
  protected final Path path;

  protected final BasicFileAttributes attributes;

  @Deprecated
  protected final File file;

  @Deprecated
  protected final URL url;

  /**
   * Constructor for the file event
   * 
   * @param managerURI The URI of the manager that created the event.
   * @param eventType The type of the event.
   * @param sourceType The type of the event source that created the event.
   * @param sourceID The ID of the event source that created the event.
   * @param file The {@code File} that was detected by an event source.
   * 
   * @throws IOException If the URL of the given file could not be generated.
   */
  @Deprecated
  public FileEventImpl( URI[] managerURI, String eventType, String sourceType, String sourceID, File file ) throws IOException
  {
    super( managerURI, eventType, sourceType, sourceID );
    ArgChecks.notNull( file, "file" );
    this.file = file;
    // toURL can throw MalformedURLException, which is an IOException and so leaves through the
    // declared throws clause.
    this.url = file.toURI().toURL();
    this.path = file.toPath();
    // The attributes are a snapshot taken once, when the event is built. getFileAttributes
    // therefore reports the state at detection time, even if the file changes or disappears later.
    this.attributes = Files.readAttributes( this.path, BasicFileAttributes.class );
  }

  /**
   * Constructor for the file event
   * 
   * @param managerURI The URI of the manager that created the event.
   * @param eventType The type of the event.
   * @param sourceType The type of the event source that created the event.
   * @param sourceID The ID of the event source that created the event.
   * @param path The {@code Path} that was detected by an event source.
   * 
   * @throws IOException If the attributes of the given path could not be read.
   */
  public FileEventImpl( URI[] managerURI, String eventType, String sourceType, String sourceID, Path path ) throws IOException
  {
    super( managerURI, eventType, sourceType, sourceID );
    this.path = ArgChecks.notNull( path, "path" );
    // The attributes are read before the File and URL are derived. A missing path therefore fails
    // with IOException before any conversion happens.
    this.attributes = Files.readAttributes( this.path, BasicFileAttributes.class );
    this.file = path.toFile();
    this.url = path.toUri().toURL();
  }

  @Override
  public Path getPath()
  {
    return path;
  }

  @Override
  public BasicFileAttributes getFileAttributes()
  {
    return this.attributes;
  }

  @Override
  public String getName()
  {
    // These getters query the File on every call, unlike the attribute snapshot. If the file is
    // gone, lastModified yields 0 and the date becomes the epoch.
    return this.file.getName();
  }

  @Override
  public Date getLastModified()
  {
    return new Date( this.file.lastModified() );
  }

  @Override
  public URI getAsURI()
  {
    return this.file.toURI();
  }

  @Override
  public URL getAsURL()
  {
    return this.url;
  }

  @Override
  public File getFile()
  {
    return this.file;
  }

  /**
   * Creates the UDT value of a file for a parameter of a file UDT ('File' or 'FileUDT').
   *
   * @param path the file
   * @param udtName the user defined type of the parameter
   * @return the value holding the file
   * @throws InvalidDataTypeException if the user defined type is no file UDT
   */
  public static UDTValue getUdtValue( Path path, String udtName ) throws InvalidDataTypeException
  {
    if( !"File".equals( udtName ) && !"FileUDT".equals( udtName ) )
    {
      String msg = String.format( "The file '%s' can't be passed as a value of the user defined type '%s'.", path, udtName );
      throw new InvalidDataTypeException( msg, udtName, AdeptDataType.USERDEFINED );
    }
    return new FileUDT( path.toFile() ).getAsXML();
  }

}
