package de.bellero.adept2.model.scripts;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A generic model object to reference arbitrary scripts or the like.<br>
 * The string form of a script is:<br>
 *
 * <pre>
 * "script:" type [ ":" [ "{" [ name ] [ "(" [param { "," param }] ")" ] "}" ] [ extensions ] ] [ ": " body ]
 *
 * param = name "=" typekey ":" value | [ name "=" ] parameterref
 * </pre>
 *
 * where:
 * <ul>
 * <li><b>type</b>: the type identifier of the script</li>
 * <li><b>name</b>: an optional name of the script</li>
 * <li><b>param</b> (list): an optional list of parameters for the script</li>
 * <li><b>extensions</b>: an optional extension string</li>
 * <li><b>body</b>: the body of the script</li>
 * </ul>
 *
 * <br>
 */
public class Script implements Serializable
{
    private static final long         serialVersionUID = -7088634620933537203L;

    private final String              type;
    private final String              name;
    private final Map<String, Serializable> inputValues;
    private final String              extensions;
    private final String              body;


    /**
     * Create a new script instance.
     *
     * @param type the type identifier of the script
     * @param name any optional name of the script or <code>null</code>
     * @param inputValues an ordered map of input values for the script or parameters or <code>null</code>
     * @param extensions any additional optional extensions to the syntax or <code>null</code>
     * @param body the body of the script
     */
    public Script(String type, String name, LinkedHashMap<String, ? extends Serializable> inputValues, String extensions, String body)
    {
        this.type = type;
        this.name = name;
        // The map is copied in insertion order, so later changes to the caller's map don't affect
        // this script. Null stays null rather than becoming an empty map.
        this.inputValues = inputValues == null ? null : new LinkedHashMap<>(inputValues);
        this.extensions = extensions;
        this.body = body;
    }


    /**
     * @return the type identifier of the script
     */
    public String getType()
    {
        return type;
    }


    /**
     * @return any optional name of the script or NULL
     */
    public String getName()
    {
        return name;
    }


    /**
     * @return an optional ordered map of input values for the script or parameters or NULL
     */
    public LinkedHashMap<String, Serializable> getInputValues()
    {
        if (inputValues == null)
        {
            return null;
        }

        // The caller gets a fresh copy, so changing it leaves this script unchanged. The values
        // themselves are shared, not copied.
        return new LinkedHashMap<>(inputValues);
    }


    /**
     * @return an optional extension or NULL
     */
    public String getExtensions()
    {
        return extensions;
    }


    /**
     * @return the body or context of the script
     */
    public String getBody()
    {
        return body;
    }


    /**
     * Get the script in the format shown above.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("script:").append(type);

        // The colon section is written when a name, parameters or extensions exist. With type "js",
        // no name, no extensions and no map, the output is just "script:js".
        if (name != null || inputValues != null || extensions != null)
        {
            sb.append(":");
            if (name != null || inputValues != null)
            {
                sb.append("{");
                if (name != null)
                {
                    // Literal braces are doubled, so the name "a{b}" is written as "a{{b}}" and
                    // can't be read as the closing "}".
                    sb.append(name.replace("{", "{{").replace("}", "}}"));
                }

                if (inputValues != null)
                {
                    sb.append("(");
                    boolean first = true;

                    // write the values
                    for (Map.Entry<String, Serializable> e : inputValues.entrySet())
                    {
                        String paramName = e.getKey();
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            sb.append(",");
                        }

                        Serializable value = e.getValue();

                        // A parameter reference is written through its own toString. The key is
                        // written only when it differs from the reference's name: key "x" with a
                        // reference named "x" writes just the reference.
                        if (value instanceof  ParameterRef)
                        {
                            ParameterRef paramRef = (ParameterRef) value;
                            // use the short notation
                            if (!paramName.equals(paramRef.getName()))
                            {
                                // write a new key
                                sb.append(paramName).append("=");
                            }

                            sb.append(value);
                            continue;
                        }

                        // find the data type of this value
                        ProcessConstants.AdeptDataType dataType;
                        String valueString;

                        // Null is written unquoted with the string type key, while a String "null"
                        // is written quoted, so the two stay distinct.
                        if (value == null)
                        {
                            dataType = ProcessConstants.AdeptDataType.STRING;
                            valueString = "null";
                        }
                        else if (value instanceof Boolean)
                        {
                            dataType = ProcessConstants.AdeptDataType.BOOLEAN;
                            valueString = value.toString();
                        }
                        else if (value instanceof Long)
                        {
                            // Only Long maps to INTEGER and only Double to FLOAT. Integer, Float
                            // and other types fall through to the unquoted STRING branch below.
                            dataType = ProcessConstants.AdeptDataType.INTEGER;
                            valueString = value.toString();
                        }
                        else if (value instanceof Double)
                        {
                            dataType = ProcessConstants.AdeptDataType.FLOAT;
                            valueString = value.toString();
                        }
                        else if (value instanceof String)
                        {
                            dataType = ProcessConstants.AdeptDataType.STRING;
                            valueString = "\"" + StringEscapeUtils.escapeJava((String) value) + "\"";
                        }
                        else if (value instanceof Date)
                        {
                            dataType = ProcessConstants.AdeptDataType.DATE;
                            valueString = ConfigurationTools.toString((Date) value);
                        }
                        else if (value instanceof URI)
                        {
                            dataType = ProcessConstants.AdeptDataType.URI;
                            valueString = value.toString();
                        }
                        else
                        {
                            // Any other type is written via toString, unquoted and unescaped,
                            // under the string type key.
                            dataType = ProcessConstants.AdeptDataType.STRING;
                            valueString = value.toString();
                        }

                        // always write the name and the type key
                        sb.append(paramName).append("=").append(ParameterRefTools.toTypeKey(dataType)).append(":").append(valueString);
                    }

                    sb.append(")");
                }

                sb.append("}");
            }

            if (extensions != null)
            {
                sb.append(extensions);
            }
        }

        // The body follows ": " whether or not the colon section was written. Type "js" with body
        // "x" gives "script:js: x"; adding name "n" gives "script:js:{n}: x".
        if (body != null)
        {
            sb.append(": ");
            sb.append(body);
        }

        return sb.toString();
    }


    @Override
    public boolean equals(Object obj)
    {
        // The exact class must match, so a subclass instance never equals a Script.
        boolean ret = null != obj && getClass().equals(obj.getClass());
        if (!ret)
        {
            return ret;
        }

        Script other = (Script) obj;

        // Type and name are compared first so the map comparison is skipped when they already
        // differ.
        ret &= HashCalc.equals(type, other.type);
        ret &= HashCalc.equals(name, other.name);
        if (!ret)
        {
            return ret;
        }

        ret &= HashCalc.equals(inputValues, other.inputValues);
        if (!ret)
        {
            return ret;
        }

        // Map equality ignores order, so the key order is compared as well. {a,b} and {b,a} with
        // the same values are unequal, matching the order toString writes.
        if (null != inputValues)
        {
            List<String> l1 = new ArrayList<>(inputValues.keySet());
            List<String> l2 = new ArrayList<>(other.inputValues.keySet());
            ret &= HashCalc.equals(l1, l2);
            if (!ret)
            {
                return ret;
            }
        }

        ret &= HashCalc.equals(extensions, other.extensions);

        ret &= HashCalc.equals(body, other.body);

        return ret;
    }


    @Override
    public int hashCode()
    {
        HashCalc hash = new HashCalc(getClass());

        hash.feed(type);
        hash.feed(name);
        hash.feed(inputValues);
        hash.feed(extensions);
        hash.feed(body);

        return hash.hashCode();
    }

}
