/*
 * Walks a JSONObject tree depth-first and reports each object, array and leaf value to a
 * JsonObjectVisitor, together with its key for object members or its index for array elements. For
 * each object or array, the start hook decides whether its content is walked. When it is, the
 * matching finish hook runs afterwards in a finally block. A true result from visitJsonObject or
 * visitOtherObject ends the current loop and is passed up through every enclosing level, which
 * halts the whole walk. A false start result only skips that one subtree.
 */
package de.bellero.adept2.extensions.surveyjs;

import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic visiting selectively visiting of JSON objects. Selectively descending
 * into the hierarchy is given if the visitor does <b>not</b> signal that the
 * visit descending should stop by either the {@code start*} or {@code visit*}
 * method. This means that certain objects can be ignored.
 */
public class JsonObjectVisiting {

  /**
   * Callbacks get index -1 for object members and the root, and a null name for array elements and
   * the root; visitJsonObject is the only method without a default.
   */
  @FunctionalInterface
  public static interface JsonObjectVisitor {

    public default boolean startJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
      return true;
    }

    public default void finishJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
      // nothing to do
    }



    public default boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
      return true;
    }

    /**
     * Invoked after the traversal of the JSON object's content. This also happens
     * if traversal was stopped by other methods and if traversal was completed.
     * 
     * @param obj The object that's children were (albeit not necessarily
     *            completely) traversed.
     */
    public default void finishJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
      // nothing to do
    }

    public boolean visitJsonObject(JSONObject object);

    public default boolean visitOtherObject(int indexInParent, String nameInParent, Object o) {
      return false;
    }



    /**
     * Builds a visitor that hands every object it reaches to the consumer and never stops the
     * walk, since visitJsonObject always answers false.
     */
    public static JsonObjectVisitor visitAll(Consumer<JSONObject> c) {
      return new JsonObjectVisitor() {

        @Override
        public boolean visitJsonObject(JSONObject object) {
          c.accept(object);

          return false;
        }

      };
    }
  }



  /**
   * Example: for {"a":[{"b":1}]} the calls are startJsonObject(-1,null,root),
   * visitJsonObject(root), startJsonArray(-1,"a",arr), startJsonObject(0,null,inner),
   * visitJsonObject(inner), visitOtherObject(-1,"b",1), then the finish hooks for inner, "a" and
   * root; the result is true only if the visitor asked to stop.
   */
  public static boolean visitJsonObject(JSONObject object, JsonObjectVisitor visitor) {
    return visitNestedObject(null, object, visitor);
  }

  protected static boolean visitNestedObject(String nameInParent, JSONObject object, JsonObjectVisitor visitor) {
    boolean ret = false;
    // When start answers false, neither the content nor finishJsonObject is visited and false is
    // returned, so siblings are still walked.
    boolean visitContent = visitor.startJsonObject(-1, nameInParent, object);
    if (visitContent) {
      try {
        ret = visitAndIterateObject(object, visitor);
      }
      finally {
        visitor.finishJsonObject(-1, nameInParent, object);
      }
    }

    return ret;
  }

  protected static boolean visitObjectInArray(int indexInParent, JSONObject object, JsonObjectVisitor visitor) {
    boolean ret = false;
    boolean visitContent = visitor.startJsonObject(indexInParent, null, object);
    if (visitContent) {
      try {
        ret = visitAndIterateObject(object, visitor);
      }
      finally {
        visitor.finishJsonObject(indexInParent, null, object);
      }
    }

    return ret;
  }

  private static boolean visitAndIterateObject(JSONObject object, JsonObjectVisitor visitor) {
    // The object itself is reported before its members; a true answer here skips all members and
    // is returned as a stop request.
    boolean ret = visitor.visitJsonObject(object);
    if (!ret) {
      Iterator<String> iterator = object.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        Object o = object.get(key);

        if (o instanceof JSONObject) {
          ret = visitNestedObject(key, (JSONObject)o, visitor);
        }
        else if (o instanceof JSONArray) {
          ret = visitArrayElement(key, (JSONArray)o, visitor);
        }
        else {
          ret = visitor.visitOtherObject(-1, key, o);
        }

        // A stop request from any member ends this loop and is returned, so each enclosing loop
        // breaks as well.
        if (ret) {
          break;
        }
      }
    }
    return ret;
  }

  protected static boolean visitArrayElement(String nameInParent, JSONArray array, JsonObjectVisitor visitor) {
    boolean ret = false;
    boolean visitContent = visitor.startJsonArray(-1, nameInParent, array);
    if (visitContent) {
      try {
        ret = iterateArray(array, visitor);
      }
      finally {
        visitor.finishJsonArray(-1, nameInParent, array);
      }
    }
    return ret;
  }

  protected static boolean visitNestedArray(int indexInParent, JSONArray array, JsonObjectVisitor visitor) {
    boolean ret = false;
    boolean visitContent = visitor.startJsonArray(indexInParent, null, array);
    if (visitContent) {
      try {
        ret = iterateArray(array, visitor);
      }
      finally {
        visitor.finishJsonArray(indexInParent, null, array);
      }
    }

    return ret;
  }

  private static boolean iterateArray(JSONArray array, JsonObjectVisitor visitor) {
    boolean ret = false;
    for (int i = 0; array.length() > i; ++i) {
      // Elements for which opt yields null get no callback and cannot stop the loop.
      Object o = array.opt(i);

      if (null != o) {
        if (o instanceof JSONArray) {
          ret = visitNestedArray(i, (JSONArray)o, visitor);
        }
        else if (o instanceof JSONObject) {
          ret = visitObjectInArray(i, (JSONObject)o, visitor);
        }
        else {
          ret = visitor.visitOtherObject(i, null, o);
        }

        if (ret) {
          break;
        }
      }
    }
    return ret;
  }

}
