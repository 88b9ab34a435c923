/*
 * Builds a wizard page where the user enters a web service URL, chooses whether to accept
 * untrusted certificates, and picks either no WS-Security or a username/password pair. Every text
 * edit and radio change runs enable, which rechecks the URL and switches the credential fields on
 * or off, and then setComplete, which decides page completion from urlValid and the credential
 * fields. loadData copies the configuration's WebServiceURL, AllowUntrusted and WSS.* values into
 * the widgets, and saveData writes them back under the same keys.
 */
package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for selecting a URL and a WS-Security scheme
 */
public class WsSecurityPage extends ExecutableComponentWizardPage implements ModifyListener, SelectionListener
{

	/**
	 * Passed to the superclass as this page's name.
	 */
	public static final String	PAGE_NAME	= "de.bellero.webservice.AxisWS#security";

	protected Text					url;

	protected Label					urlLabel;

	protected Label					urlHint;

	/**
	 * Written only by setUrlValid and read by setComplete, so the URL has to be rechecked before
	 * completion is recomputed, which is the order modifyText and the selection handlers use.
	 */
	protected boolean				urlValid;

	protected Button				disabled;

	protected Button				upTuple;

	protected Text					userName;

	protected Text					password;

	protected Button				allowUntrusted;


	public WsSecurityPage(ExecutableComponentWizard pageSet, String title)
	{
		super(pageSet, PAGE_NAME);
		setTitle(title);
		setDescription("Set the web service URL and optionally WS-Security data.");
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);

		Layout layout = new GridLayout(3, false);

		container.setLayout(layout);

		/*
		 * The web service URL
		 */
		urlLabel = new Label(container, SWT.NONE);
		urlLabel.setText("Web Service URL");

		// The text spans the two remaining columns of the three-column grid, so the label and
		// field fill one row.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		url = new Text(container, SWT.SINGLE | SWT.BORDER);
		url.setLayoutData(gridData);
		url.addModifyListener(this);

		allowUntrusted = new Button(container, SWT.CHECK);
		allowUntrusted.setText("Allow untrusted certificates.");

		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		allowUntrusted.setLayoutData(gridData);
		allowUntrusted.setSelection(false);

		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		gridData.widthHint = 300;
		Label label = new Label(container, SWT.WRAP);
		label.setText("When using HTTPS and not allowing untrusted certificates, the corresponding certificates have to be in the key store or the web service call will fail.");
		label.setLayoutData(gridData);

