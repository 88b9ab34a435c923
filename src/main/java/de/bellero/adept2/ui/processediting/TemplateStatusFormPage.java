/*
 * Edits the status of a process template through an Eclipse form page and writes changes back
 * through the editor input on save. The constructor takes the status from the input and keeps a
 * clone as the saved baseline. createFormContent builds the general widgets and two XLevelSection
 * panels (top-level and sub-process scope), and registers this page as the listener for every
 * editable widget. Each change runs the same chain: updateTemplateStatus copies widget values into
 * templateStatus, checkDirty compares them with the baseline and tells the editor when the dirty
 * state flips, and updateVisuals adjusts enablement and visibility. doSave hands saving to the
 * input, re-reads its status, and renews the baseline only after a successful save.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The template status form page.
 */
public class TemplateStatusFormPage extends FormPage implements SelectionListener, ModifyListener
{
    // update modify listener if you add more widgets!

    /**
     * The abstract template status input.
     */
    private final AbstractTemplateStatusInput templateStatusInput;

    /**
     * The template status.
     */
    protected TemplateStatus       templateStatus;

    /**
     * The original template status.
     */
    private TemplateStatus         originalStatus;

    /**
     * The general template status information composite.
     */
    private Composite              generalContainer;

    /**
     * Holds the TemplateBuildtimeState names in enum order; updateTemplateStatus turns the
     * selected text back into a constant with valueOf, so the item texts must stay exact enum
     * names.
     */
    private Combo                  buildTimeStateCombo;

    /**
     * Derivation checkbox; its value reaches the status only once the build-time state is
     * RELEASED, and updateVisuals disables it before that.
     */
    private Button                 derivableButton;

    /**
     * Free-text reason stored together with the derivable flag through setDerivable.
     */
    private Text                   derivableComment;

    /**
     * Besides setting top-level usage, this checkbox decides whether topLevelSection is visible.
     */
    private Button                 topLevelButton;

    /**
     * Holds TemplateUsage names in enum order, so showHideStatusWidgets can index
     * TemplateUsage.values() directly with the selection index.
     */
    private Combo                  subProcessUsageCombo;

    /**
     * The text field for the starter rule.
     */
    protected Text                 sarText;

    /**
     * Section for the alterability settings in case of top level process usage.
     */
    private XLevelSection          topLevelSection;

    /**
     * Section for the alterability settings in case of sub process usage.
     */
    private XLevelSection          supPLevelSection;

    /**
     * The managed form.
     */
    private IManagedForm managedForm;

    /**
     * Whether any pending change has not been committed yet.
     */
    private boolean                dirty;

