package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

/**
 * Common type of every node in an expression tree: constants, variables, function and method
 * calls, unary operators and arithmetic expressions.
 */
public interface SubExpression
{
	/**
	 * Get the data type of this sub expression
	 * 
	 * @return null if the datatype is not defined or has not been calculated yet. Otherwise returns the determined datatype.
	 */
	public DataType getDataType();

	/**
	 * Returns information whether the {@link SubExpression} <i>can be null</i>. The following kinds of {@link SubExpression} can be
	 * <i>null</i>:
	 * <ul>
	 * <li>{@link Variable}s of type OBJECT</li>
	 * <li>{@link Constant}s of type OBJECT with no value</li>
	 * <li>{@link FunctionCall}s to a method that returns an OBJECT</li>
	 * <li>{@link MethodCall}s to a method that returns an OBJECT</li>
	 * <li>Any kind of {@link SubExpression} nested in an expression of arity LIST</li>
	 * </ul>
	 * 
	 * @return <code>true</code> when this SubExpression can be null
	 */
	public boolean canBeNull();

	public int getNumberOfElements();

	public Object getValue();

	public SubExpression makeRunnable();

	/**
	 * Fills a set with all variables defined in this SubExpression
	 * 
	 * @param ret_ the set in which the variables are collected so far
	 */
	public void determineUsedVariables( Set<Variable> ret_ );

	/**
	 * Returns a BCEL handle that can be used as a branch target. actualType uses the same
	 * Class-based decision engine types as CodeGenerator.
	 */
	public InstructionHandle writeCode( CodeGenerator codeGen, Class<?> actualType );
}
