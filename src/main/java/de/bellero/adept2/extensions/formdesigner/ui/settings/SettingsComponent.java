/*
 * Lays out a full-size tab sheet with three tabs, for properties, data sets and process data, and
 * hands out each tab's component through getters.
 */
package de.bellero.adept2.extensions.formdesigner.ui.settings;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

public class SettingsComponent extends CustomComponent
{
	private VerticalLayout mainLayout;
	private TabSheet tabHolder;

	private PropertiesComponent propertiesComposite;
	private DataSetsComponent dataSetComposite;
	private ProcessDataComponent processDataComposite;

	public SettingsComponent()
	{
		setImmediate(true);

		// Must run before the tabs are added, since it creates tabHolder, and before
		// setCompositionRoot, since it assigns mainLayout.
		buildMainLayout();
		setCompositionRoot(mainLayout);

		propertiesComposite = new PropertiesComponent();
		dataSetComposite = new DataSetsComponent();
		processDataComposite = new ProcessDataComponent();

		addTab("Properties", propertiesComposite);
		addTab("Data Sets", dataSetComposite);
		addTab("Process Data", processDataComposite);
	}

	public void addTab(String title, CustomComponent tabComponent)
	{
		// Each tab component is wrapped in its own full-size vertical layout.
		VerticalLayout tab = new VerticalLayout();
		tab.addComponent(tabComponent);

		tab.setImmediate(true);
		tab.setWidth("100.0%");
		tab.setHeight("100.0%");

		tabHolder.addTab(tab, title);
	}

	public PropertiesComponent getPropertyComposite()
	{
		return propertiesComposite;
	}

	public DataSetsComponent getDataSetComposite()
	{
		return dataSetComposite;
	}

	public ProcessDataComponent getProcessDataComposite()
	{
		return processDataComposite;
	}

	/**
	 * The constructor ignores the returned layout and relies on the mainLayout and tabHolder
	 * fields this method sets.
	 */
	private VerticalLayout buildMainLayout()
	{
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setMargin(false);

		setWidth("100.0%");
		setHeight("100.0%");

		tabHolder = new TabSheet();
		tabHolder.setImmediate(false);
		tabHolder.setWidth("100.0%");
		tabHolder.setHeight("100.0%");
		mainLayout.addComponent(tabHolder);
		// An expand ratio of 1 gives the tab sheet all of the layout's space.
		mainLayout.setExpandRatio(tabHolder, 1.0F);

		return mainLayout;
	}
}
