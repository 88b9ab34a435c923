/*
 * Runtime registry that ignores the activity, classpaths and environment flag, and always returns
 * the class loader that loaded its own class, so no separate loader is built for an activity.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.util.List;

import org.apache.commons.configuration.Configuration;

public class LoaderLessRegistry extends RuntimeRegistry
{

    public LoaderLessRegistry(Configuration configuration, Registry registry) throws ConfigurationException
    {
        super(configuration, registry);
    }

    @Override
    protected ClassLoader getClassLoader(ActivityName activity, List<String> classpaths, boolean systemEnvironment)
    {
        return DoPrivileged.getClassLoader(getClass());
    }
}
