package de.bellero.adept2.model.common.xml;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;

/**
 * This class provides methods to declare additional variables in XPath compilers and to set their values in XPath
 * selectors.
 */
public abstract class XPathVariableProvider {

    /**
     * Filled by declareVariables and read by setVariables. It stays null until declareVariables
     * has run once.
     */
    protected Map<QName, Pair<ItemType, OccurrenceIndicator>> variables;

    protected XPathVariableProvider() {}

    /**
     * Declares all additional variables in the given compiler.
     *
     * @param compiler the compiler to declare the variables in
     * @return the compiler
     */
    public XPathCompiler declareVariables(XPathCompiler compiler) {
        // The definitions are reloaded on every call, so setVariables uses the most recent
        // declaration.
        variables = getVariables();
        for (Map.Entry<QName, Pair<ItemType, OccurrenceIndicator>> variable : variables.entrySet()) {
            Pair<ItemType, OccurrenceIndicator> pair = variable.getValue();
            if (pair != null) {
                compiler.declareVariable(variable.getKey(), pair.getFirst(), pair.getSecond());
            } else {
                // A null pair declares the variable without a type.
                compiler.declareVariable(variable.getKey());
            }
        }
        return compiler;
    }

    /**
     * Sets the values of the variables loaded by {@link #declareVariables(XPathCompiler)} in the given selector.
     */
    public XPathSelector setVariables(XPathSelector selector) throws SaxonApiException {
        // declareVariables must have run on this instance first. Every declared variable gets a
        // value here, even one the expression never uses.
        for (QName variable : variables.keySet()) {
            selector.setVariable(variable, getVariableValue(variable));
        }

        return selector;
    }

    /**
     * Loads the definitions of the additional variables.
     *
     * @return the additional variables; a null type declares the variable without a type
     */
    protected abstract Map<QName, Pair<ItemType, OccurrenceIndicator>> getVariables();

    /**
     * Provides the value of one variable.
     *
     * @param variable name
     * @return the Java runtime value of the variable wrapped using the XDM interface.
     */
    protected abstract XdmValue getVariableValue(QName variable);
}
