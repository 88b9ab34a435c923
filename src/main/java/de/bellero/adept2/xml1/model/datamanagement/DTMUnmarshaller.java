/*
 * Rebuilds data-container objects from DOM elements by walking their child elements in a fixed
 * order, where optional sections are recognised by tag name and otherwise the cursor stays on the
 * same element. Each public reader has a deprecated overload that only looks up a class logger and
 * delegates. Parameter values produced by unmarshalParameterValues are handed to a container
 * constructor and then closed in finally blocks, whether or not construction succeeded.
 * unmarshalDataContainer chooses between a full layout with flags, IDs, session state and
 * savepoints, and the simpler instance layout, while a private helper parses savepoints into a
 * name list plus per-name maps.
 */
package de.bellero.adept2.xml1.model.datamanagement;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;
import static de.bellero.adept2.xml1.model.common.CMNUnmarshaller.unmarshalParameterValues;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalBoolean;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalBooleanArray;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalByteArray;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalInteger;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalStringMap;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalStringSet;
import static de.bellero.adept2.xml1.util.BasicUnmarshaller.unmarshalUUID;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static readers and no state, so calls need no ordering or shared setup.
 */
public class DTMUnmarshaller {
	/**
	 * Delegates with a logger keyed to InputDataContainer.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static InputDataContainer unmarshalInputDataContainer(Node inputParams) throws IOException {
		Logger lgr = LoggerTools.getLogger(InputDataContainer.class);
		return unmarshalInputDataContainer(inputParams, lgr);
	}

	public static InputDataContainer unmarshalInputDataContainer(Node inputParams, Logger logger) throws IOException {
		// The parameter block is taken to be the first element child, with no tag check.
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters = unmarshalParameterValues(
				getElement(inputParams.getFirstChild()));
		Map<String, AdeptDataType> types = parameters.getFirst();
		Map<String, Serializable> values = parameters.getSecond();

		// The finally closes the value objects even when the constructor throws, through the
		// logging close variant with the caller's logger.
		try {
			return new SimpleInputDataContainer(types, values, logger);
		} finally {
			IoTools.closeLogged(logger, values.values());
		}
	}

	/**
	 * Delegates with a logger keyed to InstanceDataContainer, not DataContainer.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static DataContainer unmarshalDataContainer(Element dataContainer) throws IOException {
		Logger lgr = LoggerTools.getLogger(InstanceDataContainer.class);
		return unmarshalDataContainer(dataContainer, lgr);
	}

	public static DataContainer unmarshalDataContainer(Element dataContainer, Logger logger) throws IOException {
		// Per the DOM API a missing xsi:type yields an empty string, which fails the suffix test
		// and falls to the instance layout; a value like "ns:SerialisableDataContainer" takes the
		// full layout.
		String type = dataContainer.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		// Both start null so each finally can tell whether parsing reached its section before an
		// exception.
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inputParameters = null, outputParameters = null;
		DataContainer ret;
		if (type.endsWith("DataContainer")) {
			Element child = getElement(dataContainer.getFirstChild());
			try {
				// When the tag does not match, child is not advanced, so the next check sees the
				// same element.
				if (hasTagName(child, "inputParameters")) {
					inputParameters = unmarshalParameterValues(child);
					child = nextElement(child);
				} else {
					// Empty maps keep the constructor arguments non-null and let the close in the
					// finally run over nothing.
					Map<String, AdeptDataType> emptyTypes = new HashMap<>();
					Map<String, Serializable> emptyValues = new HashMap<>();
					inputParameters = new Pair<>(emptyTypes, emptyValues);
				}
				try {
					if (hasTagName(child, "outputParameters")) {
						outputParameters = unmarshalParameterValues(child);
						child = nextElement(child);
					} else {
						Map<String, AdeptDataType> emptyTypes = new HashMap<>();
						Map<String, Serializable> emptyValues = new HashMap<>();
						outputParameters = new Pair<>(emptyTypes, emptyValues);
					}

					Map<String, String> userAttributes;
					if (hasTagName(child, "userAttributes")) {
						userAttributes = unmarshalStringMap(child);
						child = nextElement(child);
					} else {
						userAttributes = new HashMap<>();
					}

					// Read-only flag, instance UUID, node ID and node iteration are read
					// positionally without tag checks, so they must appear in exactly this order.
					boolean readOnly = unmarshalBoolean(child);
					child = nextElement(child);

					UUID instanceID = unmarshalUUID(child);
					child = nextElement(child);
					int nodeID = unmarshalInteger(child);
					child = nextElement(child);
					int nodeIteration = unmarshalInteger(child);
					child = nextElement(child);

					// Stays null when the element is absent, and null is passed on to the
					// constructor.
					byte[] sessionState = null;
					if (hasTagName(child, "currentSessionState")) {
						sessionState = unmarshalByteArray(child);
						child = nextElement(child);
					}

					// All three stay null when there is no savepoints element, and the constructor
					// then receives nulls rather than empty collections.
					List<String> savepoints = null;
					Map<String, Map<String, Serializable>> spOutparamValues = null;
					Map<String, byte[]> spSessionStates = null;

					try {
						if (hasTagName(child, "savepoints")) {
							Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> sps = unmarshalSavepoints(
									child);
							savepoints = sps.getFirst();
							spOutparamValues = sps.getSecond();
							spSessionStates = sps.getThird();
						}
						ret = new SerialisableDataContainer(readOnly, instanceID, nodeID, nodeIteration,
								inputParameters.getFirst(), inputParameters.getSecond(), outputParameters.getFirst(),
								outputParameters.getSecond(), sessionState, savepoints, spOutparamValues,
								spSessionStates, userAttributes, logger);
					} finally {
						// Only the savepoint output values are closed here; the byte-array session
						// states need no closing.
						if (spOutparamValues != null) {
							for (Map<String, Serializable> spv : spOutparamValues.values()) {
								IoTools.close(spv.values());
							}
						}
					}
				} finally {
					// Nested finally blocks close in reverse order of reading: savepoint values,
					// then output values, then input values.
					if (outputParameters != null) {
						IoTools.close(outputParameters.getSecond().values());
					}
				}
			} finally {
				if (inputParameters != null) {
					IoTools.close(inputParameters.getSecond().values());
				}
			}
		} else {
			// Any other xsi:type is treated as the instance layout, which lacks the positional
			// fields.
			ret = unmarshalInstanceDataContainer(dataContainer, logger);
		}
		return ret;
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	public static InstanceDataContainer unmarshalInstanceDataContainer(Node instanceDataContainer) throws IOException {
		Logger lgr = LoggerTools.getLogger(InstanceDataContainer.class);
		return unmarshalInstanceDataContainer(instanceDataContainer, lgr);
	}

	/**
	 * Reads the same three optional leading sections as the full layout; userAttributes is the
	 * last element read, so child is not advanced after it.
	 */
	public static InstanceDataContainer unmarshalInstanceDataContainer(Node instanceDataContainer, Logger logger)
			throws IOException {
		Element child = getElement(instanceDataContainer.getFirstChild());
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inputParameters = null, outputParameters = null;
		DefaultInstanceDataContainer ret;
		// The finally blocks mirror unmarshalDataContainer but close through closeUnchecked and
		// also guard against a null values map.
		try {
			if (hasTagName(child, "inputParameters")) {
				inputParameters = unmarshalParameterValues(child);
				child = nextElement(child);
			} else {
				Map<String, AdeptDataType> emptyTypes = new HashMap<>();
				Map<String, Serializable> emptyValues = new HashMap<>();
				inputParameters = new Pair<>(emptyTypes, emptyValues);
			}
			try {
				if (hasTagName(child, "outputParameters")) {
					outputParameters = unmarshalParameterValues(child);
					child = nextElement(child);
				} else {
					Map<String, AdeptDataType> emptyTypes = new HashMap<>();
					Map<String, Serializable> emptyValues = new HashMap<>();
					outputParameters = new Pair<>(emptyTypes, emptyValues);
				}

				Map<String, String> userAttributes;
				if (hasTagName(child, "userAttributes")) {
					userAttributes = unmarshalStringMap(child);
				} else {
					userAttributes = new HashMap<>();
				}

				ret = new DefaultInstanceDataContainer(inputParameters.getFirst(), inputParameters.getSecond(),
						outputParameters.getFirst(), outputParameters.getSecond(), userAttributes, logger);
			} finally {
				if (outputParameters != null && outputParameters.getSecond() != null) {
					IoTools.closeUnchecked(outputParameters.getSecond().values());
				}
			}
		} finally {
			if (inputParameters != null && inputParameters.getSecond() != null) {
				IoTools.closeUnchecked(inputParameters.getSecond().values());
			}
		}

		return ret;
	}

