/*
 * Edits the three flags of an ExecutionControlProperties value (suspensible, resettable, closable)
 * as check boxes, optionally with an "inherit" check box that swaps between own and inherited
 * flags. The constructor snapshots both flag sets into final fields, and widgetSelected,
 * registered on every button, swaps the check boxes between those snapshots and locks or unlocks
 * them when the inherit state flips. Each selection then marks the editor dirty, if one was given,
 * and forwards a selection event, with this composite as widget, to listeners added through
 * addSelectionListener. getValue reads the current check box states back into a new value.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.common.ExecutionControlProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ExecutionControlPropertiesWidget extends Composite implements SelectionListener
{
   /**
    * Null when built without an inherited flag; every use checks for that.
    */
   private final Button           inheritedButton;
   /**
    * Inherit state as of the last handled event, compared against the button to detect real
    * transitions.
    */
   private boolean                lastInheritedState;
   private final RepositoryEditor<?> editor;
   /**
    * The initial and inherited flags are fixed at construction; toggling inherit always switches
    * between these snapshots.
    */
   private final boolean              initialSuspensible;
   private final boolean              inheritedSuspensible;
   private final Button               suspensibleButton;

   private final boolean              initialResettable;
   private final boolean              inheritedResettable;
   private final Button               resettableButton;

   private final boolean              initialClosable;
   private final boolean              inheritedClosable;
   private final Button               closableButton;

   /**
    * Receives the widget-level events sent by selectionEvent; add and remove work on this list.
    */
   private final List<SelectionListener> selectionListeners;



   /**
    * Builds a widget without an inherit button, since the null flag skips creating it.
    */
   public ExecutionControlPropertiesWidget(Composite parent, int style, ExecutionControlProperties initialValue,
         RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      this(parent, style, initialValue, null, null, parentEditor, toolkit);
   }



   /**
    * Boxes the flag so the private constructor always creates the inherit button.
    */
   public ExecutionControlPropertiesWidget(Composite parent, int style, ExecutionControlProperties initialValue,
         ExecutionControlProperties inheritedValue, boolean inherited, RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      this(parent, style, initialValue, inheritedValue, Boolean.valueOf(inherited), parentEditor, toolkit);
   }



   private ExecutionControlPropertiesWidget(Composite parent, int style, ExecutionControlProperties initialValue,
         ExecutionControlProperties inheritedValue, Boolean inherited, RepositoryEditor<?> parentEditor, FormToolkit toolkit)
   {
      super(parent, style);

      this.editor = parentEditor;

      // initialValue is dereferenced here, so it must be non-null.
      this.initialSuspensible = initialValue.isSuspensible();
      this.initialResettable = initialValue.isResettable();
      this.initialClosable = initialValue.isClosable();

      // Without an inherited value every inherited flag is false, so checking inherit clears all
      // three boxes.
      if (inheritedValue != null)
      {
         this.inheritedSuspensible = inheritedValue.isSuspensible();
         this.inheritedResettable = inheritedValue.isResettable();
         this.inheritedClosable = inheritedValue.isClosable();
      }
      else
      {
         this.inheritedSuspensible = false;
         this.inheritedResettable = false;
         this.inheritedClosable = false;
      }

      // A null editor means editable; a read-only editor disables the inherit button and the check
      // boxes.
      boolean readOnly = editor != null && editor.isReadOnly();

      // Selection listeners are initially empty
      this.selectionListeners = new ArrayList<>();

      // Create layout and fill contents
      this.setLayout(new GridLayout(1, false));

      // Create button if needed
      Button button = null;
      if (inherited != null)
      {
         button = toolkit.createButton(this, "inherit", SWT.CHECK);
         button.setLayoutData(GridDataFactory.lc());
         button.addSelectionListener(this);

         // Initial value of "inherited" button
         button.setSelection(inherited);
         button.setEnabled(!readOnly);

         this.lastInheritedState = inherited;
      }
      else
      {
         this.lastInheritedState = false;
      }
      this.inheritedButton = button;

      // Suspensible button
      button = toolkit.createButton(this, "suspensible", SWT.CHECK);
      button.setLayoutData(GridDataFactory.lc());
      button.addSelectionListener(this);
      this.suspensibleButton = button;

      // Resettable button
      button = toolkit.createButton(this, "resettable", SWT.CHECK);
      button.setLayoutData(GridDataFactory.lc());
      button.addSelectionListener(this);
      this.resettableButton = button;

      // Closable button
      button = toolkit.createButton(this, "closable", SWT.CHECK);
      button.setLayoutData(GridDataFactory.lc());
      button.addSelectionListener(this);
      this.closableButton = button;

      // Set values of the check boxes related to the inherited flag
      if (inherited != null && inherited)
      {
         // Starting inherited shows the inherited snapshot, otherwise the own values.
         suspensibleButton.setSelection(inheritedSuspensible);
         resettableButton.setSelection(inheritedResettable);
         closableButton.setSelection(inheritedClosable);
      }
      else
      {
         suspensibleButton.setSelection(initialSuspensible);
         resettableButton.setSelection(initialResettable);
         closableButton.setSelection(initialClosable);
      }

      // The check boxes are only enabled if neither read only nor inherited
      boolean enabled = !readOnly && (inherited == null || !inherited);
      suspensibleButton.setEnabled(enabled);
      resettableButton.setEnabled(enabled);
      closableButton.setEnabled(enabled);
   }



   /**
    * Returns whether the current selected value is inherited from a base state.
    *
    * @return whether the selected value is inherited
    */
   public boolean isInherited()
   {
      // Reads the button itself rather than lastInheritedState; false whenever there is no inherit
      // button.
      if (inheritedButton != null && inheritedButton.getSelection())
      {
         return true;
      }
      else
      {
         return false;
      }
   }



   /**
    * @return The current value
    */
   public ExecutionControlProperties getValue()
   {
      // Built from what the boxes show, so while inherited it returns the inherited flags, e.g.
      // inherited (true, false, true) yields those values, not the own ones.
      return new ExecutionControlProperties(suspensibleButton.getSelection(), resettableButton.getSelection(),
            closableButton.getSelection());
   }



   /**
    * Adds a selection listener that accounts for use of the check boxes as well as for changes in the state of the "inherit" button/flag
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
      // Each listener gets a fresh event whose widget is this composite, not the button that was
      // clicked.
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
      widgetSelected(e);
   }



   /**
    * Handles clicks on all four check boxes; only the inherit button changes state here, while the
    * flag boxes fall through to dirty marking and notification.
    */
   @Override
   public void widgetSelected(SelectionEvent e)
   {
      // Inherit button?
      // Determine whether active state changed and set values accordingly
      if (e.getSource() == inheritedButton)
      {
         // Example: own suspensible false, inherited true; checking inherit sets the box to true
         // and disables it, unchecking sets it back to false and enables it again.
         boolean inherited = inheritedButton.getSelection();

         // Wait for change from "not selected" to "selected"
         if (inherited && !lastInheritedState)
         {
            suspensibleButton.setSelection(inheritedSuspensible);
            resettableButton.setSelection(inheritedResettable);
            closableButton.setSelection(inheritedClosable);
         }
         else if (!inherited && lastInheritedState)
         {
            // Restores the construction-time own flags, not clicks made on the boxes before
            // inherit was checked.
            suspensibleButton.setSelection(initialSuspensible);
            resettableButton.setSelection(initialResettable);
            closableButton.setSelection(initialClosable);
         }

         // True only when the button differs from the recorded state, so an event without a real
         // change leaves enablement and state alone.
         if (inherited ^ lastInheritedState)
         {
            suspensibleButton.setEnabled(!inherited);
            resettableButton.setEnabled(!inherited);
            closableButton.setEnabled(!inherited);

            // Recorded only after the boxes are updated, so the next event compares against this
            // transition.
            lastInheritedState = inherited;
         }
      }

      // If editor has been set, propagate changes
      if (editor != null)
      {
         // Every click, including on the flag boxes, marks the editor dirty.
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
      // The flag boxes stay disabled while inherited even when the whole widget is enabled.
      boolean isInherited = (inheritedButton != null && inheritedButton.getSelection());
      suspensibleButton.setEnabled(enabled && !isInherited);
      resettableButton.setEnabled(enabled && !isInherited);
      closableButton.setEnabled(enabled && !isInherited);
      super.setEnabled(enabled);
   }

}
