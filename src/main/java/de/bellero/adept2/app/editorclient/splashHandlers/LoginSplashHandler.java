/*
 * Replaces the splash screen with a login form and blocks workbench startup until the user is
 * authenticated. init builds the form and runs the SWT event loop. The OK button starts a
 * background thread that either authenticates or fetches session factories, stores a numeric
 * status in loginStatus and wakes the display; the loop then acts on that status on the UI thread.
 * Login has two steps: the credentials yield the user's org positions, then one session factory is
 * fetched for each chosen position. After success, the first factory goes to the client service
 * and a monitor from getBundleProgressMonitor drives a loading bar.
 */
package de.bellero.adept2.app.editorclient.splashHandlers;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.splash.AbstractSplashHandler;

@SuppressWarnings("restriction")
public class LoginSplashHandler extends AbstractSplashHandler
{

	/**
	 * Chooses a checkbox table (several positions) over a read-only combo (one position); init
	 * resets it to false before the form is built, so the combo is what appears.
	 */
	private boolean						multipleOrgPositionSelectionEnabled				= false;

	/**
	 * Credentials taken from the form, or pre-filled by the constructor; password is read again
	 * when session factories are fetched.
	 */
	String								userName;
	String								password;
	/**
	 * Captured in init so the progress monitor can run its updates on the UI thread.
	 */
	Display								display;

	/**
	 * Pixel sizes and column count for the three-column login grid.
	 */
	private static final int			F_LABEL_HORIZONTAL_INDENT						= 205;
	private static final int			F_BUTTON_WIDTH_HINT								= 90;
	private static final int			F_TEXT_WIDTH_HINT								= 175;
	private static final int			F_COLUMN_COUNT									= 3;
	private static final int			VERTICAL_INDENT									= 10;

	private Composite					parentComposite, loginComposite;
	private Text						fTextUsername, fTextPassword;
	private Button						fButtonOK, fButtonCancel;
	private Combo						comboOrgPos;
	private Label						orgPosLabel;
	private ComboViewer					comboViewerOrgPos;
	private Table						tableOrgPos;
	private CheckboxTableViewer			tableViewerOrgPos;

	/**
	 * Once set, it ends doEventLoop and lets getClientSessionFactory return a value.
	 */
	private boolean						wasAuthenticationSuccessful;

	/**
	 * When false, the org position step is skipped and factories are fetched for every position
	 * returned by authentication.
	 */
	private boolean						orgPositionSelectionEnabled						= true;

	/**
	 * Filled by login from the authentication result; feeds the position viewer or, with selection
	 * disabled, the factory retrieval.
	 */
	List<QualifiedAgent>				positions;
	/**
	 * One factory per chosen position, in list order; only index 0 is passed on through
	 * getClientSessionFactory.
	 */
	ClientSessionFactory[]				clientSessionFactories;

	/**
	 * Set on the worker thread in login; authentication is reused later to obtain the session
	 * factories.
	 */
	private ClientService				service;
	private Authentication				authentication;

	private Label						progressLabel;
	private ProgressBar					progressBar;

	// -1: idle, 1: session factories retrieved, 2: login failed, 3: authenticated, org position pending
	volatile int						loginStatus										= -1;
	/**
	 * Shown only after authentication; its maximum and selection come from the monitor built in
	 * getBundleProgressMonitor.
	 */
	ProgressBar							workbenchProgressBar;
	private Label						workbenchProgressLabel;

	/**
	 * Decides what the OK button does: authenticate the credentials, or fetch factories for the
	 * selected positions.
	 */
	private Mode						mode											= Mode.AUTHENTICATION;

	/**
	 * Pre-fills the credentials from an optional properties resource next to this class; with no
	 * resource both fields stay null and the text boxes start empty.
	 */
	public LoginSplashHandler()
	{
		parentComposite = null;
		loginComposite = null;
		fTextUsername = null;
		fTextPassword = null;
		fButtonOK = null;
		fButtonCancel = null;
		wasAuthenticationSuccessful = false;

		// Read or parse errors are ignored, keeping whatever values were already assigned.
		try (InputStream demoCredentials = getClass().getResourceAsStream("demoCredentials.properties"))
		{
			if (demoCredentials != null)
			{
				Configuration dc = ConfigurationTools.newPropertiesConfiguration(demoCredentials);
				this.userName = dc.getString("userName");
				// A missing password key, or one that parsePassword cannot decode, leaves an empty
				// password rather than null.
				if (ConfigurationTools.propertyValuePresent(dc, "password"))
				{
					try
					{
						this.password = ConfigurationTools.parsePassword(dc, "password");
					}
					catch (GeneralSecurityException e)
					{
						this.password = "";
					}
				}
				else
				{
					this.password = "";
				}
			}
		}
		catch (IOException ignore)
		{
		}
		catch (ConfigurationException ignore)
		{
		}
	}

