/*
 * Represents a call of a reflected Java method on a list of argument sub-expressions. The Method
 * and the result type are supplied from outside through setMethod and setResultType, and getValue,
 * writeCode and makeRunnable all need the Method to be set. getValue evaluates the arguments,
 * narrows numeric values to the parameter types and invokes the method without a receiver;
 * writeCode emits the same call as bytecode through a CodeGenerator. makeRunnable replaces the
 * arguments by their runnable forms and folds the call into a constant when every argument is one.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.FunctionCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultFunctionCall implements SubExpression, FunctionCall
{
    protected String               funcName;
    protected List<SubExpression>  parameters;
    protected DataType resultType;
    protected Method method;


    public DefaultFunctionCall(String name)
    {
        funcName = name;
        parameters = new ArrayList<SubExpression>();
    }


    public DataType getDataType()
    {
        return resultType;
    }


    public int getNumberOfElements()
    {
        return 1;
    }


    public Object getValue()
    {
        List<Object> operands = new ArrayList<Object>();
        Class<?>[] params = method.getParameterTypes();

        for (int i = 0; i < parameters.size(); i++)
        {
            Object val = parameters.get(i).getValue();

            // Values are narrowed to the declared parameter type, for example a Long 7 for an int
            // parameter becomes Integer 7, because Method.invoke does not narrow; other types such
            // as long or double pass through unchanged.
            if (params[i].equals(int.class) || params[i].equals(Integer.class))
                val = Integer.valueOf(((Number)val).intValue());
            else if (params[i].equals(short.class) || params[i].equals(Short.class))
                val = Short.valueOf(((Number)val).shortValue());
            else if (params[i].equals(byte.class) || params[i].equals(Byte.class))
                val = Byte.valueOf(((Number)val).byteValue());
            else if (params[i].equals(float.class) || params[i].equals(Float.class))
                val = Float.valueOf(((Number)val).floatValue());

            operands.add(val);
        }

        try
        {
            // A null receiver means the target has to be a static method; any failure, including
            // one thrown inside the method, becomes a RuntimeException carrying only the message.
            return method.invoke(null, operands.toArray());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error calling function: " + e.getMessage());
        }
    }


    public String getFuncName()
    {
        return funcName;
    }


    public List<SubExpression> getParameters()
    {
        return parameters;
    }


    public String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append(funcName);
        s.append("(");

        for (int i = 0; i < parameters.size(); i++)
        {
            // Renders the call as name(arg1, arg2), leaving the separator off after the last
            // argument.
            s.append(parameters.get(i));
            if (i < parameters.size() - 1)
                s.append(", ");
        }

        s.append(")");

        return s.toString();
    }


    public void setResultType(DataType d)
    {
        resultType = d;
    }


    public java.lang.reflect.Method getMethod()
    {
        return method;
    }


    public void setMethod(java.lang.reflect.Method method)
    {
        this.method = method;
    }


    public SubExpression makeRunnable()
    {
        // Stays true when there are no arguments, so a call without parameters is folded as well.
        boolean constantsOnly = true;
        for (int i = 0; i < parameters.size(); i++)
        {
            SubExpression ex = parameters.get(i);
            ex = ex.makeRunnable();
            parameters.set(i, ex);
            constantsOnly &= ex instanceof Constant;
        }

        if (constantsOnly)
        {
            // Folding evaluates the call once, now; for example, f(1, 2) becomes a constant
            // holding f's result with this call's data type.
            return new DefaultConstant((CoverableDataType) getDataType(), getValue());
        }

        return this;
    }


    public void determineUsedVariables(Set<Variable> vars)
    {
        for (SubExpression ex : parameters)
        {
            ex.determineUsedVariables(vars);
        }
    }


    @Override
    public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType)
    {
        Class<?>[] parameterTypes = method.getParameterTypes();
        InstructionHandle ih = null;

        if (parameters.size() > 0)
        {
            // The first argument's code starts this call, so its handle is the one returned; the
            // remaining arguments follow in order, each converted to its parameter type, building
            // the operand stack for the call.
            ih = parameters.get(0).writeCode(gen, parameterTypes[0]);

            for (int i = 1; i < parameters.size(); i++)
            {
                SubExpression ex = parameters.get(i);
                ex.writeCode(gen, parameterTypes[i]);
            }
        }

        gen.addMethodCall(method);

        // With no arguments the call instruction itself is the first one emitted.
        if (ih == null)
            ih = gen.getLastFirstInstruction();

        // Converts the method's return type into the type the caller asked for.
        gen.addCast(method.getReturnType(), desiredType);

        return ih;
    }


	@Override
	public boolean canBeNull() 
	{
		return true;
	}
}
