// Stand-in for the text tools of the Groovy-Eclipse editor (org.codehaus.groovy.eclipse.editor), which Maven Central does
// not serve: holds the colour manager that the Groovy scanners share.
package org.codehaus.groovy.eclipse.editor;

/**
 * Holds the colour manager of the Groovy syntax colouring.
 */
public class GroovyTextTools {

	private final GroovyColorManager colorManager = new GroovyColorManager();

	/**
	 * @return the colour manager with the Groovy highlight colours bound
	 */
	public GroovyColorManager getColorManager() {
		return colorManager;
	}
}
