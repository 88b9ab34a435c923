package de.bellero.adept2.ui.worklistview.widgets;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.widgets.sections.AttributeSection;
import de.bellero.adept2.ui.worklistview.widgets.sections.DelegationSection;
import de.bellero.adept2.ui.worklistview.widgets.sections.EnquirySection;
import de.bellero.adept2.ui.worklistview.widgets.sections.ProcessDataSection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Implements the widget of the worklist that shows the properties of the selected item.
 * 
 */
public class WorklistItemPropertyWidget extends Composite
    implements ISelectionChangedListener, ControlListener, FocusListener, DisposeListener
{

    /** Name of the attribute section for persisting the expand state. */
    private final static String SECTION_ATTRIBUTE = "SECTION_ATTIBUTE";

    /** Name of the delegation section for persisting the expand state. */
    private final static String SECTION_DELEGATION = "SECTION_DELEGATION";

    /** Name of the enquiry section for persisting the expand state. */
    private final static String SECTION_ENQUIRY = "SECTION_ENQUIRY";

    /** Name of the replied enquiry section for persisting the expand state. */
    private final static String SECTION_REPLIED_ENQUIRY = "SECTION_REPLIED_ENQUIRY";

    /** Name of the process data section for persisting the expand state. */
    private final static String SECTION_PROCESSDATA = "SECTION_PROCESSDATA";

    /** The FormToolkit used for creating the widget. */
    private FormToolkit toolkit;

    /** The currently displayed item. */
    ClientWorklistItem itemShown = null;

    /** The attribute section for the item. */
    private AttributeSection attributeSection;

    /** The delegation section for the item. */
    private DelegationSection delegationSection;

    /** The enquiry section for the item. */
    private EnquirySection enquirySection;

    /** The replied enquiry section for the item. */
    private EnquirySection repliedEnquirySection;

    /** The process data section for the item. */
    private ProcessDataSection processDataSection;

    /** The form used for the widget. */
    private ScrolledForm form;

    /** The action used for replying to enquiries. */
    private AbstractWorklistTableItemAction enquiryReplyAction;

    /** Stores if the widget currently has focus. */
    boolean haveFocus = false;

    /** The composite containing the sections. */
    private Composite client;

    /** Set that stores the sections that are currently expanded. */
    private Set<String> expandedSections;

    /** True if the server has been shut down. */
    boolean serverShutdown;

    /** The table widget provider. */
    private final WorklistTableWidgetProvider provider;

    /**
     * Constructor that initializes the widget.
     * 
     * @param parent
     *            The parent composite.
     * @param style
     *            The style for the widget.
     * @param site
     *            The current workbench part site.
     * @param enquiryReplyAction
     *            Enquiry action to reply to enquiries.
     * @param worklistTableProvider
     *            The provider instance used to obtain the items to display from.
     */
    public WorklistItemPropertyWidget(Composite parent, int style, IWorkbenchSite site,
	    AbstractWorklistTableItemAction enquiryReplyAction, WorklistTableWidgetProvider worklistTableProvider)
    {
	super(parent, style);
	this.provider = worklistTableProvider;
	// All sections share this toolkit, so they get the same form colors.
	this.toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));

	this.enquiryReplyAction = enquiryReplyAction;
	this.expandedSections = new HashSet<String>();
	this.serverShutdown = false;

	// Fill layout
	this.setLayout(new FillLayout());

	// Form layout for the widget
	TableWrapLayout layout = new TableWrapLayout();
	layout.leftMargin = 0;
	layout.rightMargin = 0;
	layout.topMargin = 0;
	layout.bottomMargin = 0;

	// The form gets the whole area through the FillLayout; its body scrolls when the sections are
	// taller than the widget.
	this.form = toolkit.createScrolledForm(this);

	Composite body = this.form.getBody();
	body.setFont(JFaceResources.getDefaultFont());
	body.setLayout(layout);

	// Each composite needs its own layout instance, so a second one is made for the client.
	layout = new TableWrapLayout();
	layout.leftMargin = 0;
	layout.rightMargin = 0;
	layout.topMargin = 0;
	layout.bottomMargin = 0;

	this.client = toolkit.createComposite(body);
	// FILL_GRAB lets the client span the full body width.
	this.client.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	this.client.setLayout(layout);

	// A resize must reflow the form, or wrapped section content keeps its old size.
	this.addControlListener(this);
	// Only the form's own controls exist yet; section controls are registered when
	// showWorklistItem creates them.
	this.registerFocusListeners(this);

	// Register to selection provider
	site.getSelectionProvider().addSelectionChangedListener(this);

	// Add dispose listener
	this.addDisposeListener(this);
    }

    /**
     * Iterates through the given Composite and all its children and adds <code>this</code> as a focus listener for all
     * Controls except push buttons.
     * 
     * @param parentComposite
     *            The composite to be iterated.
     */
    private void registerFocusListeners(Composite parentComposite)
    {
	// Walks depth-first, so nested controls get the listener too.
	for (Control ctrl : parentComposite.getChildren())
	{
	    if (ctrl instanceof Composite)
		registerFocusListeners((Composite) ctrl);

	    // Push buttons get no listener, so moving focus onto one still counts as leaving the
	    // widget and triggers the deferred update in focusLost.
	    if (!(ctrl instanceof Button) || (((Button) ctrl).getStyle() & SWT.PUSH) == 0)
		ctrl.addFocusListener(this);
	}
    }

    /**
     * Updates the layout of the widget.
     */
    public void reflow()
    {
	this.form.reflow(true);
    }

    /**
     * Shows the given worklist item in the widget.
     * 
     * @param item
     *            The worklist item to show.
     */
    public void showWorklistItem(ClientWorklistItem item)
    {
	// Stored even when null, so a later updateItem() saves nothing.
	this.itemShown = item;

	// Every old section is disposed and nulled, so only sections matching the new item exist
	// afterwards, which selectionChanged relies on when restoring expansion.
	if (this.attributeSection != null)
	{
	    this.attributeSection.dispose();
	    this.attributeSection = null;
	}

	if (this.delegationSection != null)
	{
	    this.delegationSection.dispose();
	    this.delegationSection = null;
	}

	if (this.enquirySection != null)
	{
	    this.enquirySection.dispose();
	    this.enquirySection = null;
	}

	if (this.repliedEnquirySection != null)
	{
	    this.repliedEnquirySection.dispose();
	    this.repliedEnquirySection = null;
	}

	if (this.processDataSection != null)
	{
	    this.processDataSection.dispose();
	    this.processDataSection = null;
	}

	// A null item leaves the widget empty.
	if (item == null)
	    return;

	// The attribute section is always shown for an item; the others appear only when the item has
	// matching data. Creation order sets their order from top to bottom.
	this.attributeSection = new AttributeSection(this.client, this.toolkit, 0, this.form, this.provider);
	this.attributeSection.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	this.attributeSection.showItem(item);
	registerFocusListeners(this.attributeSection);

	if (item.getCurrentDelegation() != null)
	{
	    this.delegationSection = new DelegationSection(this.client, this.toolkit, 0, this.form, this.provider);
	    this.delegationSection.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	    this.delegationSection.showItem(item);
	    registerFocusListeners(this.delegationSection);
	}

	if (item.getCurrentEnquiry() != null)
	{
	    this.enquirySection = new EnquirySection(this.client, this.toolkit, 0, this.enquiryReplyAction,
		    false, this.form, this.provider);
	    this.enquirySection.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	    this.enquirySection.showItem(item);
	    registerFocusListeners(this.enquirySection);
	}

	if (item.getRepliedEnquiry() != null)
	{
	    // The same section class shows a replied enquiry when the flag is true.
	    this.repliedEnquirySection = new EnquirySection(this.client, this.toolkit, 0,
		    this.enquiryReplyAction, true, this.form, this.provider);
	    this.repliedEnquirySection.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	    this.repliedEnquirySection.showItem(item);
	    registerFocusListeners(this.repliedEnquirySection);
	}

	ADEPT2ClientService service = Activator.getDefault().getFullService();
	// Looked up again every time an item is shown; the process data section is shown only for a
	// non-null context with at least one parameter.
	ParameterDataContext dataContext = service.getWorklistManager().getWorklistUpdateManager()
		.getAttachedDataContext(service.getSessionToken(), item.getID());
	if (dataContext != null && dataContext.getParameters() != null && dataContext.getParameters().size() > 0)
	{
	    this.processDataSection = new ProcessDataSection(this.client, this.toolkit, 0, this.form,
		    this.provider);
	    this.processDataSection.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
	    this.processDataSection.showItem(item);
	    registerFocusListeners(this.processDataSection);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent
     * )
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
	// Other selection types are ignored and the current item stays shown.
	if (!(event.getSelection() instanceof StructuredSelection))
	    return;

	// An empty selection yields null, which passes the check below and clears the widget.
	Object selected = ((StructuredSelection) event.getSelection()).getFirstElement();

	// Only select worklist items.
	if (!(selected instanceof ClientWorklistItem) && selected != null)
	    return;

	// Save state of all sections
	boolean expandAttributes = true;
	// State is recorded before showWorklistItem disposes the sections. A section the old item
	// lacked keeps its earlier remembered state instead of being removed.
	if (this.attributeSection != null)
	{
	    if (this.attributeSection.isExpanded())
		this.expandedSections.add(SECTION_ATTRIBUTE);
	    else
		this.expandedSections.remove(SECTION_ATTRIBUTE);
	}
	if (this.delegationSection != null)
	{
	    if (this.delegationSection.isExpanded())
		this.expandedSections.add(SECTION_DELEGATION);
	    else
		this.expandedSections.remove(SECTION_DELEGATION);
	}
	if (this.enquirySection != null)
	{
	    if (this.enquirySection.isExpanded())
		this.expandedSections.add(SECTION_ENQUIRY);
	    else
		this.expandedSections.remove(SECTION_ENQUIRY);
	}

	if (this.repliedEnquirySection != null)
	{
	    if (this.repliedEnquirySection.isExpanded())
		this.expandedSections.add(SECTION_REPLIED_ENQUIRY);
	    else
		this.expandedSections.remove(SECTION_REPLIED_ENQUIRY);
	}

	if (this.processDataSection != null)
	{
	    if (this.processDataSection.isExpanded())
		this.expandedSections.add(SECTION_PROCESSDATA);
	    else
		this.expandedSections.remove(SECTION_PROCESSDATA);
	}

	// The cast cannot fail: selected is either null or a ClientWorklistItem.
	this.showWorklistItem((ClientWorklistItem) selected);

	// Restore all expanded sections.
	for (String section : this.expandedSections)
	{
	    // Remembered states only apply to sections the new item has. Any such expansion stops
	    // attributes being expanded by default.
	    if (section.equals(SECTION_ATTRIBUTE) && attributeSection != null)
	    {
		attributeSection.setExpanded(true);
		expandAttributes = false;
	    }

	    if (section.equals(SECTION_DELEGATION) && delegationSection != null)
	    {
		delegationSection.setExpanded(true);
		expandAttributes = false;
	    }

	    if (section.equals(SECTION_ENQUIRY) && enquirySection != null)
	    {
		enquirySection.setExpanded(true);
		expandAttributes = false;
	    }

	    if (section.equals(SECTION_REPLIED_ENQUIRY) && repliedEnquirySection != null)
	    {
		repliedEnquirySection.setExpanded(true);
		expandAttributes = false;
	    }

	    if (section.equals(SECTION_PROCESSDATA) && processDataSection != null)
	    {
		processDataSection.setExpanded(true);
		expandAttributes = false;
	    }
	}

	// If nothing else was expanded, expand attributes.
	if (expandAttributes && attributeSection != null)
	    attributeSection.setExpanded(true);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
     */
    @Override
    public void controlMoved(ControlEvent e)
    {}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
     */
    @Override
    public void controlResized(ControlEvent e)
    {
	this.reflow();
    }

    /**
     * Convenience method to update the currently selected item.
     */
    void updateItem()
    {
	this.updateItem(this.itemShown);
    }

    /**
     * Convenience method to update a given item.
     * 
     * @param i
     *            The item to update.
     */
    void updateItem(ClientWorklistItem i)
    {
	// Nothing happens when no item is shown.
	if (i != null)
	{
	    this.provider.updateItem(i);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
     */
    @Override
    public void focusGained(FocusEvent e)
    {
	this.haveFocus = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
     */
    @Override
    public void focusLost(FocusEvent e)
    {
	this.haveFocus = false;
	// Deferred so focus moving to another control inside this widget sets haveFocus again before
	// the check runs; then no update happens.
	this.getDisplay().asyncExec(new Runnable()
	{
	    ClientWorklistItem item;
	    {
		// Captures the item shown when focus was lost, so that item is saved even if the selection
		// changes before the runnable runs.
		this.item = itemShown;
	    }

	    @Override
	    public void run()
	    {
		// If widget was disposed in the meantime, do not update item.
		if (!haveFocus && !serverShutdown)
		{
		    updateItem(item);
		}
	    }
	});

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     */
    @Override
    public void widgetDisposed(DisposeEvent e)
    {
	// Forced save if item is selected and server is shut down.
	this.serverShutdown = true;
	// The flag is set first, so pending focus-loss runnables skip their update and only this save
	// runs.
	this.updateItem();
    }
}
