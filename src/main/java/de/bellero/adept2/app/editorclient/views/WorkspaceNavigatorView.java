/*
 * Builds a workbench side view that drives a shared SWTView2 part. Its upper form holds links that
 * switch SWTView2 to the worklist, the instantiable templates, the work history or the default
 * page. Its lower form holds one link per open activity, kept in refToLinkMap by
 * EBPInstanceReference, with the link of the selected activity highlighted. The view attaches to
 * SWTView2 in initViews, which runs once a workbench page exists, and then listens to worklist
 * count changes and to selection events from the local execution client service. Clicking an
 * activity link broadcasts a selection event whose source is this view, and guiSelectionChanged
 * ignores that event when it comes back.
 */
package de.bellero.adept2.app.editorclient.views;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.guimanager.EclipseGUIManager2;
import de.bellero.adept2.ui.processlistview.InstantiableTemplatesView;
import de.bellero.adept2.ui.swtgui.SWTView2;
import de.bellero.adept2.ui.swtgui.SWTView2.SWTViewPart;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.workhistoryview.views.WorkHistoryView;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener;
import de.bellero.adept2.ui.worklistview.views.WorklistView;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ClientMessagesLoader;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;

/**
 * Receives worklist item counts as a TableWidgetProviderListener and activity selections as a
 * SelectedGUIElementChangedListener; both callbacks touch widgets only through syncExec.
 */
