package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Section that displays the delegation information of the worklist item.
 * 
 */
public class DelegationSection extends AbstractWorklistItemPropertySection {

	/** the label to display who delegated the task */
	private Label lblDelegatedBy;

	/** the comment send to the task */
	private Text txtComment;

	/**
	 * Standard constructor.
	 * 
	 * @param parent
	 *          the parent widget
	 * @param toolkit
	 *          the underlying toolkit
	 * @param style
	 *          the widget style bits.
	 * @param form
	 *          the form we are adding to (used to reflow)
	 * @param provider
	 *          the worklist table widget provider
	 */
	public DelegationSection(Composite parent, FormToolkit toolkit, int style, ScrolledForm form,
			WorklistTableWidgetProvider provider) {
		// Two-column section showing who delegated the item and the delegation comment.
		super(parent, toolkit, style, form, provider);
			Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
			Messages messages = WorklistViewMessagesLoader.forLocale(locale);
		this.section.setText(messages.getString("DSDelegation", new Object[0]));

		TableWrapLayout clientLayout = new TableWrapLayout();
		clientLayout.numColumns = 2;
		this.client.setLayout(clientLayout);

		// Delegator
		toolkit.createLabel(this.client, messages.getString("DSDelegatedBy", new Object[0]));
		this.lblDelegatedBy = toolkit.createLabel(this.client, "");
		this.lblDelegatedBy.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		toolkit.createLabel(this.client, messages.getString("DSComment", new Object[0]));
		this.txtComment = toolkit.createText(this.client, "", SWT.WRAP | SWT.READ_ONLY);
		this.txtComment.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	}

	@Override
	public void showItem(ClientWorklistItem item) {
		super.showItem(item);
		// The defaults clear both widgets when no item is shown or the item has no current
		// delegation.
		String delegatedBy = "";
		String comment = "";
		if (item != null && item.getCurrentDelegation() != null) {
			delegatedBy = item.getCurrentDelegation().getDelegator().getAgentUserName();
			// A missing comment is shown as empty text.
			if (item.getCurrentDelegation().getComment() != null) {
				comment = item.getCurrentDelegation().getComment();
			}
		}
		this.lblDelegatedBy.setText(delegatedBy);
		this.txtComment.setText(comment);
	}

}
