/*
 * Lists the two figure providers by fully qualified class name, with their display names in
 * matching order, and maps a provider ID back to its name.
 */
package de.bellero.adept2.ui.pirinstanceview.preferences;

import java.util.ArrayList;
import java.util.List;

public class GraphFigureProviderTools {

  private static final String BPMN_SYMBOLS =
      "de.bellero.adept2.ui.processvisualisation.widgets.bpmn.BPMNSymbols";
  private static final String MODEL_GLUE = "de.bellero.adept2.ui.processvisualisation.model.ModelGlue";

  public static List<String> getProviderIDs(){
    List<String> graphFigureProviderIDs = new ArrayList<>();
    graphFigureProviderIDs.add(MODEL_GLUE);
    graphFigureProviderIDs.add(BPMN_SYMBOLS);

    return graphFigureProviderIDs;
  }

  /**
   * Kept in the same order as getProviderIDs, so index 0 labels ModelGlue and index 1 labels
   * BPMNSymbols; each call builds a new list.
   */
  public static List<String> getProviderNames(){
    List<String> graphFigureProviderNames = new ArrayList<>();
    graphFigureProviderNames.add("ADEPT Symbols");
    graphFigureProviderNames.add("BPMN Symbols");

    return graphFigureProviderNames;
  }

  public static String getProviderName(String providerID){
    if (MODEL_GLUE.equals(providerID)) {
      return "ADEPT Symbols";
    } else if (BPMN_SYMBOLS.equals(providerID)) {
      return "BPMN Symbols";
    }

    // Any other ID, null included, gives null, because equals is called on the constant.
    return null;
  }

}
