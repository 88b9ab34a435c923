/*
 * Shows an HTML form for a user activity and stores what the user submits as output parameters.
 * The constructor fixes a file root under the configured data directory. init loads the form text,
 * finds its placeholders with parseInputParameters, fills them with input values and sets the
 * result as the initial page. run then waits for HTTP replies, serving file requests from below
 * the root, until a form submission arrives. storeParameters writes that submission out before the
 * final page is sent and the application is closed. init must run before performReplacements,
 * because form and params are set there.
 */
package de.bellero.adept2.extensions.htmltemplates.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.htmltemplates.HTMLTemplateConstants;
import de.bellero.adept2.extensions.htmltemplates.HTMLTemplateTools;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.tika.mime.MediaType;

public class HTMLTemplateEnvironment extends ExecutionEnvironment
{
  /**
   * Placeholder name to type, parsed from the form in init; performReplacements replaces one
   * placeholder pattern per entry.
   */
  private Map<String, AdeptDataType> params;

  /**
   * Raw template text as loaded in init, before any placeholder is replaced.
   */
  private String form;

  /**
   * Directory "HTMLTemplateFiles" under DataDir; both FormFile paths and client file requests are
   * resolved against it.
   */
  private final File fileRoot;

  public HTMLTemplateEnvironment(ActivityInstance activityInstance)
  {
    super(activityInstance);

    String dataDir = activityInstance.getConfiguration().getString(
        "DataDir");
    fileRoot = new File(dataDir, "HTMLTemplateFiles");

    // A failed mkdirs only logs a warning, so later reads below the root end as file-not-found
    // errors.
    if (!fileRoot.exists())
      if (!fileRoot.mkdirs())
        logger.warning(String.format(
            "The directory %s could not be created!", fileRoot));
  }

  @Override
  public void init(SessionContext sessionContext)
  {
    super.init(sessionContext);

    // The cast assumes the session's GUI context is an HTMLContext; any other type throws
    // ClassCastException here.
    HTMLContext guiContext = (HTMLContext) sessionContext.getGUIContext();

    // read HTML page or process/parse it
    if (actData.hasConf(HTMLTemplateConstants.ATC_FORM)
        && actData.getConfString(HTMLTemplateConstants.ATC_FORM).length() > 0)
    {
      try
      {
        // The inline form is stored Base64-encoded; the decoded bytes become a String in the
        // platform default charset.
        form = new String(Base64.decode(actData
            .getConfString(HTMLTemplateConstants.ATC_FORM)));
      }
      catch (IOException e)
      {
        throw new RuntimeException("IOException reading form from configuration!", e);
      }
    }
    else if (actData.hasConf(HTMLTemplateConstants.ATC_FORM_FILE)
        && actData.getConfString(HTMLTemplateConstants.ATC_FORM_FILE)
            .length() > 0)
    {
      // Reached only when the inline Form entry is missing or empty; the FormFile name is relative
      // to fileRoot.
      File file = new File(fileRoot, actData.getConfString(
          HTMLTemplateConstants.ATC_FORM_FILE));

      BufferedReader br;
      try
      {
        br = new BufferedReader(new FileReader(file));
      }
      catch (FileNotFoundException e)
      {
        throw new RuntimeException("Form file not found!", e);
      }

      StringBuilder sb = new StringBuilder();
      String line;

      try
      {
        // readLine drops line terminators and each line gets '\n', so CRLF files come out with LF
        // and the text always ends in a newline.
        while ((line = br.readLine()) != null)
          sb.append(line).append('\n');

        br.close();
      }
      catch (IOException e)
      {
        throw new RuntimeException("IOException reading form file!", e);
      }

      form = sb.toString();
    }
    else
      throw new RuntimeException("No form attribute!");

    // get names and types of parameters in html template
    params = HTMLTemplateTools.parseInputParameters(form);

    // replace parameter placeholders with param values of this workflow
    // instance
    String resultForm = performReplacements(guiContext.getRelativeLink());

    // first stage is actually initial page
    guiContext.setInitialContent(resultForm);
  }

