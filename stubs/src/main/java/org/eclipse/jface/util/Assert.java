/* Stand-in for JFace's assertion class org.eclipse.jface.util.Assert, which the Draw2d/GEF 3.2.100 releases (the only ones Maven Central serves) call and later JFace releases no longer have: only the members GEF calls, as org.eclipse.core.runtime.Assert does them. */
package org.eclipse.jface.util;

/** Assertions that throw org.eclipse.core.runtime.AssertionFailedException when they fail. */
public final class Assert {

    private Assert() {
    }

    /**
     * A failure here throws org.eclipse.core.runtime.AssertionFailedException, unlike the JFace
     * class, whose methods throw its own nested Assert.AssertionFailedException, so a catch of
     * that JFace type does not see these failures.
     */
    public static void isNotNull(Object object) {
        org.eclipse.core.runtime.Assert.isNotNull(object);
    }

    public static void isNotNull(Object object, String message) {
        org.eclipse.core.runtime.Assert.isNotNull(object, message);
    }

    public static boolean isTrue(boolean expression) {
        return org.eclipse.core.runtime.Assert.isTrue(expression);
    }

    public static boolean isTrue(boolean expression, String message) {
        return org.eclipse.core.runtime.Assert.isTrue(expression, message);
    }
}