	@Override
	public void init(Shell splash)
	{
		// The display is kept so the progress monitor's syncExec calls have a target.
		display = splash.getDisplay();
		super.init(splash);
		configureUISplash();

		// Forced back to false here, so createUI builds the combo variant.
		multipleOrgPositionSelectionEnabled = false;
		createUI();
		createUIListeners();

		splash.layout(true);

		// Run the event loop until the authentication succeeded
		doEventLoop();
		// Reached only after loginSuccess, so the loading bar replaces the authentication
		// progress.
		toggleWorkbenchProgress(true);
	}

	/**
	 * Returns a monitor whose beginTask sets the loading bar's maximum and whose worked adds to a
	 * running total shown as the bar's selection. Updates go through syncExec, which blocks the
	 * caller until the UI thread applies them. For example, beginTask(name, 100) followed by
	 * worked(10) twice leaves the bar at 20 of 100. Cancellation is never reported and the other
	 * callbacks do nothing.
	 */
	public IProgressMonitor getBundleProgressMonitor()
	{
		return new IProgressMonitor()
		{
			// Kept as a running total because worked receives increments, not absolute progress.
			int	worked	= 0;

			@Override
			public void beginTask(String name, final int totalWork)
			{
				display.syncExec(new Runnable()
				{

					@Override
					public void run()
					{
						workbenchProgressBar.setMaximum(totalWork);

					}
				});
			}

			@Override
			public void done()
			{
				// Do nothing
			}

			public void internalWorked(double work)
			{
				// Do nothing
			}

			public boolean isCanceled()
			{
				return false;
			}

			public void setCanceled(boolean value)
			{
				// Do nothing
			}

			@Override
			public void setTaskName(String name)
			{
				// Do nothing
			}

			public void subTask(String name)
			{
				// Do nothing
			}

			@Override
			public void worked(int work)
			{
				worked += work;
				display.syncExec(new Runnable()
				{

					@Override
					public void run()
					{
						workbenchProgressBar.setSelection(worked);
					}
				});
			}
		};
	}

	/**
	 * Dispatches pending events. When the queue is empty, it checks the loginStatus set by a
	 * worker thread, handles it, and then sleeps until the next event or a wake from the worker.
	 * Each handler resets loginStatus to -1, except that loginOrgPosition can leave 1 or 2 for the
	 * next pass.
	 */
	private void doEventLoop()
	{
		Shell splash = getSplash();
		while (!wasAuthenticationSuccessful)
		{
			if (!splash.getDisplay().readAndDispatch())
			{
				// Status 1 ends the loop because loginSuccess sets wasAuthenticationSuccessful; 2
				// shows an error and waits for another try; 3 moves on to the org position step.
				if (loginStatus == 1)
					loginSuccess();
				else if (loginStatus == 2)
					loginFailure();
				else if (loginStatus == 3)
				{
					loginOrgPosition();
				}
				splash.getDisplay().sleep();
			}
		}

	}

	private void createUIListeners()
	{
		createUIListenersButtonOK();
		createUIListenersButtonCancel();
	}

