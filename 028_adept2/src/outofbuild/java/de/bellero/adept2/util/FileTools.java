package de.bellero.adept2.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * Allows handling extensions for given a {@link File}.
 * </p>
 */
public final class FileTools
{

  /**
   * This String contains all illegal characters that are NOT allowed in
   * filenames.
   */
  public static final String ILLEGAL_CHARS = new String(
      new char[] { });

  /**
   * Accepts directories and JAR files.
   */
  @Deprecated
  public static final FileFilter CLASS_PATH_ENTRY_FILTER = new FileFilter()
  {

    @Override
    public boolean accept(File pathname)
    {
      String name = pathname.getName().toLowerCase(Locale.ENGLISH);
      return pathname.isDirectory() || name.endsWith(".jar");
    }
  };

  /**
   * <p>
   * Retrieves the extension for a given {@link File}.
   * </p>
   * 
   * @param file
   *          the {@link File} to get the file extension for
   * 
   * @return the {@link File}'s extension without the leading dot
   * 
   * @see #getWithoutExtension(File)
   */
  public static String getExtension(File file)
  {
    return getExtension(file.getName());
  }

  /**
   * <p>
   * Retrieves the extension from a given file path<br>
   * e.g 
   * <ul>
   * <li><code>/foo/bar.xml will return xml</code></li>
   * <li><code>/foo/bar will return an empty string</code></li>
   * <li><code>/foo/bar. will return an empty string</code></li>
   * <li><code>/foo/bouncycastle-1.33.build.jar will return jar</code></li>
   * </ul>
   * </p>
   * 
   * @param filename
   *          the filename (or path) to get the file extension for
   * 
   * @return the {@link File}'s extension without the leading dot, if the
   *         {@link File} had an extension, otherwise returns an empty string
   * 
   * @see #getWithoutExtension(String)
   * @see File#getName()
   * 
   */
  public static String getExtension(String filename)
  {
    int dotIndex = filename.lastIndexOf('.');
    return dotIndex > -1 ? filename.substring(dotIndex + 1) : "";
  }

  /**
   * <p>
   * Checks whether a given {@link File} has a specific extension.
   * </p>
   * 
   * @param file
   *          the {@link File}
   * @param extension
   *          the extension to check
   * 
   * @return if {@link File} has the same extension
   */
  public static boolean hasExtension(File file, String extension)
  {
    String ext = getExtension(file);
    return ext.equalsIgnoreCase(extension);
  }

  /**
   * <p>
   * Gets the given {@link File} without its extension.
   * </p>
   * 
   * @param file
   *          the file path to remove its extension from
   * 
   * @return a new {@link File} with the same path and name describing the same
   *         object in the file system (if exists), but wthout an extension
   */
  public static File getWithoutExtension(File file)
  {
    return new File(getWithoutExtension(file.getPath()));
  }

  /**
   * <p>
   * Removes an extension from a given file path.
   * </p>
   * 
   * <p>
   * <code>
   * Example:<br>
   * - file path: <code>/foo/bouncycastle-1.33.build.jar</code><br>
   * - return value: <code>/foo/bouncycastle-1.33.build</code>
   * </code>
   * </p>
   * 
   * @param path
   *          the path of a file
   *          
   * @return path without file extension
   */
  public static String getWithoutExtension(String path)
  {
    File file = new File(path);
    
    String fileName = file.getName();
    int dotIndex = fileName.lastIndexOf('.');
    
    if (dotIndex > -1)
    {
      fileName = fileName.substring(0, dotIndex);
      if (file.getParent() != null)
        return file.getParent() + File.separator + fileName;
      else
        return fileName;
    }
    else
        return path;    
  }

  
  
  /**
   * <p>
   * Creates the a relative path between the two parameters, e.g. a password
   * file which is contained in a config directory.
   * </p>
   * 
   * @param base
   *          the directory
   * @param file
   *          the file in the directory
   * 
   * @return the relative path, or null if no relative path could be created
   */
  @Deprecated
  public static String relativize(String base, String file)
  {
    return relativize(new File(base), new File(file));
  }

  /**
   * <p>
   * Creates the a relative path between the two parameters, e.g. a password
   * file which is contained in a config directory.
   * </p>
   * 
   * @param base
   *          the directory
   * @param file
   *          the file in the directory
   * 
   * @return the relative path, or null if no relative path could be created
   */
  @Deprecated
  public static String relativize(File base, File file)
  {
    ArgChecks.notNull(base, "base");
    ArgChecks.notNull(file, "file");

    if (base.exists() && !base.isDirectory())
      throw new IllegalArgumentException("The parameter 'base' must denote a " +
          "directory!");

    
    String basePath;
    try
    {
      basePath = base.getCanonicalPath();
    }
    catch(IOException ex)
    {
      basePath = base.getAbsolutePath();
    }
    
    String filePath;
    try
    {
      filePath = file.getCanonicalPath();
    }
    catch(IOException ex)
    {
      filePath = file.getAbsolutePath();
    }
    
    String[] baseSegments = basePath.split(Pattern.quote(File.separator));
    String[] fileSegments = filePath.split(Pattern.quote(File.separator));

    StringBuilder relativePath = new StringBuilder();

    if (!new File(baseSegments[0]).equals(new File(fileSegments[0])) && //
        baseSegments[0].charAt(1) == ':')
    {
      // we got different drives
      return null;
    }

    boolean first = true;
    int i;
    for (i = 0; i < baseSegments.length && i < fileSegments.length; i++)
    {
      if (new File(baseSegments[i]).equals(new File(fileSegments[i])))
        continue;

      // we found the first different segment
      // we just bridge those not already bridged
      for (int j = i; j < baseSegments.length; j++)
      {
        if (baseSegments[j].equals(".."))
          continue;
        
        if (first)
        {
          first = false;
        }
        else
        {
          relativePath.append(File.separator);
        }
        
        relativePath.append("..");
      }
      // add not already built-in file segments to the end of the relative path
      break;
    }
    
    for (; i < fileSegments.length; i++)
    {
      if (first)
      {
        first = false;
      }
      else
      {
        relativePath.append(File.separator);
      }
      
      relativePath.append(fileSegments[i]);
    }

    return relativePath.toString();
  }

