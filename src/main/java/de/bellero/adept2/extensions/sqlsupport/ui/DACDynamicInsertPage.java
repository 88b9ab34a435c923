/*
 * A wizard page with one text field for the target table, bound to the "TableName" configuration
 * key. loadData shows the stored value, or an empty field when the key is absent, and makes the
 * field read-only when the key is fixed; saveData writes the field back unless the key is fixed.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page asking for a table-name.
 * 
 */
public class DACDynamicInsertPage extends ExecutableComponentWizardPage {

	public final static String PAGE_NAME = "de.bellero.db.SQL#dynamicInsert";

	private Text tableNameInput;

	public DACDynamicInsertPage(ExecutableComponentWizard pageSet, String title) {
		super(pageSet, PAGE_NAME);
		setTitle(title);
	}

	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		// Two columns: the label, and the input that grabs the remaining width.
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).numColumns(2).applyTo(area);

		// table name input
		Label label = new Label(area, SWT.NONE);
		label.setText("Target Table:");
		tableNameInput = new Text(area, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(tableNameInput);
		tableNameInput.addModifyListener(getAutoCommitModifyListener());

		setControl(area);
		refresh();
	}

	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();
		if (conf.getString("TableName") == null) {
			tableNameInput.setText("");
		} else {
			tableNameInput.setText(conf.getString("TableName"));
		}
		// A fixed TableName cannot be edited here.
		tableNameInput.setEditable(!conf.isFixed("TableName"));
	}

	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();
		// A fixed value is left untouched; an empty field is stored as an empty string, not
		// removed.
		if (!conf.isFixed("TableName")) {
			conf.setString("TableName", tableNameInput.getText());
		}
	}
}
