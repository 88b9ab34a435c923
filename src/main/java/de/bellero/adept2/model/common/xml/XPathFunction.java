package de.bellero.adept2.model.common.xml;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SequenceType;

/**
 * Base class for XPath extension functions with a fixed name, argument types and result type.
 */
public abstract class XPathFunction implements ExtensionFunction {

    /**
     * Returned by getName, which is the name the function is registered under as a Saxon extension
     * function.
     */
    protected final QName name;
    protected final SequenceType[] argType;
    protected final SequenceType resType;


    /**
     * Create a new XPath function with a single parameter and without any return value.
     *
     * @param funcName Name of the XPath function
     * @param paramType Type of the parameter value
     * @param paramOcc Number of occurrences, refer to {@link OccurrenceIndicator}
     */
    public XPathFunction(QName funcName, ItemType paramType, OccurrenceIndicator paramOcc) {
        // A null result type makes the function declare an empty-sequence result.
        this(funcName, null, null, new Pair<>(paramType, paramOcc));
    }


    /**
     * Create a new XPath function with a single parameter and a return value.
     *
     * @param funcName Name of the XPath function
     * @param paramType Type of the parameter value
     * @param paramOcc Number of occurrences, refer to {@link OccurrenceIndicator}
     * @param resType Return type of the result value
     * @param resOcc Number of occurrences, refer to {@link OccurrenceIndicator}
     */
    public XPathFunction(
        QName funcName, ItemType paramType, OccurrenceIndicator paramOcc,
        ItemType resType, OccurrenceIndicator resOcc)
    {
        this(funcName, resType, resOcc, new Pair<>(paramType, paramOcc));
    }


    /**
     * Create a new XPath function with the given parameters and return value.
     *
     * @param funcName Name of the XPath function
     * @param resType Return type of the result value, null for no return value
     * @param resOcc Number of occurrences, refer to {@link OccurrenceIndicator}
     * @param params Pairs consisting of parameter types and the number of occurrences
     * @see #XPathFunction(QName, ItemType, OccurrenceIndicator)
     */
    @SafeVarargs
    public XPathFunction(
        QName funcName, ItemType resType, OccurrenceIndicator resOcc,
        Pair<ItemType, OccurrenceIndicator>... params)
    {
        // A null name is rejected at construction, not at registration.
        this.name = ArgChecks.notNull(funcName, "funcName");

        // A null or empty varargs array yields a function without arguments.
        if (params != null && 0 < (params.length)) {
            this.argType = new SequenceType[params.length];
            for (int i = 0; params.length > i; i++) {
                this.argType[i] = SequenceType.makeSequenceType(params[i].getFirst(), params[i].getSecond());
            }
        } else {
            this.argType = new SequenceType[0];
        }

        if (resType == null) {
            // Without a result type, resOcc is ignored and the result is the empty sequence.
            this.resType = SequenceType.EMPTY;
        } else {
            // resType is already known to be non-null here. Only resOcc can actually fail this
            // check.
            this.resType = SequenceType.makeSequenceType(
                ArgChecks.notNull(resType, "resType"), ArgChecks.notNull(resOcc, "resOcc"));
        }
    }


    public QName getName() {
        return this.name;
    }


    @Override
    public SequenceType[] getArgumentTypes() {
        // A copy is returned, so callers cannot alter the argument types declared by this
        // instance.
        return this.argType.clone();
    }


    @Override
    public SequenceType getResultType() {
        return this.resType;
    }
}
