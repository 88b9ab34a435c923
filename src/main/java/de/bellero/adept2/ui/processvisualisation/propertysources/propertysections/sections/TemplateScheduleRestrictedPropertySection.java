/*
 * Edits schedule-based restrictions on a template's start and completion inside a collapsible form
 * section. createControls stacks two groups, each holding a read-only text next to change and
 * clear buttons. setInput loads both ScheduleRestrictedElement values through TimeModelTools, puts
 * in new elements tagged START or COMPLETION where none exist, and expands the section when either
 * exists. The clear handlers swap in a fresh tagged element, refresh the texts and flag a change,
 * and commit writes both values back. A helper also looks up an IScheduleRestrictedWizard
 * implementation from the platform extension registry.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractTemplatePropertySection;
import de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.IScheduleRestrictedWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public class TemplateScheduleRestrictedPropertySection extends AbstractTemplatePropertySection
{
	private Text startScheduleRestrText;
	/**
	 * Working values for the two slots. Every element created here gets the reference point of its
	 * slot: START for this one, COMPLETION for the other.
	 */
	private ScheduleRestrictedElement startSchedule;
	private ScheduleRestrictedElement completionSchedule;
	private Text completionScheduleRestrText;
	private Section section;

	/**
	 * Any AbstractPropertySection is accepted and handed to the superclass unchanged.
	 */
	public TemplateScheduleRestrictedPropertySection(final AbstractPropertySection propertySection)
	{
		super(propertySection);
	}

	@Override
	protected void commit(final TemplateTemporalInformation temporalInformation)
	{
		// Both references are handed over as held, placeholder elements included; the modified
		// flag is then cleared.
		temporalInformation.setStartSchedule(this.startSchedule);
		temporalInformation.setCompletionSchedule(this.completionSchedule);

		this.modified = false;
	}

	@Override
	public void createControls(final Composite parent)
	{
		this.section = this.createSection(parent, "Schedule Restricted",
				"In this Section you can specifie a schedule-based restriction for this activity");

		this.setComposite(this.section);
		this.section.setExpanded(false);

		final Composite scheduleRestrictedClient = this.toolkit.createComposite(this.section);
		this.section.setClient(scheduleRestrictedClient);
		// A single column stacks the start group above the completion group.
		scheduleRestrictedClient.setLayout(new GridLayout(1, false));

		this.createScheduleRestrictedGroup(scheduleRestrictedClient);
	}

	private void createScheduleRestrictedGroup(final Composite scheduleRestrictedClient)
	{
		// Start Schedule Group
		final Group startScheduleGroup = this.toolkit.createGroup(scheduleRestrictedClient, "Process Start");

		// Two columns per group: the schedule text on the left and the button wrapper on the
		// right.
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		startScheduleGroup.setLayout(gl);

		this.startScheduleRestrText = new Text(startScheduleGroup, SWT.BORDER | SWT.WRAP | SWT.SINGLE);

		final GridData gridDataText = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The text grabs extra width but not height; widthHint 300 sets its preferred width and
		// minimumHeight 200 sets its lower height bound.
		gridDataText.minimumHeight = 200;
		gridDataText.widthHint = 300;
		this.startScheduleRestrText.setLayoutData(gridDataText);
		// This placeholder, with its trailing space, shows only until the first setDataToWidgets,
		// which writes "not set" without it.
		this.startScheduleRestrText.setText("not set ");
		this.startScheduleRestrText.setEditable(false);

		final Composite buttonWrapper = this.toolkit.createComposite(startScheduleGroup);
		buttonWrapper.setLayout(new GridLayout(2, true));

		final Button scheduleChangeButton = this.toolkit.createButton(buttonWrapper, "change", 524288);
		scheduleChangeButton.setEnabled(true);
		final Button startClearButton = this.toolkit.createButton(buttonWrapper, "clear", 524288);

		scheduleChangeButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// open Dialog or new View??
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});
		startClearButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Clearing puts a new element in place of the old one instead of null. It gets
				// the START reference point, as in setInput.
				TemplateScheduleRestrictedPropertySection.this.startSchedule = ModelViewer.createNew(ScheduleRestrictedElement.class);
				TemplateScheduleRestrictedPropertySection.this.startSchedule.setReferencePoint(TimeModelConstants.ReferencePoint.START);
				// Refresh first, so the text shows the new element's schedule or "not set", then
				// mark the section modified for a later commit.
				TemplateScheduleRestrictedPropertySection.this.setDataToWidgets();
				TemplateScheduleRestrictedPropertySection.this.setModified();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});

		// Completion Schedule Group
		final Group completionScheduleGroup = this.toolkit.createGroup(scheduleRestrictedClient, "Process Completion");

		GridLayout gl1 = new GridLayout(2, false);
		gl1.horizontalSpacing = 10;
		completionScheduleGroup.setLayout(gl1);

		this.completionScheduleRestrText = new Text(completionScheduleGroup, SWT.BORDER | SWT.WRAP | SWT.SINGLE);

		final GridData gridDataText1 = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridDataText1.minimumHeight = 200;
		gridDataText1.widthHint = 300;
		this.completionScheduleRestrText.setLayoutData(gridDataText1);
		this.completionScheduleRestrText.setText("not set ");
		this.completionScheduleRestrText.setEditable(false);

		final Composite buttonWrapper1 = this.toolkit.createComposite(completionScheduleGroup);
		buttonWrapper1.setLayout(new GridLayout(2, true));

		final Button scheduleChangeButton1 = this.toolkit.createButton(buttonWrapper1, "change", 524288);
		scheduleChangeButton1.setEnabled(true);
		final Button startClearButton1 = this.toolkit.createButton(buttonWrapper1, "clear", 524288);

		scheduleChangeButton1.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// open Dialog or new View??
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});
		startClearButton1.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				TemplateScheduleRestrictedPropertySection.this.completionSchedule = ModelViewer.createNew(ScheduleRestrictedElement.class);
				// The completion slot gets COMPLETION, like setInput's placeholder for an absent
				// completion schedule.
				TemplateScheduleRestrictedPropertySection.this.completionSchedule.setReferencePoint(TimeModelConstants.ReferencePoint.COMPLETION);
				TemplateScheduleRestrictedPropertySection.this.setDataToWidgets();
				TemplateScheduleRestrictedPropertySection.this.setModified();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});
	}

	@Override
	public void setInput(final Template template)
	{
		super.setInput(template);

		// Example: a template with neither schedule gets two new elements (START and COMPLETION),
		// expand stays false and the section stays collapsed. If the template has either schedule,
		// the section opens.
		boolean expand = false;
		if (template != null)
		{
			this.startSchedule = TimeModelTools.getStartSchedule(template);
			if (this.startSchedule == null)
			{
				this.startSchedule = ModelViewer.createNew(ScheduleRestrictedElement.class);
				this.startSchedule.setReferencePoint(TimeModelConstants.ReferencePoint.START);
			}
			else
				expand = true;

			this.completionSchedule = TimeModelTools.getCompletionSchedule(template);
			if (this.completionSchedule == null)
			{
				this.completionSchedule = ModelViewer.createNew(ScheduleRestrictedElement.class);
				this.completionSchedule.setReferencePoint(TimeModelConstants.ReferencePoint.COMPLETION);
			}
			else
				expand = true;
		}
		else
		{
			// No template: both are null, so both texts show "not set" and a commit would store
			// null in both slots.
			this.startSchedule = null;
			this.completionSchedule = null;
		}

		this.setDataToWidgets();
		this.section.setExpanded(expand);

		// Reset last, because placeholder elements created during loading are not user edits.
		this.modified = false;
	}

	/**
	 * Public, unlike the fixed-date variant. A null element or a null schedule string shows "not
	 * set"; otherwise the schedule string is shown verbatim.
	 */
	public void setDataToWidgets()
	{
		if (this.startSchedule == null || this.startSchedule.getSchedule() == null)
			this.startScheduleRestrText.setText("not set");
		else
			this.startScheduleRestrText.setText(this.startSchedule.getSchedule());

		if (this.completionSchedule == null || this.completionSchedule.getSchedule() == null)
			this.completionScheduleRestrText.setText("not set");
		else
			this.completionScheduleRestrText.setText(this.completionSchedule.getSchedule());
	}

	/**
	 * Gets the configuration elements registered for the given extension point ID and instantiates
	 * each one's "class" attribute. It returns the last instance that implements
	 * IScheduleRestrictedWizard, or null if there are no elements or none match.
	 */
	private IScheduleRestrictedWizard getScheduleRestrictedElementWizard()
	{
		IScheduleRestrictedWizard wizard = null;
		/*
		 * Reading the IScheduleRestrictedElementWizard extension points from the
		 * plugin registry to get an implementation of the IScheduleRestrictedWizard
		 * interface.
		 */
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(
				"de.bellero.adept2.ui.processvisualisation.timeconstraints.ScheduleRestrictedWizard");
		// The try wraps the whole loop, so a CoreException from any element stops the scan. The
		// message is printed, and any wizard found before that point is returned.
		try
		{
			for (IConfigurationElement element : config)
			{
				System.out.println("Evaluating extension");
				final Object o = element.createExecutableExtension("class");
				// Later matches overwrite earlier ones: with two matching extensions, the second
				// is returned.
				if (o instanceof IScheduleRestrictedWizard)
					wizard = (IScheduleRestrictedWizard) o;
			}
		}
		catch (CoreException ex)
		{
			System.out.println(ex.getMessage());
		}
		return wizard;
	}
}
