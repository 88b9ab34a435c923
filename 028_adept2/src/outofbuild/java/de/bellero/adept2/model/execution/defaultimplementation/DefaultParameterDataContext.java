/*
 * Holds the declared type and the current value of each named process parameter, and hands a value
 * out only after checking that the parameter exists and was declared with the requested
 * AdeptDataType. The constructor fills both maps, and no method here changes them afterwards;
 * getParameters exposes the declared types as a read-only view. Every typed retrieve method works
 * in the same order: it checks that the name exists in the value map, then looks up and compares
 * the declared type, then casts the stored value. equals and hashCode both depend on the exact
 * class and on the two maps.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of a {@link ParameterDataContext}. It wraps two {@link HashMap}s. One for the {@link AdeptDataType}s and one for the values of the
 * parameters. The retrieve methods check the type of the parameter before returning its value.
 */
public class DefaultParameterDataContext extends SerialisablePluginDataContainer implements ParameterDataContext
{
    private static final long              serialVersionUID = 3227745136930250845L;

    /**
     * Declared type per parameter name. This map alone decides what isNull and getParameters treat
     * as existing.
     */
    private HashMap<String, AdeptDataType> parameterTypes;
    /**
     * Stored value per parameter name. A name may map to null: isNull reports it, and the
     * object-returning retrieve methods pass it through.
     */
    private HashMap<String, Serializable>  parameterValues;

    /**
     * Copies each given map into a new HashMap, so later changes to the caller's maps do not reach
     * this context. The copy is shallow, so the value objects themselves are shared. A null map
     * becomes an empty one, and the key sets of the two maps are not compared with each other.
     */
    public DefaultParameterDataContext(Map<String, AdeptDataType> types, Map<String, Serializable> parameters)
    {
        if (types == null)
        {
            parameterTypes = new HashMap<>();
        }
        else
        {
            parameterTypes = new HashMap<>(types);
        }

        if (parameters == null)
        {
            parameterValues = new HashMap<>();
        }
        else
        {
            parameterValues = new HashMap<>(parameters);
        }
    }

    @Override
    public Map<String, AdeptDataType> getParameters()
    {
        // The view cannot be modified by callers, and it never changes afterwards, because
        // parameterTypes is private and only assigned in the constructor.
        return Collections.unmodifiableMap(parameterTypes);
    }

    @Override
    public boolean isNull(String parameterName) throws NoSuchParameterException
    {
        // Existence is judged by the declared types here. A declared name with no entry in
        // parameterValues therefore counts as null rather than missing, since get returns null for
        // an absent key.
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }
        return this.parameterValues.get(parameterName) == null;
    }

    @Override
    public boolean retrieveBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        // Unlike isNull, existence is judged here by the value map; the declared type is read from
        // parameterTypes afterwards.
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        // A mismatch throws InvalidDataTypeException with the name, the expected type and the
        // declared type. The stored value's own class is not inspected at this point.
        if (!type.equals(AdeptDataType.BOOLEAN))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, type);
        }

        // The stored value must be a Boolean, or the cast throws ClassCastException. A stored null
        // throws NullPointerException when unboxed into the primitive result, so isNull is the way
        // to test for null beforehand.
        return (Boolean) this.parameterValues.get(parameterName);
    }

    @Override
    public Date retrieveDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.DATE))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, type);
        }

        // The result is an object, so a stored null comes back as null instead of throwing. The
        // same holds for the String, UDTValue and URI methods.
        return (Date) this.parameterValues.get(parameterName);
    }

    @Override
    public double retrieveFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.FLOAT))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, type);
        }

        // Needs a Double object. A Float stored under FLOAT fails the cast, and null fails on
        // unboxing, as in the boolean case.
        return (Double) this.parameterValues.get(parameterName);
    }

    @Override
    public long retrieveIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.INTEGER))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, type);
        }

        // Needs a Long: an Integer such as 5 instead of 5L, stored under INTEGER, throws
        // ClassCastException; null fails on unboxing.
        return (Long) this.parameterValues.get(parameterName);
    }

    @Override
    public String retrieveStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.STRING))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, type);
        }

        return (String) this.parameterValues.get(parameterName);
    }

    @Override
    public UDTValue retrieveUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.USERDEFINED))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.USERDEFINED, type);
        }
        return (UDTValue) this.parameterValues.get(parameterName);

    }

    @Override
    public URI retrieveURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterValues.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = this.parameterTypes.get(parameterName);
        if (!type.equals(AdeptDataType.URI))
        {
            throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, type);
        }

        return (URI) this.parameterValues.get(parameterName);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain DefaultParameterDataContext. Null gives false.
        boolean ret = obj != null && getClass().equals(obj.getClass());

        if (!ret)
        {
            return ret;
        }

        DefaultParameterDataContext other = (DefaultParameterDataContext) obj;
        // Types are compared before values, and a failed stage returns at once without comparing
        // the rest.
        ret &= HashCalc.equals(this.parameterTypes, other.parameterTypes);

        if (!ret)
        {
            return ret;
        }

        ret &= HashCalc.equals(this.parameterValues, other.parameterValues);

        return ret;
    }

    @Override
    public int hashCode()
    {
        // Seeds the hash with the concrete class, then feeds the same two maps that equals
        // compares.
        HashCalc hash = new HashCalc(this.getClass());

        hash.feed(this.parameterTypes);
        hash.feed(this.parameterValues);

        return hash.hashCode();
    }

}
