/*
 * Builds an SWT form for a process step and creates one widget group per supplied parameter.
 * drawForm lays out a scrollable page with a title area, an optional image tab, a dialogue area
 * and a row of action buttons, and every later call uses the ScrolledComposite it stores. The
 * create*Parameter methods can be called from any thread: each one builds its widgets inside a
 * blocking syncExec and reads the result back through a one-element array. Each method then
 * records the parameter in createdParams so that dispose can release it. All buttons start
 * disabled. display enables the buttons that are not consistency-restricted, and the restricted
 * ones are handed out as EnableObservable instances by getConsistencyObservables.
 */
package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.extensions.generatedforms2.InteractiveForm;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Builds up an SWT form for a generated form. An image, if given, is presented
 * in an extra tab and not used as background.
 */
public class SimpleSWTForm implements ConsistentGeneratedSWTForm {

	/**
	 * Supplied by the constructor and kept for subclasses, which can reach it directly.
	 */
	protected final Logger logger;

	/**
	 * A {@link ConsistencyControl} that represents a UI {@link Control}s enabled
	 * state. Is it enabled {@link IStatus#OK} is consistent, otherwise
	 * it's {@link IStatus#ERROR} is NOT consistent and the UI represented by the
	 * {@link ConsistencyControl} may have problems.
	 */
	protected static class EnableObservable extends ConsistencyControl<Boolean> {

		/**
		 * Constructor.
		 * 
		 * @param c
		 *          to be observed for status changes
		 */
		public EnableObservable(Control c) {
			// Passes the watched control to ConsistencyControl along with Boolean as the value
			// type, which matches what convert returns.
			super(c, Boolean.class);
		}

		@Override
		public Boolean convert(IStatus status) {
			// Only an OK severity maps to true. A WARNING or INFO status yields false, the same as
			// ERROR.
			return status.getSeverity() == IStatus.OK ? true : false;
		}

		@Override
		public ISWTObservableValue getSWTObservableValue() {
			@SuppressWarnings("unchecked")
			ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
			// Observing a widget property has to happen on the display thread. syncExec blocks
			// until run has finished, so returnValue[0] is already set when it is read below. The
			// array exists only because the anonymous class cannot assign a local variable.
			consistencyControl.getDisplay().syncExec(new Runnable() {
				public void run() {
					returnValue[0] = WidgetProperties.enabled().observe(consistencyControl);
				}
			});
			return returnValue[0];
		}
	}

	// the interactive form as SWT component
	protected ScrolledComposite form;

	/**
	 * Stays false until initComponentThread copies the session's view-only flag.
	 */
	private boolean viewOnly;
	/**
	 * Stays null until initComponentThread runs, so a stream-replaceable UDT parameter that needs
	 * this context must be created after that call.
	 */
	private SWTBrowserContext swtContext;

	// the parameters that have been created for this form
	protected final Collection<GraphicalParameter<?>> createdParams;
	// the controls that are interesting for the consistency handling
	protected final Collection<ConsistencyControl<?>> consistencyControls;
	// controls that are not interesting for the consistency handling
	protected final Collection<Control> nonConsistencyRestrictedControl;

	// the area, where all the data is gathered
	protected Composite dialogueArea;
	// the area for input data
	protected Composite inputParameterComposite;
	// the area for output data
	protected Composite outputParameterComposite;

	/**
	 * Constructor
	 */
	public SimpleSWTForm(Logger logger) {
		this.logger = logger;
		// An ArrayList keeps the creation order, which is the order in which dispose schedules the
		// parameters.
		this.createdParams = new ArrayList<>();
		this.consistencyControls = new HashSet<>();
		this.nonConsistencyRestrictedControl = new HashSet<>(4);
	}

