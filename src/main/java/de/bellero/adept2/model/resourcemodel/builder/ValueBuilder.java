package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Value;

import java.net.URI;
import java.time.ZonedDateTime;

/**
 * Builds a {@link Value}; each setter except {@link #setNull()} requires the matching data type.
 */
public interface ValueBuilder extends Value
{
	ValueBuilder setNull();

	ValueBuilder setInteger(long i);

	ValueBuilder setFloat(double f);

	ValueBuilder setString(String s);

	ValueBuilder setBoolean(boolean b);

	ValueBuilder setDate(ZonedDateTime d);

	ValueBuilder setUri(URI uri);

	/** Sets a reference to a UDT value by its ID and UDT name. */
	ValueBuilder setUdtRef(String udtId, String udtName);

	/** Sets a (copy of the) UDT value. */
	ValueBuilder setUdt(IdentifiedUdtValue udt);
}
