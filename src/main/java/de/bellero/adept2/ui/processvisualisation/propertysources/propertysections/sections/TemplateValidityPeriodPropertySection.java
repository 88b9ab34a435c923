/*
 * Edits a template's start and completion validity periods through a ValidityPeriodControl, which
 * holds both values in fields that this section reads and writes directly. setInput loads them
 * from the template via TimeModelTools, commit copies them back, and any text change reported by
 * the control marks the section modified.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractTemplatePropertySection;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public class TemplateValidityPeriodPropertySection extends AbstractTemplatePropertySection
{
	private Section section;
	private ValidityPeriodControl validityPeriodControl;

	public TemplateValidityPeriodPropertySection(AbstractPropertySection templateTimeConstraintsSection)
	{
		super(templateTimeConstraintsSection);
	}

	@Override
	public void createControls(Composite parent)
	{
		this.section = this.createSection(parent, "Validity Period", "In this Section you can specify a Validity Period for this process.");

		this.setComposite(this.section);
		this.section.setExpanded(false);

		final Composite validitySectionClient = this.toolkit.createComposite(this.section);
		this.section.setClient(validitySectionClient);
		validitySectionClient.setLayout(new GridLayout(2, false));

		this.validityPeriodControl = new ValidityPeriodControl(toolkit, validitySectionClient);
		// Every modify event from the control flags unsaved changes, which commit later clears.
		validityPeriodControl.setModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setModified();
			}
		});
	}

	@Override
	public void setInput(Template template)
	{
		super.setInput(template);

		// With a null template the control keeps the values of the previous input. Null results
		// from TimeModelTools are stored as they are, with no placeholder objects, unlike the
		// sibling sections.
		if (template != null)
		{
			this.validityPeriodControl.startValidityPeriod = TimeModelTools.getStartValidityPeriod(template);
			this.validityPeriodControl.completionValidityPeriod = TimeModelTools.getCompletionValidityPeriod(template);
		}

		this.validityPeriodControl.setDataToWidgets();
		// Reset after setDataToWidgets, so modify events raised while the widgets are filled
		// during loading do not count as user edits.
		this.modified = false;
	}

	@Override
	protected void commit(TemplateTemporalInformation temporalInformation)
	{
		temporalInformation.setStartValidityPeriod(this.validityPeriodControl.startValidityPeriod);
		temporalInformation.setCompletionValidityPeriod(this.validityPeriodControl.completionValidityPeriod);

		this.modified = false;
	}
}
