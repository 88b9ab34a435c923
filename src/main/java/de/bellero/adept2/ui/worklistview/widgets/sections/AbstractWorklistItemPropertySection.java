package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Abstract parent class for {@link ClientWorklistItem} property sections.
 * 
 */
public abstract class AbstractWorklistItemPropertySection extends Composite implements WorklistItemPropertySection {

	/** the section */
	protected Section section;

	/** the client composite */
	protected Composite client;

	/** the toolkit */
	protected FormToolkit toolkit;

	/** the shown item */
	protected ClientWorklistItem itemShown;

	// the form
	protected ScrolledForm form;

	/** the worklist table widget provider */
	private final WorklistTableWidgetProvider provider;

	/**
	 * 
	 * Base constructor.
	 * 
	 * @param parent
	 *          the parent widget.
	 * @param toolkit
	 *          the {@link FormToolkit}.
	 * @param style
	 *          the widget style bits
	 * @param form
	 *          the form we are adding to (used to reflow)
	 * @param provider
	 *          the worklist table widget provider
	 */
	AbstractWorklistItemPropertySection(Composite parent, FormToolkit toolkit, int style, ScrolledForm form,
			WorklistTableWidgetProvider provider) {
		// The provider is kept only for updateItem. No item is shown until showItem is called.
		super(parent, style);
		this.toolkit = toolkit;
		this.provider = provider;
		this.itemShown = null;
		this.form = form;

		setLayout(new TableWrapLayout());
		toolkit.adapt(this);

		// create the section
		this.section = this.toolkit.createSection(this, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
		this.section.setForeground(UIConstants.getForegroundColor());
		this.section.setFont(new Font(null, "Arial", 14, SWT.BOLD));
		this.section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		// create the client (may be changed by subclasses)
		this.client = this.toolkit.createComposite(this.section);
		this.section.setClient(this.client);

		// The section is created with the EXPANDED style but starts collapsed; callers use
		// setExpanded to open it.
		this.section.setExpanded(false);

		// re-apply the expansion state once the pending events have been processed
		this.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The runnable runs after the constructor has returned, and the section may have
				// been disposed in between. Touching a disposed widget throws.
				if (!AbstractWorklistItemPropertySection.this.section.isDisposed()) {
					AbstractWorklistItemPropertySection.this.section
							.setExpanded(AbstractWorklistItemPropertySection.this.section.isExpanded());
				}
			}
		});
	}

	/**
	 * Reflow this section's parent and siblings
	 * {@link ScrolledForm#reflow(boolean)}
	 */
	protected void reflow() {
		// Without a form there is nothing to reflow, so the call does nothing.
		if (this.form != null) {
			this.form.reflow(true);
		}
	}

	/**
	 * @return <code>true</code> iff the section is expanded.
	 */
	@Override
	public boolean isExpanded() {
		return this.section.isExpanded();
	}

	/**
	 * Expand or collapse the section.
	 * 
	 * @param state
	 *          the state to set (<code>true</code> for expanded sections)
	 */
	@Override
	public void setExpanded(boolean state) {
		this.section.setExpanded(state);
	}

	/**
	 * Shows the information found in <code>item</code>.
	 * <p>
	 * In most cases, additional updates are necessary.
	 * </p>
	 * 
	 * @param item
	 */
	@Override
	public void showItem(ClientWorklistItem item) {
		// Only records the item, which may be null. Subclasses fill their widgets after calling
		// this.
		this.itemShown = item;
	}

	/**
	 * Updates the shown item to reflect the changes done in the GUI
	 */
	protected void updateItem() {
		// With no item shown, nothing is sent to the provider.
		if (this.itemShown != null) {
			this.provider.updateItem(this.itemShown);
		}
	}
}
