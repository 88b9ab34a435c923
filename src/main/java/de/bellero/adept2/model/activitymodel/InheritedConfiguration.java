/*
 * Typed configuration with inheritance, with a getter and a setter per type keyed by entry name.
 * The getters return boxed types, so an entry without a value can read as null. hasOwnValue,
 * isOverriding and removeInheritedValue relate this level to the parent's value. The fixed methods
 * mark an entry as fixed, either here or for child levels.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ChangeableConfiguration;

import java.net.URI;
import java.util.Date;
import java.util.Set;

/**
 * A configuration whose entries are inherited from a parent configuration unless set or fixed at this level.
 */
public interface InheritedConfiguration extends ChangeableConfiguration {

	String getConfigurationID(String entryName);

	Boolean getBoolean(String entryName);

	void setBoolean(String entryName, boolean value);

	/**
	 * Integer entries are read as Long and float entries as Double, matching the long and double
	 * setters.
	 */
	Long getInteger(String entryName);

	void setInteger(String entryName, long value);

	Double getFloat(String entryName);

	void setFloat(String entryName, double value);

	String getString(String entryName);

	void setString(String entryName, String value);

	URI getURI(String entryName);

	void setURI(String entryName, URI value);

	Date getDate(String entryName);

	void setDate(String entryName, Date value);

	byte[] getUDT(String entryName);

	void setUDT(String entryName, byte[] value);

	void remove(String entryName);

	Set<String> getAllEntries();

	boolean hasOwnValue(String entryName);

	boolean isOverriding(String entryName);

	void removeInheritedValue(String entryName);

	boolean isFixed(String entryName);

	boolean isFixedForChildren(String entryName);

	boolean isFixedForChildrenInherited(String entryName);

	void setFixedForChildren(String entryName);

	void removeFixedForChildren(String entryName);
}
