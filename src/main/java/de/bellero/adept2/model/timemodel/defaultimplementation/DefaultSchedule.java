/*
 * Immutable value holding a schedule's rule text, its base granularity and its CalendarExpression.
 * It only stores and returns these, and its string form is that of the expression.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.timemodel.Schedule;

public class DefaultSchedule implements Schedule {

    private final String                                  rule;
    private final TimeModelConstants.BaseGranularity      baseGranularity;

    private final CalendarExpression                      expression;

    public DefaultSchedule(String rule, TimeModelConstants.BaseGranularity baseGranularity, CalendarExpression expression) {
        this.rule = rule;
        this.baseGranularity = baseGranularity;
        this.expression = expression;
    }

    public TimeModelConstants.BaseGranularity getBaseGranularity() {
        return baseGranularity;
    }

    public String getRule() {
        return rule;
    }

    public CalendarExpression getExpression() {
        return expression;
    }

    public String toString() {
        // Delegates to the expression, so a schedule built with a null expression throws
        // NullPointerException when printed.
        return expression.toString();
    }

}
