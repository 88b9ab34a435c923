/*
 * Renders an XML web form once as printable HTML and stores that HTML in an output parameter of
 * the activity, with no interactive step. The constructor registers the activity's READ
 * parameters; init then binds the session, logger and activity data; run decodes the configured
 * form, reads the input values, lets the form manager build the HTML and writes it out. The
 * component is the RuntimeContext of all its managers, which reach one another only through its
 * getters. It reports itself as always in print mode and never resumed.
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

public class WebPrintableFormComponent extends AbstractWebResourceComponent implements RuntimeContext {

  /**
   * Each manager gets this component as its RuntimeContext during field initialisation, before the
   * constructor body runs. A new manager therefore needs both a field here and a matching getter
   * override.
   */
  private ControlManager controlManager = new ControlManager(this);
  private DBConnectionManager dbConnectionManager = new DBConnectionManager(this);
  private DataManager dataManager = new DataManager(this);
  private DateManager dateManager = new DateManager(this);
  private ValueConverter valueConverter = new ValueConverter(this);
  /**
   * extScripts and extCssFiles are inherited fields, passed as they stand at field initialisation.
   */
  private WebFormManager formManager = new WebFormManager(this, extScripts, extCssFiles);
  private InputParameterManager inputParameterManager = new InputParameterManager(this);
  private OutputParameterManager outputParameterManager = new OutputParameterManager(this);
  private ScriptManager scriptManager = new ScriptManager(this);
  private UDTManager udtManager = new UDTManager(this);

  private Locale locale;

  public WebPrintableFormComponent(ActivityInstance activityInstance) {
    super("de.bellero.form.WebForm", activityInstance, "/htdocs/");
    // Only parameters with READ access are registered. createValues later reads their values from
    // the activity data that init sets up, so run must be called after init.
    inputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.READ));
  }


  @Override
  public void init(SessionContext sessContext) {
    this.sessionContext = ArgChecks.notNull(sessContext, "sessContext");
    this.localisedActInst = sessContext.getRuntimeEnvironment().getLocalisedActivityInstance();
    this.logger = sessContext.getRuntimeEnvironment().getLogger();
    // The activity data is created only once, so a repeated init keeps the existing instance.
    // Registering it as a cleanup task ties its closing to the component's cleanup.
    if (null == this.actData) {
      this.actData = createActivityData(this.activityInstance, sessContext.getDataContext(), this.logger);
      this.cleanup.addTask("WebPrintFormCompActivityDataClosing", this.actData);
    }
  }


  @Override
  protected String initialiseAndGetInitialContent() {
    String closeMessage = "<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>%s</body></html>";
    closeMessage = String.format(closeMessage, getBundle().getString("CloseMessage"));
    return closeMessage;
  }


  @Override
  public void run() {
    try {
      // The configured form text may be Base64 encoded; it is decoded just below.
      String xmlForm = actData.requireConfString("xmlForm");
      // Decode xmlForm content
      try {
        byte[] formBytes = Base64.decode(xmlForm);
        // If Base64.decode returns null, the configured text is used unchanged as the form XML.
        // Otherwise the decoded bytes are read as UTF-8.
        if (formBytes != null) {
          xmlForm = new String(formBytes, "UTF-8");
        }
      } catch (UnsupportedEncodingException uee) {
        throw new RuntimeException(
            "Could not use UTF-8 encoding. This is a serious problem with the JRE.",
            uee);
      } catch (IOException ioe) {
        throw new RuntimeException(
            "IOException occured while reading the xmlForm.", ioe);
      }
      try {
        // This must run before initPrintableForm. It fills the input values and passes DATE
        // parameters and container or subtable UDTs to the date and UDT managers, which the form
        // manager reaches through this context.
        inputParameterManager.createValues();

        String printableHtmlContent = formManager.initPrintableForm(xmlForm);
        // handle returned content

        // find the right output parameter to write the HTML representation
        // of the printable form to
        ProcessModelParameter foundParam = null;
        // The loop does not stop at a match. With several STRING or USERDEFINED output parameters,
        // the last one in the iteration order of getOutputParams receives the HTML.
        for (ProcessModelParameter param : actData.getOutputParams()) {
          if (
            (param.getDataType() == ProcessConstants.AdeptDataType.STRING) ||
            (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
            ) {
            foundParam = param;
          }
        }
        if (foundParam == null) {
          throw new ApplicationEnvironmentException("no STRING or USERDEFINED output parameter found", 1L);
        }

        if (foundParam.getDataType() == ProcessConstants.AdeptDataType.STRING) {
          actData.writeOutputString(foundParam.getName(), printableHtmlContent);
        } else {
          // For a USERDEFINED parameter the HTML is written as UTF-8 bytes into a UDT value with
          // the parameter's UDT name. The try-with-resources closes the value once it has been
          // written.
          try (UDTValue value = new ADEPT2UDTValue(StreamTools.writeUtf8String(printableHtmlContent),
                foundParam.getUDTName())) {
            actData.writeOutputUDT(foundParam.getName(), value);
          } catch (IOException ex) {
            String msg = "error while transforming string to UDTValue";
            throw new ApplicationEnvironmentException(msg, 1L, ex);
          }
        }
      } catch (Exception ex) {
        // Every failure in this block, including the missing-parameter case above, reaches the
        // caller wrapped in this one exception.
        throw new ApplicationFailedException("The form could not be initialised!", "", 1L, ex);
      }

      // Reached only on success, so a failed run skips the close notification.
      sessionContext.getRuntimeEnvironment().applicationClosed();
    } finally {
      logger.severe("Closing database connections.");
      // Runs on every path, so database connections opened while building the form are released
      // even when run throws.
      dbConnectionManager.closeAll();
    }
  }


  @Override
  public boolean isInPrintMode() {
    // Fixed to true, so every manager that consults this context sees print mode.
    return true;
  }


  @Override
  public int getAction() {
    return 1;
  }


  @Override
  public ActivityData getActivityData() {
    return actData;
  }


  @Override
  public ActivityInstance getActivityInstance() {
    return localisedActInst;
  }


  @Override
  public RichAgent getAgent() {
    return sessionContext.getClientSessionFactory().getAuthenticatedAgent();
  }


  @Override
  public ControlManager getControlManager() {
    return controlManager;
  }


  @Override
  public DBConnectionManager getDBConnectionManager() {
    return dbConnectionManager;
  }


  @Override
  public DataManager getDataManager() {
    return dataManager;
  }


  @Override
  public DateManager getDateManager() {
    return dateManager;
  }


  @Override
  public ValueConverter getValueConverter() {
    return valueConverter;
  }


  @Override
  public WebFormManager getFormManager() {
    return formManager;
  }


  @Override
  public InputParameterManager getInputParameterManager() {
    return inputParameterManager;
  }


  @Override
  public Logger getLogger() {
    return logger;
  }


  @Override
  public OutputParameterManager getOutputParameterManager() {
    return outputParameterManager;
  }


  @Override
  public ScriptManager getScriptManager() {
    return scriptManager;
  }


  @Override
  public SessionContext getSessionContext() {
    return sessionContext;
  }


  @Override
  public UDTManager getUDTManager() {
    return udtManager;
  }


  @Override
  public String getURL() {
    // Returns null, so callers of getURL must cope with a missing URL in this component.
    return null;
  }


  @Override
  public boolean isResumed() {
    return false;
  }


  @Override
  public boolean isViewOnly() {
    return sessionContext.isViewOnly();
  }


  @Override
  public String getSavepoint() {
    // No savepoint is ever reported, which matches isResumed always returning false.
    return null;
  }


  @Override
  public Locale getFormLocale() {
    return locale;
  }


  @Override
  public void setFormLocale(Locale locale) {
    this.locale = locale;
  }


  @Override
  public Messages getBundle() {
    return null;
  }


  @Override
  public String getResourceAsString(String simpleName, boolean external) throws FileNotFoundException, IOException {
    // Delegates unchanged to the inherited loader.
    return super.getResourceAsString(simpleName, external);
  }

  
  @Override
  public String getResourceLink(String simpleName, boolean external) {
    // Always throws, so any form feature that asks for a resource link fails when the form is
    // rendered for printing.
    String msg = "Cannot provide a resource link for the printable form since it does not have an underlying HTTP context";
    throw new UnsupportedOperationException(msg);
  }

}
