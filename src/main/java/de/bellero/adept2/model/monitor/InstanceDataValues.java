/*
 * Collects, for one root process instance, which instance ran at each template tree position and
 * the typed values of its data elements. addValue fills both maps together, keyed by the element's
 * template hierarchy path, and the getters read them back as copies under the same lock. If two
 * different instances are reported for one position, the later one wins and the earlier one's
 * values at that position are dropped. The logger is transient and rebuilt after deserialisation.
 */
package de.bellero.adept2.model.monitor;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The current values of data elements along one execution path of a process instance: for each
 * position of the template tree (see {@link TemplTreeDataElement#getTemplHierPath()}) the instance
 * executed there and the values of its data elements. Two objects are equal only if they are the
 * same, since the values are added after creation.
 */
public class InstanceDataValues implements Serializable {

	private static final long serialVersionUID = 5913275018542260183L;

	private transient Logger logger;

	private final InstanceReference rootInstance;

	/**
	 * Insertion-ordered map from template hierarchy path to the instance last reported there.
	 */
	private final Map<List<Integer>, InstanceReference> instances;

	/**
	 * Path to data element ID to the pair of type and value; a path entry only holds values of the
	 * instance currently stored for that path in instances.
	 */
	private final Map<List<Integer>, Map<Integer, Pair<AdeptDataType, Serializable>>> values;

	/**
	 * @param rootInstance The root instance of the execution path
	 * @param logger The logger for reporting conflicting values, may be null
	 */
	public InstanceDataValues(InstanceReference rootInstance, Logger logger) {
		if (rootInstance == null) {
			throw new IllegalArgumentException("rootInstance must not be null");
		}

		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
		this.rootInstance = rootInstance;
		this.instances = new LinkedHashMap<>();
		this.values = new LinkedHashMap<>();
	}

	/**
	 * Adds the value the data element has in the given instance.
	 * 
	 * @param ttde The data element; its path is the position of the instance in the template tree
	 * @param value The value, may be null
	 * @param instance The instance holding the value
	 */
	public synchronized void addValue(TemplTreeDataElement ttde, Serializable value, InstanceReference instance) {
		List<Integer> path = ttde.getTemplHierPath();

		// Example: element 5 at path [2] is added for instance A, then element 7 at path [2] for
		// instance B. put returns A, the warning is logged and the values of [2] are removed, so
		// afterwards [2] maps to B and holds only element 7.
		InstanceReference old = instances.put(path, instance);
		if (old != null && !old.equals(instance)) {
			String msg = "The execution path of instance %s holds the instances %s and %s at the template tree position %s. Using the values of %s.";
			logger.warning(String.format(msg, rootInstance.getID(), old.getID(), instance.getID(), path, instance.getID()));
			values.remove(path);
		}

		// The type is looked up for the base template of the instance, so one element can carry
		// different types in different instances. A later value for the same element ID at the
		// same path replaces the earlier one.
		AdeptDataType type = ttde.getDataType(instance.getBaseTemplateId());
		values.computeIfAbsent(path, p -> new HashMap<>()).put(Integer.valueOf(ttde.getId()),
				new SerialisablePair<AdeptDataType, Serializable>(type, value));
	}

	/**
	 * @return The root instance of the execution path
	 */
	public InstanceReference getRootInstance() {
		return rootInstance;
	}

	/**
	 * @return The instances of the execution path by their position in the template tree
	 */
	public synchronized Map<List<Integer>, InstanceReference> getInstances() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(instances));
	}

	/**
	 * @return The instance holding the given data element, null if none
	 */
	public synchronized InstanceReference getInstance(TemplTreeDataElement ttde) {
		return instances.get(ttde.getTemplHierPath());
	}

	/**
	 * @return The value of the given data element, null if it has none
	 */
	public synchronized Serializable getValue(TemplTreeDataElement ttde) {
		Pair<AdeptDataType, Serializable> ret = null;
		Map<Integer, Pair<AdeptDataType, Serializable>> pathValues = values.get(ttde.getTemplHierPath());
		if (pathValues != null) {
			ret = pathValues.get(Integer.valueOf(ttde.getId()));
		}
		// A null result means either that no value was added or that null was added; getValues
		// tells these apart.
		return ret != null ? ret.getSecond() : null;
	}

	/**
	 * @return The types and values by the position in the template tree and the data element ID
	 */
	public synchronized Map<List<Integer>, Map<Integer, Pair<AdeptDataType, Serializable>>> getValues() {
		Map<List<Integer>, Map<Integer, Pair<AdeptDataType, Serializable>>> ret = new LinkedHashMap<>();
		for (Map.Entry<List<Integer>, Map<Integer, Pair<AdeptDataType, Serializable>>> entry : values.entrySet()) {
			// Outer and inner maps are copied so later addValue calls do not show through; the
			// pair objects themselves are shared with this object.
			ret.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<>(entry.getValue())));
		}
		return Collections.unmodifiableMap(ret);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The logger given to the constructor is not serialised, so a deserialised object always
		// logs through the default logger.
		logger = LoggerTools.getLogger(this);
	}
}