public class WorkspaceNavigatorView extends ViewPart implements SelectedGUIElementChangedListener,
    TableWidgetProviderListener {

  // //////////////////////////////////////////////////////////////////////////
  //
  // Attributes

  final Messages messages;

  /** ID of this view. */
  public static final String ID = Activator.getDefault().getPluginID() + ".WorkspaceNavigatorView";
  // ///////////////////////////////////////////////////////////////////////////
  //
  // Properties

  /** The worklist view */
  protected final WorklistView worklistView;

  /** The instantiable templates view */
  protected final InstantiableTemplatesView instantiableTemplatesView;

  /** The work history view */
  protected final WorkHistoryView workHistoryView;

  /** The gui manager */
  protected final EclipseGUIManager2 guiManager;

  /** The toolkit */
  protected FormToolkit toolkit;

  /** maps the instance reference to the activity link */
  protected final Map<EBPInstanceReference, Hyperlink> refToLinkMap;

  /** The composite that holds the opened activities */
  protected Composite activityContainer;

  /** The worklist link */
  protected Hyperlink lnkWorklist;

  /** The currently highlighted activity link */
  protected Hyperlink highlighted;

  /** The scrollable form containing the activity links */
  private ScrolledForm activityScrollable;

  // //////////////////////////////////////////////////////////////////////
  //
  // Constructor

  /**
   * Creates a new {@link WorkspaceNavigatorView}.
   * 
   */
  public WorkspaceNavigatorView() {
    // Messages are resolved once for the active agent's locale, so the view keeps that language
    // for its whole life.
    LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
    Locale locale = lecService.getActiveAgent().getLocale();
    messages = ClientMessagesLoader.forLocale(locale);

    GUIManager guiMgr = lecService.getGUIManager();
    // Construction fails at once unless the GUI manager is an EclipseGUIManager2, because the cast
    // below and the later getActivityGUI and addView calls need that type.
    if (!(guiMgr instanceof EclipseGUIManager2))
      throw new RuntimeException("This view only works with the EclipseGUIManager2");

    this.worklistView = new WorklistView();
    this.instantiableTemplatesView = new InstantiableTemplatesView();
    this.workHistoryView = new WorkHistoryView();
    // Starting at zero means the first itemsChanged call with an empty worklist changes nothing,
    // so the link keeps the plain text it is created with.
    this.numberOfItems = 0;
    // The map is read and removed from outside syncExec blocks but written inside them, so it is
    // wrapped as a synchronized map.
    this.refToLinkMap = Collections.synchronizedMap(new HashMap<EBPInstanceReference, Hyperlink>());

    this.guiManager = (EclipseGUIManager2) guiMgr;
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  // ViewPart Interface

  /**
   * @{@link ViewPart#createPartControl(Composite)}
   */
  @Override
  public void createPartControl(Composite parent) {
    // The toolkit is kept in a field because createActivityLink later builds new links with it.
    this.toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));

    // The vertical sash stacks the navigation form above the open-activities form, and the user
    // can resize the two.
    SashForm container = new SashForm(parent, SWT.VERTICAL);

    Form worklistSection = this.toolkit.createForm(container);
    worklistSection.setText(this.messages.getString("WNVWorkspace"));
    Composite body = worklistSection.getBody();
    body.setFont(JFaceResources.getDefaultFont());
    body.setLayout(new FillLayout());
    this.toolkit.decorateFormHeading(worklistSection);
    worklistSection.setHeadColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE1", ColorConstants.white);
    worklistSection.setHeadColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE2", ColorConstants.white);

    ScrolledForm worklistScrollable = this.toolkit.createScrolledForm(body);
    Composite worklistContainer = worklistScrollable.getBody();
    worklistContainer.setFont(JFaceResources.getDefaultFont());
    worklistContainer.setLayout(new GridLayout(1, false));

    this.lnkWorklist = this.toolkit.createHyperlink(worklistContainer,
        this.messages.getString("Link.PendingTasks"), SWT.NONE);
    // Normal and bold variants of the link font are derived here; itemsChanged and the click
    // handlers switch between them, so they exist only after this method has run.
    this.normalFont = FontTools.deriveFontStyle(this.lnkWorklist.getFont(), SWT.NORMAL);
    this.boldFont = FontTools.deriveFontStyle(this.lnkWorklist.getFont(), SWT.BOLD);
    this.lnkWorklist.addHyperlinkListener(new IHyperlinkListener() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Clicking the worklist link clears its bold "new items" marker before the worklist is
        // shown.
        WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.normalFont);
        WorkspaceNavigatorView.this.swtView2.partActivated(WorkspaceNavigatorView.this.worklistView);
      }

      @Override
      public void linkEntered(HyperlinkEvent e) {
        // nothing to do
      }

      @Override
      public void linkExited(HyperlinkEvent e) {
        // nothing to do
      }
    });

    Hyperlink lnkStartInstance = this.toolkit.createHyperlink(worklistContainer,
        this.messages.getString("WNVStartInstance"), SWT.NONE);
    lnkStartInstance.addHyperlinkListener(new IHyperlinkListener() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        WorkspaceNavigatorView.this.swtView2.partActivated(WorkspaceNavigatorView.this.instantiableTemplatesView);
        // updateInput is run on the UI thread after a 500 millisecond timer, not directly after
        // the view is activated.
        WorkspaceNavigatorView.this.getSite().getShell().getDisplay().timerExec(500, new Runnable () {

          @Override
          public void run() {
            WorkspaceNavigatorView.this.instantiableTemplatesView.updateInput();
          }});
      }

      @Override
      public void linkEntered(HyperlinkEvent e) {}

      @Override
      public void linkExited(HyperlinkEvent e) {}
    });

    Hyperlink lnkWorkHistory = this.toolkit.createHyperlink(worklistContainer,
        this.messages.getString("WNVCompletedTasks"), SWT.NONE);
    lnkWorkHistory.addHyperlinkListener(new IHyperlinkListener() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        WorkspaceNavigatorView.this.swtView2.partActivated(WorkspaceNavigatorView.this.workHistoryView);
        // The work history is reloaded each time it is opened, so it reflects tasks completed
        // since the last visit.
        WorkspaceNavigatorView.this.workHistoryView.reload();
      }

      @Override
      public void linkEntered(HyperlinkEvent e) {}

      @Override
      public void linkExited(HyperlinkEvent e) {}
    });

    Hyperlink lnkClear = this.toolkit.createHyperlink(worklistContainer,
        this.messages.getString("Link.WsHome"), SWT.NONE);
    lnkClear.addHyperlinkListener(new IHyperlinkListener() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Returns SWTView2 to its default page.
        WorkspaceNavigatorView.this.swtView2.showDefault();
      }

      @Override
      public void linkEntered(HyperlinkEvent e) {}

      @Override
      public void linkExited(HyperlinkEvent e) {}
    });

    Form activitySection = this.toolkit.createForm(container);
    activitySection.setText(this.messages.getString("Link.OpenTasks"));
    this.toolkit.decorateFormHeading(activitySection);
    activitySection.setHeadColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE1", ColorConstants.white);
    activitySection.setHeadColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE2", ColorConstants.white);
    body = activitySection.getBody();
    body.setFont(JFaceResources.getDefaultFont());
    body.setBackground(activitySection.getDisplay().getSystemColor(SWT.COLOR_BLUE));
    body.setLayout(new FillLayout());

    this.activityScrollable = this.toolkit.createScrolledForm(body);
    this.activityContainer = this.activityScrollable.getBody();
    this.activityContainer.setFont(JFaceResources.getDefaultFont());
    this.activityContainer.setLayout(new GridLayout(1, false));

    // If there is no page available yet, we can't initialize immediately.
    // Therefore we register an IPageListener that will just init the views as soon
    // as the first page is opened. Else we can init the views immediately
    if (getSite().getWorkbenchWindow().getActivePage() == null) {
      // No page exists yet, so initialization waits for pageOpened, which passes the new page to
      // initViews.
      getSite().getWorkbenchWindow().addPageListener(new IPageListener() {

        @Override
        public void pageClosed(IWorkbenchPage page) {
          // Nothing to do
        }

        @Override
        public void pageActivated(IWorkbenchPage page) {
          // Nothing to do
        }

        @Override
        public void pageOpened(IWorkbenchPage page) {
          initViews(page);
        }
      });
    } else {
      initViews(getSite().getWorkbenchWindow().getActivePage());
    }
  }

  /**
   * @param page The page to add the views to
   */
  protected void initViews(IWorkbenchPage page) {
    try {
      // Opens or brings up SWTView2 on the page; if that fails the method returns early and leaves
      // swtView2 null, so no listeners are registered and dispose skips removing them.
      this.swtView2 = (SWTView2) page.showView(SWTView2.ID);
    } catch (PartInitException e) {
      return;
    }

    // Each navigation view is registered as a part of SWTView2 in turn; showDefault afterward puts
    // the default page back on top.
    this.swtView2.partActivated(this.worklistView);
    this.swtView2.partActivated(this.instantiableTemplatesView);
    this.swtView2.partActivated(this.workHistoryView);
    this.swtView2.showDefault();

    // Registers SWTView2 with the GUI manager.
    this.guiManager.addView(this.swtView2);

    this.worklistView.getWorklistProvider().addListener(this);
    // Ensure correct display at start
    itemsChanged(false);

    // Links for parts already open are created before the view subscribes to selection events, and
    // the map check inside keeps later events from duplicating them.
    createActivityLinks();
    Activator.getDefault().getLocalExecutionClientService().addGUIListener(this);
  }

  /**
   * @{@link ViewPart#setFocus()}
   */
  @Override
  public void setFocus() {
    // activityContainer is created in createPartControl, which the workbench runs before it gives
    // the view focus.
    this.activityContainer.setFocus();
  }

  @Override
  public void dispose() {
    // Listeners are registered in initViews only once swtView2 is set.
    if (this.swtView2 != null) {
      Activator.getDefault().getLocalExecutionClientService().removeGUIListener(this);
      this.worklistView.getWorklistProvider().removeListener(this);
    }
    super.dispose();
  }

  /**
   * Creates links for all active activities.
   */
  protected void createActivityLinks() {
    // Create links for all active activities
    for (IWorkbenchPart part : this.swtView2.getAllParts()) {
      if (part instanceof SWTViewPart) {
        SWTViewPart swtPart = (SWTViewPart) part;

        if (!this.refToLinkMap.containsKey(swtPart.getEBPInstanceReference()))
          createActivityLink(swtPart);
      }
    }

    // ebp stays null when the active part is not an activity, and highlightActivityLink with null
    // finds no link and only clears the old highlight.
    EBPInstanceReference ebp = null;
    if (this.swtView2.getActivePart() instanceof SWTViewPart) {
      ebp = ((SWTViewPart) this.swtView2.getActivePart()).getEBPInstanceReference();
    }

    highlightActivityLink(ebp);
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  // TableWidgetProviderListener

  int numberOfItems;
  /**
   * normalFont and boldFont are set in createPartControl; swtView2 stays null until initViews has
   * successfully opened SWTView2.
   */
  Font normalFont;
  Font boldFont;
  SWTView2 swtView2;

  @Override
  public void itemsChanged(boolean activeAgentChanged) {
    // The activeAgentChanged flag is not used; the UI is updated only when the shown count differs
    // from the cached numberOfItems.
    final int size = this.worklistView.getWorklistProvider().getNumberOfItemsShown();
    if (size != this.numberOfItems) {

      if (!this.lnkWorklist.isDisposed()) {
        // syncExec blocks the caller until the UI thread has applied the text and font, so this
        // method may be called from any thread.
        this.lnkWorklist.getDisplay().syncExec(new Runnable() {

          @Override
          public void run() {
            final String linkText;
            if (size == 0) {
              linkText = WorkspaceNavigatorView.this.messages.getString("Link.PendingTasks");
              WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.normalFont);
            } else {
              // The localized pattern is filled with the count, e.g. a size of 5 is inserted where
              // the pattern's format specifier sits.
              linkText = String.format(
                  WorkspaceNavigatorView.this.messages.getString("Link.PendingTasksWithItems"), size);
            }
            WorkspaceNavigatorView.this.lnkWorklist.setText(linkText);
            WorkspaceNavigatorView.this.lnkWorklist.getParent().layout();

            // The bold marker is added only when there are items and the worklist is not what
            // SWTView2 currently shows.
            if (!(WorkspaceNavigatorView.this.swtView2.getActivePart() instanceof WorklistView) && size != 0) {
              WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.boldFont);
              WorkspaceNavigatorView.this.lnkWorklist.getParent().layout();
            }
          }
        });
      }

      // The cache is updated even when the link is disposed, so the same count is not handled
      // twice.
      this.numberOfItems = size;
    }
  }

  @Override
  public void itemChanged(ClientWorklistItem item) {
    // nothing to do
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  // SelectedGUIElementChangedListener

  @Override
  public void guiSelectionChanged(SelectedGUIElementChangedEvent event) {
    Object source = event.getSource();
    // Only activity selections matter here; other selection types leave the links untouched.
    if (!(event instanceof SelectedEBPChangedEvent)) {
      // Selection changed for non activity
      return;
    }

    // Events this view raised itself are skipped, because the link click has already highlighted
    // its link.
    if (source == this)
      return;

    EBPInstanceReference ebp = ((SelectedEBPChangedEvent) event).getElement();
    // Selections coming from the worklist only move the highlight; they never create or remove
    // links.
    if (ebp != null && source != this.worklistView) {
      // An activity that still has a GUI gets a link if it has none yet; one without a GUI has
      // been closed, so its link is removed and ebp becomes null to clear the highlight.
      if (this.guiManager.getActivityGUI(ebp) != null) {
        if (!this.refToLinkMap.containsKey(ebp))
          createActivityLink(this.guiManager.getActivityGUI(ebp));
      } else {
        removeActivityLink(ebp);
        ebp = null;
      }

    }
    highlightActivityLink(ebp);

    // A worklist event with no element removes the bold marker from the worklist link.
    if (event.getElement() == null && source instanceof WorklistView) {
      this.lnkWorklist.getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.normalFont);
        }
      });
    }
  }

  /**
   * Creates a link for the activity shown in the given part.
   * 
   * @param swtPart The part showing the activity
   */
  protected void createActivityLink(final SWTViewPart swtPart) {
    // The link is built and added to the map inside syncExec, so when this method returns the map
    // already holds the new entry.
    this.activityContainer.getDisplay().syncExec(new Runnable() {

      @Override
      public void run() {
        final Hyperlink activityLink =
            WorkspaceNavigatorView.this.toolkit.createHyperlink(WorkspaceNavigatorView.this.activityContainer,
                swtPart.getActivityInstance().getName(), SWT.NONE);
        final EBPInstanceReference ebp = swtPart.getEBPInstanceReference();
        activityLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The scrolled form is reflowed so it makes room for the new link.
        layoutActivityLinks();
        WorkspaceNavigatorView.this.refToLinkMap.put(ebp, activityLink);
        activityLink.addHyperlinkListener(new IHyperlinkListener() {

          @Override
          public void linkActivated(HyperlinkEvent e) {
            // Naming this view as the event source lets guiSelectionChanged drop the event when
            // the service passes it back here.
            SelectedEBPChangedEvent newEvent =
                new SelectedEBPChangedEvent(ebp, WorkspaceNavigatorView.this);
            Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(newEvent);
            highlightActivityLink(ebp);
          }

          @Override
          public void linkEntered(HyperlinkEvent e) {}

          @Override
          public void linkExited(HyperlinkEvent e) {}
        });
      }
    });
  }

  /**
   * Highlights the link of the given activity and removes the highlight from
   * the previously highlighted link.
   * 
   * @param ebp The activity whose link to highlight
   */
  protected void highlightActivityLink(EBPInstanceReference ebp) {
    // A reference with no link gives null here, so the code below only clears the current
    // highlight.
    final Hyperlink link = this.refToLinkMap.get(ebp);
    // The old highlight is cleared only when it is a different, still live link; re-highlighting
    // the same link leaves its background alone.
    if (this.highlighted != link && this.highlighted != null && !this.highlighted.isDisposed()) {
      this.highlighted.getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          WorkspaceNavigatorView.this.highlighted.setBackground(null);
        }
      });
    }

    if (link != null) {
      link.getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          link.setBackground(ColorConstants.titleGradient);
        }
      });
    }
    // highlighted is stored even when it is null, so the next call has no stale link to clear.
    this.highlighted = link;
  }

  /**
   * Removes and disposes the link of the given activity.
   * 
   * @param ebp The activity whose link to remove
   */
  protected void removeActivityLink(EBPInstanceReference ebp) {
    // Removing from the map first makes a second call for the same reference return at once.
    final Hyperlink link = this.refToLinkMap.remove(ebp);
    if (link == null)
      return;

    link.getDisplay().syncExec(new Runnable() {

      @Override
      public void run() {
        // After the link is disposed, the container is reflowed so the remaining links close the
        // gap.
        link.dispose();
        layoutActivityLinks();
      }
    });
  }

  /**
   * Redraws the layout of the activity links. 
   */
  protected void layoutActivityLinks() {
    // The scrolled form may already be disposed while the view is closing; reflow(true) recomputes
    // the layout, including cached sizes.
    if (!this.activityScrollable.isDisposed())
      this.activityScrollable.reflow(true);
  }
}
