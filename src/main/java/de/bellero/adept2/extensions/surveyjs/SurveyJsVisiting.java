package de.bellero.adept2.extensions.surveyjs;

import de.bellero.adept2.util.ArgChecks;

import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depth-first walk over a SurveyJS JSON form. A visitor result of true stops the walk at every
 * nesting level and is returned upward to the caller, while false lets it continue.
 */
public class SurveyJsVisiting {

   /**
    * Visitor for a SurveyJS JSONObject representation.
    */
   @FunctionalInterface
   public interface SurveyJsVisitor extends BiPredicate<JSONArray, Integer> {

      /**
       * Visit the element at the given index of the given array.
       *
       * @see BiPredicate#test(Object, Object)
       * @see #visitArrayElement(JSONArray, int)
       */
      @Override
      default boolean test(JSONArray arr, Integer index) {
         // Unboxes index, so a null index fails here.
         return visitArrayElement(arr, index);
      }

      /**
       * Visit the element at the given index of the given array.
       *
       * The default implementation will visit the element at the given index.
       *
       * @param arr
       *           The array of SurveyJS elements.
       * @param index
       *           The index to visit.
       * @return If <code>true</code> then the method eventually returns from visiting the JSON array, otherwise continues
       *         with next element in the array.
       */
      default boolean visitArrayElement(JSONArray arr, int index) {
         // getJSONObject throws a JSONException when the entry is not a JSON object.
         return visitElement(arr.getJSONObject(index));
      }

      /**
       * Visit the given SurveyJS element.
       *
       * @param el
       *           The SurveyJS element to visit.
       * @return If <code>true</code> then the method eventually returns from visiting the SurveyJS element, otherwise
       *         continue with next element.
       */
      boolean visitElement(JSONObject el);

      /**
       * Start handling the elements of a page or panel.
       *
       * @param page
       *           The page object.
       * @return If <code>false</code>, then the visitor will neither visit any element in the page, nor call
       *         {@link #finishElements(JSONObject)}, otherwise proceed with visiting the page.
       */
      default boolean startElements(JSONObject page) {
         return true;
      }

      /**
       * Finish handling the elements of the page.
       *
       * @param page
       *           The page.
       */
      default void finishElements(JSONObject page) {

      }

      /**
       * Start handling the questions within the given element.
       *
       * @param group
       *           The element that defines the questions.
       * @return If <code>false</code>, then the visitor will neither visit any question of the group, nor call
       *         {@link #finishQuestions(JSONObject)}, otherwise proceed with visiting the questions.
       */
      default boolean startQuestions(JSONObject group) {
         return true;
      }

      /**
       * Finish handling the questions of the given element.
       *
       * @param group
       *           The element that defines the questions.
       * @see #startQuestions(JSONObject)
       */
      default void finishQuestions(JSONObject group) {

      }


      /**
       * Start handling the template elements within the given panel.
       *
       * @param panel
       *           The panel that defines the template.
       * @return If <code>false</code>, then the visitor will neither visit any template element within the panel, nor call
       *         {@link #finishTemplateElements(JSONObject)}, otherwise proceed with visiting the template elements.
       */
      default boolean startTemplateElements(JSONObject panel) {
         return true;
      }

      /**
       * Finish handling the template elements of the given panel.
       *
       * @param panel
       *           The panel that defines the template.
       * @see #startTemplateElements(JSONObject)
       */
      default void finishTemplateElements(JSONObject panel) {

      }

      /**
       * Start handling the columns of the given matrix element.
       *
       * @param matrix
       *           The element that has columns.
       * @return If <code>false</code>, then the visitor will neither visit any cloumn, nor call
       *         {@link #finishColumns(JSONObject)}, otherwise proceed with visiting the columns.
       */
      default boolean startColumns(JSONObject matrix) {
         return true;
      }

      /**
       * Finish handling the columns of the given matrix element.
       *
       * @param matrix
       *           The element that has columns.
       * @see #startColumns(JSONObject)
       */
      default void finishColumns(JSONObject matrix) {

      }

