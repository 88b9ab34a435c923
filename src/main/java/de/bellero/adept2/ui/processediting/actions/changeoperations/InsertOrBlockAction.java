package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

/**
 * <p>
 * This action inserts a new ORBlock element in the model.
 *
 */
public class InsertOrBlockAction extends InsertBlockAction {

  public static final String ID = ChangeOperationsView.ID + "/InsertORBlock";

  /**
   * Creates a new instance of the class {@code InsertOrBlockAction}. Foresees the insertion of a new ORBlock in the
   * model.
   */
  public InsertOrBlockAction() {
    super(
        "/images/changeoperations/insertORBlock_active.gif",
        "/images/changeoperations/insertORBlock_passive.gif",
        "Action.InsertXorBlock");
  }

  /**
   * Chooses the OR block variant of the inherited block insertion.
   */
  @Override
  protected ProcessConstants.BlockType getBlockType() {

    return ProcessConstants.BlockType.OR_BLOCK;
  }

}
