/*
 * Edits a delegation escalation action. For each of three item states (unassigned, assigned,
 * started), the user picks do nothing, delegate to manager, or delegate by a staff assignment rule
 * chosen in a dialog, and there is one shared free-text comment. Each state's controls sit in
 * parallel arrays indexed by the state constants and filled by createSectionControls. setInput
 * maps each stored rule string onto a radio choice and text, and getInput maps back, using a
 * marker string for do nothing and null for manager delegation. A baseline of choice code, rule
 * text and comment drives isModified; it is refreshed after building, loading and unsetModified.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.plugindata.DelegationMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.util.StringTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

public class DelegationComposite extends AbstractEscalationComposite
{

    /**
     * Indices into every per-state array and the cases of the switches in getInput and setInput;
     * they must stay within 0..2 to fit arrays of length 3.
     */
    protected final int UNASSIGNED = 0;
    protected final int ASSIGNED = 1;
    protected final int STARTED = 2;
    protected final Button[] doNothingButton;
    protected final Button[] delegateToManagerButton;
    protected final Button[] delegateBySarButton;
    protected final Text[] sarText;
    /**
     * Per state, the choice code from getButtonState at the last save point; initialSar holds the
     * rule text from the same point.
     */
    protected final byte[] initialButtonState;
    protected final String[] initialSar;
    protected final Button[] sarDialogue;

    private Text delegationComment;
    private String initialDelegationComment;

    public DelegationComposite(Composite parent, int style)
    {
        super(parent, style);

        // Array length must match the number of state indices, since every loop runs to
        // delegateToManagerButton.length.
        int stateAmount = 3;
        doNothingButton = new Button[stateAmount];
        delegateToManagerButton = new Button[stateAmount];
        delegateBySarButton = new Button[stateAmount];
        sarText = new Text[stateAmount];
        initialButtonState = new byte[stateAmount];
        initialSar = new String[stateAmount];

        sarDialogue = new Button[stateAmount];

        // Called only after the arrays exist, because the section builder stores controls into
        // them.
        createChildControls();
    }

    @Override
    protected void createChildControls()
    {
        form.setText("Attributes of 'Delegation' action");
        final Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        // Shared by all four sections, so expanding or collapsing any of them refreshes the
        // scrolled parent's minimum size.
        IExpansionListener parentScrolling = IExpansionListener.expansionStateChangedAdapter(e -> {
            layoutScrollingParent();
        });

        Section section = createSectionControls(body, UNASSIGNED, "Delegation if item is still unselected:");
        section.addExpansionListener(parentScrolling);
        section = createSectionControls(body, ASSIGNED, "Delegation if item is selected:");
        section.addExpansionListener(parentScrolling);
        section = createSectionControls(body, STARTED, "Delegation if item is already running/suspended:");
        section.addExpansionListener(parentScrolling);

        section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
        section.setText("Delegation Comment:");
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(1, false));
        delegationComment = new Text(client, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        // About three text lines tall and 200 pixels wide.
        data.heightHint = delegationComment.getLineHeight() * 3;
        data.widthHint = 200;
        delegationComment.setLayoutData(data);
        section.setClient(client);
        // Starts collapsed, like the three state sections.
        section.setExpanded(false);
        section.addExpansionListener(parentScrolling);

        saveInitialValues();
    }

    /**
     * Builds one collapsed section with a two-column grid: the three radios each span both columns
     * on their own row, then the rule text and its Change button share a row; each control is
     * stored at stateIndex.
     */
    private Section createSectionControls(Composite parent, int stateIndex, String sectionText)
    {
        Section ret = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
        ret.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        Composite client = toolkit.createComposite(ret);
        client.setLayout(new GridLayout(2, false));
        ret.setText(sectionText);

        doNothingButton[stateIndex] = toolkit.createButton(client, "Do Nothing", SWT.RADIO);
        doNothingButton[stateIndex].setLayoutData(createDlgButtonGridData());

        delegateToManagerButton[stateIndex] = toolkit.createButton(client, "Delegate to manager", SWT.RADIO);
        delegateToManagerButton[stateIndex].setLayoutData(createDlgButtonGridData());

        delegateBySarButton[stateIndex] = toolkit.createButton(client, "Delegate by Staff Assignment Rule", SWT.RADIO);
        delegateBySarButton[stateIndex].setLayoutData(createDlgButtonGridData());
        // Only the rule radio toggles the rule controls; SWT sends a selection event to a radio on
        // both select and deselect, so getSelection tells which one happened.
        delegateBySarButton[stateIndex].addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                enableSarControls(((Button) e.getSource()).getSelection(), stateIndex);
            }
        });

        // Read-only, so the rule is changed only through the dialog.
        sarText[stateIndex] = toolkit.createText(client, "", SWT.BORDER | SWT.READ_ONLY);
        sarText[stateIndex].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        sarDialogue[stateIndex] = toolkit.createButton(client, "Change...", SWT.PUSH);
        sarDialogue[stateIndex].setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
        sarDialogue[stateIndex].addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
                // Throws when no provider is registered; otherwise the first registered provider
                // is always used.
                if ( providers.length == 0 )
                {
                    throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
                }
                // The dialog is parented to the shell of the parent composite and given the org
                // model manager from the plug-in's full service.
                StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(parent.getShell(), Activator.getDefault().getFullService()
                        .getOrgModelManager());
                dialogue.open(sarText[stateIndex].getText());
                // The text is replaced only if the dialog was confirmed and reports a changed
                // rule; cancelling keeps the current text.
                if ( dialogue.wasConfirmed() && dialogue.wasStaffAssignmentRuleChanged() )
                {
                    sarText[stateIndex].setText(dialogue.getStaffAssignmentRule());
                }
            }
        });

        ret.setClient(client);
        ret.setExpanded(false);

        return ret;
    }

    private GridData createDlgButtonGridData()
    {
        GridData ret = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
        // Spans both grid columns so each radio sits on its own row.
        ret.horizontalSpan = 2;
        return ret;
    }

    protected void enableSarControls(boolean enable, int stateIndex)
    {
        sarText[stateIndex].setEnabled(enable);
        sarDialogue[stateIndex].setEnabled(enable);
    }

    @Override
    public Map<String, String> getInput()
    {
        Map<String, String> escalationAttributes = new HashMap<>();

        DelegationMeasureData delegationMeasureData = ModelViewer.createView(escalationAttributes, DelegationMeasureData.class);
        // Encoding per state: do nothing gives "NO_DELEGATION"; manager, or a blank rule text,
        // gives null; otherwise the rule text is saved. For example, the rule radio with empty
        // text saves null, which setInput reads back as manager delegation.
        for ( int i = 0; delegateToManagerButton.length > i; i++ )
        {
            String sar = sarText[i].getText();
            // Do nothing takes precedence over any rule text left in the field; that text stays on
            // screen but is not saved.
            if ( doNothingButton[i].getSelection() )
            {
                sar = "NO_DELEGATION";
            }
            else if ( delegateToManagerButton[i].getSelection() || !StringTools.hasValue(sar) )
            {
                sar = null;
            }

            switch ( i )
            {
            case UNASSIGNED:
                delegationMeasureData.setUnassignedDelegationRule(sar);
                break;

            case ASSIGNED:
                delegationMeasureData.setAssignedDelegationRule(sar);
                break;

            case STARTED:
                delegationMeasureData.setStartedDelegationRule(sar);
                break;

            default:
                break;
            }
        }

        // The comment is always written, as an empty string when the field is blank.
        delegationMeasureData.setDelegationComment(delegationComment.getText());

        return escalationAttributes;
    }

    @Override
    public void setInput(ISelection selection, Map<String, String> escalationAttributes)
    {
        DelegationMeasureData delegationMeasureData = ModelViewer.createView(escalationAttributes, DelegationMeasureData.class);
        for ( int i = 0; delegateToManagerButton.length > i; i++ )
        {
            String sar;
            switch ( i )
            {
            case UNASSIGNED:
                sar = delegationMeasureData.getUnassignedDelegationRule();
                break;

            case ASSIGNED:
                sar = delegationMeasureData.getAssignedDelegationRule();
                break;

            case STARTED:
                sar = delegationMeasureData.getStartedDelegationRule();
                break;

            default:
                sar = null;
                break;
            }

            // Decoding: "NO_DELEGATION" selects do nothing, null or empty selects manager, and
            // anything else selects the rule radio and fills the text. setSelection fires no
            // selection event, so enableSarControls is called directly.
            boolean sarPresent = StringTools.hasValue(sar) && !"NO_DELEGATION".equals(sar);
            doNothingButton[i].setSelection("NO_DELEGATION".equals(sar));
            delegateToManagerButton[i].setSelection(!StringTools.hasValue(sar));
            delegateBySarButton[i].setSelection(sarPresent);
            sarText[i].setText(sarPresent ? sar : "");
            enableSarControls(sarPresent, i);
        }

        String dlgComment = delegationMeasureData.getDelegationComment();
        // A missing comment clears the field so text from a previously shown action does not
        // remain.
        if ( dlgComment != null )
        {
            delegationComment.setText(dlgComment);
        }
        else
            delegationComment.setText("");

        saveInitialValues();
    }

    @Override
    public boolean isModified()
    {
        boolean ret = false;
        if ( !isDisposed() )
        {
            for ( int i = 0; delegateToManagerButton.length > i; i++ )
            {
                // Stops at the first state whose choice or rule text differs; the comment check
                // after the loop can only add to ret.
                ret |= initialButtonState[i] != getButtonState(i);
                if ( ret )
                    break;

                ret |= !StringTools.equal(initialSar[i], sarText[i].getText());
                if ( ret )
                    break;
            }
            ret |= !StringTools.equal(initialDelegationComment, delegationComment.getText());
        }

        return ret;
    }

    @Override
    public void unsetModified()
    {
        saveInitialValues();
    }

    private void saveInitialValues()
    {
        for ( int i = 0; delegateToManagerButton.length > i; i++ )
        {
            initialButtonState[i] = getButtonState(i);
            initialSar[i] = sarText[i].getText();
        }
        initialDelegationComment = delegationComment.getText();
    }

    /**
     * Codes the radio choice as 1 for manager, 2 for rule, 4 for do nothing and 0 for none;
     * checked in that order, so only the first selected button counts.
     */
    private byte getButtonState(int stateIndex)
    {
        byte ret = 0;
        if ( delegateToManagerButton[stateIndex].getSelection() )
        {
            ret += 1;
        }
        else if ( delegateBySarButton[stateIndex].getSelection() )
        {
            ret += 2;
        }
        else if ( doNothingButton[stateIndex].getSelection() )
        {
            ret += 4;
        }
        return ret;
    }
}
