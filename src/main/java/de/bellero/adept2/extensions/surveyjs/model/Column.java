/*
 * Represents a column of a parent question: its type comes from its own cellType entry or a
 * default given at construction, while choices and row names are read from the parent question.
 */
package de.bellero.adept2.extensions.surveyjs.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Column extends Question {

  protected final String defaultCellType;

  protected final Question parent;

  public Column(JSONObject colQuestion, String defaultCellType, Question parent) {
    super(colQuestion);
    this.defaultCellType = defaultCellType;
    this.parent = parent;
  }

  @Override
  public String getType() {
    // A missing or JSON-null cellType yields defaultCellType.
    return question.optString("cellType", defaultCellType);
  }

  @Override
  public List<String> getChoices() {
    // Delegating to the parent gives every column of one parent the same choices and rows.
    return parent.getChoices();
  }

  @Override
  public JSONArray getRowNames() {
    return parent.getRowNames();
  }
  
  @Override
  public JSONArray getPlainRowNames() {
    return parent.getPlainRowNames();
  }
}
