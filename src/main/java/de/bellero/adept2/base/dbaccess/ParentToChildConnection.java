/*
 * Holds one immutable join condition of a recursion table, whose parent attribute, operator and
 * child attribute are each checked non-blank on construction and never change afterwards.
 */
package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.ArgChecks;

/**
 * One join condition between a parent row and its child rows of a recursion table: parent attribute, operator and child
 * attribute. A constant attribute is a value written into the condition as it is instead of a column of the parent or
 * child row.
 *
 * @see ExtendedConnection#createRecursionTable(String[], String, String, ParentToChildConnection[], int)
 */
public class ParentToChildConnection {

    private final String parentAttribute;

    private final String operator;

    private final String childAttribute;

    private final boolean parentAttributeConstant;

    private final boolean childAttributeConstant;

    public ParentToChildConnection(String parentAttribute, String operator, String childAttribute) {
        // Both sides refer to attributes of the rows unless told otherwise.
        this(parentAttribute, operator, childAttribute, false);
    }

    public ParentToChildConnection(String parentAttribute, String operator, String childAttribute, boolean childAttributeConstant) {
        ArgChecks.notBlank(parentAttribute, "parentAttribute");
        ArgChecks.notBlank(operator, "operator");
        ArgChecks.notBlank(childAttribute, "childAttribute");
        this.parentAttribute = parentAttribute;
        this.operator = operator;
        this.childAttribute = childAttribute;
        // No constructor takes a parent flag, so only the child side can ever be constant.
        this.parentAttributeConstant = false;
        this.childAttributeConstant = childAttributeConstant;
    }

    public String getParentAttribute() {
        return parentAttribute;
    }

    public String getOperator() {
        return operator;
    }

    public String getChildAttribute() {
        return childAttribute;
    }

    public boolean isParentAttributeConstant() {
        return parentAttributeConstant;
    }

    public boolean isChildAttributeConstant() {
        return childAttributeConstant;
    }

    @Override
    public String toString() {
        // Renders the condition as written, e.g. ID = PARENT_ID; the constant flags don't change
        // the output.
        return parentAttribute + " " + operator + " " + childAttribute;
    }
}
