/*
 * Supplies the AND block type to InsertBlockAction, which handles the selection checks and the
 * insertion. Only the icons, action name and block type are set here.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

public class InsertAndBlockAction extends InsertBlockAction {

    /**
     * Namespaced under the change-operations view's ID.
     */
    public static final String ID = ChangeOperationsView.ID + "/InsertAndBlock";


    public InsertAndBlockAction() {
        super("/images/changeoperations/insertANDBlock_active.gif",
                        "/images/changeoperations/insertANDBlock_passive.gif",
                        "Action.InsertAndBlock");
    }


    @Override
    protected ProcessConstants.BlockType getBlockType() {
        // Never null, so the parent's runChangeOp always performs the insertion when enabled.
        return ProcessConstants.BlockType.AND_BLOCK;
    }

}
