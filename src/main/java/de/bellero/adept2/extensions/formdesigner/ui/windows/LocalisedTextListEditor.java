/*
 * Shows a list of localized texts as rows of a TreeTable, with Key and Value columns plus one
 * column per available locale, and lets the user edit cells and add, remove and reorder rows. The
 * constructor fills the rows from the given texts, and the buttons in buildMainLayout change the
 * table directly. OK and Close both close the window and record the choice in confirmed.
 * Afterwards a caller reads wasConfirmed and getLocalisedTexts, which builds new LocalisedText
 * objects from the rows in their current order.
 */
package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Simple localized list editor to edit a list of localized texts.
 * 
 *
 */
public class LocalisedTextListEditor extends Window 
{
	private VerticalLayout mainLayout;
	
	//Action bar at the top
	private HorizontalLayout actionBar;
	
	//Buttons in the action bar
	private Button addButton;
	Button removeButton;
	Button upButton;
	Button downButton;
	
	//The treetable component
	TreeTable itemsTable;
	
	//Action bar at the bottom
	private HorizontalLayout bottomActionBar;
	
	//Buttons in the action bar
	private Button confirmButton;
	private Button closeButton;
	
	private List<Locale> availableLocales; 
	/**
	 * Starts false, and only the OK listener sets it to true, so closing the window any other way
	 * reads as not confirmed.
	 */
	boolean confirmed;
	
	public LocalisedTextListEditor(List<LocalisedText> localisedTexts, List<Locale> availableLocales, String caption) {
		super(caption);
		
		// This must be assigned before buildMainLayout runs, because that method reads the list to
		// create the locale columns.
		this.availableLocales = availableLocales;
		
		//Create layout instances
		buildMainLayout();
		setContent(mainLayout);

		setWidth(600.0f, UNITS_PIXELS);
		setHeight(300.0f, UNITS_PIXELS);
		
		setModal(true);
		center();
		
		Container.Hierarchical containerDataSource = itemsTable.getContainerDataSource();
		//Add an item with the translations for each localized text
		for(LocalisedText localisedText : localisedTexts)
		{
			// During construction rows are only appended, so the row count is a free id: three
			// texts get ids 0, 1 and 2.
			int index = itemsTable.getItemIds().size();
			Item item = containerDataSource.addItem(index);
			
			// Disallowing children keeps every row flat in the tree table, so no row shows an
			// expand control.
			itemsTable.setChildrenAllowed(index, false);
			
			item.getItemProperty("Key").setValue(localisedText.getKey());
			item.getItemProperty("Value").setValue(localisedText.getValue());
			
			for(Pair<Locale, String> translation : localisedText.getTranslations())
			{
				String localeString = translation.getFirst().toString();
				// Only locales passed in as available have a column, so a translation for any
				// other locale is not shown and is not returned by getLocalisedTexts.
				if(containerDataSource.getContainerPropertyIds().contains(localeString))
				{
					item.getItemProperty(localeString).setValue(translation.getSecond());
				}
			}
		}
	}
	
