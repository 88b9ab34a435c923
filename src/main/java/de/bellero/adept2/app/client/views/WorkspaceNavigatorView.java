/*
 * Builds the navigation panel of the workplace. The constructor loads extra views from an
 * extension point and keeps only those that are visible and allowed for an authenticated agent;
 * they are grouped by group name and sorted by position. createPartControl then builds the fixed
 * links, one link per extra view and a scrollable area for running activities. initViews opens
 * SWTView2, registers every part with it and subscribes to the GUI manager, the worklist provider
 * and the client service; it may be deferred until a workbench page opens, and swtView2 stays null
 * until it succeeds. Afterwards, link clicks activate parts in SWTView2, selection events add or
 * remove activity links, and worklist changes update the pending-tasks label.
 */
package de.bellero.adept2.app.client.views;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.ApplicationActionBarAdvisor;
import de.bellero.adept2.app.client.ApplicationWorkbenchWindowAdvisor;
import de.bellero.adept2.app.client.actions.AboutAction;
import de.bellero.adept2.app.client.actions.ChangeAbsenceAction;
import de.bellero.adept2.app.client.actions.ChangeClientSettingsAction;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.extraview.ExtraView;
import de.bellero.adept2.ui.extraview.URLExtraView;
import de.bellero.adept2.ui.guimanager.EclipseGUIManager2;
import de.bellero.adept2.ui.images.Apps;
import de.bellero.adept2.ui.licensing.ShowLicenceInformationAction;
import de.bellero.adept2.ui.swtgui.SWTView2;
import de.bellero.adept2.ui.swtgui.SWTView2.SWTViewPart;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener;
import de.bellero.adept2.ui.worklistview.views.WorklistView;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;
import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/**
 * This is the main view of BelleRo Adept2 Workplace. It contains links to
 * available views or EBP GUIs that are managed by the associated
 * <code>SWTView2</code>.
 * 
 */
