package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Item;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Locale;

/**
 * Simple localized text editor to edit the translations to a localized text.
 * 
 *
 */
public class LocalisedTextEditor extends Window 
{
	private VerticalLayout mainLayout;
	
	
	//Textfield
	private TextField valueTextField;
	
	//The translation table
	private Table translationTable;
	
	//Action bar at the bottom
	private HorizontalLayout bottomActionBar;
	
	//Buttons in the action bar
	private Button confirmButton;
	private Button closeButton;
	
	private List<Locale> translatableLocales; 
	private LocalisedText localisedText;
	
	/**
	 * Rows are keyed by the locale's string form, so that translations can be matched back to them
	 * by that same key.
	 */
	public LocalisedTextEditor(LocalisedText localisedText, List<Locale> translatableLocales, String caption) {
		super(caption);
		
		this.localisedText = localisedText;
		this.translatableLocales = translatableLocales;
		
		//Create layout instances
		buildMainLayout();
		setContent(mainLayout);

		setWidth(500.0f, UNITS_PIXELS);
		setHeight(500.0f, UNITS_PIXELS);
		
		setModal(true);
		center();
		
		//Add the translatable locales to the translation table without translation initially
		for(Locale locale : translatableLocales)
		{
			String localeString = locale.toString();
			// Every translatable locale gets a row, even without a translation, so the user can
			// add one.
			translationTable.addItem(new Object[]{localeString, ""}, localeString);
			Item item = translationTable.getItem(localeString);
			//only the translation can be edited
			item.getItemProperty("Locale").setReadOnly(true);
		}
		
		//Overwrite translation with the one from the localized text object
		for(Pair<Locale, String> translation : localisedText.getTranslations())
		{
			String localeString = translation.getFirst().toString();
			Item item = translationTable.getItem(localeString);
			// Translations whose locale is not in translatableLocales have no row and are skipped.
			// save() rebuilds the translations from the rows only, so these are not kept when OK
			// is pressed.
			if(item != null)
				item.getItemProperty("Translation").setValue(translation.getSecond());
		}
		
		//Set value from the retrieved localized text object
		valueTextField.setValue(localisedText.getValue());
	}
	
	private void buildMainLayout()
	{
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		
		valueTextField = new TextField("Value");
		
		translationTable = new Table("Translations");
		translationTable.addContainerProperty("Locale", String.class, null);
		translationTable.addContainerProperty("Translation", String.class, null);
		translationTable.setSelectable(true);
		translationTable.setEditable(true);
		translationTable.setSizeFull();
		
		confirmButton = new Button("OK");
		confirmButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				//Store the input in the localized text and close the window.
				save();
				close();
			}
		});
		
		closeButton= new Button("Close");
		closeButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				close();
			}
		});
		
		//Button bar
		bottomActionBar = new HorizontalLayout();
		bottomActionBar.setSpacing(true);
		bottomActionBar.addComponent(confirmButton);
		bottomActionBar.addComponent(closeButton);
		
		Label descriptionLabel = new Label("Please enter the text and the translations for the field.");
		
		mainLayout.addComponent(descriptionLabel);
		mainLayout.addComponent(valueTextField);
		mainLayout.addComponent(translationTable);
		mainLayout.addComponent(bottomActionBar);
		mainLayout.setComponentAlignment(bottomActionBar, Alignment.MIDDLE_RIGHT);
		mainLayout.setExpandRatio(translationTable, 1.0f);
	}
	
	/**
	 * Saves the state of the localized text editor in the localized text.
	 */
	public void save()
	{

		//Set the input value of the text field
		localisedText.setValue((String) valueTextField.getValue());
		
		localisedText.getTranslations().clear();
		
		//Extract the translations for the resulting localized text object
		for(Object itemId : translationTable.getItemIds())
		{
			Item item = translationTable.getContainerDataSource().getItem(itemId);
			String translation = (String )item.getItemProperty("Translation").getValue();
			
			if(StringTools.hasValue(translation))
			{
				//Create the pair entry of the translation and paste it into the localized text object
				Locale locale = LocaleTools.parseLocaleString((String) item.getItemProperty("Locale").getValue());
				
				localisedText.getTranslations().add(new Pair<Locale, String>(locale, translation));
			}
		}
	}

}
