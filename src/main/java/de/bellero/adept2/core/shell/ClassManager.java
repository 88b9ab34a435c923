/*
 * Resolves short class names to Class objects in the way a Java import list does. Primitive type
 * names and names resolved earlier come from a cache. Names containing a dot go straight to
 * Class.forName. Any other name is tried against each imported package in import order, and the
 * first match is cached. java.lang is always the first import.
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ClassManager
{
    protected final Logger logger;

    /**
     * Order matters, because forName tries the packages in insertion order and stops at the first
     * hit.
     */
    private final List<Package> imports;
    /**
     * Cache from short name to class, also holding the primitive aliases; dotted names are never
     * stored here.
     */
    private final Map<String, Class<?>> classes;

    public ClassManager()
    {
        imports = new LinkedList<>();
        this.classes = new HashMap<String, Class<?>>();

        logger = LoggerTools.getLogger(this);

        // Added first, so java.lang classes win over same-named classes in packages imported
        // later.
        addImport("java.lang");

        // Alias..
        classes.put("int", int.class);
        // Class.forName cannot load primitive types by name, so these aliases are the only way
        // names such as "long" resolve.
        classes.put("long", long.class);
        classes.put("byte", byte.class);
        classes.put("short", short.class);
        classes.put("float", float.class);
        classes.put("double", double.class);
        classes.put("char", char.class);
        classes.put("boolean", boolean.class);
    }

    public ClassManager(String[] packageNames)
    {
        this();
        addAllImports(packageNames);
    }

    public void addAllImports(String[] packageNames)
    {
        for (String packageName : packageNames)
        {
            addImport(packageName);
        }
    }

    public void addImport(String packageName)
    {
        // Package.getPackage only finds packages the class loader already defined, so a real
        // package none of whose classes has been loaded yet is rejected here.
        Package pkg = Package.getPackage(packageName);

        if (pkg == null)
        {
            String message = new StringBuilder("Package '").append(packageName).append("' does not exist in the current class path.").toString();
            logger.severe(message);
            throw new IllegalArgumentException(message);
        }

        imports.add(pkg);
    }

    public Class<?> forName(String className) throws ClassNotFoundException
    {
        // check internal cache
        if (classes.containsKey(className))
        {
            return classes.get(className);
        }

        // package included?
        if (className.indexOf('.') != -1) { return Class.forName(className); }

        Class<?> clazz = null;
        for (Package pkg : imports)
        {
            // For example, "String" tried against java.lang becomes "java.lang.String".
            String fullClassName = new StringBuilder(pkg.getName()).append(".").append(className).toString();
            logger.info(new StringBuilder("Trying to get the class '").append(fullClassName).append("'.").toString());

            try
            {
                clazz = Class.forName(fullClassName);
            }
            catch (ClassNotFoundException e)
            {
                // not here
            }

            if (clazz != null)
            {
                // add to internal cache
                classes.put(className, clazz);
                // Stops at the first package that defines the name, even if later imports have a
                // class of the same name.
                break;
            }
        }

        // Thrown without a message when no imported package defines the name.
        if (clazz == null) { throw new ClassNotFoundException(); }

        return clazz;

    }

}
