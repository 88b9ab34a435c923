/*
 * Describes one callable function by an external name, a reflected Method, a result DataType and a
 * parameter list that starts empty and is filled by callers through the same list getParameters
 * returns. toString and getEmptyTemplate render the signature from the name and that list, and
 * compareTo orders signatures by parameter count alone. The static checkConcurrentMethods compares
 * two signatures' reflected Method types using two static tables: a score per numeric class and,
 * for each numeric class, the classes it may differ by.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FunctionSignature implements Comparable<FunctionSignature> {

    protected DataType resultType;
    protected List<DataType> parameters;
    protected String externalName;
    protected Method method;

    /**
     * Boxed and primitive classes get the same score, and classes missing here count 0 in
     * checkConcurrentMethods; Double scores 3 like Long, while Float scores 0 like Byte.
     */
    protected static final Map<Class<?>, Integer> dataTypeScoring = new HashMap<Class<?>, Integer>();
    static {
        dataTypeScoring.put(Long.class, 3);
        dataTypeScoring.put(Integer.class, 2);
        dataTypeScoring.put(Short.class, 1);
        dataTypeScoring.put(Byte.class, 0);
        dataTypeScoring.put(Double.class, 3);
        dataTypeScoring.put(Float.class, 0);
        dataTypeScoring.put(long.class, 3);
        dataTypeScoring.put(int.class, 2);
        dataTypeScoring.put(short.class, 1);
        dataTypeScoring.put(byte.class, 0);
        dataTypeScoring.put(double.class, 3);
        dataTypeScoring.put(float.class, 0);
    }

    /**
     * Maps each numeric class to the other classes of its own family, integral or floating. A
     * class is never in its own set, and each primitive key shares its boxed key's set object, so
     * Long against long is not a match.
     */
    protected static final Map<Class<?>, Set<Class<?>>> concurrentTypes = new HashMap<Class<?>, Set<Class<?>>>();
    static {
        concurrentTypes.put(Long.class, new HashSet<Class<?>>(
                Arrays.asList(Integer.class, Short.class, Byte.class, int.class, short.class, byte.class)));
        concurrentTypes.put(long.class, concurrentTypes.get(Long.class));
        concurrentTypes.put(Integer.class, new HashSet<Class<?>>(
                Arrays.asList(Long.class, Short.class, Byte.class, long.class, short.class, byte.class)));
        concurrentTypes.put(int.class, concurrentTypes.get(Integer.class));
        concurrentTypes.put(Short.class, new HashSet<Class<?>>(
                Arrays.asList(Integer.class, Long.class, Byte.class, int.class, long.class, byte.class)));
        concurrentTypes.put(short.class, concurrentTypes.get(Short.class));
        concurrentTypes.put(Byte.class, new HashSet<Class<?>>(
                Arrays.asList(Integer.class, Short.class, Long.class, int.class, short.class, long.class)));
        concurrentTypes.put(byte.class, concurrentTypes.get(Byte.class));
        concurrentTypes.put(Double.class, new HashSet<Class<?>>(Arrays.asList(Float.class, float.class)));
        concurrentTypes.put(double.class, concurrentTypes.get(Double.class));
        concurrentTypes.put(Float.class, new HashSet<Class<?>>(Arrays.asList(Double.class, double.class)));
        concurrentTypes.put(float.class, concurrentTypes.get(Float.class));
    }

    /**
     * Returns 0 for different parameter counts, different external names, or any position whose
     * types differ and are not in each other's set. Otherwise returns score1 - score2 over the
     * return type plus all parameters, so a positive result means f1 uses higher-scored types; a
     * tie also gives 0. Example: long f(long,long) against int f(int,int) gives 9 - 6 = 3.
     */
    public static int checkConcurrentMethods(FunctionSignature f1, FunctionSignature f2) {
        Class[] par1 = f1.getMethod().getParameterTypes();
        Class[] par2 = f2.getMethod().getParameterTypes();

        if (par1.length != par2.length || !f1.externalName.equals(f2.externalName))
            return 0;

        int score1 = 0;
        if (dataTypeScoring.containsKey(f1.getMethod().getReturnType()))
            score1 = dataTypeScoring.get(f1.getMethod().getReturnType());
        int score2 = 0;
        if (dataTypeScoring.containsKey(f2.getMethod().getReturnType()))
            score2 = dataTypeScoring.get(f2.getMethod().getReturnType());

        for (int i = 0; i < par1.length; i++) {
            // Identical types skip the table lookup, which they need because no set contains its
            // own key.
            if (par1[i] != par2[i]) {
                if (!concurrentTypes.containsKey(par1[i]) || !concurrentTypes.containsKey(par2[i])
                        || !concurrentTypes.get(par1[i]).contains(par2[i]))
                    return 0;
            }
            if (dataTypeScoring.containsKey(par1[i])) {
                score1 += dataTypeScoring.get(par1[i]);
            }
            if (dataTypeScoring.containsKey(par2[i])) {
                score2 += dataTypeScoring.get(par2[i]);
            }
        }
        return score1 - score2;
    }

    public FunctionSignature(DataType resultType, Method method, String externalName) {
        this.resultType = resultType;
        this.method = method;
        this.externalName = externalName;
        // Starts empty; parameter types are added through getParameters, which returns this same
        // list.
        this.parameters = new ArrayList<>();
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
        // A null result type prints as void, so a signature named max with parameters a and b
        // renders as "void max(a,b)".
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

    @Override
    public int compareTo(FunctionSignature fs) {
        if (parameters.size() < fs.getParameters().size())
            return -1;
        if (parameters.size() > fs.getParameters().size()) {
            return 1;
        }
        return 0;
    }

    public Method getMethod() {
        return method;
    }

    public String getExternalName() {
        return externalName;
    }

    /**
     * Writes one empty slot per parameter, separated by commas: three parameters give "name(,,)",
     * none gives "name()".
     */
    public String getEmptyTemplate() {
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
