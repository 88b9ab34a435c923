/*
 * Shows a JFace wizard with a clickable overview of its pages on the left and the current page on
 * the right. The overview is rebuilt each time the buttons are updated or the page changes. It
 * walks the page chain from the starting page through getNextPage, and with an ExtendedWizard it
 * groups pages into titled sections. Navigation by Back, Next, overview links and Alt+digit keys
 * skips pages that are ExtendedWizardPage instances reporting isEnabled false. Page changes also
 * call pageLeave and pageEnter on the ExtendedWizardPage instances involved, telling them whether
 * the move goes forward.
 */
package de.bellero.adept2.ui.util.wizard;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class OverviewWizardDialogue extends WizardDialog {

    /**
     * Common base for the rows of the overview grid, so updateOverview can keep them in one
     * ordered list and dispose any of them without knowing its kind.
     */
    private static abstract class OverviewItem {

        abstract void dispose();
    }

    /**
     * Closes a section with one horizontal separator spanning all three overview columns.
     */
    private class OverviewSectionEnd extends OverviewItem {

        private Label separator;

        public OverviewSectionEnd(Composite parent) {

            this.separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().span(3, 1).applyTo(this.separator);
        }

        @Override
        void dispose() {
            separator.dispose();
        }
    }

    /**
     * Opens a section with its title centred between two separators, all in a nested three-column
     * composite that spans the full overview width.
     */
    private class OverviewSectionStart extends OverviewItem {

        private Label leftSep;
        private Label label;
        private Label rightSep;

        public OverviewSectionStart(Composite parent) {
            Composite comp = new Composite(parent, SWT.NONE);
            GridDataFactory.swtDefaults().span(3, 1).applyTo(comp);
            GridLayoutFactory.fillDefaults().numColumns(3).applyTo(comp);

            this.leftSep = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).applyTo(leftSep);

            this.label = new Label(comp, SWT.NONE);
            GridDataFactory.swtDefaults().applyTo(label);

            this.rightSep = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).applyTo(rightSep);
        }

        public void setTitle(String title) {
            this.label.setText(title);
        }

        public void setToolTipText(String text) {
            this.label.setToolTipText(text);
        }

        /**
         * The parent is fetched before the label is disposed, because SWT throws when getParent is
         * called on a disposed widget.
         */
        @Override
        void dispose() {
            Composite comp = this.label.getParent();
            this.leftSep.dispose();
            this.label.dispose();
            this.rightSep.dispose();
            comp.dispose();
        }
    }

    /**
     * One page row using the three overview columns: an arrow marking the current page, the page
     * number, and a link to the page, with an error or warning icon beside the link.
     */
    private class OverviewEntry extends OverviewItem {

        private final Label arrowLabel;
        private final Label indexLabel;
        private final ExtHyperlink hyperlink;
        private final ControlDecoration decoration;

        /**
         * These three flags are combined by update(); each setter stores its flag and repaints at
         * once, so the calls may come in any order.
         */
        private boolean isSelectable = false;
        private boolean isEnabled = true;
        private boolean isSelected = false;

        public OverviewEntry(Composite parent) {
            this.arrowLabel = new Label(parent, SWT.NONE);
            final Image rArrow = Activator.getDefault().getImage(Misc.class, "/images/misc/arrow_right.png");
            this.arrowLabel.setImage(rArrow);

            this.indexLabel = new Label(parent, SWT.NONE);

            this.hyperlink = new ExtHyperlink(parent, SWT.NONE);
            hyperlinkGroup.add(hyperlink);
            this.hyperlink.setText("");
            // The href holds the IWizardPage set by assignWizardPage, so activating the link asks
            // that page's own container to show it.
            this.hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    IWizardPage wizardPage = (IWizardPage) e.getHref();
                    wizardPage.getWizard().getContainer().showPage(wizardPage);
                }
            });
            GridDataFactory.swtDefaults().applyTo(hyperlink);

            // Placed right of the link and hidden until setMessage gets an error or warning.
            this.decoration = new ControlDecoration(hyperlink, SWT.RIGHT | SWT.CENTER);
            this.decoration.setMarginWidth(2);
        }

        public void setSelectable(boolean selectable) {
            this.isSelectable = selectable;
            update();
        }

        public void setEnabled(boolean enabled) {
            this.isEnabled = enabled;
            update();
        }

        public void setSelected(boolean selected) {
            this.isSelected = selected;
            update();
        }

        /**
         * The link is clickable only when the page is enabled, selectable and not the current
         * page, so the current page's own link is inert. A disabled page greys its number as well
         * as its link, while an enabled but unselectable page greys only its link.
         */
        private void update() {
            this.arrowLabel.setVisible(isSelected);

            if (isEnabled && isSelectable) {
                this.indexLabel.setForeground(null);
                hyperlink.setDisabledForeground(null);
                hyperlink.setEnabled(!isSelected);
            } else {
                Color color = hyperlink.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
                if (isEnabled) {
                    this.indexLabel.setForeground(null);
                } else {
                    this.indexLabel.setForeground(color);
                }
                hyperlink.setDisabledForeground(color);
                hyperlink.setEnabled(false);
            }
        }

        /**
         * The index is shown one-based with a trailing dot, for example index 3 gives "3.".
         */
        public void setText(int index, String text) {
            ArgChecks.notNull(text, "text");
            indexLabel.setText(index + ".");
            hyperlink.setText(text);
        }

        public void setToolTipText(String toolTipText) {
            hyperlink.setToolTipText(toolTipText);
        }

        public void assignWizardPage(IWizardPage wizardPage) {
            hyperlink.setHref(wizardPage);
        }

        /**
         * A null text hides the icon whatever the type, and types other than ERROR and WARNING
         * (NONE, INFORMATION) also hide it.
         */
        public void setMessage(int type, String text) {
            if (text == null) {
                this.decoration.hide();
            } else if (type == IMessageProvider.ERROR) {
                decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
                        FieldDecorationRegistry.DEC_ERROR).getImage());
                decoration.setDescriptionText(text);
                decoration.show();
            } else if (type == IMessageProvider.WARNING) {
                decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
                        FieldDecorationRegistry.DEC_WARNING).getImage());
                decoration.setDescriptionText(text);
                decoration.show();
            } else {
                decoration.hide();
            }
        }

        @Override
        void dispose() {
            this.arrowLabel.dispose();
            this.indexLabel.dispose();
            this.hyperlink.dispose();
            this.decoration.dispose();
        }
    }

    /**
     * The form body holding the overview rows; it is set by createOverviewArea and is the parent
     * of every OverviewItem.
     */
    private Composite overviewArea;

    /**
     * Shared styling for the entry links: default foreground and underline only on hover.
     */
    private HyperlinkGroup hyperlinkGroup;

    /**
     * The overview rows in display order, reconciled against the page chain by updateOverview.
     */
    private List<OverviewItem> overviewItems = new ArrayList<OverviewWizardDialogue.OverviewItem>();

    protected final Messages messages;

    /**
     * Messages are loaded for the locale of the active agent, so labels follow that agent and not
     * the JVM default locale.
     */
    public OverviewWizardDialogue(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
        Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
        this.messages = GlobalMessagesLoader.forLocale(locale);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The filter is registered on the whole Display, so it sees key presses before any focused
        // widget, and the shell's dispose listener removes it again.
        final Listener listener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                if (e.widget.isDisposed()) {
                    return;
                }

                // Alt+1 ... Alt+9 and Alt+0 jump to the first ten pages
                if ((e.stateMask & SWT.ALT) != 0 && e.character >= '0' && e.character <= '9') {
                    e.doit = false;
                    int index;
                    // Alt+1 gives index 0 and Alt+9 gives index 8, while Alt+0 gives index 9. With
                    // four pages, Alt+5 (index 4) is consumed but does nothing.
                    if (e.character > '0') {
                        index = e.character - '0' - 1;
                    } else {
                        index = 9;
                    }
                    if (getWizard().getPageCount() <= index) {
                        return;
                    }
                    IWizardPage[] pages = getWizard().getPages();
                    boolean allowed = true;
                    // The jump is allowed only if every page before the target can flip to its
                    // next page; for Alt+3 that means pages 0 and 1.
                    for (int i = 0; i < index; i++) {
                        if (!pages[i].canFlipToNextPage()) {
                            allowed = false;
                            break;
                        }
                    }
                    if (allowed) {
                        IWizardPage page = pages[index];
                        showPage(page);
                    }
                    return;
                }
            }
        };
        getShell().getDisplay().addFilter(SWT.KeyDown, listener);
        getShell().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                e.widget.getDisplay().removeFilter(SWT.KeyDown, listener);
            }
        });

        this.hyperlinkGroup = new HyperlinkGroup(parent.getDisplay());
        this.hyperlinkGroup.setForeground(null);
        this.hyperlinkGroup.setHyperlinkUnderlineMode(HyperlinkSettings.UNDERLINE_HOVER);

        // Three-column grid: row 1 holds a separator over columns 1 and 2, with the page area in
        // column 3 spanning rows 1 to 3. Row 2 holds the overview and a vertical separator, and
        // row 3 holds another separator over columns 1 and 2. The overview therefore sits to the
        // left of the page area.
        Composite dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        dialogArea.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).spacing(0, 0).create());

        new Label(dialogArea, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.FILL).span(2, 1).create());

        // The superclass builds the standard page area, including the progress monitor part,
        // inside this composite.
        Control wizardPageArea = super.createDialogArea(dialogArea);
        // When the wizard needs no progress monitor, excluding its control from the grid keeps it
        // from taking space.
        if (!getWizard().needsProgressMonitor() && getProgressMonitor() instanceof Control) {
            Object layoutData = ((Control) getProgressMonitor()).getLayoutData();
            if (layoutData instanceof GridData) {
                ((GridData) layoutData).exclude = true;
            }
        }
        wizardPageArea.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .span(1, 3).create());

        Control overviewArea = createOverviewArea(dialogArea);
        overviewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

        new Label(dialogArea, SWT.SEPARATOR | SWT.VERTICAL).setLayoutData(GridDataFactory.fillDefaults().create());
        new Label(dialogArea, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.FILL).span(2, 1).create());

        // Keeps the overview's selection, numbering and markers in step after every page switch.
        addPageChangedListener(new IPageChangedListener() {

            @Override
            public void pageChanged(PageChangedEvent event) {
                updateOverview();
            }
        });

        return dialogArea;
    }

    /**
     * Creates an overview of the wizard pages.
     *
     * @param parent
     *            the parent of the overview area
     * @return the form containing the overview area
     */
    protected Control createOverviewArea(final Composite parent) {
        final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                toolkit.dispose();
            }
        });
        Form form = toolkit.createForm(parent);
        form.setText(messages.getString("WD.Overview"));
        toolkit.decorateFormHeading(form);

        Composite body = form.getBody();
        body.setFont(JFaceResources.getDefaultFont());

        UIConstants.setColors(form.getHead());

        this.overviewArea = body;
        this.overviewArea.setData("FormWidgetFactory.drawBorder", "textBorder");
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
        this.overviewArea.setLayoutData(layoutData);
        // Three columns match the arrow, number and link of each OverviewEntry; section items span
        // all three.
        GridLayoutFactory.swtDefaults().spacing(5, 4).numColumns(3).applyTo(overviewArea);
        this.overviewArea.setBackgroundMode(SWT.INHERIT_DEFAULT);

        return form;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.FINISH_ID).setText(messages.getString("Button.Finish"));
        getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("Button.Cancel"));
    }

    @Override
    public void updateButtons() {
        // Reset the page history
        for (IWizardPage page : getWizard().getPages()) {
            page.setPreviousPage(null);
        }
        super.updateButtons();
        updateOverview();
    }

    /**
     * Runs in two passes over the page chain. The first makes the kinds of overviewItems match the
     * sequence the chain needs, and the second fills each item with page data and state. Pages A
     * (no section), B and C (section S), then D (no section) need Entry, Start, Entry, Entry, End,
     * Entry.
     */
    void updateOverview() {
        // test whether the number of OverviewItems currently in place is correct
        // walk through all wizard pages

        boolean currentPageReached = false;
        // Becomes false after the first page, from the current page onward, that cannot flip to
        // its next page; every later entry is then unselectable.
        boolean followingPagesSelectable = true;
        int itemIndex = 0;

        IWizardPage wizardPage = getWizard().getStartingPage();
        ExtendedWizard.Section section;
        ExtendedWizard.Section prevSection = null;
        // Existing items are reused while their kind matches. At the first mismatch every
        // remaining item is disposed, and from then on itemIndex is Integer.MAX_VALUE so each
        // later step appends a fresh item without reuse.
        do {
            section = null;
            if (getWizard() instanceof ExtendedWizard) {
                ExtendedWizard extWiz = (ExtendedWizard) getWizard();
                section = extWiz.getSectionFor(wizardPage);
            }
            // Sections are compared by identity. prevSection starts as null, so a first page
            // outside any section adds no section item. Leaving a section for no section adds an
            // End, and entering a section adds a Start, but moving straight from one section to
            // another adds only a Start.
            boolean sectionChanged = prevSection != section;

            OverviewItem item = null;
            if (sectionChanged && section == null) {
                // end of section, restore a 'section end' item
                if (itemIndex < overviewItems.size()) {
                    item = overviewItems.get(itemIndex);
                }

                if (!(item instanceof OverviewSectionEnd)) {
                    // drop all subsequent items
                    while (itemIndex < overviewItems.size()) {
                        overviewItems.remove(itemIndex).dispose();
                    }
                    item = null;
                }
                if (item == null) {
                    // create a new item
                    overviewItems.add(new OverviewSectionEnd(overviewArea));
                    this.overviewArea.layout();
                    itemIndex = Integer.MAX_VALUE;
                } else {
                    itemIndex++;
                }
            }

            if (sectionChanged && section != null) {
                // beginning of new section, restore a 'section start' item
                if (itemIndex < overviewItems.size()) {
                    item = overviewItems.get(itemIndex);
                }

                if (!(item instanceof OverviewSectionStart)) {
                    // drop all subsequent items
                    while (itemIndex < overviewItems.size()) {
                        overviewItems.remove(itemIndex).dispose();
                    }
                    item = null;
                }
                if (item == null) {
                    // create a new item
                    overviewItems.add(new OverviewSectionStart(overviewArea));
                    this.overviewArea.layout();
                    itemIndex = Integer.MAX_VALUE;
                } else {
                    itemIndex++;
                }
            }

            // If nothing is left at itemIndex, item may still hold the section item just handled;
            // the kind check below then discards it and a new entry is appended.
            if (itemIndex < overviewItems.size()) {
                item = overviewItems.get(itemIndex);
            }

            if (!(item instanceof OverviewEntry)) {
                // drop all subsequent items
                while (itemIndex < overviewItems.size()) {
                    overviewItems.remove(itemIndex).dispose();
                }
                item = null;
            }
            if (item == null) {
                // create a new item
                overviewItems.add(new OverviewEntry(overviewArea));
                this.overviewArea.layout();
                itemIndex = Integer.MAX_VALUE;
            } else {
                itemIndex++;
            }

            wizardPage = wizardPage.getNextPage();
            prevSection = section;
        } while (wizardPage != null);

        // drop all remaining items
        while (itemIndex < overviewItems.size()) {
            overviewItems.remove(itemIndex).dispose();
        }

        // walk through all wizard pages
        itemIndex = 0;
        int entryIndex = 0;
        wizardPage = getWizard().getStartingPage();
        prevSection = null;
        do {
            section = null;
            if (getWizard() instanceof ExtendedWizard) {
                ExtendedWizard extWiz = (ExtendedWizard) getWizard();
                section = extWiz.getSectionFor(wizardPage);
            }
            boolean sectionChanged = prevSection != section;

            if (sectionChanged && section == null) {
                // The section end carries no data, so it is only stepped over.
                overviewItems.get(itemIndex++);
            }

            if (sectionChanged && section != null) {
                OverviewSectionStart start = (OverviewSectionStart) overviewItems.get(itemIndex++);
                start.setTitle(section.getTitle());
                start.setToolTipText(section.getTooltip());
            }

            OverviewEntry entry = (OverviewEntry) overviewItems.get(itemIndex++);
            // Only entries are counted, so page numbers run 1, 2, 3 regardless of section rows.
            entryIndex++;
            entry.assignWizardPage(wizardPage);
            int messageType = IMessageProvider.NONE;
            String messageText = null;
            // An error message takes priority. Otherwise a normal message uses the page's own type
            // if it is an IMessageProvider, else NONE, which hides the marker.
            if (wizardPage.getErrorMessage() != null) {
                messageType = IMessageProvider.ERROR;
                messageText = wizardPage.getErrorMessage();
            } else {
                if (wizardPage.getMessage() != null) {
                    if (wizardPage instanceof IMessageProvider) {
                        IMessageProvider mp = (IMessageProvider) wizardPage;
                        messageType = mp.getMessageType();
                    } else {
                        messageType = IMessageProvider.NONE;
                    }
                    messageText = wizardPage.getMessage();
                }
            }
            entry.setMessage(messageType, messageText);
            entry.setText(entryIndex, wizardPage.getTitle());
            String toolTipText;
            // With a description the tooltip is the title, a colon, a line break and the
            // description; an empty or null description leaves just the title.
            if (wizardPage.getDescription() != null && !wizardPage.getDescription().equals("")) {
                toolTipText = wizardPage.getTitle() + ":\n" + wizardPage.getDescription();
            } else {
                toolTipText = wizardPage.getTitle();
            }
            entry.setToolTipText(toolTipText);

            // Every page up to and including the current one is selectable, since the user has
            // already passed through them.
            if (!currentPageReached) {
                if (getSelectedPage() == wizardPage) {
                    currentPageReached = true;
                }
                entry.setSelectable(true);
            }

            // Once the current page has been reached, following pages stay
            // selectable as long as the pages before them can flip to the next page.
            if (currentPageReached) {
                if (followingPagesSelectable) {
                    entry.setSelectable(true);
                    if (!wizardPage.canFlipToNextPage()) {
                        // this page is not finished, following pages are not available
                        followingPagesSelectable = false;
                    }
                } else {
                    entry.setSelectable(false);
                }
            }

            // Enablement is only read from ExtendedWizardPage; other pages keep the entry's
            // default of enabled.
            if (wizardPage instanceof ExtendedWizardPage) {
                entry.setEnabled(((ExtendedWizardPage) wizardPage).isEnabled());
            }
            entry.setSelected(getCurrentPage() == wizardPage);
            wizardPage = wizardPage.getNextPage();
            prevSection = section;
        } while (wizardPage != null);
    }

    @Override
    protected void backPressed() {
        // Steps back through previous pages until one is enabled; if none remains, the dialog
        // stays where it is.
        IWizardPage page = getCurrentPage();
        boolean isEnabled;
        do {
            page = page.getPreviousPage();
            if (page instanceof ExtendedWizardPage) {
                isEnabled = ((ExtendedWizardPage) page).isEnabled();
            } else {
                isEnabled = true;
            }
        } while (page != null && !isEnabled);

        if (page == null) {
            return;
        }
        showPage(page);
    }

    @Override
    protected void nextPressed() {
        // Same search as backPressed but forward through getNextPage, so Next passes over disabled
        // pages.
        IWizardPage page = getCurrentPage();
        boolean isEnabled;
        do {
            page = page.getNextPage();
            if (page instanceof ExtendedWizardPage) {
                isEnabled = ((ExtendedWizardPage) page).isEnabled();
            } else {
                isEnabled = true;
            }
        } while (page != null && !isEnabled);

        if (page == null) {
            return;
        }
        showPage(page);
    }

    /**
     * Disabled pages are refused here as well, which covers Back, Next, overview links and Alt
     * shortcuts alike.
     */
    @Override
    public void showPage(IWizardPage page) {
        if (page instanceof ExtendedWizardPage && !((ExtendedWizardPage) page).isEnabled()) {
            return; // ignore
        }
        super.showPage(page);
        // reset the previous page set by the super implementation
        page.setPreviousPage(null);
    }

    @Override
    protected void firePageChanging(PageChangingEvent event) {
        // The superclass notifies the registered listeners first. Pages that are themselves
        // IPageChangingListener instances are then asked as well, and any of them can veto by
        // clearing doit.
        super.firePageChanging(event);

        for (IWizardPage wizardPage : getWizard().getPages()) {
            if (wizardPage instanceof IPageChangingListener) {
                ((IPageChangingListener) wizardPage).handlePageChanging(event);
            }
        }
        // Leave and enter callbacks run only when the change has not been vetoed.
        if (!event.doit) {
            return;
        }
        for (IWizardPage wizardPage : getWizard().getPages()) {
            if (wizardPage instanceof ExtendedWizardPage
                    && (wizardPage == event.getCurrentPage() || wizardPage == event.getTargetPage())) {
                // Direction comes from the positions of the two pages in getPages(). Moving from
                // index 1 to index 3 gives forward true, while moving from 3 to 1 gives false.
                int sourceIndex = -1;
                int targetIndex = -1;
                IWizardPage[] allPages = getWizard().getPages();
                for (int k = 0; k < allPages.length; k++) {
                    if (allPages[k] == event.getCurrentPage()) {
                        sourceIndex = k;
                    } else if (allPages[k] == event.getTargetPage()) {
                        targetIndex = k;
                    }
                }
                boolean forward = targetIndex > sourceIndex;
                if (wizardPage == event.getCurrentPage()) {
                    ((ExtendedWizardPage) wizardPage).pageLeave(forward);
                } else if (wizardPage == event.getTargetPage()) {
                    ((ExtendedWizardPage) wizardPage).pageEnter(forward);
                }
            }
        }
    }

    @Override
    protected void finishPressed() {
        // Finishing counts as leaving the current page forwards, so the page gets its
        // pageLeave(true) before the wizard's finish runs.
        if (getCurrentPage() != null && getCurrentPage() instanceof ExtendedWizardPage) {
            ExtendedWizardPage page = (ExtendedWizardPage) getCurrentPage();
            page.pageLeave(true);
        }
        super.finishPressed();
    }

    /**
     * Hyperlink that can hold a separate colour for its disabled state; OverviewEntry.update sets
     * it to the system shadow colour or null.
     */
    static class ExtHyperlink extends Hyperlink {
        private boolean paintingText = false;
        private Color disabledForeground;

        /**
         * Creates a hyperlink inside a parent container.
         *
         * @param parent
         *            the parent container
         * @param style
         *            the style
         */
        public ExtHyperlink(Composite parent, int style) {
            super(parent, style);
        }

        public Color getDisabledForeground() {
            return disabledForeground;
        }

        public void setDisabledForeground(Color disabledForeground) {
            this.disabledForeground = disabledForeground;
        }

        @Override
        public Color getForeground() {
            if (paintingText) {
                return getTextColor();
            }
            return super.getForeground();
        }

        @Override
        public Color getBackground() {
            if (paintingText) {
                return getTextColor();
            }
            return super.getBackground();
        }

        private Color getTextColor() {
            return (!isEnabled() && disabledForeground != null ? disabledForeground : super.getForeground());
        }
    }
}
