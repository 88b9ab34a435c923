/*
 * A wizard page that lets the user reach a database in one of three ways: a JNDI logical name, a
 * JDBC data source service looked up through the platform client service, or a direct connection
 * built from driver class, URL, user name and password. The choice and its settings live in the
 * activity configuration under "DB.*" keys. loadData picks a radio option from whichever key is
 * present and fills the widgets, and saveData writes the selected option's keys and removes the
 * keys of the others. getConnection reads those configuration keys rather than the text fields, so
 * what it connects with is the last saved state. createControl must run before the other methods,
 * since they all use its widgets.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.ErrorDialogue;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
 * This wizard page contains elements for specifying an sql connection.
 * 
 */
public class DACConnectionPage extends ExecutableComponentWizardPage {

	/**
	 * Passed to the superclass constructor as this page's name.
	 */
	public final static String PAGE_NAME = "de.bellero.db.SQL#connection";

	protected Button rbDataSource;
	protected Text txtDataSourceName;

	protected Button rbJdbcDataSource;
	protected Text txtJdbcDataSourceName;

	protected Button rbConnection;
	protected Combo txtDriver;
	protected Text txtConnectionURL;
	private Button bnConnectionURLTemplate;
	protected Text txtUserName;
	protected Text txtPassword;
	protected Button cbSavePassword;

	protected RadioGroupManager radioGroup;
	/**
	 * Maps a driver class name to a URL template; keys fill the driver combo and lookups decide
	 * whether the Template button is usable. Being a HashMap, the combo lists drivers in hash
	 * iteration order, not the order they are put here.
	 */
	protected final Map<String, String> drivers;
	Composite container;

