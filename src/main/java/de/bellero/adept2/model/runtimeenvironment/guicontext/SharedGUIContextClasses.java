package de.bellero.adept2.model.runtimeenvironment.guicontext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the classes and packages a GUI context type shares with the executable components that use it, and the classes they
 * must not load themselves.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SharedGUIContextClasses
{
	/** The names of the shared classes. */
	String[] sharedClasses();

	/** The names of the shared packages (or classes). */
	String[] sharedPackages();

	/** The names of the classes components must not load. */
	String[] forbiddenClasses();
}
