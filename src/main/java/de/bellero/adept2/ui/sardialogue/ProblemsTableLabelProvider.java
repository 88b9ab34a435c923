/*
 * Labels policy report entries in a table whose first column shows each entry's description next
 * to a severity icon; any other column gets no text and no image.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.ui.images.SharedPlatformImages;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class ProblemsTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public String getColumnText(Object element, int columnIndex) {

		OrgPolicyReport.Entry entry = (OrgPolicyReport.Entry) element;

		switch (columnIndex) {
		// first column
		case 0:
			// description
			return entry.getDescription();
		// Columns after the first return null, so they stay empty.
		default:
			return null;
		}

	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {

		OrgPolicyReport.Entry entry = (OrgPolicyReport.Entry) element;

		switch (columnIndex) {
		// first column
		case 0:
			// severity
			switch (entry.getResultType()) {
			// WARNING and ERROR map to the shared warning and error task icons; every other result
			// type falls through to the info icon.
			case WARNING:
				return SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK");
			case ERROR:
				return SharedPlatformImages.getImage("IMG_OBJS_ERROR_TSK");
				// default to info icon
			default:
				return SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK");
			}
		default:
			return null;
		}

	}

}
