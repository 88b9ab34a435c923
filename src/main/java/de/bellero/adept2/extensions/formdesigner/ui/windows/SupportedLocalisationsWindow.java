/*
 * Modal dialog for choosing the set of locales a form supports, seeded from
 * SupportedLocalisationsProperties. Picking a locale in the select adds a row with its identifier
 * and English display name, unless that identifier is already listed. Remove deletes the selected
 * row. A list of identifiers is kept in step with the table on every add and remove to detect
 * duplicates. After the window closes, wasConfirmed tells whether OK or Cancel closed it, and
 * getLocales parses the rows back into Locale objects.
 */
package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.model.properties.SupportedLocalisationsProperties;
import de.bellero.adept2.extensions.formdesigner.ui.base.LocaleNativeSelect;
import de.bellero.adept2.util.LocaleTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SupportedLocalisationsWindow extends Window {

	private VerticalLayout mainLayout;
	private HorizontalLayout actionBar;
	private LocaleNativeSelect localeCb;
	private Button removeButton;
	private Table localeTable;
	private HorizontalLayout bottomActionBar;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Locale.toString identifiers of the rows currently in the table, for example en_GB, used for
	 * the duplicate check.
	 */
	private List<String> knownLocaleIdentifier;

	/**
	 * Set true only by OK and false by Cancel; it stays false if the window is closed any other
	 * way.
	 */
	private boolean confirmed;

	public SupportedLocalisationsWindow(SupportedLocalisationsProperties supportedLocalisationsProperties) {
		buildMainLayout();
		setContent(mainLayout);

		setCaption("Supported Localisations");

		setWidth(500, UNITS_PIXELS);
		setHeight(500, UNITS_PIXELS);
		setModal(true);
		center();

		// Initial rows use the current row count as item id, so the first locale gets 0, the
		// second 1, and so on.
		knownLocaleIdentifier = new ArrayList<String>();
		for (Locale locale : supportedLocalisationsProperties.getLocales()) {
			String localeIdentifier = locale.toString();
			localeTable.addItem(new Object[] { localeIdentifier, locale.getDisplayName(Locale.ENGLISH) }, localeTable
					.getItemIds().size());
			knownLocaleIdentifier.add(localeIdentifier);
		}
	}

	private void buildMainLayout() {
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);

		// select box for localeCb
		localeCb = new LocaleNativeSelect();
		localeCb.setImmediate(true);
		localeCb.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// A null value comes from the reset below, which this listener also receives.
				Object value = localeCb.getValue();
				if (value != null) {
					Locale locale = (Locale) value;
					String localeIdentifier = locale.toString();
					if (!knownLocaleIdentifier.contains(localeIdentifier)) {
						localeTable.addItem(
								new Object[] { locale.toString(), locale.getDisplayName(Locale.ENGLISH) },
								localeIdentifier);
						knownLocaleIdentifier.add(localeIdentifier);
					}
					// Resetting the select makes it a one-shot add control, so the same locale can
					// be picked again later.
					localeCb.setValue(null);
				}
			}
		});

		removeButton = new Button();
		removeButton.setEnabled(false);
		removeButton.setCaption("Remove");
		removeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Object value = localeTable.getValue();
				if (value != null) {
					// The identifier is read from the row's Identifier cell rather than from the
					// item id, because initial rows have numeric ids and added rows have
					// identifier ids.
					knownLocaleIdentifier.remove(localeTable.getItem(value).getItemProperty("Identifier").getValue());
					localeTable.removeItem(value);
				}
			}
		});

		actionBar = new HorizontalLayout();
		actionBar.setSizeUndefined();
		actionBar.setSpacing(true);
		actionBar.addComponent(new Label("Add localisation: "));
		actionBar.addComponent(localeCb);
		actionBar.addComponent(removeButton);

		// table
		localeTable = new Table();
		localeTable.setSizeFull();
		localeTable.setSelectable(true);
		localeTable.addContainerProperty("Identifier", String.class, null);
		localeTable.addContainerProperty("Name", String.class, null);
		localeTable.setColumnWidth("Identifier", 100);
		localeTable.addListener(new ItemClickEvent.ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent event) {
				Object value = localeTable.getValue();
				// Remove is enabled unless the clicked row equals the current table value. With
				// nothing or another row selected, the result is enabled; clicking the row that is
				// already the value gives disabled.
				boolean enabled = value == null || !value.equals(event.getItemId());
				removeButton.setEnabled(enabled);
			}
		});

		// buttons
		confirmButton = new Button("OK");
		confirmButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				confirmed = true;
				close();
			}
		});
		cancelButton = new Button("Cancel");
		cancelButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				confirmed = false;
				close();
			}
		});
		bottomActionBar = new HorizontalLayout();
		bottomActionBar.setSizeUndefined();
		bottomActionBar.setSpacing(true);
		bottomActionBar.addComponent(confirmButton);
		bottomActionBar.addComponent(cancelButton);

		// add components to layout
		Label hl = new Label("Select the localisations to be supported by this form");
		mainLayout.addComponent(hl);
		mainLayout.addComponent(actionBar);
		mainLayout.addComponent(localeTable);
		mainLayout.addComponent(bottomActionBar);
		// The OK and Cancel buttons sit at the right edge, and the table takes all remaining
		// height.
		mainLayout.setComponentAlignment(bottomActionBar, Alignment.MIDDLE_RIGHT);
		mainLayout.setExpandRatio(localeTable, 1f);
	}

	public boolean wasConfirmed() {
		return confirmed;
	}

	/**
	 * Parses each Identifier cell with LocaleTools and returns the locales in container order; an
	 * empty table gives an empty list. It reads the table whether or not the dialog was confirmed.
	 */
	public List<Locale> getLocales() {
		List<Locale> locales = new ArrayList<Locale>();
		Container container = localeTable.getContainerDataSource();
		Collection<?> itemIds = container.getItemIds();
		for (Object itemId : itemIds) {
			Item item = container.getItem(itemId);
			locales.add(LocaleTools.parseLocaleString((String) item.getItemProperty("Identifier").getValue()));
		}
		return locales;
	}
}
