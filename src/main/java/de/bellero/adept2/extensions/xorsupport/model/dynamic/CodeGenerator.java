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
 * Appends bytecode instructions in call order. Operand order on the stack therefore follows the
 * order of the calls. Both operands must be emitted before addBinaryOperation, which consumes the
 * two top-most entries. addUnaryOperation and addCast act on the single top entry. Types are
 * passed as Class objects that stand for decision engine types. addNullCheck returns its branch
 * instruction unresolved, so the caller sets the target. finalizeClass writes the byte code to the
 * stream, so instructions should be added before calling it. At run time the evaluator calls
 * evaluateDecisionID with the result of evaluateLeftHandSide.
 */
public interface CodeGenerator
{
	/**
	 * Adds instructions that load a class of the given type and retrieve its DataType property ("Type.DataType").
	 * 
	 * @param type the decision engine type
	 */
	public void addGetDataType( Class<?> type );

	/**
	 * Adds an instruction that reads the value of the given field from an object.
	 * 
	 * @param field the field object to read the value from
	 */
	public void addGetField( Field field );

	/**
	 * Adds instructions that load the value of a Constant. 
	 * 
	 * @param constant the constant for which we want to generate load instructions
	 */
	public void addLoadConstant( Constant constant );

	/**
	 * Adds instructions that load the value of a Constant and surround them with a NEW INSTANCE for the given type. 
	 * 
	 * @param constant the constant for which we want to generate load instructions
	 * @param wrapperType the decision engine type
	 */
	public void addLoadConstant( Constant constant, Class<?> wrapperType );

	/**
	 * Adds instructions that load the value of a Variable and convert it to the given DecisionEngineType.
	 * 
	 * @param variable the variable to load
	 * @param localType the decision engine type
	 */
	public void addLoadVariable( Variable variable, Class<?> localType );

	/**
	 * Adds instruction(s) to convert the current entry on the stack of the given originType to the given targetType.
	 * 
	 * @param originType the decision engine type
	 * @param targetType the decision engine type
	 */
	public void addCast( Class<?> originType, Class<?> targetType );

	/**
	 * Adds an instruction that invokes an extracted method (Reflection-like) using INVOKEVIRTUAL or INVOKESTATIC.
	 * 
	 * @param method the method represented by a {@link Method} object 
	 */
	public void addMethodCall( Method method );

	/**
	 * Adds instruction(s) that prepare the given DataType. (no-op for simple types, other types require conversion)
	 * 
	 * @param dataType prepares the current operand on the stack to come from the given dataType (class full of Longs => Long)
	 * @param listDimension the dimension of the array (none = 0, <int> = 1, <<int>> = 2))
	 * @return class information about what kind of preparation was done (class full of Longs => Long)
	 */
	public Class<?> addPrepareOperation( DataType dataType, int listDimension );

	/**
	 * Adds instruction(s) that perform a binary calculation between the two top-most operands on the stack.
	 * 
	 * @param genericClass the decision engine type
	 * @param operatorType_ the operator of the calculation
	 */
	public void addBinaryOperation( Class<?> genericClass, OperatorType operatorType_ );

	/**
	 * Adds instruction(s) that perform a unary calculation to the top-most operand on the stack.
	 * 
	 * @param genericClass the decision engine type
	 * @param operatorType_ the operator of the calculation
	 */
	public void addUnaryOperation( Class<?> genericClass, OperatorType operatorType_ );

	/**
	 * Adds the given branch instruction.
	 * 
	 * @param instruction the BranchInstruction to add
	 * @return a handle for the added branch instruction
	 */
	public InstructionHandle addBranchInstruction( BranchInstruction instruction );

	/**
	 * Adds a RETURN instruction to the current class.
	 * 
	 * @param value the value of the return statement
	 */
	public void addReturn( int value );

	/**
	 * Adds instruction(s) that create a new local variable for the description information object.
	 * 
	 * @param genericClass the decision engine type
	 * @param name the name of the variable
	 * @return the index of the local variable on the stack
	 */
	public int createLocalVariable( Class<?> genericClass, String name );

	/**
	 * Loads the array's field from the stack.
	 */
	public void addGetArray( int index, Class<?> localType );

	/**
	 * Loads the current local variable (in the stack) onto the stack.
	 * 
	 * @param index the index of the local variable
	 * @param localType the decision engine type
	 */
	public void addGetLocalVariable( int index, Class<?> localType );

	/**
	 * Sets the current local variable (on the stack) with the given index.
	 * 
	 * @param index the index of the local variable
	 * @param localType the decision engine type
	 */
	public void addSetLocalVariable( int index, Class<?> localType );

	/**
	 * Adds a NOP operation to the current code.
	 */
	public void addNOP();

	/**
	 * Adds instruction(s) that check(s) the value of the given variable for null.
	 * 
	 * @param variable_ the variable to be checked for null
	 * @return handle to the instruction that jumps to the instructions after all other instructions that are used to check for null
	 */
	public BranchInstruction addNullCheck( Variable variable_ );

	/**
	 * Adds instructions that assign values to the global variables. If any of these global variables is part of the left hand side we calculate
	 * only the variables required.
	 * 
	 * @param allExpressions a list of all expressions that are currently defined
	 */
	public void writeEvaluateLeftHandSide( List<Expression> allExpressions );

	/**
	 * Adds instructions to evaluate a decision id.
	 * 
	 * @param tree Branch tree to be evaluated
	 */
	public void writeEvaluateDecisionID( BranchTreeManager tree );

	/**
	 * Prepares the byte code to be saved.
	 * 
	 * @param out the output stream for the byte code
	 */
	public void finalizeClass( OutputStream out );

	public String getClassName();

	/**
	 * Returns a BCEL handle, so the result can be used as the target of a branch instruction.
	 */
	public InstructionHandle getLastFirstInstruction();
}
