package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.ui.i18n.DialogTextCellEditor;

import java.text.Collator;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A configurable UI that allows editing configuration maps.
 */
public class ConfigurationEditingTable {

  /********************************************************************
   * UI fields *
   ********************************************************************/
  protected Table                    table;
  protected TableViewer              viewer;
  protected MapContentProvider       contentProvider;
  protected Composite                topLevelContainer;
  protected Button                   addButton;
  protected Button                   removeButton;
  protected ChangeableActivityConfiguration        activityConfiguration;
  protected CellEditor               keyEditor;
  protected StyledText               descriptionText;

  /********************************************************************
   * Non-UI fields *
   ********************************************************************/

  protected ConfigurationDescription configurationDescription;
  /********************************************************************
   * Static classes *
   ********************************************************************/

  /**
   * Represents one mapping.
   */
  public static class TableMapEntry {

    /********************************************************************
     * Fields *
     ********************************************************************/

    /**
     * The configuration the entry belongs to.
     */
    protected ChangeableActivityConfiguration configuration;

    /**
     * The key.
     */
    protected String          key;

    /**
     * The viewer.
     */
    protected TableViewer     viewer;

    /********************************************************************
     * Public methods *
     ********************************************************************/

    /**
     * Constructor.
     */
    protected TableMapEntry(ChangeableActivityConfiguration configuration, String key, TableViewer viewer) {
      this.configuration = configuration;
      this.key = key;
      this.viewer = viewer;
    }

    /**
     * Get the key.
     */
    public String getKey() {
      return key;
    }

    /**
     * Set the key.
     */
    public void setKey(String newKey) {
      // Skipping an unchanged key matters: otherwise setString would write the value under the
      // same key and remove would then delete the entry.
      if (!key.equals(newKey)) {
        // The old value must be read before the old key is removed, or it would be lost. Duplicate
        // new keys are kept out by KeyCellEditorValidator before this runs.
        String oldValue = configuration.getString(key);
        configuration.setString(newKey, oldValue);
        configuration.remove(key);
        key = newKey;
        // A null property list asks for a full update, since a new key can change the row's sort
        // position and its fixed-key colour.
        viewer.update(this, null);
      }
    }

    /**
     * Get the value.
     */
    public String getValue() {
      return configuration.getString(key);
    }

    /**
     * Set the value.
     */
    public void setValue(String newValue) {
      configuration.setString(key, newValue);
      // Only the value column changed. "value" is a label property in MapLabelProvider, so the
      // label is refreshed.
      viewer.update(this, new String [] {"value"});
    }

    /**
     * equals implementation.
     */
    @Override
    public boolean equals(Object obj) {
      // Entries are equal when their keys are equal. This lets the fresh wrappers built by
      // getElements and addMapping match the same row in the viewer.
      if (obj == null) {
        return false;
      }
      // An exact class match is required, so subclasses never compare equal.
      if (obj.getClass() != TableMapEntry.class) {
        return false;
      }
      final TableMapEntry other = (TableMapEntry) obj;
      return key.equals(other.key);
    }
  }

  /**
   * Provides the map elements.
   */
  protected static class MapContentProvider implements IStructuredContentProvider {

    /********************************************************************
     * Fields *
     ********************************************************************/

    /**
     * The parent viewer.
     */
    protected TableViewer     parent;

    /**
     * The configuration.
     */
    protected ChangeableActivityConfiguration configuration;

    /********************************************************************
     * Public methods *
     ********************************************************************/

