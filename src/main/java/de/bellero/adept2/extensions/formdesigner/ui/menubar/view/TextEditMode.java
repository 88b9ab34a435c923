/*
 * Enumerates text editing modes: plain text, SQL query, and node-level or application-level script
 * and expression editing.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

public enum TextEditMode {

    PLAIN_TEXT_EDITING,
    SQL_QUERY_EDITING,
    NODE_JAVA_SCRIPT_EDITING,
    NODE_VB_SCRIPT_EDITING,
    NODE_SPRING_EXPRESSION_EDITING,
    APPLICATION_JAVA_SCRIP_EDITING,
    APPLICATION_VB_SCRIPT_EDITING,
    APPLICATION_SPRING_EXPRESSION_EDITING
}
