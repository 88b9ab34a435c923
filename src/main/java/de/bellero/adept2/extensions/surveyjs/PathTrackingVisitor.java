/*
 * Keeps the route from the root to the node being visited as a list of member names and array
 * indices. The start hooks push onto it and the finish hooks pop from it, so subclasses can render
 * the current location with getPath while visiting. Every start hook answers true, so every
 * subtree is walked.
 */
package de.bellero.adept2.extensions.surveyjs;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PathTrackingVisitor implements JsonObjectVisiting.JsonObjectVisitor {

  protected final LinkedList<Object> path;



  public PathTrackingVisitor() {
    path = new LinkedList<>();
  }



  /**
   * The root has a null name and index -1, so nothing is pushed for it; pop uses the same test,
   * which keeps pushes and pops balanced.
   */
  protected void push(int indexInParent, String nameInParent) {
    if (null != nameInParent) {
      path.addLast(nameInParent);
    }
    else if (-1 < indexInParent) {
      path.add(Integer.valueOf(indexInParent));
    }
  }

  protected void pop(int indexInParent, String nameInParent) {
    if ((-1 < indexInParent) || (null != nameInParent)) {
      path.removeLast();
    }
  }



  @Override
  public boolean startJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
    push(indexInParent, nameInParent);
    return true;
  }

  @Override
  public void finishJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
    pop(indexInParent, nameInParent);
  }

  @Override
  public boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
    push(indexInParent, nameInParent);
    return true;
  }

  @Override
  public void finishJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
    pop(indexInParent, nameInParent);
  }



  /**
   * Names are joined with dots and indices are put in brackets, e.g. ["a", 0, "b"] renders as
   * a[0].b and [0, "b"] as [0].b.
   */
  protected String getPath() {
    StringBuilder ret = new StringBuilder();
    for (int i = 0; path.size() > i; ++i) {
      Object child = path.get(i);
      if (child instanceof String) {
        if (0 < i) {
          ret.append('.');
        }
        ret.append((String)child);
      }
      else {
        ret.append('[').append(child).append(']');
      }
    }
    return ret.toString();
  }

}