	/**
	 * Creates widgets directly without syncExec, so it must run on the display thread. It must
	 * also be called before any other method that reads form or dialogueArea.
	 */
	public void drawForm(final String name, final String description, final Image image,
			Composite parent, final InteractiveForm interactionCallback) {
		form = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		form.setLayout(new FillLayout());

		final Composite formContent = new Composite(form, SWT.NONE);
		form.setContent(formContent);
		GridLayout grid = new GridLayout(1, false);
		grid.horizontalSpacing = 0;
		grid.verticalSpacing = 0;
		formContent.setLayout(grid);

		// The expand flags stretch the content to the viewport, and the minimum size that display
		// sets later decides when the scrollbars appear.
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);

		final Composite titleArea = createTitleArea(name, description, formContent);
		// Fills the full width and grabs extra horizontal space, but keeps its own preferred
		// height.
		titleArea.setLayoutData(new GridData(SWT.FILL, 0, true, false));

		Label titleBarSeparator = new Label(formContent, SWT.SEPARATOR | SWT.HORIZONTAL);
		titleBarSeparator.setLayoutData(new GridData(SWT.FILL, 0, true, false));

		// When an image is given, the dialogue area becomes the page of a second tab, and the
		// image tab comes first. When there is no image, the dialogue area sits directly between
		// the two separators.
		if (image != null) {
			final TabFolder tabFolder = new TabFolder(formContent, SWT.TOP);

			final TabItem imageTab = new TabItem(tabFolder, SWT.NULL);
			imageTab.setText("   Image   ");
			final Label imageLabel = new Label(tabFolder, SWT.NULL);
			imageLabel.setImage(image);
			imageTab.setControl(imageLabel);

			final TabItem formTab = new TabItem(tabFolder, SWT.NULL);
			formTab.setText("   Form   ");
			dialogueArea = createDialogueArea(tabFolder);
			formTab.setControl(dialogueArea);
		} else {
			dialogueArea = createDialogueArea(formContent);
		}

		Label controlBarSeparator = new Label(formContent, SWT.SEPARATOR | SWT.HORIZONTAL);
		controlBarSeparator.setLayoutData(new GridData(SWT.FILL, 0, true, false));

