/*
 * Wraps a function call with an owner sub-expression, so the reflected method is invoked on the
 * object the owner yields instead of statically. Data type, parameters and Method all come from
 * the wrapped FunctionCall, while the owner supplies only the receiver. Evaluation and code
 * generation both handle the owner first and the arguments after it.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.FunctionCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodOwner;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultMethodCall implements MethodCall
{
    protected FunctionCall method;
    protected MethodOwner  owner;


    public DefaultMethodCall(FunctionCall method, MethodOwner owner)
    {
        this.method = method;
        this.owner = owner;
    }


    public FunctionCall getMethod()
    {
        return method;
    }


    public MethodOwner getOwner()
    {
        return owner;
    }


    public DataType getDataType()
    {
        return method.getDataType();
    }


    public int getNumberOfElements()
    {
        return 1;
    }


    public Object getValue()
    {
        // The owner is evaluated before any argument, matching the order in which writeCode emits
        // them.
        Object ownerObj = owner.getValue();

        List<Object> operands = new ArrayList<Object>();
        Class<?>[] params = method.getMethod().getParameterTypes();

        // Numeric arguments are converted to the method's parameter types, as in
        // DefaultFunctionCall.getValue.
        for (int i = 0; i < method.getParameters().size(); i++)
        {
            Object val = method.getParameters().get(i).getValue();

            if (params[i].equals(int.class) || params[i].equals(Integer.class))
                val = Integer.valueOf(((Number)val).intValue());
            else if (params[i].equals(short.class) || params[i].equals(Short.class))
                val = Short.valueOf(((Number)val).shortValue());
            if (params[i].equals(byte.class) || params[i].equals(Byte.class))
                val = Byte.valueOf(((Number)val).byteValue());
            if (params[i].equals(float.class) || params[i].equals(Float.class))
                val = Float.valueOf(((Number)val).floatValue());

            operands.add(val);
        }

        try
        {
            // Invokes the method on the owner's value; any failure becomes a RuntimeException
            // carrying only the message.
            return method.getMethod().invoke(ownerObj, operands.toArray());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error calling method: " + e.getMessage());
        }
    }


    public String toString()
    {
        // Renders as owner.name(args), for example obj.f(1, 2).
        return owner.toString() + "." + method.toString();
    }


    public SubExpression makeRunnable()
    {
        // Only the arguments are made runnable, in place in the wrapped call's list; the owner is
        // kept as it is and the call is never folded into a constant.
        for (int i = 0; i < method.getParameters().size(); i++)
        {
            SubExpression ex = method.getParameters().get(i);
            ex = ex.makeRunnable();

            method.getParameters().set(i, ex);
        }

        return this;
    }


    /**
     * The owner and the arguments are scanned.
     */
    public void determineUsedVariables(Set<Variable> vars)
    {
        owner.determineUsedVariables(vars);
        for (SubExpression ex : method.getParameters())
            ex.determineUsedVariables(vars);
    }


    @Override
    public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType)
    {
        // The receiver has to sit on the stack below the arguments, so the owner's code comes
        // first and its first instruction is returned; the wrapped call then adds the arguments,
        // the invocation and the cast to desiredType.
        InstructionHandle ih = owner.writeCode(gen, owner.getDataType().getJavaDataType());
        method.writeCode(gen, desiredType);

        return ih;
    }


	@Override
	public boolean canBeNull() 
	{
		return true;
	}
}
