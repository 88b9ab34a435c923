/*
 * Defines comparison operators, each tied to a textual symbol, and maps a symbol back to its
 * operator. The two canCompare methods decide whether an operator can be applied to a single type,
 * or to a column type paired with a value type. COMPLEX is always rejected, and BOOLEAN, UUID and
 * null types allow only equality tests. The pattern operators need STRING, and the pair form also
 * accepts a numeric value type that widens into the column type.
 */
package de.bellero.adept2.model.logmanagement;

import de.bellero.adept2.util.ArgChecks;

public enum CmpOperator {

    EQUAL("="), NOT_EQUAL("!="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), LIKE("~"), NOT_LIKE(
            "!~"), LIKE_IGNORECASE("~i"), NOT_LIKE_IGNORECASE("!~i");

    private final String symbol;

    // ****************************
    // --- Constructors

    private CmpOperator(String symbol) {
        this.symbol = symbol;
    }

    // ****************************
    // --- Methods

    public String getSymbol() {
        return this.symbol;
    }

    /**
     * Scans the constants in declaration order and returns the first whose symbol matches ignoring
     * case, so "~I" yields LIKE_IGNORECASE; returns null when nothing matches.
     */
    public static CmpOperator getCmpOperatorForSymbol(String symbol) {
        ArgChecks.notNull(symbol, "symbol");

        for (CmpOperator cmpOp : CmpOperator.values()) {
            if (symbol.equalsIgnoreCase(cmpOp.getSymbol())) {
                return cmpOp;
            }
        }

        return null;
    }

    public boolean canCompare(DataType dataType) {
        // COMPLEX is tested before the null branch, so it is rejected for every operator,
        // including equality.
        if (dataType == DataType.COMPLEX) {
            return false;
        }

        // A null type is grouped with BOOLEAN and UUID here, so it supports only = and !=.
        if (dataType == null || dataType == DataType.BOOLEAN || dataType == DataType.UUID) {
            if (this == EQUAL || this == NOT_EQUAL) {
                return true;
            }

            return false;
        }

        // Reached only for the remaining non-complex types; the four pattern operators need
        // STRING, and every other operator is accepted.
        if (this == LIKE || this == NOT_LIKE || this == LIKE_IGNORECASE || this == NOT_LIKE_IGNORECASE) {
            if (dataType == DataType.STRING) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean canCompare(DataType columnDataType, DataType valueDataType) {
        ArgChecks.notNull(columnDataType, "columnDataType");

        if (columnDataType == DataType.COMPLEX || valueDataType == DataType.COMPLEX) {
            return false;
        }

        // A null value type allows only = and !=. Because of this check, primitiveCastPossible
        // below is never switched on null.
        if (valueDataType == null) {
            if (this == EQUAL || this == NOT_EQUAL) {
                return true;
            }

            return false;
        }

        // BOOLEAN and UUID columns need a value of exactly the same type as well as an equality
        // operator.
        if (columnDataType == DataType.BOOLEAN || columnDataType == DataType.UUID) {
            if (valueDataType == columnDataType && (this == EQUAL || this == NOT_EQUAL)) {
                return true;
            }

            return false;
        }

        if (this == LIKE || this == NOT_LIKE || this == LIKE_IGNORECASE || this == NOT_LIKE_IGNORECASE) {
            if (columnDataType == DataType.STRING && valueDataType == DataType.STRING) {
                return true;
            } else {
                return false;
            }
        }

        if (columnDataType == valueDataType) {
            return true;
        }

        // A column LONG with a value INTEGER passes because INTEGER widens to LONG; a column
        // INTEGER with a value LONG fails.
        if (primitiveCastPossible(valueDataType, columnDataType)) {
            return true;
        }

        return false;
    }

    // widening casts only: each case falls through to the wider types
    private boolean primitiveCastPossible(DataType from, DataType to) {
        // Trace for from SHORT, to DOUBLE: SHORT, INTEGER, LONG and FLOAT all miss, then DOUBLE
        // matches and returns true. Non-numeric types reach default and return false.
        switch (from) {
        case BYTE:
            if (to == DataType.BYTE) {
                return true;
            }
        case SHORT:
            if (to == DataType.SHORT) {
                return true;
            }
        case INTEGER:
            if (to == DataType.INTEGER) {
                return true;
            }
        case LONG:
            if (to == DataType.LONG) {
                return true;
            }
        case FLOAT:
            if (to == DataType.FLOAT) {
                return true;
            }
        case DOUBLE:
            if (to == DataType.DOUBLE) {
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }
}