  /**
   * <p>
   * Converts two absolute paths to a relative, platform-independent path of the
   * second path's filename relative to the directory specified by the first
   * one.
   * </p>
   * 
   * @param base
   *          the absolute path to the directory or file the relative path of
   *          the second file is relative to.
   * @param target
   *          the absolute path to the file for which the platform-independent,
   *          relative file path should be computed.
   * @return the platform-independent file path relative to the path specified
   *         by the one
   */
  public static Path relativise(String base, String target)
  {
    return relativise(new File(base).toPath(), 
                      new File(target).toPath());
  }
  
  /**
   * <p>
   * Converts two absolute paths to a relative, platform-independent path of the
   * second path's filename relative to the directory specified by the first
   * one.
   * </p>
   * 
   * <p>
   * The resulting relative path will correctly refer to the target file from
   * the perspective of the base path's directory.
   * </p>
   * 
   * <p>
   * However, note that relative paths must not be used with respect to 
   * different root directories. For example, it is no possible to relativise
   * a file <code>/foo/bar/fubar</code> to a directory <code>/dudu</code> since
   * they don't have the same root directory (which is <code>/</code> in this
   * case).
   * </p>
   * 
   * @param base
   *          the absolute path to the directory or file the relative path of
   *          the second file is relative to. This must be an absolute path,
   *          e.g. starting with a directory partition '/' or similar, not an
   *          absolute directory or similar!
   * @param target
   *          the absolute path to the file for which the platform-independent,
   *          relative file path should be computed. This must be an absolute 
   *          path, e.g. starting with a directory partition '/' or similar, 
   *          not an absolute directory or similar!
   *          
   * @return the relative path of the second path's filename relative with the
   * first path's directory
   */
  public static Path relativise(Path base, Path target)
  {
    return base.relativize(target);
  }
  

  /**
   * <p>
   * Replaces all restricted characters in a filename by another char.
   * </p>
   * 
   * @param filename
   *          the filename
   * @param replacement
   *          the replacement char
   * 
   * @return the new filename.
   */
  public static String sanitise(String filename, String replacement)
  {
    StringBuilder sb = null;
    for (int i = 0; i < filename.length(); i++)
    {
      char c = filename.charAt(i);

      if (ILLEGAL_CHARS.indexOf(c) > -1)
      {
        if (sb == null)
        {
          sb = new StringBuilder();
          sb.append(filename.substring(0, i));
        }

        sb.append(replacement);
      }
      else if (sb != null)
        sb.append(c);
    }

    return sb == null ? filename : sb.toString();
  }

  
  
  /**
   * <p>
   * Creates a temporary file, possibly in a specific directory. The temporary
   * file will be created using the specified name.
   * </p>
   * 
   * <p>
   * The temporary file will be set for deleting on exit by JVM at normal
   * termination.
   * </p>
   * 
   * @param parent
   *          the parent directory for the temporary file, if available, set
   *          the directory to <code>null</code> to use the JVM's default
   *          temporary directory.
   * @param child
   *          the name of the temporary file
   * @param directory
   *          if <code>true</code>, a temporary directory will be created
   *          instead of a temporary file
   *          
   * @return the {@link File} denoting the temporary file/directory
   * @throws IOException
   *           if there is a problem locating or creating the directory, e.g. the
   *           provided child exists but is no directory or the directory of the
   *           temporary file cannot be created, or if security prevents
   *           accessing the directory
   */
  @SuppressWarnings("nls")
  public static File createTempFile(File parent, String child, 
                                    boolean directory)
  throws IOException
  {
    if (parent == null)
    {
      String tmpDirString = System.getProperty("java.io.tmpdir");
      parent = new File(tmpDirString);
    }
    String msg = String.format("", parent.getAbsolutePath(),
                               File.separator, child);
    
    File ret = new File(parent, child);
    try
    {
      if (directory)
      {      
        if (!ret.exists())
        {
          if (!ret.mkdir())
          {
            msg = String.format("Cannot create temporary directory " + 
            		                "'%s'.", msg);
            throw new IOException(msg);
          }          
          ret.deleteOnExit();
        }
        else if (!ret.isDirectory())
        {
          msg = String.format("Cannot create temporary directory " +
          		                "'%s'. It exists but it is not a directory.", 
          		                msg);
          throw new IOException(msg);
        }
      }
      else
      {
        if (ret.exists())
        {
          msg = String.format("Cannot create temporary file " +
                              "'%s'. It already exists.", msg);
          throw new IOException(msg);
        }
        
        if (!ret.createNewFile())
        {
          msg = String.format("Cannot create temporary file '%s'.", msg);
          throw new IOException(msg);          
        }  
        ret.deleteOnExit();                
        
        if (!ret.exists())
        {
          msg = String.format("Cannot create temporary directory '%s'.", msg);
          throw new IOException(msg);
        }
      }        
      
      return ret;
    }
    catch(SecurityException se)
    {
      msg = String.format("Cannot create temporary directory " +
                          "'%s' or temporary file in it.", msg);
      throw new IOException(msg);
    }
  }

