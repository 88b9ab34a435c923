package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationSection;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Page that lists configurations and configuration descriptions.
 * 
 * @param <T> class of the entity displayed
 *
 */
public class ConfigurationPage<T> extends RepositoryPage<T>
		implements ConfigurationDescriptionWidget.ConfigurationDescriptionChangedListener {

	/**
	 * Creates this page for the given configuration description.
	 * 
	 * @param pageTitle The title of this page
	 * @param confDesc The configuration description as root, must be given
	 * @param editor The containing repository editor
	 */
	public ConfigurationPage(String pageTitle, InheritedConfigurationDescription confDesc,
			RepositoryEditor<T> editor) {
		// Description-only page: the description is not inheritable, and with conf and testConf
		// null only the description section is built.
		this(pageTitle, confDesc, false, null, null, false, editor);
	}

	/**
	 * Creates this page for an {@link InheritedConfiguration} part
	 * 
	 * @param pageTitle The title of this page
	 * @param confDesc The configuration description
	 * @param conf The inherited configuration
	 * @param testConf The configuration to use when testing the service
	 * @param confInheritable Whether {@link InheritedConfiguration} of descendants can be marked
	 * 						  as inherited
	 * @param editor The containing repository editor
	 */
	public ConfigurationPage(String pageTitle, InheritedConfigurationDescription confDesc,
			InheritedConfiguration conf, InheritedConfiguration testConf,
			boolean confInheritable,
			RepositoryEditor<T> editor) {
		// Configuration page: the description is marked inheritable, and a configuration and test
		// configuration section appear for each non-null argument.
		this(pageTitle, confDesc, true, conf, testConf, confInheritable, editor);
	}

	private ConfigurationPage(String pageTitle, InheritedConfigurationDescription confDesc,
			boolean confDescInheritable,
			InheritedConfiguration conf, InheritedConfiguration testConf,
			boolean confInheritable,
			RepositoryEditor<T> editor) {

		// The page id is the lower-cased title, e.g. "Configuration" gives "configuration", using
		// the default locale. A null title throws NullPointerException here.
		super(editor, pageTitle.toLowerCase(), pageTitle);
		
		this.confDesc = confDesc;
		this.confDescInheritable = confDescInheritable;
		this.conf = conf;
		this.testConf = testConf;
		this.confInheritable = confInheritable;
	}

	/**
	 * Not final, since the setters replace these references after construction.
	 */
	protected InheritedConfigurationDescription confDesc;

	protected final boolean confDescInheritable;

	protected InheritedConfiguration conf;

	protected InheritedConfiguration testConf;

	protected final boolean confInheritable;

	protected ConfigurationDescriptionSection configurationDescriptionSection;

	protected ConfigurationSection<InheritedConfiguration> configurationSection;

	protected ConfigurationSection<InheritedConfiguration> testConfigurationSection;

	/**
	 * Gets the current {@link InheritedConfigurationDescription}, even if changes were not saved.
	 * 
	 * @return The configuration description of the configuration description section, or null if
	 *         there is no configuration description or the section has not been created yet
	 */
	public InheritedConfigurationDescription getConfigurationDescription() {
		InheritedConfigurationDescription ret = null;
		// Returns the section's version, which includes unsaved edits. Before createFormContent
		// this is null even when confDesc is set.
		if (confDesc != null && configurationDescriptionSection != null) {
			ret = configurationDescriptionSection.getConfigurationDescription();
		}
		return ret;
	}

	/**
	 * Sets the {@link InheritedConfigurationDescription}
	 * 
	 * @param newConfigDescription The configuration description to set
	 */
	public void setConfigurationDescription(InheritedConfigurationDescription newConfigDescription) {
		this.confDesc = newConfigDescription;
		// Each section that has been created receives the new description.
		if (configurationDescriptionSection != null) {
			configurationDescriptionSection.setConfigurationDescription(confDesc);
		}
		if (configurationSection != null) {
			configurationSection.setConfigurationDescription(newConfigDescription);
		}
		if (testConfigurationSection != null) {
			testConfigurationSection.setConfigurationDescription(confDesc);
		}
	}

	/**
	 * Gets the current {@link InheritedConfiguration}, even if changes were not saved.
	 * 
	 * @return The configuration of the configuration section, or null if there is no configuration
	 *         or the section has not been created yet
	 */
	public InheritedConfiguration getConfiguration() {
		InheritedConfiguration ret = null;
		if (conf != null && configurationSection != null) {
			ret = configurationSection.getConfiguration();

		}
		return ret;
	}

	/**
	 * Sets the {@link InheritedConfiguration}
	 * 
	 * @param newConfiguration The configuration to set
	 */
	public void setConfiguration(InheritedConfiguration newConfiguration) {
		this.conf = newConfiguration;
		// Before createFormContent only the field changes, and the section picks it up when it is
		// created.
		if (configurationSection != null) {
			configurationSection.setConfiguration(conf);
		}
	}

	/**
	 * Gets the current {@link InheritedConfiguration} that is used for service testing, even if
	 * changes were not saved.
	 * 
	 * @return The configuration of the test configuration section, or null if there is no test
	 *         configuration or the section has not been created yet
	 */
	public InheritedConfiguration getTestConfiguration() {
		InheritedConfiguration ret = null;
		if (testConf != null && testConfigurationSection != null) {
			ret = testConfigurationSection.getConfiguration();
		}
		return ret;
	}

	/**
	 * Sets the {@link InheritedConfiguration} that is used for service testing
	 * 
	 * @param newTestConfiguration The configuration to set
	 */
	public void setTestConfiguration(InheritedConfiguration newTestConfiguration) {
		this.testConf = newTestConfiguration;
		if (testConfigurationSection != null) {
			testConfigurationSection.setConfiguration(testConf);
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		RepositoryEditor<T> editor = getEditor();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		form.setText(getPartName());

		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();
		parent.setLayout(layout);
		
		// The description section is always created, so confDesc must be non-null here.
		configurationDescriptionSection = new ConfigurationDescriptionSection(parent,
				Section.EXPANDED,
				"Configuration description",
				"Shows detailed information about the possible configuration values",
				confDesc, confDescInheritable, editor, toolkit);
		configurationDescriptionSection.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL));
		// Edits in the description are pushed to the configuration sections via
		// configurationDescriptionChanged.
		configurationDescriptionSection.addChangeListener(this);
		
		// Sections are created only for non-null configurations. The test section differs only by
		// passing true as its test-mode flag.
		if (conf != null) {
			configurationSection = new ConfigurationSection<InheritedConfiguration>(parent, Section.EXPANDED,
					"Configuration",
					"Shows detailed information about the concrete values of the configuration",
					confDesc, conf, false, confInheritable, editor, toolkit);
			configurationSection.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL));
		}
		
		if (testConf != null) {
			testConfigurationSection = new ConfigurationSection<InheritedConfiguration>(parent, Section.EXPANDED,
					"Test Configuration",
					"Shows detailed information about the concrete values of the configuration, that is used in test mode.",
					confDesc, testConf, true, confInheritable, editor, toolkit);
			testConfigurationSection.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL));
		}

		toolkit.paintBordersFor(parent);

		super.createFormContent(managedForm);
	}

	@Override
	public void configurationDescriptionChanged(ConfigurationDescriptionWidget widget) {
		
		// These null checks mirror the ones that decided whether each section was created. The
		// stored confDesc field is passed, not the widget's description.
		if (conf != null) {
			configurationSection.setConfigurationDescription(confDesc);
		}

		if (testConf != null) {
			testConfigurationSection.setConfigurationDescription(confDesc);
		}

	}
}
