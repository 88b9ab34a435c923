/*
 * Feeds a viewer the entries of its input, which must be an OrgPolicyReport; dispose and input
 * changes need no work.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ProblemsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return ((OrgPolicyReport) inputElement).getEntries();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
