package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;

/**
 * This interface represents an interface for objects that
 * generate code by calling corresponding methods.
 *
 */
public interface CodeGenerator {
	
	/**
	 * Add byte code that generate an object equal to the given class
	 * @param c the given class
	 */
	public void addGetDataType(Class<?> c);
	
	/**
	 * Add byte code that fetches the value of the given field reference 
	 * from the class stack
	 * @param f the given field
	 */
	public void addGetField(Field f);
	
	/**
	 * Invokes loadConstant, using the global java data type associated with the constant's data type
	 * @param c the constant to load
	 */
	public void addLoadConstant(Constant c);
	
	/**
	 * Invokes loadConstant, casting to the given type if necessary
	 * @param c the given constant
	 * @param resultType the type which the constant should have
	 */
	public void addLoadConstant(Constant c, Class<?> resultType);
	/**
	 * Loads a field or local variable onto the stack
	 *
	 * @param var the variable to be loaded
	 * @param resultType the type to be returned
	 */
	public void addLoadVariable(Variable var, Class<?> resultType);
	
	/**
	 * Writes a cast from the given javaElementType to resultType to the byte code.
	 * @param javaElementType type of the current element on the stack
	 * @param resultType the type which the constant should have after the cast
	 */
	public void addCast(Class javaElementType, Class resultType);
	
	/**
	 * Adds a methodCall with the given method as the called method to the byte code.
	 * 
	 * @param g target method to call
	 */
	public void addMethodCall(Method g);
	
	/**
	 * boolean & int form one operand space, double & long form two. This method puts the operands
	 * into ascending order - this simplifies code generation for other java types
	 * @param ty data type
	 * @param op ops operator
	 * @return the original order, as a java type
	 */
	public Class<?> addPrepareOperation(DataType ty, int op);
	
	/**
	 * Adds a binary mathematical operation between two operands. Both must have the same type and class
	 * @param javaType java type of the operands
	 * @param op operation type
	 */
	public void addBinaryOperation(Class<?> javaType, OperatorType op);

	/**
	 * Adds a negation
	 * @param javaType java type of the operand
	 * @param op op operation type
	 */
	public void addUnaryOperation(Class<?> javaType, OperatorType op);

	/**
	 * Adds the given branch instruction
	 * @param instruction the branch instruction to add
	 * @return handle of the branch instruction 
	 */
	public InstructionHandle addBranchInstruction(BranchInstruction instruction);

	/**
	 * Adds the given value to the decisionID variable and return it
	 * @param decisionID the value to add
	 */
	public void addReturn(int decisionID);

	/**
	 * Creates a local variable on the calculation stack of the current scope
	 * @param type type of the local variable
	 * @param name label name of the local variable
	 * @return reference to the local variable
	 */
	public int createLocalVariable(Class<?> type, String name);

	/**
	 * Add array deref instruction
	 * @param arrayRef reference to array
	 * @param type type of the array elements
	 */
	public void addGetArray(int arrayRef, Class<?> type);

	/**
	 * Adds the instruction that loads the local variable of the given index onto the stack
	 * @param index index of the referenced local variable
	 * @param st type of the local variable
	 */
	public void addGetLocalVariable(int index, Class<?> st);

	/**
	 * Adds the instruction that sets the local variable of the given index to the value on top of the stack
	 * @param index index of the referenced local variable
	 * @param st type of the local variable
	 */
	public void addSetLocalVariable(int index, Class<?> st);
	
	/**
	 * Adds a nop instruction to byte code
	 */
	public void addNOP();
	
	/**
	 * Add instructions for converting the value on top of the stack into a boolean 
	 * representing whether the value on top of the stack is null
	 * @param vart type of the value on top of the stack
	 * @return pointer to the branch instruction
	 */
	public BranchInstruction addNullCheck(Variable vart);
	
	/**
	 * Generates code for the left hand side of the rules represented by the given expressions
	 * @param expr expressions representing the rules
	 */
	public void writeEvaluateLeftHandSide(List<Expression> expr);

	/**
	 * Gives a hierarchy structure of the intervals to evaluateDecisionID and outsources its creation
	 * @param tree BranchTree containing unified intervals and all their branchIDs
	 */
	public void writeEvaluateDecisionID(BranchTreeManager tree);
	
	/**
	 * Writes the byte code to the byte code stream and closes the stream
	 * @param outs the byte code stream
	 */
	public void finalizeClass(OutputStream outs);

	/**
	 * Get the name of the generated class
	 * @return the name of the class
	 */
	public String getClassName();

	/**
	 * Generates a dummy as a marker for branch instruction targets
	 * @return the dummy
	 */
	public InstructionHandle getLastFirstInstruction();

}
