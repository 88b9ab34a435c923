package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * That class is an SWT {@link Composite} subclass for configurations. A
 * {@link ConfigurationSection} shows a {@link ConfigurationWidget} within a section.
 *
 */
public class ConfigurationSection<T extends InheritedConfiguration> extends Composite implements IExpansionListener {

    protected InheritedConfigurationDescription configurationDescription;
    protected final ConfigurationWidget<T> confWidget;
    private final List<IExpansionListener> expansionListeners;


    /**
     * Sets up a new {@link ConfigurationSection} with the given configuration description and
     * configuration so that they can be edited.
     *
     * @param parent
     *        the configuration section's parent
     * @param style
     *        the configuration section's style
     * @param sectionTitle
     *        the title to show for the configuration
     * @param sectionDescription
     *        the description to show for the section
     * @param confDesc
     *        the {@link InheritedConfigurationDescription} to use
     * @param conf
     *        the configuration that has to match the configuration description
     * @param isTestConf
     *        whether the configuration is a test configuration
     * @param confInheritable
     *        whether the configuration is inheritable
     * @param editor
     *        the editor containing this configuration section
     * @param toolkit
     *        the used {@link FormToolkit}
     */
    public ConfigurationSection(Composite parent, int style, String sectionTitle, String sectionDescription,
                                InheritedConfigurationDescription confDesc, T conf, boolean isTestConf, boolean confInheritable,
                                RepositoryEditor<?> editor, FormToolkit toolkit) {
        // This constructor calls editor.isReadOnly(), so the editor must not be null here.
        this(parent, style, sectionTitle, sectionDescription, confDesc, conf, isTestConf, confInheritable, editor.isReadOnly(), editor,
                toolkit);
    }


    /**
     * Sets up a new {@link ConfigurationSection} with the given configuration description and
     * configuration so that they can be edited.
     *
     * @param parent
     *        the configuration section's parent
     * @param style
     *        the configuration section's style
     * @param sectionTitle
     *        the title to show for the configuration
     * @param sectionDescription
     *        the description to show for the section
     * @param confDesc
     *        the {@link InheritedConfigurationDescription} to use
     * @param conf
     *        the configuration that has to match the configuration description
     * @param isTestConf
     *        whether the configuration is a test configuration
     * @param confInheritable
     *        whether the configuration is inheritable
     * @param readOnly
     *        whether editing is disabled or not
     * @param toolkit
     *        the used {@link FormToolkit}
     */
    public ConfigurationSection(Composite parent, int style, String sectionTitle, String sectionDescription,
                                InheritedConfigurationDescription confDesc, T conf, boolean isTestConf, boolean confInheritable,
                                boolean readOnly, FormToolkit toolkit) {
        // Without an editor the section gets a twistie. A null editor is also passed on to the
        // configuration widget.
        this(parent, style, sectionTitle, sectionDescription, confDesc, conf, isTestConf, confInheritable, readOnly, null, toolkit);
    }


    private ConfigurationSection(Composite parent, int style, String sectionTitle, String sectionDescription, InheritedConfigurationDescription confDesc,
                                 T conf, boolean isTestConf, boolean confInheritable, boolean readOnly, RepositoryEditor<?> editor,
                                 FormToolkit toolkit) {
        super(parent, SWT.NONE);

        this.configurationDescription = confDesc;
        // The list must exist before section.addExpansionListener(this), because forwarded events
        // are delivered to it.
        this.expansionListeners = new ArrayList<>();

        setLayout(new FillLayout());

        // create the section
        int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
        if (editor == null) {
            // outside of an editor the section gets a twistie
            usedStyle |= Section.TWISTIE;
        }
        Section section = toolkit.createSection(this, usedStyle);
        section.setText(sectionTitle);
        section.setDescription(sectionDescription);
        section.addExpansionListener(this);

        // The widget is built inside this client composite. The composite is handed to the section
        // only afterwards with setClient.
        Composite client = toolkit.createComposite(section);
        client.setLayout(new FillLayout());

        this.confWidget = new ConfigurationWidget<>(client, SWT.NONE, confDesc, conf, isTestConf, confInheritable, readOnly, editor, toolkit);

        section.setClient(client);
    }


    /**
     * Gets the configuration that is shown and edited in this configuration section.
     *
     * @return the configuration
     */
    public T getConfiguration() {
        return confWidget.getConfiguration();
    }


    /**
     * Sets a new configuration to edit in this configuration section.
     *
     * @param configuration
     *        the configuration to edit
     */
    public void setConfiguration(T configuration) {
        confWidget.setConfiguration(configuration);
    }


    /**
     * Updates this configuration section to a new configuration description.
     *
     * @param newDescription
     *        the new description to show
     */
    public void setConfigurationDescription(InheritedConfigurationDescription newDescription) {
        // The field and the inner widget are updated together so both refer to the same
        // description.
        this.configurationDescription = newDescription;
        confWidget.setConfigurationDescription(newDescription);
    }


    /**
     * Adds a listener that will be informed about all events that make the configuration section
     * expand or collapse.
     *
     * @param listener
     *        the listener to add
     */
    public void addExpansionListener(IExpansionListener listener) {
        this.expansionListeners.add(listener);
    }


    /**
     * Removes a listener.
     *
     * @param listener
     *        the listener that was added with {@link #addExpansionListener(IExpansionListener)} and
     *        now is to be removed
     */
    public void removeExpansionListener(IExpansionListener listener) {
        this.expansionListeners.remove(listener);
    }


    @Override
    public void expansionStateChanged(ExpansionEvent e) {
        // The event is sent again with this ConfigurationSection as its source, so listeners never
        // see the inner Section. The expansion state is copied unchanged.
        ExpansionEvent ee = new ExpansionEvent(this, e.getState());
        for (IExpansionListener listener : this.expansionListeners) {
            listener.expansionStateChanged(ee);
        }
    }


    @Override
    public void expansionStateChanging(ExpansionEvent e) {
        // Same forwarding as expansionStateChanged, with this section as the source, before the
        // state has changed.
        ExpansionEvent ee = new ExpansionEvent(this, e.getState());
        for (IExpansionListener listener : this.expansionListeners) {
            listener.expansionStateChanging(ee);
        }
    }

}
