/*
 * Asks the user for one parameter name, by a free text field when no candidate names are given or
 * by an editable combo filled with them. Every edit or pick goes through setParameterName, which
 * stores the value and keeps the OK button enabled only while the name has a value, showing an
 * error message otherwise. The caller reads the result with getParameterName after the dialog
 * closes. Texts come from a message bundle picked once in the constructor by the active agent's
 * locale.
 */
package de.bellero.adept2.ui.worklistview.dialogs;

import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.List;
import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddParameterColumnDialog extends TitleAreaDialog
{
    private String          parameterName;                      // this says which sub-key shall identify th columns
    /**
     * Candidate names for the combo; null or an empty list makes the dialog show a free text field
     * instead.
     */
    private final List<String> parameterNames;
    final Messages messages;

    public AddParameterColumnDialog(Shell parentShell, List<String> parameterNames)
    {
        super(parentShell);
        this.parameterNames = parameterNames;
        Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
        messages = WorklistViewMessagesLoader.forLocale(locale);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    { // build the parameter name input gui
        setTitle(messages.getString("Dia.Title.AddParamCol"));
        getShell().setText(messages.getString("Shell.Title.AddParamCol"));
        Composite container = (Composite) super.createDialogArea(parent);
        Composite area = new Composite(container, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width is given in dialog units and converted, so it scales with the dialog font
        // rather than being a fixed pixel count.
        layoutData.widthHint = convertHorizontalDLUsToPixels(450);
        area.setLayoutData(layoutData);
        area.setLayout(new GridLayout(2, false));

        Label lblParameterName = new Label(area, SWT.NONE);
        lblParameterName.setText(messages.getString("Dia.Lbl.AddParam.Name"));

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.widthHint = 250;

        // Null and empty are treated alike, so a caller with no candidates can pass either.
        if (parameterNames == null || parameterNames.size() == 0)
        {// free text field
            final Text txtParameterName = new Text(area, SWT.NONE);
            txtParameterName.setLayoutData(gridData);
            txtParameterName.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    setParameterName(txtParameterName.getText());
                }
            });
        }
        else
        {// present combobox
            final Combo cmbParameterName = new Combo(area, SWT.NONE);
            cmbParameterName.setLayoutData(gridData);
            // The combo gets its own array of the names, in list order.
            cmbParameterName.setItems(parameterNames.toArray(new String[parameterNames.size()]));
            // The combo is editable (SWT.NONE), so picking from the list fires this selection
            // listener and typing fires the modify listener below; both are needed to catch every
            // change.
            cmbParameterName.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    setParameterName(cmbParameterName.getText());
                }
            });
            cmbParameterName.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    setParameterName(cmbParameterName.getText());
                }
            });
        }
        return container;
    }

    protected void setParameterName(String parameterName)
    {
        // OK is re-enabled and the error cleared first, so a valid name undoes an earlier error
        // state.
        getButton(OK).setEnabled(true);
        setErrorMessage(null);
        if (!StringTools.hasValue(parameterName))
        {
            setErrorMessage(messages.getString("Dia.Err.Msg.NameNotSet"));
            getButton(OK).setEnabled(false);
        }
        // The value is stored even when it has no value, so getParameterName can return an empty
        // string, for example if the dialog is cancelled untouched.
        this.parameterName = parameterName;
    }

    public String getParameterName()
    {
        return parameterName;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        // Runs after super has created the buttons, because setParameterName calls getButton(OK),
        // which only exists from then on; the empty name makes the dialog open with OK disabled
        // and the error shown.
        setParameterName("");
    }
}
