/*
 * Represents one attribute comparison, optionally qualified by an entity type. The constructor
 * checks that the attribute name is non-null and valid and that the operator is non-null. It also
 * checks that the operator supports the value's data type, which comes from the declared type of a
 * ParameterRef or is otherwise derived from the value object itself. format writes the comparison
 * in policy syntax.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.util.NullArgumentException;

public class AtomicSelection extends Selection {

    /**
     * May be null; format then writes the attribute without a type prefix.
     */
    private EntityType entityType;
    private String attrName;
    private CmpOperator cmpOperator;
    private Object value;

    public AtomicSelection(EntityType entityType, String attrName, CmpOperator cmpOperator, Object value) {
        if (attrName == null) {
            throw new NullArgumentException("The parameter 'attrName' must not be null!");
        }

        if (!OrgModelTools.isValidAttributeName(attrName)) {
            throw new IllegalArgumentException("The attribute name '" + attrName + "' is not valid!");
        }

        if (cmpOperator == null) {
            throw new NullArgumentException("The parameter 'cmpOperator' must not be null!");
        }

        DataType odt;
        // A parameter reference is checked by its declared data type, not by the class of the
        // reference object.
        if (value instanceof ParameterRef) {
            @SuppressWarnings("rawtypes")
            ParameterRef pr = (ParameterRef) value;
            odt = DataType.fromAdeptDataType(pr.getDataType());
        } else {
            odt = DataType.getDataTypeForObject(value);
            if (odt == null) {
                throw new IllegalArgumentException(
                        "The value object (class = " + value.getClass() + ") is not a supported DataType!");
            }
        }

        // Rejects any operator and data type pair the operator reports it cannot compare, so a
        // constructed selection holds a compatible pair.
        if (!cmpOperator.canCompare(odt)) {
            throw new IllegalArgumentException(
                    "The comparison operator " + cmpOperator.symbol() + " can't be used for values with the DataType " + odt);
        }

        this.entityType = entityType;
        this.attrName = attrName;
        this.cmpOperator = cmpOperator;
        this.value = value;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getAttributeName() {
        return attrName;
    }

    public CmpOperator getCmpOperator() {
        return cmpOperator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    void format(StringBuilder s, EntityType enclosingEntityType) {
        if (s == null) {
            throw new NullArgumentException("The parameter 's' must not be null!");
        }

        // The prefix is written only when the type differs from the enclosing one: on type T
        // inside an expression on T this prints 'name op value', and inside an expression on
        // another type it prints 'T.name op value'.
        if (entityType != null && entityType != enclosingEntityType) {
            s.append(entityType.toString()).append(".");
        }

        s.append(attrName).append(" ").append(cmpOperator.symbol()).append(" ").append(OrgModelTools.toPolicyToken(value));
    }
}
