/*
 * Combines two calendar expressions with a set operator and keeps the first operand's granule as
 * its own. Operands and flags are filled in through setters. Each operand setter rechecks that the
 * first granule is strictly finer than the second, so the check fires once both operands are
 * present, in whatever order they are set.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * This class represents the dicing-operation.
 */
public class Dicing implements CalendarExpression {
    private Setops setop;
    private boolean strict;
    private CalendarExpression firstOperand;
    private CalendarExpression secondOperand;

    /**
     * Get the setOperator
     *
     * @return the setOperator
     */
    public Setops getSetOperator() {
        return setop;
    }

    public void setSetop(Setops setop) {
        this.setop = setop;
    }

    /**
     *
     * @return true if strict.
     */
    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     *
     * @return first operand
     */
    public CalendarExpression getFirstOperand() {
        return firstOperand;
    }

    public void setFirstOperand(CalendarExpression ident) {
        this.firstOperand = ident;
        validateInput();
    }

    /**
     * The first operand's granule must be finer than the second one's.
     */
    private void validateInput() {
        // Nothing is checked until both operands exist, and an operand whose granule is null is
        // let through.
        if (firstOperand != null && secondOperand != null) {
            BasicCalendar granule1 = firstOperand.getGranule();
            BasicCalendar granule2 = secondOperand.getGranule();

            if (granule1 != null && granule2 != null) {
                // Ordinals grow from SECONDS to YEARS, so DAYS (3) against MONTHS (5) passes,
                // while MONTHS against DAYS, or DAYS against DAYS, throws. The new operand is
                // already stored when this throws.
                if (granule1.ordinal() >= granule2.ordinal()) {
                    throw new IllegalArgumentException("Incomplatible dicing: " + toString());
                }
            }
        }
    }

    public CalendarExpression getSecondOperand() {
        return secondOperand;
    }

    public void setSecondOperand(CalendarExpression calendarExpression) {
        this.secondOperand = calendarExpression;
        validateInput();
    }

    @Override
    public BasicCalendar getGranule() {
        return firstOperand != null ? firstOperand.getGranule() : null;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(firstOperand);
        // Strict dicing is written with colons, e.g. DAYS:during:MONTHS, and non-strict dicing
        // with dots, e.g. DAYS.during.MONTHS.
        if (strict) {
            stringBuilder.append(":").append(setop).append(":");
        } else {
            stringBuilder.append(".").append(setop).append(".");
        }
        stringBuilder.append(secondOperand);

        return stringBuilder.toString();
    }
}