      /**
       * Start handling the multiple text items of the given element.
       *
       * @param multipleText
       *           The element that has items.
       * @return If <code>false</code>, then the visitor will neither visit any item, not call {@link #finishItems(JSONObject)},
       *         otherwise proceed with visiting the items.
       */
      default boolean startItems(JSONObject multipleText) {
         return true;
      }

      /**
       * Finish handling the items of the given multiple text element.
       *
       * @param multipleText
       *           The element that has items.
       * @see #startItems(JSONObject)
       */
      default void finishItems(JSONObject multipleText) {

      }

      /**
       * Retrieve a visitor meant as a <code>BiFunction</code>, expressing whether siblings should be visited.
       *
       * @param f
       *           A <code>BiFunction</code> which decides whether sibling elements of the element given by this function's
       *           parameters should be visited.
       * @return A {@link SurveyJsVisitor} that passes all calls arrising from <code>test</code> of the returned
       *         <code>Predicate</code> to the wrapped <code>BiFunction</code> and returns its result.
       */
      static SurveyJsVisitor getSiblingElementsVisitor(BiFunction<JSONArray, Integer, Boolean> f) {
         return new SurveyJsVisitor() {

            @Override
            public boolean visitArrayElement(JSONArray arr, int index) {
               // Overrides the default visitArrayElement, so visitElement below is never reached
               // through test. f receives the array and index rather than the element, and a null
               // result from f fails on unboxing.
               return f.apply(arr, index).booleanValue();
            }

            @Override
            public boolean visitElement(JSONObject el) {
               return false;
            }
         };
      }

      /**
       * Create a {@link SurveyJsVisitor} that will apply the given function visit all elements' siblings.
       *
       * @param c
       *           Function to be executed for all elements' siblings.
       * @return The {@link SurveyJsVisitor} instance that will pass all calls arrising from <code>test</code> of the underlying
       *         {@link Predicate} after invoking <code>c</code>, and always returns <code>false</code>.
       */
      static SurveyJsVisitor visitAllSiblingElements(BiConsumer<JSONArray, Integer> c) {
         return getSiblingElementsVisitor((a, i) -> {
            c.accept(a, i);
            // Returning false keeps the walk going, so c is called for every entry.
            return false;
         });
      }

      /**
       * Create a {@link SurveyJsVisitor} that will apply the given function visit all elements.
       *
       * @param c
       *           Function to be executed for all elements.
       * @return The {@link SurveyJsVisitor} instance that passes each visited element to <code>c</code> and always returns
       *         <code>false</code>.
       */
      static SurveyJsVisitor visitAllElements(Consumer<JSONObject> c) {
         return new SurveyJsVisitor() {

            @Override
            public boolean visitElement(JSONObject el) {
               c.accept(el);
               // Returning false keeps the walk going, so c sees every element.
               return false;
            }
         };
      }
   }

   /**
    * Visit all elements of the given survey, including question groups, panels, etc.
    *
    * @param survey
    *           The survey to visit.
    * @param visitor
    *           The visitor.
    * @return The visitor's return value of the last call.
    */
   public static boolean visitSurveyElements(JSONObject survey, SurveyJsVisitor visitor) {
      ArgChecks.notNull(survey, "survey");
      ArgChecks.notNull(visitor, "visitor");
      boolean ret = false;
      // Without a "pages" array nothing is visited and false is returned.
      JSONArray pages = survey.optJSONArray("pages");
      if (null != pages) {
         for (Object page : pages) {
            // Each page must be a JSONObject. The page is only handed to startElements and
            // finishElements, never to visitor.test.
            ret = visitElementContainer((JSONObject) page, "elements", visitor, visitor::startElements, visitor::finishElements);
            // A true result from any nested visit ends the whole walk, and later pages stay
            // unvisited.
            if (ret)
               break;
         }
      }
      return ret;
   }

