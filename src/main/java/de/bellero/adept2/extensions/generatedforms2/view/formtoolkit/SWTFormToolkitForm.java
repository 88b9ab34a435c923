/*
 * Builds an interactive parameter form with the Eclipse Forms toolkit and feeds user actions back
 * to an InteractiveForm callback. drawForm lays out a scrolled form top to bottom: a gradient
 * title, a wrapping description, either an image/form tab pair or just the dialogue area, a
 * separator, and a button bar. The create*Parameter methods each build one widget on the display
 * thread with syncExec, pass it out through a one-element array, and return it through
 * parameterCreated. Every interaction button starts disabled, and display() later enables those
 * not restricted by consistency. One FormToolkit is shared by all widgets and is disposed after
 * the superclass dispose.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.InteractiveForm;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.SimpleSWTForm;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.util.UIConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.logging.Logger;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A dynamically created graphical and interactive Form view based on SWT widgets and the Form_Toolkit package. The form is able to display all
 * ADEPT2 Parameter values and can react on them via the defined user interactions.
 */
public class SWTFormToolkitForm extends SimpleSWTForm {

	/**
	 * The formToolkit instance of this object
	 */
	protected final FormToolkit formToolkit;

	/**
	 * Creates a dynamic Form to display this ADEPT2 parameters and interact with them based on SWT and Form Toolkit widgets.
	 *
	 * @param parent
	 *          The composite in which the form should be displayed
	 *
	 * @param logger
	 *          the logger filled with context information
	 */
	public SWTFormToolkitForm(Composite parent, Logger logger) {
		super(logger);
		// The parent is used only to get its Display, so the toolkit's colors belong to that
		// display; no widget is created until drawForm runs.
		formToolkit = new FormToolkit(parent.getDisplay());
	}

	/**
	 * drawForm must run before display, dispose or any create*Parameter method, because they all
	 * dereference this.form, which is first assigned here.
	 */
	@Override
	public void drawForm(String name, String description, Image image, Composite parent, final InteractiveForm interactionCallback) {
		// set up formToolkit UI elements
		ScrolledForm form = formToolkit.createScrolledForm(parent);
		this.form = form;
		form.setLayout(new FillLayout());
		form.setText(name);

		// Paint the title area
		FormColors colors = formToolkit.getColors();
		// Two colors with a single percentage of 100 make one gradient across the full title
		// width; passing false for the vertical flag makes it run horizontally.
		form.getForm().setTextBackground(
				new Color[] { colors.getColor("org.eclipse.ui.forms.H_GRADIENT_START"), colors.getColor("org.eclipse.ui.forms.H_GRADIENT_END") },
				new int[] { 100 }, false);
		UIConstants.setColors(form.getForm().getHead());

		// Set up layout
		GridLayout grid = new GridLayout();
		// A single column with no spacing stacks description, content area, separator and button
		// bar directly under each other, in the order they are created below.
		grid.numColumns = 1;
		grid.horizontalSpacing = 0;
		grid.verticalSpacing = 0;
		grid.marginTop = 0;
		grid.marginBottom = 0;

		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(grid);

		// Letting the scrolled form expand in both directions makes the body fill the visible area
		// instead of keeping its preferred size.
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);

		// Fill Body with Ui elements
		// add description elements
		Label lblDescription = formToolkit.createLabel(body, description, SWT.WRAP);
		// The wrapping label fills and grabs the horizontal space, so the description text breaks
		// at the form's width.
		GridData gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		lblDescription.setLayoutData(gridData);

		// if there is an image available create a tab including image and form
		if (image != null) {
			final CTabFolder tabFolder = new CTabFolder(body, SWT.TOP);
			// The tabs are made 5 pixels taller than the folder's default tab height.
			tabFolder.setTabHeight(tabFolder.getTabHeight() + 5);
			tabFolder.setBackgroundMode(SWT.INHERIT_DEFAULT);

			tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Adapting the tab folder gives it the toolkit's colors so it blends with the rest of
			// the form body.
			formToolkit.adapt(tabFolder);

			CTabItem imageTab = new CTabItem(tabFolder, SWT.NONE);
			imageTab.setText("   Image   ");

			final Label imageLabel = new Label(tabFolder, SWT.NONE);
			imageLabel.setImage(image);
			imageTab.setControl(imageLabel);

			CTabItem formTab = new CTabItem(tabFolder, SWT.NONE);
			formTab.setText("   Form   ");

			// The dialogue area is created with the tab folder as its parent because a CTabItem
			// can only show a control that is a child of its own folder.
			this.dialogueArea = createDialogueArea(tabFolder);
			formTab.setControl(this.dialogueArea);
			// Index 0 is the image tab, so the image is shown first and the user switches to the
			// form tab to edit.
			tabFolder.setSelection(0);
		} else {
			// no image available. draw only form
			this.dialogueArea = createDialogueArea(body);
		}