    /**
     * Constructor.
     */
    public MapContentProvider(TableViewer parent) {
      this.parent = parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements
     * (java.lang.Object)
     */
    public Object [] getElements(Object inputElement) {
      // This keeps the input as the configuration that addMapping and removeMapping act on.
      // setInput must therefore have run before either is used.
      configuration = (ChangeableActivityConfiguration) inputElement;
      Object [] rv = new Object [configuration.getAllEntries().size()];
      // Pre-increment from -1 fills slots 0..n-1. A new wrapper is built on every call.
      int idx = -1;
      for (String key : configuration.getAllEntries()) {
        TableMapEntry newEntry = new TableMapEntry(configuration, key, parent);
        rv[++idx] = newEntry;
      }
      return rv;
    }

    /**
     * Remove the given mapping.
     */
    public void removeMapping(TableMapEntry entry) {
      parent.remove(entry);
      configuration.remove(entry.getKey());
    }

    /**
     * Add the a new mapping.
     * 
     * @return the created {@link TableMapEntry}, or <code>null</code> if the
     *         mapping was not added because an entry with the same key was
     *         already existing.
     */
    public TableMapEntry addMapping(String key, String value) {
      // A duplicate key leaves both the configuration and the viewer untouched. The caller gets
      // null and shows the warning. For example, a second "Add" while an entry with key "" exists
      // is refused.
      if (configuration.getAllEntries().contains(key)) {
        // it is not allowed to add an entry with an already existing key
        return null;
      }
      configuration.setString(key, value);
      TableMapEntry newEntry = new TableMapEntry(configuration, key, parent);
      // With a sorter set, the viewer inserts the new row at its sorted position, not at the end.
      parent.add(newEntry);

      return newEntry;
    }

    /**
     * Get the parent viewer.
     * 
     * @return the parent
     */
    public TableViewer getViewer() {
      return parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse
     * .jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

  }

  /**
   * Label provider for the map elements.
   */
  protected class MapLabelProvider implements ITableLabelProvider, ITableColorProvider {


    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang
     * .Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
     * .Object, int)
     */
    public String getColumnText(Object element, int columnIndex) {
      TableMapEntry entry = (TableMapEntry) element;
      Object text;
      // Column indices follow the column property order set in the constructor: 0 is "key" and 1
      // is "value".
      switch (columnIndex) {
      case 0:
        text = entry.getKey();
        break;
      case 1:
        text = entry.getValue();
        break;
      default:
        text = null;
      }
      return text == null ? null : text.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse
     * .jface.viewers.ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
     */
    public void dispose() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang
     * .Object, java.lang.String)
     */
    public boolean isLabelProperty(Object element, String property) {
      if (!property.equals("key") && !property.equals("value")) {
        return false;
      }
      return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse
     * .jface.viewers.ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableColorProvider#getBackground(java.lang
     * .Object, int)
     */
    public Color getBackground(Object element, int columnIndex) {
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableColorProvider#getForeground(java.lang
     * .Object, int)
     */
    public Color getForeground(Object element, int columnIndex) {
      TableMapEntry entry = (TableMapEntry) element;
      // Fixed keys are drawn greyed. They cannot be edited either, because canModify refuses them.
      if (activityConfiguration.isFixed(entry.getKey())) {
        return table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
      }
      else {
        // default color
        return null;
      }
    }
  }

  /**
   * Cell modifier for map elements.
   */
  protected class MapCellModifier implements ICellModifier {

    MapCellModifier() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object,
     * java.lang.String)
     */
    public boolean canModify(Object element, String property) {
      TableMapEntry entry = (TableMapEntry) element;
      // The check is per entry, not per column, so both the key and the value of a fixed entry are
      // read-only.
      return !activityConfiguration.isFixed(entry.getKey());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object,
     * java.lang.String)
     */
    public Object getValue(Object element, String property) {
      if (property.equals("key")) {
        return ((TableMapEntry) element).getKey();
      }
      if (property.equals("value")) {
        return ((TableMapEntry) element).getValue();
      }
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object,
     * java.lang.String, java.lang.Object)
     */
    public void modify(Object origElement, String property, Object value) {
      Object element = origElement;
      // JFace may pass the table item instead of the element itself, so it is unwrapped through
      // getData.
      if (element instanceof Item) {
        element = ((Item) element).getData();
      }

      // A cell editor whose validator rejected the input, such as a duplicate key, reports null as
      // its value. Ignoring null leaves the entry unchanged.
      if (value == null) {
        // be tolerant against null values
        return;
      }

      if (property.equals("key")) {
        ((TableMapEntry) element).setKey((String) value);
      }
      else if (property.equals("value")) {
        ((TableMapEntry) element).setValue((String) value);
      }

    }
  }

  /**
   * A cell editor validator that allows changing keys but checks that there are
   * no duplicates with the name i.e. no duplicates at least for the keys.
   */
  protected static class KeyCellEditorValidator implements ICellEditorValidator {

    /********************************************************************
     * Fields *
     ********************************************************************/

    /**
     * The viewer the cell editor belongs to.
     */
    protected TableViewer viewer;

    /********************************************************************
     * Public methods *
     ********************************************************************/

    /**
     * Constructor.
     * 
     * @param viewer
     *          The viewer the cell editor belongs to.
     */
    public KeyCellEditorValidator(TableViewer viewer) {
      this.viewer = viewer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ICellEditorValidator#isValid(java.lang.
     * Object)
     */
    public String isValid(Object value) {
      if (value == null) {
        return "Invalid value: null";
      }
      TableMapEntry currentEntry;
      currentEntry = (TableMapEntry) ((IStructuredSelection) viewer.getSelection()).getFirstElement();

      ActivityConfiguration map = (ActivityConfiguration) viewer.getInput();
      // Keeping the entry's own key is allowed. For example, with keys "a" and "b", changing "a"
      // to "b" is rejected, but leaving "a" as "a" passes.
      if (map.getAllEntries().contains(value) && !value.equals(currentEntry.getKey())) {
        return "The key already exists.";
      }
      return null;
    }
  }

