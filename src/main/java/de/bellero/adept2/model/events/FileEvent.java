package de.bellero.adept2.model.events;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * Event about a file or external entity. getPath and getFileAttributes are the current accessors;
 * getName, getLastModified, getAsURI, getAsURL and getFile are kept only for older callers.
 */
public interface FileEvent extends Event{
	
	/**
	 * Location of the entity. The deprecated getName, getAsURI, getAsURL and getFile all point
	 * callers here.
	 */
	public Path getPath();
	
	/**
	 * 
	 * @return Null if no Attributes defined for this {@link FileEvent}
	 */
	public BasicFileAttributes getFileAttributes();
	/**
	 * @return The name of this entity
	 * @deprecated Use {@link #getPath()} instead
	 */
	@Deprecated
	public String getName();
	
	/**
	 * @return The last modified date of this entity
	 * @deprecated Use {@link #getFileAttributes()} instead
	 */
	@Deprecated
	public Date getLastModified();
	
	/**
	 * @return The {@link URI} of this entity or {@link null} if this is not an external entity, that
	 * is returned by {@link #getFile()}
	 * @deprecated Use {@link #getPath()} instead
	 */
	@Deprecated
	public URI getAsURI();
	
	/**
	 * @return The {@link URL} of this entity or {@link null} if this is not an external entity, that
	 * is returned by {@link #getFile()}
	 * @deprecated Use {@link #getPath()} instead
	 */
	@Deprecated
	public URL getAsURL();
	
	/**
	 * @return The {@link File} this event occurred in or {@link null} if this is an external entity
	 * {@link #getAsURI()} or {@link #getAsURL()} should be used for those
	 * @deprecated Use {@link #getPath()} instead
	 */
	@Deprecated
	public File getFile();
	
}
