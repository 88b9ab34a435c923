/*
 * Hosts one page per workbench part in an Eclipse page book: activity forms built as SWTViewPart,
 * the worklist view, ExtraView parts, and a default welcome page when nothing else is shown. The
 * view registers itself with the local execution client service as a GUI listener and insists on
 * an EclipseGUIManager2, which it tells about every shown and closed part. Activations of relevant
 * parts are pushed onto partHistory, whose top is the active part. Closing a part removes it from
 * the history and reactivates the new top or the welcome page. SWTViewPart can also publish
 * content for download through the RWT resource manager.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.ui.eclipseguimanager.Activator;
import de.bellero.adept2.ui.eclipseguimanager.Images;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.extraview.ExtraView;
import de.bellero.adept2.ui.guimanager.EclipseGUIManager2;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.util.URLHelper;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.i18n.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.EclipseGuiMgrMessagesLoader;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.part.ViewPart;

public class SWTView2 extends PageBookView implements SelectedGUIElementChangedListener {

    /**
     * Computed during class initialisation from the plug-in ID, so the Activator default instance
     * must already be available when this class is first loaded.
     */
    public static final String ID = Activator.getDefault().getPluginID() + ".SWTView";

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * One generator shared by all views; it supplies the random directory segment of resource
     * names in deployForDownload.
     */
    private static final SecureRandom RESOURCE_NAME_RANDOM = new SecureRandom();

    /**
     * Memento handed to init; doCreatePage reads the child named after a part's simple class name,
     * which is the key saveState writes under.
     */
    private IMemento previousState;
    protected final EclipseGUIManager2 guiManager;
    /**
     * Each activation of an important part is pushed, even when that part is already on the stack,
     * so duplicates occur; showDefault pushes null. The top is what getActivePart returns.
     */
    protected final Stack<IWorkbenchPart> partHistory = new Stack<>();

    /** The i18n messages for this class. */
    final Messages messages;

    /**
     * Throws a RuntimeException unless the client service's GUI manager is an EclipseGUIManager2.
     * The listener is registered before the messages are loaded, and the locale comes from the
     * active agent.
     */
    public SWTView2() {
        LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
        GUIManager guiMgr = lecService.getGUIManager();
        if (guiMgr instanceof EclipseGUIManager2) {
            this.guiManager = (EclipseGUIManager2) guiMgr;
            lecService.addGUIListener(this);

            // Load the i18n messages.
            final Locale locale = lecService.getActiveAgent().getLocale();
            this.messages = EclipseGuiMgrMessagesLoader.forLocale(locale);
        } else {
            throw new RuntimeException("The " + SWTView2.class.getSimpleName() +
                                       " needs an " + EclipseGUIManager2.class.getSimpleName() +
                                       ". Aborting construction.");
        }
    }

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        // Stored rather than used here, because the parts that need it are only created later in
        // doCreatePage.
        this.previousState = memento;
        super.init(site, memento);
    }

    @Override
    public void saveState(IMemento memento) {
        // Each ViewPart in the history gets a child memento keyed by its simple class name; a part
        // that appears several times in the history is written once per occurrence.
        for (IWorkbenchPart part : this.partHistory) {
            if (part instanceof ViewPart) {
                IMemento viewMemento = memento.createChild(part.getClass().getSimpleName());
                ((ViewPart) part).saveState(viewMemento);
            }
        }
        super.saveState(memento);
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Refreshes toolbar and menu once the page book exists, so the contributions registered
        // for the view appear.
        getViewSite().getActionBars().updateActionBars();
    }

    @Override
    protected IPage createDefaultPage(PageBook book) {
        // A page without a part, which createControl renders as the welcome form.
        SWTPage page = new SWTPage();
        initPage(page);
        page.createControl(getPageBook());
        return page;
    }

    @Override
    protected PageRec doCreatePage(IWorkbenchPart part) {
        SWTPage page;
        if (part == null) {
            logger.info("The given " + IWorkbenchPart.class.getSimpleName() + " is <null>, return <null>!");
            return null;
        }
        if (part instanceof SWTViewPart) {
            SWTViewPart swtPart = (SWTViewPart) part;
            page = new SWTPage(swtPart);

            try {
                // The activity part is initialised with this view's own site instead of a site of
                // its own.
                swtPart.init(getViewSite());
            } catch (PartInitException e) {
                String msg = String.format("The part '%s' could not be initialised!", swtPart);
                logger.log(Level.SEVERE, msg, e);
            }
        }

        else if (part.getClass().getCanonicalName().equals("de.bellero.adept2.ui.worklistview.views.WorklistView") ||
                ExtraView.class.isAssignableFrom(part.getClass())) {
            page = new SWTPage(part);

            IMemento viewMemento = null;
            try {
                if (previousState != null) {
                    // Uses the same simple-class-name key as saveState; without previous state,
                    // init receives a null memento.
                    viewMemento = previousState.getChild(part.getClass().getSimpleName());
                }
                ((IViewPart) part).init(getViewSite(), viewMemento);
            }
            catch (PartInitException e) {
                String msg = String.format("The part '%s' could not be initialised, return <null>!", part);
                logger.log(Level.SEVERE, msg, e);
                return null;
            }
        }
        else {
            String msg = "A request for creating a page with the wrong workbench part occurred. This is a programming error.";
            logger.severe(msg);
            return null;
        }
        // The site must be set on the page before its controls are built in the page book.
        initPage(page);
        page.createControl(getPageBook());
        return new PageRec(part, page);
    }

    @Override
    protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
        // The view owns the part as well as its page, so destroying the page also disposes the
        // part, which for an SWTViewPart releases its form toolkit.
        pageRecord.part.dispose();
        pageRecord.page.dispose();
    }

    @Override
    protected IWorkbenchPart getBootstrapPart() {
        // With no bootstrap part the view starts on the default page until some part is activated.
        return null;
    }

    @Override
    protected boolean isImportant(IWorkbenchPart part) {
        if (part == null) {
            return true;
        }

        if (part.getClass().getCanonicalName().equals("de.bellero.adept2.ui.worklistview.views.WorklistView") ||
            ExtraView.class.isAssignableFrom(part.getClass())) {
            return true;
        }
        else {
            if (part != this && part instanceof SWTViewPart) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Switches the page book to the welcome page directly, then records the null activation so the
     * history and the GUI manager reflect that no part is shown.
     */
    public void showDefault() {
        getPageBook().showPage(getDefaultPage().getControl());
        partActivated(null);
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        // The superclass runs first so the page book creates (on first activation) and shows the
        // part's page; getParentComposite relies on this to get the parent composite set.
        super.partActivated(part);
        if (isImportant(part)) {
            this.partHistory.push(part);
            this.guiManager.guiShown(part);
        }
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        // The superclass removes the page first, which through doDestroyPage disposes the part
        // before the manager and history are updated.
        super.partClosed(part);
        if (isImportant(part)) {
            if (part instanceof SWTViewPart) {
                // Inform EclipseGUIManager2.
                this.guiManager.guiClosed((SWTViewPart) part, true);
            }
            IWorkbenchPart newPart = null;
            // Stack.remove deletes only the first match, so the loop repeats until every
            // occurrence is gone. Example: history [W, A, B, A], closing A leaves [W, B], then B
            // is reactivated and pushed again, giving [W, B, B].
            while (this.partHistory.remove(part)) {
                // do nothing!
            }
            // A null top (left by showDefault) or an empty history both lead to the welcome page.
            newPart = getActivePart();
            if (newPart != null) {
                partActivated(newPart);
            }
            else {
                showDefault();
            }
        }
        else if (part == this) {
            // The whole view is closing, therefore notify EclipseGUIManager2 about all SWTViewParts
            // currently open.
            for (IWorkbenchPart viewPart : getAllParts()) {
                if (viewPart instanceof SWTViewPart) {
                    // We are closing SWTView2 and its parts, but do not terminate the running eBP instances.
                    this.guiManager.guiClosed((SWTViewPart) viewPart, false);
                }
            }
        }
    }

    /**
     * Inner class so it can read the view's messages when building the welcome title.
     */
    public class SWTPage extends Page {

        /**
         * Null only for the default page built by the no-argument constructor; the other
         * constructor asserts a non-null part.
         */
        private final IWorkbenchPart part;

        private Composite container;
        private Image welcomeCenter;

        public SWTPage(IWorkbenchPart part) {
            super();
            Assert.isNotNull(part);
            this.part = part;
        }

        public SWTPage() {
            super();
            part = null;
        }

        @Override
        public void createControl(final Composite parent) {
            // The bordered container with a fill layout is what getControl returns and the page
            // book shows; a part builds its own controls inside it.
            FormToolkit toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));
            container = toolkit.createComposite(parent, SWT.BORDER);
            container.setLayout(new FillLayout());

            if (part != null) {
                part.createPartControl(container);
            } else {
                Form form = toolkit.createForm(container);
                toolkit.decorateFormHeading(form);

                UIConstants.setColors(form.getHead());

                String name = Activator.getDefault().getLocalExecutionClientService().getActiveAgent().getUserReadableName();
                // The welcome text template is filled with the active agent's user-readable name.
                String title = String.format(messages.getString("SWTVWelcome"), name); //$NON-NLS-1$

                form.setText(title);

                final Composite pageContainer = form.getBody();
                pageContainer.setFont(JFaceResources.getDefaultFont());

                pageContainer.setLayout(new GridLayout(1, false));

                final Label lblImage = toolkit.createLabel(pageContainer, ""); //$NON-NLS-1$

                // Kept in a field so that the resize listener can replace it and dispose can
                // release it.
                welcomeCenter = Images.getScaledImage("/images/welcome-center.jpg", parent); //$NON-NLS-1$

                lblImage.setImage(welcomeCenter);
                lblImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

                // Listens on the page book parent, not the container, and on every resize scales a
                // fresh image to the new size.
                parent.addListener(SWT.Resize, new Listener() {
                    @Override
                    public void handleEvent(Event event) {

                        Image old = welcomeCenter;

                        welcomeCenter = Images.getScaledImage("/images/welcome-center.jpg", parent); //$NON-NLS-1$

                        lblImage.setImage(welcomeCenter);
                        // The old image is disposed only after the label has switched to the new
                        // one, so the label never shows a disposed image.
                        old.dispose();
                        lblImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

                        pageContainer.layout();
                    }
                });
            }
        }

        @Override
        public Control getControl() {
            return container;
        }

        @Override
        public void setFocus() {
            if (part != null) {
                part.setFocus();
            }
        }

        @Override
        public void dispose() {
            // Part pages never create the welcome image, so the field stays null for them.
            super.dispose();
            if (welcomeCenter != null) {
                welcomeCenter.dispose();
            }
        }
    }


    /**
     * A view part for one activity instance that is not opened as an Eclipse view of its own but
     * shown as a page inside this view; being an inner class gives it access to the enclosing
     * guiManager, logger and partActivated.
     */
    public class SWTViewPart
   extends
      ViewPart
   implements
      EclipseAwareSWTContext,
      SWTBrowserContext
   {

      /**
       * The enquiry arguments are not stored. The tempFiles field initialiser has already run when
       * the body executes, so the cleanup task receives a non-null collection.
       */
      public SWTViewPart(
         ActivityInstance activityInstance,
         EBPInstanceReference ebpInstanceReference,
         ExecutionControlManager executionControlManager,
         Enquiry currentEnquiry,
         Enquiry repliedEnquiry,
         ProcessConstants.ExecutionMode executionMode)
      {
         super();

         this.activityInstance = activityInstance;
         this.ebpInstanceReference = ebpInstanceReference;
         this.executionControlManager = executionControlManager;
         this.executionMode = executionMode;

         // Register cleanup stuff.
         this.cleanup = Cleanup.register(this);
         // The task is given the enclosing view's logger.
         this.cleanup.addTask(new TempFileDeleteTask(this, logger));
      }

      @Override
      public void createPartControl(Composite partParent) {
         // First set a fill layout to the parent (that is provided by Eclipse).
         // Thus, all children controls are spread across the full extension of the parent component.
         partParent.setLayout(new FillLayout());
         // Runs when the page is created on first activation; the toolkit is disposed again in
         // dispose.
         this.toolkit = new FormToolkit(partParent.getDisplay());

         SashForm container = new SashForm(partParent, SWT.VERTICAL);
         this.toolkit.adapt(container);

         // This composite is the area callers obtain through getParentComposite; it stays null
         // until this method has run.
         this.parent = this.toolkit.createComposite(container);
         this.parent.setLayout(new FillLayout());
      }

      @Override
      public void setFocus() {
         // Before the controls exist, focusing does nothing and the manager is not told the part
         // is shown.
         if (this.parent != null) {
            this.parent.setFocus();
            // This informs the GUI manager that this part is shown now.
            SWTView2.this.guiManager.guiShown(this);
         }
      }

      @Override
      public void closeRequested() {
      }

      public Composite getParentComposite() {
         // syncExec blocks the calling thread until the display thread has activated this part,
         // which creates its page and controls and so sets parent.
         if (this.parent == null) {
            // Activate this part in the view, which creates its controls and thereby sets the parent.
            SWTView2.this.getSite().getShell().getDisplay().syncExec(new Runnable() {
               @Override
               public void run() {
                  partActivated(SWTViewPart.this);
               }
            });
         }
         // Parent can still be null if activation created no page for this part; the warning is
         // logged and null returned.
         if (this.parent == null) {
            logger.warning("Return <null>, although the parent should be set!"); //$NON-NLS-1$
         }
         return this.parent;
      }


      /**
       * Cleanup runs first, deleting temporary files. When widgets and display are still alive,
       * closing is scheduled on the display thread and this method returns without waiting;
       * otherwise the manager is told directly with false and the page is left untouched.
       */
      public void close() {
         // First of all, clean up.
         this.cleanup.clean();

         if (this.parent != null && !this.parent.isDisposed() && !this.parent.getDisplay().isDisposed()) {
            try {
               this.parent.getDisplay().asyncExec(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        // Because this part is important, the enclosing partClosed reports it to
                        // the manager with true and picks the next page.
                        partClosed(SWTViewPart.this);
                     }
                     catch (SWTException swte) {
                        // Display should exist, since we check this before. This code is intended for debugging purposes.
                        StringBuilder msg = new StringBuilder();
                        Thread parThread = SWTViewPart.this.parent.getDisplay().getThread();
                        Thread currThread = Thread.currentThread();
                        msg.append("An invalid thread exception occurred in the display thread. This is more than strange since the runnable is forwarded to the display thread. See the following stacks:\n"); //$NON-NLS-1$
                        msg.append("Thread of parent display ("); //$NON-NLS-1$
                        msg.append(parThread.toString());
                        msg.append(")\n:"); //$NON-NLS-1$
                        // A SecurityException when reading the display thread's stack is swallowed
                        // so that the rest of the message is still logged.
                        try {
                           msg.append(StackTraceTools.stackTracesToString(parThread.getStackTrace()));
                        } catch (SecurityException sexcep) {
                           // Do nothing.
                        }
                        msg.append("\nCurrent thread ("); //$NON-NLS-1$
                        msg.append(currThread.toString());
                        msg.append(")\n:"); //$NON-NLS-1$
                        msg.append(StackTraceTools.stackTracesToString(currThread.getStackTrace()));
                        logger.log(Level.SEVERE, msg.toString(), swte);
                     }
                  }
              });
            }
            catch (SWTException swte) {
               String msg = String.format("A %s occurred while trying to close the %s for activity %s. Maybe the display was already disposed.", //$NON-NLS-1$
                  SWTException.class.getSimpleName(), SWTViewPart.class.getSimpleName(), ebpInstanceReference);
               logger.log(Level.WARNING, msg, swte);
            }
         }
         else {
            // Inform Eclipse GUI manager about the closed view part without reporting
            // a process instance state aligned with the activity state.
            SWTView2.this.guiManager.guiClosed(this, false);

            String msg = String.format("The %s for activity %s will not be closed! Maybe the display was already disposed.", //$NON-NLS-1$
                  SWTViewPart.class.getSimpleName(), ebpInstanceReference);
            logger.log(Level.WARNING, msg);
         }
      }

      @Override
      public void dispose() {
         super.dispose();
         // Null when createPartControl never ran, as for a part that was never shown.
         if (this.toolkit != null) {
            this.toolkit.dispose();
         }
      }

      @Override
      public IWorkbench getWorkbench() {
         // the view's site: this part gets its own only when it is first shown
         return SWTView2.this.getSite().getWorkbenchWindow().getWorkbench();
      }

      public EBPInstanceReference getEBPInstanceReference() {
         return this.ebpInstanceReference;
      }

      public ActivityInstance getActivityInstance() {
         return this.activityInstance;
      }

      public URL deployForDownload(UDTValue content, String filePrefix, String fileSuffix) {
         URL ret = null;

         // The stream is closed once the inner call returns. An IOException from opening or
         // closing it is logged at INFO and null is returned.
         try (InputStream is = content.getInputStream();){
             ret = deployForDownload(is, filePrefix, fileSuffix);
         }
         catch (IOException ioexcep) {
            String msg = "Problems with the content stream of the provided UDT value (UDT name: '%1$s') for deploying as file '%2$s.%3$s'. Ignoring."; //$NON-NLS-1$
            msg = String.format(msg, content.getUserDefinedType(), filePrefix, fileSuffix);
            logger.log(Level.INFO, msg, ioexcep);
         }

         return ret;
      }

      /**
       * Requires non-null content. A null prefix becomes a random UUID. Any IOException, including
       * a MalformedURLException while building the URL, is logged at INFO and the result is null.
       */
      public URL deployForDownload(InputStream content, String filePrefix, String fileSuffix) {
         URL url = null;

         try {
            String prefix = filePrefix;
            if (filePrefix == null) {
               prefix = UUIDTools.createRandomUUID().toString();
            }

            boolean rap = true;
            if (!rap) {
               // Copies the stream into a temporary file recorded in tempFiles, so
               // TempFileDeleteTask removes it on cleanup, and returns a file URL.
               File file = File.createTempFile(prefix, "." + fileSuffix); //$NON-NLS-1$
               this.tempFiles.add(file);
               try (OutputStream fos = new FileOutputStream(file)){
                  content.transferTo(fos);
                  fos.flush();
               }
               url = file.toURI().toURL();
            } else {
               // Replace German umlauts and sharp s in the resource name.
               prefix = prefix.replaceAll("\u00c4", "AE"); //$NON-NLS-1$ //$NON-NLS-2$
               prefix = prefix.replaceAll("\u00d6", "OE"); //$NON-NLS-1$ //$NON-NLS-2$
               prefix = prefix.replaceAll("\u00dc", "UE"); //$NON-NLS-1$ //$NON-NLS-2$

               prefix = prefix.replaceAll("\u00e4", "ae"); //$NON-NLS-1$ //$NON-NLS-2$
               prefix = prefix.replaceAll("\u00f6", "oe"); //$NON-NLS-1$ //$NON-NLS-2$
               prefix = prefix.replaceAll("\u00fc", "ue"); //$NON-NLS-1$ //$NON-NLS-2$
               prefix = prefix.replaceAll("\u00df", "ss"); //$NON-NLS-1$ //$NON-NLS-2$

               // Masking with Long.MAX_VALUE clears the sign bit, so the directory number is never
               // negative (-1 becomes 9223372036854775807). Prefix "Bericht" and suffix "pdf" give
               // e.g. "swtview2-42/Bericht.pdf", so equal names from different downloads do not
               // collide.
               final String fileName = String.format("swtview2-%s/%s.%s", Long.valueOf(RESOURCE_NAME_RANDOM.nextLong() & Long.MAX_VALUE), prefix, fileSuffix); //$NON-NLS-1$
               RWT.getResourceManager().register(fileName, content);

               StringBuilder location = new StringBuilder();
               // The absolute URL is the context URL, a slash, and the location RWT reports for
               // the registered name.
               location.append(URLHelper.getContextURLString());
               location.append("/"); //$NON-NLS-1$
               location.append(RWT.getResourceManager().getLocation(fileName));

               url = new URL(location.toString());
            }
         }
         catch (IOException ioexcep) {
            String msg = "Problems closing the input stream for deploying as file '%1$s.%2$s'. Ignoring."; //$NON-NLS-1$
            msg = String.format(msg, filePrefix, fileSuffix);
            logger.log(Level.INFO, msg, ioexcep);
         }

         return url;
      }

      /**
       * Shared by reference with TempFileDeleteTask, which removes files from it as it deletes
       * them.
       */
      final Collection<File> tempFiles = Collections.synchronizedCollection(new HashSet<>());

      private final ActivityInstance activityInstance;

      protected final EBPInstanceReference ebpInstanceReference;

      final ExecutionControlManager executionControlManager;

      /**
       * Package-private and null until createPartControl has run; close and setFocus test it for
       * that reason.
       */
      Composite parent;

      final ProcessConstants.ExecutionMode executionMode;

      private FormToolkit toolkit;

      /**
       * Handle returned by Cleanup.register; close runs it first.
       */
      protected final Cleanup<RuntimeException> cleanup;

}

   /**
    * Static so the task holds only the collection of files, not the part itself.
    */
   protected static final class TempFileDeleteTask
   extends
      CleanupTask.AbstractCleanupTask<RuntimeException>
   {


      protected TempFileDeleteTask(SWTViewPart obj, Logger logger)
      {
        super("SwtViewPartTempFileDeleting", logger); //$NON-NLS-1$
        this.tempFiles = obj.tempFiles;
      }



      @Override
      public void cleanup(boolean explicit) {
         Iterator<File> it = this.tempFiles.iterator();
         File tempFile;
         String msg;
         while(it.hasNext()) {
            tempFile = it.next();
            try {
               if(!tempFile.delete()) {
                  tempFile.deleteOnExit();
               }
               it.remove();  // no longer needed for this task
            }
            catch(RuntimeException re) {
               msg = "Deletion of temporary file '%1$s' failed. It may be deleted on exit or it may even remain."; //$NON-NLS-1$
               msg = String.format(msg, tempFile.getPath());
               logger.log(Level.INFO, msg, re);
            }
         }
      }



      private final Collection<File> tempFiles;
   }



    public Set<IWorkbenchPart> getAllParts() {
        // A copy, so duplicates in the history collapse; it may contain null when the welcome page
        // was activated.
        return new HashSet<IWorkbenchPart>(this.partHistory);
    }

    public IWorkbenchPart getActivePart() {
        IWorkbenchPart ret = null;

        // Null when the history is empty or when its top is the null entry pushed by showDefault.
        if (this.partHistory.size() > 0) {
            ret = this.partHistory.peek();
        }

        return ret;
    }

    public void guiSelectionChanged(final SelectedGUIElementChangedEvent event) {
        Object source = event.getSource();

        // Handles only SelectedEBPChangedEvent. Events coming from an activity part or from the
        // currently active part are skipped, so selections made in the parts this view shows are
        // not processed again.
        if (!(event instanceof SelectedEBPChangedEvent) || source instanceof SWTViewPart || source == getActivePart()) {
            return;
        }

        final SelectedEBPChangedEvent activityEvent = (SelectedEBPChangedEvent) event;

        if (activityEvent.getElement() != null) { // Listen on activity only.
            // The activity's GUI is looked up on the calling thread; activating it happens on the
            // display thread, and syncExec blocks the caller until then.
            final SWTViewPart part = this.guiManager.getActivityGUI(activityEvent.getElement());
            getPageBook().getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (part != null) {
                        partActivated(part);
                    } else {
                        getCurrentPage();
                        getDefaultPage();
                    }
                }
            });
        }
    }

    /**
     * @deprecated This class is no longer used and will be removed.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    protected final static class ImageScaler {

        protected final Composite parent;
        protected final ImageDescriptor imgDesc;
        protected final ImageData unscaledImage;

        public ImageScaler(ImageDescriptor imgDesc, Composite parent) {
            this.parent = parent;
            this.imgDesc = imgDesc;
            this.unscaledImage = imgDesc.getImageData();
        }

        protected Image getScaledImage() {
            // Default image dimension (width x height):
            int width = 800;
            // Default size used when the parent's client area is still empty.
            int height = 533;

            // Overwrite with active view dimension:
            Rectangle rect = parent.getClientArea();
            if (rect.width > 0 && rect.height > 0) {
                width = rect.width;
                height = rect.height;
            }
            float relWidth = (float) width / (float) unscaledImage.width;
            float relHeight = (float) height / (float) unscaledImage.height;
            // The smaller ratio keeps the aspect ratio, so the image fits inside the area.
            // Example: client area 400x300 and image 1600x1066 give ratios 0.25 and about 0.281,
            // zoom 0.25, result 400x266.
            float zoom = Math.min(relWidth, relHeight);
            width = (int) (unscaledImage.width * zoom);
            height = (int) (unscaledImage.height * zoom);

            ImageData imgData = unscaledImage.scaledTo(width, height);

            // The caller owns the returned image and must dispose it.
            return new Image(parent.getDisplay(), imgData);
        }
    }

}
