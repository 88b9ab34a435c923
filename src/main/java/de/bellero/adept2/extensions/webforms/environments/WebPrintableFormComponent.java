/*
 * Renders an XML-configured web form once, without a browser session, into printable HTML and
 * stores that HTML in an output parameter of the activity. The constructor creates each helper
 * manager with this object as its RuntimeContext, so the managers read shared state such as
 * activity data, logger and session back through the getters. init must run before run, because
 * run relies on the activity data, session context and logger that init sets. run decodes the form
 * definition, creates the input values, lets the form manager render the printable HTML, writes it
 * out, and closes database connections on every exit path.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebResourceComponent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.i18n.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class WebPrintableFormComponent extends AbstractWebResourceComponent implements RuntimeContext
{
	private ControlManager controlManager;
	private DBConnectionManager dbConnectionManager;
	private DataManager dataManager;
	private DateManager dateManager;
	private ValueConverter valueConverter;

	private WebFormManager formManager;

	private InputParameterManager inputParameterManager;
	private OutputParameterManager outputParameterManager;
	private ScriptManager scriptManager;
	private UDTManager udtManager;

	private Locale locale;

	public WebPrintableFormComponent(ActivityInstance activityInstance)
	{
		super("de.bellero.form.WebForm", activityInstance, "/htdocs/");

		this.controlManager = new ControlManager(this);
		this.dbConnectionManager = new DBConnectionManager(this);
		this.dataManager = new DataManager(this);
		this.dateManager = new DateManager(this);
		this.valueConverter = new ValueConverter(this);
		this.formManager = new WebFormManager(this, this.extScripts, this.extCssFiles);
		this.inputParameterManager = new InputParameterManager(this);
		this.outputParameterManager = new OutputParameterManager(this);
		this.scriptManager = new ScriptManager(this);
		this.udtManager = new UDTManager(this);

		// Read-access parameters are registered here, at construction, so that the createValues
		// call in run has them available.
		this.inputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.READ));
	}

	public void init(SessionContext sessContext)
	{
		this.sessionContext = ArgChecks.notNull(sessContext, "sessContext");
		this.localisedActInst = this.sessionContext.getRuntimeEnvironment().getLocalisedActivityInstance();
		this.logger = this.sessionContext.getRuntimeEnvironment().getLogger();
		// Activity data is created and registered for cleanup only on the first init; a repeated
		// init keeps the existing instance instead of opening a second one.
		if (this.actData == null)
		{
			this.actData = createActivityData(this.activityInstance, this.sessionContext.getDataContext(), this.logger);
			this.cleanup.addTask("WebPrintFormCompActivityDataClosing", this.actData);
		}
	}

	protected String initialiseAndGetInitialContent()
	{
		String closeMessage = "<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>%s</body></html>";
		closeMessage = String.format(closeMessage, this.getBundle().getString("CloseMessage"));
		return closeMessage;
	}

	/**
	 * Lets run throw the checked ApplicationFailedException from the catch below without declaring
	 * it.
	 */
	@SneakyThrows
	public void run()
	{
		try
		{
			String xmlForm = this.actData.requireConfString("xmlForm");

			try
			{
				// If decoding yields null, xmlForm keeps the configured string unchanged and that
				// raw text is used as the form.
				byte[] formBytes = Base64.decode(xmlForm);
				if (formBytes != null)
				{
					xmlForm = new String(formBytes, "UTF-8");
				}
			}
			catch (UnsupportedEncodingException uee)
			{
				throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee);
			}
			catch (IOException ioe)
			{
				throw new RuntimeException("IOException occured while reading the xmlForm.", ioe);
			}

			try
			{
				this.inputParameterManager.createValues();
				String printableHtmlContent = this.formManager.initPrintableForm(xmlForm);
				ProcessModelParameter foundParam = null;
				// The loop does not break, so the last matching parameter wins: for outputs
				// [a:STRING, b:USERDEFINED, c:INTEGER], b is chosen and the HTML is written as a
				// UDT.
				for (ProcessModelParameter param : this.actData.getOutputParams())
				{
					if (param.getDataType() == ProcessConstants.AdeptDataType.STRING
							|| param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
					{
						foundParam = param;
					}
				}
				if (foundParam == null)
				{
					throw new ApplicationEnvironmentException("no STRING or USERDEFINED output parameter found", 1L);
				}
				if (foundParam.getDataType() == ProcessConstants.AdeptDataType.STRING)
				{
					actData.writeOutputString(foundParam.getName(), printableHtmlContent);
				}
				else
				{
					// The HTML is converted as UTF-8 and wrapped in a UDT value named after the
					// parameter's UDT type; try-with-resources closes the value once it has been
					// written.
					try (UDTValue value = new ADEPT2UDTValue(StreamTools.writeUtf8String(printableHtmlContent),
							foundParam.getUDTName()))
					{
						actData.writeOutputUDT(foundParam.getName(), value);
					}
					catch (IOException ex)
					{
						String msg = "error while transforming string to UDTValue";
						throw new ApplicationEnvironmentException(msg, 1L, ex);
					}
				}
			}
			catch (Exception ex)
			{
				throw new ApplicationFailedException("The form could not be initialised!", "", 1L, ex);
			}

			// Reached only when the output was written; a failure skips this signal and leaves
			// through the finally block.
			this.sessionContext.getRuntimeEnvironment().applicationClosed();
		}
		finally
		{
			// Runs on success and on failure alike, so database connections opened while rendering
			// are released either way.
			this.logger.severe("Closing database connections.");
			this.dbConnectionManager.closeAll();
		}
	}

	@Override
	public int getAction()
	{
		// Fixed value; this component never reports any other action.
		return 1;
	}

	@Override
	public ActivityData getActivityData()
	{
		return this.actData;
	}

	@Override
	public ActivityInstance getActivityInstance()
	{
		// Returns the localised instance set in init, not the instance given to the constructor,
		// so it is null until init has run.
		return this.localisedActInst;
	}

	@Override
	public RichAgent getAgent()
	{
		return this.sessionContext.getClientSessionFactory().getAuthenticatedAgent();
	}

	@Override
	public ControlManager getControlManager()
	{
		return this.controlManager;
	}

	@Override
	public DBConnectionManager getDBConnectionManager()
	{
		return this.dbConnectionManager;
	}

	@Override
	public DataManager getDataManager()
	{
		return this.dataManager;
	}

	@Override
	public DateManager getDateManager()
	{
		return this.dateManager;
	}

	@Override
	public ValueConverter getValueConverter()
	{
		return this.valueConverter;
	}

	@Override
	public WebFormManager getFormManager()
	{
		return this.formManager;
	}

	@Override
	public InputParameterManager getInputParameterManager()
	{
		return this.inputParameterManager;
	}

	@Override
	public Logger getLogger()
	{
		return this.logger;
	}

	@Override
	public OutputParameterManager getOutputParameterManager()
	{
		return this.outputParameterManager;
	}

	@Override
	public ScriptManager getScriptManager()
	{
		return this.scriptManager;
	}

	@Override
	public SessionContext getSessionContext()
	{
		return this.sessionContext;
	}

	@Override
	public UDTManager getUDTManager()
	{
		return this.udtManager;
	}

	@Override
	public String getURL()
	{
		// There is no URL, as this component has no HTTP context.
		return null;
	}

	@Override
	public boolean isViewOnly()
	{
		return this.sessionContext.isViewOnly();
	}

	@Override
	public boolean isResumed()
	{
		// A printable rendering is single-shot, so it never resumes and never offers a savepoint.
		return false;
	}

	@Override
	public String getSavepoint()
	{
		return null;
	}

	@Override
	public boolean isInPrintMode()
	{
		// Always true, which tells managers querying this context that the form is being rendered
		// for printing.
		return true;
	}

	@Override
	public Locale getFormLocale()
	{
		// Null until setFormLocale has been called.
		return this.locale;
	}

	@Override
	public void setFormLocale(Locale locale)
	{
		this.locale = locale;
	}

	@Override
	public Messages getBundle()
	{
		return null;
	}

	@Override
	public String getResourceAsString(String simpleName, boolean external) throws FileNotFoundException, IOException
	{
		// Delegates unchanged to the superclass and exposes resource loading through
		// RuntimeContext.
		return super.getResourceAsString(simpleName, external);
	}

	@Override
	public String getResourceLink(String simpleName, boolean external)
	{
		// Always throws, since resources cannot be linked without an HTTP context.
		String msg = "Cannot provide a resource link for the printable form since it does not have an underlying HTTP context";
		throw new UnsupportedOperationException(msg);
	}
}
