/*
 * Labels a node by the simple class name of its executable business process, or "EMPTY" when there
 * is no node.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;

import org.eclipse.jface.viewers.LabelProvider;

public class ExecutableBusinessProcessLabelProvider extends LabelProvider
{
	@Override
	public String getText(Object element)
	{
		if(element == null)
			return "EMPTY";
		// A non-null element must be a Node, otherwise the cast throws ClassCastException.
		Node node = (Node)element;
		ExecutableBusinessProcess executableBusinessProcess = node.getExecutableBusinessProcess();
		return executableBusinessProcess.getClass().getSimpleName();
	}
}