	private void createUIListenersButtonCancel()
	{
		fButtonCancel.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleButtonCancelWidgetSelected();
			}
		});
	}

	/**
	 * Closes the display and ends the whole JVM with status 0, so the workbench never starts.
	 */
	void handleButtonCancelWidgetSelected()
	{
		getSplash().getDisplay().close();
		System.exit(0);

	}

	private void createUIListenersButtonOK()
	{
		fButtonOK.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleButtonOKWidgetSelected();

			}
		});
	}

	/**
	 * The slow call runs on a new thread so the splash stays responsive. The thread touches no
	 * widgets: it sets fields and loginStatus, then wakes the display, and all widget changes
	 * happen back in doEventLoop. The text fields are read here because this runs on the UI
	 * thread.
	 */
	void handleButtonOKWidgetSelected()
	{
		if (mode == Mode.AUTHENTICATION)
		{
			userName = fTextUsername.getText();
			password = fTextPassword.getText();

			// Shown here and hidden by whichever handler processes the resulting status.
			toggleCheckProgress(true);

			Thread t = new Thread()
			{
				public void run()
				{
					boolean loginSuccess = login(userName, password); // do
																		// login
					if (loginSuccess)
					{
						loginStatus = 3;
					}
					else
					{
						loginStatus = 2;
					}
					// wake ends the display's sleep, so the loop sees the new status even when
					// there is no user input.
					getSplash().getDisplay().wake();
				}
			};

			t.start();
		}
		else
		{
			toggleCheckProgress(true);
			// The selection is read on the UI thread before the worker starts; the worker uses
			// only this list.
			final List<QualifiedAgent> selectedOrgPositions = getSelectedOrgPositions();

			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						clientSessionFactories = retrieveSessionFactoriesFor(selectedOrgPositions);
						// A failure for any one position fails the whole step; the mode stays in
						// position selection, so the user can retry with another choice.
						loginStatus = 1;
					}
					catch (DataSourceException e)
					{
						loginStatus = 2;

					}
					catch (AuthenticationException e)
					{
						loginStatus = 2;

					}

					getSplash().getDisplay().wake();
				}
			};

			t.start();

		}

	}

	/**
	 * Takes effect only if called before the login reaches status 3, when loginOrgPosition reads
	 * it.
	 */
	public void setOrgPositionSelectionEnabled(boolean enabled)
	{
		orgPositionSelectionEnabled = enabled;
	}

	protected boolean login(String username, String password)
	{
		// An empty user name fails without contacting the platform.
		if (username.length() == 0)
			return false;
		try
		{
			// A fresh platform is built for each attempt; service and authentication are replaced
			// even if authenticate then throws.
			BelleRoPlatform platform = new BelleRoPlatform();
			ClientService cs = platform.getClientService();
			service = cs;
			authentication = cs.getAuthentication();
			// Yields the org positions for these credentials; the platform is registered with the
			// activator only after this succeeds.
			positions = authentication.authenticate(username, password);
			Activator.registerPlatform(platform, cs);
			return true;
		}
		catch (AbortServiceException e)
		{
			return false;
		}
		catch (DataSourceException e)
		{
			return false;
		}
		catch (AuthenticationException e)
		{
			return false;
		}
	}

	/**
	 * Throws IllegalStateException before a successful login; after that, returns the factory for
	 * the first retrieved position.
	 */
	public ClientSessionFactory getClientSessionFactory()
	{
		ensureAuthenticationSuccessful();
		return clientSessionFactories[0];
	}

	/**
	 * Authenticates once per position, passing the password as UTF-8 bytes labelled
	 * "UTF-8_PASSWORD", and returns the factories in list order; for example, positions [a, b]
	 * give [factory(a), factory(b)]. The first failing position stops the loop and its exception
	 * propagates. An empty list gives an empty array.
	 */
	ClientSessionFactory[] retrieveSessionFactoriesFor(List<QualifiedAgent> orgPositions) throws AuthenticationException,
			DataSourceException
	{
		ClientSessionFactory[] sessionFactories = new ClientSessionFactory[orgPositions.size()];
		int index = 0;
		Charset utf8 = GlobalProperties.getUtf8Charset();
		for (QualifiedAgent orgPos : orgPositions)
		{
			sessionFactories[index] = authentication.authenticate(orgPos.getAgentUserName(), orgPos.getOrgPositionID(),
					"UTF-8_PASSWORD", password.getBytes(utf8), null);
			++index;
		}
		return sessionFactories;
	}

	private void ensureAuthenticationSuccessful()
	{
		if (!wasAuthenticationSuccessful())
			throw new IllegalStateException("Authentication wasn't successful!");
	}

	public boolean wasAuthenticationSuccessful()
	{
		return wasAuthenticationSuccessful;
	}

	/**
	 * Order matters because the login grid fills three cells per row, left to right. The spanner
	 * added first takes a full row and the spare height, which pushes the fields down. Labels land
	 * in column 1 and text fields span columns 2 and 3. The hidden blank label puts the two
	 * buttons in columns 2 and 3. The progress area goes below the grid in the outer composite.
	 */
	private void createUI()
	{
		createParentComposite();
		createUICompositeLogin();
		createUICompositeBlank();

		createUILabelUserName();
		createUITextUserName();
		createUILabelPassword();
		createUITextPassword();
		createUICompositeOrgPosition();
		createUILabelBlank();
		createUIButtonOK();
		createUIButtonCancel();

		createUIProgressInfo();
	}

	private void createParentComposite()
	{
		parentComposite = new Composite(getSplash(), SWT.BORDER);
		GridLayout layout = new GridLayout(1, false);
		parentComposite.setLayout(layout);
	}

	private void createUICompositeLogin()
	{
		loginComposite = new Composite(parentComposite, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		loginComposite.setLayoutData(data);
		GridLayout layout = new GridLayout(F_COLUMN_COUNT, false);
		loginComposite.setLayout(layout);
	}

	private void createUIButtonCancel()
	{
		fButtonCancel = new Button(loginComposite, SWT.PUSH);
		fButtonCancel.setText("Cancel");
		GridData data = new GridData(SWT.NONE, SWT.NONE, false, false);
		data.widthHint = F_BUTTON_WIDTH_HINT;
		data.verticalIndent = VERTICAL_INDENT;
		fButtonCancel.setLayoutData(data);

	}

	private void createUIButtonOK()
	{
		fButtonOK = new Button(loginComposite, SWT.PUSH);
		fButtonOK.setText("Authenticate");
		GridData data = new GridData(SWT.NONE, SWT.NONE, false, false);
		data.widthHint = F_BUTTON_WIDTH_HINT;
		data.verticalIndent = VERTICAL_INDENT;
		fButtonOK.setLayoutData(data);

	}

	/**
	 * Invisible, but it still takes the first cell of the button row.
	 */
	private void createUILabelBlank()
	{
		Label label = new Label(loginComposite, SWT.NONE);
		label.setVisible(false);
	}

	private void createUITextPassword()
	{
		int style = SWT.PASSWORD | SWT.BORDER;
		fTextPassword = new Text(loginComposite, style);
		if (password != null)
		{
			fTextPassword.setText(password);
		}
		GridData data = new GridData(SWT.NONE, SWT.NONE, false, false);
		data.widthHint = F_TEXT_WIDTH_HINT;
		// Spans columns 2 and 3 so the next label starts a new row.
		data.horizontalSpan = 2;
		fTextPassword.setLayoutData(data);
	}

	private void createUILabelPassword()
	{
		Label label = new Label(loginComposite, SWT.NONE);
		label.setText("&Password:");
		GridData data = new GridData();
		data.horizontalIndent = F_LABEL_HORIZONTAL_INDENT;
		label.setLayoutData(data);

	}

	private void createUITextUserName()
	{
		fTextUsername = new Text(loginComposite, SWT.BORDER);
		if (userName != null)
		{
			fTextUsername.setText(userName);
			// The pre-filled name is selected, so typing replaces it.
			fTextUsername.selectAll();
		}
		GridData data = new GridData(SWT.NONE, SWT.NONE, false, false);
		data.widthHint = F_TEXT_WIDTH_HINT;
		data.horizontalSpan = 2;
		fTextUsername.setLayoutData(data);
	}

	private void createUILabelUserName()
	{
		Label label = new Label(loginComposite, SWT.NONE);
		label.setText("&User Name:");
		GridData data = new GridData();
		data.horizontalIndent = F_LABEL_HORIZONTAL_INDENT;
		label.setLayoutData(data);
	}

	private void createUICompositeBlank()
	{
		Composite spanner = new Composite(loginComposite, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = F_COLUMN_COUNT;
		spanner.setLayoutData(data);
	}

	private void configureUISplash()
	{
		FillLayout layout = new FillLayout();
		getSplash().setLayout(layout);
		getSplash().setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	private void createUICompositeOrgPosition()
	{
		if (multipleOrgPositionSelectionEnabled)
		{
			Label label = new Label(loginComposite, SWT.NONE);
			label.setText("OrgPostion: ");
			GridData data = new GridData();
			data.horizontalIndent = F_LABEL_HORIZONTAL_INDENT;
			label.setLayoutData(data);
			tableOrgPos = new Table(loginComposite, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
			data = new GridData(SWT.FILL, SWT.FILL, false, false);
			// Starts excluded from the grid and appears only in position selection mode.
			data.exclude = true;
			tableOrgPos.setLayoutData(data);
			tableViewerOrgPos = new CheckboxTableViewer(tableOrgPos);
			tableViewerOrgPos.setContentProvider(new ArrayContentProvider());
			tableViewerOrgPos.setLabelProvider(new OrgPositionLabelProvider());
		}
		else
		{
			orgPosLabel = new Label(loginComposite, SWT.NONE);
			orgPosLabel.setText("OrgPostion: ");
			GridData data = new GridData();
			data.horizontalIndent = F_LABEL_HORIZONTAL_INDENT;
			orgPosLabel.setLayoutData(data);
			comboOrgPos = new Combo(loginComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			data = new GridData(SWT.NONE, SWT.NONE, false, false);
			data.widthHint = 160;
			data.horizontalSpan = 2;
			comboOrgPos.setLayoutData(data);
			comboViewerOrgPos = new ComboViewer(comboOrgPos);
			comboViewerOrgPos.setContentProvider(new ArrayContentProvider());
			comboViewerOrgPos.setLabelProvider(new OrgPositionLabelProvider());
			// Excluded from the grid until login returns positions.
			toggleOrgPositionElements(false);
		}
	}

	/**
	 * Both progress pairs share one FormLayout row. The check bar starts 275 px in, with its label
	 * right-aligned 10 px before it. The loading bar starts 125 px in, with its label between 25
	 * and 130 px. Each pair starts hidden and is shown by its own toggle.
	 */
	private void createUIProgressInfo()
	{
		Composite progressComposite = new Composite(parentComposite, SWT.MULTI);
		GridData data = new GridData();
		data = new GridData(SWT.FILL, SWT.NONE, false, false);
		data.heightHint = 30;
		data.verticalIndent = 5;
		progressComposite.setLayoutData(data);
		progressComposite.setLayout(new FormLayout());
		progressBar = new ProgressBar(progressComposite, SWT.MULTI);
		{
			FormData fd = new FormData();
			fd.left = new FormAttachment(0, 275);
			fd.right = new FormAttachment(100, -25);
			fd.top = new FormAttachment(0, 0);
			progressBar.setLayoutData(fd);
		}
		progressBar.setVisible(false);
		progressLabel = new Label(progressComposite, SWT.NONE);
		progressLabel.setText("Authentication is running");
		{
			FormData fd = new FormData();
			fd.right = new FormAttachment(progressBar, -10);
			fd.top = new FormAttachment(progressBar, 0, SWT.CENTER);
			progressLabel.setLayoutData(fd);
		}
		progressLabel.setVisible(false);

		workbenchProgressBar = new ProgressBar(progressComposite, SWT.NONE);
		{
			FormData fd = new FormData();
			fd.left = new FormAttachment(0, 125);
			fd.right = new FormAttachment(100, -25);
			fd.top = new FormAttachment(0, 0);
			workbenchProgressBar.setLayoutData(fd);
		}
		workbenchProgressBar.setVisible(false);

		workbenchProgressLabel = new Label(progressComposite, SWT.NONE);
		workbenchProgressLabel.setText("Loading application");
		{
			FormData fd = new FormData();
			fd.left = new FormAttachment(0, 25);
			fd.right = new FormAttachment(0, 130);
			fd.top = new FormAttachment(workbenchProgressBar, 0, SWT.CENTER);
			workbenchProgressLabel.setLayoutData(fd);
		}
		workbenchProgressLabel.setVisible(false);
	}

	/**
	 * Shows the authentication progress pair when a worker starts; the status handlers hide it
	 * again.
	 */
	private void toggleCheckProgress(boolean state)
	{
		progressLabel.setVisible(state);
		progressBar.setVisible(state);
		parentComposite.layout();
	}

	private void toggleWorkbenchProgress(boolean state)
	{
		workbenchProgressLabel.setVisible(state);
		workbenchProgressBar.setVisible(state);
		parentComposite.layout();
	}

	/**
	 * Sets exclude on the position label and combo so they drop out of or return to the grid, then
	 * lays out the login grid again. This works only for the combo variant, since it reads
	 * comboOrgPos.
	 */
	private void toggleOrgPositionElements(boolean state)
	{
		((GridData) orgPosLabel.getLayoutData()).exclude = !state;
		((GridData) comboOrgPos.getLayoutData()).exclude = !state;
		loginComposite.layout();
	}

	/**
	 * Runs on the UI thread after the credentials succeed. With selection enabled, it loads the
	 * positions into the viewer, preselects the first (or checks all in the table variant) and
	 * switches the OK button to Login; this expects at least one position. Otherwise it fetches
	 * factories for all positions here and sets 1 or 2 for the loop's next pass.
	 */
	private void loginOrgPosition()
	{
		if (orgPositionSelectionEnabled)
		{
			if (multipleOrgPositionSelectionEnabled)
			{
				tableViewerOrgPos.setInput(positions);
				tableViewerOrgPos.setAllChecked(true);
			}
			else
			{
				comboViewerOrgPos.setInput(positions);
				comboViewerOrgPos.setSelection(new StructuredSelection(positions.get(0)));
			}
			setMode(Mode.ORG_POSITION_SELECTION);
		}
		else
		{
			try
			{
				clientSessionFactories = retrieveSessionFactoriesFor(positions);
				loginStatus = 1;
			}
			catch (AuthenticationException e)
			{
				e.printStackTrace();
				loginStatus = 2;
			}
			catch (DataSourceException e)
			{
				e.printStackTrace();
				loginStatus = 2;
			}
		}
		// With a selection step, cleared so the event loop does not handle status 3 again; without
		// one, the event loop handles the status set above.
		if (orgPositionSelectionEnabled)
			loginStatus = -1;
		toggleCheckProgress(false);
	}

	private void loginSuccess()
	{
		// TODO check if toggle is necessary
		wasAuthenticationSuccessful = true;
		// wasAuthenticationSuccessful must be set first, because getClientSessionFactory throws
		// until it is.
		service.setAuthenticatedAgents(new ClientSessionFactory[] { getClientSessionFactory() });
		toggleCheckProgress(false);
		// Hides the form, leaving only the progress area for the loading bar.
		loginComposite.setVisible(false);
		loginStatus = -1;
	}

	private void loginFailure()
	{
		toggleCheckProgress(false);
		loginStatus = -1;
		// Blocks until dismissed; the form stays as it was, so the user can try again.
		MessageDialog.openError(getSplash(), "Authentification failed", "Your username or password was wrong");
	}

	/**
	 * Returns the checked table rows, or a one-element list holding the combo's selected position.
	 */
	private List<QualifiedAgent> getSelectedOrgPositions()
	{
		if (multipleOrgPositionSelectionEnabled)
		{
			Object[] elements = tableViewerOrgPos.getCheckedElements();
			List<QualifiedAgent> orgPositions = new ArrayList<>();
			for (Object element : elements)
			{
				orgPositions.add((QualifiedAgent) element);
			}
			return orgPositions;
		}
		else
		{
			StructuredSelection selection = (StructuredSelection) comboViewerOrgPos.getSelection();
			return Collections.singletonList((QualifiedAgent) selection.getFirstElement());
		}
	}

	/**
	 * Switching to position selection also disables the credential fields, so factories are
	 * fetched with the password that was already authenticated.
	 */
	private void setMode(Mode mode)
	{
		switch (mode)
		{
			case AUTHENTICATION:
			{
				this.mode = mode;
				if (this.multipleOrgPositionSelectionEnabled)
				{
					((GridData) orgPosLabel.getLayoutData()).exclude = true;
					((GridData) tableOrgPos.getLayoutData()).exclude = true;
				}
				else
				{
					toggleOrgPositionElements(false);
				}
				fButtonOK.setText("Authenticate");
				break;
			}
			case ORG_POSITION_SELECTION:
			{
				this.mode = mode;
				if (this.multipleOrgPositionSelectionEnabled)
				{
					((GridData) orgPosLabel.getLayoutData()).exclude = false;
					((GridData) tableOrgPos.getLayoutData()).exclude = false;
				}
				else
				{
					toggleOrgPositionElements(true);
				}
				fButtonOK.setText("Login");
				fTextUsername.setEnabled(false);
				fTextPassword.setEnabled(false);
				break;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}

	private enum Mode
	{
		AUTHENTICATION, ORG_POSITION_SELECTION
	}

	/**
	 * Shows a position as "name (id)"; for example, name Sales and id 42 give "Sales (42)".
	 */
	static class OrgPositionLabelProvider extends LabelProvider
	{
		@Override
		public String getText(Object element)
		{
			QualifiedAgent qa = (QualifiedAgent) element;

			return qa.getOrgPositionName() + " (" + qa.getOrgPositionID() + ")";
		}
	}
}