    /**
     * Creates a new template status form page.
     * 
     * @param editor
     *            the editor this page lives in
     * @param id
     *            the id of the page
     * @param title
     *            the page title in the page tab
     * @param input
     *            the editor input with status
     */
    public TemplateStatusFormPage(FormEditor editor, String id, String title, AbstractTemplateStatusInput input)
    {
        // The page id and title go to FormPage; the title is reused later as the form heading.
        super(editor, id, title);

        // The input is kept for getName in the heading and for doSave, which does the actual
        // persisting.
        this.templateStatusInput = input;
        // All widget edits are applied to this status object, and doSave fetches it again from the
        // input afterwards.
        this.templateStatus = input.getTemplateStatus();
        // we need a copy of the "original" status in case the client decides to not save any changes
        originalStatus = ProcessModelTools.cloneTemplateStatus(this.templateStatus, Activator.getDefault().getModellingClientService().getProcessModelFactory());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        this.managedForm = managedForm;
        super.createFormContent(managedForm);
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText(getTitle());
        toolkit.decorateFormHeading(form.getForm());
        Composite parent = form.getBody();
        TableWrapLayout layout = new TableWrapLayout();
        // Two equal columns: the general container spans both, and the top-level and sub-process
        // sections sit side by side in the next row.
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        parent.setLayout(layout);

        this.generalContainer = toolkit.createComposite(parent, SWT.NONE);
        GridLayout layout1 = new GridLayout(4, false);
        this.generalContainer.setLayout(layout1);
        // Per the TableWrapData constructor, the last two arguments are a row span of 1 and a
        // column span of 2, so the general block covers the full width.
        TableWrapData td1 = new TableWrapData(2, 16, 1, 2);
        this.generalContainer.setLayoutData(td1);

        // The heading label spans all four columns of the general grid; the rows below split those
        // four columns between labels and inputs.
        Label label = toolkit.createLabel(this.generalContainer, "The template status of template " + this.templateStatusInput.getName());
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalSpan = 4;
        label.setLayoutData(gridData);

        label = toolkit.createLabel(this.generalContainer, "Current build time state");
        gridData = new GridData(SWT.NONE, SWT.CENTER, false, false);
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        // A read-only combo means only enum names can be chosen, which keeps valueOf in
        // updateTemplateStatus from failing on typed text.
        this.buildTimeStateCombo = new Combo(this.generalContainer, SWT.READ_ONLY | SWT.DROP_DOWN);
        gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.horizontalIndent = 5;
        gridData.horizontalSpan = 2;
        this.buildTimeStateCombo.setLayoutData(gridData);
        for (TemplateBuildtimeState st : TemplateBuildtimeState.values())
        {
            this.buildTimeStateCombo.add(st.name());
        }
        // Selects the entry whose text equals the current state's name; indexOf gives -1 when no
        // item matches.
        this.buildTimeStateCombo.select(this.buildTimeStateCombo.indexOf(this.templateStatus.getBuildtimeState().name()));
        this.buildTimeStateCombo.addSelectionListener(this);

        // A selection here goes to widgetSelected, which rereads every widget, not just this one.
        this.derivableButton = toolkit.createButton(this.generalContainer, "Allow derivation of new templates of this version.", SWT.CHECK);
        this.derivableButton.setSelection(this.templateStatus.isDerivable());
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 4;
        this.derivableButton.setLayoutData(gridData);
        this.derivableButton.addSelectionListener(this);

        label = toolkit.createLabel(this.generalContainer, "Comment:");
        gridData = new GridData(SWT.NONE, SWT.TOP, false, false);
        gridData.horizontalIndent = 18;
        label.setLayoutData(gridData);
        // Wrapping text with a vertical scrollbar, kept small by the heightHint of 30 set below.
        this.derivableComment = toolkit.createText(this.generalContainer, this.templateStatus.getDerivableComment(), SWT.WRAP | SWT.V_SCROLL);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.heightHint = 30;
        gridData.horizontalIndent = 5;
        gridData.horizontalSpan = 3;
        this.derivableComment.setLayoutData(gridData);
        // Modify events fire on each keystroke, so the status and dirty flag follow the text as it
        // is typed.
        this.derivableComment.addModifyListener(this);

        this.topLevelButton = toolkit.createButton(this.generalContainer, "Allow top-level process usage for this template.", SWT.CHECK);
        this.topLevelButton.setSelection(this.templateStatus.isTopLevelUsable());
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 4;
        this.topLevelButton.setLayoutData(gridData);
        this.topLevelButton.addSelectionListener(this);

        label = toolkit.createLabel(this.generalContainer, "Specify the usage as sub-process");
        gridData = new GridData(SWT.NONE, SWT.CENTER, false, false);
        gridData.horizontalIndent = 18;
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        this.subProcessUsageCombo = new Combo(this.generalContainer, SWT.READ_ONLY | SWT.DROP_DOWN);
        gridData = new GridData(SWT.NONE, SWT.TOP, true, false);
        gridData.horizontalIndent = 5;
        gridData.horizontalSpan = 2;
        this.subProcessUsageCombo.setLayoutData(gridData);
        for (TemplateUsage use : TemplateUsage.values())
        {
            this.subProcessUsageCombo.add(use.name());
        }
        // Shows the current sub-process usage by name, the same way as the build-time combo.
        this.subProcessUsageCombo.select(this.subProcessUsageCombo.indexOf(this.templateStatus.getUsageAsSubprocess().name()));
        this.subProcessUsageCombo.addSelectionListener(this);

        // The starter-rule row uses one column for the label and two for the text; the fourth is
        // left for the "..." button when a provider exists.
        toolkit.createLabel(this.generalContainer, "Starter Rule");
        this.sarText = toolkit.createText(this.generalContainer, this.templateStatus.getStarterRule(), SWT.MULTI);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        gridData.horizontalIndent = 5;
        this.sarText.setLayoutData(gridData);
        this.sarText.addModifyListener(this);

        // SAR extension
        final StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();

        // The picker button is created only if at least one dialogue provider is registered; with
        // several, only the first is ever used.
        if (providers.length > 0)
        {
            final Button sarButton = toolkit.createButton(this.generalContainer, "...", SWT.PUSH);
            gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
            sarButton.setLayoutData(gridData);
            sarButton.addSelectionListener(new SelectionListener()
            {
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // empty
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The org model manager is fetched on each click and handed to the provider so
                    // the dialogue can build rules against it.
                    final OrgModelManager orgModelManager =
                        Activator.getDefault().getActivityManagerService().getOrgModelManager();
                    final StaffAssignmentRuleDialogue dialogue =
                        providers[0].createDialogue(sarButton.getShell(), orgModelManager);

                    // Opens the dialogue with the current text as its starting rule; once open
                    // returns, the text field is overwritten with whatever rule the dialogue
                    // reports.
                    dialogue.open(TemplateStatusFormPage.this.sarText.getText());
                    TemplateStatusFormPage.this.sarText.setText(dialogue.getStaffAssignmentRule());
                    // Runs the page's own update, dirty-check and visual-refresh chain, the same
                    // one the other widgets trigger.
                    TemplateStatusFormPage.this.widgetSelected(e); // manually trigger listener
                }
            });
        }

