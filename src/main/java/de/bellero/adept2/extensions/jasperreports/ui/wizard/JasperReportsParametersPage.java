/*
 * Wizard page that lets each report parameter be bound either as a READ parameter of the activity
 * or as a fixed configuration value. loadData clears the page, reads the report from the embedded
 * XML or else from the configured URI, asks the wizard for its parameters and keeps the selectable
 * ones, sorted by name, in paramCandidates. pageEnter turns each candidate into a label, a mode
 * Combo and a value Text, and stores a supplier of the text's value in candidateMap. saveData
 * turns each map entry back into a READ parameter or a typed configuration entry and removes the
 * parameters and entries no longer chosen. Errors are tracked with addMessage/removeMessage keyed
 * by the widget they concern.
 */
package de.bellero.adept2.extensions.jasperreports.ui.wizard;

import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class JasperReportsParametersPage extends ExecutableComponentWizardPage
{

  /**
   * The same flag the wizard gives its other page; while it is true, loadData returns at once.
   */
  protected final AtomicBoolean disableLoading;

  /**
   * Uses String.compareTo, so ordering is case-sensitive: "Zeta" sorts before "alpha".
   */
  protected final Comparator<? super ProcessModelParameter> PARAM_NAME_COMP = (first, second) -> first.getName().compareTo(second.getName());

  /**
   * Filled by loadData and read by pageEnter, which makes one row of controls per entry.
   */
  protected final Collection<ProcessModelParameter> paramCandidates;

  /**
   * Keyed by parameter name in insertion order; the supplier returns the text for a configuration
   * value, or null when the row is set to "Parameter".
   */
  protected final Map<String, Pair<ProcessModelParameter, Supplier<String>>> candidateMap;

  private ScrolledComposite scrolledComposite;
  private Composite composite;

  /**
   * The collections created here are emptied and refilled on each load.
   */
  protected JasperReportsParametersPage(final JasperReportsComponentWizard wizard, final AtomicBoolean disableLoading)
  {
    super(wizard, "JasperReportsParametersPage");
    setTitle("JasperReports Parameters");
    setDescription("Manage parameters of the JasperReports activity");
    setIncompleteOnMessagesAbove(IMessageProvider.WARNING);

    this.paramCandidates = new ArrayList<>();
    this.candidateMap = new LinkedHashMap<>();
    this.disableLoading = disableLoading;
  }

  @Override
  public void changeNotify(final PnPWizardChangeType type, final Object affectedObject)
  {
    // A new embedded report or URI may change the report's parameters, so a page-level error is
    // raised until clear() removes it on the next load.
    if (PnPWizardChangeType.CONFIGURATION_CHANGED == type
      && ("JasperReports XML".equals(affectedObject) || "JasperReports XML URI".equals(affectedObject)))
    {
      addMessage(this, IMessageProvider.ERROR, "The parameters may be outdated, check the parameters page.");
    }
    super.changeNotify(type, affectedObject);
  }

  private Supplier<String> getSupplier(final Text txt)
  {
    // Reads the live widget at save time; a disabled field means combo index 0, and the null tells
    // saveData to bind a parameter instead.
    return ()-> txt.isEnabled() ? txt.getText() : null;
  }

  @Override
  public void createControl(final Composite parent)
  {
    // The two expand flags together with setMinSize in pageEnter make scrollbars appear only when
    // the rows exceed the visible area.
    this.scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    this.scrolledComposite.setExpandHorizontal(true);
    this.scrolledComposite.setExpandVertical(true);

    prepareContentComposite();

    setControl(this.scrolledComposite);
  }

  private void prepareContentComposite()
  {
    // Recreated by clear() after the old one is disposed, so each load starts from an empty grid
    // whose three columns hold label, combo and text.
    this.composite = new Composite(this.scrolledComposite, SWT.NONE);
    this.scrolledComposite.setContent(this.composite);

    GridLayout layout = new GridLayout(3, false);
    this.composite.setLayout(layout);
  }

  @Override
  protected void pageEnter(final boolean forward)
  {
    super.pageEnter(forward);
    refresh();
    final Configuration conf = getData().getConfiguration();
    for (final ProcessModelParameter param : this.paramCandidates)
    {
      final String paramName = param.getName();
      // Label
      final StringBuilder labelBuilder = new StringBuilder(paramName).append('\n');
      // User-defined types show their UDT name in quotes when set; e.g. parameter "customer" of
      // UDT "Address" is labelled customer with 'Address' on the second line.
      if (ProcessConstants.AdeptDataType.USERDEFINED == param.getDataType() && StringTools.hasValue(param.getUDTName()))
        labelBuilder.append('\'').append(param.getUDTName()).append('\'');
      else
        labelBuilder.append(param.getDataType().toString());
      final Label lbl = new Label(this.composite, SWT.NONE);
      lbl.setText(labelBuilder.toString());

      // Combo box
      final Combo cmb = new Combo(composite, SWT.NONE);
      // Index 0 binds the value as a parameter, index 1 as a configuration value; modifyCombo
      // treats any index above 0 as the latter.
      cmb.add("Parameter");
      cmb.add("Configuration Value:");

      // Txt field
      final Text txt = new Text(composite, SWT.BORDER);
      txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      // Attached before the initial text is set, so a stored value is validated as soon as setText
      // runs.
      txt.addModifyListener(e -> modifyTxtValue(txt, param));
      cmb.addModifyListener(e -> modifyCombo(cmb, txt, param));

      // An existing configuration entry with the parameter's name selects the configuration mode
      // and shows its string; no entry selects the parameter mode.
      final String value = conf.getString(paramName);
      if (value == null)  //parameter
      {
        cmb.select(0);
        txt.setEnabled(false);
      }
      else // configuration entry
      {
        cmb.select(1);
        txt.setEnabled(true);
        txt.setText(value);
      }

      // put replaces a previous entry of the same name.
      this.candidateMap.put(paramName, new Pair<>(param, getSupplier(txt)));
    }

    // make the controls accessible by layout mechanism
    this.composite.layout();
    // Without a minimum size the scrolled composite would not offer scrollbars for the new rows.
    this.scrolledComposite.setMinSize(this.composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }

  protected void modifyCombo(final Combo cmb, final Text text, final ProcessModelParameter param)
  {
    // Disabling the text also drops its error, since a disabled row saves no value.
    text.setEnabled(cmb.getSelectionIndex() > 0);
    if ( text.isEnabled() )
      modifyTxtValue(text, param);
    else
      removeMessage(text);
  }

  protected void modifyTxtValue(final Text text, final ProcessModelParameter param)
  {
    final String value = text.getText();
    // A non-null start value makes empty text count as valid; only a null from the type's parser
    // raises the error.
    Object parsedValue = this;
    if ( StringTools.hasValue(value) )
    {
      parsedValue = switch (param.getDataType())
      {
        case INTEGER -> ConfigurationTools.parseInteger(value);
        case FLOAT -> ConfigurationTools.parseFloat(value);
        case STRING -> value;
        case BOOLEAN -> ConfigurationTools.parseBoolean(value);
        case DATE -> ConfigurationTools.parseDate(value);
        case URI -> ConfigurationTools.parseURI(value);
        case USERDEFINED -> ConfigurationTools.parseUDT(value);
        // Types without a parser give null, so any non-empty input for them is flagged.
        default -> null;
      };
    }
    if ( parsedValue == null)
    {
      String errMsg = "Cannot parse value for '%1$s'. Please provide a valid string representation for data type %2$s.";
      errMsg = String.format(errMsg, param.getName(), param.getDataType().toString());
      // Keyed by the Text widget, so each row holds its own error and removeMessage(text) clears
      // only that row.
      addMessage(text, IMessageProvider.ERROR, errMsg);
    }
    else
    {
      removeMessage(text);
    }
  }

  protected void clear()
  {
    // Drops the page-level message, such as the outdated-parameters error from changeNotify.
    removeMessage(this);
    this.paramCandidates.clear();
    this.candidateMap.clear();
    // Content is detached and each child's message is removed before the composite is disposed,
    // then a fresh composite is set as content.
    this.scrolledComposite.setContent(null);
    for (final Control child : this.composite.getChildren())
      removeMessage(child);
    this.composite.dispose();
    prepareContentComposite();
  }

  protected void loadData()
  {
    // Skipped while the flag is set during a forward pageLeave, which leaves the current
    // candidates and controls in place.
    if (this.disableLoading.get())
      return;
    final ActivityPnPWizardData data = getData();
    final Configuration conf = data.getConfiguration();

    JRReport report = null;
    int crit = IMessageProvider.NONE;
    String errMsg = null;

    clear();
    // try with embedded report
    String reportXml = conf.getString("JasperReports XML");
    // Embedded XML takes precedence; the URI is read only when no XML is set.
    if (StringTools.hasValue(reportXml))
    {
      report = JrTools.loadJasperDesign(reportXml);
      // A null design means the embedded XML could not be loaded; no parameters are listed then.
      if (report == null)
      {
        errMsg = "Cannot load the embedded report from the corresponding configuration. Please fix this on the previous page.";
        addMessage(this.scrolledComposite, IMessageProvider.ERROR, errMsg);
      }
    }
    else
    { // try with report from URI
      final URI reportUri = conf.getURI("JasperReports XML URI");
      if (reportUri != null)
      {
        try
        {
          // The wizard catches load errors and returns (severity, message, design), with a null
          // design on failure.
          final Triple<Integer, String, JasperDesign> triple = ((JasperReportsComponentWizard) getECWizard()).loadJasperDesign(reportUri.toURL());
          report = triple.getThird();
          if (report == null)
          {
            crit = triple.getFirst();
            errMsg = triple.getSecond();
          }
        }
        catch (MalformedURLException e)
        {
          crit = IMessageProvider.ERROR;
          errMsg = "Cannot convert '%s' to URL. This is required for loading the report. Please fix this on the previous page.";
          errMsg = String.format(errMsg, reportUri);
        }
      }
      else
      {
        crit = IMessageProvider.ERROR;
        errMsg = "The report is not set in the activity configuration; neither directly nor as URI. Please fix this on the previous page.";
        addMessage(this.scrolledComposite, crit, errMsg);
      }
      // Reports a failed URL load or URL conversion on the scrolled composite.
      if (errMsg != null)
        addMessage(this.scrolledComposite, crit, errMsg);
    }

    if (report != null)
    {
        final Triple<Collection<ProcessModelParameter>, Integer, String> reportParams
          = ((JasperReportsComponentWizard) getECWizard()).buildParamsForReport(report);
        crit = reportParams.getSecond();
        // Any error while building parameters leaves the list empty; otherwise the selectable ones
        // are added by name and the composite's error is cleared.
        if (crit != IMessageProvider.NONE)
        {
          errMsg = reportParams.getThird();
          addMessage(this.scrolledComposite, crit, errMsg);
        }
        else
        {
          reportParams.getFirst().stream().filter(p -> isDualParameter(p)).sorted(this.PARAM_NAME_COMP).forEachOrdered(this.paramCandidates::add);
          removeMessage(this.scrolledComposite);
        }
    }
  }

  protected boolean isDualParameter(final ProcessModelParameter p)
  {
    // Names in JrTools.CONFIG_PARAM_NAMES are excluded, except the report data source, which stays
    // selectable like any other parameter.
    if ( JrTools.CONFIG_PARAM_NAMES.contains(p.getName()) && !JRParameter.REPORT_DATA_SOURCE.equals(p.getName()) )
      return false;

    return true;
  }

  @Override
  protected void pageLeave(final boolean forward)
  {
    super.pageLeave(forward);
    if (forward)
    {
      // Reset in finally, so loading resumes even if commit throws.
      this.disableLoading.set(true);
      try
      {
        commit();
      }
      finally
      {
        this.disableLoading.set(false);
      }
    }
  }

  protected void saveData()
  {
    final ActivityPnPWizardData data = getData();
    final ChangeableConfiguration conf = data.getConfiguration();
    // Names of current selectable READ parameters; any not kept as parameters below are removed at
    // the end.
    final Collection<String> previousParams = data.getParameters(AccessType.READ).stream()
      .filter(p -> isDualParameter(p)).map(p -> p.getName()).collect(Collectors.toCollection(HashSet::new));
    // Configuration entries other than the report's own; any not rewritten below are removed at
    // the end, so switching a row back to "Parameter" drops its old value.
    final Collection<String> previousConfEntries = conf.getAllEntries().stream()
      .filter(s -> !JrTools.CONFIG_ENTRY_NAMES.contains(s))
      .collect(Collectors.toCollection(HashSet::new));
    for (final Map.Entry<String, Pair<ProcessModelParameter, Supplier<String>>> entry : this.candidateMap.entrySet())
    {
      final ProcessModelParameter param = entry.getValue().getFirst();
      final String value = entry.getValue().getSecond().get();
      if ( value == null )
      {
        ((JasperReportsComponentWizard) getECWizard()).addOrUpdateParameter(param, AccessType.READ);
        previousParams.remove(param.getName());
        continue;
      }
      else
      {
        // Text is parsed again by the same ConfigurationTools parser that modifyTxtValue used for
        // validation.
        switch (param.getDataType())
        {
          case INTEGER:
            conf.setInteger(entry.getKey(), ConfigurationTools.parseInteger(value));
            break;
          case FLOAT:
            conf.setFloat(entry.getKey(), ConfigurationTools.parseFloat(value));
            break;
          case STRING:
            conf.setString(entry.getKey(), value);
            break;
          case BOOLEAN:
            conf.setBoolean(entry.getKey(), ConfigurationTools.parseBoolean(value));
            break;
          case DATE:
            conf.setDate(entry.getKey(), ConfigurationTools.parseDate(value));
            break;
          case URI:
            conf.setURI(entry.getKey(), ConfigurationTools.parseURI(value));
            break;
          case USERDEFINED:
            conf.setUDT(entry.getKey(), ConfigurationTools.parseUDT(value));
            break;
          // Types not listed store nothing but still count as kept, so an older entry of that name
          // is neither rewritten nor removed.
          default: // do nothing
            break;
        }
        // The parameter name equals the map key, since pageEnter keys candidateMap by getName().
        previousConfEntries.remove(param.getName());
      }
    }
    // These were READ parameters before but are now configuration values or are no longer offered
    // by the report.
    for (final String name : previousParams)
    {
      ((JasperReportsComponentWizard) getECWizard()).removeParameter(name, AccessType.READ);
    }
    for (final String name : previousConfEntries)
      conf.remove(name);
  }

}
