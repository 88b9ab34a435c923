/*
 * Wizard for a JasperReports activity. init registers a configuration page and a parameters page
 * that share one disableLoading flag. The parameters page calls back into the helpers here.
 * addOrUpdateParameter and removeParameter edit the activity's parameters in the wizard data.
 * buildParamsForReport and loadJasperDesign report problems as an IMessageProvider severity plus a
 * message rather than throwing, so pages can show them directly.
 */
package de.bellero.adept2.extensions.jasperreports.ui.wizard;

import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.extensions.jasperreports.ui.Activator;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.eclipse.jface.dialogs.IMessageProvider;

public class JasperReportsComponentWizard extends ExecutableComponentWizard
{

  /**
   * Obtained once per wizard from the activator's modelling client service and handed to JrTools
   * when report parameters are converted.
   */
  protected final ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();

  /**
   * Single instance passed to both pages; the parameters page sets it while committing so that its
   * loadData skips reloading.
   */
  protected final AtomicBoolean disableLoading = new AtomicBoolean();


  @Override
  public void init(ActivityPnPWizardData data)
  {
    super.init(data);
    addPage(new JasperReportsConfigPage(this, disableLoading));
    addPage(new JasperReportsParametersPage(this, disableLoading));
  }

  /**
   * Looks up an existing parameter by name and access type and replaces it, otherwise adds it, so
   * saving twice does not add the same name twice.
   */
  protected void addOrUpdateParameter(final ProcessModelParameter newParam, final AccessType accessType)
  {
    final ActivityPnPWizardData data = getData();
    final ProcessModelParameter oldParam = data.getParameter(newParam.getName(), accessType);
    if ( oldParam == null )
      data.addParameter(newParam, accessType);
    else
      data.changeParameter(oldParam, newParam, accessType);
  }

  /**
   * Removes only when a parameter with that name and access type exists; unknown names are
   * ignored.
   */
  protected void removeParameter(final String paramName, final AccessType accessType)
  {
    final ActivityPnPWizardData data = getData();
    final ProcessModelParameter oldParam = data.getParameter(paramName, accessType);
    if ( oldParam != null )
      data.removeParameter(paramName, accessType);
  }

  public Triple<Collection<ProcessModelParameter>, Integer, String> buildParamsForReport(final JRReport report)
  {
    final Collection<Pair<ProcessModelParameter, String>> coll = JrTools.buildParamsForReport(report, this.pmf);
    // A HashSet drops entries equal to one another and keeps no order; the parameters page sorts
    // by name afterwards.
    final Collection<ProcessModelParameter> params = coll.stream().map(p -> p.getFirst())
      .collect(Collectors.toCollection(HashSet::new));
    // findAny keeps only one of possibly several messages, and any non-null message turns the
    // severity into ERROR.
    final String msg = coll.stream().map(p -> p.getSecond()).filter(m -> m != null).findAny().orElse(null);
    return new Triple<>(params, msg != null ? IMessageProvider.ERROR : IMessageProvider.NONE, msg);
  }

  /**
   * Returns (NONE, null, design) on success, or (ERROR, a message containing the URL, null) when
   * the report cannot be parsed or read.
   */
  protected Triple<Integer, String, JasperDesign> loadJasperDesign(final URL url)
  {
    Triple<Integer, String, JasperDesign> ret;
    try
    {
      final JasperDesign report = JrTools.loadJasperDesign(url);
      ret = new Triple<>(IMessageProvider.NONE, null, report);
    }
    catch (JRException | JRRuntimeException e)
    {
      // Parse failures from the report engine, checked or runtime, get a different message than
      // I/O failures below.
      String errMsg = String.format("The URL '%1$s' does not refer to a valid Jasper report.", url);
      ret = new Triple<>(IMessageProvider.ERROR, errMsg, null);
    }
    catch (IOException e)
    {
      final String errMsg = String.format("Cannot load report from URL '%1$s'.", url);
      ret = new Triple<>(IMessageProvider.ERROR, errMsg, null);
    }

    return ret;
  }
}
