/*
 * A JFace wizard that edits one ActivityModelParameter over four pages: name, descriptions and
 * direction; then data type, default value and identifier; then flags and configuration; then user
 * attributes. Each page fills its widgets from the parameter in createControl. When a parent
 * exists, the page also works out the parent's inherited value. Each page writes the widget values
 * back in getNextPage, guarded by its own initialised flag. performFinish calls getNextPage on
 * every page, so values reach the parameter even without pressing Next. A null branch turns every
 * page read-only. The chosen direction is kept in the wizard's accessType rather than in the
 * parameter.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import static de.bellero.adept2.model.globals.ProcessConstants.IDENTIFIER_NOT_SET;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

import de.bellero.adept2.app.activityrepositoryeditor.editors.IdentifierEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.AdeptValueWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.BooleanInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionWidget.ConfigurationDescriptionChangedListener;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.DropDownInheritedEnumWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.DropDownInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.TextInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Holds the parameter under edit and the direction chosen for it. Pages are inner classes that
 * read and write these shared fields directly.
 */
public class ParameterWizard
  extends Wizard
{
  /**
   * Not final because GeneralPage overwrites it from the direction drop-down whenever its
   * getNextPage runs.
   */
  protected AccessType                         accessType;
  protected final ActivityModelParameter       parameter;
  /**
   * Name and direction pairs of the other parameters. GeneralPage rejects a name whose exact name
   * and direction pair is already in this set.
   */
  protected final Set<Pair<String, AccessType>> otherParameters;
  /**
   * When true, pages show own and inherited values side by side, and the name and direction are
   * locked.
   */
  final boolean                                hasParent;
  protected final SessionToken                 session;
  /**
   * A null branch means read-only mode on every page. It also disables the identifier defaulting
   * in GeneralPage and the Select button action.
   */
  protected final Long                         branch;
  /**
   * Used only to render identifier IDs through IdentifierEditor. The template constructor passes
   * -1.
   */
  private final long                          revision;
  private final ActivityModelFactory           amf;
  protected final FilterFactory                ff;
  protected final ActivityRepository           ar;
  private final FormToolkit                    toolkit;
  
  /**
   * Builds a fresh parameter from the template, filling each missing field: name "New parameter",
   * descriptions "", type STRING, identifier UNIVERSAL_IDENTIFIER_ID, flags false, default value
   * "". The UDT name falls back to "" for a USERDEFINED type and to null otherwise. Without a
   * template, the default value is null instead of "", so DataTypePage later starts that field in
   * inherited mode. The direction defaults to READ, hasParent is false and the revision is -1.
   */
  @SuppressWarnings("unchecked")
  public ParameterWizard(SessionToken session, Set<Pair<String, AccessType>> otherParameters,
                         ParameterTemplate template, long branch,
                         ActivityModelFactory amf, FilterFactory ff, ActivityRepository ar, FormToolkit toolkit)
  {
    this(
         session,
         (template == null
           ? amf.createParameter("New parameter", "", "", AdeptDataType.STRING, null, UNIVERSAL_IDENTIFIER_ID, Boolean.valueOf(false),
                                 Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, null, null)
           : amf.createParameter(
                                 (template.getName() != null ? template.getName() : "New parameter"),
                                 (template.getDescription() != null ? template.getDescription() : ""),
                                 (template.getDescription() != null ? template.getDescription() : ""),
                                 (template.getDataType() != null ? template.getDataType() : AdeptDataType.STRING),
                                 (template.getUDTName() != null ? template.getUDTName() : (template.getDataType() == AdeptDataType.USERDEFINED ? ""
                                     : null)),
                                 (template.getIdentifierID() != null ? template.getIdentifierID() : UNIVERSAL_IDENTIFIER_ID),
                                 Boolean.valueOf(template.isOptional() != null ? template.isOptional().booleanValue() : false),
                                 Boolean.valueOf(template.isVirtual() != null ? template.isVirtual().booleanValue() : false),
                                 Boolean.valueOf(template.isFailure() != null ? template.isFailure().booleanValue() : false),
                                 (template.getDefaultValue() != null ? template.getDefaultValue() : ""),
                                 template.getConfigurationDescription(),
                                 // Create a new configuration instead of reusing the one of the template
                                 amf.createInheritedActivityConfiguration(null, template.getConfiguration()),
                                 new DefaultPluginDataContainer(template, template.getUserAttributes()),
                                 template.getUserAttributes())),
         (template != null && template.getAccessType() != null ? template.getAccessType() : AccessType.READ),
         otherParameters,
         false,
         branch, -1,
         amf, ff, ar, toolkit);
  }
  
  /**
   * Stores the collaborators only; no widgets exist until the dialog creates the pages.
   */
  public ParameterWizard(SessionToken session, ActivityModelParameter parameter, AccessType accessType,
                         Set<Pair<String, AccessType>> otherParameters, boolean hasParent, Long branch, long revision,
                         ActivityModelFactory amf, FilterFactory ff, ActivityRepository ar, FormToolkit toolkit)
  {
    this.hasParent = hasParent;
    this.parameter = parameter;
    this.accessType = accessType;
    this.otherParameters = otherParameters;
    this.session = session;
    this.branch = branch;
    this.revision = revision;
    this.amf = amf;
    this.ff = ff;
    this.ar = ar;
    this.toolkit = toolkit;
  }
  
  public ActivityModelParameter getParameter()
  {
    return parameter;
  }
  
  /**
   * Reflects the user's choice only after GeneralPage.getNextPage has run, for example through
   * performFinish; before that it is the value given to the constructor.
   */
  public AccessType getAccessType()
  {
    return accessType;
  }
  
  /**
   * Page order matters, because performFinish transfers values in this order. UserAttributePage
   * receives the same read-only rule (branch == null) as the other pages.
   */
  @Override
  public void addPages()
  {
    addPage(new GeneralPage());
    addPage(new DataTypePage());
    addPage(new ConfigurationPage());
    addPage(new UserAttributePage(parameter, branch == null, toolkit));
  }
  
  /**
   * Does not call the superclass, so pages are not created up front; the dialog creates each
   * page's control when it is first shown. A page that is never shown keeps initialised false and
   * writes nothing.
   */
  @Override
  public void createPageControls(Composite pageContainer)
  {
    Color bgColor = toolkit.getColors().getBackground();
    // Colours the area around the page container with the toolkit background so it matches the
    // form-styled pages.
    pageContainer.getParent().setBackground(bgColor);
    
    setWindowTitle("Parameter Wizard");
  }
  
  /**
   * The default rule requires every page to be complete. DataTypePage.checkValid returns false
   * until its controls exist, so Finish stays disabled until that page has been shown.
   */
  @Override
  public boolean canFinish()
  {
    return super.canFinish();
  }
  
  /**
   * Because each getNextPage only writes when its page is initialised, pages never shown leave
   * their part of the parameter untouched.
   */
  @Override
  public boolean performFinish()
  {
    // getNextPage() of each page transfers the entered values to the parameter
    for (IWizardPage page : getPages())
    {
      // Called only for its side effect; the returned page is ignored. GeneralPage runs first and
      // may set a default identifier. DataTypePage then may replace it with an explicit selection
      // or remove the own identifier.
      page.getNextPage();
    }
    
    return true;
  }
  
  /**
   * Changes already written into the parameter by earlier getNextPage calls are not reverted here.
   */
  @Override
  public boolean performCancel()
  {
    
    return super.performCancel();
  }
  
  /**
   * First page: edits the name, the description and developer description (each may be inherited),
   * and the direction. It also checks that the name is non-empty and unique per direction.
   */
  class GeneralPage
    extends WizardPage
    implements ModifyListener, SelectionListener
  {
    Text txtTemplateName;
    TextInheritedWidget txtDescription;
    TextInheritedWidget txtDeveloperDescription;
    TextInheritedWidget txtName;
    DropDownInheritedWidget<AccessType> accessTypes;
    /**
     * Guards getNextPage so it never reads widgets before createControl has built them.
     */
    private boolean initialised;
    
    /**
     * Create the page.
     */
    protected GeneralPage()
    {
      super("general");
      setTitle("General Information");
      setDescription("Enter the general information for the parameter.");
      initialised = false;
    }
    
    /**
     * Replaces the default rule, which would call getNextPage and so write into the parameter on
     * every button refresh.
     */
    @Override
    public boolean canFlipToNextPage()
    {
      return checkValid();
    }
    
    @Override
    public boolean isPageComplete() {
      if (super.isPageComplete() && checkValid())
        return true;
      else
        return false;
    };
    
    /**
     * Copies the widget values into the parameter. It can run several times (on Next and again in
     * performFinish), and writing the same values again is harmless.
     */
    @Override
    public IWizardPage getNextPage()
    {
      if (initialised)
      {
        parameter.setName(txtName.getValue());
        
        // An inherited field removes the own value so the parent's value applies, rather than
        // storing a copy of it.
        if (txtDescription.isInherited())
          parameter.removeOwnDescription();
        else
          parameter.setDescription(txtDescription.getValue());
        
        if (txtDeveloperDescription.isInherited())
          parameter.removeOwnDeveloperDescription();
        else
          parameter.setDeveloperDescription(txtDeveloperDescription.getValue());
        
        // The direction is stored in the wizard field, not in the parameter.
        accessType = accessTypes.getSelectedData();
        
        // Only a parameter still carrying the universal identifier gets a default. After the first
        // match the ID is no longer universal, so later calls keep it.
        if (branch != null && UNIVERSAL_IDENTIFIER_ID.equals(parameter.getIdentifierID()))
        {
          /*
           * The parameter still has the universal identifier, so use a
           * development identifier with the same name (ignoring case) as
           * default.
           */
          
          IdentifierManager idMan = ar.getIdentifierManager();
          Collection<Identifier> identifiers = idMan.getDevelopmentIdentifiers(session, branch);
          
          // Matching ignores case, so a parameter named "Amount" picks an identifier named
          // "amount". The loop does not stop early, so if several names match, the last one in the
          // collection wins.
          for (Identifier i : identifiers)
            if (i.getName().toLowerCase().equals(txtName.getValue().toLowerCase()))
              parameter.setIdentifierID(i.getID());
        }
      }
      return super.getNextPage();
    }
    
    @Override
    public void createControl(Composite parent)
    {
      // A null branch means the whole page is shown read-only.
      boolean readOnly = (branch == null);
      toolkit.adapt(parent);
      
      Composite container = toolkit.createComposite(parent);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);
      Label label = toolkit.createLabel(container, "Name");
      label.setLayoutData(GridDataFactory.lc());
      
      // The name never has an inherited variant; it is locked when the page is read-only or the
      // parameter has a parent.
      txtName = new TextInheritedWidget(container, SWT.NONE, parameter.getName(),
                                        readOnly || hasParent, toolkit);
      txtName.setLayoutData(GridDataFactory.gc());
      txtName.addModifyListener(this);
      
      label = toolkit.createLabel(container, "Description");
      label.setLayoutData(GridDataFactory.lt());
      int style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
      
      boolean inherited = parameter.isDescriptionInherited();
      String initValue = parameter.getDescription();
      
      // With a parent, the widget gets both the own and the inherited value so toggling
      // inheritance can show the parent's text.
      if (hasParent)
      {
        String inheritedValue;
        if (inherited)
        {
          inheritedValue = initValue;
        }
        else
        {
          // Determine the inherited value by temporarily removing the own
          // value, then restore the own value.
          parameter.removeOwnDescription();
          inheritedValue = parameter.getDescription();
          // Restores the own value right away, so the parameter looks unchanged after the lookup.
          parameter.setDescription(initValue);
        }
        txtDescription = new TextInheritedWidget(container, style, initValue, inheritedValue, inherited,
                                                 readOnly, toolkit);
      }
      else
      {
        txtDescription = new TextInheritedWidget(container, style, initValue, readOnly, toolkit);
      }
      GridData gd = GridDataFactory.gt();
      // Fixed height hint so the multi-line text shows several lines instead of collapsing to one.
      gd.heightHint = 60;
      txtDescription.setLayoutData(gd);
      
      label = toolkit.createLabel(container, "Developer Description");
      label.setLayoutData(GridDataFactory.lt());
      
      inherited = parameter.isDeveloperDescriptionInherited();
      initValue = parameter.getDeveloperDescription();
      // Same own and inherited lookup as for the description, applied to the developer
      // description.
      if (hasParent)
      {
        String inheritedValue;
        if (inherited)
        {
          inheritedValue = initValue;
        }
        else
        {
          parameter.removeOwnDeveloperDescription();
          inheritedValue = parameter.getDeveloperDescription();
          parameter.setDeveloperDescription(initValue);
        }
        txtDeveloperDescription = new TextInheritedWidget(container, style, initValue, inheritedValue, inherited,
                                                          readOnly, toolkit);
      }
      else
      {
        txtDeveloperDescription = new TextInheritedWidget(container, style, initValue, readOnly, toolkit);
      }
      gd = GridDataFactory.gt();
      gd.heightHint = 60;
      txtDeveloperDescription.setLayoutData(gd);
      
      label = toolkit.createLabel(container, "Directions");
      label.setLayoutData(GridDataFactory.lc());
      
      // Only READ and WRITE are offered, labelled Input and Output; any other AccessType value
      // cannot be chosen here.
      List<Pair<String, ? extends AccessType>> values = new ArrayList<Pair<String, ? extends AccessType>>(2);
      values.add(new Pair<String, AccessType>("Input", AccessType.READ));
      values.add(new Pair<String, AccessType>("Output", AccessType.WRITE));
      
      // Starts at the wizard's current accessType; it is locked for read-only pages and for
      // parameters with a parent.
      accessTypes = new DropDownInheritedWidget<AccessType>(container, SWT.NONE, values,
                                                            accessType, readOnly || hasParent, toolkit);
      accessTypes.addSelectionListener(this);
      accessTypes.setLayoutData(GridDataFactory.lc());
      
      toolkit.paintBordersFor(container);
      
      setControl(container);
      // Runs the first check so an empty or duplicate name shows its message and blocks Next
      // immediately.
      validate();
      // Set last so getNextPage only ever sees fully built widgets.
      initialised = true;
    }
    
    @Override
    public void modifyText(ModifyEvent e)
    {
      // Only the name affects validity; description edits do not need a recheck.
      if (e.widget == txtName)
        validate();
    }
    
    /**
     * Checks the page, then refreshes the dialog buttons, which in turn query canFlipToNextPage
     * and isPageComplete.
     */
    public boolean validate()
    {
      boolean valid = checkValid();
      
      getWizard().getContainer().updateButtons();
      
      return valid;
    }
    
    /**
     * Rules: the name must be non-empty, and the name and direction pair must not already exist.
     * The comparison is exact and case-sensitive. For example, with ("amount", READ) present,
     * "amount" as Input fails, but "amount" as Output or "Amount" as Input passes. If both rules
     * fail, the duplicate message replaces the empty-name one.
     */
    public boolean checkValid()
    {
      boolean valid = true;
      if (txtName.getValue().length() <= 0)
      {
        setErrorMessage("The name of the parameter cannot be empty.");
        valid = false;
      }
      for (Pair<String, AccessType> existing : otherParameters)
      {
        AccessType at = accessTypes.getSelectedData();
        if (at.equals(existing.getSecond()) && txtName.getValue().equals(existing.getFirst()))
        {
          setErrorMessage("The given name and access type already exists");
          valid = false;
          break;
        }
      }
      
      // The error message is cleared only when both rules pass, so a stale message never stays on
      // a valid page.
      if (valid)
        setErrorMessage(null);
      
      return valid;
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
      validate();
    }
    
    /**
     * A direction change can create or resolve a duplicate, so it revalidates.
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      validate();
    }
  }
  
  /**
   * Second page: edits the data type (with UDT name), the default value and the identifier, each
   * possibly inherited. It keeps previous inherited states to detect toggles between own and
   * inherited values.
   */
  class DataTypePage
    extends WizardPage
    implements SelectionListener, ModifyListener
  {
    DropDownInheritedEnumWidget<AdeptDataType> cmbDataType;
    TextInheritedWidget txtUDTName;
    TextInheritedWidget txtIdentifier;
    AdeptValueWidget txtDefaultValue;
    /**
     * Inherited state of the default-value widget at the last event, used to tell when the user
     * switched it between own and inherited.
     */
    private boolean lastInheritedStateDefaultValue;
    Button btnSelectIdentifier;
    /**
     * Identifier ID and display text as found when the page was built. With no new selection, the
     * identifier text must still equal this text to be valid.
     */
    UUID initialIdentifierId;
    String initialIdentifierString;
    /**
     * Identifier picked through the Select dialog; null means nothing new has been picked.
     */
    Identifier currentIdentifier;
    private boolean lastInheritedStateIdentifier;
    boolean initialised;
    /**
     * The parent's UDT name, restored into the text field when the data type is switched back to
     * inherited. It is null without a parent.
     */
    private String inheritedUdtName;
    
    /**
     * Create the page.
     */
    public DataTypePage()
    {
      super("datatype");
      setTitle("Data Type Information");
      setDescription("Select the data type and the identifier of the parameter.");
      initialised = false;
    }
    
    @Override
    public boolean canFlipToNextPage()
    {
      return checkValid();
    }
    
    /**
     * Writes the data type, default value and identifier back. The identifier is only replaced
     * when one was explicitly selected.
     */
    @Override
    public IWizardPage getNextPage()
    {
      if (initialised)
      {
        if (cmbDataType.isInherited())
          parameter.removeOwnDataType();
        else
        {
          String udtName = null;
          
          // A UDT name is kept only for USERDEFINED; an empty name becomes null. For example,
          // STRING with "Foo" still typed in the field stores STRING and null.
          if (AdeptDataType.USERDEFINED == cmbDataType.getSelectedData())
          {
            udtName = txtUDTName.getValue();
            if (udtName.length() <= 0)
              udtName = null;
          }
          
          parameter.setDataType(cmbDataType.getSelectedData(), udtName);
        }
        
        if (txtDefaultValue.isInherited())
          parameter.removeOwnDefaultValue();
        else
          parameter.setDefaultValue(txtDefaultValue.getValue());
        
        // An own identifier with no new selection leaves the parameter's ID as it is, including
        // any default set by GeneralPage.
        if (txtIdentifier.isInherited())
          parameter.removeOwnIdentifierID();
        else if (currentIdentifier != null)
          parameter.setIdentifierID(currentIdentifier.getID());
      }
      return super.getNextPage();
    }
    
    @Override
    public void createControl(Composite parent)
    {
      boolean readOnly = (branch == null);
      Composite container = toolkit.createComposite(parent);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);
      Label label = toolkit.createLabel(container, "Data Type");
      
      label.setLayoutData(GridDataFactory.lc());
      
      int style = SWT.NONE;
      boolean inherited = parameter.isDataTypeInherited();
      AdeptDataType inheritedType = null;
      AdeptDataType initType = parameter.getDataType();
      String udtName = parameter.getUDTName();
      
      // An inherited data type is locked even on an editable page; only an own type can be
      // changed.
      if (hasParent)
      {
        boolean typeRo = readOnly;
        if (inherited)
        {
          typeRo = true;
          inheritedUdtName = udtName;
          inheritedType = initType;
        }
        else
        {
          // Temporarily drops the own type to read the parent's type and UDT name, then puts the
          // own values back.
          parameter.removeOwnDataType();
          inheritedType = parameter.getDataType();
          inheritedUdtName = parameter.getUDTName();
          parameter.setDataType(initType, udtName);
        }
        cmbDataType = new DropDownInheritedEnumWidget<AdeptDataType>(container, style, AdeptDataType.values(),
                                                                     initType, inheritedType, inherited, typeRo, toolkit);
      }
      else
      {
        inheritedUdtName = null;
        cmbDataType = new DropDownInheritedEnumWidget<AdeptDataType>(container, style, AdeptDataType.values(),
                                                                     initType, readOnly, toolkit);
      }
      
      cmbDataType.setLayoutData(GridDataFactory.gc());
      cmbDataType.addSelectionListener(this);
      
      // Empty filler label so the UDT row below lands in the second column of the two-column grid.
      toolkit.createLabel(container, "");
      
      Composite udtContainer = toolkit.createComposite(container);
      udtContainer.setLayoutData(GridDataFactory.ffg());
      udtContainer.setLayout(new GridLayout(2, false));
      label = toolkit.createLabel(udtContainer, "User defined Data Type");
      label.setLayoutData(GridDataFactory.lc());
      
      // The UDT name has no inherited variant. It is enabled only for an own USERDEFINED type.
      txtUDTName = new TextInheritedWidget(udtContainer, style, udtName, readOnly, toolkit);
      txtUDTName.setLayoutData(GridDataFactory.gc());
      txtUDTName.addModifyListener(this);
      txtUDTName.setEnabled(!cmbDataType.isInherited() && AdeptDataType.USERDEFINED == cmbDataType.getSelectedData());
      
      label = toolkit.createLabel(container, "Default value");
      label.setLayoutData(GridDataFactory.lc());
      
      inherited = parameter.isDefaultValueInherited();
      String initValue = parameter.getDefaultValue();
      
      if (hasParent)
      {
        if (inherited)
          txtDefaultValue = new AdeptValueWidget(container, style, initType, initValue, initType, initValue, true,
                                                 readOnly, toolkit);
        else
        {
          // Same temporary-removal lookup, this time for the parent's default value.
          parameter.removeOwnDefaultValue();
          String inheritedValue = parameter.getDefaultValue();
          parameter.setDefaultValue(initValue);
          
          // Looks up the parent's data type again when the earlier lookup returned null, so the
          // inherited default has a type to display.
          if (inheritedType == null)
          {
            if (parameter.isDataTypeInherited())
              inheritedType = parameter.getDataType();
            else
            {
              parameter.removeOwnDataType();
              inheritedType = parameter.getDataType();
              parameter.setDataType(initType, udtName);
            }
          }
          
          txtDefaultValue = new AdeptValueWidget(container, style, initType, initValue, inheritedType, inheritedValue,
                                                 false, readOnly, toolkit);
        }
        lastInheritedStateDefaultValue = inherited;
      }
      else
      {
        // Without a parent, a null default value starts in inherited mode, meaning no own value,
        // and getNextPage then removes the own default. A template parameter starts with "" and is
        // therefore treated as an own empty default.
        txtDefaultValue = new AdeptValueWidget(container, style, initType, initValue, true, readOnly, toolkit);
        txtDefaultValue.setInherited(initValue == null);
        lastInheritedStateDefaultValue = false;
      }
      txtDefaultValue.setLayoutData(GridDataFactory.gc());
      txtDefaultValue.addSelectionListener(this);
      txtDefaultValue.addModifyListener(this);
      
      label = toolkit.createLabel(container, "Identifier");
      label.setLayoutData(GridDataFactory.lc());
      
      // Read-only text: the identifier is changed only through the Select button, never by typing.
      style = SWT.READ_ONLY;
      
      Composite idContainer = toolkit.createComposite(container);
      idContainer.setLayoutData(GridDataFactory.gc());
      idContainer.setLayout(new GridLayout(2, false));
      
      inherited = parameter.isIdentifierIDInherited();
      initialIdentifierId = parameter.getIdentifierID();
      // Rendered with the wizard's branch and revision so the text matches what the identifier
      // dialog will show.
      initialIdentifierString = IdentifierEditor.getIdentifierRepresentation(
        session, initialIdentifierId, null, branch, revision, ar.getIdentifierManager());
      initValue = initialIdentifierString;
      String inheritedValue = null;
      
      if (hasParent)
      {
        boolean identRo = readOnly;
        if (inherited)
        {
          // When the identifier is inherited, editability depends only on the inherited ID: it
          // stays editable only while that ID is IDENTIFIER_NOT_SET.
          identRo = !IDENTIFIER_NOT_SET.equals(initialIdentifierId);
          inheritedValue = initValue;
        }
        else
        {
          // Temporarily removes the own ID to render the parent's identifier, then restores the
          // own ID.
          parameter.removeOwnIdentifierID();
          inheritedValue = IdentifierEditor.getIdentifierRepresentation(
            session, parameter.getIdentifierID(), null, branch, revision, ar.getIdentifierManager());
          parameter.setIdentifierID(initialIdentifierId);
        }
        txtIdentifier = new TextInheritedWidget(idContainer, style, initValue, inheritedValue, inherited, identRo, toolkit);
        lastInheritedStateIdentifier = inherited;
      }
      else
      {
        txtIdentifier = new TextInheritedWidget(idContainer, style, initValue, readOnly, toolkit);
        lastInheritedStateIdentifier = false;
      }
      txtIdentifier.setLayoutData(GridDataFactory.gc());
      txtIdentifier.addSelectionListener(this);
      txtIdentifier.addModifyListener(this);
      
      btnSelectIdentifier = toolkit.createButton(idContainer, "&Select", SWT.PUSH);
      btnSelectIdentifier.setLayoutData(GridDataFactory.lt());
      btnSelectIdentifier.addSelectionListener(this);
      // Select is usable only on an editable page whose identifier is its own.
      btnSelectIdentifier.setEnabled(!readOnly && !txtIdentifier.isInherited());
      
      toolkit.paintBordersFor(container);
      
      setControl(container);
      // Runs while initialised is still false, so checkValid returns false without setting a
      // message. The buttons reflect the real state from the next refresh after initialised is
      // set.
      validate();
      initialised = true;
    }
    
    @Override
    public void modifyText(ModifyEvent e)
    {
      validate();
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
      
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      if (e.widget == cmbDataType)
      {
        // Switching the type to inherited puts back the parent's UDT name and forces the default
        // value to inherited and disabled, since its type now follows the parent.
        txtUDTName.setEnabled(AdeptDataType.USERDEFINED == cmbDataType.getSelectedData() && !cmbDataType.isInherited());
        
        if (cmbDataType.isInherited())
        {
          txtUDTName.setValue(inheritedUdtName);
          txtDefaultValue.setInherited(true);
          txtDefaultValue.setEnabled(false);
        }
        else
        {
          if (!cmbDataType.isInherited() && cmbDataType.getSelectedData() != null)
          {
            // An own default value is retyped to the newly chosen data type. An inherited default
            // keeps its parent's type, and the widget's previous own or inherited state is then
            // restored.
            if (!lastInheritedStateDefaultValue)
              txtDefaultValue.setDatatype(cmbDataType.getSelectedData());
            txtDefaultValue.setInherited(lastInheritedStateDefaultValue);
            txtDefaultValue.setEnabled(true);
          }
        }
        validate();
      }
      else if (txtDefaultValue == e.widget)
      {
        // Detects toggles of the default value: becoming own retypes the widget to the combo's
        // current type, while becoming inherited only records the new state.
        if (txtDefaultValue.isInherited() && !lastInheritedStateDefaultValue)
        {
          lastInheritedStateDefaultValue = true;
        }
        else if (!txtDefaultValue.isInherited() && lastInheritedStateDefaultValue)
        {
          txtDefaultValue.setDatatype(cmbDataType.getSelectedData());
          lastInheritedStateDefaultValue = false;
        }
      }
      else if (e.widget == txtIdentifier)
      {
        // Switching the identifier from inherited to own resets the parameter to the initial ID
        // and forgets any selection. For an originally inherited identifier, that initial ID is
        // the parent's.
        if (lastInheritedStateIdentifier && !txtIdentifier.isInherited() && initialIdentifierId != null)
        {
          parameter.setIdentifierID(initialIdentifierId);
          currentIdentifier = null;
        }
        
        lastInheritedStateIdentifier = txtIdentifier.isInherited();
        
        // The Select button follows the identifier's own or inherited state from here on.
        btnSelectIdentifier.setEnabled(!lastInheritedStateIdentifier);
      }
      else if (e.widget == btnSelectIdentifier && branch != null)
      {
        // The dialog starts from the parameter's current ID and name. A null result (nothing
        // chosen) keeps the earlier selection.
        Identifier id = IdentifierEditor.selectIdentifier(session, getShell(),
                                                          parameter.getIdentifierID(), parameter.getName(),
                                                          branch, amf, ff, ar.getIdentifierManager(), toolkit);
        if (id != null)
        {
          currentIdentifier = id;
        }
        // Shows the selected identifier's name. If nothing was ever selected, the text is set to
        // null.
        txtIdentifier.setValue((currentIdentifier != null) ? currentIdentifier.getName() : null);
      }
      validate();
    }
    
    public boolean validate()
    {
      boolean valid = checkValid();
      
      getWizard().getContainer().updateButtons();
      
      return valid;
    }
    
    /**
     * Order of checks: a USERDEFINED type needs a UDT name first. Then the identifier text must
     * equal the selected identifier's name, or the initial text when nothing was selected. Only
     * then is an own default value checked against the type. For example, with initial text
     * "Customer", selecting "Order" is valid once the text shows "Order".
     */
    public boolean checkValid()
    {
      if (!initialised)
        return false;
      
      boolean valid = true;
      if (AdeptDataType.USERDEFINED == cmbDataType.getSelectedData() && txtUDTName.getValue().length() <= 0)
      {
        setErrorMessage("You need to enter a user-defined data type name.");
        valid = false;
      }
      else if (txtIdentifier.getValue().length() > 0
               && ((currentIdentifier != null && currentIdentifier.getName().equals(txtIdentifier.getValue()))
                   || (currentIdentifier == null && initialIdentifierString != null && initialIdentifierString
                                                                                        .equals(txtIdentifier.getValue()))))
      {
        if (!txtDefaultValue.isInherited())
        {
          valid = txtDefaultValue.isValid();
          if (!valid)
            setErrorMessage("The default value is not valid for the selected data type!");
        }
      }
      else
      {
        setErrorMessage("Please select a valid identifier.");
        valid = false;
      }
      
      if (valid)
        setErrorMessage(null);
      
      return valid;
    }
    
    /**
     * Combines the base completeness flag with the page checks. This also makes Finish depend on
     * this page having been built.
     */
    @Override
    public boolean isPageComplete() {
      if (super.isPageComplete() && checkValid())
        return true;
      else
        return false;
    }
  }
  
  /**
   * Third page: edits the optional, virtual and failure flags, each possibly inherited, and the
   * parameter's configuration description and configuration. It has no validation, so it is always
   * complete.
   */
  class ConfigurationPage
    extends WizardPage
    implements ConfigurationDescriptionChangedListener, IExpansionListener
  {
    BooleanInheritedWidget btnOptional;
    BooleanInheritedWidget btnVirtual;
    BooleanInheritedWidget btnFailure;
    ConfigurationSection<InheritedActivityConfiguration> sectionConfiguration;
    ConfigurationDescriptionSection sectionConfigurationDescription;
    
    private boolean        initialised;
    
    /**
     * Create the page.
     */
    public ConfigurationPage()
    {
      super("configuration");
      setTitle("Configuration");
      setDescription("Enter the configuration information for the parameter.");
      initialised = false;
    }
    
    @Override
    public void createControl(Composite parent)
    {
      boolean readOnly = (branch == null);
      Composite container = toolkit.createComposite(parent);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);
      
      Label label = toolkit.createLabel(container, "Optional");
      label.setLayoutData(GridDataFactory.lc());
      
      int style = SWT.NONE;
      boolean inherited = parameter.isOptionalInherited();
      boolean initValue = parameter.isOptional();
      
      // Same own and inherited lookup as on the other pages. Unlike virtual and failure, an
      // inherited optional flag is not forced read-only.
      if (hasParent)
      {
        boolean inheritedValue;
        if (inherited)
        {
          inheritedValue = initValue;
        }
        else
        {
          parameter.removeOwnOptional();
          inheritedValue = parameter.isOptional();
          parameter.setOptional(initValue);
        }
        btnOptional = new BooleanInheritedWidget(container, style, initValue, inheritedValue, inherited,
                                                 readOnly, toolkit);
      }
      else
      {
        btnOptional = new BooleanInheritedWidget(container, style, initValue, readOnly, toolkit);
      }
      btnOptional.setLayoutData(GridDataFactory.lc());
      
      label = toolkit.createLabel(container, "Virtual");
      label.setLayoutData(GridDataFactory.lc());
      
      inherited = parameter.isVirtualInherited();
      initValue = parameter.isVirtual();
      
      if (hasParent)
      {
        boolean inheritedValue;
        boolean virtualRo = readOnly;
        if (inherited)
        {
          // An inherited virtual flag is locked even on an editable page.
          virtualRo = true;
          inheritedValue = initValue;
        }
        else
        {
          parameter.removeOwnVirtual();
          inheritedValue = parameter.isVirtual();
          parameter.setVirtual(initValue);
        }
        btnVirtual = new BooleanInheritedWidget(container, style, initValue, inheritedValue, inherited,
                                                virtualRo, toolkit);
      }
      else
      {
        btnVirtual = new BooleanInheritedWidget(container, style, initValue, readOnly, toolkit);
      }
      btnVirtual.setLayoutData(GridDataFactory.lc());
      
      label = toolkit.createLabel(container, "Failure");
      label.setLayoutData(GridDataFactory.lc());
      
      inherited = parameter.isFailureInherited();
      initValue = parameter.isFailure();
      
      if (hasParent)
      {
        boolean inheritedValue;
        boolean failureRo = readOnly;
        if (inherited)
        {
          // An inherited failure flag is locked in the same way.
          failureRo = true;
          inheritedValue = initValue;
        }
        else
        {
          parameter.removeOwnFailure();
          inheritedValue = parameter.isFailure();
          parameter.setFailure(initValue);
        }
        btnFailure = new BooleanInheritedWidget(container, style, initValue, inheritedValue, inherited,
                                                failureRo, toolkit);
      }
      else
      {
        btnFailure = new BooleanInheritedWidget(container, style, initValue, readOnly, toolkit);
      }
      btnFailure.setLayoutData(GridDataFactory.lc());
      
      // Both sections receive this description. The configuration section is kept in step through
      // configurationDescriptionChanged.
      InheritedConfigurationDescription confDesc = parameter.getConfigurationDescription();
      
      sectionConfigurationDescription = new ConfigurationDescriptionSection(container, style,
                                                                            "Parameter configuration description",
                                                                            "Edit the configuration description of the parameter here",
                                                                            confDesc, hasParent, readOnly, amf, toolkit);
      GridData gd = GridDataFactory.gt();
      gd.horizontalSpan = 2;
      sectionConfigurationDescription.setLayoutData(gd);
      sectionConfigurationDescription.addChangeListener(this);
      sectionConfigurationDescription.addExpansionListener(this);
      
      sectionConfiguration = new ConfigurationSection<InheritedActivityConfiguration>(container, style,
                                                                                      "Parameter configuration",
                                                                                      "Edit the configuration of the parameter here",
                                                                                      confDesc,
                                                                                      parameter.getConfiguration(), false,
                                                                                      hasParent, readOnly, toolkit);
      
      gd = GridDataFactory.gt();
      gd.horizontalSpan = 2;
      sectionConfiguration.setLayoutData(gd);
      sectionConfiguration.addExpansionListener(this);
      
      toolkit.paintBordersFor(container);
      
      setControl(container);
      // No validate call: the page has no rules, so the default completeness applies.
      initialised = true;
    }
    
    /**
     * Not guarded by a canFlipToNextPage override, so the default button logic calls this on every
     * button refresh and writes the flags and sections into the parameter early.
     */
    @Override
    public IWizardPage getNextPage()
    {
      if (initialised)
      {
        if (btnOptional.isInherited())
          parameter.removeOwnOptional();
        else
          parameter.setOptional(btnOptional.getValue());
        
        if (btnVirtual.isInherited())
          parameter.removeOwnVirtual();
        else
          parameter.setVirtual(btnVirtual.getValue());
        
        if (btnFailure.isInherited())
          parameter.removeOwnFailure();
        else
          parameter.setFailure(btnFailure.getValue());
        
        // The sections' current objects are stored as they are, replacing the parameter's
        // description and configuration.
        parameter.setConfigurationDescription(sectionConfigurationDescription.getConfigurationDescription());
        parameter.setConfiguration(sectionConfiguration.getConfiguration());
      }
      return super.getNextPage();
    }
    
    @Override
    public void configurationDescriptionChanged(ConfigurationDescriptionWidget widget)
    {
      // Edits to the description immediately rebuild what the configuration section edits against.
      sectionConfiguration.setConfigurationDescription(widget.getConfigurationDescription());
    }
    
    @Override
    public void expansionStateChanging(ExpansionEvent e)
    {
      
    }
    
    @Override
    public void expansionStateChanged(ExpansionEvent e)
    {
      // Resizes the dialog after a section expands or collapses so its content fits. This only
      // applies when the container is a WizardDialog.
      if (getContainer() instanceof WizardDialog)
        ((WizardDialog) getContainer()).updateSize();
    }
  }
}
