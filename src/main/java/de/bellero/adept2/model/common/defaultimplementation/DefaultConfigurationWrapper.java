/*
 * Read-only Configuration view over a Commons Configuration, plus a single id reported as the
 * source of every entry. Typed getters delegate to the wrapped object, passing null as the default
 * so that an absent key gives null. URI, Date and byte array values are parsed from strings by
 * ConfigurationTools, and no entry is ever fixed. The wrapped object is transient, so writeObject
 * and readObject serialize the id and the key/value pairs by hand and rebuild a map-backed
 * configuration on read.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.HashCalc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A default implementation of {@link Configuration}, that "wraps" a
 * {@link org.apache.commons.configuration2.Configuration Commons Configuration}.
 */
public class DefaultConfigurationWrapper implements Configuration {

	private static final long serialVersionUID = -5796570989299830609L;


	/**
	 * configuration map of this configuration
	 */
	protected transient org.apache.commons.configuration2.Configuration configuration;

	/**
	 * id of the map of this configuration
	 */
	protected String id;


	/**
	 * 
	 * @param configuration
	 *            underlying configMap that this configuration wraps
	 * @param id
	 *            identifies the configuration map
	 */
	public DefaultConfigurationWrapper(org.apache.commons.configuration2.Configuration configuration, String id) {
		// The configuration is stored by reference, not copied, and neither argument is checked.
		this.configuration = configuration;
		this.id = id;
	}


	@Override
	public Boolean getBoolean(String entryName) {
		return configuration.getBoolean(entryName, null);
	}

	@Override
	public Long getInteger(String entryName) {
		return configuration.getLong(entryName, null);
	}

	@Override
	public Double getFloat(String entryName) {
		return configuration.getDouble(entryName, null);
	}

	@Override
	public String getString(String entryName) {
		return configuration.getString(entryName);
	}

	@Override
	public URI getURI(String entryName) {
		return ConfigurationTools.parseURI(configuration.getString(entryName));
	}

	@Override
	public Date getDate(String entryName) {
		return ConfigurationTools.parseDate(configuration.getString(entryName));
	}

	@Override
	public byte[] getUDT(String entryName) {
		return ConfigurationTools.parseUDT(configuration.getString(entryName));
	}

	@Override
	public boolean isFixed(String entryName) {
		// Returns false for every name, so no entry is ever protected from writes.
		return false;
	}

	@Override
	public Set<String> getAllEntries() {
		Set<String> ret = new HashSet<String>();

		Iterator<?> keys = configuration.getKeys();
		while (keys.hasNext()) {
			ret.add(keys.next().toString());
		}

		return ret;
	}

	@Override
	public String getConfigurationID(String entryName) {
		// The same id comes back for any name, including names that are not present.
		return id;
	}


	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeUTF(id);

		// count nr. of all the keys
		Iterator<String> keys = configuration.getKeys();
		// The key iterator cannot be rewound, so keys are counted in a first pass and walked again
		// in a second. Both passes must see the same keys for the written count to match the pairs
		// that follow.
		int keyCount = 0;
		while (keys.hasNext()) {
			keyCount++;
			keys.next();
		}

		// save nr. of all the keys
		out.writeInt(keyCount);

		// resetting key iterator
		Iterator<String> keys2 = configuration.getKeys();

		// saving every key-value pair
		while (keys2.hasNext()) {
			String key = keys2.next();
			out.writeUTF(key);
			Object value = configuration.getProperty(key);
			// Each value goes through writeObject, so it must be serializable.
			out.writeObject(value);
		}
	}


	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, ConfigurationException {
		id = in.readUTF();
		// The transient field is null after deserialization. It is replaced by a new map
		// configuration, so the wrapped type from before serialization is not kept.
		configuration = ConfigurationTools.newMapConfiguration(null);

		// Reads in the order written: for example the id, then 2, then key a and its value, then
		// key b and its value.
		int keyCount = in.readInt();
		for(int i = 0; i < keyCount; i++) {
			String key = in.readUTF();
			Object value = in.readObject();
			configuration.setProperty(key, value);
		}
	}


	public boolean subEquals(Object obj) {
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if(!ret) {
			return ret;
		} else {
			DefaultConfigurationWrapper other = (DefaultConfigurationWrapper) obj;
			// Compares the wrapped configuration objects and the ids through HashCalc.equals.
			ret &= HashCalc.equals(this.configuration, other.configuration);
			ret &= HashCalc.equals(this.id, other.id);
			return ret;
		}
	}

	public int subHashCode() {
		HashCalc hash = new HashCalc(getClass());
		hash.feed(this.configuration);
		hash.feed(this.id);

		return hash.hashCode();
	}
}
