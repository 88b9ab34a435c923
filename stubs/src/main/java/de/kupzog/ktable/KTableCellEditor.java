/* Stand-in for the KTable SWT table widget (de.kupzog.ktable, not served by Maven Central): only the members the generated forms call. */
package de.kupzog.ktable;

/** Edits one cell of a KTable; the read-only tables of the forms return none. */
public abstract class KTableCellEditor {
}
