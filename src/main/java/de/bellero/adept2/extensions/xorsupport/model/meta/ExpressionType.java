/*
 * Enumerates the two kinds of comparison an expression can make, against constants or against
 * other variables. Each carries a long description, a short label returned by toString, and a flag
 * that is true only for constant comparison.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

public enum ExpressionType {

    VAR_COMP_CONST   ("Compared with constants", "Constants",  true),
    VAR_COMP_VAR     ("Compared with variables",  "Variables", false);

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Returns the short label, e.g. "Constants", so string conversion shows it rather than the
        // enum constant name.
        return comboEntry;
    }

    public boolean isConstantComparison() {
        return constantComparison;
    }

    private String description;
    private String comboEntry;
    private boolean constantComparison;

    private ExpressionType(String desc, String cbEntry, boolean needsConstants) {
        this.description = desc;
        this. constantComparison = needsConstants;
        this.comboEntry = cbEntry;
    }
}
