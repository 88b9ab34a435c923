/*
 * Shows which locales a template supports, lets the user add or remove them, and exports or
 * imports the template's translatable texts as CSV. refresh reloads supportedLocales and the list
 * widget from the template's "LocalisationOptions" plugin data. Add and remove change both at the
 * same index, and commitChanges then writes the whole locale list back to the template inside one
 * start/end transaction through the update manager. isChangeable narrows the base check by asking
 * whether that plugin-data update is possible. Export reads the current template, while import
 * writes through the update manager using CP1252.
 */
package de.bellero.adept2.processtranslationimportexport.propertysections;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.LocalisationOptionsData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.processtranslationimportexport.Activator;
import de.bellero.adept2.processtranslationimportexport.TranslationCSVException;
import de.bellero.adept2.processtranslationimportexport.TranslationCSVExport;
import de.bellero.adept2.processtranslationimportexport.TranslationCSVImport;
import de.bellero.adept2.ui.i18n.AddLocaleDialogue;
import de.bellero.adept2.util.LocaleTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class TemplateLocalisationSection extends AbstractTemplateSection
{
	/**
	 * Kept index-aligned with supportedLocalisationsList: item i of the widget is the label of
	 * locale i, which the remove handler relies on.
	 */
	private List<Locale> supportedLocales = new LinkedList<Locale>();
	private org.eclipse.swt.widgets.List supportedLocalisationsList;
	private Button removeButton;
	private Button addButton;

    /**
     * Resolved once per section from the plugin activator and used for both locale commits and CSV
     * imports.
     */
    private UpdateManager updateManager = Activator.getDefault().getModellingClientService().getUpdateManager();

	/**
	 * Static, so every instance shares it; it holds the folder of the last chosen CSV file and
	 * starts at the JVM working directory.
	 */
	protected static String lastUsedPath = System.getProperty("user.dir");

	
	private Button importCSVButton;
	
	public TemplateLocalisationSection()
	{
		super("Template Localisation");
	}

	@Override
	public void createInnerControls(Composite formComposite)
	{
		// Two columns: the locale list on the left and the add/remove buttons stacked on the
		// right.
		formComposite.setLayout(new GridLayout(2, false));

		TabbedPropertySheetWidgetFactory wf = getWidgetFactory();
		

		{
			// top label
			String supLabelText = "Supported localisations: set the localisations, this template is supposed to support.";
			Label supportedLocalesLabel = wf.createLabel(formComposite, supLabelText, SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
			data.widthHint = 350;
			data.horizontalSpan = 2;
			supportedLocalesLabel.setLayoutData(data);
		}
		
		{
			supportedLocalisationsList = wf.createList(formComposite, SWT.SINGLE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			// Spanning two rows lets the add and remove buttons sit one above the other beside the
			// list.
			data.verticalSpan = 2;
			data.heightHint = 80;
			data.widthHint = 200;
			supportedLocalisationsList.setLayoutData(data);
		}
		
		{
			addButton  = wf.createButton(formComposite, "Add locale", SWT.PUSH);
	        GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
	        addButton.setLayoutData(data);
	        addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
                    AddLocaleDialogue addLocaleDialogue = new AddLocaleDialogue( getShell());
                    List<Locale> commonLocales = new ArrayList<Locale>();
                    commonLocales.addAll(Arrays.asList(LocaleTools.getCommonLocales()));
                    // The dialog offers only common locales not already supported; removeAll
                    // matches by Locale.equals.
                    commonLocales.removeAll(supportedLocales);
                    addLocaleDialogue.setCommonLocales(commonLocales);
                    if(addLocaleDialogue.open() == Dialog.OK) {
                    	Locale locale = addLocaleDialogue.getLocale();
                        // A dialog closed with OK but no locale changes nothing.
                        if (locale != null) {
                        	// Appending to both collections keeps their indices aligned before the
                        	// change is persisted.
                        	supportedLocales.add(locale);
                        	supportedLocalisationsList.add(LocaleTools.getLocaleLabel(locale));
                        	commitChanges();
                        }
                    }
				}
	        });
		}

		{
			removeButton  = wf.createButton(formComposite, "Remove locale", SWT.PUSH);
	        GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
	        removeButton.setLayoutData(data);
	        removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int selectedIndex = supportedLocalisationsList.getSelectionIndex();
					// getSelectionIndex returns -1 when nothing is selected, so the click is
					// ignored.
					if(selectedIndex >= 0)
					{
						supportedLocales.remove(selectedIndex);
						supportedLocalisationsList.remove(selectedIndex);
                        commitChanges();
					}
				}
	        });
		}


		{
			//warning
			String warningText = "Warning: The export will use UTF-8, whereas the import will use ANSI (CP1252)! Will be reworked soon!";
			Label warning = wf.createLabel(formComposite, warningText);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			data.widthHint = 350;
			data.verticalIndent = 10;
			data.horizontalSpan = 2;
			warning.setLayoutData(data);
			warning.setForeground(new Color(formComposite.getDisplay(), 255, 0, 0));
		}
		
		{
			//description label
			String imExLabelText = "Export all translatable texts of this template to CSV, or replace all translatable texts by importing them from a CSV file.";
			Label importExportLabel = wf.createLabel(formComposite, imExLabelText, SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			data.widthHint = 350;
			data.verticalIndent = 10;
			data.horizontalSpan = 2;
			importExportLabel.setLayoutData(data);
		}	
        
        Composite impExpComposite = wf.createComposite(formComposite);
		{
			// Two equal-width columns give the export and import buttons the same width.
			impExpComposite.setLayout(new GridLayout(2, true));
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			data.widthHint = 350;
			data.horizontalSpan = 2;
			impExpComposite.setLayoutData(data);
		}
		{
			//export button
			Button exportCSVButton = wf.createButton(impExpComposite, "Export to CSV", SWT.PUSH);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			exportCSVButton.setLayoutData(data);
			exportCSVButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent ev) {

					Template template = getTemplate();
					// Without input there is nothing to export.
					if(template == null) {
						return;
					}
					
					FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
					fileDialog.setText("Select the CSV file for exporting the translations...");
					fileDialog.setFilterExtensions(new String[] {"*.csv"});
					fileDialog.setFileName(getDefaultFileName(template));
					fileDialog.setFilterPath(lastUsedPath);

					String fileName = fileDialog.open();
					// open returns null when the user cancels.
					if(fileName == null) {
						return;
					}
					File file = new File(fileName);
					// Stores the parent folder with a trailing separator for the next dialog; for
					// example, choosing /tmp/t.csv stores /tmp/.
					lastUsedPath = file.getAbsoluteFile().getParent()+File.separator;

		            try {
		                TranslationCSVExport expCls = new TranslationCSVExport();
		                expCls.exportToCSV(template, file);
		                MessageDialog.openInformation(getShell(), "Export Successful", "The translations have been exported successfully.");
		            } catch (TranslationCSVException e) {
		                // A failed export prints only a stack trace, and no success dialog is
		                // shown.
		                e.printStackTrace();
		            } 
				}
				
			});
		}

		{
			//import button
			importCSVButton = wf.createButton(impExpComposite, "Import from CSV", SWT.PUSH);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			importCSVButton.setLayoutData(data);
			importCSVButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent ev) {

					// The cast relies on the button being enabled only while isChangeable holds,
					// which requires a ChangeableTemplate.
					ChangeableTemplate template = (ChangeableTemplate) getTemplate();

					FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
					fileDialog.setText("Select the CSV file for importing the translations...");
					fileDialog.setFilterExtensions(new String[] {"*.csv"});
					fileDialog.setFileName(getDefaultFileName(template));
					fileDialog.setFilterPath(lastUsedPath);

					String fileName = fileDialog.open();
					if(fileName == null) {
						return;
					}
					File file = new File(fileName);
					lastUsedPath = file.getAbsoluteFile().getParent()+File.separator;

		            try {
		                TranslationCSVImport impCls = new TranslationCSVImport();
		                String encoding = "CP1252";
		                // The import applies its changes through the same update manager used by
		                // commitChanges.
		                impCls.importTranslationsFromFile(file, encoding, template, updateManager);
		                MessageDialog.openInformation(getShell(), "Import Successful", "The translations have been imported successfully.");
		            } catch (TranslationCSVException e) {
		                e.printStackTrace();
		            } 
				}
				
			});
		}

	}

    protected String getDefaultFileName(Template template) {
    	// The process type is preferred and the name is the fallback; for example, process type
    	// "Order" gives "Order-Translations.csv", and a null or empty type uses the template name
    	// instead.
    	String name = template.getProcessType();
    	if(name == null || name.length() == 0) {
    		name = template.getName();
    	}
    	return name + "-Translations.csv";
    }

	@Override
	protected
	void setEditableStateOfFields() {
		// One check controls all three editing buttons; export stays enabled because it does not
		// change the template.
		boolean changeable = isChangeable();
		addButton.setEnabled(changeable);
		removeButton.setEnabled(changeable);
		importCSVButton.setEnabled(changeable);
	}
	
	/**
	 * Returns an empty list when there is no template, no "LocalisationOptions" plugin data or no
	 * locale array; otherwise it parses each stored string in order.
	 */
	protected List<Locale> getLocalesFromTemplate() {
		List<Locale> res = new LinkedList<Locale>();
		Template template = getTemplate();
		if(template != null) {
			PluginData pd = template.getPluginData("LocalisationOptions");
			if(pd != null) {
				// The plugin data's attribute map is read through a LocalisationOptionsData view
				// rather than by raw keys.
				LocalisationOptionsData localisationOptions = ModelViewer.createView(pd.getPluginData(), LocalisationOptionsData.class);
				String[] localesStrings = localisationOptions.getSupportedLocales();
				if(localesStrings != null) {
					for(String localeString : localesStrings) {
						Locale locale = LocaleTools.parseLocaleString(localeString);
						res.add(locale);
					}
					return res;
				}
			}
		}
		return res;
	}
    
    /**
     * Rebuilds both locale collections from the template, dropping any local state, and then
     * recomputes which buttons are enabled, since the input may have changed.
     */
    public void refresh() {
    	supportedLocalisationsList.removeAll();
    	supportedLocales.clear();
    	for(Locale locale : getLocalesFromTemplate()) {
    		supportedLocales.add(locale);
    		supportedLocalisationsList.add(LocaleTools.getLocaleLabel(locale));
    	}
        setEditableStateOfFields();
    }
    
	@Override
	protected boolean isChangeable() {
		if(!super.isChangeable()) {
			return false;
		}

		// Probes with an empty attribute map to ask whether the "LocalisationOptions" container
		// may be replaced at all, without building real data.
		PluginData pluginData = new DefaultPluginData("LocalisationOptions", new HashMap<String, String>());
		boolean isChangeable = UpdatePluginDataContainer.isPossible(getTemplate(), getTemplate(), 
				"LocalisationOptions", "LocalisationOptions", pluginData);

		return isChangeable;
	}

	protected void commitChanges() {
		if(!isChangeable()) {
			logger.warning("commitChanges() called on unchangeable template.");
			return;
		}
		
		// List equality compares order and Locale.equals; an unchanged list skips the transaction
		// entirely.
		if(supportedLocales.equals(getLocalesFromTemplate())) {
			logger.fine("Locales did not change.");
			return;
		}
		
		String[] locales = new String[supportedLocales.size()];
		for(int i=0; i<locales.length; ++i) {
			// Locale.toString gives forms such as "de_DE", which getLocalesFromTemplate reads back
			// through LocaleTools.parseLocaleString.
			locales[i] = supportedLocales.get(i).toString();
		}
		
        Map<String, String> attributes = new HashMap<String, String>();
        // The view writes into attributes, which then become the contents of the new plugin data.
        LocalisationOptionsData options = ModelViewer.createView(attributes, LocalisationOptionsData.class);
        options.setSupportedLocales(locales);

        PluginData pluginData = new DefaultPluginData("LocalisationOptions", attributes);
        
        ChangeableTemplate template = (ChangeableTemplate) getTemplate();
        // Checked again with the real data, because the earlier probe used an empty map.
        if ( UpdatePluginDataContainer.isPossible(template, template,
        		"LocalisationOptions", "LocalisationOptions", pluginData)) {
            // Start, update and end must run in this order so the change is recorded as one
            // transaction under the given label.
            StartTransaction.performOperation(template, updateManager);
            UpdatePluginDataContainer.performOperation(template, template, "LocalisationOptions",
            		"LocalisationOptions", pluginData, updateManager);
            String transactionLabel = "Template Localisation Options";
            EndTransaction.performOperation(template, updateManager, transactionLabel);
        } else {
            logger.severe("isPossible returned false! Changes not commited.");
        }
	}

	/**
	 * This section has no text fields, so there is nothing to store.
	 */
	@Override
	protected void storeValueOfTextField(Text textField) {
		// nothing to do		
	}
	
}
