/*
 * Shows the base attributes of one worklist item in a three-column form section and writes the
 * user's edits back to that item. The title is read-only. The individual title and description are
 * committed when their fields lose focus, but only if the text changed. The due date is picked
 * through a dialog. The priority combo maps each entry's text to its integer value through widget
 * data. Each edit changes itemShown and then calls updateItem, which passes the item to the
 * provider. Calling showItem with null blanks every field.
 */
package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.model.globals.WorklistConstants.Priority;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.dialogs.DateTimeDialog;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.util.i18n.Messages;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Section that displays base attributes of the worklist item.
 * 
 */
public class AttributeSection extends AbstractWorklistItemPropertySection implements SelectionListener {

	/** the text field for the title */
	private Text txtTitle;

	/** the text field for the individual title */
	Text txtIndividualTitle;

	/** the description field */
	Text txtDescription;

	/** the label for the individual due date */
	private Label lblIndividualDueDate;

	/** the button for changing the individual due date */
	private Button btnIndividualDueDate;

	/** the combo for the individual priority */
	private Combo cmbIndividualPriority;

	/** the label for the activation date */
	private Label lblActivationDate;
	
	/**
	 * Resolved from the active agent's locale and used for every label, the "none" placeholder and
	 * the due-date dialog texts.
	 */
	private final Messages messages;
	/**
	 * Standard constructor.
	 * 
	 * @param parent
	 *          the parent widget
	 * @param toolkit
	 *          the underlying toolkit
	 * @param style
	 *          the widget style bits.
	 * @param form
	 *          the form we are adding to (used to reflow)
	 * @param provider
	 *          the worklist table widget provider
	 */
	public AttributeSection(Composite parent, FormToolkit toolkit, int style, ScrolledForm form,
			WorklistTableWidgetProvider provider) {
		// The superclass creates the section and its client composite, so the title text and
		// client layout can only be set after this call.
		super(parent, toolkit, style, form, provider);
			Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
			this.messages = WorklistViewMessagesLoader.forLocale(locale);
		this.section.setText(this.messages.getString("ASAttributes", new Object[0]));

		TableWrapLayout clientLayout = new TableWrapLayout();
		// Each row is a label plus a field spanning the other two columns. The due-date row
		// instead uses all three cells for label, value and button.
		clientLayout.numColumns = 3;
		this.client.setLayout(clientLayout);
		// Title
		toolkit.createLabel(this.client, this.messages.getString("ASTitle", new Object[0]));
		this.txtTitle = toolkit.createText(this.client, "", SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
		this.txtTitle.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP, 1, 2));

