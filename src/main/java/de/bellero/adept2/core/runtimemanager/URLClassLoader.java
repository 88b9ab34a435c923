/*
 * Extends the JDK URLClassLoader with a logger for each instance and a way to add several
 * classpaths after construction. The protected constructor leaves the parent as the JDK default,
 * the system class loader, and logs nothing.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.util.LoggerTools;

import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

public class URLClassLoader extends java.net.URLClassLoader
{
    protected final Logger logger = LoggerTools.getLogger(this);

    protected URLClassLoader(URL[] urls)
    {
        super(urls);
    }

    public URLClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        logger.finer(String.format("Created a (system) classloader with classpath: '%s'.", Arrays.toString(urls)));
    }

    protected void addURLs(URL[] classPaths)
    {
        for (URL classPath : classPaths)
        {
            addURL(classPath);
        }
        logger.finer(String.format("Added classpaths to classloader: '%1$s'.", Arrays.toString(classPaths)));
    }
}