		/*
		 * WSS
		 */
		label = new Label(container, SWT.NONE);
		label.setText("WS-Security");
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1);
		label.setLayoutData(gridData);

		disabled = new Button(container, SWT.RADIO);
		disabled.setText("Disabled");
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1);
		disabled.setLayoutData(gridData);
		disabled.addSelectionListener(this);
		disabled.setSelection(true);

		upTuple = new Button(container, SWT.RADIO);
		upTuple.setText("Username/Password");
		// Spanning two rows keeps the first column taken, so the Username and Password label/field
		// pairs both land in columns two and three beside this radio.
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2);
		upTuple.setLayoutData(gridData);
		upTuple.addSelectionListener(this);

		gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		label = new Label(container, SWT.NONE);
		label.setText("Username");
		label.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		userName = new Text(container, SWT.SINGLE | SWT.BORDER);
		userName.setLayoutData(gridData);
		userName.addModifyListener(this);

		gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		label = new Label(container, SWT.NONE);
		label.setText("Password");
		label.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		password = new Text(container, SWT.SINGLE | SWT.BORDER);
		password.setLayoutData(gridData);
		password.addModifyListener(this);

		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 10);
		urlHint = new Label(container, SWT.WRAP);
		urlHint.setForeground(urlHint.getDisplay().getSystemColor(SWT.COLOR_RED));
		urlHint.setText("You need to enter a valid Web Service URL!");
		urlHint.setLayoutData(gridData);

		// This must run after every widget exists, because setUrlValid colours urlLabel and shows
		// or hides urlHint; with the field still empty, new URL("") throws, so the page opens with
		// a red label and a visible hint.
		enable();

		setControl(container);

		refresh();
	}

	/**
	 * Checks the entered URL and marks the URL label and hint accordingly.
	 */
	protected void setUrlValid()
	{
		try
		{
			// Only the syntax and protocol are checked here; no connection is opened and the
			// object is discarded.
			new URL(url.getText());

			urlLabel.setForeground(urlLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK));

			urlValid = true;
			urlHint.setVisible(false);
		}
		catch (MalformedURLException e)
		{
			urlLabel.setForeground(urlLabel.getDisplay().getSystemColor(SWT.COLOR_RED));

			urlValid = false;
			urlHint.setVisible(true);
		}
	}

	/**
	 * The page is complete for a valid URL and either disabled WS-Security or
	 * non-empty username and password.
	 */
	protected void setComplete()
	{
		String user = userName.getText();
		String pwd = password.getText();

		// Example: with Username/Password selected, user "a" and an empty password, the inner test
		// is false and the page stays incomplete even with a valid URL; with Disabled selected,
		// the page is complete whenever urlValid is true.
		setPageComplete((disabled.getSelection() || (user != null && !user.isEmpty() && pwd != null && !pwd.isEmpty()))
				&& urlValid);
	}

	protected void enable()
	{
		setUrlValid();
		userName.setEnabled(upTuple.getSelection());
		password.setEnabled(upTuple.getSelection());
	}

	@Override
	protected void pageLeave(boolean forward)
	{
		// The direction is ignored, so the page commits whether the user moves forward or back.
		commit();
	}

	@Override
	public void modifyText(ModifyEvent e)
	{
		enable();
		setComplete();
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		enable();
		setComplete();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		enable();
		setComplete();
	}

	@Override
	protected void loadData()
	{
		// general web service URL
		ActivityConfiguration conf = getData().getConfiguration();
		String value = conf.getString("WebServiceURL");
		// When stringValid rejects the stored value, the field keeps whatever text it already had.
		if (ConfigurationTools.stringValid(value))
			url.setText(value);

		setUrlValid();
		setComplete();

		// allow untrusted
		Boolean untrusted = conf.getBoolean("AllowUntrusted");
		// Without a stored value the checkbox keeps its current state, which is unchecked after
		// createControl.
		if (untrusted != null)
			allowUntrusted.setSelection(untrusted.booleanValue());

		// WSS
		disabled.setSelection(true);
		// The radios are reset to Disabled first, so only a valid stored username or password
		// switches the page to Username/Password mode, and either one alone is enough.
		upTuple.setSelection(false);

		value = conf.getString("WSS.UserName");
		if (ConfigurationTools.stringValid(value))
		{
			disabled.setSelection(false);
			upTuple.setSelection(true);

			userName.setText(value);
		}

		value = conf.getString("WSS.Password");
		if (ConfigurationTools.stringValid(value))
		{
			disabled.setSelection(false);
			upTuple.setSelection(true);

			password.setText(value);
		}

		// Calling setSelection from code fires no selection event in SWT, so enable is called here
		// to match the credential fields' enabled state to the loaded radio choice.
		enable();
	}

	@Override
	protected void saveData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// general web service URL
		conf.setString("WebServiceURL", url.getText());

		// allow untrusted certificates
		conf.setBoolean("AllowUntrusted", allowUntrusted.getSelection());

		// WSS
		if (upTuple.getSelection())
		{
			conf.setString("WSS.UserName", userName.getText());
			conf.setString("WSS.Password", password.getText());
		}
		else
		{
			// With WS-Security disabled, both keys are overwritten with empty strings instead of
			// keeping earlier credentials.
			conf.setString("WSS.UserName", "");
			conf.setString("WSS.Password", "");
		}
	}

}