		// The returned bar is not kept. Its buttons are reachable only through the two control
		// collections.
		createButtonBar(formContent, interactionCallback);
	}

	@Override
	public void initComponentThread(SessionContext sessionContext) {
		viewOnly = sessionContext.isViewOnly();
		// Throws ClassCastException if the session's GUI context is not an SWTBrowserContext.
		swtContext = (SWTBrowserContext) sessionContext.getGUIContext();
	}

	protected Composite createTitleArea(final String title, final String description,
			final Composite parent) {
		final Composite ret = new Composite(parent, SWT.NONE);
		// Reads the display from form, so form must already exist, which drawForm guarantees by
		// creating it first.
		ret.setBackground(form.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		ret.setLayout(new GridLayout(1, false));

		final Label titleLabel = new Label(ret, SWT.WRAP);
		titleLabel.setText(title);
		// Labels do not inherit the white background, so it is copied to let them blend with the
		// area.
		titleLabel.setBackground(ret.getBackground());

		titleLabel.setFont(JFaceResources.getBannerFont());

		final Label desc = new Label(ret, SWT.WRAP);
		// A null description is shown as an empty label, so the layout stays the same.
		desc.setText(description == null ? "" : description);
		desc.setBackground(ret.getBackground());
		// add some indent
		final GridData gridData = new GridData();
		gridData.horizontalIndent = 10;
		desc.setLayoutData(gridData);
		return ret;
	}

	protected Composite createDialogueArea(final Composite parent) {
		final Composite ret = new Composite(parent, SWT.NONE);
		// Stacks the input and output groups vertically. display later gives both groups the same
		// fixed RowData width.
		final RowLayout row = new RowLayout(SWT.VERTICAL);
		row.spacing = 2;
		row.marginHeight = 2;
		row.marginWidth = 2;
		ret.setLayout(row);
		return ret;
	}

	protected Composite createButtonBar(final Composite parent,
			final InteractiveForm interactionCallback) {
		final Composite ret = new Composite(parent, SWT.NONE);
		final RowLayout row = new RowLayout();
		// With pack off, RowLayout gives every button the size of the largest one. With wrap off,
		// all buttons stay on one line.
		row.pack = false;
		row.wrap = false;
		row.spacing = 5;
		ret.setLayout(row);

		for (final InteractiveForm.UserInteraction interaction : interactionCallback
				.getUserInteractions()) {

			// The default selection, for example pressing Enter on the focused button, is handled
			// the same way as a click and sends that interaction's signal.
			Control button = createActionButton(interaction.name, interaction.description,
					new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}

						public void widgetSelected(SelectionEvent e) {
							interactionCallback.userSignal(interaction.signal);
						}
					}, ret);
			// Every button starts disabled. Unrestricted buttons are enabled in display, while
			// restricted ones depend on whoever observes the EnableObservable added to
			// consistencyControls.
			button.setEnabled(false);
			if (interaction.consistencyRestricted) {
				consistencyControls.add(new EnableObservable(button));
			} else {
				nonConsistencyRestrictedControl.add(button);
			}
		}
		return ret;
	}

	protected Button createActionButton(String text, String toolTip, SelectionListener action,
			Composite parent) {
		final Button ret = new Button(parent, SWT.NONE);
		ret.setText(text);
		ret.setToolTipText(toolTip);
		ret.addSelectionListener(action);
		return ret;
	}

	/**
	 * @param groupName
	 *          to be displayed
	 * @param parent
	 *          to hold the group
	 * @return the newly created parameter group
	 */
	protected Composite createParameterGroup(final String groupName, final Composite parent) {
		// The four columns match the four heading labels. GridLayout fills cells row by row, so
		// the order in which the labels are created sets the column order.
		final Group ret = new Group(parent, SWT.SHADOW_NONE);
		ret.setText(groupName);
		GridLayout grid = new GridLayout(4, false);
		grid.horizontalSpacing = 10;
		ret.setLayout(grid);

		// headings for all columns
		Label clmnHeading = new Label(ret, SWT.NONE);
		// One variable is reused for each heading. Each new Label takes the next cell in the first
		// row: Parameter, Type, Null, Value.
		setBold(clmnHeading);clmnHeading
		.setText("Parameter");clmnHeading
		= new Label(ret, SWT.NONE);
		setBold(clmnHeading);clmnHeading
		.setText("Type");clmnHeading
		= new Label(ret, SWT.NONE);
		setBold(clmnHeading);clmnHeading
		.setText("Null");clmnHeading
		.setLayoutData(new GridData(SWT.CENTER, -1, false, false));clmnHeading
		= new Label(ret, SWT.NONE);
		setBold(clmnHeading);clmnHeading
		.setText("Value");

		return ret;
	}

	@Override
	public void addParameter(ProcessModelParameter parameter, boolean outputParameter,
			GraphicalParameter<?> value) {
		// do nothing
	}

	@Override
	public void display() {
		// The widget sizing and layout below must run on the display thread. The caller blocks
		// until all of it is done.
		form.getDisplay().syncExec(new Runnable() {

			private int calculateMaxWidth(Composite... widths) {
				int ret = 0;
				for (Composite c : widths) {
					if (c != null) {
						// Uses each group's preferred width. Null entries are skipped, so a form
						// with only input parameters still works.
						ret = Math.max(ret, c.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
					}
				}
				return ret;
			}

			private void equalWidth(Composite... widths) {
				int width = calculateMaxWidth(widths);
				for (Composite c : widths) {
					if (c != null) {
						// For example, an input group that wants 300 pixels and an output group
						// that wants 420 pixels both get 420, so their edges line up.
						c.setLayoutData(new RowData(width, SWT.DEFAULT));
					}
				}
			}

			@Override
			public void run() {
				// The widths are fixed first so that the content's preferred size is measured with
				// them. The parent is then laid out again, with all descendants' caches flushed.
				equalWidth(inputParameterComposite, outputParameterComposite);
				form.setMinSize(form.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
				form.getParent().layout(true, true);
				// The unrestricted buttons become usable only once the form has its final layout.
				for (Control control : nonConsistencyRestrictedControl) {
					control.setEnabled(true);
				}
			}
		});

	}

	@Override
	public void dispose() {
		// If the form is already disposed, nothing is scheduled. The parameter disposals are
		// queued with asyncExec, so this returns before they run, and createdParams is not
		// cleared.
		if (!form.isDisposed()) {
			Display display = form.getDisplay();
			for (final GraphicalParameter<?> cp : createdParams) {
				display.asyncExec(new Runnable() {
					public void run() {
						cp.dispose();
					}
				});
			}
		}
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		// Returns the live set rather than a copy, so callers see exactly the instances registered
		// by createButtonBar.
		return consistencyControls;
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createBooleanParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final Boolean initialValue, final boolean isNull,
			final boolean editable) {

		// Uses the same one-element-array pattern as EnableObservable. syncExec has returned
		// before the array is read.
		GraphicalParameter<?>[] returnValue = new GraphicalParameter<?>[1];
		// Resolved before entering the runnable. On first use this creates the input or output
		// group through its own syncExec.
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				returnValue[0] = new GraphicalBooleanParameter(initialValue);

				((GraphicalBooleanParameter) returnValue[0]).createUIElements(parameter,
						(Boolean) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});

		return parameterCreated((GraphicalParameter<Boolean>) returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createIntegerParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final Long initialValue, final boolean isNull,
			final boolean editable) {

		GraphicalParameter<String>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				// Integers are edited as text, and a null initial value becomes a null string
				// instead of "0".
				String value = initialValue != null ? initialValue.toString() : null;

				returnValue[0] = new GraphicalTextParameter(value);

				(returnValue[0]).createUIElements(parameter, returnValue[0].getInitialValue(),
						isNull, editable, parent);

			}
		});

		return parameterCreated(returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createFloatParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final Double initialValue, final boolean isNull,
			final boolean editable) {

		GraphicalParameter<String>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				// Double.toString is used as is, so 2.5 appears as "2.5" and 1e10 appears as
				// "1.0E10".
				String value = initialValue != null ? initialValue.toString() : null;

				returnValue[0] = new GraphicalTextParameter(value);

				(returnValue[0]).createUIElements(parameter, returnValue[0].getInitialValue(),
						isNull, editable, parent);

			}
		});

		return parameterCreated(returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createStringParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final String initialValue, final boolean isNull,
			final boolean editable) {

		GraphicalParameter<String>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				returnValue[0] = new GraphicalTextParameter(initialValue);

				(returnValue[0]).createUIElements(parameter, returnValue[0].getInitialValue(),
						isNull, editable, parent);
			}
		});

		return parameterCreated(returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createDateParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final Long initialValue, final boolean isNull,
			final boolean editable) {
		GraphicalParameter<Long>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				// A null date is replaced by the current time. Whether the parameter is null is
				// passed separately through isNull.
				long value = initialValue != null ? initialValue.longValue() : System
						.currentTimeMillis();

				returnValue[0] = new GraphicalDateParameter(value);

				returnValue[0].createUIElements(parameter, returnValue[0].getInitialValue(), isNull,
						editable, parent);
			}
		});
		return parameterCreated(returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createURIParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final URI initialValue, final boolean isNull,
			final boolean editable) {

		GraphicalParameter<String>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				// Output URIs get a dedicated URI widget. Input URIs are shown as plain text, with
				// a null URI shown as "".
				if (outputParameter) { // Editable
					returnValue[0] = new GraphicalURIParameter(initialValue, parent);
				} else { // TextField
					returnValue[0] = new GraphicalTextParameter(
							initialValue != null ? initialValue.toString() : "");
				}
				returnValue[0].createUIElements(parameter, returnValue[0].getInitialValue(), isNull,
						editable, parent);
			}
		});

		return parameterCreated(returnValue[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GraphicalParameter<?> createUDTParameter(final ProcessModelParameter parameter,
			final boolean outputParameter, final UDTValue initialValue, final boolean isNull,
			final boolean editable, final boolean streamReplaceable) {
		GraphicalParameter<String>[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(outputParameter);

		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// Not stream-replaceable gives the plain UDT widget. Stream-replaceable output
					// that is editable gives the file-loading widget. Any other stream-replaceable
					// case gives the file-storing widget, which needs the GUI context from
					// initComponentThread.
					if (!streamReplaceable) {
						returnValue[0] = new GraphicalUserdefinedParameter(initialValue);
					} else if (outputParameter && editable) {
						// If editable & output
						returnValue[0] = new GraphicalFileLoadedUserdefinedParameter(initialValue, parent);
					} else if (streamReplaceable) {
						returnValue[0] = new GraphicalFileStoredUserdefinedParameter(initialValue, parent, getGuiContext(), parameter);
					}
				} catch (IOException ioe) {
					// The runnable cannot throw a checked exception, so a constructor's
					// IOException is wrapped and propagates out of syncExec unchecked.
					throw new UncheckedIOException(ioe);
				}

				returnValue[0].createUIElements(parameter, returnValue[0].getInitialValue(), isNull,
						editable, parent);
			}
		});

		return parameterCreated(returnValue[0]);
	}

	/**
	 * Stores new GraphicalParameter-Object in an ArrayList and returns it in
	 * original state.
	 * 
	 * @param parameter
	 *          the created parameter
	 * @return the given parameter
	 */
	protected <T> GraphicalParameter<T> parameterCreated(GraphicalParameter<T> parameter) {
		// Every create*Parameter method ends here, so each created widget group is later disposed
		// through dispose.
		createdParams.add(parameter);
		return parameter;
	}

	/**
	 * Returns the Composite, into which the new SWT Controls are placed.
	 * 
	 * @param outputParameter
	 *          whether the composite for output data is requested
	 * @return the composite for input or output data
	 */
	protected Composite getParameterComposite(final boolean outputParameter) {
		// The groups are created lazily and only once each. Whichever kind is requested first
		// appears first in the dialogueArea. For example, if an output parameter is created first,
		// the Output group sits above the Input group.
		Composite ret = outputParameter ? outputParameterComposite : inputParameterComposite;

		if (ret == null) {
			@SuppressWarnings("unchecked")
			final Composite[] returnValue = new Composite[1];
			final String groupName = outputParameter ? "Output data" : "Input data";

			form.getDisplay().syncExec(new Runnable() {
				public void run() {
					// Requires dialogueArea, so drawForm must have run before any parameter is
					// created.
					returnValue[0] = createParameterGroup(groupName, dialogueArea);
				}
			});
			if (outputParameter) {
				outputParameterComposite = returnValue[0];
			} else {
				inputParameterComposite = returnValue[0];
			}
			ret = returnValue[0];
		}
		return ret;
	}

	/**
	 * Sets the Font of the control bold by use of a {@link FontDescriptor}.
	 * 
	 * @param control
	 *          to be changed
	 */
	protected void setBold(Control control) {
		// If the font is already bold, the two descriptors are equal and no new font is allocated.
		final FontDescriptor fontDescriptor = FontDescriptor.createFrom(control.getFont());
		final FontDescriptor boldFontDescriptor = fontDescriptor.withStyle(SWT.BOLD);
		// Only set the bold font if it was actually changed
		if (!boldFontDescriptor.equals(fontDescriptor)) {
			// The bold font comes from the JFace resource manager for this display, which holds
			// it. setBold does not dispose it.
			final Font boldFont = JFaceResources.getResources(control.getDisplay())
					.createFont(boldFontDescriptor);
			control.setFont(boldFont);
		}
	}

	/**
	 * @return if the process instance is view only
	 */
	protected boolean isViewOnly() {
		return this.viewOnly;
	}

	/**
	 * @return the SWT browser context of this form
	 */
	protected SWTBrowserContext getGuiContext() {
		return this.swtContext;
	}

}
