/*
 * Holds two strings, a before image and a primitive type, with no behavior.
 */
package de.bellero.adept2.model.processmodel.histories;

public class ChangePrimitive {

	protected String beforeImage;

	protected String primitiveType;

};
