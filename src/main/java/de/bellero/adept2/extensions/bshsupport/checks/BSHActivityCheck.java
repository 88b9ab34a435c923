/*
 * Validates a BeanShell activity at modelling time. Each call first adds a deprecation warning
 * that points to the executeScript operation of the scripting component, then checks that the
 * Script setting is present and parses as BeanShell, and then checks every activity-related
 * parameter. Parameter names must be Java identifiers, user-defined parameters must name one of
 * the four UDT conversion kinds, and a READ parameter may not be called return. Each problem
 * becomes its own report entry through the inherited addReportEntry, so one activity can collect
 * several failures.
 */
package de.bellero.adept2.extensions.bshsupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import bsh.ParseException;
import bsh.Parser;
import bsh.TokenMgrError;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.bshsupport.BSHConstants;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.io.StringReader;

import org.apache.commons.configuration2.Configuration;

public class BSHActivityCheck extends AbstractExecutableComponentCheck {

  private static final String CHECK_ID = "BSHActivityCheck";

  /**
   * The configuration is not read; the check only passes the component name and CHECK_ID to the
   * superclass.
   */
  public BSHActivityCheck(Configuration config, AllExecutableComponentChecks checkProvider) {
    super("de.bellero.tools.BSH", CHECK_ID, checkProvider);
  }

  /**
   * Delegates to the two-argument constructor, so the registry is ignored.
   */
  @SuppressWarnings( { "unused", "javadoc" })
  public BSHActivityCheck(Configuration config, AllExecutableComponentChecks checkProvider, Registry registry) {
    this(config, checkProvider);
  }

  @Override
  public void performCheckSpi(AbstractActivity sIV) {
    // this activity type is deprecated, point to the scripting replacement
    String comp = sIV.getExecutableComponentName();
    String subComp = sIV.getOperationName();
    // The message arguments are the component, the operation and the activity name, followed by
    // the replacement component and its operation name, which is passed twice.
    addReportEntry(CheckReport.ResultType.WARNING, "ActTypeChecks.ActivityDeprecated", new LocalisedString[] {
        nonLoc(comp), nonLoc(subComp), nonLoc(sIV.getActivityName()), nonLoc("de.bellero.tools.Scripting"),
        nonLoc("executeScript"), nonLoc("executeScript")});

    ActivityConfiguration conf = sIV.getConfiguration();
    String script = conf.getString(BSHConstants.ATC_SCRIPT);
    // Both null and the empty string count as missing, but a whitespace-only script is not caught
    // here and goes on to the parser.
    if (script == null || script.equals("")) {
      addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ScriptParameterMustBeSet",
          new LocalisedString[0]);
    } else {
      // check whether it is syntactically correct according to bsh parser
      Parser parser = new Parser(new StringReader(script));
      // Line() parses one statement per call and returns true at end of input, and popNode drops
      // the parsed node because only syntax matters here. The first error ends the loop, so only
      // one syntax problem is ever reported.
      try {
        boolean eof = false;
        while (!eof) {
          eof = parser.Line();
          if (eof)
            break;
          parser.popNode();
        }
      } catch (ParseException e) {
        addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ScriptHasSyntaxErrors",
            new LocalisedString[] {nonLoc(e)});
      } catch (TokenMgrError e) {
        addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ScriptLeadsToAnError",
            new LocalisedString[] {nonLoc(e)});
      }
    }

    /**** check the names and configurations of all parameters *****************/
    for (ActivityConstants.AccessType at : ActivityConstants.AccessType.activityRelatedValues()) {
      for (Parameter param : sIV.getParameters(at)) {
        // An empty name never enters this loop and so is never reported. For "1abc" the check
        // fails at index 0, and for "my-var" it fails at index 2 on '-'.
        for (int charIndex = 0; charIndex < param.getName().length(); charIndex++) {
          char c = param.getName().charAt(charIndex);
          // the name has to be a valid Java identifier: the first character has
          // to be an identifier start, all others identifier parts
          if ((charIndex == 0 && !Character.isJavaIdentifierStart(c)) || (charIndex != 0 && !Character.isJavaIdentifierPart(c))) {
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ParameterNameIsNotValid",
                new LocalisedString[] {nonLoc(param.getName())});
            // Stops after the first bad character, so each invalid name yields only one entry.
            break;
          }
        }

        ActivityConfiguration sec = param.getConfiguration();
        ProcessConstants.AdeptDataType dt = param.getDataType();

        // Only user-defined parameters need the UDTType setting; other types are converted
        // directly by the environment.
        if (dt == ProcessConstants.AdeptDataType.USERDEFINED) {
          String type = sec.getString(BSHConstants.PATC_UDT_TYPE);
          // The comparison is case-sensitive, so "Stream" passes while "stream" is reported as an
          // unknown value.
          if (type == null || type.equals(""))
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ConfigurationFieldMustBeSet",
                new LocalisedString[] {param});
          else if (!type.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object) && !type.equals(BSHConstants.PATC_UDT_TYPE_STREAM)
              && !type.equals(BSHConstants.PATC_UDT_TYPE_STRING) && !type.equals(BSHConstants.PATC_UDT_TYPE_UDT_VALUE))
            addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.ConfigurationFieldUnknownValue",
                new LocalisedString[] {param, nonLoc(type)});
        }
        // The name return is reserved only for inputs, because in the environment an output named
        // return receives the value the script evaluates to.
        if (param.getName().equals(BSHConstants.PARAM_RETURN) && at == ActivityConstants.AccessType.READ)
          addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.BSH.NameIsReserved",
              new LocalisedString[] {nonLoc(BSHConstants.PARAM_RETURN)});
      }
    }
  }
}
