/*
 * Lists the process-context values, pairing each dotted field name with the Java type of its
 * value; fieldName and type just return these two fixed values.
 */
package de.bellero.adept2.extensions.scripting.common;

import java.util.UUID;

/** Fields of the process context together with their names and value types.
 *
 */
public enum ProcessContextField {

    AGENT_ID( "Agent.id", Long.class ),

    AGENT_USERNAME( "Agent.userName", String.class ),

    AGENT_FULLNAME( "Agent.fullName", String.class ),

    AGENT_LOCALE( "Agent.locale", String.class ),

    AGENT_EMAIL( "Agent.email", String.class ),

    /**
     * Unlike the other constants, its name holds the placeholder <AttributeName> instead of a
     * concrete attribute.
     */
    AGENT_MORE( "Agent.<AttributeName>", String.class ),

    AGENT_ORGPOS_ID( "Agent.orgPosId", Long.class ),

    AGENT_ORGPOS_NAME( "Agent.orgPosName", String.class ),

    NODE_ID( "Node.id", Long.class ),

    NODE_NAME( "Node.name", String.class ),

    NODE_ITERATION( "Node.iteration", Long.class ),

    /**
     * Instance and template identifiers are UUIDs, while agent, org-position and node ids are
     * Long.
     */
    INSTANCE_ID( "Instance.id", UUID.class ),

    INSTANCE_LOGID( "Instance.logId", UUID.class ),

    INSTANCE_NAME( "Instance.name", String.class ),

    TEMPLATE_BASE_ID( "Template.baseId", UUID.class ),

    TEMPLATE_NAME( "Template.name", String.class ),

    TEMPLATE_PROCESS_TYPE( "Template.processType", String.class ),

    TEMPLATE_PROCESS_VERSION( "Template.processVersion", String.class ),

    ;

    private final String fieldName;

    private final Class<?> type;

    ProcessContextField( final String fieldName, final Class<?> type ) {
        this.fieldName = fieldName;
        this.type = type;
    }

    public String fieldName() {
        return fieldName;
    }

    public Class<?> type() {
        return type;
    }

}
