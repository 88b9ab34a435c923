package de.bellero.adept2.extensions.xorsupport.model.meta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class description of a data flow function call.
 */
public class FunctionSignature implements Comparable<FunctionSignature> {

	/**
	 * The constants are used to compute the scoring of the data types. A type
	 * with higher scoring has a higher precedence in the sense that if both
	 * types are possible candidate, only the candidate with the higher score is
	 * accepted.
	 */
	protected static final Map<Class<?>, Integer> dataTypeScoring = new HashMap<Class<?>, Integer>();

	static {
		// A wider numeric type scores higher, so when two signatures compete the one using long or
		// double is preferred. Byte and float score 0.
		dataTypeScoring.put(Long.class, 3);
		dataTypeScoring.put(Integer.class, 2);
		dataTypeScoring.put(Short.class, 1);
		dataTypeScoring.put(Byte.class, 0);
		dataTypeScoring.put(Double.class, 3);
		dataTypeScoring.put(Float.class, 0);
		dataTypeScoring.put(Long.TYPE, 3);
		dataTypeScoring.put(Integer.TYPE, 2);
		dataTypeScoring.put(Short.TYPE, 1);
		dataTypeScoring.put(Byte.TYPE, 0);
		dataTypeScoring.put(Double.TYPE, 3);
		dataTypeScoring.put(Float.TYPE, 0);
	}

	/**
	 * Relates data types used by Java methods listed here to other data types.
	 * The "key" element is a method parameter type included in the Java method
	 * implementation; the value holds the types that compete with it.
	 */
	protected static final Map<Class<?>, Set<Class<?>>> concurrentTypes;

	static {
		// Integral types compete only with each other, and float only with double, both boxed and
		// primitive. Each primitive key shares the same Set instance as its boxed key.
		concurrentTypes = new HashMap<Class<?>, Set<Class<?>>>();
		concurrentTypes.put(Long.class, new HashSet<Class<?>>(Arrays.asList(Integer.class, Short.class, Byte.class,
				Integer.TYPE, Short.TYPE, Byte.TYPE)));
		concurrentTypes.put(Long.TYPE, concurrentTypes.get(Long.class));
		concurrentTypes.put(Integer.class, new HashSet<Class<?>>(Arrays.asList(Long.class, Short.class, Byte.class,
				Long.TYPE, Short.TYPE, Byte.TYPE)));
		concurrentTypes.put(Integer.TYPE, concurrentTypes.get(Integer.class));
		concurrentTypes.put(Short.class, new HashSet<Class<?>>(Arrays.asList(Integer.class, Long.class, Byte.class,
				Integer.TYPE, Long.TYPE, Byte.TYPE)));
		concurrentTypes.put(Short.TYPE, concurrentTypes.get(Short.class));
		concurrentTypes.put(Byte.class, new HashSet<Class<?>>(Arrays.asList(Integer.class, Short.class, Long.class,
				Integer.TYPE, Short.TYPE, Long.TYPE)));
		concurrentTypes.put(Byte.TYPE, concurrentTypes.get(Byte.class));
		concurrentTypes.put(Double.class, new HashSet<Class<?>>(Arrays.asList(Float.class, Float.TYPE)));
		concurrentTypes.put(Double.TYPE, concurrentTypes.get(Double.class));
		concurrentTypes.put(Float.class, new HashSet<Class<?>>(Arrays.asList(Double.class, Double.TYPE)));
		concurrentTypes.put(Float.TYPE, concurrentTypes.get(Float.class));
	}