        // false builds the top-level scope section and true (below) the sub-process one; each
        // reads its initial values from templateStatus for its scope.
        this.topLevelSection = new XLevelSection(parent, toolkit, false);
        td1 = new TableWrapData(256, 16);
        this.topLevelSection.section.setLayoutData(td1);
        this.supPLevelSection = new XLevelSection(parent, toolkit, true);
        td1 = new TableWrapData(256, 16);
        this.supPLevelSection.section.setLayoutData(td1);

        // Toolkit claims widgets only partially support borders
        // and provides a utility for setting (some) borders in Forms.
        toolkit.paintBordersFor(this.generalContainer);
        // Lays out the form now that every child exists, before visibility is changed.
        form.layout();

        // Sets the initial enablement and visibility from the loaded status, e.g. hides the
        // sub-process section when the usage is NO_SUBPROCESS.
        updateVisuals();
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        // Records whether any save error happened, so the baseline clone is renewed only after a
        // successful save.
        boolean isError = false;
        try
        {
            // Persistence happens in the input; each failure below cancels the monitor, reports an
            // error status and leaves the page's data as it is.
            this.templateStatusInput.doSave(monitor);
        }
        catch (DataSourceException e)
        {
            // Cancelling the monitor tells the caller that the save did not complete.
            monitor.setCanceled(true);
            String message =
                "Could not save the template status. Error while writing to the file.";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            isError = true;
        }
        catch (LockException e)
        {
            monitor.setCanceled(true);
            String message =
                "Could not save the template status. Error while locking TemplateManger to save template status.";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            isError = true;
        }
        catch (InvalidTemplateStateException e)
        {
            // This status was refused by the model, for instance because of its state, as opposed
            // to an I/O or lock failure.
            monitor.setCanceled(true);
            String message =
                "Could not save the template status / New template status rejected!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            isError = true;
        }

