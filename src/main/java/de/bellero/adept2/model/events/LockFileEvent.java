package de.bellero.adept2.model.events;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A FileEvent that also names a lock file belonging to the entity. getLockPath and
 * getLockFileAttributes replace the deprecated getLockFile and getLockFileAsURL.
 */
public interface LockFileEvent extends FileEvent {
	
	/**
	 * Location of the lock file, as distinct from getPath, which is the entity itself.
	 */
	public Path getLockPath();
	
	/**
	 * 
	 * @return Null if no Attributes defined for this {@link LockFileEvent}
	 */
	public BasicFileAttributes getLockFileAttributes();
	/**
	 * @return The {@link URL} of this entities lockfile or {@link null} if this is not an external entity, that
	 * is returned by {@link #getLockFile()}
	 * @deprecated Use {@link #getLockPath()} instead
	 */
	@Deprecated
	public URL getLockFileAsURL();
	
	/**
	 * @return The {@link File} this lockfile is represented by or {@link null} if this is a library/template
	 * {@link #getLockFileAsURL()} should be used for those
	 * @deprecated Use {@link #getLockPath()} instead
	 */
	@Deprecated
	public File getLockFile();
	
}