public class WorkspaceNavigatorView extends ViewPart implements SelectedGUIElementChangedListener,
    TableWidgetProviderListener {

  /**
   * Built from the activator's plugin ID plus a fixed suffix, so the activator's default instance
   * must already exist when this class is loaded.
   */
  public static final String ID = Activator.getDefault().getPluginID() + ".WorkspaceNavigatorView";

  private final Logger logger;

  /**
   * Created in the constructor. It is reached through lnkWorklist and registered with swtView2 in
   * initViews, whose worklist provider reports item counts to itemsChanged.
   */
  protected final WorklistView worklistView;

  /**
   * Outer key is the group name and inner key the numeric position; both are TreeMaps. Groups
   * therefore iterate alphabetically (for example "Admin" before "BelleRo") and views within a
   * group iterate by ascending position, which fixes both the link order and the registration
   * order in initViews.
   */
  protected final Map<String, Map<Integer, ExtraView>> extraViews;

  protected final EclipseGUIManager2 guiManager;

  protected FormToolkit toolkit;
  /**
   * Maps each running activity's EBP reference to its hyperlink in activityContainer. Entries are
   * added inside syncExec runnables and removed on the caller's thread in removeActivityLink,
   * hence the synchronized wrapper.
   */
  protected final Map<EBPInstanceReference, Hyperlink> refToLinkMap;
  /**
   * Body of activityScrollable; each running activity gets one hyperlink here, laid out in a
   * single grid column.
   */
  protected Composite activityContainer;

  /**
   * Its text carries the pending item count and it turns bold while items wait and the worklist is
   * not the active part.
   */
  ImageHyperlink lnkWorklist;
  /**
   * Whose wrapper composite is highlighted whenever an activity link is created or clicked.
   */
  ImageHyperlink lnkRunning;

  /**
   * Maps a part ID to the hyperlink that opens it: the worklist view ID, each extra view part ID,
   * "Default" for the home link and "Running" for the running-tasks link. A duplicate ID replaces
   * the earlier link, which then no longer takes part in changeColors.
   */
  private Map<String, Control> knownControls = new HashMap<String, Control>();
  /**
   * Activity link whose background currently marks the selected EBP, or null.
   */
  protected Hyperlink highlighted;
  /**
   * EBP that the running-tasks link reselects; set to each newly created activity link and moved
   * on when that activity's link is removed.
   */
  EBPInstanceReference currentEBP;
  final Messages messages;
  /**
   * Last count written to lnkWorklist. It starts at 0, so a first count of 0 leaves the label
   * untouched.
   */
  int numberOfItems;
  /**
   * Both fonts are derived from the worklist link's font in createPartControl, before any link is
   * prepared.
   */
  Font normalFont;
  Font boldFont;
  /**
   * Stays null until initViews has shown it, so link listeners and dispose rely on initViews
   * having run.
   */
  SWTView2 swtView2;

  private ScrolledForm activityScrollable;

  /**
   * Needs the active agent and the GUI manager from the local execution service, so both must be
   * available when the view is created.
   */
  public WorkspaceNavigatorView() {
    LocalExecutionClientService localExecutionService = Activator.getDefault()
        .getLocalExecutionClientService();
    // The messages for all link texts are chosen once, from the locale the active agent has at
    // construction time.
    Locale locale = localExecutionService.getActiveAgent().getLocale();
    messages = ClientMessagesLoader.forLocale(locale);
    logger = LoggerTools.getLogger(this);

    // Try to get gui manager
    GUIManager manager = localExecutionService.getGUIManager();
    // Checked first, so the cast at the end of the constructor cannot fail.
    if (!(manager instanceof EclipseGUIManager2)) {
      throw new RuntimeException("This view only works with the EclipseGUIManager2");
    }

    // Set worklist view
    this.worklistView = new WorklistView();

    // Filled only after all elements are processed, from the sorted temporary map.
    this.extraViews = new TreeMap<>();
    // Create and add extraviews
    IExtensionRegistry registry = Platform.getExtensionRegistry();

    // Get the extra views
    IExtensionPoint point = registry.getExtensionPoint("de.bellero.adept2.adept2plugin.extraview");

    // Did we found the extension point?
    if (point == null) {
      // Without the extension point no view can be built at all, so construction fails instead of
      // showing an empty navigator.
      throw new RuntimeException("The extension point 'de.bellero.adept2.adept2plugin.extraview' was not found!");
    }

    // Try to find the views that are to be shown
    Map<String, Map<Integer, ExtraView>> sortedGroupViews = new TreeMap<>();
    // A CoreException while loading one element only skips that element. The RuntimeException for
    // a missing position, and a NumberFormatException from a non-numeric position, are not caught
    // and abort the whole constructor.
    for (IConfigurationElement ele : point.getConfigurationElements()) {
      try {
        // Create the executable extension
        ExtraView newExtraView = (ExtraView) ele.createExecutableExtension("class");

        // Retrieve group attribute
        String group = ele.getAttribute("group");

        // Find the position of the view
        String position = ele.getAttribute("position");

        // ...if url is set for url view override the methods
        String url = ele.getAttribute("url");
        String link = ele.getAttribute("link");
        String image = ele.getAttribute("image");

        // Only URL-based views take their address, link text and image from the extension
        // attributes; other views supply their own.
        if (newExtraView instanceof URLExtraView) {
          ((URLExtraView) newExtraView).setURL(url);
          ((URLExtraView) newExtraView).setLinkText(link);
          ((URLExtraView) newExtraView).setLinkImage(image);
        }

        // Most often the ID will not be used, because the extra views are
        // just generic view...so perhaps the logging is better if we use the
        // implementation class
        String realID = newExtraView.getClass().getSimpleName();

        // If there is a real ID, then use that one in the logs
        String sar = null;
        // A BelleRoViewPart supplies its own ID for the log and may carry its own staff assignment
        // rule, which takes precedence over the attribute.
        if (newExtraView instanceof BelleRoViewPart) {
          realID = ((BelleRoViewPart) newExtraView).getID();
          sar = ((BelleRoViewPart) newExtraView).getSar();
        }

        if (sar == null) {
          // Read from the attribute with this exact spelling, and only when the view part gave no
          // rule.
          sar = ele.getAttribute("staffAssigmentRule");
        }

        // If there is no position, this is considered an error, if we would
        // just add it at the end, this would yield to counter intuitive
        // positions (e.g. when adding the new extra views in the end of the GUI)
        if (position == null) {
          String formatEntry = "There is no position set for the extra view '%s'!";
          String message = String.format(formatEntry, realID);

          throw new RuntimeException(message);
        }

        // The active agent's user name is used only in the log message below.
        WorklistClientService client = Activator.getDefault().getWorklistClientService();
        String agent = client.getActiveAgent().getQualifiedAgent().getAgentUserName();

        // A view is dropped when it reports itself invisible, or when it has a rule and isMember
        // finds no authenticated agent in it; a view without any rule is shown.
        if (!newExtraView.isVisible()
            || (sar != null && !isMember(client, sar, ele.getAttribute("id")))) {
          String formatEntry = "The currently authenticated agent '%s' is no member of the staff assignment rule '%s', therefore the link to the extra view '%s' will not be displayed!";
          String message = String.format(formatEntry, agent, sar, realID);
          this.logger.info(message);
        } else {
          // Group maps are created on first use. Two views with the same position in one group,
          // say two at "10" in group "Tools", keep only the one read last, because put replaces
          // the earlier entry.
          Map<Integer, ExtraView> sortedViews = sortedGroupViews.get(group);
          if (sortedViews == null) {
            sortedViews = new TreeMap<>();
          }

          sortedViews.put(Integer.valueOf(position), newExtraView);

          sortedGroupViews.put(group, sortedViews);
        }
      } catch (CoreException ex) {
        String message = "The specified ExtraView implementation '%s' could not be loaded!')";
        message = String.format(message, ele.getAttribute("class"));
        this.logger.log(Level.WARNING, message, ex);
      }
    }

    // Copy elements in right order to map
    this.extraViews.putAll(sortedGroupViews);

    // Starting at zero means the first itemsChanged call only changes the label when items are
    // pending.
    this.numberOfItems = 0;
    this.refToLinkMap = Collections.synchronizedMap(new HashMap<EBPInstanceReference, Hyperlink>());

    // Remember gui manager
    this.guiManager = (EclipseGUIManager2) manager;
  }

  /**
   * Checks every authenticated agent, not only the active one, and returns true for the first
   * agent the policy resolution accepts. A resolution or data source failure for one agent is
   * logged and the next agent is tried. Returns false for a null rule, for a rule
   * StringTools.hasValue rejects, and when no agent matches.
   */
  @SuppressWarnings("null")
  private boolean isMember(WorklistClientService client, String sar, String id) {
    if (sar == null) {
      return false;
    }

    boolean isMember = false;

    // Get active session token
    SessionToken token = client.getSessionToken();

    // Now collect results
    for (RichAgent agent : client.getAuthenticatedAgents()) {
      // The agent's org position and user name are what the policy resolution checks against the
      // rule.
      QualifiedAgent qAgent = agent.getQualifiedAgent();

      // Try to evaluate policy
      if (StringTools.hasValue(sar)) {

        // Get policy resolution
        try {
          PolicyResolution policyResolution = client.getOrgModelManager().getPolicyResolution();

          // Each agent is checked with the session token of the active session.
          if (policyResolution.isMember(token, qAgent.getOrgPositionID(),
              qAgent.getAgentUserName(), sar)) {
            isMember = true;
            break;
          }
        } catch (PolicyResolutionException ex) {
          String message = "A PolicyResolutionException occurred while trying to check, whether the active agent '%s' is a member of the staff assignment rule '%s'. The view will be ignored! Check the rule in the extension point/BelleRoViewPart '%s'!";
          message = String.format(message, qAgent, sar, id);
          this.logger.log(Level.WARNING, message, ex);
        } catch (DataSourceException ex) {
          String message = "A DataSourceException occurred while trying to check, whether the active agent '%s' is a member of the staff assignment rule '%s'. The view will be ignored! Check the rule in the extension point/BelleRoViewPart '%s'!";
          message = String.format(message, qAgent, sar, id);
          this.logger.log(Level.WARNING, message, ex);
        }
      }
    }

    return isMember;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
   * .Composite)
   */
  @Override
  public void createPartControl(Composite parent) {
    // The toolkit is kept in a field because later link creation, including activity links, reuses
    // it.
    this.toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));
    // Walks up from parent until it reaches a composite whose own parent is a Shell and takes that
    // Shell; when parent's parent is already a Shell the variable stays null.
    Shell parentShell = null;

    // The workbench window is ... hmm, I think it is the top shell
    if (!(parent.getParent() instanceof Shell)) {
      Composite newParent = parent.getParent();
      Composite currentParent = parent;
      while (!(newParent.getParent() instanceof Shell)) {
        currentParent = newParent;
        newParent = currentParent.getParent();
      }

      parentShell = (Shell) newParent.getParent();
    }

    // Create worklist section
    Form worklistSection = this.toolkit.createForm(parent);
    worklistSection.setText(" ");
    Composite body = worklistSection.getBody();
    body.setFont(JFaceResources.getDefaultFont());
    body.setLayout(new FillLayout());

    // Set the gradient
    this.toolkit.decorateFormHeading(worklistSection);
    UIConstants.setColors(worklistSection.getHead());
    worklistSection.setBackground(UIConstants.WHITE_COLOR);
    // SWT requires one percentage offset per colour transition, so four colours take three
    // offsets; the final true makes the gradient vertical.
    Color colors[] = new Color[] { UIConstants.GREY_COLOR, UIConstants.GREY_COLOR,
        UIConstants.WHITE_COLOR, UIConstants.WHITE_COLOR };
    final int offsets[] = new int[] { 3, 0, 97 };
    worklistSection.setTextBackground(colors, offsets, true);
    // Hover and normal colours are set on the toolkit's hyperlink group, so every hyperlink the
    // toolkit creates afterwards shares them.
    this.toolkit.getHyperlinkGroup().setActiveForeground(UIConstants.getHoverColor());
    this.toolkit.getHyperlinkGroup().setForeground(worklistSection.getHead().getForeground());

    // All navigation links live in this scrollable single-column container, which fills the form
    // body.
    ScrolledForm scrollable = this.toolkit.createScrolledForm(body);
    Composite container = scrollable.getBody();
    container.setFont(JFaceResources.getDefaultFont());
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 2;
    layout.marginWidth = 0;
    container.setLayout(layout);

    // Link to worklistsection
    Composite comp = getLinkParent(container);
    String labelText = messages.getString("Link.PendingTasks");
    this.lnkWorklist = this.toolkit.createImageHyperlink(comp, SWT.NO_FOCUS);
    Image bigImage = Activator.getDefault().getImage(
        de.bellero.adept2.ui.images.ExtraView.class, "/images/extraview/worklist.png");
    this.lnkWorklist.setImage(bigImage);
    this.lnkWorklist.setText(labelText);
    // Must run before the first prepareLink, because prepareLink applies normalFont to every link
    // it prepares.
    initialiseFonts(worklistSection.getHead(), this.lnkWorklist);
    prepareLink(comp, this.lnkWorklist, this.worklistView);

    // Maps each group name to its section, or to null for the group whose links go straight into
    // the container.
    Map<String, Section> knownGroups = new HashMap<>();

    for (Entry<String, Map<Integer, ExtraView>> groupViews : this.extraViews.entrySet()) {

      if (!knownGroups.containsKey(groupViews.getKey())) {
        // Create group
        Section section = null;
        // The "BelleRo" group gets no section; its links go straight into the main container.
        // The null stored for it below marks that case.
        if (!groupViews.getKey().equals("BelleRo")) {
          // Created with the EXPANDED style and then collapsed, so every group starts closed with
          // its links already built.
          section = this.toolkit.createSection(container, Section.TWISTIE | Section.TITLE_BAR
              | Section.EXPANDED);
          GridData gd = new GridData(GridData.FILL, SWT.NONE, true, false);
          section.setLayoutData(gd);
          section.setText(groupViews.getKey());

          Composite client = this.toolkit.createComposite(section);
          client.setLayout(new GridLayout());

          section.setClient(client);
          section.setExpanded(false);
        }

        knownGroups.put(groupViews.getKey(), section);
      }

      // Views come in ascending position order because the inner map is a TreeMap.
      for (ExtraView extraView : groupViews.getValue().values()) {
        Section section = knownGroups.get(groupViews.getKey());
        Composite legalParent;
        if (section != null) {
          // Links of a sectioned group go into the section's client composite created above.
          legalParent = (Composite) section.getClient();
        } else {
          legalParent = container;
        }
        Composite parent2 = getLinkParent(legalParent);
        ImageHyperlink link = this.toolkit.createImageHyperlink(parent2, SWT.NO_FOCUS);
        Image image = Activator.getDefault().getImage(ExtraView.class, extraView.getLinkImage());
        link.setImage(image);
        // Link texts use the agent's locale at the time the part control is created.
        link.setText(extraView.getLinkText(Activator.getDefault()
            .getLocalExecutionClientService().getActiveAgent().getLocale()));
        prepareLink(parent2, link, extraView);
      }
    }

    knownGroups.clear();

    // Link to client_home section
    comp = getLinkParent(container);
    ImageHyperlink lnkClear = this.toolkit.createImageHyperlink(comp, SWT.NO_FOCUS);
    bigImage = Activator.getDefault().getImage(de.bellero.adept2.ui.images.ExtraView.class,
        "/images/extraview/home.png");
    lnkClear.setImage(bigImage);
    lnkClear.setText(messages.getString("Link.WsHome"));
    // Passing null selects prepareLink's default branch, so this home link is registered under
    // "Default" and shows SWTView2's default content.
    prepareLink(comp, lnkClear, null);

    // Link to running tasks
    comp = getLinkParent(container);
    labelText = messages.getString("Link.OpenTasks");
    this.lnkRunning = this.toolkit.createImageHyperlink(comp, SWT.NO_FOCUS);
    bigImage = Activator.getDefault().getImage(de.bellero.adept2.ui.images.ExtraView.class,
        "/images/extraview/runningtasks.png");
    this.lnkRunning.setImage(bigImage);
    this.lnkRunning.setText(labelText);
    // A String part registers the link under "Running" and makes it reselect currentEBP.
    prepareLink(comp, this.lnkRunning, "Running");

    // Container for the links to the running activities
    this.activityScrollable = this.toolkit.createScrolledForm(container);
    GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
    this.activityScrollable.setLayoutData(data);

    this.activityContainer = this.activityScrollable.getBody();
    this.activityContainer.setFont(JFaceResources.getDefaultFont());
    this.activityContainer.setLayout(new GridLayout(1, false));

    // When no page is active yet, initViews is deferred to the page listener, which calls it for
    // every page that opens afterwards; otherwise it runs at once with the active page.
    if (this.getSite().getWorkbenchWindow().getActivePage() == null) {
      this.getSite().getWorkbenchWindow().addPageListener(new IPageListener() {

        @Override
        public void pageOpened(IWorkbenchPage page) {
          initViews(page);
        }

        @Override
        public void pageClosed(IWorkbenchPage page) {
          // Ignore
        }

        @Override
        public void pageActivated(IWorkbenchPage page) {
          // Ignore

        }
      });
    } else {
      this.initViews(this.getSite().getWorkbenchWindow().getActivePage());
    }
  }

  /**
   * Adds the banner with the tool bar actions to the shell of the given
   * composite and lays out the given composite below the banner.
   * 
   * @param parent
   *          the composite to place below the banner
   */
  protected void initWorkbenchWindowContents(final Composite parent) {
    // Puts the shell under a FormLayout: the banner is pinned to the top edge across the full
    // width, and the given composite fills the rest below it.
    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 0;
    formLayout.marginHeight = 0;
    Shell parentShell = parent.getShell();
    parentShell.setLayout(formLayout);

    /*
     * Now create the banner.
     */

    // First the container (banner) for the tool items
    Composite banner = new Composite(parentShell, SWT.NONE);
    // The banner background is white, leaving the images to supply the banner's look.
    banner.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    FormData data = new FormData();
    data.top = new FormAttachment(0, 0);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, 0);
    banner.setLayoutData(data);

    // Add grid layout to add left border and the rest
    GridLayout gLayout = new GridLayout(3, false);
    gLayout.horizontalSpacing = 0;
    gLayout.marginHeight = 0;
    gLayout.marginWidth = 0;
    gLayout.verticalSpacing = 0;
    banner.setLayout(gLayout);

    // Initialise the colours
    UIConstants.initialiseColours();

    // Paint left bar
    Label left = new Label(banner, SWT.NONE);
    // UIConstants.initialiseColours runs first, before any banner image is fetched.
    left.setImage(UIConstants.getBannerSideBar());
    GridData layout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    left.setLayoutData(layout);

    // Paint toolbar
    Composite fill = new Composite(banner, SWT.NONE);
    fill.setBackgroundImage(UIConstants.getBannerFill());
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    fill.setLayout(gridLayout);
    layout = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The toolbar area grabs all free width but never shrinks below 150 pixels.
    layout.minimumWidth = 150;
    fill.setLayoutData(layout);
    ToolBarManager tbm = new ToolBarManager(new ToolBar(fill, SWT.FLAT));

    // Set background
    tbm.getControl().setBackgroundImage(UIConstants.getBannerFill());
    // Aligns the toolbar to the right end of the fill area.
    layout = new GridData(SWT.END, SWT.CENTER, true, true);
    tbm.getControl().setLayoutData(layout);

    // Now add action items...get the window from location in workbench
    final IWorkbenchWindow window = this.getSite().getWorkbenchWindow();

    // Hide the items of the main menu
    IMenuManager menuManager = ((WorkbenchWindow) window).getMenuManager();
    for (IContributionItem item : menuManager.getItems()) {
      item.setVisible(false);
    }

    // Now add items to toolbar
    // Change absence action
    tbm.add(new ChangeAbsenceAction(window));

    // Change the settings of the client
    tbm.add(new ChangeClientSettingsAction(window));

    // Change the position
    tbm.add(new ApplicationActionBarAdvisor.OrgPositionCombo());

    // Display pre-release warning?
    Pair<String, Boolean> versionPair = Version
        .getVersionInformation(ApplicationWorkbenchWindowAdvisor.class);
    de.bellero.adept2.Activator.getDefault();
    // When the version information marks a pre-release, a disabled action shows a construction
    // image and a localised warning as its tooltip.
    if (versionPair.getSecond()) {

      // Add pre-release warning
      Action warning = new Action(null) {
        {
          // Disabled so it only displays, yet it still shows the same image through the disabled
          // descriptor.
          this.setEnabled(false);

          this.setImageDescriptor(Apps.getDescriptor("/images/apps/construction_24.png"));
          this.setDisabledImageDescriptor(Apps.getDescriptor("/images/apps/construction_24.png"));

          WorklistClientService service = Activator.getDefault().getWorklistClientService();
          Locale locale = service.getActiveAgent().getLocale();
          String tooltip = GlobalMessagesLoader.forLocale(locale).getString("PreReleaseWarning");
          this.setToolTipText(tooltip);
        }
      };

      tbm.add(warning);
    }

    // Show licence information
    tbm.add(new ShowLicenceInformationAction(parentShell, this.messages.getLocale(), this.messages
        .getString("Action.Text.LicInf")));

    // Open about dialog
    tbm.add(new AboutAction(window));

    // Now layout the actions
    tbm.update(true);

    // Paint right bar
    Label right = new Label(banner, SWT.NONE);
    right.setImage(UIConstants.getBannerImage());
    layout = new GridData(SWT.END, SWT.BEGINNING, false, false);
    right.setLayoutData(layout);

    // Layout the editor area
    data = new FormData();
    // The given composite starts three pixels below the banner and stretches to the shell's right
    // and bottom edges.
    data.top = new FormAttachment(banner, 3, SWT.BOTTOM);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, 0);
    data.bottom = new FormAttachment(100, 0);
    parent.setLayoutData(data);

    // The shell is laid out first so the banner has a size when the composite attached below it is
    // positioned.
    parentShell.layout(true);
    parent.layout(true);
  }

  /**
   * The wrapper fills the row width and has a height hint of 39 (38 + 1). The link fills it inside
   * a 5-pixel margin, leaving a visible band that changeColors can colour.
   */
  private Composite getLinkParent(Composite parent) {
    Composite comp = this.toolkit.createComposite(parent);
    int margin = 5;
    int height = 38;
    FillLayout layout = new FillLayout();
    layout.marginHeight = margin;
    layout.marginWidth = margin;
    comp.setLayout(layout);
    GridData data = new GridData(GridData.FILL, SWT.NONE, true, false);
    data.heightHint = height + 1;
    comp.setLayoutData(data);

    return comp;
  }

  private void initialiseFonts(Control head, Control styled) {
    // Initialise fonts
    normalFont = FontTools.deriveFontStyle(styled.getFont(), SWT.NORMAL);
    boldFont = FontTools.deriveFontStyle(normalFont, SWT.BOLD);
  }

  /**
   * Picks the action by the part's type: a WorklistView, an ExtraView, a String (the running-tasks
   * link) or anything else, which includes null, for the home link. The same action is added both
   * as a mouse listener on the wrapper, so clicks on the margin also work, and as a hyperlink
   * listener on the link. Finally the link is registered in knownControls under the part ID.
   */
  private void prepareLink(final Composite comp, final Hyperlink link, Object part) {
    String partID;
    MouseAdapter mouseListener;
    HyperlinkAdapter linkListener;

    if (part instanceof WorklistView) {
      final WorklistView viewPart = (WorklistView) part;
      partID = viewPart.getID();
      mouseListener = new MouseAdapter() {
        @Override
        public void mouseDown(MouseEvent event) {
          // Resets the bold marking that itemsChanged sets while items wait, since the user is now
          // opening the worklist.
          link.setFont(WorkspaceNavigatorView.this.normalFont);
          WorkspaceNavigatorView.this.swtView2.partActivated(viewPart);
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };

      linkListener = new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent event) {
          link.setFont(WorkspaceNavigatorView.this.normalFont);
          WorkspaceNavigatorView.this.swtView2.partActivated(viewPart);
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };
    } else if (part instanceof ExtraView) {
      final ExtraView view = (ExtraView) part;
      partID = view.getViewPart().getID();
      mouseListener = new MouseAdapter() {
        @Override
        public void mouseDown(MouseEvent event) {
          WorkspaceNavigatorView.this.swtView2.partActivated(view.getViewPart());
          // The extra view also receives the mouse event itself, after its part has been
          // activated.
          view.linkActivated(event);
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };

      linkListener = new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent event) {
          WorkspaceNavigatorView.this.swtView2.partActivated(view.getViewPart());
          view.linkActivated(event);
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };
    } else if (part instanceof String) {
      partID = (String) part;
      mouseListener = new MouseAdapter() {
        @Override
        public void mouseDown(MouseEvent event) {
          // Does nothing while no activity is running. Otherwise the event carries this view as
          // source, so this view's own guiSelectionChanged ignores it and only other listeners
          // react.
          if (WorkspaceNavigatorView.this.currentEBP != null) {

            // Notify about the selection of the current EBP
            SelectedEBPChangedEvent newEvent = new SelectedEBPChangedEvent(
                WorkspaceNavigatorView.this.currentEBP, WorkspaceNavigatorView.this);
            Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(newEvent);
            highlightActivityLink(WorkspaceNavigatorView.this.currentEBP);
            WorkspaceNavigatorView.this.changeColors(link);
          }
        }
      };

      linkListener = new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent event) {
          if (WorkspaceNavigatorView.this.currentEBP != null) {

            // Notify about the selection of the current EBP
            SelectedEBPChangedEvent newEvent = new SelectedEBPChangedEvent(
                WorkspaceNavigatorView.this.currentEBP, WorkspaceNavigatorView.this);
            Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(newEvent);
            highlightActivityLink(WorkspaceNavigatorView.this.currentEBP);
            WorkspaceNavigatorView.this.changeColors(link);
          }
        }
      };
    } else {
      partID = "Default";
      mouseListener = new MouseAdapter() {
        @Override
        public void mouseDown(MouseEvent event) {
          WorkspaceNavigatorView.this.swtView2.showDefault();
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };

      linkListener = new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent event) {
          WorkspaceNavigatorView.this.swtView2.showDefault();
          WorkspaceNavigatorView.this.changeColors(link);
        }
      };
    }

    // INHERIT_FORCE makes children, the link included, paint with the wrapper's background, so
    // colouring the wrapper in changeColors colours the whole row.
    comp.setBackground(UIConstants.getBackgroundColor());
    comp.addMouseListener(mouseListener);
    comp.setBackgroundMode(SWT.INHERIT_FORCE);

    // Let the link use the background of its parent
    link.setBackground(null);
    // Links start in the normal font; bold is applied only by itemsChanged.
    link.setFont(this.normalFont);
    link.setUnderlined(false);
    link.addHyperlinkListener(linkListener);

    this.knownControls.put(partID, link);
  }

  /**
   * Paints the highlight on the wrapper of the matching control and resets every other wrapper.
   * For example, passing lnkRunning highlights the running-tasks row and clears the worklist, home
   * and extra view rows. A control that is not in knownControls leaves all rows reset.
   */
  void changeColors(Control current) {
    for (Control knownControl : this.knownControls.values()) {
      Color color;
      if (knownControl.equals(current)) {
        color = UIConstants.getHighlightColor();
      } else {
        color = UIConstants.getBackgroundColor();
      }
      knownControl.getParent().setBackground(color);
    }
  }

  /**
   * Initialises the view with the given page
   * 
   * @param page
   */
  protected void initViews(IWorkbenchPage page) {
    // Show our SWTView
    try {
      // On failure the method returns before any listener is registered and swtView2 stays null, a
      // state dispose checks for.
      this.swtView2 = (SWTView2) page.showView(SWTView2.ID);
    } catch (PartInitException e) {
      return;
    }

    // Register Workspace views
    this.swtView2.partActivated(this.worklistView);
    for (Map<Integer, ExtraView> group : this.extraViews.values()) {
      for (ExtraView extraView : group.values()) {
        this.swtView2.partActivated(extraView.getViewPart());
      }
    }
    this.swtView2.showDefault();

    this.guiManager.addView(this.swtView2);
    // From here on, worklist changes reach itemsChanged.
    this.worklistView.getWorklistProvider().addListener(this);

    // Sets the initial pending count without waiting for the first worklist change.
    this.itemsChanged(false);

    // Create activity links
    createActivityLinks();

    // Registered last, so selection events only arrive once swtView2 and the activity container
    // are ready.
    Activator.getDefault().getLocalExecutionClientService().addGUIListener(this);
  }

  @Override
  public void dispose() {
    // The view is detached from the GUI manager first, before the listeners it registered in
    // initViews are removed.
    this.guiManager.removeView();

    // Listeners are registered in initViews only once swtView2 is set.
    if (this.swtView2 != null) {
      Activator.getDefault().getLocalExecutionClientService().removeGUIListener(this);
      this.worklistView.getWorklistProvider().removeListener(this);
    }

    super.dispose();
  }

  @Override
  public void setFocus() {
    // Delegates focus to the activity container.
    this.activityContainer.setFocus();
  }

  /**
   * Adds links for activity parts that SWTView2 already holds but that have no link yet, then
   * highlights the EBP of the active part; when the active part is not an activity, null is passed
   * and any existing highlight is cleared.
   */
  protected void createActivityLinks() {
    for (IWorkbenchPart part : this.swtView2.getAllParts()) {
      if (part instanceof SWTViewPart) {
        final SWTViewPart swtPart = (SWTViewPart) part;

        if (!this.refToLinkMap.containsKey(swtPart.getEBPInstanceReference())) {
          // Create a link to the EBP
          createActivityLink(swtPart);
        }
      }
    }

    // Now highlight the active
    EBPInstanceReference ebp = null;
    if (this.swtView2.getActivePart() instanceof SWTViewPart) {
      SWTViewPart sPart = (SWTViewPart) this.swtView2.getActivePart();
      ebp = sPart.getEBPInstanceReference();
    }

    highlightActivityLink(ebp);
  }

  @Override
  public void itemsChanged(boolean activeAgentChanged) {
    // The label update runs later on the UI thread, so worklist notifications may arrive from any
    // thread.
    if (!this.lnkWorklist.isDisposed()) {
      this.lnkWorklist.getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          int size = WorkspaceNavigatorView.this.worklistView.getWorklistProvider()
              .getNumberOfItemsShown();
          // Acts only on a changed count. Going from 0 to 3 shows the formatted text with 3 and
          // turns bold unless the worklist is the active part; going from 3 to 0 restores the
          // plain text and normal font; an unchanged count leaves text and font as they were.
          if (size != WorkspaceNavigatorView.this.numberOfItems) {
            String labelText;
            if (size == 0) {
              labelText = WorkspaceNavigatorView.this.messages.getString("Link.PendingTasks");

              // Remove bold link
              WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.normalFont);
            } else {
              labelText = String.format(
                  WorkspaceNavigatorView.this.messages.getString("Link.PendingTasksWithItems"),
                  size);
            }

            WorkspaceNavigatorView.this.lnkWorklist.setText(labelText);
            // Relayout because the new text can change the link's preferred width.
            WorkspaceNavigatorView.this.lnkWorklist.getParent().layout();

            if (!(WorkspaceNavigatorView.this.swtView2.getActivePart() instanceof WorklistView)
                && size != 0) {
              WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.boldFont);
              WorkspaceNavigatorView.this.lnkWorklist.getParent().layout();
            }
          }

          WorkspaceNavigatorView.this.numberOfItems = size;
        }
      });
    }
  }

  @Override
  public void itemChanged(ClientWorklistItem item) {
    // Do nothing
  }

  /**
   * Runs synchronously on the UI thread, so the link is in refToLinkMap before the method returns,
   * and the containsKey checks of later callers see it. The new activity becomes currentEBP and
   * the running-tasks row is highlighted.
   */
  protected void createActivityLink(final SWTViewPart swtPart) {
    this.activityContainer.getDisplay().syncExec(new Runnable() {

      @Override
      public void run() {
        // The link text is the activity instance's name.
        Hyperlink activityLink = WorkspaceNavigatorView.this.toolkit.createHyperlink(
            WorkspaceNavigatorView.this.activityContainer, swtPart.getActivityInstance().getName(),
            SWT.NONE);
        final EBPInstanceReference ebp = swtPart.getEBPInstanceReference();

        activityLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Reflows the scrollable so the new link gets space and the scrollbars match.
        layoutActivityLinks();

        WorkspaceNavigatorView.this.refToLinkMap.put(ebp, activityLink);

        WorkspaceNavigatorView.this.currentEBP = ebp;
        activityLink.addHyperlinkListener(new HyperlinkAdapter() {
          @Override
          public void linkActivated(HyperlinkEvent event) {
            // Set the ebp, this is the one we want to work with
            SelectedEBPChangedEvent newEvent = new SelectedEBPChangedEvent(ebp,
                WorkspaceNavigatorView.this);
            // Fired with this view as source, so this view's own guiSelectionChanged ignores it.
            Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(newEvent);

            // Highlight the link
            highlightActivityLink(ebp);
            changeColors(WorkspaceNavigatorView.this.lnkRunning);
          }
        });

        changeColors(WorkspaceNavigatorView.this.lnkRunning);
      }
    });
  }

  /**
   * Looks up the link for ebp; a null or unknown ebp gives null and only clears the previous
   * highlight. The old link is cleared and the new one coloured through asyncExec, each skipped if
   * the link has been disposed by then. highlighted is updated at once, before those colour
   * changes run.
   */
  protected void highlightActivityLink(EBPInstanceReference ebp) {
    Hyperlink link = this.refToLinkMap.get(ebp);

    // Skipped when the same link stays highlighted, so it is not cleared and recoloured again.
    if (this.highlighted != link && this.highlighted != null && !this.highlighted.isDisposed()) {
      final Hyperlink myHighlighted = this.highlighted;
      this.highlighted.getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          if (!myHighlighted.isDisposed()) {
            myHighlighted.setBackground(null);
          }
        }
      });
    }

    if (link != null) {
      final Hyperlink finLink = link;

      link.getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          if (!finLink.isDisposed()) {
            finLink.setBackground(UIConstants.getBackgroundColor());
          }
        }
      });
    }

    this.highlighted = link;
  }

  /**
   * Removes the link from the map right away and disposes it synchronously on the UI thread, then
   * reflows the activity list.
   */
  protected void removeActivityLink(EBPInstanceReference ebp) {
    Hyperlink link = this.refToLinkMap.remove(ebp);

    // Take the first remaining entry of the map as current EBP
    if (this.currentEBP != null && this.currentEBP.equals(ebp)) {
      // Falls back to the first key of the underlying HashMap, whose order is not defined, so any
      // remaining activity may become the target of the running-tasks link.
      if (this.refToLinkMap.size() > 0) {
        this.currentEBP = this.refToLinkMap.keySet().iterator().next();
      } else {
        this.currentEBP = null;
      }
    }

    if (link != null) {
      final Hyperlink finLink = link;
      finLink.getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          finLink.dispose();
          layoutActivityLinks();
        }
      });
    }
  }

  protected void layoutActivityLinks() {
    // reflow(true) recomputes the body's size so scrolling matches the current set of activity
    // links.
    if (!this.activityScrollable.isDisposed()) {
      // Layout again -> because content was added
      this.activityScrollable.reflow(true);
    }
  }

  @Override
  public void guiSelectionChanged(SelectedGUIElementChangedEvent event) {
    Object source = event.getSource();

    // Events this view fired itself are ignored, which keeps its own clicks from being processed
    // twice.
    if (event instanceof SelectedEBPChangedEvent && source != this) {
      EBPInstanceReference ebp = ((SelectedEBPChangedEvent) event).getElement();

      // Remove link if needed
      if (ebp != null && source != this.worklistView) {
        // An EBP that still has an activity GUI gets a link if it lacks one; an EBP without a GUI
        // is treated as finished and its link is removed.
        if (this.guiManager.getActivityGUI(ebp) != null) {
          // Add link to our link list
          if (!this.refToLinkMap.containsKey(ebp)) {
            createActivityLink(this.guiManager.getActivityGUI(ebp));
          }
        } else {
          // Remove checked link
          removeActivityLink(ebp);
          // Cleared so the highlight call below removes any activity highlight.
          ebp = null;
          String partID;
          if (this.swtView2.getActivePart() instanceof BelleRoViewPart) {
            partID = ((BelleRoViewPart) this.swtView2.getActivePart()).getID();
          } else {
            partID = "Default";
          }

          // Every ID an active BelleRoViewPart reports must have a navigator link registered
          // under it in prepareLink. Any other active part falls back to the "Default" key, the
          // home link.
          final Control control = this.knownControls.get(partID);
          control.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
              changeColors(control);
            }
          });
        }
      }

      // Now highlight the active
      highlightActivityLink(ebp);

      // A null element coming from the worklist view resets the worklist link to the normal font.
      if (event.getElement() == null && source instanceof WorklistView) {
        this.lnkWorklist.getDisplay().asyncExec(new Runnable() {

          @Override
          public void run() {
            // Set label back to normal font
            WorkspaceNavigatorView.this.lnkWorklist.setFont(WorkspaceNavigatorView.this.normalFont);
          }
        });
      }
    }
  }
}