  /**
   * Default sorter of the map.
   */
  protected static class MapViewerSorter extends ViewerSorter {

    /********************************************************************
     * Fields *
     ********************************************************************/

    /**
     * The collator.
     */
    protected final Collator collator;

    /********************************************************************
     * Public methods *
     ********************************************************************/

    /**
     * Constructor.
     * 
     * @param collator
     *          the collator.
     */
    public MapViewerSorter(Collator collator) {
      this.collator = collator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers
     * .Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
      // Rows are ordered by key alone, using the collator given to the constructor.
      return collator.compare(((TableMapEntry) e1).getKey(), ((TableMapEntry) e2).getKey());
    }
  }

  /********************************************************************
   * Public methods *
   ********************************************************************/
  
  /**
   * @param parent the composite in which the editor should be shown.
   * @param keyTitle the title displayed at the key column.
   * @param valueTitle the title displayed at the value column.
   * @param useAddRemoveUI if true two buttons allowing adding and removing entries are shown.
   */
public ConfigurationEditingTable(Composite parent, String keyTitle, String valueTitle, boolean useAddRemoveUI, boolean showDescription,
    final Collator collator) {

    // Create a container
    topLevelContainer = new Composite(parent, SWT.NONE);
    // The two-column grid holds the Add and Remove buttons side by side. The table and the
    // description span both columns.
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(topLevelContainer);

    // Create the table
    table = new Table(topLevelContainer, SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    // The hint is the preferred size of the table: 100 wide and 125 high.
    GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(100, 125).applyTo(table);
    // Set the table headers
    table.setHeaderVisible(true);
    TableColumn col1 = new TableColumn(table, SWT.LEFT);
    TableColumn col2 = new TableColumn(table, SWT.LEFT);
    col1.setText(keyTitle);
    col2.setText(valueTitle);
    
    final TableLayout tableLayout = new TableLayout();
    // The weights split the table width 30:70. For a 400-pixel table, the key column gets 120
    // pixels and the value column gets 280.
    tableLayout.addColumnData(new ColumnWeightData(30));
    tableLayout.addColumnData(new ColumnWeightData(70));
    table.setLayout(tableLayout);

    // Create the table viewer
    viewer = new TableViewer(table);

    // set content & label provider
    contentProvider = new MapContentProvider(viewer);
    viewer.setContentProvider(contentProvider);
    viewer.setLabelProvider(new MapLabelProvider());

    // Create cell editors
    // key is combo
    final StringBasedComboBoxCellEditor comboCellEditor = new StringBasedComboBoxCellEditor(table, new String [] {}, 8388608);
    comboCellEditor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CCombo combo = (CCombo) e.getSource();

        // The description follows the proposal the user picks in the drop-down, before the edit is
        // committed.
        updateDescription(combo.getText());
      }
    });
    keyEditor = comboCellEditor;
    // Only the key column is validated. The value column takes any text.
    keyEditor.setValidator(new KeyCellEditorValidator(viewer));
    // value is edited with a dialog text cell editor
    CellEditor[] editors = new CellEditor [] {keyEditor, new DialogTextCellEditor(table)};

    // Assign the cell editors to the viewer
    viewer.setCellEditors(editors);

    // Set the cell modifier for the viewer
    viewer.setCellModifier(new MapCellModifier());

    // The property order must match both the editors array and the column indices used by
    // MapLabelProvider.
    viewer.setColumnProperties(new String [] {"key", "value"});

    // make viewer sorted.
    viewer.setSorter(new MapViewerSorter(collator));

    // Listen to updates on the selected item. If the selection is not empty the remove button is enabled otherwise disabled
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // removeButton exists only when useAddRemoveUI is true.
        if (removeButton != null) {
          if (!event.getSelection().isEmpty()) {
            // Remove is enabled only while a row is selected, so getSelectedEntry does not return
            // null when Remove is pressed.
            removeButton.setEnabled(true);
          }
          else {
            removeButton.setEnabled(false);
          }
        }
        updateDescription();
      }
    });

    // Add the description part
    if (showDescription) {
      // descriptionText stays null when showDescription is false. Both updateDescription methods
      // then do nothing.
      descriptionText = new StyledText(topLevelContainer, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
      descriptionText.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).hint(150, 100).create());
      descriptionText.setEditable(false);
    }

    // add buttons for adding and removing entries
    if (useAddRemoveUI) {
      addButton = new Button(topLevelContainer, SWT.PUSH);
      addButton.setText("Add");
      addButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      addButton.addSelectionListener(new SelectionAdapter() {
  
        @Override
        public void widgetSelected(SelectionEvent e) {
          // This adds an entry with an empty key, and putEntry then opens the key editor so the
          // user can name it.
          putEntry("", "");
        }
      });
  
      removeButton = new Button(topLevelContainer, SWT.PUSH);
      removeButton.setText("Remove");
      removeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      removeButton.setEnabled(false);
      removeButton.addSelectionListener(new SelectionAdapter() {
  
        @Override
        public void widgetSelected(SelectionEvent e) {
          removeEntry(getSelectedEntry());
        }
  
      });
    }
  }

  public void reloadMap() {
    // setInput makes the content provider rebuild all rows from the configuration.
    viewer.setInput(activityConfiguration);
  }

  /**
   * Get the table for further customisation.
   * 
   * @return the table
   */
  public Table getTable() {
    return table;
  }

  /**
   * Get the top-level UI that can be added to the dialog.
   * 
   * @return the top-level control
   */
  public Control getToplevelControl() {
    return topLevelContainer;
  }

  /**
   * Get the configuration the editor is currently set to.
   * 
   * @return the configuration
   */
  public ChangeableActivityConfiguration getConfiguration() {
    return activityConfiguration;
  }

  /**
   * Set the configuration.
   * 
   * @param configuration
   *          the configuration to set, must not be <code>null</code>
   */
  public void setConfiguration(final ChangeableActivityConfiguration configuration) {
    // The configuration must be set before entries are added or removed, because the content
    // provider only learns it through reloadMap.
    activityConfiguration = configuration;
    reloadMap();
  }

  /**
   * Add a new mapping.
   * 
   * @param key
   *          the key
   * @param value
   *          the value
   */
  public void putEntry(String key, String value) {
    TableMapEntry entry = contentProvider.addMapping(key, value);
    if (entry == null) {
      MessageDialog.openWarning(table.getShell(), "Add item",
          "The given item cannot be added because another item with the same key already exists!");
    }
    else {
      // The key cell of the new row opens for editing straight away.
      viewer.editElement(entry, 0);
    }
  }

  /**
   * Remove a mapping.
   * 
   * @param entry
   *          the entry, must not be <code>null</code>
   */
  public void removeEntry(TableMapEntry entry) {
    contentProvider.removeMapping(entry);
  }

  /**
   * Get the selected map entry.
   * 
   * @return the entry
   */
  public TableMapEntry getSelectedEntry() {
    // This returns null when nothing is selected. In a multi-row selection it returns only the
    // first element.
    return ((TableMapEntry) ((IStructuredSelection) viewer.getSelection()).getFirstElement());
  }

  /**
   * Does nothing; active cell editors need no explicit commit.
   */
  public void commitEdits() {
  }

  /**
   * Get the current configuration description. See {@link ConfigurationEditingTable#setConfigurationDescription(ConfigurationDescription)}.
   * 
   * @return the configuration description
   */
  public ConfigurationDescription getConfigurationDescription() {
    return configurationDescription;
  }

  /**
   * Set the configuration description. The configuration description is used both for providing auto completion proposals for keys and displaying
   * additional information about keys.
   * 
   * @param configurationDescription
   *          the configuration description to set, must not be <code>null</code>
   */
  public void setConfigurationDescription(final ConfigurationDescription configurationDescription) {
    this.configurationDescription = configurationDescription;

    // use items as proposals for combo cell editor
    if (keyEditor instanceof ComboBoxCellEditor) {
      // getEntries is called unchecked, so a null description fails here. Proposals are sorted by
      // plain String order, not by the table's collator.
      String [] items = configurationDescription.getEntries().keySet().toArray(new String [] {});
      Arrays.sort(items);
      ((ComboBoxCellEditor) keyEditor).setItems(items);
      // set the size of the drop down list
      ((CCombo) keyEditor.getControl()).setVisibleItemCount(Math.max(items.length, 1));
    }

    updateDescription();
  }

  public void updateDescription() {
    if (descriptionText != null) {
      TableMapEntry selItem = getSelectedEntry();
      if (selItem != null) {
        String key = selItem.getKey();
        updateDescription(key);
      }
      else {
        descriptionText.setText("");
      }
    }
  }

  /**
   * Update the description.
   * @param description
   */
  protected void updateDescription(String description) {
    if (descriptionText == null) {
      return;
    }
    String desc = null;
    // The parameter holds a key. A key without a description entry, or one whose description is
    // null, gets the fallback text.
    if (configurationDescription != null && configurationDescription.getEntries().containsKey(description)) {
      desc = configurationDescription.getEntries().get(description).getDescription();
    }
    if (desc == null) {
      desc = "No description available.";
    }
    // For example, the key "timeout" gives "timeout:\n<text>", and its first 7 characters are set
    // in bold.
    descriptionText.setText(description + ":\n" + desc);
    descriptionText.setStyleRanges(new StyleRange[] {new StyleRange(0, description.length(), null, null, SWT.BOLD)});
  }
}
