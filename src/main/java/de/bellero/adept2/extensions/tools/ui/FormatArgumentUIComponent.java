/*
 * Shows input parameters in a checkbox table and keeps an ordered list of the checked ones, whose
 * positions become their argument indices in a format string. Checking a row appends the parameter
 * to that list, unchecking removes it, and the Move Up and Move Down buttons swap it with its
 * neighbour. After each change the table is refreshed, so the comparator and label provider
 * re-read the list. Registered listeners are then notified. setFormatStyle must be called before
 * rows are drawn, because the label provider reads formatStyle for the index column and the red
 * highlight.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.ArgChecks;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;

/**
 * UI component which manages an ordered list of parameters. Provides a
 * checkbox to indicate whether a parameter is used in the detail format string.
 * The element's position in the list determines to position of that element's
 * argument in the detail format string.
 */
public class FormatArgumentUIComponent {

  private Control rootControl;

  CheckboxTableViewer       viewer;

  /**
   * Locale-specific ordering used to sort the unchecked parameters by name.
   */
  protected final Collator  collator;

  private List<SelectionListener> listeners = new ArrayList<>();

  AbstractStringFormatComponent.FormatStyle formatStyle;

  /**
   * Every parameter handed to setInputParameters; as a HashSet it drops duplicates and keeps no
   * order, so the viewer comparator alone decides row order.
   */
  private Set<Parameter>    inParams        = new HashSet<>();

  /**
   * Checked parameters in argument order: position 0 is the first format argument. The comparator,
   * label provider, buttons and adaptParameterConfiguration all read positions from this list.
   */
  List<Parameter>     formatArguments = new ArrayList<>();

  private Button            upButton;

  private Button            downButton;

