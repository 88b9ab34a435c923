/*
 * Copies a reference to the selected node to the system clipboard as text instead of changing the
 * model. selectionChanged accepts node edit parts that are not data elements and whose node
 * CopyNode reports as valid to copy, and it returns the Node itself, so performOperation receives
 * a Node. performOperation writes a string made of the process ID, a letter marking instance or
 * template, and the node ID. The copy still runs inside the transaction that run opens and ends.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.CopyNode;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyNodeAction extends AbstractProcessEditAction {

	private static final String TRANSACTION_LABEL = "Copy Node";

	protected final Messages actionNames;

	/**
	 * Constructor
	 */
	public CopyNodeAction() {
		super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif");

		// The labels come from the message bundle for the active agent's locale, loaded once at
		// construction.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		actionNames = ProcessEditingMessagesLoader.forLocale(locale);
	}

	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template,
		ChangeableInstance instance) {
		Object ret = null;

		if ((selection instanceof DefaultNodeEditPart) && !(selection instanceof DataElementEditPart)) {
			Node node = (Node) ((DefaultNodeEditPart) selection).getModel();

			action.setText(actionNames.getString("Action.CopyNode"));

			if (((instance != null) && CopyNode.isValidNodeToCopy(instance, node.getID(), null)) ||
				CopyNode.isValidNodeToCopy(template, node.getID(), null)) {
				ret = node;
			}
		}

		// Enabled exactly when a node was accepted, so any other selection also disables the
		// action.
		action.setEnabled(ret != null);
		return ret;
	}

	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance,
		SessionToken session) {
		// Clipboard holds native resources, so it is disposed in the finally block even when
		// setContents fails.
		Clipboard cp = new Clipboard(editor.getSite().getShell().getDisplay());
		try {
			// clipboard content: process ID, 'I' (instance) or 'T' (template), node ID
			StringBuffer sb = new StringBuffer();

			// For example, an instance with ID 12 and node 7 gives "12I7", and a template with ID
			// 5 and node 3 gives "5T3".
			if (instance != null) {
				sb.append(instance.getID()).append('I');
			} else {
				sb.append(template.getID()).append('T');
			}

			sb.append(((Node) selection).getID());

			cp.setContents(ArrayTools.toArray(new String[] { sb.toString() }),
				(Transfer[]) ArrayTools.toArray(new TextTransfer[] { TextTransfer.getInstance() }));
		} finally {
			cp.dispose();
		}

		return TRANSACTION_LABEL;
	}
}
