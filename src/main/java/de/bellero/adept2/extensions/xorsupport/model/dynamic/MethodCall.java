/*
 * Pairs a function call with its owner; itself usable as an owner.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

public interface MethodCall extends MethodOwner
{
	public MethodOwner getOwner();

	public FunctionCall getMethod();
}
