/*
 * Builds a deep copy of a JSON object from the callbacks of JsonObjectVisiting. Each start
 * callback creates an empty container, attaches it to the copy of its parent and pushes it. Each
 * finish callback pops it. Scalars go into whichever copy is on top. A parallel stack of member
 * names tracks the named path. When an object copy is finished and the map holds row names for
 * that path, the copy is replaced in its parent by the array SurveyJsTools.toJsonArrayWoEmpty
 * builds from it.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.JsonObjectVisiting;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonDataCloningVisitor implements JsonObjectVisiting.JsonObjectVisitor {

	/**
	 * Member names from the root to the current container. Array positions are never pushed, so
	 * mcMatrixRowNames keys hold names only: object "m" inside element 3 of array "pages" is keyed
	 * [pages, m].
	 */
	protected final Deque<String> pathNames;

	/**
	 * Copies under construction, root copy first; the last entry receives the next child or
	 * scalar.
	 */
	protected final Deque<Object> path;

	protected final Map<List<String>, JSONArray> mcMatrixRowNames;

	protected final JSONObject result;

	public JsonDataCloningVisitor(Map<List<String>, JSONArray> mcMatrixRowNames) {
		this.pathNames = new LinkedList<>();
		this.path = new LinkedList<>();
		// With a null map, no object is ever turned into a row array.
		this.mcMatrixRowNames = null != mcMatrixRowNames ? mcMatrixRowNames : Collections.emptyMap();
		this.result = new JSONObject();
	}

	@Override
	public boolean startJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
		JSONArray newArr = new JSONArray();
		// A negative index means the array is a named member of an object; otherwise the copy is
		// placed at the same index of the parent array copy.
		if (0 > indexInParent) {
			((JSONObject) path.getLast()).put(nameInParent, newArr);
			pathNames.addLast(nameInParent);
		} else {
			((JSONArray) path.getLast()).put(indexInParent, newArr);
		}
		path.addLast(newArr);
		return true;
	}

	@Override
	public void finishJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
		path.removeLast();
		if (0 > indexInParent) {
			pathNames.removeLast();
		}
	}

	@Override
	public boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
		// A negative index with no name marks the root, whose copy is the result object itself and
		// adds no name.
		if (0 > indexInParent && null == nameInParent) {
			path.addLast(result);
		} else {
			JSONObject newObj;
			if (JSONObject.NULL != obj) {
				newObj = new JSONObject();
			} else {
				newObj = obj;
			}
			if (0 > indexInParent) {
				((JSONObject) path.getLast()).put(nameInParent, newObj);
				pathNames.addLast(nameInParent);
			} else {
				((JSONArray) path.getLast()).put(indexInParent, newObj);
			}
			path.addLast(newObj);
		}
		return true;
	}

	@Override
	public void finishJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
		JSONObject current = (JSONObject) path.removeLast();
		// The lookup with the live name stack works because a LinkedList equals any List holding
		// the same elements.
		JSONArray rowNames = mcMatrixRowNames.get(pathNames);
		if (0 > indexInParent) {
			if (null != rowNames) {
				// Overwrites the object copy that startJsonObject attached under the same name.
				JSONArray rows = SurveyJsTools.toJsonArrayWoEmpty(current, rowNames);
				((JSONObject) path.getLast()).put(nameInParent, rows);
			}
			if (null != nameInParent) {
				pathNames.removeLast();
			}
		} else {
			if (null != rowNames) {
				JSONArray rows = SurveyJsTools.toJsonArrayWoEmpty(current, rowNames);
				((JSONArray) path.getLast()).put(indexInParent, rows);
			}
		}
	}

	@Override
	public boolean visitJsonObject(JSONObject object) {
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object content = object.opt(key);
			if (!(content instanceof JSONObject) && !(content instanceof JSONArray)) {
				((JSONObject) path.getLast()).put(key, content);
			}
		}
		return false;
	}

	@Override
	public boolean visitOtherObject(int indexInParent, String nameInParent, Object o) {
		if (0 > indexInParent) {
			((JSONObject) path.getLast()).put(nameInParent, o);
		} else {
			((JSONArray) path.getLast()).put(indexInParent, o);
		}
		return false;
	}

	public JSONObject getResult() {
		return result;
	}

	public static JSONObject clone(JSONObject json) {
		return clone(json, null);
	}

	public static JSONObject clone(JSONObject json, Map<List<String>, JSONArray> mcMatrixRowNames) {
		ArgChecks.notNull(json, "json");
		JsonDataCloningVisitor visitor = new JsonDataCloningVisitor(mcMatrixRowNames);
		JsonObjectVisiting.visitJsonObject(json, visitor);
		return visitor.getResult();
	}

}
