package de.bellero.adept2.extensions.scripting.engines.groovy;

import groovy.util.ResourceConnector;
import groovy.util.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

/**
 * A custom resource connector that understands the difference between the '_Script_.groovy' resource and all other
 * resources.
 */
class CustomResourceConnector implements ResourceConnector
{

  private String script;
  private String libDir;


  /**
   * Creates a custom resource connector.
   *
   * @param script  an in-line script
   * @param libDir  the base directory below which the script library is located.
   */
  public CustomResourceConnector(String script, String libDir)
  {
    // The script is served only for the resource name "_Script_.groovy". It is never written to
    // disk.
    this.script = script;
    this.libDir = libDir;
  }


  /**
   * Obtains a {@link URL} connection to the specified Groovy resource.
   *
   * @param resourceName the name of the resource.
   */
  @Override
  public URLConnection getResourceConnection(String resourceName) throws ResourceException
  {
    // Special Groovy resource name for the in-line script.
    if ("_Script_.groovy".equals(resourceName))
    {

      // As everything in Groovy is based on URLs, we need to return an URLConnection to the fake embedded script.
      try
      {
        // Create an URL connection that serves the provided in-line script from memory.
        return new InMemoryUrlConnection(new URL("file:_Script_.groovy"), script);
      }
      catch (MalformedURLException ex)
      {
        // Convert to a ResourceException.
        throw new ResourceException("Illegal script URL: file:_Script_.groovy", ex);
      }

    }
    else
    {

      // Names are resolved relative to libDir/de.bellero.tools.Scripting/scripts. For example,
      // "util/Helper.groovy" resolves to .../scripts/util/Helper.groovy. Path.toUri ends in "/"
      // only when that directory exists. Otherwise relative resolution replaces the "scripts"
      // segment. A missing resource surfaces as a ResourceException.
      try
      {
        // Resolve the resource relative to the script library directory and verify that it exists.
        return openAndVerifyConnection(
                new URL(Path.of(libDir, "de.bellero.tools.Scripting", "scripts").toUri().toURL(), resourceName));
      }
      catch (IOException ex)
      {
        // Convert to a ResourceException.
        throw new ResourceException("Failed to load script resource: " + resourceName, ex);
      }

    }
  }


  /**
   * Opens and immediately closes a connection to the script resource. This ensures that the {@link URL} is pointing
   * to an existing resource.
   *
   * @param scriptURL  the location of the script resource.
   *
   * @return  a new connection to the script resource.
   *
   * @throws IOException  if the resource does not exist or some other problem occurs opening a connection.
   */
  private static URLConnection openAndVerifyConnection(URL scriptURL) throws IOException
  {
    // If the resource does not exist, we should get an IOException.
    InputStream in = scriptURL.openConnection().getInputStream();
    // Close the input stream immediately.
    if (in != null)
      in.close();
    // Return a new connection to the resource.
    return scriptURL.openConnection();
  }

}