		// Individual Title
		toolkit.createLabel(this.client, this.messages.getString("ASIndividualTitle", new Object[0]));
		this.txtIndividualTitle = toolkit.createText(this.client, "", SWT.BORDER);
		this.txtIndividualTitle.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP, 1, 2));
		// On focus loss the text is compared with the stored individual title and committed only
		// if it differs. A null stored title counts as different, so leaving an empty field stores
		// "" and triggers an update.
		this.txtIndividualTitle.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// nothing to do here
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (AttributeSection.this.itemShown != null && !AttributeSection.this.txtIndividualTitle.getText()
						.equals(AttributeSection.this.itemShown.getIndividualTitle())) {
					AttributeSection.this.itemShown.setIndividualTitle(AttributeSection.this.txtIndividualTitle.getText());
					updateItem();
				}

			}

		});

		// Description
		toolkit.createLabel(this.client, this.messages.getString("ASDescription", new Object[0]));
		this.txtDescription = toolkit.createText(this.client, "", SWT.BORDER);
		this.txtDescription.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.TOP, 1, 2));
		// The comparison is against the individual description, while showItem may have shown the
		// general description as a fallback. Leaving the field in that case stores the shown text
		// as the individual description.
		this.txtDescription.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// nothing to do here
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (AttributeSection.this.itemShown != null && !AttributeSection.this.txtDescription.getText()
						.equals(AttributeSection.this.itemShown.getIndividualDescription())) {
					AttributeSection.this.itemShown.setIndividualDescription(AttributeSection.this.txtDescription.getText());
					updateItem();
				}
			}

		});

		Label lblDueDateTitle = toolkit.createLabel(this.client, this.messages.getString("ASIndividualDueDate", new Object[0]));
		lblDueDateTitle.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
		this.lblIndividualDueDate = toolkit.createLabel(this.client, "");
		this.lblIndividualDueDate.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
		this.btnIndividualDueDate = toolkit.createButton(this.client, this.messages.getString("ASSelectBtn", new Object[0]), SWT.FLAT);
		this.btnIndividualDueDate.setLayoutData(new TableWrapData(TableWrapData.RIGHT));
		// Button clicks and combo selections both go to widgetSelected, which tells them apart by
		// the event's source widget.
		this.btnIndividualDueDate.addSelectionListener(this);

		// Priority
		Label lblPriorityTitle = toolkit.createLabel(this.client, this.messages.getString("ASIndividualPriority", new Object[0]));
		lblPriorityTitle.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
		this.cmbIndividualPriority = new Combo(this.client, SWT.FLAT | SWT.BORDER | SWT.READ_ONLY);
		toolkit.adapt(this.cmbIndividualPriority, true, false);
		// The combo is created directly rather than through the toolkit, so the toolkit's text
		// border is requested explicitly when it draws borders itself.
		if (toolkit.getBorderStyle() == SWT.BORDER) {
			this.cmbIndividualPriority.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		}
		this.cmbIndividualPriority.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP, 1, 2));
		this.cmbIndividualPriority.addSelectionListener(this);

		toolkit.createLabel(this.client, this.messages.getString("ASActivationDate", new Object[0]));
		this.lblActivationDate = toolkit.createLabel(this.client, "");
		this.lblActivationDate.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
	}

	@Override
	public void showItem(ClientWorklistItem item) {
		super.showItem(item);
		if (item != null) {
			String persTitle = item.getIndividualTitle();
			this.txtTitle.setText(item.getTitle());
			// A null individual title is shown as an empty field.
			this.txtIndividualTitle.setText(persTitle == null ? "" : persTitle);
			String persDescription = item.getIndividualDescription();
			// An individual description is shown only if it is non-empty; otherwise the general
			// description is shown, or "" if that is null.
			if (persDescription != null && persDescription.length() > 0) {
				this.txtDescription.setText(persDescription);
			} else {
				this.txtDescription.setText(Optional.ofNullable(item.getDescription()).orElse(""));
			}

			// Uses a medium date and a short time in the agent's locale. The same format is used
			// for the activation date below.
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
					Activator.getDefault().getFullService().getActiveAgent().getLocale());
			// A value of zero or less means no due date and shows the "none" text. Any other value
			// is treated as epoch milliseconds.
			String txt = item.getIndividualDueDate() <= 0 ? this.messages.getString("ASNone", new Object[0]) : formatter.format(new Date(item.getIndividualDueDate()));
			this.lblIndividualDueDate.setText(txt);

			// The entries are rebuilt on every call so that a non-standard individual priority can
			// be placed among the standard ones.
			this.cmbIndividualPriority.removeAll();
			boolean individualPrioAdded = false;
			int individualPrio = item.getIndividualPriority();
			String indPrioText = Priority.toString(individualPrio, this.messages.getLocale());

			// Fill possible list of priorities according to the priority
			for (Priority prio : Priority.values()) {
				if (individualPrio < prio.getPriority() && !individualPrioAdded) {
					this.cmbIndividualPriority.add(indPrioText);
					cmbIndividualPriority.setData(indPrioText, individualPrio);
					individualPrioAdded = true;
				}

				String prioText = Priority.toString(prio.getPriority(), this.messages.getLocale());
				this.cmbIndividualPriority.add(prioText);
				cmbIndividualPriority.setData(prioText, prio.getPriority());

				if (prio.getPriority() == individualPrio)
					individualPrioAdded = true;
			}

			// Reached when the priority is larger than every enum value, so it is appended at the
			// end.
			if (!individualPrioAdded) {
				this.cmbIndividualPriority
						.add(Priority.toString(item.getIndividualPriority(), this.messages.getLocale()));
				cmbIndividualPriority.setData(indPrioText, individualPrio);
			}
			// Selects the item's priority by its display text.
			this.cmbIndividualPriority.setText(indPrioText);

			txt = item.getActivationDate() <= 0 ? this.messages.getString("ASNone", new Object[0]) : formatter.format(new Date(item.getActivationDate()));
			this.lblActivationDate.setText(txt);

			// Returns early so the clearing code below runs only for a null item.
			return;
		}

		// A null item leaves every field blank and the combo empty.
		this.txtTitle.setText("");
		this.txtIndividualTitle.setText("");
		this.txtDescription.setText("");
		this.lblIndividualDueDate.setText("");
		this.cmbIndividualPriority.setText("");
		this.cmbIndividualPriority.removeAll();
		this.lblActivationDate.setText("");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse
	 * .swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.
	 * events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == this.btnIndividualDueDate) {
			// With no item shown, the due-date button does nothing.
			if (this.itemShown == null) {
				return;
			}
			Date date = null;
			// A due date of zero or less opens the dialog with a null date.
			if (this.itemShown.getIndividualDueDate() > 0)
				date = new Date(this.itemShown.getIndividualDueDate());
			DateTimeDialog diag = new DateTimeDialog(getShell(), date, this.messages.getString("DueDateTitle", new Object[0]), 
					this.messages.getString("NoDueDate", new Object[0]), this.messages.getString("DueDateIn", new Object[0]), this.messages.getString("DueDateAt", new Object[0]));
			diag.open();
			// Any result other than OK leaves the item unchanged.
			if (diag.getReturnCode() != Dialog.OK) {
				return;
			}

			// Area 0 of the dialog clears the due date by storing 0, which is displayed as "none".
			if (diag.getCurrentArea() == 0)
				this.itemShown.setIndividualDueDate(0);
			else
				this.itemShown.setIndividualDueDate(diag.getResultDate().getTime());
			// The item is pushed to the provider before the label is refreshed from the stored
			// value.
			updateItem();

			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
					Activator.getDefault().getFullService().getActiveAgent().getLocale());
			String txt = this.itemShown.getIndividualDueDate() <= 0 ? this.messages.getString("ASNone", new Object[0]) : formatter.format(new Date(
					this.itemShown.getIndividualDueDate()));
			this.lblIndividualDueDate.setText(txt);
		} else if (e.widget == this.cmbIndividualPriority) {
			// Reads back the integer stored under the selected text in showItem. If the text has
			// no Integer mapped to it, the priority is left unchanged.
			Object data = this.cmbIndividualPriority.getData(this.cmbIndividualPriority.getText());
			if (data instanceof Integer) {
				this.itemShown.setIndividualPriority((Integer) data);
				updateItem();
			}
		}
	}
}
