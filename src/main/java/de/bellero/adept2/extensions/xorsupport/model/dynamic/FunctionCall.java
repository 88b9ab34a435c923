package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Interface that represents a {@link Function} call inside a {@link Predicate} or {@link Expression}.
 * 
 */
public interface FunctionCall extends SubExpression
{
	public String getFuncName();

	public List<SubExpression> getParameters();

	/**
	 * Set the resulting type of this Function call. This is only necessary if the type could not be determined by the SyntaxParser.
	 */
	public void setResultType( DataType resultType );

	public Method getMethod();

	/**
	 * The Method stored here is the kind that CodeGenerator.addMethodCall invokes with
	 * INVOKEVIRTUAL or INVOKESTATIC.
	 */
	public void setMethod( Method method );
}