  /**
   * <p>
   * Closes the given {@link Closeable} if it is not <code>null</code>.
   * </p>
   * 
   * @param <C>
   *          the type of the {@link Closeable}, this serves to allow reuse of a
   *          <code>null</code> reference, e.g. when setting a variable to its
   *          closed state (<code>null</code>)
   * 
   * @param closeable
   *          the {@link Closeable}
   * @return <code>null</code> to indicate a closed state.
   * @throws IOException
   *           if closing the {@link Closeable} fails
   */
  public static <C extends Closeable> C close(C closeable) throws IOException
  {
    if (null != closeable)
      closeable.close();

    return null;
  }

  /**
   * <p>
   * Closes the given {@link Closeable} if it is not <code>null</code>,
   * otherwise ignores the argument.
   * </p>
   * 
   * @param closeable
   *          the {@link Closeable}
   */
  public static void closeQuietly(Closeable closeable)
  {
    if (closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch (IOException e)
      {
        // ignore it
      }
    }
  }

  /**
   * <p>
   * Closes the given array of {@link Closeable}s.
   * </p>
   * 
   * @param closeables
   *          the {@link Closeable}s to close
   * 
   * @see #closeQuietly(Closeable)
   */
  public static void closeQuietly(Closeable... closeables)
  {
    for (Closeable closeable : closeables)
      closeQuietly(closeable);
  }

  /**
   * <p>
   * Gets the bytes of a {@link File}.
   * </p>
   * 
   * <p>
   * The returned array will have the size <code>(int) file.length()</code>.
   * </p>
   * 
   * @param file
   *          the file to get the bytes of.
   * 
   * @return an array of bytes from the file
   * 
   * @throws IOException
   *           if reading the file goes worng
   * @throws IllegalArgumentException
   *           if the <code>file.length()</code> returns a size larger than
   *           <code>{@link Integer#MAX_VALUE}</code>.
   */
  public static byte[] toByteArray(File file) throws IOException
  {
    // huge files are not supported by this method!
    if (file.length() > Integer.MAX_VALUE)
      throw new IllegalArgumentException("file is too large to be copied to a "
          + "byte array");

    final int bytesTotal = (int) file.length();
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);

      byte[] bytes = new byte[bytesTotal];

      int bytesRead;
      int bytesReadTotal = 0;

      while (bytesReadTotal < bytesTotal)
      {
        bytesRead = fis.read(bytes, bytesReadTotal, bytesTotal - bytesReadTotal);
        bytesReadTotal += bytesRead;
      }

      fis = close(fis);

