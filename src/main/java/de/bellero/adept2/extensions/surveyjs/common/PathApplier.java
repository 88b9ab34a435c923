/*
 * Runs a callback on each JSON object that PathVisitor matches for a search path, handing it the
 * object and that path. With several paths, each path gets a traversal of its own.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.JsonObjectVisiting;
import de.bellero.adept2.extensions.surveyjs.PathVisitor;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONObject;

public class PathApplier extends PathVisitor {

	protected final BiConsumer<JSONObject, List<String>> objectConsumer;

	public PathApplier(List<String> path, BiConsumer<JSONObject, List<String>> objectConsumer) {
		super(path);
		this.objectConsumer = objectConsumer;
	}

	@Override
	protected void actualVisitJsonObject(JSONObject object) {
		objectConsumer.accept(object, searchPath);
	}

	public static void applyTo(List<String> path, JSONObject json, BiConsumer<JSONObject, List<String>> objectConsumer) {
		PathApplier visitor = new PathApplier(path, objectConsumer);
		JsonObjectVisiting.visitJsonObject(json, visitor);
	}

	public static void applyTo(Collection<List<String>> paths, JSONObject json, BiConsumer<JSONObject, List<String>> objectConsumer) {
		for (List<String> path : paths) {
			applyTo(path, json, objectConsumer);
		}
	}

	public static void replaceValues(Collection<List<String>> paths, JSONObject json, Function<String, String> conversion) {
		BiConsumer<JSONObject, List<String>> cons = (o, l) -> {
			// The last path entry names the member to rewrite. The conversion receives its current
			// text, or null when it is missing or JSON null, so it must accept null; a null result
			// leaves the member untouched.
			String name = l.get(l.size() - 1);
			String value = conversion.apply(o.optString(name, null));
			if (null != value) {
				o.put(name, value);
			}
		};
		applyTo(paths, json, cons);
	}
}
