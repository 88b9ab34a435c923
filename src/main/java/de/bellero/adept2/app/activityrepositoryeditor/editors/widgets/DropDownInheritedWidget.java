package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A {@link Combo} widget filled with values of type {@code T}.<br>
 * In addition, it contains an additional toggle button with a customizable text.<br>
 * In this context, it can be used to indicate that the currently selected value is inherited.<br>
 * This means the user cannot edit the selected value, but can only switch
 * between the last editable vale (own value) and the current inherited value.
 * @param <T> the type of the values
 */
public class DropDownInheritedWidget<T> extends Composite implements SelectionListener
{
   /**
    * Index into keys and data of the own value, or -1 while none was set or found. It is selected
    * again when the inherit button is unchecked.
    */
   private int                    initialValue;
   /**
    * Index of the inherited value, or -1 while none was set or found. It is selected when the
    * inherit button becomes checked.
    */
   private int                    inheritedValue;
   private Combo                  combo;
   private final Button           inheritedButton;
   /**
    * Button state last handled by widgetSelected, so only a real transition swaps the combo
    * selection. It is always false when there is no button.
    */
   private boolean                lastInheritedState;
   /**
    * keys and data are parallel arrays in the order of the given values, so one combo index
    * addresses both.
    */
   private String[]               keys;
   private Object[]               data;
   private RepositoryEditor<?>    editor;
   private List<SelectionListener> selectionListeners;
   /**
    * False during construction, so that the setInitialData and setInheritedData calls made there
    * neither mark the editor dirty nor notify listeners.
    */
   private volatile boolean       selectionEventsEnabled;



