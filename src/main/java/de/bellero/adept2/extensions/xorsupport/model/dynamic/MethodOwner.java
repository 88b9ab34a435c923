/*
 * Marker for sub-expressions that can own a method call.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

public interface MethodOwner extends SubExpression
{
}
