/*
 * Wizard page for entering SQL statements and choosing whether the result set is serialised to a
 * UDT. The statements are stored as one text under "SQLStatements". The checkbox is stored under
 * "SerialiseResultSet" as "true" or the key is removed. loadData and saveData convert between
 * these two keys and the two widgets, and both widgets get change listeners from the base page.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DACExecuteStatementsWizardPage extends ExecutableComponentWizardPage {

    public static final String PAGE_NAME = "de.bellero.db.SQL#executeStatements";

    Text txtStatements;
    Button checkBoxSerialiseResultSet;


    public DACExecuteStatementsWizardPage(ExecutableComponentWizard pageSet, String title) {
        super(pageSet, PAGE_NAME);
        setTitle(title);
        setDescription("Specify your SQL statements here");
    }

    @Override
    public void createControl(final Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout containerLayout = new GridLayout(1, false);
        container.setLayout(containerLayout);

        txtStatements = new Text(container, SWT.BORDER | SWT.WRAP | SWT.MULTI);
        // The statement area grabs spare space in both directions, and the width hint of 400 sets
        // its preferred width.
        txtStatements.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(400, SWT.DEFAULT).create());
        txtStatements.addModifyListener(getAutoCommitModifyListener());

        Label notice = new Label(container, SWT.WRAP);
        // The small width hint combined with fill lets the label wrap at the container width
        // instead of widening the page to fit its full text.
        notice.setLayoutData(GridDataFactory.fillDefaults().hint(100, SWT.DEFAULT).create());
        notice.setText(
            "Note: For stored procedure calls the JDBC escape syntax for function calls must be used. Examples: {? = call proc_name(?,...)} or {call proc_name(?,...)} where ? represents a parameter reference.");

        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));

        checkBoxSerialiseResultSet = new Button(container, SWT.CHECK);
        checkBoxSerialiseResultSet.setText("Serialise the ResultSet to a UDT");
        checkBoxSerialiseResultSet.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));
        checkBoxSerialiseResultSet.addSelectionListener(getAutoCommitSelectionListener());

        setControl(container);
        refresh();
    }

    @Override
    protected void loadData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        if (conf.getString("SQLStatements") == null) {
            txtStatements.setText("");
        } else {
            txtStatements.setText(conf.getString("SQLStatements"));
        }
        // Boolean.parseBoolean ignores case and returns false for null. For example, "TRUE" checks
        // the box, while a missing key or "yes" leaves it cleared.
        if (Boolean.parseBoolean(conf.getString("SerialiseResultSet"))) {
            checkBoxSerialiseResultSet.setSelection(true);
        } else {
            checkBoxSerialiseResultSet.setSelection(false);
        }

    }

    @Override
    protected void saveData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        conf.setString("SQLStatements", txtStatements.getText());
        if (checkBoxSerialiseResultSet.getSelection()) {
            conf.setString("SerialiseResultSet", "true");
        } else {
            // Removing the key instead of storing "false" is enough, because loadData reads a
            // missing key as false.
            conf.remove("SerialiseResultSet");
        }
    }

}
