/*
 * Restricts a walk to the branch named by a list of member names, and passes to
 * actualVisitJsonObject the objects reached once all but the last name are matched. pathDepth
 * holds the index of the last matched name, or -1 for none. The start hooks advance it on a match
 * and skip any other named subtree, and the finish hooks step back.
 */
package de.bellero.adept2.extensions.surveyjs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PathVisitor implements JsonObjectVisiting.JsonObjectVisitor {

  protected final List<String> searchPath;

  private int pathDepth;



  public PathVisitor(List<String> path) {
    searchPath = path;
    pathDepth = -1;
  }



  /**
   * Only entries before the last one can match; e.g. with [a, b, c], member a moves depth from -1
   * to 0 and b moves it to 1, while c fails because a size of 3 is not above 3.
   */
  protected boolean tryIncrease(String currName) {
    boolean ret = (searchPath.size() > (pathDepth + 2)) && searchPath.get(pathDepth + 1).equals(currName);
    if (ret) {
      ++pathDepth;
    }
    return ret;
  }

  protected boolean tryDecrease(String currName) {
    boolean ret = (0 <= pathDepth) && searchPath.get(pathDepth).equals(currName);
    if (ret) {
      --pathDepth;
    }
    return ret;
  }



  @Override
  public boolean startJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
    // Arrays that are elements of arrays are never entered; a named array is entered only if its
    // name matches.
    return (0 > indexInParent) && ((null == nameInParent) || tryIncrease(nameInParent));
  }

  @Override
  public void finishJsonArray(int indexInParent, String nameInParent, JSONArray arr) {
    if (0 > indexInParent) {
      tryDecrease(nameInParent);
    }
  }



  @Override
  public boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
    boolean ret = true;
    // Objects inside arrays are entered without changing depth, so matching carries on through
    // array elements.
    if (0 > indexInParent) {
      ret = (null == nameInParent) || tryIncrease(nameInParent);
    }
    return ret;
  }

  @Override
  public void finishJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
    if (0 > indexInParent) {
      tryDecrease(nameInParent);
    }
  }



  @Override
  public boolean visitJsonObject(JSONObject object) {
    // With [a, b, c] this holds from depth 1 on, i.e. for the object at a.b; false is always
    // returned, so the walk never stops here.
    if (searchPath.size() <= (pathDepth + 2)) {
      this.actualVisitJsonObject(object);
    }
    return false;
  }

  protected abstract void actualVisitJsonObject(JSONObject object);

}
