package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Superclass for parts of a property section.
 */
public abstract class ElementPropertySubSection<V> {

    protected final AbstractPropertySection propertySection;

    protected final TabbedPropertySheetWidgetFactory toolkit;

    private Composite composite;

    /**
     * Set by setModified. Node and template sub-sections clear it in setInput.
     */
    protected boolean modified;

    protected Template template;

    /**Modifylisteners that are notified if the model of this element changes*/
    private List<ModifyListener> listeners = new ArrayList<ModifyListener>();

    /**
     * The widget factory is read here, so the owning property section must already provide it.
     */
    public ElementPropertySubSection(AbstractPropertySection propertySection) {
        this.propertySection = propertySection;
        toolkit = propertySection.getWidgetFactory();
    }

    /**
     * Creates the controls of this part.
     *
     * @param parent the parent {@link Composite}
     */
    public abstract void createControls(Composite parent);

    public void dispose() {
        // nothing to dispose by default
    }

    /**
     * Stores the composite to set visibility.
     *
     * @param composite Composite
     */
    protected void setComposite(Composite composite) {
        this.composite = composite;
    }

    protected Composite getComposite() {
        return composite;
    }

    /**
     * Use given {@link V} to set properties of objects associated with this data.
     *
     * @param timeInfo the temporal information to write to
     */
    protected abstract void commit(V timeInfo);

    /**
     * Used to check if any modification is done. Pending UI events are dispatched first.
     *
     * @return whether this part has been modified
     */
    public boolean isModified() {
        // Pending events are dispatched until the queue is empty, so queued modifications can call
        // setModified before the flag is read. This needs the UI thread, since Display.getCurrent
        // is used. A handler that throws does not end the loop.
        boolean repeat = true;
        while (repeat) {
            try {
                repeat = Display.getCurrent().readAndDispatch();
            }
            catch (RuntimeException e) {
                // exceptions while dispatching pending events are ignored
            }
        }
        return modified;
    }

    /**
     * Signals the modification to this part.
     */
    public void setModified() {
        this.modified = true;
        notifyListeners();
    }

    protected void notifyListeners() {
        ModifyListener[] list;
        // Listeners are copied under the lock and called outside it, so they may add or remove
        // listeners during notification.
        synchronized (listeners) {
            list = listeners.toArray(new ModifyListener[listeners.size()]);
        }

        // setComposite must have been called before any notification, since the event is built
        // from that composite. The event data carries this sub-section.
        Event e = new Event();
        e.display = composite.getDisplay();
        e.widget = composite;
        e.data = this;

        for (ModifyListener listener : list) {
            listener.modifyText(new ModifyEvent(e));
        }
    }

    public void setVisible(boolean visible) {
        getComposite().setVisible(visible);
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Convenience method mapped onto composite disable function.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        getComposite().setEnabled(enabled);
    }

    /**
     * Add a {@link ModifyListener} which is notified, when this property section has modified anything.
     *
     * @param listener
     */
    public void addModifyListener(ModifyListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a previously added {@link ModifyListener}.
     *
     * @param listener
     * @see #addModifyListener(ModifyListener)
     */
    public void removeModifyListener(ModifyListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Creates an expandable section that resizes its scrolling parent on expansion.
     *
     * @param parent the parent composite
     * @param title the section title
     * @param description the section description
     * @return the created section
     */
    protected Section createSection(Composite parent, String title, String description) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
        TableWrapData layout = new TableWrapData(TableWrapData.FILL_GRAB);
        section.setLayoutData(layout);
        section.addExpansionListener(new IExpansionListener() {

            @Override
            public void expansionStateChanging(ExpansionEvent e) {
            }

            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                // Each expand or collapse resizes the nearest ScrolledComposite, so its scroll
                // range matches the new content.
                handleExpand(getScrollingParent(e.getSource()));
            }
        });
        section.setText(title);
        section.setDescription(description);
        return section;
    }

    private void handleExpand(ScrolledComposite composite) {
        if (composite == null) {
            return;
        }
        try {
            // Redraw is suspended while resizing. The finally block restores it, also on the early
            // return when there is no content.
            composite.setRedraw(false);
            // content of the scrolled composite
            Composite c = (Composite) composite.getContent();

            if (c == null) {
                return;
            }

            // -1 is SWT.DEFAULT, so the preferred size is computed. Used as the minimum size, it
            // makes scrollbars appear when the content is larger than the view.
            Point newSize = c.computeSize(-1, -1);
            // set scrolled composite min size
            composite.setMinSize(newSize);
            c.layout(true);
        }
        finally {
            composite.setRedraw(true);
        }
    }

    /**
     * Walks up from the section to the first ScrolledComposite ancestor. A ScrolledComposite
     * source is returned itself. Otherwise the result is null, which handleExpand ignores.
     */
    private ScrolledComposite getScrollingParent(Object obj) {
        if (obj instanceof ExpandableComposite) {
            ExpandableComposite ecomp = (ExpandableComposite) obj;
            Composite parent = ecomp.getParent();
            while (!(parent instanceof ScrolledComposite) && parent != null) {
                parent = parent.getParent();
            }
            if (parent != null) {
                return (ScrolledComposite) parent;
            }
        }
        if (obj instanceof ScrolledComposite) {
            return (ScrolledComposite) obj;
        }

        return null;
    }
}
