package de.bellero.adept2.extensions.xorsupport.model.dynamic;

/**
 * Interface that represents an element of an {@link Expression}.
 * 
 */
public interface AtomicElement extends SubExpression
{
}