	/**
	 * Checks whether both methods are matching data flow functions. If both
	 * methods have the same number of arguments, the arguments of both methods
	 * are equal or in the set of concurrent types, both external names are
	 * equal.
	 * 
	 * @param f1
	 *            {@link FunctionSignature} of the Java method resource of a
	 *            data flow function.
	 * @param f2
	 *            {@link FunctionSignature} of the Java method resource of a
	 *            data flow function.
	 * @return the score of f1 minus the score of f2 if both functions are
	 *         concurrent, 0 otherwise.
	 */
	public static int checkConcurrentMethods(FunctionSignature f1, FunctionSignature f2) {
		// Returns the summed return-type and parameter score of f1 minus that of f2. A positive
		// result favours f1. 0 means either "not concurrent" or a tie.
		Class<?>[] par1 = f1.getMethod().getParameterTypes();
		Class<?>[] par2 = f2.getMethod().getParameterTypes();

		// score the concurrency
		int score1, score2;

		// check length, external function name, parameter
		if (par1.length != par2.length || !f1.externalName.equals(f2.externalName))
			return 0;

		// check scoring
		score1 = 0;
		// A return type missing from the table, such as void or String, scores 0.
		if (FunctionSignature.dataTypeScoring.containsKey(f1.getMethod().getReturnType()))
			score1 = FunctionSignature.dataTypeScoring.get(f1.getMethod().getReturnType());
		score2 = 0;
		if (FunctionSignature.dataTypeScoring.containsKey(f2.getMethod().getReturnType()))
			score2 = FunctionSignature.dataTypeScoring.get(f2.getMethod().getReturnType());

		// check parameter
		for (int i = 0; i < par1.length; i++) {
			// Identical types always match, even if not in the table. Differing types must list
			// each other as concurrent, or the pair is not concurrent.
			if (par1[i] != par2[i])
				if (!FunctionSignature.concurrentTypes.containsKey(par1[i])
						|| !FunctionSignature.concurrentTypes.containsKey(par2[i])
						|| !FunctionSignature.concurrentTypes.get(par1[i]).contains(par2[i]))
					return 0;

			if (FunctionSignature.dataTypeScoring.containsKey(par1[i]))
				score1 += FunctionSignature.dataTypeScoring.get(par1[i]);
			if (FunctionSignature.dataTypeScoring.containsKey(par2[i]))
				score2 += FunctionSignature.dataTypeScoring.get(par2[i]);
		}
		// Example: both return double (3 each), f1 takes long (3) and f2 takes int (2). The result
		// is 6 - 5 = 1, so f1 is preferred.
		return score1 - score2;
	}

	protected DataType resultType;

	protected List<DataType> parameters;

	protected String externalName;

	protected Method method;

	/**
	 * Parameters start empty. getParameters returns this same list, not a copy.
	 */
	public FunctionSignature(DataType resultType, Method method, String externalName) {
		this.resultType = resultType;
		this.method = method;
		this.externalName = externalName;
		parameters = new ArrayList<DataType>();
	}

	public List<DataType> getParameters() {
		return parameters;
	}

	public DataType getResultType() {
		return resultType;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// A null result type is printed as "void".
		if (resultType != null)
			s.append(resultType);
		else
			s.append("void");
		s.append(" ");
		s.append(externalName);
		s.append("(");
		for (int i = 0; i < parameters.size(); i++) {
			s.append(parameters.get(i));
			if (i != parameters.size() - 1)
				s.append(",");
		}
		s.append(")");
		return s.toString();
	}

	/**
	 * Orders by parameter count only. Signatures with equal arity compare as 0 whatever their
	 * names or types.
	 */
	@Override
	public int compareTo(FunctionSignature fs) {
		if (parameters.size() < fs.getParameters().size())
			return -1;
		else if (parameters.size() > fs.getParameters().size())
			return 1;
		else
			return 0;
	}

	public Method getMethod() {
		return method;
	}

	public String getExternalName() {
		return externalName;
	}

	/**
	 * Builds a function call template from the data flow function description.
	 * 
	 * @return the function call template
	 */
	public String getEmptyTemplate() {
		// Writes only the separators, n - 1 commas for n parameters. For example, "max" with three
		// parameters gives "max(,,)".
		StringBuilder s = new StringBuilder();
		s.append(externalName);
		s.append("(");
		for (int i = 0; i < parameters.size(); i++) {
			if (i != parameters.size() - 1)
				s.append(",");
		}
		s.append(")");
		return s.toString();
	}

}
