/*
 * Shows a two-list dialog in which the user moves data element keys between an available map and a
 * selected map, using arrow buttons or double clicks. The constructor keeps references to both
 * caller-supplied maps and loads messages for the active agent's locale. createDialogArea then
 * lays out a three-column grid: a label row, then the left list, a button column and the right
 * list. Each list's input is its map's key set, so moveDataElements only moves entries between the
 * maps and refreshes both viewers. The caller's maps are changed in place while the user works.
 */
package de.bellero.adept2.ui.dataelementselection;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nl.DESMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class DataElementSelectionDialogue extends Dialog {

  protected final Messages messages;
  /**
   * Maps each data element key to its type and UUID collection; this is the caller's own map, not
   * a copy, and moves remove entries from it.
   */
  protected final Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> availableDe;
  /**
   * Also the caller's map; entries moved into it keep the value they had in the other map.
   */
  protected final Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> selectedDe;

  private static final int SELECTION_LIST_WIDTH = 500;
  private static final int SELECTION_LIST_HEIGHT = 400;

  /**
   * Assigned only at the end of createDialogArea; the button and double-click listeners read these
   * fields when fired, not when registered.
   */
  private StructuredViewer availableList;
  private StructuredViewer selectedList;

  public DataElementSelectionDialogue(Shell parentShell, Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> availableDe,
      Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> selectedDe) {
    super(parentShell);

    // locale
    final AdministrationService admService = Activator.getDefault().getAdministrationService();
    // Messages follow the locale of the agent active when the dialog is constructed.
    Locale locale = admService.getActiveAgent().getLocale();
    this.messages = DESMessagesLoader.forLocale(locale);

    this.availableDe = availableDe;
    this.selectedDe = selectedDe;

  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(messages.getString("DESTitle"));
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    // Three columns: available list, arrow buttons, selected list. The label row fills the same
    // three cells.
    GridLayout layout = new GridLayout(3, false);
    container.setLayout(layout);

    createLabels(container, messages.getString("DESAvailDeLabel"), messages.getString("DESSelDeLabel"));

    GridData gridData;

    Composite dataElementComposite = new Composite(container, SWT.NONE);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    dataElementComposite.setLayoutData(gridData);
    layout = new GridLayout(1, false);
    // Zero margins keep the list flush with the label above it.
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    dataElementComposite.setLayout(layout);

    DataElementsListUIComponent availableDataElementsUiComponent = createFilteredListComponent(dataElementComposite);
    // The viewer shows the live key set, so removals and insertions in availableDe appear after a
    // refresh without resetting the input.
    availableDataElementsUiComponent.setInput(this.availableDe.keySet());
    availableDataElementsUiComponent.getColumnViewer().addDoubleClickListener(e -> {
      moveDataElements(this.availableList, this.availableDe, this.selectedList, this.selectedDe);
    });

    // Columns with arrow buttons
    Composite compositeButtons = new Composite(container, SWT.NONE);

    gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
    // The fixed 50x50 hint, with the vertical FillLayout below, splits the height evenly between
    // the two buttons.
    gridData.widthHint = 50;
    gridData.heightHint = 50;
    compositeButtons.setLayoutData(gridData);

    compositeButtons.setLayout(new FillLayout(SWT.VERTICAL));
    Button arrowRightButton = new Button(compositeButtons, SWT.PUSH | SWT.CENTER);
    arrowRightButton.setText(">");
    arrowRightButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        moveDataElements(availableList, availableDe, selectedList, selectedDe);
      }

    });
    Button arrowLeftButton = new Button(compositeButtons, SWT.PUSH | SWT.CENTER);
    arrowLeftButton.setText("<");
    arrowLeftButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Same move as the right arrow, but with source and target swapped, so selected items go
        // back to the available map.
        moveDataElements(selectedList, selectedDe, availableList, availableDe);
      }

    });

    Composite dataElementComposite2 = new Composite(container, SWT.NONE);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    dataElementComposite2.setLayoutData(gridData);
    layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    dataElementComposite2.setLayout(layout);

    DataElementsListUIComponent selectedDataElementsUiComponent = createFilteredListComponent(dataElementComposite2);
    selectedDataElementsUiComponent.setInput(this.selectedDe.keySet());
    selectedDataElementsUiComponent.getColumnViewer().addDoubleClickListener(e -> {
      moveDataElements(this.selectedList, this.selectedDe, this.availableList, this.availableDe);
    });

    // Stored only after both components exist; any earlier listener call would see null viewers.
    this.availableList = availableDataElementsUiComponent.getColumnViewer();
    this.selectedList = selectedDataElementsUiComponent.getColumnViewer();

    return container;
  }

  // Creates Labels for available and selected entities
  private void createLabels(Composite parent, String availableEntityText, String selectedEntityText) {
    // First label
    Label labelAvailableDEs = new Label(parent, SWT.LEFT);
    labelAvailableDEs.setText(availableEntityText);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    labelAvailableDEs.setLayoutData(gridData);

    // Fills the middle grid cell above the button column so the second label lines up over the
    // right list.
    Label dummyLabel = new Label(parent, SWT.CENTER);
    dummyLabel.setText("");

    Label labelSelectedDEs = new Label(parent, SWT.LEFT);
    labelSelectedDEs.setText(selectedEntityText);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    labelSelectedDEs.setLayoutData(gridData);

  }

  private DataElementsListUIComponent createFilteredListComponent(Composite parent) {
    // SWT.MULTI allows several rows to be selected and moved in one action.
    DataElementsListUIComponent uiComponent = new DataElementsListUIComponent(parent, SWT.MULTI);
    Table table = (Table) uiComponent.getColumnControl();
    table.setLinesVisible(false);
    table.setHeaderVisible(true);

    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.grabExcessVerticalSpace = true;
    // Width and height hints set the preferred size of each list, while FILL_BOTH lets it grow
    // with the dialog.
    gridData.widthHint = SELECTION_LIST_WIDTH;
    gridData.heightHint = SELECTION_LIST_HEIGHT;

    uiComponent.getControl().setLayoutData(gridData);

    return uiComponent;
  }

  void moveDataElements(StructuredViewer sourceViewer, Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> sourceData, StructuredViewer targetViewer,
      Map<SerialisableTriple<Integer, String, List<Integer>>, Pair<ProcessConstants.AdeptDataType, Collection<UUID>>> targetData) {

    // Assumes the viewer returns a StructuredSelection; an empty selection changes nothing and
    // skips the refresh.
    StructuredSelection selection = (StructuredSelection) sourceViewer.getSelection();
    if (!selection.isEmpty()) {
      Iterator<?> it = selection.iterator();
      while (it.hasNext()) {

        SerialisableTriple<Integer, String, List<Integer>> selectedItem = (SerialisableTriple<Integer, String, List<Integer>>) it.next();
        // remove returns the value the key held in the source, so the key moves with its type and
        // UUIDs. For example, selecting two rows on the left moves both entries before the single
        // refresh below.
        targetData.put(selectedItem, sourceData.remove(selectedItem));
      }
      // Both viewers are refreshed once after the loop, because both backing key sets have
      // changed.
      sourceViewer.refresh();
      targetViewer.refresh();
    }
  }

}
