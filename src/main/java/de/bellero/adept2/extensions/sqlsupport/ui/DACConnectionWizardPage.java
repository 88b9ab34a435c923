/*
 * Builds a wizard page where the user chooses between a JNDI data source and a direct JDBC
 * connection, edits the matching settings, and can test them. loadData copies the "DB.*" entries
 * from the activity configuration into the widgets and selects the radio for whichever mode is
 * stored. saveData writes the selected mode's entries back and removes the other mode's keys, so
 * the next load returns to the same mode. getConnection builds a connection from the stored
 * configuration and is called by testConnection behind the "Check connection" button. When a
 * connection field gains focus, that entry's help text appears in the read-only description box.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.ErrorDialogue;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page used to enter the database connection data. This page allows the entry of the full
 * configuration data for a database connection.
 */
public class DACConnectionWizardPage extends ExecutableComponentWizardPage implements FocusListener
{

	public static final String PAGE_NAME = "de.bellero.db.SQL#dataSource";
	protected Button rbDataSource;
	protected Text txtDataSourceName;
	protected Button rbConnection;
	protected Combo txtDriver;
	protected Text txtConnectionURL;
	protected Text txtUserName;
	protected Text txtPassword;
	protected Button cbSavePassword;
	protected Text txtDescription;
	/**
	 * Pairs each radio button with the controls listed beside it in createControl. The data source
	 * radio owns only the JNDI name field; the direct radio owns the driver, URL, user, password
	 * and save-password controls.
	 */
	protected RadioGroupManager radioGroup;
	/**
	 * Kept as a field so testConnection can reach the shell for its dialogs.
	 */
	Composite container;


