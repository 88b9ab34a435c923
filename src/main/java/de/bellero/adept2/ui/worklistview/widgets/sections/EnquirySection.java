/*
 * Builds a two-column form section that shows one enquiry of a worklist item: who sent it, the
 * question, and either the reply text or a Reply button. The constructor fixes the mode once
 * through showRepliedEnquiry, which sets the title, whether a reply field exists and whether a
 * button can exist. showItem then reads the replied or the current enquiry of the item and fills
 * or clears the fields. A click on the button runs the supplied reply action.
 */
package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This section shows information about an {@link Enquiry}. Depending on whether this is the current enquiry or the last replied enquiry, some information may not
 * be displayed. Moreover, an enquiry reply action should be supplied if a reply is possible.
 */
public class EnquirySection extends AbstractWorklistItemPropertySection implements SelectionListener
{

    private Label                      lblOriginator;
    /**
     * Created only in replied mode and null otherwise, so each use is guarded by
     * showRepliedEnquiry.
     */
    private Text                       txtReply;
    private Text                       txtQuestion;
    /**
     * Non-null only when a reply action was given and the section is not in replied mode; every
     * use checks for null first.
     */
    private Button                     btnReply;
    private AbstractWorklistTableItemAction enquiryReplyAction;
    /**
     * Final, so the mode chosen here holds for the section's lifetime and must match the widgets
     * the constructor built.
     */
    private final boolean              showRepliedEnquiry;

    public EnquirySection(Composite parent, FormToolkit toolkit, int style, AbstractWorklistTableItemAction replyAction, boolean showRepliedEnquiry,
            ScrolledForm form, WorklistTableWidgetProvider itemProvider)
    {
        super(parent, toolkit, style,form,itemProvider);
        // The captions and title use the active agent's locale; they are resolved once here and
        // never refreshed.
        Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
        Messages messages = WorklistViewMessagesLoader.forLocale(locale);
        enquiryReplyAction = replyAction;
        this.showRepliedEnquiry = showRepliedEnquiry;
        if (showRepliedEnquiry)
        {
            section.setText(messages.getString("ESRepliedEnquiry"));
        }
        else
        {
            section.setText(messages.getString("ESEnquiry"));
        }

        // Each row adds exactly two children, a caption in the left column and a value widget in
        // the right, so the widgets must be created in pairs in this order.
        TableWrapLayout clientLayout = new TableWrapLayout();
        clientLayout.numColumns = 2;
        client.setLayout(clientLayout);

        toolkit.createLabel(client, messages.getString("ESOriginator"));
        lblOriginator = toolkit.createLabel(client, "");

        toolkit.createLabel(client, messages.getString("ESQuestion"));
        txtQuestion = toolkit.createText(client, "", SWT.MULTI | SWT.WRAP);
        txtQuestion.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

        if (showRepliedEnquiry)
        {

            toolkit.createLabel(client, messages.getString("ESReply"));
            txtReply = toolkit.createText(client, "", SWT.MULTI | SWT.WRAP);
            txtReply.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        }

        if (enquiryReplyAction != null && !showRepliedEnquiry)
        {
            // Empty filler label takes the left column so the button lands in the right column
            // under the values.
            toolkit.createLabel(client, "");
            btnReply = toolkit.createButton(client, messages.getString("ESReplyBtn"), SWT.FLAT);
            btnReply.addSelectionListener(this);
            // Starts disabled; showItem sets the real state from the action.
            btnReply.setEnabled(false);
            btnReply.setLayoutData(new TableWrapData(TableWrapData.RIGHT, TableWrapData.FILL, 1, 1));
        }
        else
        {
            btnReply = null;
        }
    }


    /**
     * Falls back to clearing all fields when the item is null or has no enquiry of the chosen
     * kind. In current mode the button state always follows the action's isEnabled, whether an
     * enquiry exists or not.
     */
    @Override
    public void showItem(ClientWorklistItem item)
    {
    	super.showItem(item);
        Enquiry enquiry = null;
        if (item != null)
        {
            if (showRepliedEnquiry)
            {
                enquiry = item.getRepliedEnquiry();
            }
            else
            {
                enquiry = item.getCurrentEnquiry();
            }
        }
        if (enquiry != null)
        {
            // The originator is shown by its agent user name.
            lblOriginator.setText(enquiry.getOriginator().getAgentUserName());
            txtQuestion.setText(enquiry.getQuestion());
            if (!showRepliedEnquiry)
            {
                // no reply button exists without a reply action
                if (btnReply != null)
                {
                    btnReply.setEnabled(enquiryReplyAction.isEnabled());
                }
            }
            else
            {
                txtReply.setText(enquiry.getReply());
            }
        }
        else
        {
            lblOriginator.setText("");
            txtQuestion.setText("");
            if (showRepliedEnquiry)
            {
                txtReply.setText("");
            }
            else if (btnReply != null)
            {
                // Even with no enquiry shown, the button mirrors the action rather than being
                // forced off.
                btnReply.setEnabled(enquiryReplyAction.isEnabled());
            }
        }
    }


    /**
     * Default selection, such as pressing Enter on the button, does nothing.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
        // empty
    }


    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // This listener is registered only on the reply button, and the widget check keeps other
        // sources from running the action.
        if (e.widget == btnReply)
        {
            enquiryReplyAction.run();
        }
    }

}
