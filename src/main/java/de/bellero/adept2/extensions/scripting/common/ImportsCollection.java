/*
 * Holds four lists of import declarations, split into class, package, static-member and
 * static-class imports, and hands them back through getters. Static imports are pairs of two
 * strings. The lists are stored as given, without copying or null checks, so a caller passing null
 * gets null back from the matching getter.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.util.types.Pair;

import java.util.List;

public class ImportsCollection {

    private List<String> classImports;

    private List<String> packageImports;

    private List<Pair<String, String>> staticImports;

    private List<String> staticClassImports;

    public ImportsCollection( final List<String> classImports, final List<String> packageImports, final List<Pair<String, String>> staticImports,
        final List<String> staticClassImports ) {
        this.classImports = classImports;
        this.packageImports = packageImports;
        this.staticImports = staticImports;
        this.staticClassImports = staticClassImports;
    }

    public List<String> getClassImports() {
        return classImports;
    }

    public List<String> getPackageImports() {
        return packageImports;
    }

    public List<Pair<String, String>> getStaticImports() {
        return staticImports;
    }

    public List<String> getStaticClassImports() {
        return staticClassImports;
    }

}