	/**
	 * Creates the wizard page
	 * 
	 * @param pageSet parent wizard
	 * @param title page title
	 */
	public DACConnectionWizardPage(ExecutableComponentWizard pageSet, String title)
	{
		super(pageSet, PAGE_NAME);
		setTitle(title);
		setDescription("Specify your SQL connection settings here");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage#createControl
	 * (org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(final Composite parent)
	{
		// Uses a two-column grid with labels on the left and inputs on the right; the radios,
		// checkbox, button and description span both columns.
		container = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout(2, false);
		container.setLayout(containerLayout);

		this.radioGroup = new RadioGroupManager(container);
		this.rbDataSource = new Button(container, SWT.RADIO);
		this.rbDataSource.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		this.rbDataSource.setText("Data Source");
		FontTools.changeFont(this.rbDataSource, SWT.NONE, SWT.BOLD);

		Label l = new Label(container, SWT.NONE);
		l.setText("JNDI logical name:");

		this.txtDataSourceName = new Text(container, SWT.BORDER | SWT.SINGLE);
		this.txtDataSourceName.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		this.txtDataSourceName.addModifyListener(getAutoCommitModifyListener());

		this.radioGroup.add(this.rbDataSource, new Control[] {this.txtDataSourceName});

		this.rbConnection = new Button(container, SWT.RADIO);
		this.rbConnection.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).indent(0, 10).create());
		this.rbConnection.setText("Direct Connection");
		FontTools.changeFont(this.rbConnection, SWT.NONE, SWT.BOLD);

		// driver Label and Field
		l = new Label(container, SWT.NONE);
		l.setText("Driver:");

		// The combo is editable, so the six added class names are only suggestions. Any typed
		// driver class is accepted and later loaded by name in getConnection.
		this.txtDriver = new Combo(container, SWT.BORDER | SWT.SINGLE);
		this.txtDriver.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		this.txtDriver.setVisibleItemCount(10);
		this.txtDriver.add("com.ibm.db2.jcc.DB2Driver");
		this.txtDriver.add("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		this.txtDriver.add("oracle.jdbc.OracleDriver");
		this.txtDriver.add("org.apache.derby.jdbc.ClientDriver");
		this.txtDriver.add("org.apache.derby.jdbc.EmbeddedDriver");
		this.txtDriver.add("org.postgresql.Driver");
		this.txtDriver.addModifyListener(getAutoCommitModifyListener());
		// The page itself is the focus listener, which lets focusGained update the description
		// box. The JNDI name field and the checkbox are not registered.
		this.txtDriver.addFocusListener(this);

		// driver URL Label and Field
		l = new Label(container, SWT.NONE);
		l.setText("Connection URL:");

		this.txtConnectionURL = new Text(container, SWT.BORDER | SWT.SINGLE);
		this.txtConnectionURL.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		this.txtConnectionURL.addModifyListener(getAutoCommitModifyListener());
		this.txtConnectionURL.addFocusListener(this);

		// User Name Label and Field
		l = new Label(container, SWT.NONE);
		l.setText("User Name:");

		this.txtUserName = new Text(container, SWT.BORDER | SWT.SINGLE);
		this.txtUserName.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		this.txtUserName.addModifyListener(getAutoCommitModifyListener());
		this.txtUserName.addFocusListener(this);

		// Password Label and Field
		l = new Label(container, SWT.NONE);
		l.setText("Password:");

		this.txtPassword = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		this.txtPassword.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		this.txtPassword.addModifyListener(getAutoCommitModifyListener());
		this.txtPassword.addFocusListener(this);

		// checkbox to save password
		this.cbSavePassword = new Button(container, SWT.CHECK);
		this.cbSavePassword.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		this.cbSavePassword.setText("Save Password");
		this.cbSavePassword.addSelectionListener(getAutoCommitSelectionListener());

		this.radioGroup.add(this.rbConnection, new Control[] {this.txtDriver, this.txtConnectionURL, this.txtUserName, this.txtPassword, this.cbSavePassword});

		// Direct connection is the default choice; loadData switches to the data source radio when
		// a name is stored.
		this.radioGroup.select(this.rbConnection);

		this.rbDataSource.addSelectionListener(getAutoCommitSelectionListener());
		this.rbConnection.addSelectionListener(getAutoCommitSelectionListener());

		// Runs testConnection. Apart from an unsaved password, it reads the settings from the
		// configuration rather than from the widgets.
		Button btnCheckConnection = new Button(container, SWT.PUSH);
		btnCheckConnection.setText("Check connection");
		btnCheckConnection.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).span(2, 1).create());
		btnCheckConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				testConnection();
			}
		});

		l = new Label(container, SWT.NONE);
		l.setText("Description:");
		GridData gd = GridDataFactory.swtDefaults().span(2, 1).indent(0, 10).create();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);

		// Read-only and disabled, and it grabs space in both directions to fill the rest of the
		// page; only focusGained writes to it.
		this.txtDescription = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = 2;
		this.txtDescription.setLayoutData(gd);
		this.txtDescription.setEnabled(false);

		// The page control is set before refresh, which the base page provides.
		setControl(this.container);
		refresh();
	}


	/**
	 * Recognizes what text control the focus is or gone to and offers some information about the
	 * select entry.
	 * 
	 * @param e focusEvent
	 */
	@Override
	public void focusGained(FocusEvent e)
	{
		ConfigurationDescription confDesc = getConfigurationDescription();
		String description;

		// Without a configuration description, a placeholder text is shown for every field.
		if (confDesc == null) description = "<description not available>";

		else if (e.widget == this.txtConnectionURL)
			description = confDesc.getEntry("DB.ConnectionURL").getDescription();
		else if (e.widget == this.txtDriver)
			description = confDesc.getEntry("DB.Driver").getDescription();
		else if (e.widget == this.txtPassword)
			description = confDesc.getEntry("DB.Password").getDescription();
		else if (e.widget == this.txtUserName)
			description = confDesc.getEntry("DB.UserName").getDescription();
		else
			description = null;

		// Focus on any other widget leaves description null, so the box keeps its previous text.
		if (description != null) this.txtDescription.setText(description);
	}


	/**
	 * Retrieves a connection depending on whether a DataSource or a direct connection is
	 * configured.
	 * 
	 * @return the database connection
	 */
	public Connection getConnection() throws NamingException, SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException
	{
		// Values come from the configuration, not from the text fields, so the connection reflects
		// what was last written there. Only the radio, the save-password checkbox and an unsaved
		// password are read from the controls.
		ActivityConfiguration conf = getData().getConfiguration();
		if (this.rbDataSource.getSelection()) {
			String dataSourceName = conf.getString("DB.DataSourceName");
			
			// The context uses the JNDI environment of the running JVM; a failed lookup reaches
			// the caller as NamingException.
			Context ctx = new InitialContext();
			Object object = ctx.lookup(dataSourceName);
			// A null lookup result also fails, because instanceof is false for null. For example,
			// a bound String yields a message ending in "java.lang.String", and a null result
			// yields one ending in "null".
			if (! (object instanceof DataSource)) {
				String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
				msg = String.format(msg, dataSourceName, object == null ? null : object.getClass().getName());
				throw new NamingException(msg);
			}

			DataSource dataSource = (DataSource) object;
			return dataSource.getConnection();
		}

		String driver = conf.getString("DB.Driver");
		String connectionURL = conf.getString("DB.ConnectionURL");
		String userName = conf.getString("DB.UserName");
		String password;
		// With the box checked, the stored value is the encrypted form written by saveData and is
		// decoded here. If decoding throws GeneralSecurityException, the stored string itself is
		// used. With the box cleared, saveData stored "", so the typed text is taken straight from
		// the field.
		if (this.cbSavePassword.getSelection()) {
			password = conf.getString("DB.Password");
			try {
				password = ConfigurationTools.parsePassword(password);
			} catch (GeneralSecurityException e) {
				// ignore
			}
		} else {
			password = this.txtPassword.getText();
		}

		// Loading and instantiating the class by name initialises the JDBC driver so DriverManager
		// can find it. A missing class, a failed instantiation or an inaccessible constructor
		// throws the exception that testConnection maps to a message.
		Class.forName(driver).newInstance();
		return DriverManager.getConnection(connectionURL, userName, password);
	}


	/**
	 * Just nothing to do if focus changes to something else.
	 * 
	 * @param e focusEvent
	 */
	@Override
	public void focusLost(FocusEvent e)
	{
		// nothing to do here
	}


	/**
	 * Method called after the test connection button was pressed. This creates a temporary
	 * connection, closes it again and reports the result to the user.
	 */
	public void testConnection()
	{
		// Starts as null so the finally block has a value to pass even when getConnection throws.
		Connection con = null;

		try {
			con = getConnection();
			// The connection is opened only to prove it works. The result of JDBCTools.close
			// replaces con before closeQuietly runs in finally.
			con = JDBCTools.close(con);
			String msg = "Connection could be established.";
			MessageDialog.openInformation(this.container.getShell(), "Success", msg);
		} catch (SQLException ex) {
			String msg = "Unable to establish the connection.";
			ErrorDialogue.openError(this.container.getShell(), "Error", msg, ex);
		} catch (NamingException ex) {
			String msg = "Unable to establish the connection.";
			ErrorDialogue.openError(this.container.getShell(), "Error", msg, ex);
		} catch (ClassNotFoundException ex) {
			String msg = "Unable to find specified JDBC-driver. Please ensure the driver JAR is present in your /lib/jdbc directory.";
			ErrorDialogue.openError(this.container.getShell(), "Error", msg, ex);
		} catch (InstantiationException ex) {
			String msg = "Unable to load the specified JDBC-driver.";
			ErrorDialogue.openError(this.container.getShell(), "Error", msg, ex);
		} catch (IllegalAccessException ex) {
			String msg = "Unable to load the specified JDBC-driver.";
			ErrorDialogue.openError(this.container.getShell(), "Error", msg, ex);
		} finally {
			// Runs on every path, including when an uncaught exception propagates.
			JDBCTools.closeQuietly(con);
		}
	}


	@Override
	protected void loadData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// A stored DB.DataSourceName, even an empty one, selects data source mode and leaves the
		// connection fields untouched. Otherwise each connection key fills its field, with null
		// becoming "".
		if (conf.getString("DB.DataSourceName") != null) {
			this.txtDataSourceName.setText(conf.getString("DB.DataSourceName"));
			this.radioGroup.select(this.rbDataSource);
		} else {
			if (conf.getString("DB.Driver") == null)
				this.txtDriver.setText("");
			else
				this.txtDriver.setText(conf.getString("DB.Driver"));
			// Fixed entries are locked: the driver combo is disabled, and the text fields below
			// become read-only.
			this.txtDriver.setEnabled(!conf.isFixed("DB.Driver"));

			if (conf.getString("DB.ConnectionURL") == null)
				this.txtConnectionURL.setText("");
			else
				this.txtConnectionURL.setText(conf.getString("DB.ConnectionURL"));
			this.txtConnectionURL.setEditable(!conf.isFixed("DB.ConnectionURL"));

			if (conf.getString("DB.UserName") == null)
				this.txtUserName.setText("");
			else
				this.txtUserName.setText(conf.getString("DB.UserName"));
			this.txtUserName.setEditable(!conf.isFixed("DB.UserName"));

			String password = conf.getString("DB.Password");
			// A missing or empty password means none was saved, so the checkbox is cleared.
			// Otherwise the value is decoded tolerantly and the box is checked. This mirrors
			// saveData, which writes "" when the box is off.
			if (password == null || password.length() == 0) {
				this.txtPassword.setText("");
				this.cbSavePassword.setSelection(false);
			} else {
				password = ConfigurationTools.parsePasswordTolerant(password);
				this.txtPassword.setText(password);
				this.cbSavePassword.setSelection(true);
			}
			this.txtPassword.setEditable(!conf.isFixed("DB.Password"));
			// The checkbox follows the password's fixed flag, because it decides whether that
			// entry is written.
			this.cbSavePassword.setEnabled(!conf.isFixed("DB.Password"));

			this.radioGroup.select(this.rbConnection);
		}
	}


	@Override
	protected void saveData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// Only the mode whose radio is selected is saved; if neither radio is selected, the
		// configuration is left unchanged.
		if (this.rbDataSource.getSelection()) {
			// A fixed key keeps its configured value; the check guards only this write, so the
			// removals below still run.
			if (!conf.isFixed("DB.DataSourceName"))
			{
				conf.setString("DB.DataSourceName", this.txtDataSourceName.getText());
			}
			conf.remove("DB.Driver");
			conf.remove("DB.ConnectionURL");
			conf.remove("DB.UserName");
			conf.remove("DB.Password");

		} else if (this.rbConnection.getSelection()) {
			if (!conf.isFixed("DB.Driver"))
			{
				conf.setString("DB.Driver", this.txtDriver.getText());
			}
			if (!conf.isFixed("DB.ConnectionURL"))
			{
				conf.setString("DB.ConnectionURL", this.txtConnectionURL.getText());
			}
			if (!conf.isFixed("DB.UserName"))
			{
				conf.setString("DB.UserName", this.txtUserName.getText());
			}
			// For example, with the box checked and "secret" typed, the result of
			// encryptPassword("secret") is stored. With the box cleared, "" is stored, which
			// loadData reads as no saved password and getConnection replaces with the field's
			// text.
			if (!conf.isFixed("DB.Password")) {
				if (this.cbSavePassword.getSelection()) {
					String password = this.txtPassword.getText();
					try {
						password = ConfigurationTools.encryptPassword(password);
					} catch (GeneralSecurityException ex) {
						// An encryption failure aborts the save with an unchecked exception, so no
						// password value is written.
						throw new RuntimeException("Could not encrypt the password.", ex);
					}
					conf.setString("DB.Password", password);
				} else {
					conf.setString("DB.Password", "");
				}
			}

			// Without this removal, loadData would find the name and reopen the page in data
			// source mode.
			conf.remove("DB.DataSourceName");
		}
	}

}
