/*
 * Looks for one element by following a list of element names through nested containers, using each
 * element's "name" property. pathPos holds the index of the last matched entry and starts at -1.
 * The container start hooks advance it on a match and answer whether it moved. The finish hooks
 * step back when the current entry matches.
 */
package de.bellero.adept2.extensions.surveyjs;

import java.util.List;

import org.json.JSONObject;

public class SurveyJsElementFindingVisitor implements SurveyJsVisiting.SurveyJsVisitor {

  protected final List<String> path;

  private int pathPos;

  protected JSONObject result;


  public SurveyJsElementFindingVisitor(List<String> path) {
    this.path = path;
    pathPos = -1;
    result = null;
  }



  protected int tryIncrease(JSONObject element) {
    String currName = element.optString("name");
    // optString yields an empty string for a missing name, so such an element matches only an
    // empty entry.
    if (path.get(pathPos + 1).equals(currName)) {
      ++pathPos;
    }
    return pathPos;
  }

  protected int tryDecrease(JSONObject element) {
    String currName = element.optString("name");
    if (path.get(pathPos).equals(currName)) {
      --pathPos;
    }
    return pathPos;
  }



  @Override
  public boolean visitElement(JSONObject element) {
    // Example: path [p1, q1] with pathPos 0 inside p1; element q1 moves it to 1, and 1 <= 1 holds,
    // so q1 is stored and pathPos drops back to 0, letting p1's finish still match path[0].
    boolean ret = (path.size() - 1 <= tryIncrease(element));
    if (ret) {
      result = element;
      --pathPos;
    }
    return ret;
  }

  @Override
  public boolean startTemplateElements(JSONObject panel) {
    int prev = pathPos;
    return (prev < tryIncrease(panel));
  }

  @Override
  public void finishTemplateElements(JSONObject panel) {
    tryDecrease(panel);
  }

  @Override
  public boolean startColumns(JSONObject matrix) {
    int prev = pathPos;
    return (prev < tryIncrease(matrix));
  }

  @Override
  public void finishColumns(JSONObject matrix) {
    tryDecrease(matrix);
  }

  @Override
  public boolean startItems(JSONObject multipleText) {
    int prev = pathPos;
    return (prev < tryIncrease(multipleText));
  }

  @Override
  public void finishItems(JSONObject multipleText) {
    tryDecrease(multipleText);
  }



  public JSONObject getResult() {
    return result;
  }
}
