/*
 * Names the five value types a subtable column can take.
 */
package de.bellero.adept2.extensions.formdesigner.model.subtable;

public enum SubtableDataType
{
	BOOLEAN,
	DATE,
	INTEGER,
	FLOAT,
	STRING
}
