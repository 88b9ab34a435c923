package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.CopyNode;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.types.Triple;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Action to paste a node
 * 
 */
public class PasteNodeAction extends AbstractControlFlowEdgeEditingAction {

	/** The transaction label*/
	private static final String TRANSACTION_LABEL = "Paste Node";

	/** The node that shall be copied */
	private static int nodeToCopy;

	/**
	 * Returns {@code true} if the operation is possible in the given context
	 * 
	 * @param template
	 *        where the node should be pasted
	 * @param instance
	 *        instance if exist, {@code null} otherwise
	 * @param pred
	 *        the predecessor
	 * @param succ
	 *        the successor
	 * @return {@code true} if possible
	 */
	@Override
	protected boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ) {
		// nodeToCopy is static, so all paste actions share it. Integer.MIN_VALUE means "nothing to
		// paste". performOperation relies on the value left by the last call here.
		nodeToCopy = Integer.MIN_VALUE;
		boolean ret = false;

		Triple<String, Boolean, Integer> data = getNodeFromClipboard();
		if (data != null) {
			boolean isInst = data.getSecond();
			String id = data.getFirst();
			// The clipboard reference is accepted only if it points at the model now open: an
			// instance ID for 'I', a template ID for 'T'.
			if ((isInst && ((instance != null) && id.equals(instance.getID().toString())))
					|| (!isInst && (template != null) && id.equals(template.getID().toString()))) {
				nodeToCopy = data.getThird();
				// Copying happens within one model, so source and target are the same instance or
				// template.
				ret = (isInst && CopyNode.isPossible(instance, instance, nodeToCopy, pred.getID(), succ.getID()))
						|| (!isInst && CopyNode.isPossible(template, template, nodeToCopy, pred.getID(), succ.getID()));
			}
		}

		return ret;
	}

	/**
	 * Searches for a copied node reference in the clipboard.
	 * 
	 * @return a triple with the elements, {@code null} if no element is found
	 */
	private Triple<String, Boolean, Integer> getNodeFromClipboard() {

		Triple<String, Boolean, Integer> ret = null;

		// The clipboard holds a native resource and is always disposed in the finally block.
		Clipboard cp = new Clipboard(editor.getSite().getShell().getDisplay());
		try {

			TextTransfer textTransfer = TextTransfer.getInstance();
			// Every text type is read. A later match overwrites an earlier one.
			for (TransferData availableType : cp.getAvailableTypes()) {
				if (textTransfer.isSupportedType(availableType)) {
					// transfer type is text -> now type of selected (source) element

					String data = (String) cp.getContents(textTransfer);
					// Expected layout: a 36-character ID, then 'I' or 'T', then the node ID. For
					// example, the ID followed by "T12" yields (ID, false, 12). A minimum of 38
					// characters ensures at least one digit.
					if ((data != null) && (38 <= data.length()) && (('I' == data.charAt(36)) || ('T' == data.charAt(36)))) {
						Integer nodeId = null;

						try {
							// Text that is not a number leaves nodeId null, so no triple is built.
							nodeId = Integer.valueOf(data.substring(37));
						} catch (NumberFormatException e) {
						}

						if (nodeId != null) { // process data
							ret = new Triple<String, Boolean, Integer>(data.substring(0, 36), ('I' == data.charAt(36)), nodeId);
						}
					}
				}
			}
		} finally {
			cp.dispose();
		}

		return ret;
	}

	/**
	 * Method for pasting the copied node.
	 */
	@Override
	protected String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node pred, Node succ) {
		if (instance != null) {
			CopyNode.performOperation(getSessionToken(), instance, instance, nodeToCopy, pred.getID(), succ.getID(), updateManager);
		} else {
			CopyNode.performOperation(getSessionToken(), template, template, nodeToCopy, pred.getID(), succ.getID(), updateManager);
		}
		// Reset after pasting, so a later paste needs a fresh isPossible check.
		nodeToCopy = Integer.MIN_VALUE;

		return TRANSACTION_LABEL;
	}
}
