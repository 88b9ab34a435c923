/*
 * Provides the base for tabbed property-sheet sections that show and edit the process template
 * selected in a graphical editor. createControls builds a titled form, hands its body to
 * createInnerControls, and then calls setEditableStateOfFields. setInput later turns the selected
 * edit part into a property source, and from it a template. Text edits share one modified flag:
 * any change sets it, and pressing Enter or leaving the field calls storeValueOfTextField and
 * clears it. The three listeners act only on Text fields a subclass has attached them to.
 */
package de.bellero.adept2.processtranslationimportexport.propertysections;

import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractTemplateSection extends AbstractPropertySection
{
    protected final Logger        logger                = LoggerTools.getLogger(this);

    protected static final int    BASIC_LABEL_WIDTH     = 185;
    
    /**
     * One flag shared by every text field of the section; it is set by any edit and cleared after
     * a store, so a store runs only when something changed since the last one.
     */
    protected boolean             modified              = false;
    protected Form                form;
    protected TemplateEditPart    editPart;
    protected AbstractPropertySource       properties;

    protected ModifyListener      listener              = new ModifyListener() {
        public void modifyText(final ModifyEvent event)
        {
            modified = true;
        }
    };

    protected KeyListener         keyListener           = new KeyListener() {

        @Override
        public void keyPressed(KeyEvent e)
        {
            // Only the SWT.CR key code triggers a store; other keys, or Enter with no pending
            // edit, do nothing.
            if (e.keyCode == SWT.CR && modified) {
                // The cast assumes this listener is attached only to Text widgets; any other
                // source would throw a ClassCastException.
                Text textField = (Text) e.getSource();
                storeValueOfTextField(textField);
                modified = false;
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            // do nothing
        }
    };

    protected FocusListener focusListener         = new FocusListener() {

        @Override
        public void focusGained(FocusEvent e)
        {
            // do nothing
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            // Leaving a field commits its pending edit, so a change is kept even if Enter was
            // never pressed.
            if (modified) {
                Text textField = (Text) e.getSource();
                storeValueOfTextField(textField);
                modified = false;
            }
        }
    };
    /**
     * Used as the form heading and as the base for the read-only heading set in setInput.
     */
    private final String formTitle;

    protected AbstractTemplateSection(final String formTitle)
    {
        this.formTitle = formTitle;
    }

    @Override
    public void setInput(final IWorkbenchPart part, final ISelection selection)
    {
    	// The superclass is called first so that the section records the part and selection before
    	// the input is resolved.
    	super.setInput(part, selection);
        Assert.isTrue(selection instanceof IStructuredSelection);
        Object input = ((IStructuredSelection) selection).getFirstElement();

        // Two selection kinds are accepted: a template edit part directly, or a branch edit part
        // whose template is found through the viewer.
        if (input instanceof TemplateEditPart) {
        	editPart = (TemplateEditPart) input;
        	properties = (AbstractPropertySource) ((TemplateEditPart) input).getAdapter(IPropertySource.class);
	        // form must already exist here, so createControls has to run before setInput; a
	        // template that is not a ChangeableTemplate gets " (read only)" appended to the title.
	        if(!(properties.getTemplate() instanceof ChangeableTemplate))
	        	form.setText( formTitle + " (read only)");
        } else if (input instanceof BranchEditPart) {
        	BranchEditPart branchEditPart = (BranchEditPart) input;
        	properties = (AbstractPropertySource) ((BranchEditPart) input).getAdapter(IPropertySource.class);
        	// The edit part registered in the viewer for this branch's template becomes editPart,
        	// so both branches leave editPart pointing at a template part.
        	editPart = (TemplateEditPart) branchEditPart.getViewer().getEditPartRegistry().get(properties.getTemplate());
            	if(!(properties.getTemplate() instanceof ChangeableTemplate))
    	        	form.setText( formTitle + " (read only)");
        } else {
            // Any other selected element is rejected with a RuntimeException.
            throw new RuntimeException(
                    "AbstractTemplateSection.setInput was called with an unexpected edit part: " + input);
        }
        
    }

    /**
     * Final, so the order form, inner controls, editable state stays fixed; subclasses customise
     * through createInnerControls and setEditableStateOfFields.
     */
    @Override
    public final void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        form = getWidgetFactory().createForm(parent);
        form.setText(formTitle);
        getWidgetFactory().decorateFormHeading(form);
        
        Composite body = form.getBody();
        body.setFont(JFaceResources.getDefaultFont());
        // FillLayout makes the single inner composite fill the whole form body.
        body.setLayout(new FillLayout());
        
        Composite composite = getWidgetFactory().createComposite(body);
        createInnerControls(composite);
        
        // Runs after the inner controls exist because the subclass enables or disables them;
        // before the first setInput, properties is null, so isChangeable is false.
        setEditableStateOfFields();
    }
    
    /**
     * Valid only after createControls, since form is null until then.
     */
    protected Shell getShell() {
    	return form.getShell();
    }
    
    protected void addToolbarAction(IAction action) {
    	form.getToolBarManager().add(action);
    	// Refreshes the toolbar so the new action shows up.
    	form.getToolBarManager().update(false);
    }

    protected Template getTemplate() {
    	// Returns null while no input has been set.
    	return properties != null ? properties.getTemplate() : null;
    }
    
	protected boolean isChangeable() {
		// instanceof is false for null, so a section without input counts as not changeable.
		return getTemplate() instanceof ChangeableTemplate;
	}

    /**
     * Creates all controls
     * 
     * @param form
     *            The composite on which the controls are to be created.
     */
    protected abstract void createInnerControls(Composite form);

    /**
     * Gets the current value of the given text field and stores it in the process template.
     * 
     * @param textField
     *            The changed field.
     */
    protected abstract void storeValueOfTextField(Text textField);

	protected abstract void setEditableStateOfFields();
}
