/*
 * Places a ConfigurationDescriptionWidget inside a forms Section that has a title and a
 * description. One public constructor takes an editor and reads the read-only flag and the
 * ActivityModelFactory from it; the other takes them directly and passes no editor, which makes
 * the section collapsible with a twistie. Both lead to the private constructor. Change listeners
 * are handed to the inner widget, while expansion events from the Section are sent again with this
 * composite as their source.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ConfigurationDescriptionSection extends Composite implements IExpansionListener {

	/**
	 * Kept in step with the inner widget by setConfigurationDescription.
	 */
	protected InheritedConfigurationDescription configurationDescription;

	protected final ConfigurationDescriptionWidget confDescriptionWidget;

	private final List<IExpansionListener> expansionListeners;

	public ConfigurationDescriptionSection(Composite parent, int style, String sectionTitle, String sectionDescription,
			InheritedConfigurationDescription confDesc, boolean confDescInheritable, RepositoryEditor<?> editor,
			FormToolkit toolkit) {
		// Read-only state and model factory both come from the editor, which is also passed on to
		// the inner widget.
		this(parent, style, sectionTitle, sectionDescription, confDesc, confDescInheritable, editor.isReadOnly(),
				editor.getActivityModelFactory(), editor, toolkit);

	}

	public ConfigurationDescriptionSection(Composite parent, int style, String sectionTitle, String sectionDescription,
			InheritedConfigurationDescription confDesc, boolean confDescInheritable, boolean readOnly,
			ActivityModelFactory amf, FormToolkit toolkit) {
		// No editor is passed, so the section gets a twistie and the inner widget receives a null
		// editor.
		this(parent, style, sectionTitle, sectionDescription, confDesc, confDescInheritable, readOnly, amf, null,
				toolkit);

	}

	private ConfigurationDescriptionSection(Composite parent, int style, String sectionTitle,
			String sectionDescription, InheritedConfigurationDescription configurationDesc, boolean confDescInheritable,
			boolean readOnly, ActivityModelFactory amf, RepositoryEditor<?> editor, FormToolkit toolkit) {

		super(parent, SWT.NONE);
		this.configurationDescription = configurationDesc;
		expansionListeners = new ArrayList<>();

		setLayout(new FillLayout());

		// TITLE_BAR and DESCRIPTION are always added to the caller's style.
		int usedStyle = style | ExpandableComposite.TITLE_BAR | Section.DESCRIPTION;
		// without an editor the section can be collapsed
		if (editor == null) {
			usedStyle |= ExpandableComposite.TWISTIE;
		}

		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);
		section.addExpansionListener(this);

		Composite client = toolkit.createComposite(section);
		client.setLayout(new FillLayout());

		// The inner widget fills the client composite and gets the same read-only flag, factory
		// and possibly null editor.
		confDescriptionWidget = new ConfigurationDescriptionWidget(client, SWT.NONE, configurationDesc,
				confDescInheritable, readOnly, amf, editor, toolkit);
		// setClient is called after the client content exists, so the Section can lay it out.
		section.setClient(client);
	}

	public InheritedConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	public void setConfigurationDescription(InheritedConfigurationDescription configurationDescription) {
		this.configurationDescription = configurationDescription;
		confDescriptionWidget.setConfigurationDescription(configurationDescription);
	}

	public void addChangeListener(ConfigurationDescriptionWidget.ConfigurationDescriptionChangedListener listener) {
		confDescriptionWidget.addChangeListener(listener);
	}

	public void removeChangeListener(ConfigurationDescriptionWidget.ConfigurationDescriptionChangedListener listener) {
		confDescriptionWidget.removeChangeListener(listener);
	}

	public void addExpansionListener(IExpansionListener listener) {
		expansionListeners.add(listener);
	}

	public void removeExpansionListener(IExpansionListener listener) {
		expansionListeners.remove(listener);
	}

	/**
	 * Copies the expansion state into a new event whose source is this composite, not the inner
	 * Section, and passes it to each registered listener.
	 */
	@Override
	public void expansionStateChanged(ExpansionEvent e) {
		ExpansionEvent ee = new ExpansionEvent(this, e.getState());
		for (IExpansionListener listener : expansionListeners) {
			listener.expansionStateChanged(ee);
		}
	}

	@Override
	public void expansionStateChanging(ExpansionEvent e) {
		// Same forwarding as for the changed event, for the notice sent before the state changes.
		ExpansionEvent ee = new ExpansionEvent(this, e.getState());
		for (IExpansionListener listener : expansionListeners) {
			listener.expansionStateChanging(ee);
		}
	}
}