		// Additionally create graphical separations between the body and the button- Bar
		Label separator = formToolkit.createSeparator(body, SWT.HORIZONTAL);
		// Created after the dialogue area, so in the single-column grid it sits between the
		// parameters and the button bar.
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// create button bar
		createButtonBar(body, interactionCallback);
	}

	@Override
	protected Composite createDialogueArea(Composite parent) {
		Composite ret = formToolkit.createComposite(parent);
		// The area fills its cell and grabs extra width, but not extra height.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		ret.setLayoutData(data);

		GridLayout grid = new GridLayout();
		grid.numColumns = 1;
		ret.setLayout(grid);

		return ret;
	}

	@Override
	protected Composite createButtonBar(Composite parent, final InteractiveForm interactionCallback) {
		Composite ret = formToolkit.createComposite(parent);
		RowLayout row = new RowLayout();

		// With pack off, all buttons share one size; with wrap off, they stay on a single row even
		// when it overflows.
		row.pack = false;
		row.wrap = false;
		row.spacing = 5;
		ret.setLayout(row);

		// One button per user interaction; pressing it, or default-selecting it, sends that
		// interaction's signal to the callback.
		for (final de.bellero.adept2.extensions.generatedforms2.InteractiveForm.UserInteraction interaction : interactionCallback.getUserInteractions()) {
			Control button = createActionButton(interaction.name, interaction.description, new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					interactionCallback.userSignal(interaction.signal);
				}
			}, ret);
			// Every button starts disabled. Consistency-restricted buttons go into an
			// EnableObservable; the others are enabled in display().
			button.setEnabled(false);
			if (interaction.consistencyRestricted) {
				this.consistencyControls.add(new EnableObservable(button));
			} else {
				this.nonConsistencyRestrictedControl.add(button);
			}
		}
		return ret;
	}

	@Override
	protected Button createActionButton(String text, String toolTip, SelectionListener selectionListener, Composite parent) {
		Button ret = formToolkit.createButton(parent, text, SWT.NONE);
		ret.setToolTipText(toolTip);
		ret.addSelectionListener(selectionListener);
		return ret;
	}

	@Override
	protected Composite createParameterGroup(String groupName, Composite parent) {
		// Each group is a titled section whose client composite has a four-column grid; the four
		// bold headings fill its first row.
		Section section = formToolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(groupName);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite ret = formToolkit.createComposite(section);
		section.setClient(ret);
		GridLayout grid = new GridLayout(4, false);
		grid.horizontalSpacing = 10;
		ret.setLayout(grid);
		Label clmnHeading = formToolkit.createLabel(ret, "Parameter");
		setBold(clmnHeading);
		clmnHeading = formToolkit.createLabel(ret, "Type");
		setBold(clmnHeading);
		clmnHeading = formToolkit.createLabel(ret, "Null");
		setBold(clmnHeading);
		// Only the Null heading is centered in its column; the others keep the default alignment.
		clmnHeading.setLayoutData(new GridData(SWT.CENTER, SWT.DEFAULT, false, false));
		clmnHeading = formToolkit.createLabel(ret, "Value");
		setBold(clmnHeading);
		return ret;
	}

	@Override
	public void display() {
		// syncExec runs the block on the UI thread and blocks the caller until it finishes.
		// layout(true, true) relayouts the parent and all its descendants before the scrolled form
		// recomputes its scroll extent.
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				SWTFormToolkitForm.this.form.getParent().layout(true, true);
				// Only buttons outside the consistency group are enabled here; the
				// consistency-restricted ones stay under their observables.
				for (Control control : nonConsistencyRestrictedControl) {
					control.setEnabled(true);
				}
				((ScrolledForm) SWTFormToolkitForm.this.form).reflow(true);
			}
		});
	}

	@Override
	public void dispose() {
		super.dispose();

		// dispose additional ui elements
		if (!form.isDisposed()) {
			// The isDisposed check is needed because asking a disposed widget for its Display
			// throws. If the form is already disposed, the toolkit is not disposed here. Otherwise
			// its disposal is queued asynchronously and runs after the current UI events.
			form.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					SWTFormToolkitForm.this.formToolkit.dispose();
				}
			});
		}
	}

	@Override
	public GraphicalParameter<?> createBooleanParameter(final ProcessModelParameter parameter, final boolean outputParameter, Boolean initialValue,
			final boolean isNull, final boolean editable) {
		// The one-element array lets the anonymous Runnable hand its widget back. Because syncExec
		// waits for run() to finish, element 0 is set before parameterCreated reads it.
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		// The output flag selects which composite receives the widget; this is resolved on the
		// calling thread before switching to the UI thread.
		final Composite parent = this.getParameterComposite(outputParameter);
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				returnValue[0] = new FormToolkitBooleanParameter(initialValue, SWTFormToolkitForm.this.formToolkit);
				returnValue[0].createUIElements(parameter, (Boolean) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);
	}

	@Override
	public GraphicalParameter<?> createIntegerParameter(final ProcessModelParameter parameter, final boolean outputParameter, Long initialValue,
			final boolean isNull, final boolean editable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = this.getParameterComposite(outputParameter);
		// Integers are edited as text. For example, 42L becomes "42", and null stays null, so the
		// text parameter receives no initial value.
		final String value = initialValue != null ? initialValue.toString() : null;
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				returnValue[0] = new FormToolkitTextParameter(value, SWTFormToolkitForm.this.formToolkit);
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);
	}

	@Override
	public GraphicalParameter<?> createFloatParameter(final ProcessModelParameter parameter, final boolean outputParameter, Double initialValue,
			final boolean isNull, final boolean editable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = this.getParameterComposite(outputParameter);
		// Floats use Double.toString, so 1.5 shows as "1.5" and 1e10 shows as "1.0E10".
		final String value = initialValue != null ? initialValue.toString() : null;
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				returnValue[0] = new FormToolkitTextParameter(value, SWTFormToolkitForm.this.formToolkit);
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);
	}

	@Override
	public GraphicalParameter<?> createStringParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final String initialValue, final boolean isNull, final boolean editable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = this.getParameterComposite(outputParameter);
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				returnValue[0] = new FormToolkitTextParameter(initialValue, SWTFormToolkitForm.this.formToolkit);
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);
	}

	@Override
	public GraphicalParameter<?> createDateParameter(final ProcessModelParameter parameter, final boolean outputParameter, Long initialValue,
			final boolean isNull, final boolean editable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		Composite parent = this.getParameterComposite(outputParameter);
		this.form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// A missing date defaults to the current time in milliseconds, taken when the
				// Runnable executes on the UI thread.
				long value = initialValue != null ? initialValue.longValue() : System.currentTimeMillis();
				returnValue[0] = new FormToolkitDateParameter(value, formToolkit);
				returnValue[0].createUIElements(parameter, (Long) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);
	}

	@Override
	public GraphicalParameter<?> createURIParameter(final ProcessModelParameter parameter, final boolean outputParameter, URI initialValue,
			final boolean isNull, final boolean editable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = this.getParameterComposite(outputParameter);
		this.form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// Output URIs get the dedicated URI widget, while input URIs are edited as plain
				// text. Unlike the string case, a null input URI becomes the empty string ""
				// rather than null.
				if (outputParameter) {
					returnValue[0] = new FormToolkitURIParameter(initialValue, formToolkit, parent);
				} else {
					returnValue[0] = new FormToolkitTextParameter(initialValue != null ? initialValue.toString() : "", formToolkit);
				}
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		return this.parameterCreated(returnValue[0]);

	}

	@Override
	public GraphicalParameter<?> createUDTParameter(final ProcessModelParameter parameter, final boolean outputParameter, final UDTValue initialValue,
			final boolean isNull, final boolean editable, final boolean streamReplaceable) {
		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = this.getParameterComposite(outputParameter);
		this.form.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// select version
					if (!streamReplaceable) {
						returnValue[0] = new FormToolkitUserdefinedParameter(initialValue, formToolkit);
					} else if (outputParameter && editable) {
						returnValue[0] = new FormToolkitFileLoadedUserdefinedParameter(initialValue, formToolkit, parent);
					} else if (streamReplaceable) {
						returnValue[0] = new FormToolkitFileStoredUserdefinedParameter(initialValue, SWTFormToolkitForm.this.formToolkit, parent,
								getGuiContext(), parameter);
					}
				} catch (IOException ioe) {
					// run() cannot throw a checked exception, so an IOException from building a
					// widget is rethrown unchecked, and createUIElements below is skipped.
					throw new UncheckedIOException(ioe);
				}

				// call create ui elements
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});
		// The widget built on the UI thread is returned to the caller through parameterCreated.
		return this.parameterCreated(returnValue[0]);
	}
	
}
