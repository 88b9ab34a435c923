/*
 * Builds a search row, a label and a text field, that narrows an attached TableWidget with a
 * ViewerFilter the FilterProvider makes from the typed text. Edits only stamp lastModification. A
 * timer polling once per AUTO_SEARCH_WAIT_TIME queues ReFilterTask on the UI thread once the text
 * has stayed unchanged longer than that, while Enter, the cancel icon and Escape refilter at once.
 * activeFilter records the installed filter so setTableWidget and removeAllFilters can take it off
 * again.
 */
package de.bellero.adept2.ui.worklistview.table;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TableWidgetFilter extends Composite {
  // how many milliseconds after a change in the filter the filter is
  // automatically applied
  public static final int AUTO_SEARCH_WAIT_TIME = 1000;


  protected TableWidget tableWidget = null;
  /**
   * Epoch milliseconds of the last edit not yet applied, or -1 once it has been applied; written
   * on the UI thread and read by the timer thread.
   */
  protected long lastModification = -1;
protected FilterProvider filterProvider = null;
  public ViewerFilter activeFilter = null;
Text filterText;

  public TableWidgetFilter(Composite parent, int style, Messages messages) {
    super(parent, style);
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());
    setLayout(new FillLayout());
    Composite searchComposite = toolkit.createComposite(this);
    GridLayout searchLayout = new GridLayout(3, false);
    searchLayout.marginHeight = 0;
    searchComposite.setLayout(searchLayout);
    Label lblSearch = toolkit.createLabel(searchComposite, messages.getString("TWFFilter"));
    GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    lblSearch.setLayoutData(gridData);
    // SWT.ICON_CANCEL is only a hint the platform may drop; the style checks below then add a
    // clear label and an Escape handler instead.
    this.filterText = toolkit.createText(searchComposite, "", SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    this.filterText.setLayoutData(gridData);
    this.filterText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        lastModification = System.currentTimeMillis();
      }
    });
    if ((this.filterText.getStyle() & SWT.ICON_CANCEL) == 0) {
    	Label btnRemove = toolkit.createLabel(searchComposite, "");
    	
    	Image image = Activator.getDefault().getImage(Misc.class, "/images/misc/deleteTextContent.png");
    	btnRemove.setImage(image);
    	
    	btnRemove.addMouseListener(new MouseListener(){
				@Override
				public void mouseDoubleClick(MouseEvent e) {
				}
				@Override
				public void mouseDown(MouseEvent e) {
				}
				@Override
				public void mouseUp(MouseEvent e) {
					// Clearing the text fires the modify listener, so the unfiltered table is
					// applied later by the timer, not at once.
					filterText.setText("");
					filterText.setFocus();
				}
    	});
    };
    
    final Runnable reFilter = new ReFilterTask();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        if (filterText.isDisposed()) {
          cancel();
          return;
        }
        if (lastModification == -1) {
          return;
        }
        // With ticks at 0, 1000 and 2000 ms and an edit at 300 ms, the check fails at 1000 (700 ms
        // elapsed) and queues the refilter at 2000 (1700 ms elapsed).
        if ((System.currentTimeMillis() - lastModification) > (AUTO_SEARCH_WAIT_TIME)) {
          filterText.getDisplay().asyncExec(reFilter);
          return;
        }
      }
    };
    this.filterText.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // Default selection comes from Enter or from the cancel icon, told apart by e.detail; both
        // apply the filter at once.
        if (e.detail == SWT.ICON_CANCEL) {
          filterText.setText("");
        }
        reFilter.run();
      }
    });
    if ((this.filterText.getStyle() & SWT.ICON_CANCEL) == 0) {
      this.filterText.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.keyCode == SWT.ESC) {
            filterText.setText("");
            reFilter.run();
          }
        }
      });
    }
    Timer timer = new Timer("TableWidgetFilterRefilterTask");
    // The first run is immediate, then one per period; the task cancels itself once the text field
    // is disposed.
    timer.schedule(task, 0, AUTO_SEARCH_WAIT_TIME);
  }
  
  
private class ReFilterTask implements Runnable {
  @Override
  public void run() {
    // Nothing happens while no table is attached; a filter provider must be set before non-empty
    // text is applied.
    if (filterText.isDisposed() || tableWidget == null) {
      return;
    }

    ViewerFilter[] filter = null;
    String searchString = filterText.getText();
    if (searchString.length() > 0) {
      activeFilter = TableWidgetFilter.this.filterProvider.getFilter(searchString, null);
      filter = new ViewerFilter[] { activeFilter };
    }
    else {
      activeFilter = null;
    }
    if (filter != null) {
      tableWidget.setFilters(filter);
    }
    else {
      tableWidget.resetFilters();
    }
    // Marks the text as applied so the timer stops queueing this refilter.
    lastModification = -1;
  }
}
  
  
  public TableWidget getTableWidget() {
    return tableWidget;
  }

  public void setTableWidget(TableWidget tableWidget) {
    // The filter leaves the old table; clearing the text stamps lastModification, so the timer
    // later applies the empty search to the new table as a reset.
    if (activeFilter != null) {
      this.tableWidget.removeFilter(activeFilter);
      activeFilter = null;
      filterText.setText("");
    }
    this.tableWidget = tableWidget;
  }
  
  public FilterProvider getFilterProvider() {
	return filterProvider;
  }
  
  public void setFilterProvider(FilterProvider filterProvider) {
	this.filterProvider = filterProvider;
  }

  public void removeAllFilters() {
    if (activeFilter != null && tableWidget != null) {
      tableWidget.removeFilter(activeFilter);
      activeFilter = null;
      filterText.setText("");
    }
  }

    public void takeFocus() {
    	this.filterText.setFocus();
    }
}
