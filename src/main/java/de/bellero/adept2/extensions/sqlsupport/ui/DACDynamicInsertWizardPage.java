/*
 * Wizard page with a single text field for the target table name, stored under the "TableName"
 * configuration key. createControl lays out the label and field, loadData fills the field from the
 * configuration (a missing key becomes ""), and saveData writes the field back.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DACDynamicInsertWizardPage extends ExecutableComponentWizardPage {

    public static final String PAGE_NAME = "de.bellero.db.SQL#dynamicInsert";

    private Text tableNameInput;

    public DACDynamicInsertWizardPage(ExecutableComponentWizard pageSet, String title) {
        super(pageSet, PAGE_NAME);
        setTitle(title);
    }

    @Override
    public void createControl(Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        // "wrap" with two column constraints puts the label and field on one row, with the field
        // growing to fill the width.
        area.setLayout(new MigLayout("wrap", "[] rel [grow, fill]"));

        Label label = new Label(area, SWT.NONE);
        label.setText("Target Table:");

        tableNameInput = new Text(area, SWT.BORDER);
        tableNameInput.addModifyListener(getAutoCommitModifyListener());

        setControl(area);
        refresh();
    }

    @Override
    protected void loadData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        if (conf.getString("TableName") == null)
            tableNameInput.setText("");
        else
            tableNameInput.setText(conf.getString("TableName"));
    }

    @Override
    protected void saveData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        // Written unconditionally, so an empty field stores "" rather than removing the key.
        conf.setString("TableName", tableNameInput.getText());
    }

}