	private void buildMainLayout()
	{
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		
		itemsTable = new TreeTable();
		itemsTable.addContainerProperty("Key", String.class, null);
		itemsTable.addContainerProperty("Value", String.class, null);
		
		for(Locale locale : availableLocales)
		{
			// Locale columns default to an empty string rather than null and are keyed by
			// Locale.toString, such as "en_US", while the header shows the English display name.
			itemsTable.addContainerProperty(locale.toString(), String.class, "");
			itemsTable.setColumnHeader(locale.toString(), locale.getDisplayName(Locale.ENGLISH));
		}
		itemsTable.setSelectable(true);
		itemsTable.setEditable(true);
		itemsTable.setSizeFull();
		itemsTable.setColumnWidth("Key", 200);
		itemsTable.setColumnWidth("Value", 300);
		
		itemsTable.addListener(new ItemClickEvent.ItemClickListener() {
			public void itemClick(ItemClickEvent event) {
				Object value = itemsTable.getValue();
				// When the clicked row equals the current value, the code treats the click as
				// deselecting it and disables the buttons; a click on any other row enables them.
				boolean enabled = value == null || !value.equals(event.getItemId());
				
				removeButton.setEnabled(enabled);
				
				Container containerDataSource = itemsTable.getContainerDataSource();
				// moveItemUp and moveItemDown cast the container to HierarchicalContainer, so
				// those buttons are enabled only when the cast holds.
				boolean hierarchicalContainer = containerDataSource instanceof HierarchicalContainer;
				upButton.setEnabled(enabled && hierarchicalContainer);
				downButton.setEnabled(enabled && hierarchicalContainer);
			}
		});
		
		actionBar = new HorizontalLayout();
		actionBar.setSpacing(true);
		actionBar.setSizeUndefined();
		
		addButton = new Button("Add Item");
		addButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				
				addNewItem();
			}
		});

		removeButton= new Button("Remove Item");
		removeButton.setEnabled(false);
		removeButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
			
				if(itemsTable.getValue() != null)
				{
					removeItem();
				}
			}
		});
		
		upButton = new Button("Up");
		upButton.setEnabled(false);
		upButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				moveItemUp();
				
			}
		});
		
		downButton = new Button("Down");
		downButton.setEnabled(false);
		downButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				moveItemDown();
				
			}
		});
		
		actionBar.addComponent(addButton);
		actionBar.addComponent(removeButton);
		actionBar.addComponent(upButton);
		actionBar.addComponent(downButton);
		
		confirmButton = new Button("OK");
		confirmButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				confirmed = true;
				close();
			}
		});
		
		closeButton= new Button("Close");
		closeButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				confirmed = false;
				close();
			}
		});
		
		//Button bar
		bottomActionBar = new HorizontalLayout();
		bottomActionBar.setSpacing(true);
		bottomActionBar.addComponent(confirmButton);
		bottomActionBar.addComponent(closeButton);
		
		mainLayout.addComponent(actionBar);
		mainLayout.addComponent(itemsTable);
		mainLayout.addComponent(bottomActionBar);
		mainLayout.setComponentAlignment(bottomActionBar, Alignment.MIDDLE_RIGHT);
		mainLayout.setExpandRatio(itemsTable, 1.0f);
	}
	
	protected void addNewItem() {
		// Example: with ids 0, 1 and 2, removing 1 leaves a size of 2, which is still in use, so
		// the loop moves on to 3.
		int newId = itemsTable.getItemIds().size();
		// after removals the item count may already be in use as an id
		while(itemsTable.containsId(newId))
			newId++;
		Item newItem = itemsTable.getContainerDataSource().addItem(newId);
		
		itemsTable.setChildrenAllowed(newId, false);
		
		newItem.getItemProperty("Key").setValue("key");
		newItem.getItemProperty("Value").setValue("value");
	}
	
	protected void removeItem() {
		Object selectedItemId = itemsTable.getValue();
		if(selectedItemId != null)
			itemsTable.getContainerDataSource().removeItem(itemsTable.getValue());
	}
	
	protected void moveItemUp() {
		Object selectedItemId = itemsTable.getValue();
		if(selectedItemId != null)
		{
			// moveAfterSibling places the item after the given sibling, so moving up one step
			// targets the row two places before. With rows A, B, C and C selected, the target is A
			// and the order becomes A, C, B.
			Object newPredecessor = itemsTable.prevItemId(itemsTable.prevItemId(selectedItemId));
			
			HierarchicalContainer containerDataSource = (HierarchicalContainer) itemsTable.getContainerDataSource();
			
			containerDataSource.moveAfterSibling(selectedItemId, newPredecessor);
		}
	}

	protected void moveItemDown() {
		Object selectedItemId = itemsTable.getValue();
		if(selectedItemId != null)
		{
			// The last row has no successor, so it is left where it is.
			if(!selectedItemId.equals(itemsTable.lastItemId()))
			{
				// Placing the row after its successor swaps the two: with A, B, C and A selected,
				// the order becomes B, A, C.
				Object newPredecessor = itemsTable.nextItemId(selectedItemId);
				
				HierarchicalContainer containerDataSource = (HierarchicalContainer) itemsTable.getContainerDataSource();
				
				containerDataSource.moveAfterSibling(selectedItemId, newPredecessor);
			}
		}
	}
	
	/**
	 * Returns whether the user has confirmed the data. 
	 */
	public boolean wasConfirmed()
	{
		return this.confirmed;
	}

	/**
	 * Gets a list of localized texts which were specified by the user.
	 * 
	 * @return the localized texts of all items
	 */
	public List<LocalisedText> getLocalisedTexts()
	{
		List<LocalisedText> result = new ArrayList<LocalisedText>();
		
		// Item ids come back in display order, so moves made with Up and Down carry over into the
		// order of the result.
		for(Object itemId : itemsTable.getItemIds())
		{
			LocalisedText localisedText = new LocalisedText();
			
			Item item = itemsTable.getContainerDataSource().getItem(itemId);
			
			for(Object propertyId : item.getItemPropertyIds())
			{
				
				Object propertyValue = item.getItemProperty(propertyId).getValue();
				
				// Null and empty cells are skipped, so a blank translation is not added, and a
				// blank key or value is never set on the new object.
				if(propertyValue != null && StringTools.hasValue((String) propertyValue))
				{
					String stringValue = (String) propertyValue;
					
					
					if(propertyId.equals("Key"))
					{
						localisedText.setKey(stringValue);
					}
					else if(propertyId.equals("Value"))
					{ 
						localisedText.setValue(stringValue);
					}
					else
					{
						// Any property other than Key and Value is a locale column, whose id is
						// parsed back into a Locale from its toString form.
						Locale locale = LocaleTools.parseLocaleString((String) propertyId);
						
						localisedText.getTranslations().add(new Pair<Locale, String>(locale, stringValue));
					}
				}
			}
			
			// Each row produces a new object rather than one of the objects passed to the
			// constructor, so the result always has one entry per row.
			result.add(localisedText);
		}
		
		return result;
	}

}
