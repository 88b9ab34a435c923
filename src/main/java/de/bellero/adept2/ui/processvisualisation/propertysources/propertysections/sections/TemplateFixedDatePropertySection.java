/*
 * Edits the fixed start and completion dates of a template's temporal information inside a
 * collapsible form section. createControls builds two side-by-side groups, each with a read-only
 * text and change and clear buttons. setInput loads both FixedDate values from the template
 * through TimeModelTools and shows them, and commit writes the held values back and clears the
 * modified flag. The two FixedDate fields are shared by setInput, the clear handlers,
 * setDataToWidgets and commit. setInput depends on createControls having run first, because it
 * writes to the section and to the text widgets.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractTemplatePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSection;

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

public class TemplateFixedDatePropertySection extends AbstractTemplatePropertySection
{
	/**
	 * Read-only display of the start date: the ID of its update procedure, or "not set".
	 */
	private Text startFixedDateTime;
	private Text completionFixedDateTime;
	/**
	 * Values edited by this section. They are null before any input and after setInput(null), and
	 * non-null once a template has been loaded or a clear button pressed.
	 */
	private FixedDate startFixedDate;
	private FixedDate completionFixedDate;
	/**
	 * Kept so that setInput can expand or collapse the section to match the loaded data.
	 */
	private Section section;

	public TemplateFixedDatePropertySection(final TemplateTimeConstraintsSection templateTimeConstraintsSection)
	{
		super(templateTimeConstraintsSection);
	}

	@Override
	protected void commit(final TemplateTemporalInformation nodeTemporalInformation)
	{
		// Both values are passed even if only one was cleared; after setInput(null) both are null.
		nodeTemporalInformation.setStartFixedDate(startFixedDate);
		nodeTemporalInformation.setCompletionFixedDate(completionFixedDate);

		this.modified = false;
	}

	@Override
	public void createControls(final Composite parent)
	{
		// Created collapsed; setInput expands it later when the template already carries a fixed
		// date.
		section = this.createSection(parent, "Fixed Date",
				"In this Section you can specifie a fixed date to execute this Activity");

		this.setComposite(section);
		section.setExpanded(false);

		final Composite fixeDateSectionClient = this.toolkit.createComposite(section);
		section.setClient(fixeDateSectionClient);
		// Two equal-width columns place the start group on the left and the completion group on
		// the right.
		fixeDateSectionClient.setLayout(new GridLayout(2, true));

		this.createFixedDateGroup(fixeDateSectionClient);
	}

	private void createFixedDateGroup(final Composite fixeDateSectionClient)
	{
		// Start Fixed Date Group
		final Group startDateGroup = this.toolkit.createGroup(fixeDateSectionClient, "Process Start");

		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 10;
		startDateGroup.setLayout(gl);

		startDateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.startFixedDateTime = new Text(startDateGroup, SWT.BORDER | SWT.SINGLE);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The text fills and grabs extra width but not extra height; 45 pixels is its preferred
		// height.
		gridData.heightHint = 45;
		this.startFixedDateTime.setLayoutData(gridData);
		this.startFixedDateTime.setText("not set");
		// Not editable, so the shown value changes only through setDataToWidgets, called from
		// setInput and the clear handlers.
		this.startFixedDateTime.setEditable(false);

		Composite buttonWrapper = this.toolkit.createComposite(startDateGroup);
		buttonWrapper.setLayout(new GridLayout(2, true));

		final Button startFixedDateChangeButton = this.toolkit.createButton(buttonWrapper, "change", 524288);
		Button startClearButton = this.toolkit.createButton(buttonWrapper, "clear", 524288);

		startFixedDateChangeButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// open Dialog or new View??
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				// Default selection is routed to the same handler, so both kinds of selection act
				// alike.
				this.widgetSelected(e);
			}
		});
		startClearButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Clearing installs a fresh FixedDate instead of null, the same as setInput does
				// for an absent date, so the field stays non-null. The widgets are refreshed next,
				// and setModified marks the change for a later commit.
				TemplateFixedDatePropertySection.this.startFixedDate = ModelViewer.createNew(FixedDate.class);
				TemplateFixedDatePropertySection.this.setDataToWidgets();
				TemplateFixedDatePropertySection.this.setModified();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});

		// Completion Fixed Date Group

		Group completionDateGroup = this.toolkit.createGroup(fixeDateSectionClient, "Process Completion");

		GridLayout gl1 = new GridLayout(1, false);
		gl1.horizontalSpacing = 10;
		completionDateGroup.setLayout(gl1);

		completionDateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.completionFixedDateTime = new Text(completionDateGroup, SWT.BORDER | SWT.SINGLE);

		GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData1.heightHint = 45;
		this.completionFixedDateTime.setLayoutData(gridData1);
		this.completionFixedDateTime.setText("not set");
		this.completionFixedDateTime.setEditable(false);

		Composite buttonWrapper1 = this.toolkit.createComposite(completionDateGroup);
		buttonWrapper1.setLayout(new GridLayout(2, true));

		final Button completionFixedDateChangeButton = this.toolkit.createButton(buttonWrapper1, "change", 524288);
		Button completionClearButton = this.toolkit.createButton(buttonWrapper1, "clear", 524288);

		completionFixedDateChangeButton.addSelectionListener(new SelectionListener()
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
		completionClearButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Same as the start clear handler, but for the completion slot only; the start
				// date is left untouched.
				TemplateFixedDatePropertySection.this.completionFixedDate = ModelViewer.createNew(FixedDate.class);
				TemplateFixedDatePropertySection.this.setDataToWidgets();
				TemplateFixedDatePropertySection.this.setModified();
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

		// Becomes true if either date already exists on the template. For example, with a start
		// date present and no completion date, start is kept, completion becomes a new FixedDate,
		// expand is true and the section opens.
		boolean expand = false;
		if (template != null)
		{
			this.startFixedDate = TimeModelTools.getStartFixedDate(template);
			if (this.startFixedDate == null)
				this.startFixedDate = ModelViewer.createNew(FixedDate.class);
			else
				expand = true;

			this.completionFixedDate = TimeModelTools.getCompletionFixedDate(template);
			if (this.completionFixedDate == null)
				this.completionFixedDate = ModelViewer.createNew(FixedDate.class);
			else
				expand = true;
		}
		else
		{
			this.startFixedDate = null;
			this.completionFixedDate = null;
		}

		this.setDataToWidgets();
		this.section.setExpanded(expand);

		// Reset last, because loading a template and creating placeholder FixedDate objects is not
		// a user edit.
		this.modified = false;
	}

	private void setDataToWidgets()
	{
		// A missing date and a date without an update procedure both show "not set". The null
		// check comes first, so the getter is never called on a null date.
		if (this.startFixedDate == null || this.startFixedDate.getFixedDateUpdateProcedure() == null)
			this.startFixedDateTime.setText("not set");
		else
		{
			String idName = this.startFixedDate.getFixedDateUpdateProcedure().getProcedureID();
			this.startFixedDateTime.setText(idName);
		}

		if (this.completionFixedDate == null || this.completionFixedDate.getFixedDateUpdateProcedure() == null)
			this.completionFixedDateTime.setText("not set");
		else
		{
			String idName = this.completionFixedDate.getFixedDateUpdateProcedure().getProcedureID();
			this.completionFixedDateTime.setText(idName);
		}
	}
}
