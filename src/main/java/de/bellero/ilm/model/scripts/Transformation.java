package de.bellero.ilm.model.scripts;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class for converting ILM-{@link Script}s to adept2 {@link de.bellero.adept2.model.scripts.Script Script}s
 * and vice versa.
 */
public class Transformation {

	/**
	 * Input values hold what script declarations carry: numbers, booleans, strings, dates, URIs and
	 * parameter references.
	 */
	private static final ObjectInputFilter INPUT_VALUE_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.String;java.lang.Boolean;java.lang.Number;java.lang.Long;java.lang.Double;java.lang.Enum;"
			+ "java.util.Date;java.net.URI;de.bellero.adept2.model.common.paramref.*;"
			+ ProcessConstants.AdeptDataType.class.getName() + ";!*");

	private static Serializable readInputValue(String encoded) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded)))) {
			ois.setObjectInputFilter(INPUT_VALUE_FILTER);
			return (Serializable) ois.readObject();
		}
	}

	/**
	 * Converts the given ILM-{@link Script} to an adept2 {@link de.bellero.adept2.model.scripts.Script Script}.
	 * @param script The ILM-{@link Script} to convert
	 * @return The adept2 {@link de.bellero.adept2.model.scripts.Script Script} created from the given ILM-{@link Script}; or <code>null</code> if the argument is
	 *         null
	 * @throws IOException If reading the objects of the {@link Script#inputValues} fails
	 * @throws ClassNotFoundException If reading the objects of the {@link Script#inputValues} fails
	 */
	public static de.bellero.adept2.model.scripts.Script fromIlm(Script script) throws IOException, ClassNotFoundException {
		de.bellero.adept2.model.scripts.Script ret = null;

		if (script != null) {
			LinkedHashMap<String, Serializable> map = null;
			if ((script.inputValues != null) && !script.inputValues.isEmpty()) {
				map = new LinkedHashMap<>();
				for (Map.Entry<String, String> entry : script.inputValues.entrySet()) {
					map.put(entry.getKey(), entry.getValue() == null ? null : readInputValue(entry.getValue()));
				}
			}

			ret = new de.bellero.adept2.model.scripts.Script(script.type, script.name, map, script.extensions, script.body);
		}

		return ret;
	}

	/**
	 * Converts the given adept2 {@link de.bellero.adept2.model.scripts.Script Script} to an ILM-{@link Script}.
	 * @param script The adept2 {@link de.bellero.adept2.model.scripts.Script Script} to convert
	 * @return The ILM-{@link Script} created from the given adept2 {@link de.bellero.adept2.model.scripts.Script Script}
	 * @throws IOException If converting the objects of the {@link de.bellero.adept2.model.scripts.Script#getInputValues()} fails
	 */
	public static Script toIlm(de.bellero.adept2.model.scripts.Script script) throws IOException {
		Script ret = new Script();
		ret.type = script.getType();
		ret.name = script.getName();

		Map<String, Serializable> map = script.getInputValues();
		if ((map != null) && (map.size() > 0)) {
			ret.inputValues = new LinkedHashMap<>(map.size());
			for (Map.Entry<String, Serializable> entry : map.entrySet()) {
				String value;
				if (entry.getValue() != null) {
					value = de.bellero.ilm.util.Transformation.toIlm(entry.getValue());
				}
				else {
					value = null;
				}

				ret.inputValues.put(entry.getKey(), value);
			}
		}

		ret.extensions = script.getExtensions();
		ret.body = script.getBody();

		return ret;
	}
}