        // Make sure we are once again "up-to-date" with the template status of the input.
        this.templateStatus = this.templateStatusInput.getTemplateStatus();
        // After a failure the old baseline stays, so checkDirty still sees the unsaved differences
        // and the editor stays dirty.
        if (!isError)
        {
            this.originalStatus = ProcessModelTools.cloneTemplateStatus(this.templateStatus, Activator.getDefault().getModellingClientService().getProcessModelFactory());
        }

        // On success the new baseline equals the current status, so the comparison gives not-dirty
        // and the editor is notified if that is a change.
        checkDirty();
        updateVisuals();
    }

    private void updateVisuals()
    {
        showHideStatusWidgets();
        // Derived from the edited status, not the baseline, so choosing RELEASED in the combo
        // unlocks the fields at once without a save.
        boolean isReleased =
            TemplateStatusFormPage.this.templateStatus.getBuildtimeState() == TemplateBuildtimeState.RELEASED;
        // Derivation and both scope sections only have effect on released templates, matching the
        // RELEASED guards in the update methods.
        this.derivableButton.setEnabled(isReleased);
        this.derivableComment.setEnabled(isReleased);
        this.topLevelSection.setEnabled(isReleased);
        this.supPLevelSection.setEnabled(isReleased);

        // There is no else branch, so this method never re-enables the combo: once released it
        // stays locked for the life of the page.
        if (isReleased)
        {
            this.buildTimeStateCombo.setToolTipText("The template has been released already, this can't be undone.");
            this.buildTimeStateCombo.setEnabled(false);
        }
    }

    /**
     * Updates the visibility of more or less hidden status information.
     */
    private void showHideStatusWidgets()
    {
        // Shown only when an item is selected (index not -1) and the usage is anything other than
        // NO_SUBPROCESS; with a -1 index, values()[-1] would throw, hence the first check.
        boolean shown = this.subProcessUsageCombo.getSelectionIndex() != -1 && TemplateUsage.values()[this.subProcessUsageCombo.getSelectionIndex()] != TemplateUsage.NO_SUBPROCESS;
        this.supPLevelSection.section.setVisible(shown);
        // The top-level section simply follows the top-level checkbox.
        this.topLevelSection.section.setVisible(this.topLevelButton.getSelection());
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
        // empty
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // The order matters: the status must be updated before checkDirty compares it, and
        // updateVisuals reads the updated build-time state.
        updateTemplateStatus();
        checkDirty();
        updateVisuals();
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
        // Text edits take the same path as selections, because every listener rereads all widgets
        // anyway.
        updateTemplateStatus();
        checkDirty();
        updateVisuals();
    }

    /**
     * Updates the template status content.
     */
    private void updateTemplateStatus()
    {
        // Reads the chosen state by item text and maps it back to the enum constant.
        String item = this.buildTimeStateCombo.getItem(this.buildTimeStateCombo.getSelectionIndex());
        TemplateBuildtimeState state = TemplateBuildtimeState.valueOf(item);
        // A release is attempted only on a move to RELEASED from a baseline that is not yet
        // released; a template that was already released when loaded or saved is never released
        // again.
        if (state == TemplateBuildtimeState.RELEASED && this.originalStatus.getBuildtimeState() != TemplateBuildtimeState.RELEASED)
        {
            try
            {
                // release() changes the status's build-time state itself; there is no setter for
                // arbitrary state changes here.
                this.templateStatus.release();
            }
            catch (InvalidTemplateStateException e)
            {
                // With assertions off, the exception is silently dropped and the status stays in
                // its previous state.
                assert false : "Unreachable code - form element was assumed to be disabled.";
            }
        }

        // Checks the status after the possible release above, so derivation edits made in the same
        // event as the release are kept.
        if(this.templateStatus.getBuildtimeState() == TemplateBuildtimeState.RELEASED)
        {
            // The checkbox value and the comment text are stored together in a single call.
            this.templateStatus.setDerivable(this.derivableButton.getSelection(), this.derivableComment.getText());
        }

        // Top-level usage, sub-process usage and starter rule are written whatever the build-time
        // state is.
        this.templateStatus.setTopLevelUsage(this.topLevelButton.getSelection());
        item = this.subProcessUsageCombo.getItem(this.subProcessUsageCombo.getSelectionIndex());
        TemplateUsage usage = TemplateUsage.valueOf(item);
        this.templateStatus.setSubprocessUsage(usage);

        this.templateStatus.setStarterRule(this.sarText.getText());

        // Each section writes only its own scope and does nothing unless the status is RELEASED.
        this.topLevelSection.updateTemplateStatus();
        this.supPLevelSection.updateTemplateStatus();
    }

    /**
     * Determines if the form contains any unsaved changes and updates the dirty flag.
     */
    private void checkDirty()
    {
        // ns is the edited status and os the baseline from construction or the last successful
        // save.
        TemplateStatus ns = this.templateStatus, os = this.originalStatus;
        boolean old = this.dirty;
        // Dirty means any compared field differs, with every scope-dependent flag and comment
        // checked for both false (top-level) and true (sub-process). Example: ticking derivable
        // sets dirty to true, and unticking it again makes all fields equal, so dirty returns to
        // false.
        if (ns.getBuildtimeState() == os.getBuildtimeState()
            && ns.isDerivable() == os.isDerivable()
            && ns.getDerivableComment().equals(os.getDerivableComment())
            && ns.isTopLevelUsable() == os.isTopLevelUsable()
            && ns.getUsageAsSubprocess() == os.getUsageAsSubprocess()
            && ns.getStarterRule().equals(os.getStarterRule())
            && ns.isOutdated(false) == os.isOutdated(false)
            && ns.getOutdatedComment(false).equals(os.getOutdatedComment(false))
            && ns.isOutdated(true) == os.isOutdated(true)
            && ns.getOutdatedComment(true).equals(os.getOutdatedComment(true))
            && ns.isInstantiable(false) == os.isInstantiable(false)
            && ns.getInstantiableComment(false).equals(os.getInstantiableComment(false))
            && ns.isInstantiable(true) == os.isInstantiable(true)
            && ns.getInstantiableComment(true).equals(os.getInstantiableComment(true))
            && ns.areInstancesMigratableTo(false) == os.areInstancesMigratableTo(false)
            && ns.getInstancesMigratableToComment(false).equals(os.getInstancesMigratableToComment(false))
            && ns.areInstancesMigratableTo(true) == os.areInstancesMigratableTo(true)
            && ns.getInstancesMigratableToComment(true).equals(os.getInstancesMigratableToComment(true))
            && ns.areInstancesChangeable(false) == os.areInstancesChangeable(false)
            && ns.getInstancesChangeableComment(false).equals(os.getInstancesChangeableComment(false))
            && ns.areInstancesChangeable(true) == os.areInstancesChangeable(true)
            && ns.getInstancesChangeableComment(true).equals(os.getInstancesChangeableComment(true)))
        {
            this.dirty = false;
        }
        else
        {
            this.dirty = true;
        }
        // The editor is told only when the flag actually flips, not on every keystroke.
        if (old != this.dirty)
        {
            getEditor().editorDirtyStateChanged();
        }
    }

    /**
     * Returns whether this page has unsaved changes.
     * 
     * @return whether this page has unsaved changes
     */
    public boolean isDirty()
    {
        // Read by the editor after editorDirtyStateChanged to decide whether to show the page as
        // unsaved.
        return this.dirty;
    }

    /**
     * This is the Section that can be instantiated twice:<br>
     * once for top level usage and another for the sub process usage.
     */
    protected class XLevelSection
    {
        /**
         * Exposed so the outer page can set its layout data and its visibility.
         */
        protected final Section section;

        private final Button    outdatedButton;

        private final Text      outdatedComment;

        private final Button    instantiableButton;

        private final Text      instantiableComment;

        private final Button    migratableButton;

        private final Text      migratableComment;

        private final Button    changeableButton;

        private final Text      changeableComment;

        /**
         * Passed as the scope argument to every status getter and setter, so the two instances
         * read and write separate values.
         */
        private final boolean   subprocessScope;

        /**
         * @param parent the parent to put the section in
         * @param kit toolkit
         * @param subP
         *            whether it should be sub process usage (true) or top level usage (false)
         */
        public XLevelSection(Composite parent, FormToolkit kit, boolean subP)
        {
            this.subprocessScope = subP;
            // The section is created with the default style; its title and description depend on
            // the scope.
            this.section = kit.createSection(parent, SWT.DEFAULT);
            if (subP)
            {
                this.section.setText("Sub-Process Scope");
                this.section.setDescription("The following values settle the usage of the template when it is used as a sub-process");
            }
            else
            {
                this.section.setText("Top-Level Process Scope");
                this.section.setDescription("The following values settle the usage of the template when it is used as a top-level process");
            }
            // Each flag uses a row of its own (checkbox spanning both columns), then a row with an
            // indented "Comment:" label and a text field that fills the rest.
            Composite client = kit.createComposite(this.section);
            TableWrapLayout layout = new TableWrapLayout();
            layout.numColumns = 2;
            client.setLayout(layout);

            // create the widgets
            this.outdatedButton = kit.createButton(client, "Template outdated", SWT.CHECK);
            TableWrapData td1 = new TableWrapData();
            td1.colspan = 2;
            this.outdatedButton.setLayoutData(td1);
            // Initial values come from the outer page's status for this scope.
            this.outdatedButton.setSelection(TemplateStatusFormPage.this.templateStatus.isOutdated(subP));
            // Listeners are the outer page, so any change here rebuilds the whole status from all
            // widgets, including the other section.
            this.outdatedButton.addSelectionListener(TemplateStatusFormPage.this);
            Label label = kit.createLabel(client, "Comment:");
            td1 = new TableWrapData(2, 16);
            td1.indent = 18;
            label.setLayoutData(td1);
            this.outdatedComment = kit.createText(client, TemplateStatusFormPage.this.templateStatus.getOutdatedComment(subP), SWT.WRAP | SWT.V_SCROLL);
            td1 = new TableWrapData(256, 16);
            td1.heightHint = 30;
            td1.indent = 5;
            this.outdatedComment.setLayoutData(td1);
            this.outdatedComment.addModifyListener(TemplateStatusFormPage.this);
            this.instantiableButton = kit.createButton(client, "Template instantiable", SWT.CHECK);
            td1 = new TableWrapData();
            td1.colspan = 2;
            this.instantiableButton.setLayoutData(td1);
            this.instantiableButton.setSelection(TemplateStatusFormPage.this.templateStatus.isInstantiable(subP));
            this.instantiableButton.addSelectionListener(TemplateStatusFormPage.this);
            label = kit.createLabel(client, "Comment:");
            td1 = new TableWrapData(2, 16);
            td1.indent = 18;
            label.setLayoutData(td1);
            this.instantiableComment = kit.createText(client, TemplateStatusFormPage.this.templateStatus.getInstantiableComment(subP), SWT.WRAP | SWT.V_SCROLL);
            td1 = new TableWrapData(256, 16);
            td1.heightHint = 30;
            td1.indent = 5;
            this.instantiableComment.setLayoutData(td1);
            this.instantiableComment.addModifyListener(TemplateStatusFormPage.this);
            this.migratableButton = kit.createButton(client, "Allow migration of instances to this template", SWT.CHECK);
            td1 = new TableWrapData();
            td1.colspan = 2;
            this.migratableButton.setLayoutData(td1);
            this.migratableButton.setSelection(TemplateStatusFormPage.this.templateStatus.areInstancesMigratableTo(subP));
            this.migratableButton.addSelectionListener(TemplateStatusFormPage.this);
            // The tooltip tells the user what migratable means, since the label alone is short.
            this.migratableButton.setToolTipText("Specifies if running instances of an old template version are migratable to this template.");
            label = kit.createLabel(client, "Comment:");
            td1 = new TableWrapData(2, 16);
            td1.indent = 18;
            label.setLayoutData(td1);
            this.migratableComment = kit.createText(client, TemplateStatusFormPage.this.templateStatus.getInstancesMigratableToComment(subP), SWT.WRAP | SWT.V_SCROLL);
            td1 = new TableWrapData(256, 16);
            td1.heightHint = 30;
            td1.indent = 5;
            this.migratableComment.setLayoutData(td1);
            this.migratableComment.addModifyListener(TemplateStatusFormPage.this);
            this.changeableButton = kit.createButton(client, "Running instances changeable", SWT.CHECK);
            td1 = new TableWrapData();
            td1.colspan = 2;
            this.changeableButton.setLayoutData(td1);
            this.changeableButton.setSelection(TemplateStatusFormPage.this.templateStatus.areInstancesChangeable(subP));
            this.changeableButton.addSelectionListener(TemplateStatusFormPage.this);
            this.changeableButton.setToolTipText("Specifies if running instances of this template allow instance specific changes.");
            label = kit.createLabel(client, "Comment:");
            td1 = new TableWrapData(2, 16);
            td1.indent = 18;
            label.setLayoutData(td1);
            this.changeableComment = kit.createText(client, TemplateStatusFormPage.this.templateStatus.getInstancesChangeableComment(subP), SWT.WRAP | SWT.V_SCROLL);
            td1 = new TableWrapData(256, 16);
            td1.heightHint = 30;
            td1.indent = 5;
            this.changeableComment.setLayoutData(td1);
            this.changeableComment.addModifyListener(TemplateStatusFormPage.this);
            kit.paintBordersFor(client);
            // Setting the client is what puts the widget composite inside the section.
            this.section.setClient(client);
        }

        /**
         * Updates the TemplateStatus with the values shown in this XLevelSection
         */
        protected void updateTemplateStatus()
        {
            // we are only allowed to modify released ones
            if (TemplateStatusFormPage.this.templateStatus.getBuildtimeState() != TemplateBuildtimeState.RELEASED)
            {
                // An unreleased status is left untouched, so what this section's widgets show has
                // no effect until release.
                return;
            }
            // Each setter takes the flag, this section's scope and the matching comment text.
            TemplateStatusFormPage.this.templateStatus.setOutdated(this.outdatedButton.getSelection(), this.subprocessScope, this.outdatedComment.getText());
            TemplateStatusFormPage.this.templateStatus.setInstantiable(this.instantiableButton.getSelection(), this.subprocessScope, this.instantiableComment.getText());
            TemplateStatusFormPage.this.templateStatus.setInstancesMigratableTo(this.migratableButton.getSelection(), this.subprocessScope, this.migratableComment.getText());
            TemplateStatusFormPage.this.templateStatus.setInstancesChangeable(this.changeableButton.getSelection(), this.subprocessScope, this.changeableComment.getText());
        }

        /**
         * Sets the given enable status for the widgets in this section.
         * 
         * @param enable whether the widgets should be enabled or disabled
         */
        protected void setEnabled(boolean enable)
        {
            // Called from updateVisuals with the released flag; the checkboxes are switched one by
            // one besides the section itself.
            this.section.setEnabled(enable);
            this.outdatedButton.setEnabled(enable);
            this.instantiableButton.setEnabled(enable);
            this.migratableButton.setEnabled(enable);
            this.changeableButton.setEnabled(enable);
        }
    }
}
