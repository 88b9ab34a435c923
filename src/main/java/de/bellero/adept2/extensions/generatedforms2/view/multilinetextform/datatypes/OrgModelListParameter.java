/*
 * Lets a form edit a list of agent IDs. The IDs appear in a one-column table that shows each
 * agent's user name, looked up through the OrgModelManager. When editable, an "Add Agents" button
 * opens a staff assignment rule dialogue, and the confirmed rule is resolved into a new ID list.
 * That list replaces the table input and is published as Java-serialized bytes through the nested
 * observable, which createValueObservable also hands to the form. setRegistry must supply the
 * OrgModelManager before the table is shown or the button is pressed, and createUIElements must
 * run before createValueObservable.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.datatypes;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalTextButtonParameter;
import de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.MultiLineTextFormConstants;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;
import de.bellero.adept2.util.DataSourceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * An agent list parameter as a org model list parameter.
 */
public class OrgModelListParameter extends GraphicalParameter<List<Long>> implements SystemAccessParameter {

  protected final FormToolkit formToolkit;

  /**
   * Width in pixels of each table column; createUIElements creates a single "Agents" column.
   */
  protected final static int COLUMN_WIDTH = 200;
  
  /**
   * Last rule confirmed in the dialogue; it is passed back into the dialogue on the next open. It
   * is null until the first confirmed dialogue.
   */
  String staffAssignmentRule;
  
  /**
   * Set by setRegistry and stays null if the service lookup fails; the dialogue, the rule
   * resolution and the label provider all read it.
   */
  OrgModelManager orgModelManager;
  
  final SessionToken session;
  
  /**
   * Written by createUIElements and by the observable; each write replaces the whole input list.
   */
  TableViewer viewer;

  /**
   * Created in createUIElements and returned as is by createValueObservable.
   */
  OrgModelListObservableValue observableValue;
  
  /**
   * Created only for editable parameters; the observable's getWidget returns it, so it is null on
   * read-only forms.
   */
  Button button;

  private Table table;
  
  /**
   * Holds the value as serialized bytes and also serves as the button's selection listener, so a
   * button press runs widgetSelected.
   */
  public class OrgModelListObservableValue extends GraphicalTextButtonParameter.ButtonObservable<byte[]> implements ISWTObservableValue {

    protected final Shell parent;
    
    public void doSetValue(Object value) {
      // set value and call fireValueChange
      super.doSetValue(value);
      
      // show the new agent list in the viewer
      if (value != null && value instanceof ADEPT2UDTValue) {
        // convertUDTValue turns the stored value back into the list the ArrayContentProvider
        // shows; values of other types only change the stored value, not the table.
        viewer.setInput(MultiLineTextFormConstants.convertUDTValue((UDTValue) value));
      }
    }
    
    public OrgModelListObservableValue(Shell parent, byte[] initialValue) {
      super(byte[].class, initialValue);
      this.parent = parent;
    }
    
    public void widgetSelected(SelectionEvent e) {
      // Only the first registered provider is used; with none registered, the click fails with a
      // RuntimeException.
      StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
      if (providers.length == 0)
        throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");

      StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), orgModelManager);
      // A cancelled dialogue leaves the rule, the table and the value as they are.
      if (!dialogue.open(staffAssignmentRule))
        return;
      // The rule is stored before it is resolved, so it is kept even if resolution below fails.
      staffAssignmentRule = dialogue.getStaffAssignmentRule();

