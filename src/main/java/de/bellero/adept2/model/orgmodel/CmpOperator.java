package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.NullArgumentException;

/**
 * Comparison operators used in filter expressions.
 */
public enum CmpOperator {

    /**
     * equal <code>=</code>
     */
    EQUAL("="),

    /**
     * not equal <code>!=</code>
     */
    NOT_EQUAL("!=", "<>"),

    /**
     * equal ignore case <code>=~i</code>
     */
    EQUAL_IGNORECASE("=~i"),

    /**
     * not equal ignore case <code>!=~i</code>
     */
    NOT_EQUAL_IGNORECASE("!=~i", "<>~i"),

    /**
     * greater than <code>&gt;</code>
     */
    GREATER_THAN(">"),

    /**
     * greater than or equal <code>&gt;=</code>
     */
    GREATER_THAN_OR_EQUAL(">="),

    /**
     * less than <code>&lt;</code>
     */
    LESS_THAN("<"),

    /**
     * less than or equal <code>&lt;=</code>
     */
    LESS_THAN_OR_EQUAL("<="),

    /**
     * like query <code>~</code>
     */
    LIKE("~"),

    /**
     * not like query <code>!~</code>
     */
    NOT_LIKE("!~"),

    /**
     * like ignore case query <code>~i</code>
     */
    LIKE_IGNORECASE("~i"),

    /**
     * not like ignore case query <code>!~i</code>
     */
    NOT_LIKE_IGNORECASE("!~i");

    /**
     * Element 0 is the primary symbol that symbol() returns. Any later elements, such as "<>", are
     * alternative spellings that getCmpOperatorFor also accepts.
     */
    private final String[] symbols;

    private CmpOperator(String... symbols) {
        this.symbols = symbols;
    }

    /**
     * Returns the symbol that is used to represent this operator in the query language.
     * 
     * @return the symbol that is used to represent this operator in the query language
     */
    public String symbol() {
        return this.symbols[0];
    }

    /**
     * Returns all symbols that can be used to represent this operator in the query language.
     * 
     * @return all symbols that can be used to represent this operator in the query language, the
     *         array contains at least one, the first, symbol
     */
    public String[] symbols() {
        // A copy is returned so callers cannot alter the array shared by the enum constant.
        return this.symbols.clone();
    }

    /**
     * Returns the negated {@link CmpOperator}.
     * 
     * @return the negated {@link CmpOperator}
     */
    public CmpOperator negate() {
        // Each ordering operator negates to its complement, not its mirror image. For example,
        // GREATER_THAN becomes LESS_THAN_OR_EQUAL, so negate().negate() returns the original
        // operator for every constant.
        if (this == EQUAL) {
            return NOT_EQUAL;
        } else if (this == NOT_EQUAL) {
            return EQUAL;
        } else if (this == EQUAL_IGNORECASE) {
            return NOT_EQUAL_IGNORECASE;
        } else if (this == NOT_EQUAL_IGNORECASE) {
            return EQUAL_IGNORECASE;
        } else if (this == GREATER_THAN) {
            return LESS_THAN_OR_EQUAL;
        } else if (this == GREATER_THAN_OR_EQUAL) {
            return LESS_THAN;
        } else if (this == LESS_THAN) {
            return GREATER_THAN_OR_EQUAL;
        } else if (this == LESS_THAN_OR_EQUAL) {
            return GREATER_THAN;
        } else if (this == LIKE) {
            return NOT_LIKE;
        } else if (this == NOT_LIKE) {
            return LIKE;
        } else if (this == LIKE_IGNORECASE) {
            return NOT_LIKE_IGNORECASE;
        } else if (this == NOT_LIKE_IGNORECASE) {
            return LIKE_IGNORECASE;
        }

        // This is reached only if a constant is added without a matching branch above.
        throw new AssertionError("Comparison operator encountered for which no negated operator is defined: " + this);
    }

    /**
     * A NULL value works only with EQUAL and NOT_EQUAL. The ignore-case and like operators need
     * STRING on both sides. Other operators need equal types or two numbers, so an INTEGER
     * attribute with a FLOAT value gives true for LESS_THAN.
     */
    public boolean canCompare(final DataType attributeDataType, final DataType valueObjectDataType) {
        if (attributeDataType == null) {
            throw new NullArgumentException("The parameter 'attributeDataType' must not be null!");
        }
        if (attributeDataType == DataType.NULL) {
            throw new IllegalArgumentException("The parameter 'attributeDataType' must not be DataType.NULL!");
        }

        if (valueObjectDataType == null) {
            throw new NullArgumentException("The parameter 'valueObjectDataType' must not be null!");
        }
        // This check must come before the string-operator rule so that EQUAL against NULL is
        // allowed for every attribute type, while LIKE against NULL gives false.
        if (valueObjectDataType == DataType.NULL) {
            if (this == EQUAL || this == NOT_EQUAL) {
                return true;
            }
            else {
                return false;
            }
        }


        if (EQUAL_IGNORECASE == this || NOT_EQUAL_IGNORECASE == this || this == LIKE || this == NOT_LIKE
                || this == LIKE_IGNORECASE
                || this == NOT_LIKE_IGNORECASE) {
            if (attributeDataType == DataType.STRING && valueObjectDataType == DataType.STRING) {
                return true;
            }
            else {
                return false;
            }
        }

        // check on equal data type
        if (attributeDataType == valueObjectDataType) {
            return true;
        }

        // special case for int conversion
        if (attributeDataType.isNumber() && valueObjectDataType.isNumber()) {
            return true;
        }

        return false;
    }

    /**
     * Apart from the string-only operators, every operator accepts every type here, including
     * ordering operators on STRING or TIMESTAMP.
     */
    public boolean canCompare(final DataType dataType) {
        if (dataType == null) {
            throw new NullArgumentException("The parameter 'dataType' must not be null!");
        }
        if (dataType == DataType.NULL) {
            if (this == EQUAL || this == NOT_EQUAL) {
                return true;
            }
            else {
                return false;
            }
        }

        if (EQUAL_IGNORECASE == this || NOT_EQUAL_IGNORECASE == this || this == LIKE || this == NOT_LIKE
                || this == LIKE_IGNORECASE || this == NOT_LIKE_IGNORECASE) {
            if (dataType == DataType.STRING) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;

    }

    /**
     *
     * @param symbol the string to check for associated operator
     * @return a {@link CmpOperator} or <code>null</code>
     */
    static public CmpOperator getCmpOperatorFor(String symbol) {
        // The first match in declaration order wins. Case is ignored, so "=~I" yields
        // EQUAL_IGNORECASE. A null or unknown symbol gives null.
        for (CmpOperator op : CmpOperator.values()) {
            for (String s : op.symbols) {
                if (s.equalsIgnoreCase(symbol)) {
                    return op;
                }
            }
        }

        return null;
    }

}
