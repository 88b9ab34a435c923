/*
 * Shows an SWT/JFace editor for translating the attributes of plugin data into chosen locales: a
 * locale combo with add and remove buttons above a tree whose root rows are plugins and whose
 * child rows are their translatable attributes. Each row has an attribute name, a default value
 * and a value for the selected locale. setPluginData copies each incoming PluginData into a
 * ModifiablePluginData and drops copies with no translatable attributes. It then collects the
 * locales already in use. Edits and locale removals go through TranslationDataAdapter instances
 * cached per plugin ID that wrap those copies, and getPluginDatas hands the edited copies back as
 * DefaultPluginData.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.Activator;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.ui.images.Localisation;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

public class TranslationUIComponent extends UIComponent {

   private ModelViewerProvider modelViewerProvider;

   /**
    * View interface used for the "ProcessLocalisation" plugin ID instead of asking
    * modelViewerProvider; when null, no "ProcessLocalisation" row is added and the default column
    * shows stored values for every plugin.
    */
   private Class<?> localisedProcessModelClass;

   /**
    * This set is the combo's input object itself, so adding or removing a locale here and then
    * calling refreshLocalesCombo is how the combo's list changes.
    */
   private final Set<Locale> locales = new HashSet<Locale>();

   /**
    * Locales that always stay in the combo: removing one clears its translations but keeps the
    * locale listed.
    */
   private final Set<Locale> defaultLocales = new HashSet<Locale>();

   /**
    * Kept in step with the combo by its selection listener; read by the remove button and the
    * translation column, and null while nothing is selected.
    */
   private Locale selectedLocale;

   /**
    * Null until setPluginData runs, so getPluginDatas, the remove button and
    * getTranslationDataAdapter depend on that call having happened; holds only plugins with at
    * least one translatable attribute, plus an optional "ProcessLocalisation" entry.
    */
   private Map<String, ModifiablePluginData> pluginDatas;

   /**
    * Cache filled lazily by getTranslationDataAdapter and emptied by each setPluginData call, so
    * an adapter never outlives the copy it wraps.
    */
   private Map<String, TranslationDataAdapter> adapters = new LinkedHashMap<String, TranslationDataAdapter>();

   private ComboViewer localesCombo;

   private Button localeAdd;

   private Button localeRemove;

   private TranslationTableUIComponent translationTableUI;

   public TranslationUIComponent(Composite parent, ModelViewerProvider modelViewerProvider) {
      // Passes null for the process model class and default locales, so no "ProcessLocalisation"
      // row is added and no locale is pinned.
      this(parent, modelViewerProvider, null, null);
   }

   public TranslationUIComponent(Composite parent, ModelViewerProvider modelViewerProvider, Class<?> localisedProcessModelClass, Collection<Locale> defaultLocales) {
      ArgChecks.notNull(parent, "parent");
      ArgChecks.notNull(modelViewerProvider, "modelViewerProvider");
      // Fields are assigned before the controls are built because listeners created in
      // createControl read them.
      this.modelViewerProvider = modelViewerProvider;
      if (defaultLocales != null) {
         this.defaultLocales.addAll(defaultLocales);
      }
      this.localisedProcessModelClass = localisedProcessModelClass;
      initControl(createControl(parent));
   }

   private Control createControl(final Composite parent) {
      Composite control = new Composite(parent, SWT.NONE);
      // Four columns hold the label, the combo and the two buttons; the tree below spans all four.
      GridLayoutFactory.fillDefaults().numColumns(4).applyTo(control);

      {
         Label localesLabel = new Label(control, SWT.NONE);
         localesLabel.setText("Locale:");
      }
      {
         localesCombo = new ComboViewer(control);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(localesCombo.getControl());
         localesCombo.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
               Locale locale = (Locale) event.getStructuredSelection().getFirstElement();
               selectedLocale = locale;
               localeRemove.setEnabled(locale != null);
               translationTableUI.getColumnViewer().refresh();
            }
         });
         // The default ViewerComparator sorts by the label provider's text, giving a stable order
         // even though locales is a HashSet.
         localesCombo.setComparator(new ViewerComparator());
         localesCombo.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
               Locale locale = (Locale) element;
               return LocaleTools.getLocaleLabel(locale);
            }
         });
         localesCombo.setContentProvider(new ArrayContentProvider());
         localesCombo.setInput(locales);
      }
      {
         localeAdd = new Button(control, SWT.NONE);
         localeAdd.setToolTipText("Add new Locale");
         localeAdd.setImage(Activator.getDefault().getImage(Localisation.class, "/images/i18n/locale_add.gif"));

         localeAdd.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
               AddLocaleDialogue dialogue = new AddLocaleDialogue(parent.getShell());
               // Offers only common locales that are not already listed, so the dialogue cannot
               // add a duplicate from that list.
               List<Locale> commonLocales = new ArrayList<Locale>();
               commonLocales.addAll(Arrays.asList(LocaleTools.getCommonLocales()));
               commonLocales.removeAll(locales);
               dialogue.setCommonLocales(commonLocales);
               if (dialogue.open() == Window.OK) {
                  Locale locale = dialogue.getLocale();
                  // The dialogue may close with OK but no locale, in which case nothing changes.
                  if (locale != null) {
                     locales.add(locale);
                     refreshLocalesCombo();
                     // Selecting the new locale fires the combo listener, which sets
                     // selectedLocale and refreshes the table.
                     localesCombo.setSelection(new StructuredSelection(locale));
                  }
               }
            }

         });
      }
      {
         localeRemove = new Button(control, SWT.NONE);
         localeRemove.setToolTipText("Remove selected Locale");
         localeRemove.setImage(Activator.getDefault().getImage(Localisation.class, "/images/i18n/locale_remove.gif"));
         localeRemove.setEnabled(false);
         localeRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               String msg = null;
               // A default locale stays listed after removal, so its prompt only mentions the
               // translations.
               if (defaultLocales.contains(selectedLocale)) {
                  msg = "Do you really want to remove all translations for the locale '%s'?";
               } else {
                  msg = "Do you really want to remove the locale '%s' and all associated translations?";
               }
               msg = String.format(msg, selectedLocale);
               if (MessageDialog.openConfirm(parent.getShell(), "Remove Locale", msg)) {
                  // Goes through the cached adapters, which wrap the modifiable copies, so the
                  // removed translations are also gone from what getPluginDatas returns.
                  for (String pluginID : pluginDatas.keySet()) {
                     TranslationDataAdapter adapter = getTranslationDataAdapter(pluginID);
                     adapter.removeTranslations(selectedLocale);
                  }
                  // A non-default locale leaves the set; a default one is kept and selected again.
                  // In both cases refreshLocalesCombo then selects the first listed locale if the
                  // combo has no selection.
                  if (!defaultLocales.contains(selectedLocale)) {
                     locales.remove(selectedLocale);
                  } else {
                     localesCombo.setSelection(new StructuredSelection(selectedLocale));
                  }
                  refreshLocalesCombo();
               }
            }
         });
      }

      // Built after the combo because the combo listener refreshes this table; a combo selection
      // fired before this line would find it null.
      translationTableUI = new TranslationTableUIComponent(control);
      GridDataFactory.fillDefaults().span(4, 1).grab(true, true).applyTo(translationTableUI.getControl());

      // At this point locales is still empty, so no selection is made and the combo listener does
      // not run yet.
      refreshLocalesCombo();

      return control;

   }

   /**
    * Builds new DefaultPluginData objects from the current contents of each modifiable copy,
    * including an added "ProcessLocalisation" entry that started empty.
    */
   public Map<String, PluginData> getPluginDatas() {
      Map<String, PluginData> result = new HashMap<String, PluginData>();
      for (String pluginID : pluginDatas.keySet()) {
         result.put(pluginID, new DefaultPluginData(pluginID, pluginDatas.get(pluginID).getPluginData()));
      }
      return result;
   }

   public void setPluginData(Collection<PluginData> pluginData) {
      ArgChecks.noNulls(pluginData, "pluginData");

      // A new map and an empty adapter cache make sure no adapter still wraps a copy from an
      // earlier call.
      pluginDatas = new HashMap<String, ModifiablePluginData>();
      adapters.clear();
      for (PluginData data : pluginData) {
         ModifiablePluginData modPluginData = new ModifiablePluginData(data.getPluginID(), data.getPluginData());
         String pluginID = data.getPluginID();
         Class<?> viewInterface;
         if (pluginID.equals("ProcessLocalisation")) {
            viewInterface = localisedProcessModelClass;
         } else {
            viewInterface = modelViewerProvider.getModelViewerClass(pluginID);
         }
         // This adapter reads the unmodified data only to test for translatable attributes; the
         // adapter used for editing is created later over the modifiable copy.
         TranslationDataAdapter adapter = new TranslationDataAdapter(pluginID, viewInterface, data.getPluginData());
         if (adapter.getTranslatableAttributes().size() > 0) {
            pluginDatas.put(data.getPluginID(), modPluginData);
         }
      }
      // Guarantees a "ProcessLocalisation" row whenever a process model class was given, even if
      // the input had no such plugin.
      if (localisedProcessModelClass != null && !pluginDatas.containsKey("ProcessLocalisation")) {
         pluginDatas.put("ProcessLocalisation", new ModifiablePluginData("ProcessLocalisation"));
      }
      translationTableUI.setInput(pluginDatas);

      // Selects the first plugin row in HashMap iteration order, so which plugin that is is not
      // fixed; the tree's selection listener then expands it.
      if (pluginDatas.size() > 0) {
         translationTableUI.getColumnViewer().setSelection(new StructuredSelection(pluginDatas.values().iterator().next()));
      }

      // The combo list becomes the union of locales used in any shown plugin and the default
      // locales, e.g. used {de, fr} plus defaults {en} gives {de, en, fr}.
      locales.clear();
      for (String pluginID : pluginDatas.keySet()) {
         TranslationDataAdapter adapter = getTranslationDataAdapter(pluginID);
         locales.addAll(adapter.getUsedLocales());
      }
      locales.addAll(defaultLocales);

      if (locales.isEmpty()) {
         // Falls back to the language of the JVM default locale alone, e.g. a default of en_US
         // adds en, so the combo is never left empty.
         locales.add(new Locale(Locale.getDefault().getLanguage()));
      }
      refreshLocalesCombo();
   }

   /**
    * Re-reads the live locales set, selects the first sorted entry when nothing is selected, and
    * sizes the drop-down to show every locale without scrolling.
    */
   void refreshLocalesCombo() {
      localesCombo.refresh();
      if (locales.size() > 0 && localesCombo.getSelection().isEmpty()) {
         localesCombo.setSelection(new StructuredSelection(localesCombo.getElementAt(0)));
      }
      localesCombo.getCombo().setVisibleItemCount(locales.size());
   }

   /**
    * Throws IllegalArgumentException for an ID not in pluginDatas; otherwise creates the adapter
    * on first request and returns the cached one afterwards.
    */
   TranslationDataAdapter getTranslationDataAdapter(String pluginID) {
      ModifiablePluginData data = pluginDatas.get(pluginID);
      if (data == null) {
         throw new IllegalArgumentException();
      }
      TranslationDataAdapter adapter = adapters.get(pluginID);
      if (adapter == null) {
         Class<?> viewInterface;
         if (pluginID.equals("ProcessLocalisation")) {
            viewInterface = localisedProcessModelClass;
         } else {
            viewInterface = modelViewerProvider.getModelViewerClass(pluginID);
         }
         // Wraps the modifiable copy kept in pluginDatas, so every edit made through this cached
         // adapter ends up in what getPluginDatas returns. One adapter is created per plugin ID
         // for each setPluginData call and reused after that.
         adapter = new TranslationDataAdapter(pluginID, viewInterface, data.getModifiablePluginData());
         adapters.put(pluginID, adapter);
      }
      return adapter;
   }

   /**
    * Child row of the tree pairing an attribute name with the adapter that reads and writes its
    * values.
    */
   private static class AttributeEntry {
      private final TranslationDataAdapter adapter;

      private final String attrName;

      public AttributeEntry(TranslationDataAdapter translationDataAdapter, String attrName) {
         ArgChecks.notNull(translationDataAdapter, "translationDataAdapter");
         ArgChecks.notNull(attrName, "attrName");
         this.adapter = translationDataAdapter;
         this.attrName = attrName;
      }

      public TranslationDataAdapter getAdapter() {
         return adapter;
      }

      public String getAttrName() {
         return attrName;
      }

   }

   private class TranslationTableUIComponent extends ListUIComponent {

      public TranslationTableUIComponent(Composite parent) {
         // A Tree control lets plugins act as expandable parents of their attribute rows.
         super(Tree.class, parent, SWT.FULL_SELECTION | SWT.BORDER);
         initColumns(null, null, "name", true);
         ((Tree) getColumnControl()).setLinesVisible(true);
         getColumnViewer().setContentProvider(new ITreeContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
               // setPluginData passes a Map, so its ModifiablePluginData values become the root
               // rows.
               if (inputElement instanceof PluginData[]) {
                  return (PluginData[]) inputElement;
               } else if (inputElement instanceof List) {
                  return ((List<?>) inputElement).toArray();
               } else if (inputElement instanceof Map) {
                  return ((Map<?, ?>) inputElement).values().toArray();
               } else if (inputElement instanceof PluginData) {
                  // A single PluginData as input shows its attribute rows directly as roots.
                  return getChildren(inputElement);
               }
               throw new IllegalArgumentException();
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public Object[] getChildren(Object parentElement) {
               // Creates one new AttributeEntry per translatable attribute, in the order the
               // adapter's collection yields them.
               if (parentElement instanceof ModifiablePluginData) {
                  ModifiablePluginData data = (ModifiablePluginData) parentElement;
                  TranslationDataAdapter adapter = getTranslationDataAdapter(data.getPluginID());
                  AttributeEntry[] entries = new AttributeEntry[adapter.getTranslatableAttributes().size()];

                  int index = 0;
                  for (String attrName : adapter.getTranslatableAttributes()) {
                     entries[index] = new AttributeEntry(adapter, attrName);
                     index++;
                  }

                  return entries;
               }
               // Attribute rows have no children, matching hasChildren returning false for them.
               return null;
            }

            @Override
            public Object getParent(Object element) {
               // No parent is tracked; the selection listener works from the TreePath of the
               // selection instead.
               return null;
            }

            @Override
            public boolean hasChildren(Object element) {
               if (element instanceof ModifiablePluginData) {
                  ModifiablePluginData data = (ModifiablePluginData) element;
                  TranslationDataAdapter adapter = getTranslationDataAdapter(data.getPluginID());
                  if (adapter.getTranslatableAttributes().size() > 0) {
                     return true;
                  }
               }
               return false;
            }
         });

         getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            // Remembers the last selected plugin path so the listener can collapse it when a
            // sibling plugin is selected, keeping one plugin open at a time.
            private TreePath path = new TreePath(new Object[0]);

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
               TreeSelection selection = (TreeSelection) event.getSelection();

               if (selection.isEmpty()) {
                  return;
               }

               TreeViewer treeViewer = (TreeViewer) getColumnViewer();

               // Attribute paths are cut back to their plugin, so moving between attributes of the
               // same plugin compares equal and returns early.
               TreePath oldPath = path;
               if (oldPath.getLastSegment() instanceof AttributeEntry) {
                  oldPath = oldPath.getParentPath();
               }
               path = selection.getPaths()[0];
               if (path.getLastSegment() instanceof AttributeEntry) {
                  path = path.getParentPath();
               }

               if (oldPath.equals(path)) {
                  return;
               }

               TreePath oldParent = oldPath.getParentPath();
               TreePath parent = path.getParentPath();

               // With plugin A open and plugin B selected, [A] and [B] both have the empty path as
               // parent, so A is collapsed; on the first selection the old path is empty, its
               // parent is null, and nothing collapses.
               if (oldParent == parent || (oldParent != null && oldParent.equals(parent))) {
                  treeViewer.setExpandedState(oldPath, false);
               }
               // Expands the clicked element only when it can expand, which for this content means
               // a plugin row with attributes.
               if (treeViewer.isExpandable(selection.getFirstElement())) {
                  treeViewer.setExpandedState(selection.getFirstElement(), true);
               }

            }
         });

      }

      @Override
      protected void fillContextMenu(MenuManager contextMenu) {
         // context menu not used
      }

      @Override
      protected void registerColumns() {

         // Plugin rows show the ID with the attribute count, e.g. three translatable attributes
         // give "ID [3]"; attribute rows show the attribute name.
         registerColumn("name", "Attribute Name", SWT.NONE, false, true, new ColumnData(), new ColumnLabelProvider() {
            public String getText(Object element) {
               if (element instanceof ModifiablePluginData) {
                  ModifiablePluginData pluginData = (ModifiablePluginData) element;
                  TranslationDataAdapter adapter = getTranslationDataAdapter(pluginData.getPluginID());
                  String label = "%s [%d]";
                  label = String.format(label, pluginData.getPluginID(), adapter.getTranslatableAttributes().size());
                  return label;
               } else if (element instanceof AttributeEntry) {
                  AttributeEntry entry = (AttributeEntry) element;
                  return entry.getAttrName();
               }
               return null;
            }

            public Image getImage(Object element) {
               if (element instanceof ModifiablePluginData) {
                  return Activator.getDefault().getImage(Localisation.class, "/images/i18n/entry_plugin.gif");
               } else if (element instanceof AttributeEntry) {
                  return Activator.getDefault().getImage(Localisation.class, "/images/i18n/entry_attribute.gif");
               }
               return null;
            }
         }, null, null);

         // Default values are read with a null locale; for "ProcessLocalisation" the column shows
         // a hint naming the process model class instead of the value.
         registerColumn("default", "Default Value", SWT.NONE, false, true, new ColumnData(150, 1f), new ColumnLabelProvider() {
            public String getText(Object element) {
               if (element instanceof AttributeEntry) {
                  AttributeEntry entry = (AttributeEntry) element;
                  String value = entry.getAdapter().getValue(entry.getAttrName(), null);
                  if (localisedProcessModelClass != null && entry.getAdapter().getPluginID().equals("ProcessLocalisation")) {
                     return String.format("<see %s properties>", localisedProcessModelClass.getSimpleName());
                  }
                  return value == null ? "<not set>" : value;
               }
               return null;
            }
         }, null, new EditingSupport(getColumnViewer()) {

            private CellEditor cellEditor;

            @Override
            protected boolean canEdit(Object element) {
               // Default values of "ProcessLocalisation" attributes cannot be edited here.
               if (element instanceof AttributeEntry) {
                  AttributeEntry entry = (AttributeEntry) element;
                  return !entry.getAdapter().getPluginID().equals("ProcessLocalisation");
               }
               return false;
            }

            @Override
            protected Object getValue(Object element) {
               AttributeEntry entry = (AttributeEntry) element;
               String value = entry.getAdapter().getValue(entry.getAttrName(), null);
               // A missing value is shown to the editor as an empty string.
               return value == null ? "" : value;
            }

            @Override
            protected void setValue(Object element, Object value) {
               AttributeEntry entry = (AttributeEntry) element;
               String string = (String) value;
               // Clearing the cell removes the default value instead of storing an empty string;
               // the refresh then updates the label.
               if (string.length() == 0) {
                  entry.getAdapter().removeValue(entry.getAttrName(), null);
               } else {
                  entry.getAdapter().setValue(entry.getAttrName(), string, null);
               }
               getViewer().refresh();
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
               // One editor is created lazily for this column and reused for every row.
               if (cellEditor == null) {
                  cellEditor = new DialogTextCellEditor((Composite) getViewer().getControl());
               }
               return cellEditor;
            }
         });

         // Shows each attribute's value for selectedLocale; the combo listener refreshes this
         // column whenever the locale changes.
         registerColumn("translation", "Translated Value", SWT.NONE, false, true, new ColumnData(150, 1f), new ColumnLabelProvider() {
            public String getText(Object element) {
               if (element instanceof AttributeEntry) {
                  AttributeEntry entry = (AttributeEntry) element;
                  String value = entry.getAdapter().getValue(entry.getAttrName(), selectedLocale);
                  return value == null ? "<not set>" : value;
               }
               return null;
            }
         }, null, new EditingSupport(getColumnViewer()) {

            private CellEditor cellEditor;

            @Override
            protected boolean canEdit(Object element) {
               // Translations can be edited only for attribute rows and only while a locale is
               // selected.
               if (element instanceof AttributeEntry && selectedLocale != null) {
                  return true;
               }
               return false;
            }

            @Override
            protected Object getValue(Object element) {
               AttributeEntry entry = (AttributeEntry) element;
               String value = entry.getAdapter().getValue(entry.getAttrName(), selectedLocale);
               return value == null ? "" : value;
            }

            @Override
            protected void setValue(Object element, Object value) {
               AttributeEntry entry = (AttributeEntry) element;
               String string = (String) value;
               // Same rule as the default column: an empty string removes the translation for
               // selectedLocale.
               if (string.length() == 0) {
                  entry.getAdapter().removeValue(entry.getAttrName(), selectedLocale);
               } else {
                  entry.getAdapter().setValue(entry.getAttrName(), string, selectedLocale);
               }
               getViewer().refresh();
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
               // Like the default column, this column creates its own editor once and reuses it
               // for every row.
               if (cellEditor == null) {
                  cellEditor = new DialogTextCellEditor((Composite) getViewer().getControl());
               }
               return cellEditor;
            }
         });

      }

   }

}
