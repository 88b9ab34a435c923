/*
 * Lists the expression operators with their printed symbol and whether each may take one operand,
 * two, or both. toString yields the symbol.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * Operators that can be used in conditions and expressions.
 */
public enum OperatorType implements ScannerSymbol {
    /**
     * Flags are (unary, binary): plus and minus allow both forms, NOT only the unary form, and the
     * rest only the binary form.
     */
    OP_PLUS("+", true, true),
    OP_MINUS("-", true, true),
    OP_MULT("*", false, true),
    OP_DIV("/", false, true),
    OP_AND("&&", false, true),
    OP_OR("||", false, true),
    OP_NOT("!", true, false);

    private String representation;
    private boolean unary;
    private boolean binary;

    private OperatorType(String representation, boolean isUnary, boolean isBinary) {
        this.representation = representation;
        this.unary = isUnary;
        this.binary = isBinary;
    }

    /**
     * @return The canonical representation of this operator.
     */
    public String getRepresentation() {
        return representation;
    }

    @Override
    public String toString() {
        return getRepresentation();
    }

    public boolean isUnary() {
        return unary;
    }

    public boolean isBinary() {
        return binary;
    }
}
