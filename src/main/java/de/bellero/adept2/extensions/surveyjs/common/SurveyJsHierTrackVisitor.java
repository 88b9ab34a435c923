/*
 * Tracks, during a SurveyJsVisiting traversal, the stack of containers whose children are being
 * visited. These are panels with template elements, matrices with columns and multiple-text
 * questions with items. Each is pushed on start and popped on finish, along with a name taken by a
 * configurable function. PathInformation exposes this stack to the subclasses, which each act per
 * element: a predicate search, a consumer that sees every element, a consumer given the sibling
 * array and index, and type-based visitors that collect question paths or report a listed type.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SurveyJsHierTrackVisitor implements SurveyJsVisiting.SurveyJsVisitor {

	public static class PathInformation implements Iterable<JSONObject> {

		protected final Function<JSONObject, String> nameRetrieval;

		/**
		 * Outermost container first. path and pathNames keep the same length because addElem and
		 * removeElem always change both.
		 */
		protected final Deque<JSONObject> path;

		protected final Deque<String> pathNames;

		protected PathInformation(Function<JSONObject, String> nameRetrieval) {
			this.nameRetrieval = nameRetrieval;
			this.path = new LinkedList<>();
			this.pathNames = new LinkedList<>();
		}

		protected void addElem(JSONObject elem) {
			path.add(elem);
			pathNames.add(nameRetrieval.apply(elem));
		}

		protected void removeElem() {
			pathNames.removeLast();
			path.removeLast();
		}

		public List<String> getNames() {
			// Returns a copy, so callers may keep it while the traversal goes on. Depending on
			// nameRetrieval, entries may be empty or null.
			return new ArrayList<>(pathNames);
		}

		public boolean isTopLevel() {
			// True while no container encloses the current element.
			return 0 >= path.size();
		}

		public boolean hasListChildren() {
			return isParentTypeOf("paneldynamic", "matrix", "matrixdynamic", "matrixdropdown");
		}

		public boolean hasListChildren(JSONObject element) {
			return isParentTypeOf(element, "paneldynamic", "matrix", "matrixdynamic", "matrixdropdown");
		}

		public boolean isComplexMatrix() {
			return isParentTypeOf("matrixdropdown", "matrixdynamic");
		}

		public boolean isParentTypeOf(String... types) {
			return isParentTypeOf(getParent(), types);
		}

		protected boolean isParentTypeOf(JSONObject parent, String... types) {
			// No parent or no type member yields false; otherwise the type is checked against the
			// given type names.
			return Optional.ofNullable(parent)
					.map(o -> o.opt("type"))
					.map(s -> ArrayTools.contains(types, s))
					.orElse(Boolean.FALSE);
		}

		public JSONObject getParent() {
			return path.peekLast();
		}

		public JSONObject getTopLevel() {
			return path.peekFirst();
		}

		public long getDepth() {
			// Counts enclosing containers that are list-like themselves, e.g. path [paneldynamic,
			// matrixdynamic, multipletext] gives 2.
			return path.stream().filter(this::hasListChildren).collect(Collectors.counting());
		}

		@Override
		public Iterator<JSONObject> iterator() {
			List<JSONObject> ret = new LinkedList<>(path);
			// Innermost container first, so loops walk outward from the direct parent.
			Collections.reverse(ret);
			return ret.iterator();
		}
	}

	protected final PathInformation path;

	protected SurveyJsHierTrackVisitor() {
		// With this default, a missing name becomes an empty string.
		this(e -> e.optString("name"));
	}

	protected SurveyJsHierTrackVisitor(Function<JSONObject, String> nameRetrieval) {
		this.path = new PathInformation(nameRetrieval);
	}

	@Override
	public boolean startTemplateElements(JSONObject panel) {
		// Every start must be paired with its finish; otherwise the names and parents seen by
		// later elements are wrong.
		path.addElem(panel);
		return true;
	}

	@Override
	public void finishTemplateElements(JSONObject panel) {
		path.removeElem();
	}

	@Override
	public boolean startColumns(JSONObject matrix) {
		path.addElem(matrix);
		return true;
	}

	@Override
	public void finishColumns(JSONObject matrix) {
		path.removeElem();
	}

	@Override
	public boolean startItems(JSONObject multipleText) {
		path.addElem(multipleText);
		return true;
	}

	@Override
	public void finishItems(JSONObject multipleText) {
		path.removeElem();
	}

	public static class SearchElementVisitor extends SurveyJsHierTrackVisitor {

		protected final BiPredicate<JSONObject, PathInformation> predicate;

		public SearchElementVisitor(BiPredicate<JSONObject, PathInformation> predicate) {
			this.predicate = predicate;
		}

		@Override
		public boolean visitElement(JSONObject element) {
			return predicate.test(element, path);
		}

	}

	public static class ObjectVisitor extends SearchElementVisitor {

		public ObjectVisitor(BiConsumer<JSONObject, PathInformation> consumer) {
			super((e, p) -> {
				consumer.accept(e, p);
				return false;
			});
		}
	}

	public static class SiblingVisitor extends SurveyJsHierTrackVisitor {

		protected final Consumer<Triple<JSONArray, Integer, PathInformation>> consumer;

		public SiblingVisitor(Consumer<Triple<JSONArray, Integer, PathInformation>> consumer) {
			this.consumer = consumer;
		}

		@Override
		public boolean visitArrayElement(JSONArray arr, int index) {
			// Passes the live PathInformation, whose contents are current only during this call.
			consumer.accept(new Triple<>(arr, index, path));
			return false;
		}

		@Override
		public boolean visitElement(JSONObject element) {
			return false;
		}

	}

	protected abstract static class QuestionOfTypeVisitor extends SurveyJsHierTrackVisitor {

		protected static final Function<JSONObject, String> NAME_RETRIEVAL = e -> e.optString("name", null);

		/**
		 * Uses valueName when present, else name, which may be null.
		 */
		protected static final Function<JSONObject, String> VALUE_NAME_RETRIEVAL = e ->
		Optional.ofNullable(e.optString("valueName", null)).orElse(NAME_RETRIEVAL.apply(e));

		protected final Function<JSONObject, String> nameRetrieval;

		protected final String typeAttribute;

		protected final Collection<String> types;

		/**
		 * valueName selects the naming for both the tracked path and the found element.
		 * typeAttribute must be non-blank and types non-empty, and duplicate types collapse in the
		 * set.
		 */
		public QuestionOfTypeVisitor(boolean valueName, String typeAttribute, String... types) {
			super(valueName ? VALUE_NAME_RETRIEVAL : NAME_RETRIEVAL);
			this.nameRetrieval = valueName ? VALUE_NAME_RETRIEVAL : NAME_RETRIEVAL;
			this.typeAttribute = ArgChecks.notBlank(typeAttribute, "typeAttribute");
			this.types = ArrayTools.toSet(ArgChecks.notEmpty(types, "types"));
		}

		@Override
		public boolean visitElement(JSONObject element) {
			boolean ret = false;
			String type = element.optString(typeAttribute, null);
			// Elements lacking the type attribute are skipped.
			if (null != type && types.contains(type)) {
				ret = questionOfTypeFound(type, element);
			}
			return ret;
		}

		protected abstract boolean questionOfTypeFound(String type, JSONObject element);
	}

	public static class QuestionOfTypeCollector extends QuestionOfTypeVisitor {

		protected final List<List<String>> questionPaths;

		public QuestionOfTypeCollector(String... types) {
			// Matches on inputType rather than type, e.g. text questions whose inputType is one of
			// the given values.
			super(true, "inputType", types);
			this.questionPaths = new ArrayList<>();
		}

		@Override
		protected boolean questionOfTypeFound(String type, JSONObject element) {
			// The path is the enclosing container names plus the element's own value name, e.g.
			// [orders, email] for an email input inside a dynamic panel named orders.
			List<String> names = path.getNames();
			List<String> p = new ArrayList<>(names.size() + 1);
			p.addAll(names);
			p.add(nameRetrieval.apply(element));
			questionPaths.add(p);
			return false;
		}

		public List<List<String>> getQuestionPaths() {
			return questionPaths;
		}

	}

	public static class QuestionOfTypeExists extends QuestionOfTypeVisitor {

		public QuestionOfTypeExists(String... types) {
			// Answers true for any element whose type is listed.
			super(false, "type", types);
		}

		@Override
		protected boolean questionOfTypeFound(String type, JSONObject element) {
			return true;
		}

	}

}
