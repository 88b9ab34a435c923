/*
 * Collects, for every JSON object that PathVisitor matches against the search path, a converted
 * value keyed by the array positions passed on the way to it. A childIndexes slot is pushed each
 * time the match advances a level and popped when it retreats. Entering an object at an array
 * position writes that position into the innermost slot, so levels not reached through an array
 * keep null.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.JsonObjectVisiting;
import de.bellero.adept2.extensions.surveyjs.PathVisitor;
import de.bellero.adept2.util.types.Triple;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ParamValueRetrievingVisitor<T> extends PathVisitor {

	protected final Function<Triple<JSONObject, List<String>, List<Integer>>, T> elementConversion;

	protected final LinkedList<Integer> childIndexes;

	protected final Map<List<Integer>, T> result;

	public ParamValueRetrievingVisitor(List<String> path, Function<Triple<JSONObject, List<String>, List<Integer>>, T> elementConversion) {
		super(path);
		this.elementConversion = elementConversion;
		this.childIndexes = new LinkedList<>();
		this.result = new LinkedHashMap<>();
	}

	@Override
	protected boolean tryIncrease(String currName) {
		boolean ret = super.tryIncrease(currName);
		if (ret) {
			// Null placeholder until startJsonObject supplies an array index for this level.
			childIndexes.addLast(null);
		}
		return ret;
	}

	@Override
	protected boolean tryDecrease(String currName) {
		boolean ret = super.tryDecrease(currName);
		if (ret) {
			childIndexes.removeLast();
		}
		return ret;
	}

	@Override
	public boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
		boolean ret = super.startJsonObject(indexInParent, nameInParent, obj);
		if (0 <= indexInParent) {
			childIndexes.removeLast();
			childIndexes.addLast(indexInParent);
		}
		return ret;
	}

	@Override
	public void actualVisitJsonObject(JSONObject object) {
		List<Integer> nonNullIndexes = childIndexes.stream().filter(i -> null != i).collect(Collectors.toList());
		// Nulls are dropped from the key, e.g. slots [null, 2, 0] give [2, 0]. A repeated key
		// overwrites the earlier value but keeps its first place in the LinkedHashMap.
		result.put(nonNullIndexes, elementConversion.apply(new Triple<>(object, searchPath, childIndexes)));
	}

	public Map<List<Integer>, T> getResult() {
		return result;
	}

	public static Map<List<Integer>, JSONObject> getValuesOf(List<String> path, JSONObject json) {
		// The default conversion keeps the matched object itself.
		return getValuesOf(path, json, t -> t.getFirst());
	}

	public static <V> Map<List<Integer>, V> getValuesOf(List<String> path, JSONObject json,
			Function<Triple<JSONObject, List<String>, List<Integer>>, V> elemConversion) {
		ParamValueRetrievingVisitor<V> visitor = new ParamValueRetrievingVisitor<>(path, elemConversion);
		JsonObjectVisiting.visitJsonObject(json, visitor);
		return visitor.getResult();
	}
}