   /**
    * Constructor.
    * The readOnly state depends on the editor readOnly state.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param initialValue The initial value to be selected
    * @param parentEditor The parent editor
    * @param toolkit The {@link FormToolkit}
    */
   public DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T initialValue,
         RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      // parentEditor is dereferenced here and must not be null. inherited is null, so no button is
      // created and the layout has one column.
      this(parent, style, values, initialValue, null, null, false, parentEditor
            .isReadOnly(), parentEditor, toolkit);
   }



   /**
    * Constructor.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param initialValue The initial value to be selected
    * @param readOnly Whether the editor is in the readOnly state
    * @param toolkit The {@link FormToolkit}
    */
   public DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T initialValue,
         boolean readOnly, FormToolkit toolkit)
   {
      this(parent, style, values, initialValue, null, null, false, readOnly, null, toolkit);
   }



   /**
    * Constructor.
    * The button shows the "do not care" text.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param currentValue The currently selected/initial value
    * @param dontCare Whether the "do not care" button is initially checked
    * @param readOnly Whether the editor is in the readOnly state
    * @param toolkit The {@link FormToolkit}
    */
   public DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T currentValue,
         boolean dontCare, boolean readOnly, FormToolkit toolkit)
   {
      // dontCare is passed as the inherited flag, so this variant always has a button, labelled
      // "do not care".
      this(parent, style, values, currentValue, null, dontCare, true, readOnly, null, toolkit);
   }



   /**
    * Constructor.
    * The readOnly state depends on the editor readOnly state.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param initialValue The initial value to be selected
    * @param inheritedValue The inherited value to be selected in case the inherited flag is set
    * @param inherited Whether the current value is inherited (i.e. the inherited button is checked and the combo disabled)
    * @param parentEditor The parent editor
    * @param toolkit The {@link FormToolkit}
    */
   public DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T initialValue,
         T inheritedValue, boolean inherited, RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      this(parent, style, values, initialValue, inheritedValue, inherited, false, parentEditor.isReadOnly(), parentEditor, toolkit);
   }



   /**
    * Constructor.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param initialValue The initial value to be selected
    * @param inheritedValue The inherited value to be selected in case the inherited flag is set
    * @param inherited Whether the current value is inherited (i.e. the inherited button is checked and the combo disabled)
    * @param readOnly Whether the editor is in the readOnly state
    * @param toolkit The {@link FormToolkit}
    */
   public DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T initialValue,
         T inheritedValue, boolean inherited, boolean readOnly, FormToolkit toolkit)
   {
      this(parent, style, values, initialValue, inheritedValue, inherited, false, readOnly, null, toolkit);
   }



   /**
    *
    * Constructor.
    * @param parent The parent widget
    * @param style The style for the parent widget
    * @param values The values to be displayed in the dropdown menu
    * @param initialValue The initial value to be selected
    * @param inheritedValue The inherited value to be selected in case the inherited flag is set
    * @param inherited Whether the current value is inherited (i.e. the inherited button is checked and the combo disabled);
    *           <code>null</code> if there is no button
    * @param dontCare Whether to display the "do not care" text for the button
    * @param readOnly Whether the editor is in the readOnly state
    * @param parentEditor The parent editor
    * @param toolkit The {@link FormToolkit}
    */
   private DropDownInheritedWidget(Composite parent, int style, List<Pair<String, ? extends T>> values, T initialValue,
         T inheritedValue, Boolean inherited, boolean dontCare, boolean readOnly, RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      // The caller's style goes to the combo, not to this composite.
      super(parent, SWT.NONE);
      this.editor = parentEditor;

      // Create layout for composite
      TableWrapLayout layout = new TableWrapLayout();
      layout.bottomMargin = 0;
      layout.topMargin = 0;
      layout.leftMargin = 0;
      layout.rightMargin = 0;

      // Inherit button available?
      layout.numColumns = inherited == null ? 1 : 2;
      this.setLayout(layout);

      // Disable selection handler events for constructor operations
      this.selectionEventsEnabled = false;

      // Selection listeners are initially empty
      this.selectionListeners = new ArrayList<>();

      // Adapt things (e.g. backgrounds, borders with focus effect) if run within
      // application
      toolkit.adapt(this);

      // Fill keys array from values
      keys = new String[values.size()];
      data = new Object[values.size()];
      // Both indices stay -1 here. setInitialData and setInheritedData below set the real indices,
      // finding the values by equals.
      int initialVal = -1;
      int inheritedVal = -1;
      for (int i = 0; values.size() > i; i++)
      {
         Pair<String, ? extends T> pair = values.get(i);
         keys[i] = pair.getFirst();
         data[i] = pair.getSecond();
      }

      // Initial and inherited values

      this.initialValue = initialVal;
      this.inheritedValue = inheritedVal;

      // Create dropdown menu
      this.combo = new Combo(this, style | SWT.DROP_DOWN | SWT.READ_ONLY);
      this.combo.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
      // Limits the drop-down height: 12 values show 12 rows, while 80 values show 50 rows with
      // scrolling.
      this.combo.setVisibleItemCount(Math.min(50, keys.length)); // Display at most 50 items
      this.combo.setItems(keys);
      // Listener for the update actions
      this.combo.addSelectionListener(this);

      // Create button if needed
      Button button = null;
      if (inherited != null)
      {
         button = toolkit.createButton(this, dontCare ? "do not care" : "inherit", SWT.CHECK);
         button.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
         button.addSelectionListener(this);
         button.setSelection(inherited);
         button.setEnabled(!readOnly);

         this.lastInheritedState = inherited;
      } else
      {
         this.lastInheritedState = false;
      }
      // Must be assigned before setInitialData below, which reads the button state to decide
      // whether to select the initial value.
      this.inheritedButton = button;

      // Initial values?
      if (initialValue != null)
      {
         // Runs only after the combo and button exist. A value not contained in values is ignored
         // and leaves nothing selected.
         this.setInitialData(initialValue);
      }

      // Inherited value?
      if (inherited != null && inheritedValue != null)
      {
         // inherited acts as the force flag. true checks the button and selects the inherited
         // value; false only records its index for a later check of the button.
         this.setInheritedData(inheritedValue, inherited);
      }

      // The combo is only enabled if neither read only nor inherited
      this.combo.setEnabled(!readOnly && (inherited == null || !inherited));

      // Enable selection handler events
      this.selectionEventsEnabled = true;
   }



   /**
    * Returns the count of items
    */
   public int size()
   {
      return keys.length;
   }



   /**
    * Returns whether the current selected value is inherited from a base state.
    * @return whether the selected value is inherited
    */
   public boolean isInherited()
   {
      return lastInheritedState;
   }



   /**
    * Returns the selected value.
    * @return The selected value
    */
   public String getValue()
   {
      String ret = null;
      if (combo.getSelectionIndex() >= 0)
      {
         // Returns the display key, not the associated data, and null when nothing is selected.
         ret = keys[(combo.getSelectionIndex())];
      }
      return ret;
   }



   /**
    * Returns the data to the selected item.
    * @return the data to the selected item
    */
   @SuppressWarnings("unchecked")
   public T getSelectedData()
   {
      T ret = null;
      if (combo.getSelectionIndex() >= 0)
      {
         // Unchecked cast; data holds only the second elements of values, which are of type T.
         ret = (T) data[combo.getSelectionIndex()];
      }
      return ret;
   }



   /**
    * Set the initial data to the selected item in the combo field.
    * If the "inherit" button is NOT active the data is set in the combo.
    * @param data The data to be set
    */
   public void setInitialData(T data)
   {
      // data must not be null. The lookup uses its equals, so when values contain duplicates the
      // first equal element wins.
      ArgChecks.notNull(data, "data");

      int index = -1;

      // Find correct index
      for (int i = 0; this.data.length > i; i++)
      {
         if (data.equals(this.data[i]))
         {
            index = i;
            break;
         }
      }

      // A value not in the list changes nothing, neither the stored index nor the combo.
      if (-1 < index)
      {
         // Stored even while inherited, so that unchecking the button later restores this value.
         this.initialValue = index;

         // Only update the combo if the "inherit" button is not checked
         if (inheritedButton == null || !inheritedButton.getSelection())
         {
            // Reached only when not inherited. Otherwise the index is just stored and shown once
            // the button is unchecked.
            int current = combo.getSelectionIndex();
            if (index >= 0)
            {
               combo.select(index);
            } else
            {
               combo.deselectAll();
            }

            // if index actually has changed, send selection event manually
            if (index != current)
            {
               // Selecting programmatically fires no SWT selection event, so widgetSelected is
               // called directly to mark the editor dirty and notify listeners. This is skipped
               // when the selection did not move.
               Event e = new Event();
               e.widget = combo;
               this.widgetSelected(new SelectionEvent(e));
            }
         }
      }
   }



   /**
    * Set the inherited data to the selected item in the combo field.
    * If the "inherit" button is active the data is set in the combo.
    * @param data The data to be set
    * @param force Whether to force inheriting the value
    */
   public void setInheritedData(T data, boolean force)
   {
      ArgChecks.notNull(data, "data");

      // Without a button the inherited value is ignored entirely.
      if (inheritedButton != null)
      {
         int index = -1;

         // Find correct index
         for (int i = 0; this.data.length > i; i++)
         {
            if (data.equals(this.data[i]))
            {
               index = i;
               break;
            }
         }

         if (-1 < index)
         {
            this.inheritedValue = index;
            boolean currentIn = inheritedButton.getSelection();
            int current = combo.getSelectionIndex();
            // With force, the button is checked and lastInheritedState updated first. The manual
            // event below then does not reselect the combo but only disables it.
            if (force)
            {
               inheritedButton.setSelection(true);
               lastInheritedState = inheritedButton.getSelection();
            }

            // Check if "inherit" button checked
            if (!inheritedButton.getSelection())
            {
               // Button not checked: the index is only recorded and is shown when the user checks
               // the button.
               return;
            }

            if (index >= 0)
            {
               combo.select(index);
            } else
            {
               combo.deselectAll();
            }

            // Button or index changed? In both cases send selection event manually
            if (force != currentIn)
            {
               // The event names the button when force differs from the button's prior state,
               // which also disables the combo. Otherwise a combo event is sent only when the
               // selection moved.
               Event e = new Event();
               e.widget = inheritedButton;
               this.widgetSelected(new SelectionEvent(e));
            } else if (index != current)
            {
               Event e = new Event();
               e.widget = combo;
               this.widgetSelected(new SelectionEvent(e));
            }
         }
      }
   }



   /**
    * Returns the index of the selected item, -1 if nothing is selected.
    * @return The index of the selected item
    */
   public int getIndex()
   {
      return combo.getSelectionIndex();
   }



   /**
    * Adds a selection listener that accounts for use of the combo as well as for changes in the state of the "inherit" button/flag
    *
    * @param listener The selection listener to be added
    */
   public void addSelectionListener(SelectionListener listener)
   {
      this.selectionListeners.add(listener);
   }



   /**
    * Removes a selection listener.
    *
    * @param listener The selection listener to be removed
    */
   public void removeSelectionListener(SelectionListener listener)
   {
      this.selectionListeners.remove(listener);
   }



   /**
    * Notifies all selection listeners.
    */
   protected void selectionEvent()
   {
      // Selection events at all?
      if (!selectionEventsEnabled)
      {
         // Suppressed during construction.
         return;
      }

      for (SelectionListener listener : selectionListeners)
      {
         Event e = new Event();
         e.widget = this;
         listener.widgetSelected(new SelectionEvent(e));
      }
   }



   @Override
   public void widgetDefaultSelected(SelectionEvent e)
   {
      // A default selection is handled exactly like a normal selection.
      widgetSelected(e);
   }



   @Override
   public void widgetSelected(SelectionEvent e)
   {
      // Inherit button?
      // Determine whether active state changed
      if (inheritedButton != null)
      {
         // Also reached by the manual events from setInitialData and setInheritedData, not only by
         // user clicks.
         if (inheritedButton == e.widget)
         {
            // Wait for change from "not selected" to "selected"
            if (inheritedButton.getSelection() && !lastInheritedState)
            {
               // Set the selected item in the combo to inherited
               if (inheritedValue >= 0)
               {
                  // A -1 index leaves the combo empty.
                  combo.select(inheritedValue);
               } else
               {
                  combo.deselectAll();
               }

               lastInheritedState = true;

            } else if (!inheritedButton.getSelection() && lastInheritedState)
            {
               // Set the selected item in the combo to initial
               if (initialValue >= 0)
               {
                  // A -1 index, i.e. no own value, leaves the combo empty.
                  combo.select(initialValue);
               } else
               {
                  combo.deselectAll();
               }

               lastInheritedState = false;
            }
         } else if (combo == e.widget && !inheritedButton.getSelection())
         {
            // The own value follows the combo selection while not inherited.
            initialValue = combo.getSelectionIndex();
         }
         // Runs for every event while a button exists, so the combo's enabled state always follows
         // the check state and the button's enabled state.
         combo.setEnabled(inheritedButton.getEnabled() && !inheritedButton.getSelection());
      }

      // If editor has been set, propagate changes
      if (editor != null && selectionEventsEnabled)
      {
         // Skipped during construction, where selectionEventsEnabled is false.
         editor.setDirty(true);
      }

      this.selectionEvent();
   }



   @Override
   public void setEnabled(boolean enabled)
   {
      if (inheritedButton != null)
      {
         inheritedButton.setEnabled(enabled);
      }

      // Enabling the widget still keeps the combo disabled while the inherit button is checked.
      combo.setEnabled(enabled && (inheritedButton == null || !inheritedButton.getSelection()));
      super.setEnabled(enabled);
   }
}
