package de.bellero.adept2.ui.processediting.model;

import de.bellero.adept2.model.processmodel.DataElement;

/**
 * Hook for cross-checks between mapping lists. The method comment gives the return convention.
 */
public interface MappingChangeEffectListener {

  
  // This is called from within any MappingDataList if the mapping has changed.
  // Return the empty string if there is no problem - otherwise return an 
  // error description that will be shown to the user
  public String checkEffectsOnOtherMappingDataLists(MappingData md, DataElement de, MappingDataList mdl);

}
