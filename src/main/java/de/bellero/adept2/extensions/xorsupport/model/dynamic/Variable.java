package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * Interface that represents a Variable used in an {@link Expression}.
 * 
 */
public interface Variable extends AtomicElement, ScannerSymbol, MethodOwner
{
	/**
	 * A name is a letter or underscore followed by word characters. For example, "x_1" is valid
	 * and "1x" is not. There is no end anchor, so only String.matches rejects trailing invalid
	 * characters; find() would accept a valid prefix.
	 */
	public static final String VALID_NAME_REGEX = "^[a-zA-Z_]\\w*";

	/**
	 * Returns the name of this Variable.
	 * 
	 * @return the name of the Variable
	 */
	public String getName();

	/**
	 * Set a fixed value for this variable. Warning: calling this method during editing may change the model!
	 * 
	 * @param value the (new) fixed value
	 */
	public void setValue( Object value );

	public void setName( String name );

	public int getTopologicalPosition();

	public void setTopologicalPosition( int currentPos );
}
