package de.bellero.adept2.base.registry;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link URLClassLoader} that looks for resources in its own class path first and only then asks its parent, so that
 * a plug-in sees its own configuration files and resources instead of equally named ones of the platform. Classes are
 * loaded as usual (parent first).
 */
public class OwnResFirstClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public OwnResFirstClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public URL getResource(String name) {
        URL ret = findResource(name);
        if (ret == null) {
            ret = super.getResource(name);
        }
        return ret;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Own resources first, then those of the parent; each URL once.
        Set<URL> ret = new LinkedHashSet<>(Collections.list(findResources(name)));
        ret.addAll(Collections.list(super.getResources(name)));
        return Collections.enumeration(new ArrayList<>(ret));
    }
}
