package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * Interface that represents a constant inside a {@link Predicate}. 
 * 
 */
public interface Constant extends AtomicElement, ScannerSymbol
{
}
