/*
 * Holds one value of one data type, and the type decides which getter carries it. A UDT value may
 * be held only as a reference, or as the full value.
 */
package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.time.ZonedDateTime;

/**
 * A typed value of the resource model. Only the getter matching {@link #getType()} returns a meaningful value.
 */
public interface Value extends Serializable, Cloneable
{
	/** @return the data type of the value */
	AdeptDataType getType();

	/** @return whether the value is null */
	boolean isNull();

	/**
	 * Meaningful only when getType() is the integer type.
	 */
	long getInteger();

	/**
	 * Meaningful only when getType() is the float type.
	 */
	double getFloat();

	/**
	 * Meaningful only when getType() is the string type.
	 */
	String getString();

	/**
	 * Meaningful only when getType() is the boolean type.
	 */
	boolean getBoolean();

	/**
	 * Meaningful only when getType() is the date type.
	 */
	ZonedDateTime getDate();

	/**
	 * Meaningful only when getType() is the URI type.
	 */
	URI getUri();

	/** @return the ID and the UDT name of the referenced UDT value */
	Pair<String, String> getUdtRef();

	/** @return the UDT value, if it has been set and not only referenced; else <code>null</code> */
	IdentifiedUdtValue getUdt();

	/** @return a copy of this value */
	Value clone();
}