	public DACConnectionPage(ExecutableComponentWizard pageSet, String title) {
		super(pageSet, PAGE_NAME);
		setTitle(title);
		setDescription("Specify your SQL connection settings here");
		drivers = new HashMap<String, String>(8);
		drivers.put("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://<host>[:<port>]/<database>");
		drivers.put("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://<host>[\\<instance>][:<port>];databaseName=<database>");
		drivers.put("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@<host>[:<port>]:<SID>");
		drivers.put("org.apache.derby.jdbc.ClientDriver", "jdbc:derby://<host>[:<port>]/<directory>;create=true");
		drivers.put("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:<directory>;create=true");
		drivers.put("org.h2.Driver", "jdbc:h2:[file:][<path>]<databaseName>");
		drivers.put("org.postgresql.Driver", "jdbc:postgresql://<host>[:<port>]/<database>");
		drivers.put("com.mysql.jdbc.Driver", "jdbc:mysql://<host>[:<port>]/<database>");
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		// Three columns: a label, a field, and a third cell used by the template button; rows that
		// have no button span the field over two columns.
		container.setLayout(new GridLayout(3, false));
		// Created before the radio buttons; each radioGroup.add call below pairs one radio button
		// with the controls belonging to that option.
		radioGroup = new RadioGroupManager(container);

		// Data source
		rbDataSource = new Button(container, SWT.RADIO);
		rbDataSource.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		rbDataSource.setText("Data Source");
		FontTools.changeFont(rbDataSource, SWT.NORMAL, SWT.BOLD);

		new Label(container, SWT.NONE).setText("JNDI logical name:");
		txtDataSourceName = new Text(container, SWT.BORDER | SWT.SINGLE);
		txtDataSourceName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		txtDataSourceName.addModifyListener(getAutoCommitModifyListener());
		radioGroup.add(rbDataSource, txtDataSourceName);

		// JDBC data source
		rbJdbcDataSource = new Button(container, SWT.RADIO);
		rbJdbcDataSource.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		rbJdbcDataSource.setText("JDBC Data Source Service");
		FontTools.changeFont(rbJdbcDataSource, SWT.NORMAL, SWT.BOLD);

		new Label(container, SWT.NONE).setText("JDBC data source service name:");
		txtJdbcDataSourceName = new Text(container, SWT.BORDER | SWT.SINGLE);
		txtJdbcDataSourceName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		txtJdbcDataSourceName.addModifyListener(getAutoCommitModifyListener());
		radioGroup.add(rbJdbcDataSource, txtJdbcDataSourceName);

		// Connection parameters
		rbConnection = new Button(container, SWT.RADIO);
		// The extra top indent of 10 pixels sets the direct connection block apart from the two
		// rows above.
		rbConnection.setLayoutData(GridDataFactory.swtDefaults().span(3, 1).indent(0, 10).create());
		rbConnection.setText("Direct Connection");
		FontTools.changeFont(rbConnection, SWT.NORMAL, SWT.BOLD);

		new Label(container, SWT.NONE).setText("Driver:");
		txtDriver = new Combo(container, SWT.BORDER | SWT.DROP_DOWN);
		txtDriver.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		txtDriver.setVisibleItemCount(10);
		// initialize drivers combo (referenced in radio group)
		for (String driver : drivers.keySet()) {
			txtDriver.add(driver);
		}
		txtDriver.addModifyListener(getAutoCommitModifyListener());
		// The Template button is enabled only when the combo text exactly matches a known driver
		// key, e.g. "org.h2.Driver" enables it while "org.h2.driver" or a typed custom class
		// disables it.
		txtDriver.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				String driver = txtDriver.getText();
				String template = drivers.get(driver);
				// bnConnectionURLTemplate is created further down; this works only because the
				// combo text is not modified before that point.
				bnConnectionURLTemplate.setEnabled(template != null);
			}
		});

		new Label(container, SWT.NONE).setText("Connection URL:");
		txtConnectionURL = new Text(container, SWT.BORDER | SWT.SINGLE);
		// Spans a single column so the template button fits in the third cell of the same row.
		txtConnectionURL.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		txtConnectionURL.addModifyListener(getAutoCommitModifyListener());
		bnConnectionURLTemplate = new Button(container, SWT.PUSH);
		bnConnectionURLTemplate.setText("< Template");
		bnConnectionURLTemplate.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				String driver = txtDriver.getText();
				String template = drivers.get(driver);
				// Replaces any typed URL with the raw template; placeholders such as <host> and
				// optional parts in brackets must still be edited by hand. The lookup is non-null
				// because the button is enabled only for known drivers.
				txtConnectionURL.setText(template);
			}
		});

		new Label(container, SWT.NONE).setText("User Name:");
		txtUserName = new Text(container, SWT.BORDER | SWT.SINGLE);
		txtUserName.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		txtUserName.addModifyListener(getAutoCommitModifyListener());

		new Label(container, SWT.NONE).setText("Password:");
		int style = SWT.BORDER | SWT.PASSWORD | SWT.SINGLE;
		txtPassword = new Text(container, style);
		txtPassword.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		txtPassword.addModifyListener(getAutoCommitModifyListener());

		cbSavePassword = new Button(container, SWT.CHECK);
		cbSavePassword.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
		cbSavePassword.setText("Save Password");
		cbSavePassword.addSelectionListener(getAutoCommitSelectionListener());
		radioGroup.add(rbConnection, txtDriver, txtConnectionURL, txtUserName, txtPassword, cbSavePassword);
		// Direct connection is the default choice; loadData may select another option from the
		// stored configuration.
		radioGroup.select(rbConnection);

		// Radio buttons
		rbDataSource.addSelectionListener(getAutoCommitSelectionListener());
		rbJdbcDataSource.addSelectionListener(getAutoCommitSelectionListener());
		rbConnection.addSelectionListener(getAutoCommitSelectionListener());

		// Check connection button
		Button btnCheckConnection = new Button(container, SWT.PUSH);
		btnCheckConnection.setText("Check Connection");
		btnCheckConnection.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).span(3, 1).create());
		btnCheckConnection.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});

		setControl(container);

		// Called after setControl, once every widget referenced by loadData exists.
		refresh();
	}

	/**
	 * Opens a connection using the data gathered by the UI elements.
	 * 
	 * @return A database connection.
	 */
	public Connection getConnection() throws DriverNotFoundException, NamingException,
			ServiceNotKnownException, SQLException {
		Connection con = null;
		// Values come from the configuration, not the widgets; edits only count here after they
		// have been saved.
		ActivityConfiguration conf = getData().getConfiguration();
		if (rbDataSource.getSelection()) {
			// data source
			String dataSourceName = conf.getString("DB.DataSourceName");
			Object object = null;
			// A blank name skips the lookup, leaving object null, which then fails the instanceof
			// check below.
			if (StringTools.hasValue(dataSourceName)) {
				Context ctx = new InitialContext();
				object = ctx.lookup(dataSourceName);
			}
			if (!(object instanceof DataSource)) {
				String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
				// If the lookup returns, say, a String, the message names java.lang.String; for a
				// blank name the class part reads "null".
				msg = String.format(msg, dataSourceName, object == null ? null : object.getClass().getName());
				throw new NamingException(msg);
			}
			DataSource dataSource = (DataSource) object;
			con = dataSource.getConnection();
		} else if (rbJdbcDataSource.getSelection()) {
			// JDBC data source
			String dataSourceName = conf.getString("DB.JDBCDataSourceService");
			// A blank service name is turned into null before it is passed to getService.
			if (!StringTools.hasValue(dataSourceName)) {
				dataSourceName = null;
			}
			ADEPT2ClientService service = (ADEPT2ClientService) Activator.getDefault().getActivityManagerService();
			SessionToken session = service.getSessionToken();
			JDBCDataSource dataSource = service.getService(session, dataSourceName, JDBCDataSource.class);
			con = dataSource.getConnection(true);
		} else {
			// direct connection
			String driver = conf.getString("DB.Driver");
			if (!StringTools.hasValue(driver)) {
				driver = null;
			}
			String connectionURL = conf.getString("DB.ConnectionURL");
			if (!StringTools.hasValue(connectionURL)) {
				connectionURL = null;
			}

			String userName = conf.getString("DB.UserName");
			if (!StringTools.hasValue(userName)) {
				userName = null;
			}

			// With "Save Password" checked the stored value is decoded by parsePasswordTolerant;
			// otherwise the field text is used, because saveData stores an empty password in that
			// case.
			String password;
			if (cbSavePassword.getSelection()) {
				password = conf.getString("DB.Password");
				password = ConfigurationTools.parsePasswordTolerant(password);
			} else {
				password = txtPassword.getText();
			}
			// An empty password, like the other blank settings above, is passed on as null.
			if (!StringTools.hasValue(password)) {
				password = null;
			}
			// Drivers are resolved against the plugin's lib directory; loadDriver must run before
			// getConnection so the driver class is available.
			DriverManager driverManager = DriverManager.getInstance(Activator.getDefault().getLibDir());
			driverManager.loadDriver(driver);
			con = driverManager.getConnection(connectionURL, userName, password);
		}
		return con;
	}

	/**
	 * Opens a connection using the current settings and reports the outcome to
	 * the user.
	 */
	public void testConnection() {
		Connection con = null;
		try {
			con = getConnection();
			// The result of close is assigned back so the finally block sees it rather than the
			// connection already handed to close.
			con = JDBCTools.close(con);
			String msg = "Connection could be established.";
			MessageDialog.openInformation(container.getShell(), "Success", msg);
		} catch (SQLException ex) {
			String msg = "Unable to establish the connection.";
			ErrorDialogue.openError(container.getShell(), "Error", msg, ex);
		} catch (NamingException ex) {
			String msg = "Unable to establish the connection.";
			ErrorDialogue.openError(container.getShell(), "Error", msg, ex);
		} catch (ServiceNotKnownException snke) {
			String msg = "Unable to establish the connection, the service cannot be found at the BelleRo platform.";
			ErrorDialogue.openError(container.getShell(), "Error", msg, snke);
		} catch (DriverNotFoundException ex) {
			// A ClassNotFoundException cause means the driver class could not be found, so the
			// message points to the driver JAR location; any other cause gets a generic message.
			if (ex.getCause() instanceof ClassNotFoundException) {
				String msg = "Unable to find specified JDBC-driver. Please ensure the driver JAR is present in your /lib/jdbc directory.";
				ErrorDialogue.openError(container.getShell(), "Error", msg, ex);
			} else {
				String msg = "Unable to load the specified JDBC-driver.";
				ErrorDialogue.openError(container.getShell(), "Error", msg, ex);
			}
		} finally {
			// Covers the paths where getConnection succeeded but a later step threw before the
			// connection was closed.
			JDBCTools.closeQuietly(con);
		}
	}

	@Override
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();
		// Precedence is DataSourceName, then JDBCDataSourceService, then direct connection; a key
		// that is present selects its option even when its value is empty. In the first two cases
		// the direct-connection widgets keep their current contents.
		if (conf.getString("DB.DataSourceName") != null) {
			txtDataSourceName.setText(conf.getString("DB.DataSourceName"));
			radioGroup.select(rbDataSource);
		} else if (conf.getString("DB.JDBCDataSourceService") != null) {
			txtJdbcDataSourceName.setText(conf.getString("DB.JDBCDataSourceService"));
			radioGroup.select(rbJdbcDataSource);
		} else {
			if (conf.getString("DB.Driver") == null) {
				txtDriver.setText("");
			} else {
				txtDriver.setText(conf.getString("DB.Driver"));
			}
			// A fixed key locks its widget; the combo is disabled, while the text fields are only
			// made read-only.
			txtDriver.setEnabled(!conf.isFixed("DB.Driver"));
			if (conf.getString("DB.ConnectionURL") == null) {
				txtConnectionURL.setText("");
			} else {
				txtConnectionURL.setText(conf.getString("DB.ConnectionURL"));
			}
			txtConnectionURL.setEditable(!conf.isFixed("DB.ConnectionURL"));
			if (conf.getString("DB.UserName") == null) {
				txtUserName.setText("");
			} else {
				txtUserName.setText(conf.getString("DB.UserName"));
			}
			txtUserName.setEditable(!conf.isFixed("DB.UserName"));
			String password = conf.getString("DB.Password");
			// A non-empty stored password means it was saved, so the checkbox is ticked and the
			// decoded value is shown; empty or missing leaves both cleared.
			if ((password == null) || (password.length() == 0)) {
				txtPassword.setText("");
				cbSavePassword.setSelection(false);
			} else {
				password = ConfigurationTools.parsePasswordTolerant(password);
				txtPassword.setText(password);
				cbSavePassword.setSelection(true);
			}
			txtPassword.setEditable(!conf.isFixed("DB.Password"));
			// The checkbox follows the same fixed flag as the password, since toggling it changes
			// what saveData stores under DB.Password.
			cbSavePassword.setEnabled(!conf.isFixed("DB.Password"));
			radioGroup.select(rbConnection);
		}
	}

	@Override
	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();
		// Each branch writes only keys that are not fixed and removes the keys of the other
		// options, so loadData later selects the same option.
		if (rbDataSource.getSelection()) {
			// data source
			if (!conf.isFixed("DB.DataSourceName")) {
				conf.setString("DB.DataSourceName", txtDataSourceName.getText());
			}
			conf.remove("DB.JDBCDataSourceService");
			conf.remove("DB.Driver");
			conf.remove("DB.ConnectionURL");
			conf.remove("DB.UserName");
			conf.remove("DB.Password");
		} else if (rbJdbcDataSource.getSelection()) {
			// JDBC data source
			if (!conf.isFixed("DB.JDBCDataSourceService")) {
				conf.setString("DB.JDBCDataSourceService", txtJdbcDataSourceName.getText());
			}
			conf.remove("DB.DataSourceName");
			conf.remove("DB.Driver");
			conf.remove("DB.ConnectionURL");
			conf.remove("DB.UserName");
			conf.remove("DB.Password");
		} else if (rbConnection.getSelection()) {
			// direct connection
			if (!conf.isFixed("DB.Driver")) {
				conf.setString("DB.Driver", txtDriver.getText());
			}
			if (!conf.isFixed("DB.ConnectionURL")) {
				conf.setString("DB.ConnectionURL", txtConnectionURL.getText());
			}
			if (!conf.isFixed("DB.UserName")) {
				conf.setString("DB.UserName", txtUserName.getText());
			}
			if (!conf.isFixed("DB.Password")) {
				// When checked, the password is stored encrypted; when unchecked an empty string
				// is stored, which loadData reads as "not saved" and getConnection replaces with
				// the field text.
				if (cbSavePassword.getSelection()) {
					String password = txtPassword.getText();
					try {
						password = ConfigurationTools.encryptPassword(password);
					} catch (GeneralSecurityException ex) {
						// Wraps the checked exception, since saveData declares none.
						throw new RuntimeException("Could not encrypt the password.", ex);
					}
					conf.setString("DB.Password", password);
				} else {
					conf.setString("DB.Password", "");
				}
			}
			conf.remove("DB.DataSourceName");
			conf.remove("DB.JDBCDataSourceService");
		}
	}
}