	/**
	 * Delegates with a logger keyed to IndexedAccessDataContainer.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer(SessionToken session,
			DataContainer dataContainer, Node indexedAccessDataContainer)
			throws InvalidDataContainerException, IOException {
		Logger lgr = LoggerTools.getLogger(IndexedAccessDataContainer.class);
		return unmarshalIndexedAccessDataContainer(session, dataContainer, indexedAccessDataContainer, lgr);
	}

	public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer(SessionToken session,
			DataContainer dataContainer, Node indexedAccessDataContainer, Logger logger)
			throws InvalidDataContainerException, IOException {
		// Immutable empty defaults stand in for any section that is absent.
		Set<String> indexedInParams = Collections.emptySet();
		Set<String> optionalIndexedInParams = Collections.emptySet();

		Map<String, String> outParamUdtNames = Collections.emptyMap();
		Set<String> mandatoryOutParams = Collections.emptySet();

		Map<String, UDTValue> outputParams = Collections.emptyMap();

		// Five optional sections are checked in fixed order, each skipped silently when its tag
		// does not match, before the mandatory validated array.
		try {
			Element child = getElement(indexedAccessDataContainer.getFirstChild());
			if (hasTagName(child, "indexedInParams")) {
				indexedInParams = unmarshalStringSet(child);
				child = nextElement(child);
			}

			if (hasTagName(child, "optionalIndexedInParams")) {
				optionalIndexedInParams = unmarshalStringSet(child);
				child = nextElement(child);
			}

			if (hasTagName(child, "outParamUdtNames")) {
				outParamUdtNames = unmarshalStringMap(child);
				child = nextElement(child);
			}

			if (hasTagName(child, "mandatoryOutParams")) {
				mandatoryOutParams = unmarshalStringSet(child);
				child = nextElement(child);
			}

			if (hasTagName(child, "outputParams")) {
				Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outputParameter = unmarshalParameterValues(
						child);
				Map<String, AdeptDataType> types = outputParameter.getFirst();
				Map<String, Serializable> values = outputParameter.getSecond();

				// Each declared type name is paired with its value cast to UDTValue; a name
				// without a value maps to null, and a value of another type raises
				// ClassCastException.
				outputParams = new HashMap<>(types.size());
				for (String name : types.keySet()) {
					// Only names present in the types map are copied, so values without a declared
					// type are dropped.
					outputParams.put(name, (UDTValue) values.get(name));
				}

				child = nextElement(child);
			}

			// Read from whatever element the cursor is on, so it must always be the final element
			// after the optional sections.
			boolean[] validated = unmarshalBooleanArray(child);
			return new DefaultIndexedAccessDataContainer(session, dataContainer, indexedInParams,
					optionalIndexedInParams, outParamUdtNames, mandatoryOutParams, outputParams, validated, logger);
		} finally {
			// Closes the unmarshalled output values after construction; when the section is absent
			// this iterates the empty default map and closes nothing.
			IoTools.closeLogged(logger, outputParams.values());
		}
	}

	/**
	 * Returns the savepoint names in document order, plus maps from name to output values and to
	 * session state bytes.
	 */
	private static Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> unmarshalSavepoints(
			Node savepoints) throws IOException {
		List<String> sps = new ArrayList<>();
		Map<String, Map<String, Serializable>> params = new HashMap<>();
		Map<String, byte[]> sessionStates = new HashMap<>();

		// Walks every sibling element of the savepoints node until nextElement yields null.
		for (Element savepoint = getElement(savepoints.getFirstChild()); savepoint != null; savepoint = nextElement(savepoint)) {
			Element child = getElement(savepoint.getFirstChild());
			// The first child element's text is the savepoint name; a duplicate name appears twice
			// in the list, while in the maps the later entry replaces the earlier.
			String name = child.getTextContent();
			sps.add(name);
			child = nextElement(child);

			if (hasTagName(child, "outputParameters")) {
				Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters = unmarshalParameterValues(
						child);
				// Only the values half of the parameter pair is kept; the type map is discarded.
				params.put(name, parameters.getSecond());
				child = nextElement(child);
			}

			if (hasTagName(child, "sessionState")) {
				// The cursor is not advanced after sessionState, so any later elements inside a
				// savepoint are ignored.
				sessionStates.put(name, unmarshalByteArray(child));
			}
		}

		return new Triple<>(sps, params, sessionStates);
	}
}
