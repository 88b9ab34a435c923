/*
 * Generates a JVM class at runtime with Apache BCEL: the compiled PredicateEvaluationStub is
 * parsed, renamed for one template id and node, and the bodies of its evaluateLeftHandSide and
 * evaluateDecisionID methods are replaced. Each write method removes the stub method, installs a
 * fresh MethodGen and InstructionList in shared fields, and lets expression objects or the branch
 * tree call back into the add* methods, which append bytecode to that list. Many add* methods
 * record in lastFirstInstruction the first instruction they emitted, so callers can use it as a
 * jump target. The add* methods need a write method in progress, because instructions and
 * methodGenerator are null before and after one. finalizeClass dumps the finished class bytes.
 */
package de.bellero.adept2.extensions.xorsupport.core.codegen.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluationStub;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.GenericUserObjectDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DADD;
import org.apache.bcel.generic.DDIV;
import org.apache.bcel.generic.DMUL;
import org.apache.bcel.generic.DNEG;
import org.apache.bcel.generic.DSUB;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IAND;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.IOR;
import org.apache.bcel.generic.IXOR;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LADD;
import org.apache.bcel.generic.LDC_W;
import org.apache.bcel.generic.LDIV;
import org.apache.bcel.generic.LMUL;
import org.apache.bcel.generic.LNEG;
import org.apache.bcel.generic.LSUB;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class DefaultCodeGenerator implements CodeGenerator {

	/**
	 * Used only to warn about operator types that addBinaryOperation or addUnaryOperation cannot
	 * translate.
	 */
	protected final Logger logger;

	/**
	 * Static cache shared by all instances; getType adds an entry for every unmapped class it
	 * meets, so the map grows over the generator's lifetime.
	 */
	protected final static Map<Class<?>, Type> typeMapping = new HashMap<Class<?>, Type>();

	/**
	 * Holds both directions, primitive to wrapper and wrapper to primitive, so one lookup serves
	 * both boxing and the wrapper-to-primitive step in addCast.
	 */
	protected static final Map<Class<?>, Class<?>> primitiveTypeMapping;

	static {

		// The JVM operand stack holds shorts as ints, so short shares the INT type.
		typeMapping.put(short.class, Type.INT);
		typeMapping.put(int.class, Type.INT);
		typeMapping.put(long.class, Type.LONG);
		typeMapping.put(float.class, Type.FLOAT);
		typeMapping.put(double.class, Type.DOUBLE);
		typeMapping.put(byte.class, Type.BYTE);
		typeMapping.put(char.class, Type.CHAR);
		typeMapping.put(boolean.class, Type.BOOLEAN);

		typeMapping.put(Short.class, new ObjectType(Integer.class.getName()));
		typeMapping.put(Integer.class, new ObjectType(Integer.class.getName()));
		typeMapping.put(Long.class, new ObjectType(Long.class.getName()));
		typeMapping.put(Float.class, new ObjectType(Float.class.getName()));
		typeMapping.put(Double.class, new ObjectType(Double.class.getName()));
		typeMapping.put(String.class, Type.STRING);
		typeMapping.put(Object.class, Type.OBJECT);

		// maps primitives to their wrappers and wrappers back to their primitives
		primitiveTypeMapping = new HashMap<Class<?>, Class<?>>();
		primitiveTypeMapping.put(short.class, Short.class);
		primitiveTypeMapping.put(int.class, Integer.class);
		primitiveTypeMapping.put(long.class, Long.class);
		primitiveTypeMapping.put(float.class, Float.class);
		primitiveTypeMapping.put(double.class, Double.class);
		primitiveTypeMapping.put(byte.class, Byte.class);
		primitiveTypeMapping.put(char.class, Character.class);
		primitiveTypeMapping.put(boolean.class, Boolean.class);

		primitiveTypeMapping.put(Short.class, short.class);
		primitiveTypeMapping.put(Integer.class, int.class);
		primitiveTypeMapping.put(Long.class, long.class);
		primitiveTypeMapping.put(Float.class, float.class);
		primitiveTypeMapping.put(Double.class, double.class);
		primitiveTypeMapping.put(Byte.class, byte.class);
		primitiveTypeMapping.put(Character.class, char.class);
		primitiveTypeMapping.put(Boolean.class, boolean.class);

	}

	/**
	 * Instruction list of the method currently being written; null outside
	 * writeEvaluateLeftHandSide and writeEvaluateDecisionID.
	 */
	protected InstructionList instructions;

	protected final InstructionFactory factory;

	protected final ClassGen classGenerator;

	/**
	 * Set only during a write method; createLocalVariable depends on it.
	 */
	protected MethodGen methodGenerator;

	protected final ConstantPoolGen constants;

	protected final String className;

	/**
	 * Handle of the first instruction appended by the latest add* call. Helpers that call other
	 * add* methods save and restore it, so it still points at the start of the whole emitted
	 * sequence.
	 */
	protected InstructionHandle lastFirstInstruction = null;

	/**
	 * The stub's class bytes are read as a resource next to the stub class and serve as the
	 * template for every generated class.
	 */
	public DefaultCodeGenerator(UUID templId, int nodeId, Logger logger) {
		this.logger = logger;
		ClassParser cp = new ClassParser(PredicateEvaluationStub.class.getResourceAsStream("PredicateEvaluationStub.class"),
				"de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluationStub");

		// Hyphens in the UUID become underscores so the name stays a valid Java identifier, e.g.
		// UUID 12345678-9abc-def0-1234-56789abcdef0 with node 7 gives
		// PredicateEvaluation12345678_9abc_def0_1234_56789abcdef0_7.
		className = "PredicateEvaluation" + templId.toString().replace('-', '_') + "_" + nodeId;

		try {
			JavaClass c = cp.parse();
			this.classGenerator = new ClassGen(c);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		this.constants = classGenerator.getConstantPool();
		this.classGenerator.setClassName(className);
		// Class file version 50.0 is Java 6; from version 51 the verifier requires StackMapTable
		// frames, which nothing here computes.
		this.classGenerator.setMajor(50);
		this.classGenerator.setMinor(0);

		factory = new InstructionFactory(classGenerator);
	}

	/**
	 * A null class maps to VOID. Unmapped classes become an ObjectType built from the canonical
	 * name and are cached in typeMapping.
	 */
	protected static Type getType(Class<?> c) {
		if (c == null)
			return Type.VOID;

		if (typeMapping.containsKey(c))
			return typeMapping.get(c);

		Type type = new ObjectType(c.getCanonicalName());
		typeMapping.put(c, type);
		return type;
	}

	@Override
	public void addGetDataType(Class<?> type) {
		try {
			if (type.equals(Long.class)) {
				addGetField(CoverableDataType.class.getDeclaredField("INTEGER"));
			} else if (type.equals(Double.class)) {
				addGetField(CoverableDataType.class.getDeclaredField("REAL"));
			} else if (type.equals(String.class)) {
				addGetField(CoverableDataType.class.getDeclaredField("STRING"));
			} else if (type.equals(Boolean.class)) {
				addGetField(CoverableDataType.class.getDeclaredField("BOOLEAN"));
			} else if (type.equals(Date.class)) {
				addGetField(CoverableDataType.class.getDeclaredField("DATE"));
			} else {
				// getType must return an ObjectType here; a primitive class would fail this cast
				// with ClassCastException.
				lastFirstInstruction = instructions.append(new LDC_W(constants.addClass((ObjectType) getType(type))));
				addMethodCall(GenericUserObjectDataType.class.getDeclaredMethod("lookupDataType", Class.class));
			}
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Method not found", e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("Field not found", e);
		}
	}

	@Override
	public void addGetField(Field field) {
		Instruction instruction;
		if (Modifier.isStatic(field.getModifiers())) {
			instruction = factory.createGetStatic(field.getDeclaringClass().getCanonicalName(), field.getName(),
					getType(field.getType()));
		} else {
			instruction = factory.createGetField(field.getDeclaringClass().getCanonicalName(), field.getName(), getType(field.getType()));
		}

		lastFirstInstruction = instructions.append(instruction);
	}

	@Override
	public void addLoadConstant(Constant c) {
		addLoadConstant(c, c.getDataType().getJavaDataType());
	}

	@Override
	public void addLoadConstant(Constant c, Class<?> desiredType) {
		Class<?> stackType = null;
		if (desiredType.equals(String.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, (String) c.getValue()));
			stackType = String.class;
		} else if (desiredType.equals(short.class) || desiredType.equals(Short.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Number) c.getValue()).intValue()));
			stackType = short.class;
		} else if (desiredType.equals(int.class) || desiredType.equals(Integer.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Number) c.getValue()).intValue()));
			stackType = int.class;
		} else if (desiredType.equals(long.class) || desiredType.equals(Long.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Number) c.getValue()).longValue()));
			stackType = long.class;
		} else if (desiredType.equals(float.class) || desiredType.equals(Float.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Number) c.getValue()).floatValue()));
			stackType = float.class;
		} else if (desiredType.equals(double.class) || desiredType.equals(Double.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Number) c.getValue()).doubleValue()));
			stackType = double.class;
		} else if (desiredType.equals(boolean.class) || desiredType.equals(Boolean.class)) {
			lastFirstInstruction = instructions.append(new PUSH(constants, ((Boolean) c.getValue()).booleanValue()));
			stackType = boolean.class;
		} else if (desiredType.equals(c.getDataType().getJavaDataType())) {
			try {

				// other values are serialized here and deserialized by their data type at runtime
				DataType dataType = c.getDataType();

				// Serialization happens now, at generation time; the string is embedded in the
				// constant pool.
				String serial = dataType.serializeValue(c.getValue());

				// Stack order must be DataType reference then string, because deserializeValue is
				// an instance method on DataType consuming the string; res keeps the sequence
				// start at the DataType load.
				addGetDataType(dataType.getJavaDataType());
				InstructionHandle res = lastFirstInstruction;

				instructions.append(new PUSH(constants, serial));
				addMethodCall(DataType.class.getDeclaredMethod("deserializeValue", String.class));

				lastFirstInstruction = res;
				stackType = Object.class;

			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}

		addCast(stackType, desiredType);
	}

	@Override
	public void addLoadVariable(Variable variable, Class<?> desiredType) {
		InstructionHandle res = instructions.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		instructions.append(new PUSH(constants, variable.getName()));
		instructions.append(factory.createInvoke(classGenerator.getClassName(), "getVariable", Type.OBJECT, new Type[] { Type.STRING },
				Const.INVOKEVIRTUAL));
		addCast(Object.class, desiredType);
		lastFirstInstruction = res;
	}

	@Override
	public void addCast(Class fromType, Class toType) {
		// Nothing is emitted when the value already fits, including identical types; for
		// primitives this holds only when both are the same type.
		if (toType.isAssignableFrom(fromType))
			return;

		if (fromType.isPrimitive()) {
			if (!toType.isPrimitive()) {
				Class callClass;

				// Wrapper targets first convert to the wrapper's primitive and then call that
				// wrapper's valueOf, e.g. long to Double emits L2D then Double.valueOf(double).
				Class mapped = primitiveTypeMapping.get(toType);
				if (mapped != null) {
					addCast(fromType, mapped);
					fromType = mapped;
					callClass = toType;
				} else {

					// Other reference targets box into fromType's own wrapper, which must be
					// assignable to toType: int to Object boxes via Integer.valueOf, while int to
					// String throws IllegalArgumentException.
					callClass = primitiveTypeMapping.get(fromType);
					if (!toType.isAssignableFrom(callClass)) {
						throw new IllegalArgumentException("Cannot box to this type!");
					}
				}
				instructions.append(
						factory.createInvoke(callClass.getCanonicalName(), "valueOf", getType(callClass), new Type[] { getType(fromType) },
								Const.INVOKESTATIC));
			} else {
				instructions.append(factory.createCast(getType(fromType), getType(toType)));
			}
		} else {
			if (!toType.isPrimitive()) {
				instructions.append(factory.createCheckCast((ReferenceType) getType(toType)));
			} else {
				// unboxing via the corresponding xxxValue() method
				try {
					// float and char have no branch here, so unboxing to them throws
					// IllegalArgumentException.
					if (toType.equals(int.class) || toType.equals(long.class) || toType.equals(double.class) || toType.equals(short.class)
							|| toType.equals(byte.class)) {

						addCast(fromType, Number.class);
						InstructionHandle res = lastFirstInstruction;
						addMethodCall(Number.class.getMethod(toType.getName() + "Value"));
						lastFirstInstruction = res;
					} else if (toType.equals(boolean.class)) {
						addCast(fromType, Boolean.class);
						InstructionHandle res = lastFirstInstruction;
						addMethodCall(Boolean.class.getMethod("booleanValue"));
						lastFirstInstruction = res;
					} else {
						throw new IllegalArgumentException("Unboxing for this data type not supported.");
					}
				} catch (SecurityException e) {
					throw new IllegalArgumentException("Unboxing for this data type not supported.");
				} catch (NoSuchMethodException e) {
					throw new IllegalArgumentException("Unboxing for this data type not supported.");
				}

			}
		}

	}

	@Override
	public void addMethodCall(Method m) {
		Class[] params = m.getParameterTypes();
		Type[] convParams = new Type[params.length];

		short invokeMethod = Const.INVOKEVIRTUAL;

		if ((m.getModifiers() & Modifier.STATIC) != 0) {
			invokeMethod = Const.INVOKESTATIC;
		} else if (m.getDeclaringClass().isInterface()) {
			invokeMethod = Const.INVOKEINTERFACE;
		}

		for (int i = 0; i < params.length; i++) {
			convParams[i] = getType(params[i]);
		}

		lastFirstInstruction = instructions.append(factory.createInvoke(m.getDeclaringClass().getName(), m.getName(), getType(m.getReturnType()),
				convParams, invokeMethod));
	}

	@Override
	public Class<?> addPrepareOperation(DataType dataType, int times) {
		Class<?> c = dataType.getJavaDataType();
		if (c.equals(Long.class))
			return long.class;
		if (c.equals(Double.class))
			return double.class;
		if (c.equals(Boolean.class))
			return boolean.class;

		addGetDataType(c);
		for (int i = 1; i < times; i++)
			instructions.append(InstructionConst.DUP);
		return c;
	}

	@Override
	public void addBinaryOperation(Class<?> operandType, OperatorType opType) {
		if (!operandType.isPrimitive()) {
			InstructionHandle res = instructions.append(factory.createGetStatic(OperatorType.class.getName(), opType.name(),
					getType(OperatorType.class)));
			instructions.append(factory.createInvoke(DataType.class.getName(), "applyBinaryOperator", Type.OBJECT,
					new Type[] { Type.OBJECT, Type.OBJECT, getType(OperatorType.class) }, Const.INVOKEVIRTUAL));
			addCast(Object.class, operandType);
			lastFirstInstruction = res;
		} else {
			// Arithmetic cases append code only for long and double, and AND and OR use int
			// opcodes on the 0/1 values of booleans. The default case only logs and appends
			// nothing.
			switch (opType) {
			case OP_PLUS:
				if (operandType.equals(long.class))
					lastFirstInstruction = instructions.append(new LADD());
				else if (operandType.equals(double.class))
					lastFirstInstruction = instructions.append(new DADD());

				break;

			case OP_MINUS:
				if (operandType.equals(long.class))
					lastFirstInstruction = instructions.append(new LSUB());
				else if (operandType.equals(double.class))
					lastFirstInstruction = instructions.append(new DSUB());

				break;

			case OP_MULT:
				if (operandType.equals(long.class))
					lastFirstInstruction = instructions.append(new LMUL());
				else if (operandType.equals(double.class))
					lastFirstInstruction = instructions.append(new DMUL());

				break;

			case OP_DIV:

				if (operandType.equals(long.class))
					lastFirstInstruction = instructions.append(new LDIV());
				else if (operandType.equals(double.class))
					lastFirstInstruction = instructions.append(new DDIV());

				break;

			case OP_AND:
				lastFirstInstruction = instructions.append(new IAND());
				break;

			case OP_OR:
				lastFirstInstruction = instructions.append(new IOR());
				break;

			default:
				String msg = String.format("Unsupported operator type '%s'!", opType);
				logger.warning(msg);
				break;
			}
		}
	}

	@Override
	public void addUnaryOperation(Class<?> stackType, OperatorType opType) {
		if (!stackType.isPrimitive()) {
			InstructionHandle res = instructions.append(factory.createGetStatic(OperatorType.class.getName(), opType.name(),
					getType(OperatorType.class)));
			instructions.append(factory.createInvoke(DataType.class.getName(), "applyUnaryOperator", Type.OBJECT,
					new Type[] { Type.OBJECT, getType(OperatorType.class) }, Const.INVOKEVIRTUAL));
			addCast(Object.class, stackType);
			lastFirstInstruction = res;
		} else {
			switch (opType) {
			// Unary plus emits nothing and leaves lastFirstInstruction unchanged.
			case OP_PLUS:
				break;

			case OP_MINUS:
				if (stackType.equals(long.class))
					lastFirstInstruction = instructions.append(new LNEG());
				else if (stackType.equals(double.class))
					lastFirstInstruction = instructions.append(new DNEG());

				break;

			case OP_NOT:
				// boolean negation as XOR with 1
				lastFirstInstruction = instructions.append(new ICONST(1));
				// XOR with 1 flips a boolean stored as int: 1 becomes 0 and 0 becomes 1.
				instructions.append(new IXOR());
				break;

			default:
				String msg = String.format("Unsupported operator type '%s'!", opType);
				logger.warning(msg);
				break;
			}

		}
	}

	@Override
	public InstructionHandle addBranchInstruction(BranchInstruction bi) {
		return instructions.append(bi);
	}

	@Override
	public void addReturn(int value) {
		lastFirstInstruction = instructions.append(new PUSH(constants, value));
		instructions.append(InstructionFactory.createReturn(Type.INT));
	}

	@Override
	public int createLocalVariable(Class<?> type, String name) {
		LocalVariableGen lvg = methodGenerator.addLocalVariable(name, getType(type), null, null);
		return lvg.getIndex();
	}

	@Override
	public void addGetArray(int index, Class<?> type) {
		lastFirstInstruction = instructions.append(new PUSH(constants, index));
		instructions.append(InstructionFactory.createArrayLoad(getType(type)));
	}

	@Override
	public void addGetLocalVariable(int variableIndex, Class<?> type) {
		lastFirstInstruction = instructions.append(InstructionFactory.createLoad(getType(type), variableIndex));
	}

	@Override
	public void addSetLocalVariable(int variableIndex, Class<?> type) {
		lastFirstInstruction = instructions.append(InstructionFactory.createStore(getType(type), variableIndex));
	}

	@Override
	public void addNOP() {
		lastFirstInstruction = instructions.append(InstructionConst.NOP);
	}

	@Override
	public BranchInstruction addNullCheck(Variable var) {
		addLoadVariable(var, Object.class);
		BranchInstruction rv = new IFNULL(null);
		instructions.append(rv);
		return rv;
	}

	@Override
	public void writeEvaluateLeftHandSide(List<Expression> expressions) {
		org.apache.bcel.classfile.Method leftHandSideMethod = null;

		// The first method with this name is taken; overloads are not told apart.
		for (org.apache.bcel.classfile.Method m : classGenerator.getMethods()) {
			if (m.getName().equals("evaluateLeftHandSide")) {
				leftHandSideMethod = m;
				break;
			}
		}

		if (leftHandSideMethod == null)
			throw new RuntimeException("Cannot find evaluateLeftHandSide method");

		// The stub method is removed and rebuilt from its signature so only the generated body
		// remains.
		classGenerator.removeMethod(leftHandSideMethod);

		methodGenerator = new MethodGen(leftHandSideMethod, classGenerator.getClassName(), constants);
		instructions = new InstructionList();
		methodGenerator.setInstructionList(instructions);

		instructions.append(new PUSH(constants, expressions.size()));

		// Dimension 1 makes this an anewarray of Object sized by the value pushed just before.
		instructions.append(factory.createNewArray(Type.OBJECT, (short) 1));
		List<BranchInstruction> nullHandlerJumps = new ArrayList<BranchInstruction>();

		for (int i = 0; i < expressions.size(); i++) {
			instructions.append(InstructionConst.DUP);
			instructions.append(new PUSH(constants, i));

			Expression expression = expressions.get(i);

			// any null variable stores null for this expression
			nullHandlerJumps.clear();
			for (Variable var : expression.getLHSVariables()) {
				nullHandlerJumps.add(addNullCheck(var));
			}

			expression.getLeftHandSide().makeRunnable().writeCode(this, expression.getDataType().getJavaDataType());

			// After a normal evaluation the value jumps straight to the store, skipping the null
			// push.
			BranchInstruction storeJump = new GOTO(null);
			instructions.append(storeJump);

			InstructionHandle ih = instructions.append(InstructionConst.ACONST_NULL);

			for (BranchInstruction bi : nullHandlerJumps) {
				bi.setTarget(ih);
			}

			ih = instructions.append(InstructionConst.AASTORE);

			storeJump.setTarget(ih);
		}

		instructions.append(InstructionFactory.createReturn(getType(Object[].class)));

		// Debug attributes of the old body are dropped, and stack and local sizes are computed
		// from the new instructions, so this must follow the last append.
		methodGenerator.stripAttributes(true);
		methodGenerator.setMaxStack();
		methodGenerator.setMaxLocals();

		classGenerator.addMethod(methodGenerator.getMethod());
		// Clearing the fields makes later add* calls fail until the next write method starts.
		instructions.dispose();
		instructions = null;
		methodGenerator = null;

	}

	@Override
	public void writeEvaluateDecisionID(BranchTreeManager treeManager) {
		org.apache.bcel.classfile.Method decisionIdMethod = null;

		for (org.apache.bcel.classfile.Method m : classGenerator.getMethods()) {
			if (m.getName().equals("evaluateDecisionID")) {
				decisionIdMethod = m;
				break;
			}
		}

		if (decisionIdMethod == null)
			throw new RuntimeException("Cannot find evaluateDecisionID method");

		classGenerator.removeMethod(decisionIdMethod);

		methodGenerator = new MethodGen(decisionIdMethod, classGenerator.getClassName(), constants);
		instructions = new InstructionList();
		methodGenerator.setInstructionList(instructions);

		treeManager.writeCode(this);

		methodGenerator.stripAttributes(true);
		methodGenerator.setMaxStack();
		methodGenerator.setMaxLocals();

		classGenerator.addMethod(methodGenerator.getMethod());
		instructions.dispose();
		instructions = null;
		methodGenerator = null;
	}

	@Override
	public void finalizeClass(OutputStream out) {
		try {
			classGenerator.getJavaClass().dump(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public InstructionHandle getLastFirstInstruction() {
		return lastFirstInstruction;
	}

}
