package de.bellero.adept2.ui.instancedataview.util.uicomponents;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Search;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.function.Function;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Provides a user interface used for filtering. The filter value can be read, written and deleted directly from the
 * UI.
 *
 * @param <T> The type of the object to be filtered.
*/
public class IdvFilterUICompononent<T> extends UIComponent
{
   // --------------------------------------------------
   // Attributes
   // --------------------------------------------------

   /**
    * Holds the data which is used to set the filter.
    */
   protected T data = null;

   /**
    * Converts a given {@link #data data object} the text displayed in {@link #filterText}.
    */
   protected final Function<? super T, String> dataToFilter;

   /**
    * Last emptiness state seen. It ensures the toolbar is shown or hidden and re-laid out only
    * when the text switches between empty and non-empty.
    */
   private boolean wasEmpty;

   /**
    * Text element used for filtering.
    */
   protected final Text filterText;

   /**
    * Toolbar containing Button to clear the filter.
    */
   protected final ToolBar deleteButtonToolbar;

   /**
    * Used to clear the filter text box.
    */
   protected final ToolItem deleteButton;

   // --------------------------------------------------
   // Constructors
   // --------------------------------------------------

   /**
    * Creates a user interface used for filtering. The filter value can be read, written and deleted directly from the
    * UI.
    *
    * @param parent Parent container.
    * @param isEditable Whether the filter text can be edited.
    * @param dataToFilter Converts a given {@link #data data object} the text displayed in {@link #filterText}.
    */
   public IdvFilterUICompononent(Composite parent, boolean isEditable, Function<? super T, String> dataToFilter)
   {
      this.dataToFilter = dataToFilter;
      // Matches the initial empty Text. The call at 439 sets the toolbar's initial state on its
      // own.
      this.wasEmpty = true;

      Composite container = new Composite(parent, SWT.BORDER);
      container.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(4).create());
      container.setBackgroundMode(SWT.INHERIT_DEFAULT);

      this.filterText = new Text(container, SWT.NONE);
      this.filterText.setEditable(isEditable);
      this.filterText.setLayoutData(GridDataFactory.swtDefaults().indent(8, 0).align(SWT.FILL, SWT.CENTER).grab(true, false).create());

      // Use the background of the text field for the container
      container.setBackground(filterText.getBackground());

      // --------------------------------------------------
      // Cancel Button - Toolbar
      // --------------------------------------------------

      this.deleteButtonToolbar = new ToolBar(container, SWT.FLAT);
      // Hidden while the filter is empty. updateCancelButton also shrinks it to zero width.
      this.deleteButtonToolbar.setVisible(false);

      // Remove Button
      this.deleteButton = new ToolItem(deleteButtonToolbar, SWT.FLAT);
      this.deleteButton.setImage(Activator.getDefault().getImage(Search.class, "/images/search/cancelSearch.png"));
      this.deleteButton.addSelectionListener(new SelectionAdapter()
      {

         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Setting the text fires SWT.Modify, so textFieldUpdated hides the button again.
            setFilterString("");
         }

      });

      // Block traversal on return and, for a non-empty filter, on ESC
      this.filterText.addListener(SWT.Traverse, new Listener()
      {
         // ----------------------------------------
         // Methods
         // ----------------------------------------

         @Override
         public void handleEvent(Event event)
         {
            // Return never traverses. ESC is kept from traversing only while text is present, so
            // it clears the filter instead. On an empty filter, ESC traverses as usual.
            if (event.character == SWT.CR || (!isEmpty() && event.keyCode == SWT.ESC))
            {
               event.doit = false;
            }
         }
      });

      // ESC key press (clear filter-text)
      this.filterText.addListener(SWT.KeyDown, new Listener()
      {
         // ----------------------------------------
         // Methods
         // ----------------------------------------

         @Override
         public void handleEvent(Event event)
         {
            // Only an editable field is cleared by ESC. The delete button at 397 clears the field
            // regardless of editability.
            if (event.keyCode == SWT.ESC && filterText.getEditable())
            {
               filterText.setText("");
            }
         }
      });

      // Modification of the text field
      this.filterText.addListener(SWT.Modify, (Listener & Serializable) event -> textFieldUpdated());

      this.updateCancelButton();
      this.initControl(container);
   }

   // --------------------------------------------------
   // Public Methods
   // --------------------------------------------------

   /**
    * Add a focus Listener to {@link #filterText}.
    */
   public void addTextFocusListener(FocusListener focusListener)
   {
      this.filterText.addFocusListener(focusListener);
   }

   /**
    * Add a mouse listener to {@link #filterText}.
    */
   public void addTextMouseListener(MouseListener mouseListener)
   {
      this.filterText.addMouseListener(mouseListener);
   }

   /**
    * Add a selection listener which is notified when the cancel filter button is pressed.
    */
   public void addCancelSelectionListener(SelectionListener selectionListener)
   {
      // SWT notifies listeners in the order they were added, so the text is already cleared when
      // these listeners run.
      this.deleteButton.addSelectionListener(selectionListener);
   }

   /*
    * Sets the given filter string for this filter.
    */
   protected void setFilterString(String filterString)
   {
      // Null is rejected. setData maps null data to "".
      ArgChecks.notNull(filterString, "filterString");
      this.filterText.setText(filterString);

      // location in filter field
      if (!this.filterText.isFocusControl())
      {
         // Without focus, the caret goes to the end of the new text. A focused field keeps the
         // caret where the user left it.
         this.filterText.setSelection(this.filterText.getText().length());
      }
   }

   /**
    * Determines if this filter is empty.
    *
    * @return <code>true</code> if this filter is empty.
    */
   public boolean isEmpty()
   {
      if (this.getFilterText().length() > 0)
      {
         return false;
      }

      return true;
   }

   /**
    * Gets the filter string of this filter.
    *
    * @return The filter string.
    */
   public String getFilterText()
   {
      return this.filterText.getText();
   }

   // --------------------------------------------------
   // Protected Methods
   // --------------------------------------------------

   /**
    * Show or hide the button for canceling the filtering.
    */
   void textFieldUpdated()
   {
      boolean isEmpty = this.isEmpty();

      if (isEmpty != this.wasEmpty)
      {
         this.updateCancelButton();
         this.wasEmpty = isEmpty;
      }
   }

   private void updateCancelButton()
   {
      this.deleteButtonToolbar.setVisible(!this.isEmpty());

      // Hiding alone would still reserve the toolbar's space in the grid, so its width hint is set
      // to 0. Removing the layout data restores the natural size.
      if (this.isEmpty())
      {
         // Compress the width of the hidden toolbar to zero
         this.deleteButtonToolbar.setLayoutData(GridDataFactory.swtDefaults().hint(0, SWT.DEFAULT).create());
      }
      else
      {
         this.deleteButtonToolbar.setLayoutData(null);
      }

      // Without a relayout, the width change would not take effect.
      this.deleteButtonToolbar.getParent().layout();
   }

   // --------------------------------------------------
   // Getter / Setter
   // --------------------------------------------------

   /**
    * Get the filtered object.
    *
    * @return The filtered object.
    */
   public T getData()
   {
      return this.data;
   }

   /**
    * Sets the object used for the filtering.
    *
    * @param data The object used for filtering.
    */
   public void setData(T data)
   {
      // data changes only here. Text typed by the user does not update it, so data and the
      // displayed text can differ.
      this.data = data;
      final String filterString;

      if (data != null)
      {
         filterString = this.dataToFilter.apply(data);
      }
      else
      {
         filterString = "";
      }

      this.setFilterString(filterString);
   }
}