   /**
    * Visit an element container and its elements, including question groups, panels, etc.
    *
    * @param surveyContainer
    *           The surveyContainer to visit.
    * @param elemName
    *           The container element name.
    * @param visitor
    *           The visitor.
    * @param before
    *           Start visiting handling.
    * @param after
    *           Finish visiting handling.
    * @return The visitor's return value of the last call.
    */
   protected static boolean visitElementContainer(
      JSONObject surveyContainer,
      String elemName,
      SurveyJsVisitor visitor,
      Predicate<JSONObject> before,
      Consumer<JSONObject> after) {
      boolean ret = false;
      // A missing key means neither before nor after is called and false is returned. An empty
      // array calls both without visiting anything.
      if (surveyContainer.has(elemName)) {
         boolean visitContent = before.test(surveyContainer);
         if (visitContent) {
            try {
               JSONArray elements = surveyContainer.getJSONArray(elemName);
               for (int i = 0; elements.length() > i; i++) {
                  // The flag marks these entries as columns or items, which changes how a missing
                  // "type" is resolved in visitQuestion.
                  ret = visitQuestion(elements, i, "columns".equals(elemName) || "items".equals(elemName), visitor);
                  if (ret)
                     break;
               }
            } finally {
               // In finally so every start call that returned true is paired with its finish call,
               // even when the loop stops early or the visitor throws.
               after.accept(surveyContainer);
            }
         }
      }
      return ret;
   }

   /**
    * Visit an element or its elements, including question groups, panels, etc.
    *
    * @param elements
    *           The elements to visit.
    * @param index
    *           The element's index.
    * @param areColsItems
    *           If the <code>elements</code> to visit describe columns or items.
    * @param visitor
    *           The visitor.
    * @return The visitor's return value of the last call.
    */
   protected static boolean visitQuestion(JSONArray elements, int index, boolean areColsItems, SurveyJsVisitor visitor) {
      boolean ret = false;
      JSONObject surveyElement = elements.getJSONObject(index);
      // A null default keeps an absent "type" distinguishable from an empty string.
      String type = surveyElement.optString("type", null);
      // Matrix columns and multiple text items may carry their kind in "cellType" instead of
      // "type", so that key is consulted only for them.
      if ((null == type) && areColsItems)
         type = surveyElement.optString("cellType", null);
      // An element without "type" outside columns and items is treated as a question group. Only
      // its "questions" are walked, and the element itself is never passed to visitor.test.
      if ((null == type) && !areColsItems)
         ret = visitElementContainer(surveyElement, "questions", visitor, visitor::startQuestions, visitor::finishQuestions);
      else {
         // Any other type, including a column or item with neither "type" nor "cellType", falls
         // through to the "questions" container. That container is usually absent, so the element
         // goes straight to the visitor.
         if ("panel".equals(type)) {
            ret = visitElementContainer(surveyElement, "elements", visitor, visitor::startElements, visitor::finishElements);
         } else if ("paneldynamic".equals(type)) {
            ret = visitElementContainer(surveyElement, "templateElements", visitor, visitor::startTemplateElements,
               visitor::finishTemplateElements);
         } else if ("matrixdynamic".equals(type) || "matrixdropdown".equals(type)) {
            ret = visitElementContainer(surveyElement, "columns", visitor, visitor::startColumns, visitor::finishColumns);
         } else if ("multipletext".equals(type)) {
            ret = visitElementContainer(surveyElement, "items", visitor, visitor::startItems, visitor::finishItems);
         } else
            ret = visitElementContainer(surveyElement, "questions", visitor, visitor::startQuestions, visitor::finishQuestions);
         // Contents are visited before the element that holds them. The element itself is skipped
         // once a nested visit returned true.
         if (!ret) {
            // visiting the contents did not stop, so visit the element itself
            ret = visitor.test(elements, Integer.valueOf(index));
         }
      }
      return ret;
   }
}
