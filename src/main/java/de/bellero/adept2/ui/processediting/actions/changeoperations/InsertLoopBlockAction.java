package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

/**
 * <p>
 * This action inserts a new LoopBlock element in the model.
 *
 */
public class InsertLoopBlockAction extends InsertBlockAction {

  public static final String ID = ChangeOperationsView.ID + "/InsertLoopBlock";

  /**
   * Creates a new instance of the class {@code InsertLoopBlockAction}. Foresees the insertion of a new LoopBlock in
   * the model.
   */
  public InsertLoopBlockAction() {
    super(
        "/images/changeoperations/insertLOOPBlock_active.gif",
        "/images/changeoperations/insertLOOPBlock_passive.gif",
        "Action.InsertLoopBlock");
  }

  /**
   * Chooses the loop block variant. The constructor supplies the matching icons and toolbar
   * resource key.
   */
  @Override
  protected ProcessConstants.BlockType getBlockType() {

    return ProcessConstants.BlockType.LOOP_BLOCK;
  }
}