  public void run()
  {
    HTMLContext guiContext = (HTMLContext) sessionContext.getGUIContext();

    HTTPReply httpReply;
    while (true)
    {
      // Cleared on each pass so a value from a previous pass is never reused.
      httpReply = null;

      // get next http reply
      try
      {
        // With Long.MAX_VALUE the wait has no practical timeout; only an interrupt or a reply ends
        // it.
        httpReply = guiContext
            .waitForHTTPReply(Long.MAX_VALUE);
      }
      catch (InterruptedException e)
      {
        // an interrupt delivers runtime requests: handle them, stop if asked to, else wait again
        if (sessionContext.getRuntimeEnvironment().dispatch())
          return;
        // dispatch returned false, so the loop goes back to waiting for a reply.
        continue;
      }

      // get parameters
      Map<String, String> reply = httpReply.getParameters();

      // handle invalid stages
      if (reply == null)
      {
        // A reply without a parameter map ends the session with status 410 and fails the activity
        // with code 9999.
        String msg = "The client has not sent an appropriate reply. Aborting.";
        guiContext.setFinalResponse(new Response(410, msg));
        throw new ApplicationFailedException("No response from client.",
            "No response", 9999L);
      }

      // File requests get their own response and keep the loop running; they never complete the
      // activity.
      if (reply.containsKey("action") && "file".equals(reply.get("action")))
      {
        String fileName = reply.get("file");

        // The name comes from the client, e.g. "../x" resolves outside the root; the check below
        // also adds the separator, so a sibling such as "HTMLTemplateFiles2" fails the prefix
        // test.
        File file = new File(fileRoot, fileName);

        try
        {
          // only serve files located below the file root
          if (!file.getCanonicalPath().startsWith(
              fileRoot.getCanonicalPath() + File.separator))
            throw new FileNotFoundException(fileName);

          InputStream is = new BufferedInputStream(new FileInputStream(file));
          // The opened stream is handed to the response with status 202 rather than being closed
          // here.
          guiContext.setResponse(httpReply, new Response(202, is, fileName));
          continue;
        }
        catch (IOException e)
        {
          // Any IOException, including a path rejected above, is answered with 404 and the loop
          // goes on.
          guiContext.setResponse(httpReply, new Response(404,
              "File not found: " + fileName));
          continue;
        }
      }

      // the values of the output parameters are available as html form
      // values; now store them as output parameters
      storeParameters(reply);

      // Any reply other than a file request ends the loop, even one without the form's fields.
      break;      
    }

    // done
    String msg = "<html><head><title>Thank you!</title></head> <body>"
        + "Your input has been logged. You may now close this window. </body></html>";
    guiContext.setFinalResponse(new Response(
        202, MediaType.TEXT_HTML, msg));

    // Tells the runtime environment the application is done, after the final response has been
    // set.
    sessionContext.getRuntimeEnvironment().applicationClosed();
    return;
  }

  private void storeParameters(Map<String, String> reply)
  {
    // Iterates the declared output parameters, not the reply keys, so extra form fields are
    // ignored.
    for (ProcessModelParameter parameter : actData.getOutputParams())
    {
      if (!reply.containsKey(parameter.getName()))
      {
        logger.info("Skipping HTTP parameter w/o parameter in form: "
            + parameter.getName());
        continue;
      }

      // Only DATE and STRING values are written; BOOLEAN, FLOAT, INTEGER and URI are matched but
      // nothing is stored for them.
      switch (parameter.getDataType())
      {
        case BOOLEAN:
          break;
        case DATE:
          String stringDate = reply.get(parameter.getName());
          String pattern = parameter.getConfiguration().getString(
              HTMLTemplateConstants.PATC_DATE_FORMAT);
          DateFormat dateFormat;

          // Without a DateFormat entry the default date-time instance is used, the same format
          // getValueString uses to render input dates.
          if (pattern != null)
            dateFormat = new SimpleDateFormat(pattern, Locale.US);
          else
            dateFormat = DateFormat.getDateTimeInstance();

          // Lenient parsing accepts out-of-range fields, e.g. month 13 rolls into the first month
          // of the following year.
          dateFormat.setLenient(true);

          Date date = null;
          try
          {
            date = dateFormat.parse(stringDate);
          }
          catch (ParseException e)
          {
            // For an optional parameter the parse error is swallowed and date stays null, so no
            // output is written; the message shows null as format when the default was used.
            if (!parameter.isOptional())
            {
              String message = String.format(
                  "Could not parse %s into a date, following format %s.",
                  stringDate, pattern);
              throw new ApplicationFailedException(
                  message,
                  "Invalid Date Format", 1100001L);
            }
          }
          if (date != null)
            actData.writeOutputDate(parameter.getName(), date);
          break;
        case FLOAT:
          break;
        case INTEGER:
          break;
        case STRING:
          // The submitted text is written as is, including an empty string.
          actData.writeOutputString(parameter.getName(), reply.get(parameter
              .getName()));
          break;
        case URI:
          break;
      }
    }
  }

