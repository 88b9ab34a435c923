/*
 * Base for the escalation attribute editors: it fills the composite with a form that has its own
 * toolkit, and finds the nearest enclosing ScrolledComposite so subclasses can refresh its minimum
 * size when their content changes size. Subclasses build their controls in createChildControls,
 * which they call from their own constructors after this one returns. Values are exchanged as a
 * string map through setInput and getInput, and isModified and unsetModified track edits against a
 * saved baseline.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractEscalationComposite extends Composite
{
    final FormToolkit toolkit;
    final Form form;

    /**
     * Nearest ScrolledComposite ancestor, or null when there is none; spChild is the ancestor, or
     * this, that sits directly inside it.
     */
    final ScrolledComposite scrollingParent;
    final Composite spChild;

    public AbstractEscalationComposite(Composite parent, int style)
    {
        super(parent, style);

        setLayout(new FillLayout());
        // Each composite gets its own toolkit, bound to the parent's display, and releases it
        // when disposed.
        toolkit = new FormToolkit(parent.getDisplay());
        addDisposeListener(e -> toolkit.dispose());
        form = toolkit.createForm(this);
        form.getBody().setFont(JFaceResources.getDefaultFont());
        toolkit.decorateFormHeading(form);

        // Find the enclosing scrolled composite and its direct child
        Composite current = parent;
        Composite child = this;
        // Walks upward from parent: for this -> A -> S with S scrolled, it ends with current = S
        // and child = A; if parent itself is scrolled, child stays this; with no scrolled
        // ancestor, current ends null and the cast yields null.
        do
        {
            if ( current instanceof ScrolledComposite )
                break;

            child = current;
            current = current.getParent();
        } while ( current != null );

        scrollingParent = (ScrolledComposite) current;
        spChild = child;
    }

    protected void layoutScrollingParent()
    {
        if ( scrollingParent != null )
        {
            // Recomputes the preferred size of the scrolled content so the scroll range matches
            // after content grows or shrinks; does nothing without a scrolled ancestor.
            scrollingParent.setMinSize(spChild.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }

    }

    /**
     * Template method for Composite creation.
     */
    protected abstract void createChildControls();

    public abstract boolean isModified();

    public abstract void unsetModified();

    public abstract void setInput(ISelection selection, Map<String, String> escalationAttributes);

    public abstract Map<String, String> getInput();
}