  public FormatArgumentUIComponent(Composite parent, Locale locale) {
    Composite formatArgumentOrderGroup = new Composite(parent, SWT.NONE);
    rootControl = formatArgumentOrderGroup;
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(formatArgumentOrderGroup);

    // set up the viewer, which contains all available input parameters, the
    // format arguments first in their order, the rest sorted alphabetically.
    viewer = CheckboxTableViewer.newCheckList(formatArgumentOrderGroup, SWT.BORDER | SWT.FULL_SELECTION);
    // The table spans two grid rows, so the two buttons stack on top of each other in the second
    // column.
    GridDataFactory.fillDefaults().grab(true, true).span(1, 2).applyTo(viewer.getControl());
    collator = Collator.getInstance(locale);
    
    upButton = new Button(formatArgumentOrderGroup, SWT.NONE);
    GridDataFactory.fillDefaults().applyTo(upButton);
    upButton.setText("Move Up");
    
    downButton = new Button(formatArgumentOrderGroup, SWT.NONE);
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(downButton);
    downButton.setText("Move Down");

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        updateButtonStates();
      }
    });

    viewer.setContentProvider(new ArrayContentProvider());
    viewer.setLabelProvider(new LabelProvider());
    viewer.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element) {
        Parameter param = (Parameter) element;
        // Rows kept: every parameter that is not user-defined, and user-defined ones only when
        // their ListArgument flag is true and their type name starts with java.util.List or List.
        Boolean listArg = param.getConfiguration().getBoolean("ListArgument");
        return param.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED //
            || (listArg != null && listArg && //
                (param.getUDTName().startsWith("java.util.List") || param.getUDTName().startsWith("List")));
      }
    });
    viewer.setComparator(new ViewerComparator() {
      @Override
      public int category(Object element) {
        // Checked arguments get category 0 and all others category 1, so every checked row sorts
        // above every unchecked one.
        return formatArguments.contains(element)?0:1;
      }
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        int cat1 = category(e1);
        int cat2 = category(e2);
        if(cat1 != cat2) {
          return cat1 - cat2;
        }
        
        Parameter param1 = (Parameter) e1;
        Parameter param2 = (Parameter) e2;
        int param1Index = formatArguments.indexOf(e1);
        int param2Index = formatArguments.indexOf(e2);
        // Within the same category both indices are -1 for unchecked rows, which fall back to name
        // order. Example: arguments [b, a] and unchecked d, c sort as b, a, c, d.
        if(param1Index == -1 || param2Index == -1) {
          return collator.compare(param1.getName(), param2.getName());
        } else {
          return param1Index - param2Index;
        }
      }
    });
    viewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        Parameter param = (Parameter) event.getElement();
        if (event.getChecked()) {
          // A newly checked parameter is appended, so it becomes the last argument; unchecking
          // shifts every later argument up by one.
          formatArguments.add(param);
        } else {
          formatArguments.remove(param);
        }
        viewer.refresh(); //also refresh the index column
        updateButtonStates();
        fireSelectionEvent();
      }
    });
    upButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        moveUp();
      }
    });
    downButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        moveDown();
      }
    });

    viewer.getTable().setLayout(new TableColumnLayout());
    // The three columns show argument index, name and data type, matching the cases in
    // LabelProvider.getColumnText.
    TableColumn indexColumn = new TableColumn(viewer.getTable(), SWT.NONE);
    indexColumn.setWidth(200);
    new TableColumn(viewer.getTable(), SWT.NONE);
    new TableColumn(viewer.getTable(), SWT.NONE);
  }

  public Control getControl() {
    return rootControl;
  }

  public void addSelectionListener(SelectionListener listener) {
    // Null listeners are rejected, and adding one already present does nothing, so each listener
    // is told once per change.
    ArgChecks.notNull(listener, "listener");
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeSelectionListener(SelectionListener listener) {
    listeners.remove(listener);
  }

  /** (re)sets the format style */
  public void setFormatStyle(AbstractStringFormatComponent.FormatStyle formatStyle) {
    ArgChecks.notNull(formatStyle, "formatStyle");
    this.formatStyle = formatStyle;
    viewer.refresh();
  }

  /** (re)sets input parameters */
  public void setInputParameters(Collection<? extends Parameter> inParams) {
    ArgChecks.notNull(inParams, "inParams");

    this.inParams.clear();
    this.inParams.addAll(inParams);

    // The argument list is rebuilt before setInput so the comparator already sorts the new rows
    // correctly on the first display.
    Parameter[] formatArgumentParameters = AbstractStringFormatComponent.getFormatArgumentParameters(inParams);
    formatArguments.clear();
    for(Parameter param : formatArgumentParameters) {
      formatArguments.add(param);
    }

    viewer.setInput(this.inParams);

    for (TableColumn column : viewer.getTable().getColumns()) {
      column.pack();
    }

    // Check marks are set after setInput because the viewer can only check elements it already
    // holds; setChecked does not fire the check listener, so the list is not appended twice.
    for (Parameter param : formatArgumentParameters) {
      viewer.setChecked(param, true);
    }

    updateButtonStates();
  }

  public List<Parameter> getFormatArgumentParameters() {
    return new ArrayList<>(formatArguments);
  }

  /**
   * Builds a configuration from the parameter's own and writes its 0-based position as
   * ArgumentIndex, with no firstIndex offset, or removes the key when it is not an argument.
   * Matching is by name, not by object identity.
   */
  public ChangeableActivityConfiguration adaptParameterConfiguration(Parameter param) {
    ChangeableActivityConfiguration paramConf = Activator.getDefault().getActivityManagerService().getProcessModelFactory()
        .createConfiguration(param.getConfiguration());

    int formatParamIndex = -1;
    for (int i = 0; i < formatArguments.size(); i++) {
      Parameter formatParam = formatArguments.get(i);
      if (formatParam.getName().equals(param.getName())) {
        formatParamIndex = i;
        break;
      }
    }

    if (formatParamIndex != -1) {
      paramConf.setInteger("ArgumentIndex", formatParamIndex);
    } else {
      paramConf.remove("ArgumentIndex");
    }
    return paramConf;
  }

  protected void updateButtonStates() {
    StructuredSelection selection = (StructuredSelection) viewer.getSelection();
    Parameter param = (Parameter) selection.getFirstElement();
    // With nothing selected or an unchecked row selected, both buttons are disabled.
    if (param == null || !formatArguments.contains(param)) {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    } else {
      int index = formatArguments.indexOf(param);
      // Example with three arguments: the first enables only Down, the middle both, the last only
      // Up.
      upButton.setEnabled(index > 0);
      downButton.setEnabled(index < formatArguments.size() - 1);
    }
  }

  protected void moveUp() {
    StructuredSelection selection = (StructuredSelection) viewer.getSelection();
    Parameter param = (Parameter) selection.getFirstElement();

    // indexOf gives -1 for an unchecked or missing selection, so the guard below skips the move.
    int index = formatArguments.indexOf(param);
    if (index > 0) {
      // Removing then reinserting one slot earlier swaps the parameter with its predecessor;
      // refresh then re-sorts the rows and renumbers the index column.
      formatArguments.remove(index);
      formatArguments.add(index - 1, param);
      viewer.refresh();
      updateButtonStates();
      fireSelectionEvent();
    }
  }

  protected void moveDown() {
    StructuredSelection selection = (StructuredSelection) viewer.getSelection();
    Parameter param = (Parameter) selection.getFirstElement();

    int index = formatArguments.indexOf(param);
    // The -1 check is needed here because -1 would otherwise pass the upper bound test.
    if (index != -1 && index < formatArguments.size() - 1) {
      formatArguments.remove(index);
      formatArguments.add(index + 1, param);
      viewer.refresh();
      updateButtonStates();
      fireSelectionEvent();
    }
  }

  protected void fireSelectionEvent() {
    for(SelectionListener listener : listeners) {
      // Listeners receive a null event, so they must not read its fields.
      listener.widgetSelected(null);
    }
  }

  private class LabelProvider extends BaseLabelProvider implements ITableLabelProvider, ITableColorProvider {

    @Override
    public String getColumnText(Object element, int columnIndex) {
      Parameter param = (Parameter) element;
      switch (columnIndex) {
        case 0: 
          // Unchecked rows show an empty index cell.
          int index = formatArguments.indexOf(param);
          if(index == -1) {
            return null;
          }
          // Shows the position shifted by the style's first index. Example: the second argument
          // with firstIndex 1 shows "2".
          return Integer.toString(index+formatStyle.firstIndex());
        case 1:
          return param.getName();
        case 2:
          return param.getDataType().toString();
        default:
          return null;
      }
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public Color getBackground(Object element, int columnIndex) {
      return null;
    }

    @Override
    public Color getForeground(Object element, int columnIndex) {
      Parameter param = (Parameter) element;
      int index = formatArguments.indexOf(param);
      // Arguments beyond what the style accepts are drawn red. Example: with maxArgumentCount 3,
      // the fourth argument at index 3 turns red.
      if (index >= formatStyle.maxArgumentCount()) {
        return getControl().getDisplay().getSystemColor(SWT.COLOR_RED);
      } else {
        return null;
      }
    }
  }

}