  /**
   * Replaces %Typkennung:name% with Wert
   * 
   * @param baseURL
   * 
   * @return replaced Template
   */
  private String performReplacements(String baseURL)
  {
    String resultForm = form;

    for (Map.Entry<String, AdeptDataType> entry : params.entrySet())
    {
      // %Typ:Bezeichnung%
      String pattern = "%" + ParameterRefTools.toTypeKey(entry.getValue())
          + ':' + entry.getKey() + "%";

      String valueString = getValueString(entry.getValue(), entry.getKey());

      resultForm = resultForm.replaceAll(pattern,
          Matcher.quoteReplacement(escapeHtml(valueString)));
    }

    // Every %BaseURL% occurrence gets the GUI context's relative link, after all parameter
    // placeholders are done.
    resultForm = resultForm.replaceAll("%BaseURL%", baseURL);

    return resultForm;
  }

  /**
   * Encodes the HTML special characters of the given text as entities.
   * 
   * @param text
   *          plain text
   * 
   * @return text for use in HTML content and attribute values
   */
  private static String escapeHtml(String text)
  {
    // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes are escaped too, so
    // values are usable in attributes with either quote style.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Werte einlesen und als Stirng zurückgeben, je nach Typ
   * 
   * @param type
   *          Typ
   * @param parameterName
   *          Name des Parameters
   * 
   * @return Wert des Parameters als String
   */
  private String getValueString(AdeptDataType type, String parameterName)
  {
    // A placeholder with no matching input parameter gets the "Default." entry for its name, or an
    // empty string.
    ProcessModelParameter parameter = actData.getInputParam(parameterName);

    if (parameter == null)
      return actData.getConfString(HTMLTemplateConstants.ATC_DEFAULT
          + parameterName, "");

    String ret = null;

    switch (type)
    {
      case BOOLEAN:
        ret = Boolean.toString(actData.readInputBoolean(parameterName));
        break;
      case DATE:
        Date date = actData.readInputDate(parameterName);
        String pattern = parameter.getConfiguration().getString(
            HTMLTemplateConstants.PATC_DATE_FORMAT);
        if (pattern != null)
        {
          SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
          ret = sdf.format(date);
        }
        else
          // The default date-time format, the same one that parses the submitted value.
          ret = DateFormat.getDateTimeInstance().format(date);
        break;
      case FLOAT:
        // Double.toString renders e.g. 1.5 as "1.5" but 10000000.0 as "1.0E7".
        ret = Double.toString(actData.readInputFloat(parameterName));
        break;
      case INTEGER:
        ret = Long.toString(actData.readInputInteger(parameterName));
        break;
      case STRING:
        ret = actData.readInputString(parameterName);
        break;
      case URI:
        ret = actData.readInputURI(parameterName).toString();
        break;
      default:
        // Any type without a case above fails the activity with code 1100004.
        throw new ApplicationFailedException("Unsupported type: "
            + type, "Unsupported type", 1100004L);
    }

    // A null or empty value falls back to the "Default.<name>" entry when present, e.g. an empty
    // string input with Default.x = "abc" yields "abc".
    if ((ret == null || ret.equals(""))
        && actData
            .hasConf(HTMLTemplateConstants.ATC_DEFAULT + parameterName))
      ret = actData.getConfString(HTMLTemplateConstants.ATC_DEFAULT
          + parameterName);

    // Guarantees a non-null result, since escapeHtml reads the text's length.
    if (ret == null)
      ret = "";

    return ret;
  }

} // !class HTMLTemplateEnvironment
