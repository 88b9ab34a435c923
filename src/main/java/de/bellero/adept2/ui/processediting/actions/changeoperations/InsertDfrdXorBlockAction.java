package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

/**
 * <p>
 * This action inserts a new DeferredXOrBlock element in the model.
 *
 */
public class InsertDfrdXorBlockAction extends InsertBlockAction {

  public static final String ID = ChangeOperationsView.ID
      + "/InsertDeferredXorBlock";

  /**
   * Creates a new instance of the class {@code InsertDfrdXorBlockAction}. Foresees the insertion of a new
   * DeferredXorBlock in the model.
   */
  public InsertDfrdXorBlockAction() {
    super(
        "/images/changeoperations/insertDfrdXORBlock_active.gif",
        "/images/changeoperations/insertDfrdXORBlock_passive.gif",
        "Action.InsertDeferredXorBlock");
  }

  /**
   * Chooses the deferred XOR variant. This value is the only difference from the other block
   * insertion actions.
   */
  @Override
  protected ProcessConstants.BlockType getBlockType() {

    return ProcessConstants.BlockType.DFRD_XOR_BLOCK;
  }
}