      return bytes;
    }
    finally
    {
      closeQuietly(fis);
    }
  }

  /**
   * <p>
   * Converts the elements of the list denoting classpath specifications to an
   * array of URLs. If an element specifies a file then it is converted into
   * its canonical URL form. If a transformation fails, the element is skipped.
   * </p>
   * 
   * @param classPaths
   *          a list of classpath specification string
   * @param logger
   *          the logger to be used if a transformation fails
   * 
   * @return an array of URL (possibly empty)
   * 
   * @see #pathPropertyToURL(String, Logger)
   */
  public static URL[] pathPropertyToURLs(List<String> classPaths, Logger logger)
  {
    if(classPaths != null && classPaths.size()!=0)
    {
      List<URL> ret = new ArrayList<>(classPaths.size());
      URL url = null;
      for(String classPath : classPaths)
      {
        if(classPath == null)
        {
          logger.warning("Can not transform 'null' to a valid URI. Continue adding further classpaths.");
          continue;
        }
        
        url = pathPropertyToURL(classPath, logger);
        if (url != null)
          ret.add(url);
      }
      return ret.toArray(new URL[ret.size()]);
    }
    return new URL[0];
  }

  /**
   * <p>
   * Converts a classpath specification into its URL form. If an element
   * specifies a file then it is converted into its canonical URL form.
   * </p>
   * 
   * @param classPath
   *          the classpath specification string
   * @param logger
   *          the logger to be used if a problem occurs
   *          
   * @return the URL or <code>null</code> if the transformation fails
   */
  public static URL pathPropertyToURL(String classPath, Logger logger)
  {
    URL ret = null;
    if(classPath == null)
    {
      logger.warning("Can not transform '" + classPath + "' to a valid URI.");
    }
    else
    {      
      try
      {
        try
        {
          ret = new URL(classPath);
        }
        catch (MalformedURLException e)
        {
          // continue
        }
        
        if (ret == null)
        {
          ret = new File(classPath).getCanonicalFile().toURI().toURL();
        }
      }
      catch (IOException ioe)
      {
        String msg = "Can not transform '%s' to a valid URL/file. Ignoring " +
                  "it and continuing adding further classpaths.";
        logger.log(Level.WARNING, String.format(msg, classPath), ioe);
      }
    }
    
    return ret;
  }
  

  /**
   * Tries to interpret the given String as a (relative or absolute) path to a
   * directory. Returns <code>null</code>, if the String is empty, does not
   * denote a directory, or the File object cannot be created if necessary.
   * 
   * @param path
   *          The path to interpret as a directory.
   * @param create
   *          If <code>true</code>, the directory specified by the path will
   *          be created if it does not exist. Otherwise, the method assumes
   *          the directory exists.
   * @return The File object specified by the path or <code>null</code>.
   */
  public static File getDir(String path, boolean create)
  {
    File ret = null;
    
    if (StringTools.hasValue(path))
    {
      ret = new File(path);
      
      try
      {
      	if (!ret.exists() || !ret.isDirectory())
        {
      	  if (!create || !ret.mkdirs())
            ret = null;
        }
      }
      catch(SecurityException se)
      {
        ret = null;
      }
    }
    
    return ret;
  }
  
  /**
   * <p>
   * Checks if a given {@link File} is accessible or it can be created,
   * otherwise an {@link IOException} is thrown.
   * </p>
   * 
   * @param file
   *          the {@link File} to test
   * @param usedFor
   *          a description of the purpose of the file
   * @throws IOException
   *           if the file is not valid
   */
  public static void fileAccessible(File file, String usedFor)
  throws IOException
  {
    String msg;
    
    try
    {
      if(!file.exists())
      {
        File parentDir = file.getAbsoluteFile().getParentFile();
        if((!parentDir.exists() || !parentDir.isDirectory()) && 
            !parentDir.mkdirs() || !parentDir.canWrite())
        {
          msg = "The file '%s' (%s) does not exist and cannot be created.";
          msg = String.format(msg, file.getPath(), usedFor);
          throw new IOException(msg);
        }
      }
      else if(file.isDirectory() || !file.canWrite())
      {
        msg = "The file '%s' (%s) cannot be written.";
        msg = String.format(msg, file.getPath(), usedFor);
        throw new IOException(msg);
      }
    }
    catch(SecurityException se)
    {
      msg = "The file '%s' (%s) cannot be accessed.";
      msg = String.format(msg, file.getPath(), usedFor);
      throw new IOException(msg);
    }
  }
  
  /**
   * <p>
   * Creates a new file (including all its parents) denoted by the argument if
   * it does not exist.
   * </p>
   * 
   * @param path
   *          the path to the file to be created including all its parent
   *          directories if necessary
   * @throws IOException
   *           if any error occurs and the file cannot be created
   */
  public static void createFileWithParents(Path path) throws IOException
  {
    String msg = null;
    Path parent = path.getParent();
    
    try
    {
      if(!Files.exists(path))
      {
        if(null != parent)
          Files.createDirectories(parent);
        else
        {
          msg = "Cannot create file '%s' with parents since the file has "  
              + "no parents.";
          msg = String.format(msg, path);
        }
      }
      else if(null != parent && !Files.isWritable(parent))
      {
        msg = "Cannot create file '%s' its parent directory '%s' is not "
            + "writable.";
        msg = String.format(msg, path.getFileName(), parent);
      }
      
      if(null != msg)
        throw new IOException(msg);
      
      if(!Files.exists(path))
        Files.createFile(path);
    }
    catch(SecurityException se)
    {
      msg = "Creating file '%s' and/or its parent directories failed.";
      msg = String.format(msg, path);
      
      throw new IOException(msg, se);
    }
  }
  
  /**
   * <p>
   * Deletes a given file denoted by {@link File}. If the {@link File} denotes
   * a directory, all its contents will be deleted recursively.
   * </p>
   * 
   * @param path
   *          the path to the {@link File} to delete
   * 
   * @return if the files were successfully deleted
   * @throws FileNotFoundException
   *           if a file in the tree has been deleted by another thread in the
   *           meantime
   * @deprecated Use <tt>Files.delete(Path)</tt> resp. <tt>Files.deleteIfExists(Path)</tt>
   * to delete a file and <tt>FileTools#deleteTree(Path, boolean)</tt> to delete file trees.
   */
  @Deprecated
  public static boolean deleteRecursive(File path) throws FileNotFoundException
  {
    FileNotFoundException innerFnfe = null;
    if (!path.exists())
    {
      throw new FileNotFoundException(path.getAbsolutePath());
    }

    boolean ret = true;
    if (path.isDirectory())
    {
      File[] files = path.listFiles();
      if (null != files)
      {
        for (File f : files)
        {
          try
          {
            ret = ret && deleteRecursive(f);
          }
          catch (FileNotFoundException fnfe)
          {
            innerFnfe = fnfe;
          }
        }
      }
    }

    if(innerFnfe != null)
      throw innerFnfe;
    
    return ret && path.delete();
  }
  
  /**
   * Deletes a file tree, e.g. a root directory and all its contents 
   * (recursive).
   * 
   * @param tree The root path of the file tree.
   * @param includeRoot If <code>true</code> the root path will also be deleted.
   * This will cause root directories to be deleted only if they have no content.
   * @return <code>true</code> if deleting the whole tree was successful, 
   * <code>false</code> otherwise.
   * @throws IOException
   *           if deleting a file or directory of the tree fails
   */
  public static boolean deleteTree(Path tree, boolean includeRoot) throws IOException
  {
    final IOException[] ioe = new IOException[1];
    
    FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        try
        {
          if (!file.equals(tree))
          {
            Files.delete(file);
          }
        }
        catch (IOException ex)
        {
          if (null == ioe[0])
            ioe[0] = ex;
        }
        
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc)
      {
        try
        {
          if (!dir.equals(tree))
          {
            Files.delete(dir);
          }
        }
        catch (IOException ex)
        {
          if (null == ioe[0])
          {
            if (null != exc)
              ioe[0] = exc;
            else
              ioe[0] = ex;
          }
        }
          
        return FileVisitResult.CONTINUE;
      }
    };
    
    Files.walkFileTree(tree, visitor);
    
    boolean ret;
    if (includeRoot)
      ret = Files.deleteIfExists(tree);
    else
    {
      File f = tree.toFile();
      ret = null != f;
      
      if (ret)
      {
        if (f.isDirectory())
        {
          String[] list = f.list();
          ret = null != list && 0 >= list.length;
        }
        else
          ret = f.isFile();
      }
    }
    
    if (null != ioe[0])
      throw ioe[0];
    
    return ret;
  }
  
  /**
   * <p>
   * Checks if a given {@link URL} refers to an {@link InputStream} which is
   * accessible and it is not needed to input credentials.
   * 
   * The URL can be considered accessible if streams can be opened without any
   * exception thrown and for a HTTP response code less than 300, 403, and 401
   * status code.
   * </p>
   * 
   * @param url
   *          the {@link URL} to be tested
   * @param logger
   *          a {@link Logger} to log possible problems
   * @param write whether to check access for writing
   * @return if the {@link URL} is accessible and points to resource
   */
  public static boolean urlAccessible(URL url, Logger logger, boolean write)
  {
    ArgChecks.notNull(url, "url");
    
    boolean ret;
    try
    {
      URLConnection conn = url.openConnection();
      conn.setDoOutput(write);
      conn.connect();
      
      if(conn instanceof HttpURLConnection)
      {
        int respCode = ((HttpURLConnection)conn).getResponseCode();
        ret = respCode < 300 || respCode == 403 || respCode==401;
        if(ret)
        {
          if(null != logger && logger.isLoggable(Level.FINE))
          {
            String msg = "The URL '%s' specifies a HTTP connection, the " +
                "connection returned the response code %d, expecting the " +
                "URL to be accessible.";
            logger.fine(String.format(msg, url, respCode));
          }
        }
        else
        {
          if(null != logger && logger.isLoggable(Level.INFO))
          {
            String msg = "The URL '%s' specifies a HTTP connection, the " +
                "connection returned the response code %d, expecting the " +
                "URL to be inaccessible.";
            logger.info(String.format(msg, url, respCode));
          }
        }
      }
      else // test by trying to open the input stream
      {
        try(InputStream is = conn.getInputStream())
        {            
          ret = true;
          if(null != logger && logger.isLoggable(Level.FINE))
          {
            String msg = "Retrieved the input stream for the connection " +
                "of the URL '%s'. Expecting the URL to be accessible for " +
                "reading.";
            logger.fine(String.format(msg, url));
          }
        }
      }
      
      // test output stream
      if(ret && write)
      {
        try(OutputStream os = conn.getOutputStream())
        {            
          ret = true;
          if(null != logger && logger.isLoggable(Level.FINE))
          {
            String msg = "Retrieved the output stream for the connection " +
                "of the URL '%s'. Expecting the URL to be accessible for " +
                "writing.";
            logger.fine(String.format(msg, url));
          }
        }
        catch(IOException ioe)
        {
          if ("file".equalsIgnoreCase(url.getProtocol()))
          {
            try
            {
              File file = new File(url.toURI());
              ret = file.exists() && file.canWrite();
              if(null != logger && logger.isLoggable(Level.FINE))
              {
                String msg = "Checked the existence and write access for the file '%s'. " +
                  "Expecting the URL '%s' to be accessible for " +
                  "writing.";
                logger.fine(String.format(msg, file.getPath(), url));
              }
            }
            catch(URISyntaxException use)
            {
              ret = false;
              if(null != logger && logger.isLoggable(Level.FINE))
              {
                String msg = "Failed to convert the file URL '%s' do URI. Expecting the " +
                                                                  "URL not to be accessible for writing.";
                logger.fine(String.format(msg, url));
              }
            }
            catch(SecurityException se)
            {
              ret = false;
              if(null != logger && logger.isLoggable(Level.FINE))
              {
                String msg = "Failed to get whether the file URI '%s' exists or is accessible for writing. "
                  + "Expecting it not to be accessible for writing.";
                logger.fine(String.format(msg, url));
              }
            }
          }
          else
          {
            ret = false;
            if (null != logger && logger.isLoggable(Level.INFO))
            {
              String msg = "Failed to retrieve the output stream for the connection " +
                "of the URL '%s'. Expecting the URL not to be accessible for writing.";
              logger.info(String.format(msg, url));
            }
          }
        }
      }
      
      if(conn instanceof HttpURLConnection)
        ((HttpURLConnection)conn).disconnect();
    }
    catch(IOException ioe)
    {
      ret = false;
      if(null != logger && logger.isLoggable(Level.INFO))
      {
        String msg = "An IOException occurred when checking the accessibility " +
            "of the URL '%s'. Expecting the URL to be inaccessible.";
        logger.info(String.format(msg, url));
      }
    }
    catch(SecurityException se)
    {
      ret = false;
      if(null != logger && logger.isLoggable(Level.INFO))
      {
        String msg = "A SecurityException occurred when checking the " + 
            "accessibility of the URL '%s'. Expecting the URL to be " +
            "inaccessible.";
        logger.info(String.format(msg, url));
      }
    }
    
    return ret;
  }
  
  /**
   * <p>
   * Gets all entries for the classpath from a given {@link File}.
   * </p>
   * 
   * @param file
   *          the {@link File} to get the entries from.
   * @param logger
   *          the possible {@link Logger} do write messages to
   * 
   * @return the URLs for the given class path
   * 
   * @deprecated Use Path class
   */
  @Deprecated
  public static URL[] getAllEntriesForClassPath(File file, Logger logger)
  {
    List<String> retString = new ArrayList<String>();
    try
    {
      if (file.exists())
      {
        retString.add(file.getAbsolutePath() + File.separatorChar);
  
        if (file.isDirectory())
          retString = addAllEntriesForClassPath(file, retString, logger);
      }
    }
    catch(SecurityException se)
    {
      String msg = "The components private lib dir '%s' was not found, " +
                   "is not a directory or cannot be accessed, ignoring.";
      logger.log(Level.INFO, String.format(msg, file));
    }
    
    URL[] ret = pathPropertyToURLs(retString, logger);

    return ret;
  }

  /**
   * <p>
   * Gets all entries for the classpath from a given {@link Path} (and its
   * sub-paths).
   * </p>
   * 
   * @param path
   *          the {@link Path} to get the entries from.
   * @param logger
   *          the possible {@link Logger} do write messages to
   * 
   * @return the URLs for the given class path
   */
  public static URL[] getAllEntriesForClassPath(Path path, Logger logger)
  {
    List<URL> ret = new ArrayList<>();
    
    FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        String msg;
        if (FileTools.hasExtension(file.toFile(), "jar"))
        {
          try
          {
            ret.add(file.toUri().toURL());
          }
          catch (MalformedURLException mue)
          {
            msg = "Can not transform '%s' to a valid URL/file. Ignoring it " 
                + "and continuing adding further classpaths.";
            msg = String.format(msg, file);            
            logger.log(Level.WARNING, msg, mue);
          }
        }
        
        return FileVisitResult.CONTINUE;
      }
      
      @Override
      public FileVisitResult preVisitDirectory(Path dir, 
                                               BasicFileAttributes attrs)
      {
        String msg;
        
        try
        {
          ret.add(dir.toUri().toURL());
        }
        catch (MalformedURLException mue)
        {
          msg = "Can not transform '%s' to a valid URL/file. Ignoring it "
              + "and continuing adding further classpaths.";
          msg = String.format(msg, dir);
          logger.log(Level.WARNING, msg, mue);
        }
        
        return FileVisitResult.CONTINUE;
      }
    };
        
    try
    {
      Files.walkFileTree(path, 
                         EnumSet.of(FileVisitOption.FOLLOW_LINKS), 
                         Integer.MAX_VALUE, 
                         visitor);
    }
    catch(IOException ioe)
    {
      String msg = "There has been a problem iterating the classpath "
          + "'%s' Ignoring subtree.";
      msg = String.format(msg, path);
      logger.log(Level.INFO, msg, ioe);
    }

    return ArrayTools.toArray(ret, URL.class);
  }

  /**
   * Recursively adds all valid class path entries contained in a classpath specification
   * to a given list of resource paths.
   * 
   * @param file The class path element to add entries for.
   * @param classPath The string list resulting from this further classpath resources
   * have been added recursively.
   * @param logger The logger for logging issues at INFO level.
   * @return A list with further classpath resources added to the classpath.
   * @deprecated Use Path class
   */
  @Deprecated
  public static List<String> addAllEntriesForClassPath(File file,
                              List<String> classPath, Logger logger)
  {
    if (file.isDirectory())
    {
      try
      {
        File[] files = file.listFiles(CLASS_PATH_ENTRY_FILTER);

        if (files != null)
        {
          for (File f : files)
            if (f.isDirectory())
              classPath.add(f.getAbsolutePath() + File.separatorChar);
            else
              classPath.add(f.getAbsolutePath());

          for (File f : files)
            if (f.isDirectory())
              addAllEntriesForClassPath(f, classPath, logger);
        }
      }
      catch(SecurityException se)
      {
        String msg = "The directory '%s' for adding to the classpath cannot be "
            + "iterated. Ignoring its content.";
        logger.log(Level.INFO, String.format(msg, file), se);
      }
    }
    
    return classPath;
  }
  
  /**
   * <p>
   * Recursively adds all valid class path entries contained in a classpath
   * specified by a {@link Path} to a given list of resource paths.
   * </p>
   * 
   * @param path
   *          the class path element to add entries for.
   * @param classPath
   *          the list resulting from this further classpath resources have been
   *          added recursively.
   * @param logger
   *          the logger to write messages at INFO level.
   * 
   * @return the given list with the added classpath entries
   */
  public static List<String> addAllEntriesForClassPath(Path path, 
                                                       List<String> classPath, 
                                                       Logger logger)
  {
    FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        if (!path.equals(file) && FileTools.hasExtension(file.toFile(), "jar"))
          classPath.add(file.toFile().getAbsolutePath());
        return FileVisitResult.CONTINUE;
      }
      
      @Override
      public FileVisitResult preVisitDirectory(Path dir, 
                                               BasicFileAttributes attrs)
      {
        if (!path.equals(dir))
          classPath.add(dir.toFile().getAbsolutePath() + File.separatorChar);
        return FileVisitResult.CONTINUE;
      }
    };
        
    try
    {
      Files.walkFileTree(path, 
                         EnumSet.of(FileVisitOption.FOLLOW_LINKS), 
                         Integer.MAX_VALUE, 
                         visitor);
    }
    catch(IOException ioe)
    {
      String msg = "There has been a problem iterating the classpath "
          + "'%s' Ignoring subtree.";
      msg = String.format(msg, path);
      logger.log(Level.INFO, msg, ioe);
    }
    
    return classPath;
  }
  
  /**
   * Searches for a file on default locations and returns its absolute path if found.
   * @param possiblePathsRelParentProcs paths relative to the parent folder of the
   * current working directory
   * @param possiblePathsAbsolute possible absolute locations of the file
   * 
   * @return String with the absolute path name of the file or null if not found
   */
  public static String findFileAtDefaultLocation(String[] possiblePathsRelParentProcs, 
                                                 String[] possiblePathsAbsolute)
  {
    String ret = null;
    File parentDir = null;
    try
    {
      parentDir = new File(new File(".").getCanonicalPath()).getParentFile();
    }
    catch(IOException ioe)
    {
      // only the absolute paths are tried
    }
    
    if(parentDir != null)
    {
      for(String path : possiblePathsRelParentProcs)
      {
        File f = new File(parentDir, path);
        
        if(f.exists())
        {
          ret = f.getAbsolutePath();
        }
        if (ret != null)
          break;
      }
    }
    
    // try absolute paths
    if(ret == null)
    {
      for(String path : possiblePathsAbsolute)
      {
        File f = new File(path);
        if(f.exists())
        {
          ret = f.getAbsolutePath();
          break;
        }
      }
    }
    
    return ret;
  }

  /**
   * <p>
   * Copies the contents of the given source to the destination. If the source
   * is directory, the directory with its contents are copied.
   * </p>
   * 
   * @param src
   *          the source directory
   * @param filter
   *          a filter to use when traversing the directory to copy
   * @param dest
   *          the target directory
   * @param options 
   *          options specifying how the copy should be done.
   * 
   * @throws IOException
   * if an I/O error is thrown when accessing the starting file.
   * @throws SecurityException
   * In the case of the default provider, and a security manager is installed, 
   * the {@link SecurityManager#checkRead(String) checkRead} method is invoked 
   * to verify read access to the file.
   */
  public static void copy(Path src, FilenameFilter filter, 
                          Path dest, CopyOption... options)
  throws IOException
  {
    FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) 
      throws IOException
      {
        final Path fileName = file.getFileName();
        final Path parent = file.getParent();
        
        final boolean accept = null == filter || 
                      (null != parent && 
                       filter.accept(parent.toFile(), fileName.toString()));
        if(accept)
          Files.copy(file, dest.resolve(src.relativize(file)), options);
        
        return FileVisitResult.CONTINUE;
      }
      
      @Override
      public FileVisitResult preVisitDirectory(Path dir, 
                                               BasicFileAttributes attrs) 
      throws IOException
      {
        final Path targetdir = dest.resolve(src.relativize(dir));
        try
        {
          Files.copy(dir, targetdir);
        }
        catch(FileAlreadyExistsException faee)
        {
          if(!Files.isDirectory(targetdir))
            throw faee;
        }
        
        return FileVisitResult.CONTINUE;
      }
    };
    
    Files.walkFileTree(src, visitor);
  }
  
  
  /**
   * <p>
   * Copies a template file to another file. If the new file already exists, the
   * file is overwritten.
   * </p>
   * 
   * @param src
   *          the source file or directory
   * @param dest
   *          the target file or directory
   * 
   * @throws IOException
   *           if copying goes wrong
   * @deprecated Use the {@link #copy(Path, FilenameFilter, Path, CopyOption...)} method.
   */
  @Deprecated
  public static void copy(File src, File dest) throws IOException
  {
    copy(src, null, dest);
  }

  /**
   * <p>
   * Copies the contents of the given source to the destination. If the source
   * is directory, the contents of the directory are copied.
   * </p>
   * 
   * @param src
   *          the source directory
   * @param filter
   *          a filter to use when traversing the directory to copy
   * @param dest
   *          the target directory
   * 
   * @throws IOException
   *           if copying goes wrong
   * @deprecated Use the {@link #copy(Path, FilenameFilter, Path, CopyOption...)} method.
   */
  @Deprecated
  public static void copy(File src, FilenameFilter filter, File dest) 
  throws IOException
  {
    copy(src, filter, dest, false);
  }

  /**
   * <p>
   * Copies a file to another file. If the new file already exists, the file is
   * overwritten.
   * </p>
   * 
   * <p>
   * <b>Warning</b>: The content of directories will be copied, but not the
   * directories themselves.
   * </p>
   * 
   * @param src
   *          the source file or directory
   * @param filter
   *          a filter to use when traversing the directory to copy
   * @param dest
   *          the target file or directory
   * @param keepExecutable
   *          if <code>true</code> file permissions (at least the 
   *          <code>excecutable</code> permission) will be kept
   * 
   * @throws IOException
   *           if copying goes wrong
   * 
   * @deprecated Use the {@link #copy(Path, FilenameFilter, Path, CopyOption...)} method.
   */
  @Deprecated
  public static void copy(File src, FilenameFilter filter, File dest, 
                          boolean keepExecutable) throws IOException
  {
    // test arguments
    ArgChecks.notNull(src, "src");
    ArgChecks.notNull(dest, "dest");
    if(!src.exists())
    {
      String msg = String.format("Source '%s' does not exist.", src);
      throw new FileNotFoundException(msg);
    }
    if(src.isDirectory() && dest.isFile())
    {
      String msg = "Cannot copy directory '%s' to file '%s'! "
          + "Either provide two files or two directories.";
      throw new IOException(String.format(msg, src, dest));
    }
    if(src.getCanonicalPath().equals(dest.getCanonicalPath()))
    {
      String msg = String.format("Source '%s' and destination '%s' are the same.", 
                                 src, dest);
      throw new IOException(msg);
    }

    // test whether parent directory exists
    File parentFile = dest.getParentFile();
    if(parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
    {
      String msg = String.format("Destination directory '%s' cannot be created.", 
                                 parentFile);
      throw new IOException(msg);
    }
    if(dest.exists() && !dest.canWrite())
    {
      String msg = String.format("Destination '%s' exists but is read-only.", dest);
      throw new IOException(msg);
    }

    // for directories do the copy recursively
    if(src.isDirectory())
    {
      File[] srcFiles = filter == null ? src.listFiles() 
                                       : src.listFiles(filter);
      
      if(null != srcFiles)
      {
        for(File content : srcFiles)
        {
          File newTarget = new File(dest, content.getName());
          if(content.isDirectory() && !newTarget.exists())
            newTarget.mkdirs();
         
          // call recursively
          FileTools.copy(content, filter, newTarget, keepExecutable);
        }
      }
    }
    else
    {   
      if(dest.exists() && dest.isDirectory())
        dest = new File(dest, src.getName());

      dest.createNewFile();
          
      // now do the copying
      FileInputStream fis = null;
      FileOutputStream fos = null;
      FileChannel input = null;
      FileChannel output = null;
      try
      {            
        fis = new FileInputStream(src);
        fos = new FileOutputStream(dest);
        input = fis.getChannel();
        output = fos.getChannel();
        
        // copy the whole file
        final long size = input.size();
        long pos = 0;
        long count = 0;
        while(pos < size)
        {                  
          // can transfer max 50MB per pass
          count = size - pos > 50L * 1024 * 1024 ? 50L * 1024 * 1024 
                                                 : size - pos;
          pos += output.transferFrom(input, pos, count);
        }        
      }
      finally
      {                    
        // close quietly so that a failure when closing does not mask an
        // exception from copying
        closeQuietly(output);
        closeQuietly(fos);
        closeQuietly(input);
        closeQuietly(fis);
      }

      // copy the permission of the copied file
      if(keepExecutable && src.canExecute() && !dest.canExecute())
        dest.setExecutable(true, false);
      
      // test whether number of bytes written coincides with number of bytes expected to write
      if(src.length() != dest.length())
      {
        String msg = String.format("Failed to copy full contents from '%s' to '%s'", 
                                   src, dest);
        throw new IOException(msg);
      }
      else
      {
        dest.setLastModified(src.lastModified());
      }
    }
  }

  /**
   * <p>
   * Deletes a file. If file is a directory, delete it and all sub-directories.
   * </p>
   * 
   * @param file
   *          the file to delete
   * 
   * @throws IOException
   *           if deletion goes wrong
   * @deprecated Use {@link Files#delete(Path)} and {@link Files#deleteIfExists(Path)}
   * to delete a single file and {@link #deleteTree(Path, boolean)} to delete an directory
   * with its content. 
   */
  @Deprecated
  public static void delete(File file) throws IOException
  {
    if (file.exists())
    {
      if (file.isDirectory())
        cleanDirectory(file);

      if (!file.delete())
      {
        String msg = "Cannot delete file '%s'.";
        throw new IOException(String.format(msg, file));
      }
    }
  }

  /**
   * <p>
   * Cleans a directory without deleting it.
   * </p>
   * 
   * @param directory
   *          the directory to clean
   * 
   * @throws IOException
   *           if cleaning goes wrong
   * 
   * @throws IllegalArgumentException
   *           if the argument is no directory or does not exists
   * 
   * @deprecated Use {@link #deleteTree(Path, boolean)}.
   */
  @Deprecated
  public static void cleanDirectory(File directory) throws IOException
  {
    if (!directory.exists())
    {
      String message = directory + " does not exist";
      throw new IllegalArgumentException(message);
    }

    if (!directory.isDirectory())
    {
      String message = directory + " is not a directory";
      throw new IllegalArgumentException(message);
    }

    File[] files = directory.listFiles();
    if (files == null)
    {
      throw new IOException("Failed to list contents of " + directory);
    }

    IOException exception = null;
    for (File file : files)
    {
      try
      {
        delete(file);
      }
      catch (IOException ioe)
      {
        exception = ioe;
      }
    }

    // throw the last occured exception
    if(null != exception)
      throw exception;

  }
  

  /**
   * <p>
   * Unzips a zip file to a given destination.
   * </p>
   * 
   * @param zipFile
   *          the zip file to unzip
   * @param targetDir
   *          target directory to extract the content to
   * 
   * @throws IOException
   *           if unzipping goes wrong
   */
  public static void unzip(File zipFile, File targetDir) throws IOException
  {
    String msg;
    String entryName;
    File target;
    ZipEntry ze;

    if(!zipFile.isFile())
    {
      msg = "Cannot unzip from a directory '%s'.";
      throw new IOException(String.format(msg, zipFile));
    }
    if(!targetDir.exists() && !targetDir.mkdirs())
    {
      msg = "Cannot create the necessary target directory '%s'.";
      throw new IOException(String.format(msg, targetDir));
    }
    if(!targetDir.isDirectory())
    {
      msg = "Cannot unzip to a file '%s' but only to a directory.";
      throw new IOException(String.format(msg, targetDir));
    }

    Path targetRoot = targetDir.getCanonicalFile().toPath();

    // write zip content to disk
    byte[] buffer = new byte[2048];
    try(ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile)))
    {
      ze = zis.getNextEntry();
      while(ze != null)
      {
        entryName = ze.getName();
        target = new File(targetDir, entryName);
        // reject entries that would be extracted outside of the target directory
        if(!target.getCanonicalFile().toPath().startsWith(targetRoot))
        {
          msg = "The zip entry '%s' points outside of the target directory '%s'.";
          throw new IOException(String.format(msg, entryName, targetDir));
        }
        if(ze.isDirectory())
        {
          if(!target.isDirectory() && !target.mkdirs())
          {
            msg = "Cannot create the target directory '%s'.";
            throw new IOException(String.format(msg, target));
          }
        }
        else
        {
          target.getParentFile().mkdirs();
          target.createNewFile();
          try(FileOutputStream fos = new FileOutputStream(target))
          {
            // copy file
            int len;
            while((len = zis.read(buffer)) > 0)
            {
              fos.write(buffer, 0, len);
            }
            // close stream
            close(fos);
          } // file stream
        }
        zis.closeEntry();
        ze = zis.getNextEntry();
      }
      
      close(zis);
    } // zip input stream
  }

  /**
   * Prevents instantiation.
   */
  private FileTools()
  {
    
  }
}