      try {
        List<Long> agentList = new ArrayList<Long>();
        
        // An empty rule skips resolution and yields an empty list, which is still shown and
        // serialized.
        if (staffAssignmentRule.length() > 0) {
          Set<QualifiedAgent> agents = orgModelManager.getPolicyResolution().resolvePolicy(session, staffAssignmentRule);
          for (QualifiedAgent agent : agents) {
            // The resolved set may hold several qualified agents with the same agent ID; this
            // check keeps each ID once, in first-seen order, e.g. IDs 7, 3, 7 become [7, 3].
            if (!agentList.contains(agent.getAgentID())) {
              agentList.add(agent.getAgentID());
            }
          }
        }
        
        viewer.setInput(agentList);

        // Fill byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Standard Java serialization of the ArrayList; createUIElements encodes initial lists the
        // same way, so both paths produce bytes of one format.
        ObjectOutput oo = new ObjectOutputStream(baos);
        oo.writeObject(agentList);
        oo.close();
        
        // Final local so the anonymous Runnable can capture it.
        final byte[] byteArray = baos.toByteArray();
        // Set the value within the realm of this observable.
        getRealm().exec(new Runnable() {
          public void run() {
            // An empty agent list is set as its serialized bytes, like any other list.
            setValue(byteArray);
          }
        });

      }
      catch (PolicyResolutionException e1) {
        // On a resolution failure the table and the value keep their old content; only the rule
        // has changed.
        e1.printStackTrace();
      }
      catch (DataSourceException e1) {
        e1.printStackTrace();
      }
      catch (IOException ioe) {
        // If serialization fails, the table already shows the new list while the value keeps its
        // old bytes.
        ioe.printStackTrace();
      }
    }
    
    @Override
    public Widget getWidget() {
      return button;
    }
  }

  @SuppressWarnings("unchecked")
  public OrgModelListParameter(UDTValue initialValue, SessionToken sessionToken, FormToolkit formToolkit, SWTBrowserContext swtBrowserContext) {
    // The UDTValue is converted to the agent list first; a null value passes on as a null list,
    // which createUIElements shows as an empty table with zero bytes. The browser context is not
    // used.
    this(initialValue == null ? null : (List<Long>) MultiLineTextFormConstants.convertUDTValue(initialValue), sessionToken, formToolkit);
  }
  
  public OrgModelListParameter(List<Long> initialValue, SessionToken sessionToken, FormToolkit formToolkit) {
    super(initialValue);
    
    this.formToolkit = formToolkit;
    
    this.session = sessionToken;
  }
  
  /**
   * Looks up the OrgModelManager under this parameter's session; if the service is unknown, the
   * error is printed and orgModelManager stays unset.
   */
  public void setRegistry(Registry registry) {
    try {
      orgModelManager = registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
    }
    catch (ServiceNotKnownException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void createUIElements(ProcessModelParameter parameter, List<Long> initialValue, boolean isNull, boolean editable, Composite parent) {
    StringBuilder label = new StringBuilder(parameter.getName());
    // The asterisk marks a required parameter and is added only when the form is editable.
    if (editable && !parameter.isOptional()) {
      label.append('*');
    }
    
    // Store reference
    name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
    
    GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    gridData.widthHint = 120;
    name.setLayoutData(gridData);
    // The type label and the null checkbox below are created but hidden and excluded from the
    // grid, so they take no space.
    type = formToolkit.createLabel(parent, parameter.getDataType().toString());
    type.setVisible(false);
    gridData = new GridData();
    gridData.exclude = true;
    type.setLayoutData(gridData);

    // isNull is always hidden.
    this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
    this.isNull.setSelection(isNull);
    this.isNull.setEnabled(editable);
    this.isNull.setVisible(false);
    
    gridData = new GridData();
    gridData.exclude = true;
    this.isNull.setLayoutData(gridData);
    
    if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
      Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(),
          SWT.WRAP);
      // This may expand to the whole parent's width
      gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
      gridData.horizontalSpan = 2;
      lblDescription.setLayoutData(gridData);
    }
    else { // Add a dummy, so the description is the second row for all parameters
      Label dummy = formToolkit.createLabel(parent, "");
      // This may expand to the whole parent's width
      gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
      gridData.horizontalSpan = 2;
      dummy.setLayoutData(gridData);
    }
    
    String[] columnNames = new String[] {
        "Agents"
    };
    table = formToolkit.createTable(parent, SWT.FULL_SELECTION);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.heightHint = 100;
    // With no button in the row, the table spans three columns; with a button it spans two,
    // leaving a cell for the button created below.
    if (!editable) {
      gridData.horizontalSpan = 3;
    }
    else {
      gridData.horizontalSpan = 2;
    }
    table.setLayoutData(gridData);    
    for (String columnName : columnNames) {
      TableColumn column = new TableColumn(table, SWT.LEFT);
      column.setText(columnName);
      column.setWidth(COLUMN_WIDTH);
    }
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    
    viewer = new TableViewer(table);
    viewer.setContentProvider(new ArrayContentProvider());
    
    // Create the label provider
    viewer.setLabelProvider(new ParameterTableLabelProvider());

    
    byte[] byteArray;
    // A non-null initial list is serialized the same way widgetSelected serializes new lists;
    // after an IOException, whatever bytes were written so far are still used.
    if (initialValue != null) {
      // Fill byte array
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        ObjectOutput oo = new ObjectOutputStream(baos);
        oo.writeObject(initialValue);
        oo.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      byteArray = baos.toByteArray();
 
      // Load current org model list
      viewer.setInput(initialValue);
    } else {
      // A null initial value becomes zero bytes rather than a serialized empty list, while the
      // table shows an empty list.
      byteArray = new byte[0];
      viewer.setInput(new ArrayList<Long>());
    }
    
    observableValue = new OrgModelListObservableValue(parent.getShell(),
        byteArray);

    // The button and its listener are attached only when editable, so a read-only form has no way
    // to change the value.
    if (editable) {
      this.valueControl = createValueControl(parent);


      button.addSelectionListener(observableValue);
    }
  }

  @Override
  protected Control createValueControl(Composite parent) {
    button = formToolkit.createButton(parent, "Add Agents", SWT.PUSH);
    GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    button.setLayoutData(gridData);
    
    return button;
  }

  @Override
  protected ISWTObservableValue createValueObservable() {
    final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
    // The field is read through syncExec on the table's display thread, so the table must already
    // exist; the one-element array carries the result out of the Runnable.
    table.getDisplay().syncExec(new Runnable() {
      public void run() {
        returnValue[0] = observableValue;
      }
    });
    
    return returnValue[0];
  }

  @Override
  protected void enableValueControl(boolean enabled) {
    // nothing to do here
  }
  
  /**
   * Turns each agent ID into its user name by fetching the agent entity with only the userName
   * attribute; every cell makes its own lookup.
   */
  class ParameterTableLabelProvider extends LabelProvider implements ITableLabelProvider {
    public String getColumnText(Object element, int columnIndex) {
      try {
        Entity entity = orgModelManager.getModelExplorer().getEntity(
            session, EntityType.AGENT, (Long) element, new String[] { "userName" });
        String userName = (String) entity.get("userName");
        return userName;
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (OrgModelException e) {
        e.printStackTrace();
      }
      catch (DataSourceException e) {
        e.printStackTrace();
      }
      
      // Any lookup failure prints its stack trace, and the cell is left without text.
      return null;
    }

    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    public Image getImage(Object element) {
      return null;
    }

  }
  
}
